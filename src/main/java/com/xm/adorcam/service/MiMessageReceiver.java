/*
 * Handles Xiaomi push callbacks. It stores the message content, topic, alias, account,
 * registration id and accept times in instance fields. A notification tap parses the extra payload
 * as JSON and opens either a web page or a camera's live view. Command results update those fields
 * only when the result code is 0. A successful registration also creates the high-importance
 * notification channel on Android 8.0 and later.
 */
package com.xm.adorcam.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.xm.adorcam.activity.home.HomeTabHostActivity;
import com.xm.adorcam.activity.user.WebViewActivity;
import com.xm.adorcam.activity.view.LiveViewActivity;
import com.xm.adorcam.utils.AppLog;

import java.util.List;

public class MiMessageReceiver extends PushMessageReceiver {

    /**
     * These fields belong to this receiver instance; the callbacks assign them, and nothing in
     * this class reads them back.
     */
    private String mRegId;
    private long mResultCode = -1;
    private String mReason;
    private String mCommand;
    private String mMessage;
    private String mTopic;
    private String mAlias;
    private String mUserAccount;
    private String mStartTime;
    private String mEndTime;

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        AppLog.log("XiaoMi onReceivePassThroughMessage-->");
        mMessage = message.getContent();
        // Only the first non-empty value among topic, alias and user account is stored, so a
        // message carrying both a topic and an alias updates mTopic alone.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }

    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        AppLog.log("XiaoMi onNotificationMessageClicked-->");
        mMessage = message.getContent();
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }
        // Click handling expects the extra map to hold a "payload" JSON string containing a "push"
        // field; without a payload the tap opens nothing.
        String payload = message.getExtra().get("payload");
        Intent intentMain = new Intent(context, HomeTabHostActivity.class);
        intentMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        JSONObject paylaodJson = JSON.parseObject(payload);
        if (paylaodJson == null) {
            return;
        }
        Intent intent;
        // getIntValue returns 0 when "push" is absent, so only an explicit 116 opens the web page
        // with its url and title; every other value opens the live view for the payload's
        // camera_sn.
        if (paylaodJson.getIntValue("push") == 116) {
            intent = new Intent(context, WebViewActivity.class);
            // A broadcast receiver has no activity task of its own, so each started activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("url", paylaodJson.getString("url"));
            intent.putExtra("title", paylaodJson.getString("title"));
            AppLog.log("推送 ----> WebViewActivity");
        } else {
            intent = new Intent(context, LiveViewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("device_sn", paylaodJson.getString("camera_sn"));
            intent.putExtra("intent", 1);
        }
        context.startActivity(intent);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {

        mMessage = message.getContent();
        String title = message.getTitle();
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }
        AppLog.log("XiaoMi onNotificationMessageArrived-->"+mMessage);

    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        AppLog.log("XiaoMi onCommandResult-->");
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {

            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0L) {
                // The first argument is stored as the start time and the second as the end time;
                // if only one argument arrives, mEndTime becomes null.
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        }

    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        AppLog.log("XiaoMi onReceiveRegisterResult-->");
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);

        // Only a successful "register" result is acted on; other commands or nonzero codes only
        // produce the log line above.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                AppLog.log("XiaoMi onReceiveRegisterResult-->"+mRegId);
                // Notification channels exist only from Android 8.0, so older devices skip this
                // block.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel channel = new NotificationChannel("adorcam-channel", "Adorcam",
                            NotificationManager.IMPORTANCE_HIGH);
                    AudioAttributes attributes = channel.getAudioAttributes();
                    // Creating a channel whose id already exists does not make a duplicate, so
                    // repeated registrations reuse "adorcam-channel".
                    manager.createNotificationChannel(channel);
                }
            }
        }
    }
}
