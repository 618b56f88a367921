/*
 * Receives Firebase Cloud Messaging callbacks. A refreshed device token is forwarded through
 * PushUtils.pushFCM only while a login token is held in OkHttpUtil. An incoming message with a
 * notification part becomes a local notification built from its body and its "payload" data entry.
 */
package com.xm.halo.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.xm.halo.utils.AppLog;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.NotificationUtils;
import com.xm.halo.utils.OkHttpUtil;
import com.xm.halo.utils.PushUtils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        String token = OkHttpUtil.getInstance().getToken();
        // The literal text "null" counts as no login token. In that case, the new FCM token is
        // neither logged nor forwarded.
        if(token != null && !token.equals("null")) {
            AppLog.log("MyFirebaseMessagingService onNewToken---->" + OkHttpUtil.getInstance().getToken());
            if (s != null && !s.isEmpty()) {
                PushUtils.pushFCM(s);
            }
            LogPrint.print_s("MyFirebaseMessagingService onNewToken---->" + s);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        AppLog.log("MyFirebaseMessagingService onMessageReceived---->");
        String payload = null;
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            payload = remoteMessage.getData().get("payload");
            LogPrint.print_s("MyFirebaseMessagingService Message data payload: " +payload);
        }
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            NotificationUtils.sendNotification(getApplicationContext(), remoteMessage.getNotification().getBody(), payload);
            LogPrint.print_s("MyFirebaseMessagingService Message Notification Body: " +remoteMessage.getNotification().getBody());
        }
    }
}
