/*
 * Sets up app-wide state when the process starts. It keeps a static application context and
 * records the latest created or resumed activity through lifecycle callbacks. It initializes MMKV
 * storage, the stream and player SDKs, and the logging, HTTP, push, error-code and QR-scan
 * helpers, and turns their debug flags off. Model config loading and push registration run on a
 * pool thread. A filter on the P2P stream turns each connection and request into a JSON upload
 * through XMAccountController.postP2pConnectInfo and puts connection text into LogcatDialog, which
 * the float window toggles.
 */
package com.xm.halo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.TextView;

import com.tencent.mmkv.MMKV;
import com.uuzuche.lib_zxing.activity.ZXingLibrary;
import com.xm.halo.activity.camera.CameraMotionActivity;
import com.xm.halo.common.Constants;
import com.xm.halo.common.P2PStreamCall;
import com.xm.halo.entity.HttpErrorInfo;
import com.xm.halo.entity.Result;
import com.xm.halo.utils.AppLog;
import com.xm.halo.utils.DevUtils;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.NetWorkUtils;
import com.xm.halo.utils.OkHttpUtil;
import com.xm.halo.utils.PushUtils;
import com.xm.halo.utils.ResultCode;
import com.xm.halo.utils.RomUtil;
import com.xm.halo.utils.ThreadPoolUtils;
import com.xm.halo.utils.XMAccountController;
import com.xm.halo.views.LogcatDialog;
import com.xm.sdk.apis.XMStreamComCtrl;
import com.xm.sdk.bean.p2p.ConnectInfo;
import com.xm.sdk.bean.p2p.P2PInfo;
import com.xm.sdk.bean.p2p.ResponseInfo;
import com.xm.sdk.interfaces.av.AVDataFilter;
import com.xm.sdk.log.XMLog;
import com.jalvivia.sdk.XmMovieViewController;
import com.jalvivia.sdk.log.LogCodec;
import com.yhao.floatwindow.FloatWindow;

