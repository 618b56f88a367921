/*
 * Sets up the app's shared services when the process starts and then reports P2P connection
 * activity. onCreate first stores the application context, starts tracking the current activity,
 * and opens MMKV storage. It then starts the stream SDK, copies the log switches from BuildConfig,
 * and prepares the HTTP, push, error-code, QR and network helpers. Device model config and push
 * registration run on a pool thread. Finally an AVDataFilter receives connection and request
 * events from P2PStreamCall. It writes readable connection text to LogcatDialog and posts each
 * event as JSON through XMAccountController.
 */
package com.xm.adorcam;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.TextView;

import com.jakewharton.threetenabp.AndroidThreeTen;
import com.tencent.mmkv.MMKV;
import com.uuzuche.lib_zxing.activity.ZXingLibrary;
import com.xm.adorcam.activity.camera.CameraMotionActivity;
import com.xm.adorcam.common.Constants;
import com.xm.adorcam.common.P2PStreamCall;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DevUtils;
import com.xm.adorcam.utils.NetWorkUtils;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.PushUtils;
import com.xm.adorcam.utils.ResultCode;
import com.xm.adorcam.utils.RomUtil;
import com.xm.adorcam.utils.ThreadPoolUtils;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.views.LogcatDialog;
import com.xm.sdk.apis.XMStreamComCtrl;
import com.xm.sdk.bean.p2p.ConnectInfo;
import com.xm.sdk.bean.p2p.P2PInfo;
import com.xm.sdk.bean.p2p.ResponseInfo;
import com.xm.sdk.interfaces.av.AVDataFilter;
import com.xm.sdk.log.XMLog;
import com.jalvivia.sdk.XmMovieViewController;
import com.jalvivia.sdk.log.LogCodec;
import com.yhao.floatwindow.FloatWindow;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends Application {

    /**
     * Passed unchanged to XMStreamComCtrl.initAPI as the SDK's init argument.
     */
    private final String INIT_NAME = "EDHNFFBILOIFGOJIFCHDFNFPCLJPHNNHHHAOBHHJADMGLJOOGCAFHAOJGPPPNDKBBEMOONCDKOMCFFDGNPIJIMEFNGPI";  // P2P wan 6
    /**
     * Static so code without its own Context can reach the application. It stays null until
     * onCreate assigns it.
     */
    private static Context gContext;
    private boolean isResumed = false;
    /**
     * Read by getCurrentActivity; stays null until the first activity is created or resumed.
     */
    private Activity currentActivity = null;
    TextView textView;

    /**
     * Returns null if called before onCreate has run its first lines.
     */
    public static Context getAppContext() {  // 返回 Context
        return MyApplication.gContext;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before the AndroidThreeTen call below, which reads the context back through
        // getAppContext.
        gContext = this;
        // Registered before any activity starts, so the first activity's onActivityCreated is
        // already seen.
        initGlobeActivity();
        AndroidThreeTen.init(MyApplication.getAppContext());        //初始化时区数据
        try {
            // MMKV keeps its files in an adorcam_cache folder under the app's private files
            // directory. A failure is only printed, and the rest of onCreate still runs.
            String mmkvRootPath = (getFilesDir().getAbsolutePath() + "/adorcam_cache");
            String rootDir = MMKV.initialize(mmkvRootPath);
            AppLog.log("MMKV", "mmkv root: " + rootDir);

        } catch (Exception e) {
            e.printStackTrace();
        }

        XMStreamComCtrl.initAPI(this, INIT_NAME);


        XmMovieViewController.init(getApplicationContext());

        // These values are copied from BuildConfig at startup. In this build isLog is false, so
        // all four log switches below are off.
        Constants.FCM_PUSH = BuildConfig.isFcmPush;
        CameraMotionActivity.isMotionScroll = false;


        AppLog.DEBUG = BuildConfig.isLog;
        LogCodec.DEBUG = BuildConfig.isLog;
        XMLog.DEBUG = BuildConfig.isLog;
        XMLog.readDebug = BuildConfig.isLog;

        /**
         *需要配置网络请求框架
         */
        OkHttpUtil.getInstance().init(getApplicationContext());
        //初始化推送
        PushUtils.initContext(getApplicationContext());
        //初始化错误码
        ResultCode.init(getApplicationContext());
        // 二维码
        ZXingLibrary.initDisplayOpinion(this);
        NetWorkUtils.getInstance().init(this);
        /**
         * 推送初始化 + 模式适配初始化  （放在子线程）
         */
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                DevUtils.getModelConfig(getApplicationContext(), "init");
                // Only ROMs that are neither EMUI nor MIUI reach initCloudChannel. EMUI only logs,
                // and MIUI does nothing here.
                if (RomUtil.isEmui()) {
                    AppLog.log("华为-----> 注册推送");

                } else {
                    if (!RomUtil.isMiui()) {
                        initCloudChannel(getApplicationContext());
                    }
                }

            }

        });

        // Both callbacks come from the P2P SDK. Each connection report is formatted for the debug
        // dialog and then uploaded, and each request/response pair is uploaded.
        P2PStreamCall.getInstanceP2P().setAVDataFilter(new AVDataFilter() {
            private long connectStartTime;

            @Override
            public void p2pConnectInfo(ConnectInfo connectInfo) {
                connectStartTime = connectInfo.getStartTime();

                // Builds one line per field, for example "SN:<sn>", then "连接方式:<type>", and so on.
                // A P2P mode of 0 is shown as "P2P" and any other mode as "转发".
                StringBuilder result = new StringBuilder("SN:");
                result.append(connectInfo.getSn());
                result.append("\n连接方式:");
                result.append(connectInfo.getConnectType());
                result.append("\n连接耗时:");
                result.append(connectInfo.getTimeConsume());
                result.append("\n连接会话ID:");
                result.append(connectInfo.getSession());
                // Only a session of 0 or above adds P2P details; below 0 just notes that the
                // error code should be looked up.
                if (connectInfo.getSession() >= 0) {
                    result.append("\nP2P模式:");
                    P2PInfo p2PInfo = connectInfo.getP2PInfo();
                    if (p2PInfo != null) {
                        result.append(p2PInfo.getMode() == 0 ? "P2P" : "转发");
                        result.append("\nLocalAddress:");
                        result.append(p2PInfo.getLocalAddress());
                        result.append("\nRemoteAddress:");
                        result.append(p2PInfo.getRemoteAddress());
                        result.append("\nWanAddress:");
                        result.append(p2PInfo.getWanAddress());
                    }
                } else {
                    result.append("(查询错误码)");
                }
                // The text is handed to LogcatDialog under index 6.
                LogcatDialog.setCustomInfo(6, result.toString());

                // Uploads on both branches, so failed connections with a negative session are
                // reported too.
                sendConnectInfo(connectInfo);
            }

            @Override
            public void p2pRequestData(ResponseInfo info) {
                sendRequestData(info);
            }
        });
    }

    private void initFloatWindow() {
        textView = new TextView(getApplicationContext());
        textView.setText("Log");
        textView.setTextColor(Color.RED);
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundResource(R.drawable.design_green_point);


        FloatWindow.with(getApplicationContext())
                .setView(textView)
                .setWidth(0, 0.15f)
                .setHeight(0, 0.15f)
                .setX(0, 0.8f)
                .setY(1, 0.5f)
                .setMoveType(3)
                .setMoveStyle(200, new BounceInterpolator())
                .setDesktopShow(false)
                .build();

        FloatWindow.get().getView().setOnClickListener((view -> {

            if (LogcatDialog.isShowing()) {
                LogcatDialog.dismissDialog();
                LogcatDialog.handlerClose();
                textView.setText("Log");
            } else {

                LogcatDialog.showDialog(getCurrentActivity());
                textView.setText("off");
            }
        }));
    }

    /**
     * 记录日志
     *
     * @param context 上下文
     */
    private void setDebugFile(Context context) {
        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir != null) {
            String tpath = externalCacheDir.getPath() + "/debug.log";
            XMLog.log("start path: " + tpath);
        }
    }

    public Context getContext() {
        return getApplicationContext();
    }

    /**
     * May be null if no activity has been created yet. Callers such as the float-window click
     * handler pass it straight to LogcatDialog.
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * App全局Activity感知
     */
    private void initGlobeActivity() {
        // currentActivity follows the most recently created or resumed activity and is never cleared
        // on stop or destroy. isResumed is true from a resume until the next stop of any activity.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Tracks creation as well as resume, so the field is set even before the first
                // onResume.
                currentActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                isResumed = true;
                // Resume overwrites the value from onCreate, so after switching back to an older
                // activity the field points at that activity.
                currentActivity = activity;
                XMLog.log(2, "进入界面-->" + activity.getLocalClassName());
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                // A stop of any activity clears the flag, even if another activity has already
                // resumed.
                isResumed = false;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    /**
     * Builds a log_type 1 record from one connection report and posts it in the background. Its
     * outcome is only logged, and nothing is retried.
     */
    private void sendConnectInfo(ConnectInfo connectInfo) {
        JSONObject request = new JSONObject();
        try {
            request.put("device_sn", connectInfo.getSn());
            request.put("device_did", connectInfo.getDid());
            request.put("log_type", 1);

            // Both times come from the SDK, and the consumed time below is their difference. For
            // example, a start of 1000 and an end of 1350 give connect_time_consum 350.
            long endTime = connectInfo.getEndTime();
            long startTime = connectInfo.getStartTime();

            request.put("connect_result_time", endTime);

            P2PInfo p2PInfo = connectInfo.getP2PInfo();
            // Address details are sent only when P2PInfo exists and the session is 0 or above.
            // Otherwise an empty object is sent, so the p2p_info key is always present.
            if (p2PInfo != null && connectInfo.getSession() >= 0) {
                JSONObject p2p_info = new JSONObject();
                p2p_info.put("local_address", p2PInfo.getLocalAddress());
                p2p_info.put("local_address_port", p2PInfo.getLocalAddressPort());
                p2p_info.put("mode", p2PInfo.getMode());
                p2p_info.put("remote_address", p2PInfo.getRemoteAddress());
                p2p_info.put("remote_address_port", p2PInfo.getRemoteAddressPort());
                p2p_info.put("wan_address", p2PInfo.getWanAddress());
                p2p_info.put("wan_address_port", p2PInfo.getWanAddressPort());
                request.put("p2p_info", p2p_info);
            } else {
                request.put("p2p_info", new JSONObject());
            }

            request.put("connect_time_consum", endTime - startTime);

            request.put("connect_type", 126);
            request.put("session", connectInfo.getSession());
            request.put("connect_start_time", startTime);


            XMAccountController.postP2pConnectInfo(request.toString(), new OkHttpUtil.NetCall() {
                @Override
                public void success(Result result, Call call, String responseJson) {
                    AppLog.log("p2p连接信息上传成功 " + responseJson);
                }

                @Override
                public void failed(Call call, IOException e) {
                    AppLog.log("p2p连接信息上传失败 ");
                }

                @Override
                public void error(HttpErrorInfo info) {
                }
            });
        } catch (JSONException e) {
            AppLog.log("p2p连接信息上传失败 Json数据异常");
        }
    }

    /**
     * Builds a log_type 2 record for one command exchange and posts it the same way as
     * sendConnectInfo.
     */
    private void sendRequestData(ResponseInfo info) {
        JSONObject request = new JSONObject();
        try {
            request.put("log_type", 2);
            request.put("cmd", info.getCmd());
            request.put("code", info.getCode());
            request.put("session", info.getSession());
            // The request and response bodies must be JSON object text. If either fails to parse,
            // JSONException jumps to the catch and nothing is uploaded for this exchange.
            request.put("request_body", new JSONObject(info.getRequestBody()));
            request.put("request_time", info.getRequestTime());
            request.put("response_body", new JSONObject(info.getResponseBody()));
            request.put("response_time", info.getResponseTime());
            request.put("time_consume", info.getTimeConsume());

            // Logs the command and the character length of the raw request body, not the body
            // itself.
            AppLog.log(info.getCmd() + "----->" + info.getRequestBody().length());

            // Uses the same endpoint as connection reports; the server tells them apart by
            // log_type.
            XMAccountController.postP2pConnectInfo(request.toString(), new OkHttpUtil.NetCall() {
                @Override
                public void success(Result result, Call call, String responseJson) {
                    AppLog.log("p2p响应数据上传成功 " + responseJson);
                }

                @Override
                public void failed(Call call, IOException e) {
                    AppLog.log("p2p响应数据上传失败 ");
                }

                @Override
                public void error(HttpErrorInfo info) {
                }
            });
        } catch (JSONException e) {
            AppLog.log("p2p响应数据上传失败 Json数据异常");
        }
    }


    private void initCloudChannel(Context applicationContext) {
    }

}
