// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk, vendor only): a receiver that hands the push
// broadcasts to its callbacks. RECEIVE_MESSAGE: a command result when it has "command", else a message
// (clicked when "notified" is true, else pass-through); MESSAGE_ARRIVED: a shown notification; ERROR: a
// failed command.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";
    public static final String ERROR = "com.xiaomi.mipush.ERROR";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        String action = intent.getAction();
        if (ERROR.equals(action) || (RECEIVE_MESSAGE.equals(action) && extras.containsKey("command"))) {
            MiPushCommandMessage message = new MiPushCommandMessage(extras);
            onCommandResult(context, message);
            if ("register".equals(message.getCommand())) {
                onReceiveRegisterResult(context, message);
            }
        } else if (RECEIVE_MESSAGE.equals(action)) {
            MiPushMessage message = new MiPushMessage(extras);
            if (extras.getBoolean("notified")) {
                onNotificationMessageClicked(context, message);
            } else {
                onReceivePassThroughMessage(context, message);
            }
        } else if (MESSAGE_ARRIVED.equals(action)) {
            onNotificationMessageArrived(context, new MiPushMessage(extras));
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
