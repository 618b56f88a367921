/*
 * Startup screen. It asks for INTERNET and ACCESS_NETWORK_STATE through PermissionsUtils, and once
 * both are granted a background thread waits 100 ms and opens either the login screen or the home
 * tabs. The choice depends on the stored account URL and request header token. The splash finishes
 * itself in onStop, once the next screen covers it.
 */
package com.xm.adorcam.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.mylhyl.acp.AcpListener;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.home.HomeTabHostActivity;
import com.xm.adorcam.activity.user.LoginActivity;
import com.xm.adorcam.service.MyMqttClient;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.PermissionsUtils;
import com.xm.adorcam.utils.XMAccountController;

import java.util.List;

/**
 * 启动页面
 */

public class SplashActivity extends BaseActivity {

    @Override
    protected int initLayout() {
        return R.layout.activity_splash_layout;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop removes the splash from the back stack, so Back from the login or home
        // screen does not return here; leaving the app during the splash also ends it.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * 申请网络权限
         */
        PermissionsUtils.setPermission(this, new AcpListener() {
            @Override
            public void onGranted() {
                // The 100 ms wait runs on a new thread, so startNextActivity, and the MQTT init
                // inside it, are called off the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        //检测是否有已经登录的帐号
                        if (TextUtils.isEmpty(XMAccountController.getURL())) {
                            startNextActivity(true);
                            DBUtils.getInstance().removeHeaderToken();
                        } else {
                            if (DBUtils.getInstance().getReqHeaderToken() == null) {
                                startNextActivity(true);
                            } else {
                                //跳转首页
                                startNextActivity(false);
                            }
                        }


                    }
                }).start();
            }

            // On refusal nothing is started, so the splash stays on screen.
            @Override
            public void onDenied(List<String> permissions) {
            }
        }, "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
    }

    /**
     * needsLogin true opens LoginActivity; false first initializes the MQTT client with the
     * application context and then opens HomeTabHostActivity.
     */
    private void startNextActivity(boolean needsLogin) {
        if (needsLogin) {
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            // 初始化MQTT消息通知
            MyMqttClient.getInstance().init(getApplicationContext());
            startActivity(new Intent(this, HomeTabHostActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
