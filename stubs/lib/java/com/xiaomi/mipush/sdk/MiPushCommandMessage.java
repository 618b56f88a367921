// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk, vendor only): the result of a command such as
// "register", read from the extras of its broadcast ("command", "command_arguments", "result_code").
package com.xiaomi.mipush.sdk;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class MiPushCommandMessage {
    private final String command;
    private final List<String> arguments;
    private final long resultCode;

    MiPushCommandMessage(Bundle b) {
        command = b.getString("command");
        ArrayList<String> args = b.getStringArrayList("command_arguments");
        arguments = args != null ? args : new ArrayList<>();
        resultCode = b.getLong("result_code");
    }

    public String getCommand() {
        return command;
    }

    public List<String> getCommandArguments() {
        return arguments;
    }

    public long getResultCode() {
        return resultCode;
    }
}
