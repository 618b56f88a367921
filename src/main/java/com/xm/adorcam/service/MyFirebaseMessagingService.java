/*
 * Receives Firebase Cloud Messaging callbacks. A refreshed push token is forwarded through
 * PushUtils.pushFCM, but only while OkHttpUtil holds a session token. An incoming message with a
 * notification part is handed to NotificationUtils, along with the "payload" string from its data
 * map.
 */
package com.xm.adorcam.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.NotificationUtils;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.PushUtils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);
        String token = OkHttpUtil.getInstance().getToken();
        // The stored session token is checked against both null and the literal text "null", so
        // either one skips forwarding the new push token.
        if (token != null && !token.equals("null")) {
            // only log that a session token exists, never its value
            AppLog.log("MyFirebaseMessagingService onNewToken---->");
            // Empty or null push tokens are not forwarded, though the log line below still runs.
            if (newToken != null && !newToken.isEmpty()) {
                PushUtils.pushFCM(newToken);
            }
            AppLog.log("MyFirebaseMessagingService onNewToken---->" + newToken);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        AppLog.log("MyFirebaseMessagingService onMessageReceived---->");

        String payload = null;
        // payload stays null when the data map is empty or has no "payload" key, and that null is
        // what reaches sendNotification.
        if (remoteMessage.getData().size() > 0) {
            payload = remoteMessage.getData().get("payload");
            AppLog.log("MyFirebaseMessagingService Message data payload: " + payload);
        }

        // Data-only messages are logged but never displayed; Firebase routes notification messages
        // here only while the app is in the foreground.
        if (remoteMessage.getNotification() != null) {
            NotificationUtils.sendNotification(getApplicationContext(), remoteMessage.getNotification().getBody(), payload);
            AppLog.log("MyFirebaseMessagingService Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }
}