import java.io.IOException;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends Application {

    /**
     * Assigned at the start of onCreate, so getAppContext returns null only if called before the
     * Application has been created.
     */
    private static Context gContext;
    /**
     * True after any activity resumes and false after any activity stops; it holds whichever event
     * came last across all activities.
     */
    private boolean isResumed = false;
    /**
     * Keeps the last activity that was created or resumed; the reference stays until another
     * activity replaces it.
     */
    private Activity currentActivity = null;

    @Override
    public void onCreate() {
        super.onCreate();

        gContext = this;
        // Callbacks are registered before any SDK setup so that the first activity created is
        // already recorded.
        initGlobeActivity();
        // 初始化MMKV
        String mmkvRootDir = MMKV.initialize(getFilesDir().getAbsolutePath() + "/adorcam_cache");
        LogPrint.print_s("MMKV", "mmkv root: " + mmkvRootDir);
        XMStreamComCtrl.initAPI(this, "");
        XmMovieViewController.init(getApplicationContext());
        Constants.FCM_PUSH = true;
        // The debug flags are set after the SDK inits above but before LogPrint and the other
        // helpers are initialized.
        LogPrint.isDebug = false;
        CameraMotionActivity.isMotionScroll = false;
        AppLog.DEBUG = false;
        LogCodec.DEBUG = false;
        XMLog.DEBUG = false;
        XMLog.readDebug = false;

        // 初始化日志对象
        LogPrint.getInstance().init();
        // 初始化OkHttp网络请求对象
        OkHttpUtil.getInstance().init(getApplicationContext());
        // 初始化推送工具
        PushUtils.initContext(getApplicationContext());
        // note:初始化错误码
        ResultCode.init(getApplicationContext());
        // note:初始化二维码扫描库
        ZXingLibrary.initDisplayOpinion(this);

        // 初始化网络连接监听
        NetWorkUtils.getInstance().init(this);

        // Pool thread keeps config loading and push registration off onCreate; EMUI devices only
        // log, MIUI devices do nothing, and every other ROM calls initCloudChannel.
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                // 加载本地设备配置
                DevUtils.getModelConfig(getApplicationContext(), "init");
                // 华为、小米以外的机型注册云推送通道
                if (RomUtil.isEmui()) {
                    LogPrint.print_s("华为-----> 注册推送");
                } else if (!RomUtil.isMiui()) {
                    initCloudChannel(getApplicationContext());
                }

            }
        });

        // The P2P layer calls p2pConnectInfo for each connection attempt and p2pRequestData for
        // each request/response pair; both end in an upload.
        P2PStreamCall.getInstanceP2P().setAVDataFilter(new AVDataFilter() {
            private long connectStartTime;
            @Override
            public void p2pConnectInfo(ConnectInfo info) {
                connectStartTime = info.getStartTime();
                StringBuilder builder = new StringBuilder();
                builder.append("SN:");
                builder.append(info.getSn());
                builder.append("\n连接方式:");
                builder.append(info.getConnectType());
                builder.append("\n连接耗时:");
                builder.append(info.getTimeConsume());
                builder.append("\n连接会话ID:");
                builder.append(info.getSession());
                // Only a session of 0 or above counts as connected. Otherwise the session field
                // holds a code to look up, so the P2P address details are skipped.
                if (info.getSession() >= 0) {
                    builder.append("\nP2P模式:");
                    P2PInfo p2PInfo = info.getP2PInfo();
                    if (p2PInfo != null) {
                        // Mode 0 is labelled as direct P2P and any other mode as forwarded.
                        builder.append(p2PInfo.getMode() == 0 ? "P2P" : "转发");
                        builder.append("\nLocalAddress:");
                        builder.append(p2PInfo.getLocalAddress());
                        builder.append("\nRemoteAddress:");
                        builder.append(p2PInfo.getRemoteAddress());
                        builder.append("\nWanAddress:");
                        builder.append(p2PInfo.getWanAddress());

                    }
                } else {
                    builder.append("(查询错误码)");
                }
                // The same ConnectInfo is shown in the log dialog and then uploaded by
                // sendConnectInfo.
                LogcatDialog.setCustomInfo(6, builder.toString());
                MyApplication.this.sendConnectInfo(info);
            }

            @Override
            public void p2pRequestData(ResponseInfo info) {
                MyApplication.this.sendRequestData(info);
            }
        });
    }

    TextView textView;
    /**
     * Builds a floating text label, sized and placed as fractions of the screen, that can be
     * dragged and is hidden on the home screen. Clicking it toggles LogcatDialog.
     */
    private void initFloatWindow() {

        textView = new TextView(getApplicationContext());
        textView.setText("Log");
        textView.setTextColor(Color.RED);
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundResource(R.drawable.design_green_point);

        FloatWindow
            .with(getApplicationContext())
            .setView(textView)
            .setWidth(0, 0.15f) //设置悬浮控件宽高
            .setHeight(0, 0.15f)
            .setX(0, 0.8f)
            .setY(1, 0.5f)
            .setMoveType(3) //设置拖动边界样式
            .setMoveStyle(200, new BounceInterpolator())    // 入场动画
            .setDesktopShow(false)  // 是否在桌面显示
            .build();

        FloatWindow.get().getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing dismisses the dialog, calls its close handler and resets the label to
                // "Log"; opening shows it over getCurrentActivity, which is null if no activity
                // has been created yet, and sets the label to "off".
                if(LogcatDialog.isShowing()){
                    LogcatDialog.dismissDialog();
                    LogcatDialog.handlerClose();
                    textView.setText("Log");
                }else{
                    LogcatDialog.showDialog(getCurrentActivity());
                    textView.setText("off");
                }
            }
        });
    }

    public static Context getAppContext() {
        return gContext;
    }

    /**
     * Instance getter for the application context, unlike the static getAppContext.
     */
    public Context getContext() {
        return  getApplicationContext();
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Only create and resume update currentActivity, and only resume and stop change isResumed;
     * the other callbacks are empty.
     */
    private void initGlobeActivity(){
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                currentActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                isResumed = true;
                currentActivity = activity;
                // Each resumed activity's class name is written to the SDK log at level 2.
                XMLog.log(2, "进入界面-->"+activity.getLocalClassName());
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                isResumed = false;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private void initCloudChannel(Context applicationContext) {
    }

    /**
     * log_type：连接信息 1，请求响应数据 2
     */

    // 发送传输连接测试Log信息
    private void sendConnectInfo(ConnectInfo info) {
        // Builds a log_type 1 record. p2p_info always exists: it holds the address and port fields
        // only when P2PInfo is present and the session is 0 or above, otherwise it is an empty
        // object.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("device_sn", info.getSn());
            jsonObject.put("device_did", info.getDid());
            jsonObject.put("log_type", 1);

            long result_time = info.getEndTime();
            long start_time = info.getStartTime();
            jsonObject.put("connect_result_time", result_time);
            P2PInfo p2PInfo = info.getP2PInfo();
            if (p2PInfo != null && info.getSession() >= 0) {
                JSONObject jsonObject2 = new JSONObject();
                jsonObject2.put("local_address", p2PInfo.getLocalAddress());
                jsonObject2.put("local_address_port", p2PInfo.getLocalAddressPort());
                jsonObject2.put("mode", p2PInfo.getMode());
                jsonObject2.put("remote_address", p2PInfo.getRemoteAddress());
                jsonObject2.put("remote_address_port", p2PInfo.getRemoteAddressPort());
                jsonObject2.put("wan_address", p2PInfo.getWanAddress());
                jsonObject2.put("wan_address_port", p2PInfo.getWanAddressPort());
                jsonObject.put("p2p_info", jsonObject2);
            } else {
                jsonObject.put("p2p_info", new JSONObject());
            }
            // Time spent is end minus start, for example start 1000 and end 1450 give 450;
            // connect_type is always 126, not the value from info.getConnectType().
            jsonObject.put("connect_time_consum", result_time - start_time);
            jsonObject.put("connect_type", 126);
            jsonObject.put("session", info.getSession());
            jsonObject.put("connect_start_time", start_time);
            // Upload result is only logged; the error callback does nothing, so no retry happens
            // on any outcome.
            XMAccountController.postP2pConnectInfo(jsonObject.toString(), new OkHttpUtil.NetCall() {
                @Override
                public void success(Result res, okhttp3.Call call, String result) {
                    LogPrint.print_s("p2p连接信息上传成功 " + result);
                }

                @Override
                public void failed(Call call, IOException e) {
                    LogPrint.print_s("p2p连接信息上传失败 ");
                }

                @Override
                public void error(HttpErrorInfo error) {
                }
            });
        } catch (JSONException e) {
            LogPrint.print_s("p2p连接信息上传失败 Json数据异常");
        }

    }

    // 发送请求连接测试Log信息
    private void sendRequestData(ResponseInfo info) {
        // Builds a log_type 2 record for one request and response, sent to the same endpoint as
        // connection records.
        JSONObject jsonObject = new JSONObject();
        try {
            // 请求log
            jsonObject.put("log_type", 2);
            jsonObject.put("cmd", info.getCmd());
            jsonObject.put("code", info.getCode());
            jsonObject.put("session", info.getSession());
            // Both bodies are parsed as JSON objects, so a body that is not JSON object text
            // throws JSONException and this record is not uploaded.
            jsonObject.put("request_body", new JSONObject(info.getRequestBody()));
            jsonObject.put("request_time", info.getRequestTime());
            jsonObject.put("response_body", new JSONObject(info.getResponseBody()));
            jsonObject.put("response_time", info.getResponseTime());
            jsonObject.put("time_consume", info.getTimeConsume());

            // Only the command and the request body's length are written to the log before upload.
            LogPrint.print_s(info.getCmd() + "----->" + info.getRequestBody().length());
            // The upload outcome is only logged, and the error callback ignores HTTP errors.
            XMAccountController.postP2pConnectInfo(jsonObject.toString(),new OkHttpUtil.NetCall(){
                @Override
                public void success(Result res, okhttp3.Call call, String result) {
                    LogPrint.print_s("p2p响应数据上传成功 " + result);
                }

                @Override
                public void failed(Call call, IOException e) {
                    LogPrint.print_s("p2p响应数据上传失败 ");
                }

                @Override
                public void error(HttpErrorInfo error) {
                }
            });
        } catch (JSONException e) {
            LogPrint.print_s("p2p响应数据上传失败 Json数据异常");
        }
    }

}
