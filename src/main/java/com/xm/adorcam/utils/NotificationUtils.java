/*
 * Builds and posts one notification from a push body and an optional JSON payload parsed with
 * fastjson. The payload picks the activity a tap opens and, when its "title" is not empty,
 * replaces the app name as the title. Every call posts under a new id taken from the clock, so
 * notifications stack rather than replace each other. From Android O on, each call also registers
 * the channel they are posted to.
 */
package com.xm.adorcam.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.home.HomeTabHostActivity;
import com.xm.adorcam.activity.user.WebViewActivity;
import com.xm.adorcam.activity.view.LiveViewActivity;

/**
 * Posts a push message (FCM, app in the foreground) as a notification. Its payload JSON says what
 * a tap opens: push 116 opens "url" in the web view, any other push the live view of "camera_sn";
 * without a payload the tap opens the home screen.
 */
public class NotificationUtils {

    private static final String CHANNEL_ID = "AdorcamNotify";

    public static void sendNotification(Context context, String body, String payload) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        String title = context.getString(R.string.app_name);
        Intent intent;
        JSONObject json = null;
        try {
            // A payload that fails to parse is logged and handled like no payload.
            json = TextUtils.isEmpty(payload) ? null : JSON.parseObject(payload);
        } catch (Exception e) {
            AppLog.log("push payload: " + e);
        }
        if (json == null) {
            intent = new Intent(context, HomeTabHostActivity.class);
        } else if (json.getIntValue("push") == 116) {
            intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("url", json.getString("url"));
            intent.putExtra("title", json.getString("title"));
        } else {
            intent = new Intent(context, LiveViewActivity.class);
            intent.putExtra("device_sn", json.getString("camera_sn"));
            intent.putExtra("intent", 1);
        }
        if (json != null && !TextUtils.isEmpty(json.getString("title"))) {
            title = json.getString("title");
        }
        // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP drops
        // activities above an existing instance of the target.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The millisecond clock cut to int may be negative but differs between calls in different
        // milliseconds. Used as both request code and notification id, it keeps each PendingIntent
        // apart, so FLAG_UPDATE_CURRENT never rewrites an earlier notification's extras. Two calls
        // in the same millisecond share one id, and the second replaces the first.
        int id = (int) System.currentTimeMillis();
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists from API 23; apps targeting Android 12 or later must state
            // mutability.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, flags);

        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setDefaults(Notification.DEFAULT_ALL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "AdorcamNotifyName", NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel whose id already exists does not add a second one, so doing it on
            // every call is harmless.
            manager.createNotificationChannel(channel);
            builder.setChannelId(CHANNEL_ID);
        }
        manager.notify(id, builder.build());
    }
}
