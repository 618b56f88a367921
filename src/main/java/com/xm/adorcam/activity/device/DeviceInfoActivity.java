/*
 * Shows a device's serial, IP and MAC addresses, fetches its firmware version list from the server
 * and drives an over-the-air update. onCreate takes the device identity either from a serialized
 * TinkleBean extra or from a DeviceInfo loaded from the local database by serial, then
 * getDeviceVersion requests the version data. checkUpdate renders one row per component and then
 * either offers an upgrade or, when the camera reports a non-zero status, opens the progress
 * dialog. Starting an upgrade opens a P2P connection, and EventBus events then send the command
 * and, once it is acknowledged, start tracking. DevInfoHandler uses the shared fields
 * resultUpdate, progress and loadTime for three timed messages: 1 polls the server, 2 cuts off
 * polling and 3 advances the progress ring.
 */
package com.xm.adorcam.activity.device;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mylhyl.circledialog.BaseCircleDialog;
import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.callback.ConfigText;
import com.mylhyl.circledialog.callback.ConfigTitle;
import com.mylhyl.circledialog.params.ButtonParams;
import com.mylhyl.circledialog.params.TextParams;
import com.mylhyl.circledialog.params.TitleParams;
import com.ns.yc.ycprogresslib.ProgressBarUtils;
import com.ns.yc.ycprogresslib.RingProgressBar;
import com.wang.avi.AVLoadingIndicatorView;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.common.P2PStreamCall;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.entity.TinkleBean;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.entity.resp.RespDevVerInfo;
import com.xm.adorcam.entity.resp.RespOTAInfo;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.DateUtlis;
import com.xm.adorcam.utils.FileUtils;
import com.xm.adorcam.utils.IosDialog;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.ResultCode;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.ThreadPoolUtils;
import com.xm.adorcam.utils.ToastUtils;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.utils.cache.MMKVUtils;
import com.xm.adorcam.views.LoadingDialog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoActivity extends BaseActivity {

    private CommonTitleBar titleBar;
    private LinearLayout versionLL;
    private TextView serialTV, IPTV, MacTV, modelTV;

    //ota
    TextView updateResult;
    ImageView updateResultIV;
    AVLoadingIndicatorView indicatorView;
    Call call;
    RingProgressBar ringProgressBar;
    /**
     * dialog holds the upgrade prompt or the low-battery warning, and baseCircleDialog holds the
     * progress dialog; each is dismissed before it is replaced.
     */
    BaseCircleDialog dialog, baseCircleDialog;
    /**
     * Delay before the next poll message 1: 10 seconds for the first poll after tracking starts,
     * and 30 seconds for each one after that.
     */
    private long loadTime = 0;
    /**
     * 1 * 60 * 1000 = 60000 ms; when message 2 fires after this delay, it removes any poll that is
     * still pending.
     */
    private long endUpdate = 1 * 60 * 1000;
    /**
     * True while an update is being tracked. It makes getDeviceVersion send results to
     * updateStatus instead of checkUpdate, and it keeps messages 1 and 3 rescheduling themselves.
     */
    private boolean resultUpdate = false;
    private DevInfoHandler devInfoHandler;
    /**
     * Kept from showUpdateStatus so that updateStatus can add an OK button to the dialog already
     * on screen and refresh it.
     */
    CircleDialog.Builder builder;
    private TinkleBean mTinkleBean;
    private DeviceInfo mDeviceInfo;

    // 升级
    boolean latest = true; // 是否最新版本

    /**
     * Percentage shown on the ring. Message 3 advances it, and it is reset to 0 when tracking
     * ends.
     */
    int progress = 0;
    /**
     * Step interval for message 3; climbing from 0 to the cap of 97 takes 97 × 2.5 s ≈ 242
     * seconds.
     */
    long progressTime = 2500L;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while a possibly long update is shown.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Created before any request can finish, because the network callbacks schedule messages
        // on it.
        devInfoHandler = new DevInfoHandler(this);
        initView();
        // The serial from the extra is shown at once; the TinkleBean branch below overwrites it.
        String sn = getIntent().getStringExtra("device_sn");
        serialTV.setText(sn);
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(sn);
        AppLog.log("mDeviceInfo = " + mDeviceInfo);
        mTinkleBean = (TinkleBean) getIntent().getSerializableExtra("intent");
        // The TinkleBean branch takes priority. Its IP row is hidden because only the serial and
        // MAC are taken from the bean. If neither source is present, no version request is made.
        if (mTinkleBean != null) {
            findViewById(R.id.layout_ip).setVisibility(View.GONE);
            getDeviceVersion(mTinkleBean.getTinkle_sn(), true);
            MacTV.setText(mTinkleBean.getTinkle_mac());
            serialTV.setText(mTinkleBean.getTinkle_sn());
        } else if (mDeviceInfo != null) {
            // Placeholder addresses are shown when the stored record lacks an IP or MAC.
            if (mDeviceInfo.getIpAddr() == null) {
                IPTV.setText("0.0.0.0");
            } else {
                IPTV.setText(mDeviceInfo.getIpAddr());
            }
            if (mDeviceInfo.getMacAddr() == null) {
                MacTV.setText("00:00:00:00:00:00");
            } else {
                MacTV.setText(mDeviceInfo.getMacAddr().toUpperCase());
            }
            getDeviceVersion(mDeviceInfo.getDeviceSn(), true);
        }
    }


    @Override
    protected void onDestroy() {
        // Drops every pending message so that polls and progress ticks never run after
        // destruction.
        devInfoHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onStop. The check keeps a resume without a
        // preceding stop from registering twice.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
    }

    @Override
    protected int initLayout() {
        return R.layout.activity_device_info;
    }

    /**
     * Both the back key and the title bar's left button close through here, so all three handler
     * message types are cancelled first.
     */
    private void closeActivity() {
        devInfoHandler.removeMessages(1);
        devInfoHandler.removeMessages(2);
        devInfoHandler.removeMessages(3);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Rebuilds the version list from a server response. A null response or list only dismisses the
     * loading dialog and leaves the list empty. Each entry inflates a row with its type (WIFI
     * shown as WiFi), version and formatted build date; the last row has its divider hidden.
     */
    public void checkUpdate(RespOTAInfo otaInfo) {
        versionLL.removeAllViews();
        if (otaInfo == null || otaInfo.getOta_list() == null) {
            LoadingDialog.dismissDialog();
            return;
        }
        List<RespDevVerInfo> updateList = otaInfo.getOta_list();
        // Reset before the loop so that a single non-latest entry turns the result false. For
        // example, entries [latest, not latest] give false and lead to the upgrade prompt.
        latest = true;
        for (int i = 0; i < updateList.size(); i++) {
            RespDevVerInfo respDevVerInfo = updateList.get(i);
            View view = LayoutInflater.from(this).inflate(R.layout.item_version_layout, null);
            TextView nameTV = view.findViewById(R.id.item_version_name);
            if (respDevVerInfo.getOta_type().equals("WIFI")) {
                nameTV.setText("WiFi");
            } else {
                nameTV.setText(respDevVerInfo.getOta_type());
            }
            TextView numTV = view.findViewById(R.id.item_version_num);
            numTV.setText(respDevVerInfo.getVersion());
            TextView dateTV = view.findViewById(R.id.item_version_date);
            try {
                // A date that fails to parse is only logged, so the row is still added without a
                // date.
                dateTV.setText(DateUtlis.longToString(respDevVerInfo.getBuild_date(), "yy-MM-dd HH:mm:ss"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (!respDevVerInfo.isLatest()) latest = false;
            if (i == updateList.size() - 1) {
                view.findViewById(R.id.item_version_line).setVisibility(View.GONE);
            }

            versionLL.addView(view);
            AppLog.log(respDevVerInfo.getVersion());
        }
        versionLL.setVisibility(View.VISIBLE);

        // Posted to the list view so that it runs on the UI thread after the current work adding
        // rows, and only then closes the loading dialog and shows a dialog.
        versionLL.post(new Runnable() {
            @Override
            public void run() {
                // 关闭加载对话框
                AppLog.log("----->关闭dialog");
                LoadingDialog.dismissDialog();
                // Status 0 leads to the upgrade offer or the up-to-date notice. Any other status
                // is treated as an update already running: tracking starts with a 60-second
                // cutoff, the first poll comes in 10 seconds and the progress dialog opens.
                if (otaInfo.getCamera_status() == 0) {
                    showUpdate(latest);
                } else {
                    AppLog.log("已经在升级了--->");
                    resultUpdate = true;
                    devInfoHandler.removeMessages(2);
                    devInfoHandler.sendEmptyMessageDelayed(2, endUpdate);
                    loadTime = 10 * 1000;
                    devInfoHandler.removeMessages(1);
                    devInfoHandler.sendEmptyMessageDelayed(1, loadTime);
                    showUpdateStatus();
                }

            }
        });
    }

    /**
     * When not every component is latest, a DeviceInfo device whose type is not 1 and whose
     * battery is below 20 but not -1 gets only a warning. For example, battery 15 is warned about,
     * while battery -1 or type 1 gets the Upgrade Now / Cancel prompt. When everything is latest,
     * a success snackbar is shown.
     */
    private void showUpdate(boolean latest) {
        if (!latest) {
            if (dialog != null) dialog.dialogDismiss();
            // 电池电量是否大于20
            if (mTinkleBean == null && mDeviceInfo.getDeviceType() != 1
                    && mDeviceInfo.getBattery() < 20 && mDeviceInfo.getBattery() != -1) {
                if (dialog != null) dialog.dialogDismiss();
                dialog = new CircleDialog.Builder().setWidth(0.75f).setText(getString(R.string.update_message_battery_low)).setTextColor(Color.parseColor("#000000")).setCancelable(false).setCanceledOnTouchOutside(false).setTitle(getString(R.string.update_message_battery_low_title)).configTitle(new ConfigTitle() {
                    @Override
                    public void onConfig(TitleParams params) {
                        params.textSize = 17;
                    }
                }).configText(new ConfigText() {
                    @Override
                    public void onConfig(TextParams params) {
                        params.textSize = 14;
                    }
                }).setPositive(getString(R.string.dialog_ok), null).show(getSupportFragmentManager());
            } else {
                CircleDialog.Builder builder = IosDialog.showNegativeAndPositive(getString(R.string.dialog_new_version), getString(R.string.dialog_upgrade_now), getString(R.string.dialog_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mTinkleBean == null) {
                            // For DeviceInfo devices, the current time is stored in MMKV under the
                            // device serial before connecting.
                            MMKVUtils.getCardInstant().encode(mDeviceInfo.getDeviceSn(), System.currentTimeMillis());
                        }
                        // Starts the P2P connection. The rest of the flow comes in through events
                        // handled in onEventBusMsg.
                        connectDevice();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                builder.setTitle(getString(R.string.new_version_title)).configTitle(new ConfigTitle() {
                    @Override
                    public void onConfig(TitleParams params) {
                        params.textSize = 17;
                    }
                }).configText(new ConfigText() {
                    @Override
                    public void onConfig(TextParams params) {
                        params.textSize = 14;
                    }
                });
                dialog = builder.show(getSupportFragmentManager());
            }
        } else {
            // 显示已最新版本
            SnackBarUtils.bottomSuccessMessage(titleBar, getString(R.string.gateway_setting_latest_version));
        }
    }

    // 关闭连接
    private void closeP2P() {
        // Used on connection errors and once the update command is acknowledged. It closes the
        // loading dialog opened by connectDevice and stops the P2P connection.
        LoadingDialog.dismissDialog();
        // 关闭连接
        P2PStreamCall.getInstance().stopConnect();
    }

    /**
     * Runs on the main thread and dispatches on the event type string, passing the tag as a
     * string. Any exception, including a null tag or a non-numeric code, is caught and printed so
     * that a bad event does not crash the screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(ABusBase aBusBase) {
        try {
            switch (aBusBase.getType()) {
                case "bus_error_connect":
                    p2pErrorConnect(aBusBase.getTag().toString());
                    break;
                case "bus_error_message":
                    p2pErrorMessage(aBusBase.getTag().toString());
                    break;
                case "bus_send_cmd":
                    sendCmd();
                    break;
                case "1004":
                    notifyGateWayNewVersion(aBusBase.getTag().toString());
                    break;
                case "385":
                    notifyTinkleCheckVersion(aBusBase.getTag().toString());
                    break;
                case "bus_mqtt_camera_update":
                    mqttUpdateMessage(aBusBase.getTag().toString());
                    break;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void p2pErrorConnect(String errorCode) {
        AppLog.log("p2pErrorConnect--->" + errorCode);
        // Integer.valueOf throws on a non-numeric code; onEventBusMsg catches that.
        int code = Integer.valueOf(errorCode);
        SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(code));
        closeP2P();
    }

    public void p2pErrorMessage(String errorMessage) {
        AppLog.log("p2pErrorMessage ------> " + errorMessage);
        try {
            // Expects a JSON object with an integer errno. If parsing fails, no message is shown,
            // but the connection is still closed.
            JSONObject jsonObject = new JSONObject(errorMessage);
            int code = jsonObject.getInt("errno");
            SnackBarUtils.topErrorMessage(this, titleBar, ResultCode.getP2PCodeMessage(code));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    /**
     * Clears resultUpdate so that tracking starts only on acknowledgement. It sends the gateway
     * new-version command with 0 for a DeviceInfo device, or the Tinkle check command otherwise.
     */
    public void sendCmd() {
        AppLog.log("发送命令");
        resultUpdate = false;
        if (mTinkleBean == null) {
            P2PStreamCall.getInstanceP2P().notifyGateWayNewVersion(0);
        } else {
            P2PStreamCall.getInstanceP2P().notifyTinkleCheckVersion();
        }
    }

    /**
     * Acknowledgement path. After closing P2P, it schedules tracking exactly as checkUpdate does
     * for a running update: a 60-second cutoff, the first poll after 10 seconds, and the progress
     * dialog.
     */
    public void notifyGateWayNewVersion(String value) {
        closeP2P();
        resultUpdate = true;
        devInfoHandler.removeMessages(2);
        devInfoHandler.sendEmptyMessageDelayed(2, endUpdate);
        loadTime = 10 * 1000;
        devInfoHandler.removeMessages(1);
        devInfoHandler.sendEmptyMessageDelayed(1, loadTime);
        showUpdateStatus();
    }

    /**
     * Handled the same way as the gateway acknowledgement.
     */
    public void notifyTinkleCheckVersion(String value) {
        notifyGateWayNewVersion(value);
    }

    public void mqttUpdateMessage(String value) {

    }

    /**
     * Applies a polled status on the UI thread. Status 1 makes sure the progress dialog is
     * visible, swaps the spinner for the ring and restarts the tick chain. Any other status ends
     * tracking if it was active: it shows the completed state, stops polling and cancels the
     * request stored in call. If tracking was not active, it only resets the counters.
     */
    private void updateStatus(final int status) {
        DeviceInfoActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (status == 1) {
                    if (baseCircleDialog == null) {
                        showUpdateStatus();
                    } else {
                        if (!baseCircleDialog.isVisible()) {
                            showUpdateStatus();
                        }
                    }
                    ringProgressBar.setVisibility(View.VISIBLE);
                    indicatorView.setVisibility(View.GONE);

                    // Removing before sending keeps a single tick chain. Otherwise, every status-1
                    // poll would add another chain and the ring would speed up.
                    devInfoHandler.removeMessages(3);
                    devInfoHandler.sendEmptyMessage(3);
                } else {
                    if (resultUpdate) {
                        progress = 0;
                        resultUpdate = false;
                        devInfoHandler.removeMessages(1);
                        if (call != null) {
                            AppLog.log("是否在执行-->" + call.isExecuted());
                            call.cancel();
                        }
                        updateResult.setText(getString(R.string.gateway_setting_device_info_update_completed));
                        updateResultIV.setVisibility(View.VISIBLE);
                        indicatorView.setVisibility(View.GONE);
                        ringProgressBar.setVisibility(View.GONE);
                        // Reuses the builder from showUpdateStatus and refreshes the dialog
                        // already shown. On OK, a DeviceInfo device has updateStatus saved as 0
                        // and result code 201 returned before the screen finishes.
                        builder.setNegative(getString(R.string.dialog_ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mTinkleBean == null) {
                                    mDeviceInfo.setUpdateStatus(0);
                                    DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
                                    setResult(201);
                                }
                                finish();
                            }
                        }).refresh();
                    } else {
                        progress = 0;
                        resultUpdate = false;
                        devInfoHandler.removeMessages(1);
                        devInfoHandler.removeMessages(3);
                    }
                }
            }
        });
    }

    /**
     * Builds the progress dialog. The ring starts at the current progress out of 100. The message
     * is two strings joined together, and the second one is colored red through a span with a
     * no-op click and no underline.
     */
    private void showUpdateStatus() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_update_status, null);
        ringProgressBar = view.findViewById(R.id.bar_percent);
        ringProgressBar.setProgress(progress);
        ringProgressBar.setProgressMax(100);
        ringProgressBar.setDotColor(getResources().getColor(R.color.colorAccent));
        ringProgressBar.setDotBgColor(getResources().getColor(R.color.color_user_menu_email));
        ringProgressBar.setPercentTextColor(getResources().getColor(R.color.color_activity_black));
        ringProgressBar.setPercentTextSize(ProgressBarUtils.dp2px(this, 16));
        ringProgressBar.setShowMode(1);
        ringProgressBar.setUnitText("%");
        ringProgressBar.setUnitTextSize(ProgressBarUtils.dp2px(this, 16));
        ringProgressBar.setUnitTextColor(getResources().getColor(R.color.color_activity_black));

        updateResult = view.findViewById(R.id.dialog_camera_update_result);
        String updating2 = getResources().getString(R.string.dialog_camera_is_updating2);
        String updating = getResources().getString(R.string.dialog_camera_is_updating);
        String updatingText = updating + updating2;
        // indexOf finds the first occurrence of the second string. When the first string does not
        // contain it, that position equals updating.length(), so lengths 10 and 5 give a span from
        // 10 to 15.
        int startPosition = updatingText.indexOf(getResources().getString(R.string.dialog_camera_is_updating2));
        AppLog.log(updatingText.length() + " | " + startPosition + " | " + updating2.length());
        SpannableStringBuilder spanText = new SpannableStringBuilder(updatingText);
        spanText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(getResources().getColor(R.color.color_text_error_red));
            }
        }, startPosition, updating2.length() + startPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        updateResult.setText(spanText);
        updateResultIV = view.findViewById(R.id.dialog_camera_update_result_iv);
        indicatorView = view.findViewById(R.id.dialog_camera_update_result_av);

        builder = new CircleDialog.Builder().configTitle(new ConfigTitle() {
            @Override
            public void onConfig(TitleParams params) {
                params.styleText = Typeface.BOLD;
                params.backgroundColor = getResources().getColor(R.color.color_title_text_white);
                params.padding = new int[]{15, 15, 15, 15};
            }
        }).setWidth(0.75f).setCancelable(false).setCanceledOnTouchOutside(false);

        // A visible earlier progress dialog is dismissed before the new one is shown, so only one
        // stays on screen.
        if (baseCircleDialog != null) {
            if (baseCircleDialog.isVisible()) {
                baseCircleDialog.dialogDismiss();
            }
        }
        // Not cancellable by back or by touching outside; the only button is the background-update
        // negative button, which has no listener.
        baseCircleDialog = builder.setTitle(getString(R.string.dialog_hint)).setBodyView(view, null).setCancelable(false).setCanceledOnTouchOutside(false).configNegative(new ConfigButton() {
            @Override
            public void onConfig(ButtonParams params) {
                params.backgroundColor = getResources().getColor(R.color.color_title_text_white);
                params.textColor = getResources().getColor(R.color.color_title_devices);
            }
        }).setNegative(getString(R.string.dialog_background_update), null).show(getSupportFragmentManager());
    }


    /**
     * Binds the views. The title bar's left button closes through closeActivity, and the copy icon
     * puts the currently displayed serial on the clipboard with the label "sn".
     */
    private void initView() {
        titleBar = findViewById(R.id.device_version_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    closeActivity();
                }
            }
        });
        versionLL = findViewById(R.id.a_device_version_ll);

        serialTV = findViewById(R.id.a_device_info_sn);
        IPTV = findViewById(R.id.a_device_info_ip);
        MacTV = findViewById(R.id.a_device_info_mac);
        findViewById(R.id.iv_copy).setOnClickListener(v -> {
            FileUtils.copyStringClipboard(this, "sn", serialTV.getText().toString());
            ToastUtils.showToast(getString(R.string.text_copied));
        });
    }

    /**
     * Requests version info for a serial, with the loading dialog shown only when show is true.
     * The request is kept in call so that updateStatus can cancel it. A successful result is saved
     * through DBUtils, which returns the parsed info. A failure only dismisses the loading dialog,
     * and an error adds a message only when the network is unavailable.
     */
    private void getDeviceVersion(final String sn, boolean show) {
        if (show) LoadingDialog.showDialog(this);
        call = XMAccountController.getCameraSnVersionInfo(sn, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String response) {
                AppLog.log(response);
                if (result.isResult()) {
                    RespOTAInfo otaInfo = DBUtils.saveDeviceVersion(sn, response);
                    // Outside tracking, the list is rebuilt on the UI thread. During tracking,
                    // message 2 is removed, so after any successful poll the 60-second cutoff no
                    // longer applies and polling continues every 30 seconds until updateStatus
                    // clears resultUpdate.
                    if (!resultUpdate) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                checkUpdate(otaInfo);
                            }
                        });
                    } else {
                        LoadingDialog.dismissDialog();
                        devInfoHandler.removeMessages(2);
                        updateStatus(otaInfo.getCamera_status());
                    }
                    AppLog.log("升级状态--->" + otaInfo.getCamera_status());
                } else {
                    SnackBarUtils.topErrorMessage(DeviceInfoActivity.this, titleBar, result.getMsg());
                    LoadingDialog.dismissDialog();
                }
            }

            @Override
            public void failed(Call call, IOException e) {
                // 关闭加载对话框
                LoadingDialog.dismissDialog();
            }

            @Override
            public void error(HttpErrorInfo info) {
                LoadingDialog.dismissDialog();
                if (!info.isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(DeviceInfoActivity.this, titleBar, getString(R.string.network_loading_error_string));
                }
            }
        });
    }

    /**
     * Refreshes the version info on request. It does nothing when there is no device. The same
     * battery rule as showUpdate applies: a low battery on a DeviceInfo device whose type is not 1
     * gets only the warning; otherwise, the version info is fetched again with the loading dialog
     * for whichever identity is present.
     */
    public void onCheckUpdate(View view) {
        if (mTinkleBean == null && mDeviceInfo == null) return;
        if (mTinkleBean == null && mDeviceInfo.getDeviceType() != 1 && mDeviceInfo.getBattery() < 20 && mDeviceInfo.getBattery() != -1) {
            if (dialog != null) dialog.dialogDismiss();
            dialog = new CircleDialog.Builder().setWidth(0.75f).setText(getString(R.string.update_message_battery_low)).setTextColor(Color.parseColor("#000000")).setCancelable(false).setCanceledOnTouchOutside(false).setTitle(getString(R.string.update_message_battery_low_title)).configTitle(new ConfigTitle() {
                @Override
                public void onConfig(TitleParams params) {
                    params.textSize = 17;
                }
            }).configText(new ConfigText() {
                @Override
                public void onConfig(TextParams params) {
                    params.textSize = 14;
                }
            }).setPositive(getString(R.string.dialog_ok), null).show(getSupportFragmentManager());
        } else {
            if (mTinkleBean == null) {
                getDeviceVersion(mDeviceInfo.getDeviceSn(), true);
            } else {
                getDeviceVersion(mTinkleBean.getTinkle_sn(), true);
            }
        }
    }

    /**
     * Shows the loading dialog, then runs the connect call on a pool thread instead of the UI
     * thread; closeP2P later dismisses the dialog.
     */
    private void connectDevice() {
        LoadingDialog.showDialog(this);
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                P2PStreamCall.getInstance().connectDevice(mDeviceInfo);
            }
        });
    }

    /**
     * Runs the timed steps of update tracking on the main thread. It reads and writes the
     * activity's fields directly: 1 polls, 2 cuts off polling and 3 advances the ring.
     */
    class DevInfoHandler extends Handler {

        WeakReference<Activity> mActivityReference;

        DevInfoHandler(Activity activity) {
            mActivityReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages are ignored once the referenced activity has been collected.
            final Activity activity = mActivityReference.get();
            if (activity != null) {
                switch (msg.what) {
                    case 1:
                        // Polls without a loading dialog, then reschedules at 30 seconds only
                        // while tracking. For example, after the first poll at 10 seconds, the
                        // next ones come at 40 and 70 seconds.
                        if (mTinkleBean == null) {
                            getDeviceVersion(mDeviceInfo.getDeviceSn(), false);
                        } else {
                            getDeviceVersion(mTinkleBean.getTinkle_sn(), false);
                        }
                        loadTime = 30 * 1000;
                        if (resultUpdate) sendEmptyMessageDelayed(1, loadTime);
                        break;
                    case 2:
                        // Cancels only a pending poll; a request already in flight can still
                        // return and be applied.
                        removeMessages(1);
                        break;
                    case 3:
                        // Capped at 97, so the ring does not reach 100 while tracking; for
                        // example, 96 becomes 97 and then stays there. When not tracking, the
                        // value still rises once, but no further tick is scheduled and the ring is
                        // not updated.
                        progress = progress + 1;
                        if (resultUpdate) {
                            if (progress >= 97) progress = 97;
                            sendEmptyMessageDelayed(3, progressTime);
                            ringProgressBar.setProgress(progress);
                        }
                        break;
                }
            }
        }
    }
}
