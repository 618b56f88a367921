/*
 * Receives Xiaomi push callbacks as a PushMessageReceiver subclass. Message and notification
 * callbacks copy the content and one addressing field into instance fields. A notification tap
 * parses the "payload" extra as JSON and opens either a web page screen or a live view screen.
 * Command and registration results store their arguments only when the result code is 0, and a
 * successful registration also creates a high-importance notification channel on Android 8.0 and
 * later. The callbacks share only the instance fields, and none of them reads a field that another
 * callback wrote.
 */
package com.xm.halo.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.xm.halo.activity.home.HomeTabHostActivity;
import com.xm.halo.activity.user.WebViewActivity;
import com.xm.halo.activity.view.LiveViewActivity;
import com.xm.halo.utils.AppLog;
import com.xm.halo.utils.LogPrint;

import java.util.List;

/**
 * 1.MiPushMessage,   收到透传消息或通知消息（包括通知点击、通知到达）后，SDK  会通过 onReceivePassThroughMessage 或onNotificationMessageClicked 或  onNotificationMessageArrived 返回消息内容，其中都包含 MiPushMessage 这个类。
 * 2.MiPushCommandMessage,   当设置 MiPush 的结果（别名设置、topic 订阅……），SDK 会通过onCommandResult 返回操作结果，其中包含 MiPushCommandMessage 这个类。
 * 3.    当注册小米推送的结果或者向小米 push 服务器注册后收到 RegId，SDK 会通过 onReceiveRegisterResult 接收结果，其中包含 MiPushCommandMessage 这个类。
 */
public class MiMessageReceiver extends PushMessageReceiver {
    /**
     * These private fields hold the latest values seen by this receiver instance and are
     * overwritten by each callback. Within the class, only the two log calls read them back, for
     * mRegId and mMessage.
     */
    private String mRegId;//registration id
    private String mMessage;//下发消息
    private String mAlias;//设置别名的名称
    private String mTopic;//订阅主题的名称
    private String mStartTime;//设置接受消息时段的开始时间
    private String mEndTime;//设置接受消息时段的结束时间
    private String mUserAccount;//设置用户账号的名称
    private String mCommand;//命令
    private String mReason;//原因
    private long mResultCode = -1;//结果码

    // 收到下发的消息
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        AppLog.log("XiaoMi onReceivePassThroughMessage-->");
        //接收消息后代码处理逻辑
        mMessage = message.getContent();
        // Only the first non-empty value among topic, alias and user account is stored, in that
        // order. For example, a message that carries both a topic and an alias updates mTopic and
        // leaves mAlias as it was.
        if (!TextUtils.isEmpty(message.getTopic())) {//获取设置主题名称
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {//获取推送别名
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {//获取用户账号
            mUserAccount = message.getUserAccount();
        }
    }

    //通知栏消息被点击
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        LogPrint.print_s("XiaoMi onNotificationMessageClicked-->");
        //用户点击通知栏消息，通知栏消息被点击后需要用户关注消息
        mMessage = message.getContent();
        // This uses the same topic, then alias, then account priority as the pass-through handler,
        // so at most one of the three fields changes per click.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }

        // The click route expects the "payload" extra to be a JSON object string; without one the
        // tap opens nothing.
        String payload = message.getExtra().get("payload");
        Intent intent = new Intent(context, HomeTabHostActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        JSONObject jsonContent = JSON.parseObject(payload);
        if (jsonContent == null) {
            return;
        }
        // fastjson's getIntValue yields 0 for a missing "push" key, so only an explicit value of
        // 116 opens the web view. For example, {"push":116,"url":u,"title":t} opens
        // WebViewActivity with u and t, while {"camera_sn":s} falls to LiveViewActivity for device
        // s.
        if (jsonContent.getIntValue("push") == 116) {
            Intent intentw = new Intent(context, WebViewActivity.class);
            // A receiver callback has no activity task of its own, so Android requires
            // FLAG_ACTIVITY_NEW_TASK to start an activity from this context. Both started intents
            // set it.
            intentw.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentw.putExtra("url",jsonContent.getString("url"));
            intentw.putExtra("title",jsonContent.getString("title"));
            LogPrint.print_s("推送 ----> WebViewActivity");
            context.startActivity(intentw);
        } else {
            Intent intent1 = new Intent(context, LiveViewActivity.class);
            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent1.putExtra("device_sn", jsonContent.getString("camera_sn"));
            intent1.putExtra("intent", 1);
            context.startActivity(intent1);
        }
    }

    //收到通知消息
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        //接收通知消息后处理逻辑
        mMessage = message.getContent();
        String title = message.getTitle();
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }
        AppLog.log("XiaoMi onNotificationMessageArrived-->" + mMessage);
    }

    //命令执行结果的回调
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        AppLog.log("XiaoMi onCommandResult-->");
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // A null or short argument list leaves cmdArg1 and cmdArg2 null, so a successful command
        // that returned no arguments stores null in its field.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {//注册命令执行返回成功后保存registration id
            // Result code 0 is the only value treated as success here. Any other code leaves the
            // stored field unchanged.
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
            }
        } else if ("set-alias".equals(command)) {//保存推送别名
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {//保存推送别名
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {//保存订阅主题
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {//保存订阅主题
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {//保存设置接受消息时段的开始时间和结束时间
            if (message.getResultCode() == 0L) {
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        }

    }

    //当注册小米推送的结果或者向小米 push 服务器注册后收到 RegId，SDK 会通过 onReceiveRegisterResult 接收结果，其中包含 MiPushCommandMessage 这个类。
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        AppLog.log("XiaoMi onReceiveRegisterResult-->");
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        // Registration results arrive here as well as in onCommandResult, but only this path sets
        // up the notification channel.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                AppLog.log("XiaoMi onReceiveRegisterResult-->" + mRegId);
                // Notification channels exist only from Android 8.0 (API 26). On those versions, a
                // notification posted to a channel id that was never created is not shown, so the
                // channel is created as soon as registration succeeds.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager notificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Calling createNotificationChannel again with an existing id keeps that
                    // channel and any importance the user changed. Repeated registrations
                    // therefore do not reset it.
                    NotificationChannel notificationChannel = new NotificationChannel("adorcam-channel",
                            "Adorcam",  NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.getAudioAttributes();
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }
        }
    }

}
