/*
 * Registers this device for push messages by passing a token and a provider label (FCM, ALI or
 * HUAWEI) to XMAccountController.pushRegister, and only logs the outcome. The FCM and ALI entry
 * points receive an id their caller already has. The Huawei path fetches its token from HMS on a
 * pool thread and creates a notification channel on Android 8 and later. m_context is held
 * statically for the HMS calls and may be set in advance by initContext.
 */
package com.xm.adorcam.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.xm.adorcam.R;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;

import java.io.IOException;

import okhttp3.Call;

/**
 * 推送
 */
public class PushUtils {
    private static Context m_context;
    
    public static void initContext(Context context){
        m_context = context;
    }

    public static void pushHuaWei(Context context){
        getHuaWeiToken(context);
    }

    public static void pushFCM(String token){
        registerPush(token, "FCM");
    }

    public static void pushALi(String deviceId){
        registerPush(deviceId, "ALI");
    }

    /**
     * The application context is stored only when initContext has not already set one, so an
     * earlier context wins.
     */
    private static void getHuaWeiToken(Context context){
        if (m_context == null){
            m_context = context.getApplicationContext();
        }
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                // HMS getToken must not run on the main thread, hence the pool task. The app id is
                // read from the AGConnect config, and an empty token is dropped instead of being
                // registered.
                try {
                    AGConnectServicesConfig config = AGConnectServicesConfig.fromContext(m_context);
                    String appId = config.getString("client/app_id");
                    String token = HmsInstanceId.getInstance(m_context).getToken(appId, "HCM");
                    if(!TextUtils.isEmpty(token)) {
                        sendRegTokenToServer(token);
                    }
                } catch (ApiException e) {
                    AppLog.log("华为 get token failed, " + e);
                }
            }
        });

        // Runs on the calling thread straight after the token task is queued, without waiting for
        // it.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setDefaults(Notification.DEFAULT_ALL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creates the AdorcamNotify channel with default importance on API 26 and later;
            // calling this again with the same id does not add a second channel.
            NotificationChannel channel = new NotificationChannel("AdorcamNotify",
                    "AdorcamNotifyName", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId("AdorcamNotify");
        }
    }

    private static void sendRegTokenToServer(String token) {
        AppLog.log("华为 sending token to server. token:" + token);
        registerPush(token, "HUAWEI");
    }

    /**
     * The outcome is only logged: success prints the provider label and the Result, and failed
     * prints the exception.
     */
    public static void registerPush(String registerId, final String method) {
        XMAccountController.pushRegister(registerId, method, "com.jalvivia.adorcam", new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String response) {
                LogPrint.print_s(method+" pushRegister--->"+result);
            }

            @Override
            public void failed(Call call, IOException e) {
                LogPrint.print_s(e.toString());
            }

            @Override
            public void error(HttpErrorInfo errorInfo) {

            }
        });
    }
}
