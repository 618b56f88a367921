/*
 * Shows one device's serial number, IP and MAC address and firmware versions, and drives its
 * upgrade. onCreate loads the stored DeviceInfo and calls getDeviceVersion, whose response either
 * goes to checkUpdate, which builds the version list and offers an upgrade, or, while resultUpdate
 * is true, goes to updateStatus, which updates the progress dialog. Starting an upgrade goes
 * through connectDevice, then sendCmd or the P2P error handlers. DevInfoHandler then polls the
 * server (message 1), stops polling after endUpdate (message 2) and advances the progress ring
 * (message 3). All of this relies on shared flags, the handler queue and the status dialog fields.
 */
package com.xm.halo.activity.device;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.BusUtils;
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
import com.xm.halo.R;
import com.xm.halo.activity.BaseActivity;
import com.xm.halo.common.P2PStreamCall;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.entity.HttpErrorInfo;
import com.xm.halo.entity.Result;
import com.xm.halo.entity.resp.RespDevVerInfo;
import com.xm.halo.entity.resp.RespOTAInfo;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.DateUtlis;
import com.xm.halo.utils.IosDialog;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.OkHttpUtil;
import com.xm.halo.utils.ResultCode;
import com.xm.halo.utils.SnackBarUtils;
import com.xm.halo.utils.ThreadPoolUtils;
import com.xm.halo.utils.XMAccountController;
import com.xm.halo.utils.cache.MMKVUtils;
import com.xm.halo.views.LoadingDialog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoActivity extends BaseActivity {

    /**
     * Container that checkUpdate clears and refills with one inflated row per OTA entry on each
     * check.
     */
    private LinearLayout versionLL;
    private CommonTitleBar titleBar;
    /**
     * Upgrade progress dialog built by showUpdateStatus; updateStatus uses its visibility to
     * decide whether the dialog must be rebuilt.
     */
    BaseCircleDialog baseCircleDialog;
    private TextView serialTV;
    private TextView IPTV;
    private TextView MacTV;
    private TextView modelTV;
    /**
     * updateResult, updateResultIV, ringProgressBar, indicatorView and builder are rebound on
     * every showUpdateStatus call, so they always point at the newest status dialog.
     */
    TextView updateResult;
    ImageView updateResultIV;
    private DeviceInfo mDeviceInfo;
    /**
     * loadTime is the delay before the next poll: 10000 ms for the first poll after an upgrade
     * starts, then 30000 ms. endUpdate is the delay before message 2 removes pending polls.
     */
    private long loadTime = 0, endUpdate = 60000;
    private DevInfoHandler devInfoHandler;
    /**
     * True while an upgrade is being tracked. It sends version responses to updateStatus instead
     * of checkUpdate and keeps messages 1 and 3 rescheduling themselves.
     */
    private boolean resultUpdate = false;
    /**
     * Cleared by checkUpdate when any OTA entry reports it is not the latest. An empty list leaves
     * it true.
     */
    boolean latest = true;
    RingProgressBar ringProgressBar;
    /**
     * Simulated percentage shown on the ring. It goes up one step per message 3 and is held at 97,
     * so it stays short of 100 until the server reports the upgrade is done.
     */
    int progress = 0;
    long progressTime = 2500;
    CircleDialog.Builder builder;
    AVLoadingIndicatorView indicatorView;
    /**
     * Most recent version request. updateStatus cancels it once an upgrade is seen to finish.
     */
    Call call;
    /**
     * Battery-warning or new-version dialog. It is dismissed before a replacement is shown so only
     * one is open at a time.
     */
    BaseCircleDialog dialog;

    @Override
    protected int initLayout() {
        return R.layout.activity_device_info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on so the upgrade can be watched without the display sleeping.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Created before any call can post messages. It is built on the main thread, so its
        // messages run there.
        devInfoHandler = new DevInfoHandler(this);

        initView();

        // The serial number arrives as the "device_sn" intent extra and is the key for the local
        // database lookup.
        String devSn = getIntent().getStringExtra("device_sn");

        serialTV.setText(devSn);
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(devSn);
        LogPrint.print_s("mDeviceInfo = " + mDeviceInfo);
        // A device missing from the database leaves IP and MAC at their layout values, but the
        // version request below still runs.
        if (mDeviceInfo != null) {

            if (mDeviceInfo.getIpAddr() == null)
                IPTV.setText("0.0.0.0");
            else
                IPTV.setText(mDeviceInfo.getIpAddr());
            if (mDeviceInfo.getMacAddr() == null) {
                MacTV.setText("00:00:00:00:00:00");
            } else {
                MacTV.setText(mDeviceInfo.getMacAddr().toUpperCase());
            }
        }
        // First check shows the loading dialog. Later polls from message 1 pass false.
        getDeviceVersion(devSn, true);

    }

    @Override
    protected void onDestroy() {
        // Drops every pending poll, cutoff and progress tick so none runs against a destroyed
        // activity.
        devInfoHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bus registration is active only between onResume and onStop.
        BusUtils.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BusUtils.unregister(this);
    }

    /**
     * Handles three message codes. 1 polls the server and reschedules itself every loadTime while
     * resultUpdate holds. 2 removes pending polls. 3 advances the progress ring every progressTime
     * while resultUpdate holds.
     */
    class DevInfoHandler extends Handler {

        WeakReference<Activity> mActivityReference;

        DevInfoHandler(Activity activity) {
            // Keeps only a weak reference, so handleMessage ignores messages once the activity is
            // gone.
            mActivityReference = new WeakReference<Activity>(activity);

        }

        @Override
        public void handleMessage(Message msg) {

            Activity activity = mActivityReference.get();
            if (activity != null) {
                switch (msg.what) {
                    case 1:
                        // Reads the serial from mDeviceInfo, so polling assumes the device was
                        // found in the database.
                        getDeviceVersion(mDeviceInfo.getDeviceSn(), false);
                        // The first poll after an upgrade starts waits 10 s. Every later poll
                        // waits 30 s.
                        loadTime = 30000;
                        if (resultUpdate)
                            sendEmptyMessageDelayed(1, loadTime);
                        break;
                    case 2:
                        // Fired endUpdate (60 s) after an upgrade starts. getDeviceVersion removes
                        // this message when a poll answers during an upgrade, so a responding
                        // server keeps being polled.
                        removeMessages(1);
                        break;
                    case 3:
                        progress++;
                        if (resultUpdate) {
                            // Starting from 0, the first tick runs at once and each next one 2.5 s
                            // later, so 97 is reached after 96 × 2.5 = 240 s and then held.
                            if (progress >= 97) {
                                progress = 97;
                            }
                            sendEmptyMessageDelayed(3, progressTime);
                            ringProgressBar.setProgress(progress);
                        }
                        break;
                }
            }
        }
    }


    private void closeActivity() {

        // Clears the poll, cutoff and progress messages before finishing so no callback outlives
        // the screen.
        devInfoHandler.removeMessages(1);
        devInfoHandler.removeMessages(2);
        devInfoHandler.removeMessages(3);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //按下的如果是BACK
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeActivity();

            // Returning true consumes the back key after closeActivity has already finished the
            // activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //**************************MQTT messages 相关*****************************//

    public void mqttUpdateMessage(String data) {

    }

    public void checkUpdate(RespOTAInfo otaInfo) {

        // Rows are cleared first so repeated checks never stack old entries.
        versionLL.removeAllViews();
        // On a null response or list, only the loading dialog is closed. The old rows are gone and
        // nothing new is shown.
        if (otaInfo == null || otaInfo.getOta_list() == null) {
            LoadingDialog.dismissDialog();
            return;
        }
        List<RespDevVerInfo> ota_list = otaInfo.getOta_list();
        latest = true;
        for (int i = 0; i < ota_list.size(); i++) {

            final RespDevVerInfo verInfo = ota_list.get(i);
            View layout = LayoutInflater.from(this).inflate(R.layout.item_version_layout, null);
            TextView tv_name = layout.findViewById(R.id.item_version_name);
            // Only the exact type "WIFI" is relabelled. Other types are shown as received.
            if (verInfo.getOta_type().equals("WIFI")) {

                tv_name.setText("WiFi");
            } else {

                tv_name.setText(verInfo.getOta_type());
            }
            TextView tv_num = layout.findViewById(R.id.item_version_num);
            tv_num.setText(verInfo.getVersion());
            TextView tv_date = layout.findViewById(R.id.item_version_date);
            try {

                // build_date is formatted as yy-MM-dd HH:mm:ss. A ParseException only logs a
                // trace, and the row keeps the layout's date text.
                tv_date.setText(DateUtlis.longToString(verInfo.getBuild_date(), "yy-MM-dd HH:mm:ss"));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (!verInfo.isLatest())
                latest = false;
            // The last row hides its divider line, so the list does not end with a separator.
            if (i == ota_list.size() - 1) {

                layout.findViewById(R.id.item_version_line).setVisibility(View.GONE);
            }
            versionLL.addView(layout);
            LogPrint.print_s(verInfo.getVersion());
        }
        versionLL.setVisibility(View.VISIBLE);
        // Posting to the view queue runs the rest after the new rows are attached, so the loading
        // dialog closes only once the list is in place.
        versionLL.post(new Runnable() {
            @Override
            public void run() {
                LogPrint.print_s("----->关闭dialog");
                LoadingDialog.dismissDialog();
                // A camera_status of 0 means no upgrade is running, so the user is offered one.
                // Any other value makes the screen join the running upgrade with the same timers
                // as notifyGateWayNewVersion.
                if (otaInfo.getCamera_status() == 0) {
                    showUpdate(latest);
                } else {
                    LogPrint.print_s("已经在升级了--->");
                    resultUpdate = true;
                    devInfoHandler.removeMessages(2);
                    devInfoHandler.sendEmptyMessageDelayed(2, endUpdate);
                    loadTime = 10000;
                    devInfoHandler.removeMessages(1);
                    devInfoHandler.sendEmptyMessageDelayed(1, loadTime);
                    showUpdateStatus();
                }
            }
        });

    }


    /**
     * Offers an upgrade only when isLatest is false. When it is true, a success snackbar says the
     * firmware is current.
     */
    private void showUpdate(boolean isLatest) {
        //isLatest  true 最新版本   false 不是最新版本
        if (!isLatest) {

            if (dialog != null) {

                dialog.dialogDismiss();
            }
            // Battery gate, the same test as onCheckUpdate: a device type other than 1 with
            // battery below 20 gets a warning instead of the offer. A battery of -1 is excluded,
            // so 19 blocks the offer but -1 does not.
            if (mDeviceInfo.getDeviceType() != 1 &&
                    mDeviceInfo.getBattery() < 20 && mDeviceInfo.getBattery() != -1) {
                if (dialog != null)
                    dialog.dialogDismiss();
                dialog = new CircleDialog.Builder()
                        .setWidth(0.75f)
                        .setText(getString(R.string.update_message_battery_low))
                        .setTextColor(Color.parseColor("#000000"))
                        .setCancelable(false)
                        .setCanceledOnTouchOutside(false)
                        .setTitle(getString(R.string.update_message_battery_low_title))
                        .configTitle(new ConfigTitle() {
                            @Override
                            public void onConfig(TitleParams params) {
                                params.textSize = 17;
                            }
                        })
                        .configText(new ConfigText() {
                            @Override
                            public void onConfig(TextParams params) {
                                params.textSize = 14;
                            }
                        })
                        .setPositive(getString(R.string.dialog_ok), null)
                        .show(getSupportFragmentManager());
                return;
            }
            CircleDialog.Builder builder = IosDialog.showNegativeAndPositive(getString(R.string.dialog_new_version),
                    getString(R.string.dialog_upgrade_now),
                    getString(R.string.dialog_cancel),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Stores the current time under the device serial before connecting.
                            MMKVUtils.getCardInstant().encode(mDeviceInfo.getDeviceSn(), System.currentTimeMillis());
                            // Opens the P2P connection on a worker thread. The upgrade command is
                            // sent later through sendCmd.
                            connectDevice();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
            builder.setTitle(getString(R.string.new_version_title))
                    .configTitle(new ConfigTitle() {
                        @Override
                        public void onConfig(TitleParams params) {
                            params.textSize = 17;
                        }
                    })
                    .configText(new ConfigText() {
                        @Override
                        public void onConfig(TextParams params) {
                            params.textSize = 14;
                        }
                    });
            dialog = builder.show(getSupportFragmentManager());
        } else {
            SnackBarUtils.bottomSuccessMessage(titleBar, getString(R.string.gateway_setting_latest_version));
        }

    }

    /**
     * Ends a P2P attempt: hides the loading dialog shown by connectDevice and stops the
     * connection.
     */
    private void closeP2P() {
        LoadingDialog.dismissDialog();
        P2PStreamCall.getInstance().stopConnect();
    }

    //p2p 连接失败
    public void p2pErrorConnect(String errMsg) {

        LogPrint.print_s("p2pErrorConnect--->" + errMsg);
        // errMsg must be a decimal integer string. Otherwise Integer.valueOf throws
        // NumberFormatException before the warning or closeP2P runs.
        int code = Integer.valueOf(errMsg);
        SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(code));
        closeP2P();

    }

    //代理返回的错误异常
    public void p2pErrorMessage(String errMsg) {

        LogPrint.print_s("p2pErrorMessage ------> " + errMsg);
        try {
            // Expects JSON with an integer "errno". On a parse failure only a stack trace is
            // printed, and the connection is still closed below.
            JSONObject jsonObject = new JSONObject(errMsg);
            int errno = jsonObject.getInt("errno");
            SnackBarUtils.topErrorMessage(this, titleBar, ResultCode.getP2PCodeMessage(errno));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    public void sendCmd() {

        LogPrint.print_s("发送命令");
        // Clears resultUpdate before sending, so version responses go to checkUpdate until
        // notifyGateWayNewVersion sets it again.
        resultUpdate = false;

        P2PStreamCall.getInstanceP2P().notifyGateWayNewVersion(0);
    }

    /**
     * Switches the screen into upgrade tracking: closes P2P, schedules the 60 s poll cutoff and a
     * first poll in 10 s, and opens the progress dialog.
     */
    public void notifyGateWayNewVersion(String source) {

        closeP2P();
        resultUpdate = true;
        // Remove-then-send keeps a single pending copy of each message even if this runs twice.
        devInfoHandler.removeMessages(2);
        devInfoHandler.sendEmptyMessageDelayed(2, endUpdate);
        loadTime = 10000;
        devInfoHandler.removeMessages(1);
        devInfoHandler.sendEmptyMessageDelayed(1, loadTime);
        showUpdateStatus();
    }

    /**
     * Applies a camera_status from a poll on the UI thread. Status 1 means still upgrading. Any
     * other value ends tracking: with the completion view if an upgrade was being tracked, or by
     * silently resetting otherwise.
     */
    private void updateStatus(final int status) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (status == 1) {
                    //升级中
                    if (baseCircleDialog == null) {
                        showUpdateStatus();
                    } else if (!baseCircleDialog.isVisible()) {

                        showUpdateStatus();
                    }
                    ringProgressBar.setVisibility(View.VISIBLE);
                    indicatorView.setVisibility(View.GONE);
                    // Restarts the tick chain so only one message 3 is ever in flight.
                    devInfoHandler.removeMessages(3);
                    devInfoHandler.sendEmptyMessage(3);
                } else {
                    if (resultUpdate) {
                        progress = 0;
                        resultUpdate = false;
                        devInfoHandler.removeMessages(1);
                        // Cancels the most recent version request so no late response reaches this
                        // screen after completion.
                        if (call != null) {

                            LogPrint.print_s("是否在执行-->" + call.isExecuted());
                            call.cancel();
                        }
                        updateResult.setText(getString(R.string.gateway_setting_device_info_update_completed));
                        updateResultIV.setVisibility(View.VISIBLE);
                        indicatorView.setVisibility(View.GONE);
                        ringProgressBar.setVisibility(View.GONE);
                        // Reuses the builder from showUpdateStatus, so this branch relies on
                        // showUpdateStatus having run, which both paths that set resultUpdate do.
                        // refresh redraws the shown dialog with the new OK button.
                        builder.setNegative(getString(R.string.dialog_ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //升级成功
                                mDeviceInfo.setUpdateStatus(0);
                                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
                                // Result code 201 tells the calling screen the upgrade completed
                                // and the stored device record was updated.
                                setResult(201);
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
     * Builds and shows the non-cancelable progress dialog. It rebinds the view fields used by
     * updateStatus and keeps builder so the button can be swapped later.
     */
    private void showUpdateStatus() {
        View updateView = LayoutInflater.from(this).inflate(R.layout.dialog_update_status, null);
        ringProgressBar = updateView.findViewById(R.id.bar_percent);
        ringProgressBar.setProgress(progress);
        // The maximum is 100 while ticks stop at 97, so the ring cannot show a full circle before
        // completion is confirmed.
        ringProgressBar.setProgressMax(100);                                           //最大进度
        ringProgressBar.setDotColor(getResources().getColor(R.color.colorAccent));     //弧形颜色
        ringProgressBar.setDotBgColor(getResources().getColor(R.color.color_user_menu_email));  //弧背景形颜色
        ringProgressBar.setPercentTextColor(getResources().getColor(R.color.color_activity_black)); //进度颜色
        ringProgressBar.setPercentTextSize(ProgressBarUtils.dp2px(this, 16));                //进度字体大小
        ringProgressBar.setShowMode(1);                                                //显示模式
        ringProgressBar.setUnitText("%");                                              //单位
        ringProgressBar.setUnitTextSize(ProgressBarUtils.dp2px(this, 16));                   //单位字体大小
        ringProgressBar.setUnitTextColor(getResources().getColor(R.color.color_activity_black));               //单位字体颜色
        updateResult = updateView.findViewById(R.id.dialog_camera_update_result);
        String updateString = getResources().getString(R.string.dialog_camera_is_updating2);
        String camera_is_updating2 = getResources().getString(R.string.dialog_camera_is_updating) + updateString;
        // Finds where the second string starts in the joined text so only that part is coloured.
        // For example, with a 12-character first part and a 6-character second, the span covers 12
        // to 18.
        int index = camera_is_updating2.indexOf(getResources().getString(R.string.dialog_camera_is_updating2));
        LogPrint.print_s(camera_is_updating2.length() + " | " + index + " | " + updateString.length());
        SpannableStringBuilder spanTxt = new SpannableStringBuilder(camera_is_updating2);
        // The span's onClick does nothing. It is used only to paint that text red without an
        // underline.
        spanTxt.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {

                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                ds.setUnderlineText(false);
                                ds.setColor(getResources().getColor(R.color.color_text_error_red));
                            }

                        }, index, index + updateString.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        updateResult.setText(spanTxt);
        updateResultIV = updateView.findViewById(R.id.dialog_camera_update_result_iv);
        indicatorView = updateView.findViewById(R.id.dialog_camera_update_result_av);
        builder = new CircleDialog.Builder()
                .configTitle(new ConfigTitle() {
                    @Override
                    public void onConfig(TitleParams params) {
                        params.styleText = Typeface.BOLD;
                        params.backgroundColor = getResources().getColor(R.color.color_title_text_white);
                        params.padding = new int[]{15, 15, 15, 15};
                    }
                })
                .setWidth(0.75f)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false);
        // Closes a still-visible previous progress dialog before its field is replaced.
        if (baseCircleDialog != null) {
            if (baseCircleDialog.isVisible())
                baseCircleDialog.dialogDismiss();
        }
        baseCircleDialog = builder.setTitle(getString(R.string.dialog_hint))
                .setBodyView(updateView, null)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .configNegative(new ConfigButton() {
                    @Override
                    public void onConfig(ButtonParams params) {

                        params.backgroundColor = getResources().getColor(R.color.color_title_text_white);
                        params.textColor = getResources().getColor(R.color.color_title_devices);
                    }
                })
                .setNegative(getString(R.string.dialog_background_update), null)
                .show(getSupportFragmentManager());
    }

    private void initView() {

        titleBar = findViewById(R.id.device_version_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        // Action 2 is the left title-bar button. It leaves through closeActivity so the handler
        // queue is cleared.
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                // 2: left button
                if (action == 2) {
                    closeActivity();
                }
            }
        });
        versionLL = findViewById(R.id.a_device_version_ll);
        serialTV = findViewById(R.id.a_device_info_sn);
        IPTV = findViewById(R.id.a_device_info_ip);
        MacTV = findViewById(R.id.a_device_info_mac);
    }

    /**
     * Fetches OTA info for a serial. Successful JSON is saved and parsed through
     * DBUtils.saveDeviceVersion, then sent to checkUpdate or updateStatus depending on
     * resultUpdate. The request is kept in call.
     */
    private void getDeviceVersion(final String deviceSn, boolean isLoading) {


        if (isLoading) {
            LoadingDialog.showDialog(this);
        }

        call = XMAccountController.getCameraSnVersionInfo(deviceSn, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String json) {

                LogPrint.print_s(json);
                // A server-side failure shows its message and stops here, so polling is not
                // rescheduled from this callback.
                if (!result.isResult()) {
                    SnackBarUtils.topErrorMessage(DeviceInfoActivity.this, titleBar, result.getMsg());
                    LoadingDialog.dismissDialog();
                    return;
                }

                final RespOTAInfo otaInfo = DBUtils.saveDeviceVersion(deviceSn, json);
                if (!resultUpdate) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            checkUpdate(otaInfo);
                        }
                    });
                } else {

                    LoadingDialog.dismissDialog();
                    // Any answer during an upgrade cancels the 60 s cutoff. Polling then ends only
                    // when updateStatus sees a status other than 1.
                    devInfoHandler.removeMessages(2);
                    updateStatus(otaInfo.getCamera_status());
                }
                LogPrint.print_s("升级状态--->" + otaInfo.getCamera_status());
            }

            @Override
            public void failed(Call call, IOException e) {

                LoadingDialog.dismissDialog();
            }

            @Override
            public void error(HttpErrorInfo error) {
                // Transport errors are shown to the user only when the network is unavailable. The
                // loading dialog is always closed.
                if (!error.isNetworkAvailable())
                    SnackBarUtils.topErrorMessage(DeviceInfoActivity.this, titleBar, getString(R.string.network_loading_error_string));
                LoadingDialog.dismissDialog();
            }
        });
    }

    /**
     * Button handler that re-checks firmware. It does nothing without a stored device and applies
     * the same battery gate as showUpdate before fetching.
     */
    public void onCheckUpdate(View view) {
        //升级前先判断电池
        if (mDeviceInfo == null) return;

        if (mDeviceInfo.getDeviceType() != 1 &&
                mDeviceInfo.getBattery() < 20 && mDeviceInfo.getBattery() != -1) {
            if (dialog != null)
                dialog.dialogDismiss();
            dialog = new CircleDialog.Builder()
                    .setWidth(0.75f)
                    .setText(getString(R.string.update_message_battery_low))
                    .setTextColor(Color.parseColor("#000000"))
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false)
                    .setTitle(getString(R.string.update_message_battery_low_title))
                    .configTitle(new ConfigTitle() {
                        @Override
                        public void onConfig(TitleParams params) {
                            params.textSize = 17;
                        }
                    })
                    .configText(new ConfigText() {
                        @Override
                        public void onConfig(TextParams params) {
                            params.textSize = 14;
                        }
                    })
                    .setPositive(getString(R.string.dialog_ok), null)
                    .show(getSupportFragmentManager());
            return;

        }

        getDeviceVersion(mDeviceInfo.getDeviceSn(), true);
    }

    private void connectDevice() {

        // The loading dialog stays up until closeP2P dismisses it in one of the P2P result
        // handlers.
        LoadingDialog.showDialog(DeviceInfoActivity.this);
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {

                // Runs on a pool thread so the blocking connect does not stall the UI.
                P2PStreamCall.getInstance().connectDevice(mDeviceInfo);
            }
        });

    }

}
