/*
 * Collects a Wi-Fi name and password and, after the user confirms, connects to a stored device
 * over P2P so the credentials can be sent. onResume turns Wi-Fi on, fills the form from the
 * current network and any password saved for it, and fills it again whenever the network
 * reconnects. onStop undoes the bus and network registrations and closes the P2P session. The next
 * button passes the entered pair to show(), which stores it in the ssid and password fields; its
 * confirm button starts connectDevice on a pool thread. The public methods sendCmd, configWIFI,
 * p2pErrorConnect and p2pErrorMessage are not called within this class: sendCmd sends the stored
 * pair, and the others parse a result or error string and close the session.
 */
package com.xm.halo.activity.device;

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

import com.blankj.utilcode.util.BusUtils;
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
import com.xm.halo.R;
import com.xm.halo.activity.BaseActivity;
import com.xm.halo.common.P2PStreamCall;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.IosDialog;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.ResultCode;
import com.xm.halo.utils.SnackBarUtils;
import com.xm.halo.utils.ThreadPoolUtils;
import com.xm.halo.views.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class WIFiSetupActivity extends BaseActivity {
    private CommonTitleBar titleBar;
    private EditText passwordET;
    private EditText ssidET;
    private ImageView eyeIV;
    private ImageView clearIV;
    private Button nextBT;
    /**
     * Set only by show() and read by sendCmd; the next button's local variables of the same name
     * are separate.
     */
    private String ssid;
    private String password;
    /**
     * Serial from the launching intent's "device_sn" extra, used by connectDevice to look up the
     * DeviceInfo.
     */
    private String deviceSn;
    private TextView changeNetwork;
    private RelativeLayout relativeLayout;
    private ImageView refresh;
    /**
     * The confirm dialog most recently built by show(), kept so that a repeat tap can dismiss it
     * before a new one opens.
     */
    BaseCircleDialog baseCircleDialog;
    /**
     * Held so it can be unregistered: onResume removes any previous instance before registering a
     * new one, so repeated resumes never stack listeners, and onStop clears it.
     */
    private NetworkUtils.OnNetworkStatusChangedListener networkListener;


    Animation mAnimation;

    @Override
    protected int initLayout() {
        return R.layout.activity_wifi_setup_connect;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceSn = getIntent().getStringExtra("device_sn");
        initView();
    }

    private void initView() {
        titleBar = (CommonTitleBar) findViewById(R.id.wifi_setup_title_bar);
        // Fake bold thickens the drawn title text without switching to a bold typeface.
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                // 2: left button of the title bar
                if (action == 2) {
                    finish();
                }
            }
        });
        refresh = (ImageView) findViewById(R.id.wifi_setup_refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mAnimation is loaded after this listener is set, but it is only read on click,
                // and by then it has been assigned. The icon spins while the network name is reloaded.
                refresh.startAnimation(mAnimation);
                initData();
                refresh.clearAnimation();
            }
        });
        mAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_rotate_repeat);
        relativeLayout = findViewById(R.id.wifi_setup_rl);
        passwordET = findViewById(R.id.guide_wifi_password_et);
        changeNetwork = findViewById(R.id.guide_wifi_config_change);
        ssidET = findViewById(R.id.guide_wifi_ssid_et);
        changeNetwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system screen for picking a Wi-Fi network by its action string; on
                // return, onResume refreshes the form for whatever network was joined.
                Intent intent = new Intent();
                intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
                startActivity(intent);
            }
        });
        eyeIV = findViewById(R.id.guide_wifi_password_eye);

        //初始化default 显示passward
        passwordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance()); //显示密码
        clearIV = findViewById(R.id.guide_wifi_password_vis);
        clearIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordET.setText("");
            }
        });
        eyeIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getInstance returns a shared instance, so this identity check tells whether the
                // password is currently visible; if it is, it is masked and the icon changes,
                // otherwise it is shown again.
                if (passwordET.getTransformationMethod() == HideReturnsTransformationMethod.getInstance()) {
                    eyeIV.setImageResource(R.drawable.edit_not_display);
                    passwordET.setTransformationMethod(PasswordTransformationMethod.getInstance()); //隐藏密码
                } else {
                    eyeIV.setImageResource(R.drawable.edit_display);
                    passwordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance()); //显示密码
                }
            }
        });

        nextBT = findViewById(R.id.guide_wifi_config_next);
        nextBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String ssid = ssidET.getText().toString();
                String pwd = passwordET.getText().toString();
                LogPrint.print_s("ssid-->" + ssid);

                // Checks the text fields, not the stored fields; an empty name or password stops
                // here with only a log line and no message to the user.
                if (ssid.isEmpty() || pwd.isEmpty()) {
                    LogPrint.print_s("\u5bc6\u7801\u6216wifi\u4e0d\u80fd\u4e3a\u7a7a");
                    return;
                }

                show(ssid, pwd);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusUtils.register(this);//订阅
        //open wifi
        if (!NetworkUtils.getWifiEnabled()) {
            LogPrint.print_s("open wifi");
            // 直接打开网络
            NetworkUtils.setWifiEnabled(true);
        }


        // Runs on every resume so the name and saved password match the network that is current
        // when the screen comes back.
        initData();

        //注册网络监听
        if (networkListener != null) {
            NetworkUtils.unregisterNetworkStatusChangedListener(networkListener);
        }
        networkListener = new NetworkUtils.OnNetworkStatusChangedListener() {
            @Override
            public void onDisconnected() {

            }

            @Override
            public void onConnected(NetworkUtils.NetworkType networkType) {
                LogPrint.print_s(networkType.name());

                // initData writes to EditTexts, so it is posted to the UI thread whatever thread
                // delivers this callback.
                WIFiSetupActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initData();
                    }
                });

            }
        };
        NetworkUtils.registerNetworkStatusChangedListener(networkListener);

    }

    @Override
    protected void onStop() {
        super.onStop();
        BusUtils.unregister(this);   //解除订阅
        // Leaving the screen mid-connection also dismisses the loading dialog and stops the P2P
        // attempt.
        closeP2P();
        if (networkListener != null) {
            NetworkUtils.unregisterNetworkStatusChangedListener(networkListener);
            networkListener = null;
        }
    }

    /**
     * Shared exit for P2P outcomes: hides the loading dialog opened by connectDevice and stops the
     * connection.
     */
    private void closeP2P() {
        LoadingDialog.dismissDialog();
        P2PStreamCall.getInstance().stopConnect();
    }

    public void p2pErrorConnect(String str) {
        LogPrint.print_s("p2pErrorConnect--->" + str);
        // str must be a decimal integer such as "12"; anything else throws NumberFormatException
        // before the warning or closeP2P can run.
        int error = Integer.valueOf(str);
        SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(error));
        closeP2P();
    }

    public void p2pErrorMessage(String str) {
        LogPrint.print_s("p2pErrorMessage ------> "+str);

        // Expects JSON with an integer "errno"; if parsing fails, no message is shown, but
        // closeP2P still runs after the catch.
        try {
            JSONObject t = new JSONObject(str);
            int errno = t.getInt("errno");
            SnackBarUtils.topErrorMessage(this, titleBar, ResultCode.getP2PCodeMessage(errno));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    public void sendCmd() {
        LogPrint.print_s("\u53d1\u9001\u547d\u4ee4");
        // no password or one shorter than 8 characters uses mode 1, otherwise mode 3
        if (password == null || password.length() <= 7) {
            // For example "abcdefg" (7 characters) goes here, while "abcdefgh" (8) takes mode 3.
            P2PStreamCall.getInstanceP2P().configWIFI(ssid, password, 1);
        } else {
            P2PStreamCall.getInstanceP2P().configWIFI(ssid, password, 3);
        }

    }


    public void configWIFI(String str) {
        LogPrint.print_s(str);
        try {
            JSONObject object = new JSONObject(str);
            String result = object.getString("result");
            // Any parsed "result" closes P2P. Only "ok" also shows the dialog, whose confirm sets
            // result 200 and finishes the activity. The session is closed as soon as the dialog is
            // shown, not when it is confirmed. A missing "result" key goes straight to the catch,
            // which skips the dialog and only closes P2P.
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
                            public void onClick(View view) {
                                // Code 200 goes back to the activity that started this one for a
                                // result.
                                WIFiSetupActivity.this.setResult(200);
                                WIFiSetupActivity.this.finish();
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

    /**
     * The lookup key is "ssid_" plus the name, e.g. "ssid_Home". A null result clears the field so
     * that a password from the previous network does not linger.
     */
    private void initData() {
        String SSID = getSSID();
        ssidET.setText(SSID);
        String password = DBUtils.getInstance().getValue("ssid_" + SSID);
        if (password != null) {
            passwordET.setText(password);
        } else {
            passwordET.setText("");
        }
    }

    public String getSSID() {
        String s = getWifiSsid(WIFiSetupActivity.this);
        // The platform reports "<unknown ssid>" when the name cannot be read; turning it into ""
        // makes the next button's empty check block it.
        if (s != null && s.equals("<unknown ssid>")) {
            LogPrint.print_s("\u83b7\u53d6\u4e0d\u5230 ssid");
            s = "";
        }
        return s;
    }

    public String getWifiSsid(Activity mainActivity) {
        WifiManager wifiManager = (WifiManager) mainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        String ssid = info.getSSID();
        int networkId = info.getNetworkId();
        // Prefers the SSID of the saved configuration whose networkId matches the current
        // connection, and falls back to the connection's own value when none matches or the list
        // is null.
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        if (configurations != null) {
            for (WifiConfiguration wifiConfiguration : configurations) {
                if (wifiConfiguration.networkId == networkId) {
                    ssid = wifiConfiguration.SSID;
                }
            }
        }
        // Removes every double-quote character, so Home wrapped in quote marks comes back as Home.
        return ssid.replace("\"", "");
    }

    public void show(String userS, String passwordS) {
        // Dismissing the earlier dialog keeps repeated taps from stacking two dialogs.
        if (baseCircleDialog != null) {
            baseCircleDialog.dialogDismiss();
        }

        // Stored on the fields that sendCmd later reads.
        ssid = userS;
        password = passwordS;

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
                .setText(message + "")
                .configText(new ConfigText() {
                    @Override
                    public void onConfig(TextParams params) {
                        params.textColor = getResources().getColor(R.color.color_title_text_black);
                    }
                })
                .setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogPrint.print_s("config wifi");
                        // Confirm starts the device connection; the negative button has no handler
                        // code of its own.
                        connectDevice();
                    }
                })
                .configPositive(new ConfigButton() {
                    @Override
                    public void onConfig(ButtonParams params) {
                    }
                })
                .setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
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
        // The loading dialog stays up until closeP2P dismisses it.
        LoadingDialog.showDialog(this, false);
        // The database lookup and the P2P connect run on a pool thread, keeping them off the UI
        // thread.
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                // Looks up the serial taken from the intent in onCreate and passes the returned
                // DeviceInfo straight to the connect call.
                DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(deviceSn);
                P2PStreamCall.getInstance().connectDevice(deviceInfo);
            }
        });

    }


}
