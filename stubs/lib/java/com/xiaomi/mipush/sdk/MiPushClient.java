// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk, vendor only): no Xiaomi push service can be
// reached here, so a registration fails: the app's receiver gets a failed "register" result and no
// registration id exists.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class MiPushClient {
    public static final long ERROR_SERVICE_UNAVAILABLE = 70000001L;

    public static void registerPush(Context context, String appId, String appKey) {
        Intent intent = new Intent(PushMessageReceiver.ERROR);
        intent.setPackage(context.getPackageName());
        intent.putExtra("command", "register");
        intent.putStringArrayListExtra("command_arguments", new ArrayList<>());
        intent.putExtra("result_code", ERROR_SERVICE_UNAVAILABLE);
        context.sendBroadcast(intent);
    }

    public static String getRegId(Context context) {
        return null; // registerPush never succeeds here
    }
}
