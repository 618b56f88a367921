/*
 * Sets up a device's Wi-Fi by sending it a network name and password over a P2P link. The name
 * comes from the Wi-Fi the phone is on and the password from a store keyed by that name, and both
 * are reloaded on resume, on the refresh icon and whenever the network reconnects. Tapping next
 * checks the fields and opens a confirm dialog. show stores ssid and password in fields, and
 * confirming starts a device connection on a worker thread. Outcomes arrive as EventBus events on
 * the main thread: a send-command event reads those fields to configure Wi-Fi, and a result event
 * or an error ends the flow; the error and result handlers call closeP2P, as does onStop.
 */
package com.xm.adorcam.activity.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.NetworkUtils;
import com.mylhyl.circledialog.BaseCircleDialog;
import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.callback.ConfigText;
import com.mylhyl.circledialog.callback.ConfigTitle;
import com.mylhyl.circledialog.params.ButtonParams;
import com.mylhyl.circledialog.params.TextParams;
import com.mylhyl.circledialog.params.TitleParams;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.common.P2PStreamCall;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.IosDialog;
import com.xm.adorcam.utils.ResultCode;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.ThreadPoolUtils;
import com.xm.adorcam.views.LoadingDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class WIFiSetupActivity extends BaseActivity {
    private CommonTitleBar titleBar;
    private RelativeLayout relativeLayout;
    private EditText passwordET;
    private TextView changeNetwork;
    private EditText ssidET;
    private Button nextBT;
    private ImageView eyeIV, refresh;
    private ImageView clearIV;
    /**
     * Rotation played on the refresh icon; it is assigned in initView just after the click
     * listener.
     */
    Animation mAnimation;
    /**
     * Serial from the "device_sn" extra; connectDevice uses it to look up the stored device
     * record.
     */
    private String deviceSn;
    /**
     * Set together by show and read later by sendCmd, so they hold the values the user confirmed,
     * not whatever the fields show now.
     */
    private String ssid, password;
    /**
     * Non-null only between onResume and onStop; the same instance must be passed to unregister.
     */
    private NetworkUtils.OnNetworkStatusChangedListener networkStatusListener;

    @Override
    protected int initLayout() {
        return R.layout.activity_wifi_setup_connect;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        deviceSn = intent.getStringExtra("device_sn");

        initView();
    }

    private void initView() {
        titleBar = findViewById(R.id.wifi_setup_title_bar);
        //设置标题加粗
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    finish();
                }
            }
        });

        refresh = findViewById(R.id.wifi_setup_refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mAnimation is loaded right after this listener is set, before any tap can
                // arrive, so it is not null here. The tap spins the icon while the network name is reloaded.
                refresh.startAnimation(mAnimation);
                initData();
                refresh.clearAnimation();

            }
        });
        //初始化动画
        mAnimation = AnimationUtils.loadAnimation(WIFiSetupActivity.this,R.anim.anim_rotate_repeat);

        relativeLayout = findViewById(R.id.wifi_setup_rl);
        passwordET = findViewById(R.id.guide_wifi_password_et);
        changeNetwork = findViewById(R.id.guide_wifi_config_change);
        ssidET = findViewById(R.id.guide_wifi_ssid_et);
        // Opens the system Wi-Fi picker. When the user comes back, onResume reloads the network
        // name and saved password.
        changeNetwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
                startActivity(intent);
            }
        });
        eyeIV = findViewById(R.id.guide_wifi_password_eye);
        // Starts in visible mode, so the first eye tap hides the password.
        passwordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        clearIV = findViewById(R.id.guide_wifi_password_vis);
        clearIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordET.setText("");
            }
        });

        eyeIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The test compares against the shared singleton, which works because the method
                // is only ever set from getInstance. Each tap flips between visible and masked and
                // swaps the icon to match.
                if (passwordET.getTransformationMethod() == HideReturnsTransformationMethod.getInstance()) {
                    eyeIV.setImageResource(R.drawable.edit_not_display);
                    passwordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    eyeIV.setImageResource(R.drawable.edit_display);
                    passwordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }

            }
        });
        nextBT = findViewById(R.id.guide_wifi_config_next);
        nextBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String networkSsid = ssidET.getText().toString();
                String networkPass = passwordET.getText().toString();
                AppLog.log("ssid-->" + networkSsid);
                // If either field is empty, the tap stops here with only a log entry and no
                // dialog; whitespace counts as non-empty.
                if (networkSsid.isEmpty() || networkPass.isEmpty()) {
                    AppLog.log("密码或wifi不能为空");
                    return;
                }
                show(networkSsid, networkPass);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        //注册监听
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Wi-Fi is switched on if it is off, so the name read just below may not be there yet; the
        // connect listener reads it again once the network comes up.
        if (!NetworkUtils.getWifiEnabled()) {
            AppLog.log("open wifi");
            NetworkUtils.setWifiEnabled(true);
        }

        initData();
        // A fresh listener is created on each resume, after any earlier one is unregistered. onStop
        // unregisters that same instance and nulls it, so exactly one is active while the screen is shown.
        if (networkStatusListener != null) {
            NetworkUtils.unregisterNetworkStatusChangedListener(networkStatusListener);
        }
        networkStatusListener = new NetworkUtils.OnNetworkStatusChangedListener() {
            @Override
            public void onDisconnected() {
            }

            @Override
            public void onConnected(NetworkUtils.NetworkType networkType) {
                AppLog.log("" + networkType.name());
                // The status callback may not run on the UI thread, and initData writes to the
                // text fields, so the reload is posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initData();
                    }
                });

            }
        };
        NetworkUtils.registerNetworkStatusChangedListener(networkStatusListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // After this no P2P events reach the screen, so closeP2P also drops the connection and the
        // loading dialog instead of leaving them waiting for events nothing will handle.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        closeP2P();
        // 注销 onResume 中注册的同一个监听器
        if (networkStatusListener != null) {
            NetworkUtils.unregisterNetworkStatusChangedListener(networkStatusListener);
            networkStatusListener = null;
        }
    }

    /**
     * 关闭P2P链接
     */
    private void closeP2P() {
        // Called by the error and result handlers and by onStop. It dismisses the loading dialog
        // that connectDevice showed before it stops the connection.
        LoadingDialog.dismissDialog();
        P2PStreamCall.getInstance().stopConnect();
    }

    /**
     * Delivered on the main thread. Types not listed are ignored. Any exception, such as a null
     * tag or a non-numeric error code, is caught and printed, and then the handler's closeP2P is
     * not reached.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(ABusBase busBase) {
        try {
            switch (busBase.getType()) {
                case "bus_error_connect":
                    p2pErrorConnect(busBase.getTag().toString());
                    break;

                case "bus_error_message":
                    p2pErrorMessage(busBase.getTag().toString());
                    break;

                case "bus_send_cmd":
                    sendCmd();
                    break;
                case "312":
                    configWIFI(busBase.getTag().toString());
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void p2pErrorConnect(String errorCode) {

        AppLog.log("p2pErrorConnect--->" + errorCode);
        // A code such as "-3" parses to -3 and is turned into a message. A non-numeric string
        // throws here, so the warning and closeP2P are skipped.
        int code = Integer.valueOf(errorCode);
        SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(code));
        closeP2P();
    }

    /**
     * 显示P2P错误消息
     *
     * @param jsonMessage 含 errno 的 JSON 消息
     */
    public void p2pErrorMessage(String jsonMessage) {
        AppLog.log("p2pErrorMessage ------> " + jsonMessage);
        try {
            JSONObject object = new JSONObject(jsonMessage);
            // A message without errno skips the snackbar, but closeP2P below still runs.
            int errCode = object.getInt("errno");
            SnackBarUtils.topErrorMessage(WIFiSetupActivity.this, titleBar, ResultCode.getP2PCodeMessage(errCode));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    public void sendCmd() {
        AppLog.log("发送命令");
        // Needs show to have run first to store ssid and password. A missing password or one of up
        // to seven characters sends 1, and eight or more sends 3, so "abc12345" (8 chars) sends 3
        // and "1234567" sends 1.
        if (password==null||password.length()<=7){
            P2PStreamCall.getInstanceP2P().configWIFI(ssid,password,1);
        } else {
            P2PStreamCall.getInstanceP2P().configWIFI(ssid,password,3);
        }

    }

    public void configWIFI(String jsonMessage) {
        AppLog.log(jsonMessage);
        try {
            JSONObject object = new JSONObject(jsonMessage);
            // getString throws if result is absent, which lands in the catch and still closes the
            // link. Only the exact value ok shows the reminder, and confirming it returns result
            // code 200 to the caller and finishes. The connection is closed right after show,
            // without waiting for the user.
            String result = object.getString("result");
            if (result.equals("ok")) {
                IosDialog.getDefaultDialog()
                        .setTitle(getString(R.string.dialog_reminder))
                        .configTitle(new ConfigTitle() {
                            @Override
                            public void onConfig(TitleParams params) {
                                params.textSize = 17;
                            }
                        })
                        .setText(getString(R.string.reset_wifi_message))
                        .configText(new ConfigText() {
                            @Override
                            public void onConfig(TextParams params) {
                                params.padding = new int[]{20, 20, 20, 20};
                                params.textSize = 14;
                                params.textColor = getResources().getColor(R.color.color_title_text_black);
                            }
                        })
                        .setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setResult(200);
                                finish();
                            }
                        }).show(getSupportFragmentManager());
                closeP2P();
            } else {
                closeP2P();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            closeP2P();
        }
    }

    private void initData() {
        // The local ssid shadows the field, so reloading never changes what sendCmd will send. A
        // saved password is looked up under "ssid_" plus the name, e.g. "ssid_Home"; if none is
        // found, the field is cleared.
        String ssid = getSSID();
        ssidET.setText(ssid);
        String savedPassword = DBUtils.getInstance().getValue("ssid_" + ssid);
        if (savedPassword != null) {
            passwordET.setText(savedPassword);
        } else {
            passwordET.setText("");
        }
    }


    public String getSSID() {
        String ssid = getWifiSsid(this);
        if (ssid != null) {
            // The placeholder the system reports when the name can't be read becomes an empty
            // string, which leaves the name field blank.
            if (ssid.equals("<unknown ssid>")) {
                AppLog.log("获取不到 ssid");
                ssid = "";
            }
        }
        return ssid;
    }

    public String getWifiSsid(Activity activity) {
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        String ssid = wifiInfo.getSSID();
        int networkId = wifiInfo.getNetworkId();

        // Starts from the name in the connection info, then replaces it with the name of any
        // configured network whose id matches. If several match, the last one wins, and a null
        // list keeps the first value.
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration wifiConfiguration : configuredNetworks) {
                if (wifiConfiguration.networkId == networkId) {
                    ssid = wifiConfiguration.SSID;
                }
            }
        }
        // Removes every double quote, so a reported "\"Home\"" becomes Home.
        return ssid.replace("\"", "");
    }


    BaseCircleDialog baseCircleDialog;
    public void show(String wifi, final String psw) {
        // Dismisses a dialog left from an earlier tap so that only one is open.
        if (baseCircleDialog != null) {
            baseCircleDialog.dialogDismiss();
        }
        // Stored before the dialog opens; sendCmd reads them when the send-command event arrives.
        ssid = wifi;
        password = psw;
        String message = getString(R.string.dialog_guide_wifi_config_reboot);
        baseCircleDialog = new CircleDialog.Builder()
                .setTitle(getString(R.string.dialog_hint))
                .configTitle(new ConfigTitle() {
                    @Override
                    public void onConfig(TitleParams params) {
                        params.styleText = Typeface.BOLD;
                        params.textSize = 18;
                    }
                })
                .setWidth(0.8f)
                .setTitleColor(getResources().getColor(R.color.color_title_text_black))
                .setText(message)
                .configText(new ConfigText() {
                    @Override
                    public void onConfig(TextParams params) {
                        params.textColor = getResources().getColor(R.color.color_title_text_black);
                    }
                })
                .setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirming only starts the connection. The Wi-Fi settings themselves are
                        // sent later from sendCmd.
                        AppLog.log("config wifi");
                        connectDevice();

                    }
                })
                .configPositive(new ConfigButton() {
                    @Override
                    public void onConfig(ButtonParams params) {

                    }
                })
                .setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                    // Cancel runs no code of its own. Nothing is connected, and the stored ssid
                    // and password stay until the next show.
                    @Override
                    public void onClick(View v) {

                    }
                })
                .configNegative(new ConfigButton() {
                    @Override
                    public void onConfig(ButtonParams params) {

                    }
                })
                .show(getSupportFragmentManager());

    }

    private void connectDevice() {
        // The loading dialog stays up until closeP2P dismisses it on a result, an error or stop.
        LoadingDialog.showDialog(WIFiSetupActivity.this, false);
        //重新连接
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                // The database lookup and the connect run on a pool thread, off the UI thread;
                // their outcome comes back through onEventBusMsg.
                DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(deviceSn);
                P2PStreamCall.getInstance().connectDevice(deviceInfo);
            }
        });
    }


}
