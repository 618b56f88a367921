/*
 * Shows and edits the settings of one stored device, found by the device_sn extra. Changing a
 * device switch disables it, appends a numeric code to cmdList and calls connectDevice, which
 * opens a P2P connection on a pool thread. When EventBus delivers bus_send_cmd, sendCmd sends each
 * queued code with the switch's current state. Replies come back as events named by the same code;
 * an ok result copies the switch into its cached field and the stored record, and closeP2P
 * re-enables the switches. Removing a device uses HTTP calls, plus a factory command for share
 * level 1, and the screen closes after both finish.
 */
package com.xm.adorcam.activity.camera;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.kyleduo.switchbutton.SwitchButton;
import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.callback.ConfigText;
import com.mylhyl.circledialog.params.ButtonParams;
import com.mylhyl.circledialog.params.TextParams;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.activity.device.AddGuideActivity;
import com.xm.adorcam.activity.device.DeviceInfoActivity;
import com.xm.adorcam.activity.device.GatewayTimeSettingActivity;
import com.xm.adorcam.activity.device.GatewayVolumeActivity;
import com.xm.adorcam.activity.device.LocalStorageActivity;
import com.xm.adorcam.activity.device.WIFiSetupActivity;
import com.xm.adorcam.activity.user.ChangeNameActivity;
import com.xm.adorcam.common.Constants;
import com.xm.adorcam.common.P2PStreamCall;
import com.xm.adorcam.entity.CustomNetCall;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.entity.config.DevFunction;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.CameraUtils;
import com.xm.adorcam.utils.CmdList;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.DevUtils;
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

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import q.rorbin.badgeview.QBadgeView;

/**
 * EventBus delivers device replies only between onStart and onStop, so a reply that comes after
 * onStop is not handled here; closeP2P in onPause re-enables the switches without saving their
 * state.
 */
public class CameraSettingsActivity extends BaseActivity {

    private CommonTitleBar titleBar;
    private Button restartBT, deleteBT;
    /**
     * cameraLogoSB and snoozeSB send nothing to the device; each of the other switches, when the
     * user changes it, queues a command code and opens a connection.
     */
    private SwitchButton cameraOnSB, autoNightSB, indicatorLightSB, cameraLogoSB, snoozeSB, demolitionAlarmSb,
            solarPanelChargingSb, wdrSb, videoFlipSb;
    private TextView cameraNameTV, cameraModeTV, watermarkTV;
    private RelativeLayout autoNightRL, indicatorLightRL, nightVisionRL, wdrRL, spotlightRL, qualityRL, watermarkRL, demolitionAlarmRl;
    private RelativeLayout  timeSettingLl;
    private ImageView iconIV, batteryIV, usbIV;
    private View badgeView;
    private QBadgeView mDeviceInfoBadge, mCardInfoBadge;

    private DeviceInfo mDeviceInfo;
    /**
     * Last state the device confirmed for each switch, loaded from the stored record in initData
     * and afterwards changed only by the reply handlers on an ok result. Each change listener
     * returns early when the new state equals its cached value, so setChecked calls that load or
     * roll back a switch send nothing; the error handlers roll switches back to these values.
     */
    private boolean cameraOn = true;
    private boolean autoNight = true, wdr = false;
    private boolean indicatorLight = false;
    private boolean videoFlip = false;
    private boolean isSolarPanelCharging;
    private boolean chargeOnOpen;
    private boolean autoChargeTurnOn;
    /**
     * Queue of command codes waiting for a connection. Listeners append and sendCmd reads and
     * removes from the head, so codes go out in the order they were added; several can pile up
     * while a connection is still opening, since connectDevice then returns without starting
     * another.
     */
    private CmdList<Integer> cmdList = new CmdList<>();
    /**
     * Set by connectDevice and cleared only by closeP2P; while it is true, further connectDevice
     * calls leave their codes in cmdList for the attempt already under way.
     */
    private boolean isConnect = false;
    private LinearLayout deviceLL, connectLL;
    private ScrollView scrollView;
    private TextView batteryTV;
    /**
     * Server token fetched by onDingDongTest; sent to the device with code 381 and then used by
     * mHandler to poll the bind result.
     */
    private String bindToken;


    /**
     * Number of bind checks in the current polling round; onDingDong resets it to 0. Starting from
     * 0, checks run with count 1 to 15, and the sixteenth message shows the timeout toast and
     * stops, so at most 15 checks run, about 3000 ms apart.
     */
    int count = 0;
    /**
     * One message 10086 runs one bind check; it is rescheduled 3000 ms later when the server says
     * not bound or the request fails, and polling ends on a bound result, on an error callback or
     * at the count limit. Built with no looper argument, it runs on the thread that creates the
     * activity, the main thread.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 10086) {
                if (count >= 15) {
                    ToastUtils.showToast("绑定超时");
                    return;
                }
                count++;
                XMAccountController.checkBindDev(bindToken, new OkHttpUtil.NetCall() {
                    @Override
                    public void success(Result result, Call call, String response) {
                        AppLog.log("========" + response);
                        // The result is handled in runOnUiThread before any toast is shown; failed
                        // reschedules directly, as sending a delayed message to a Handler is
                        // allowed from any thread.
                        runOnUiThread(() -> {
                            if (result.isResult()) {
                                ToastUtils.showToast("收到设备绑定");
                            } else {
                                mHandler.sendEmptyMessageDelayed(10086, 3000);
                                ToastUtils.showToast("未绑定");
                            }
                        });
                    }

                    @Override
                    public void failed(Call call, IOException e) {
                        mHandler.sendEmptyMessageDelayed(10086, 3000);
                        AppLog.log("========" + e.getMessage());
                    }

                    // An error callback neither reschedules nor reports, so polling ends there.
                    @Override
                    public void error(HttpErrorInfo error) {

                    }
                });
            }
        }
    };
    private TextView networkTV;
    private RelativeLayout networkRl;
    private RelativeLayout storageRl;
    /**
     * isFactory is false only while a factory command queued by deleteDevice is outstanding;
     * isGetList turns true once the device list has been refreshed after a delete. finishActivity
     * closes the screen only when both are true, so the two steps may end in either order.
     */
    boolean isFactory = true;
    boolean isGetList = false;

    @Override
    protected int initLayout() {
        return R.layout.activity_camera_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device record comes from the local database by serial; initView and the type check
        // below read it directly, so a stored record must exist for the serial passed in.
        String deviceSn = getIntent().getStringExtra("device_sn");
        chargeOnOpen = getIntent().getBooleanExtra("mode", false);
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(deviceSn);
        // initView binds every view the rest of the code uses and installs the switch listeners
        // before initData sets the switches; the listeners' equality checks against the cached
        // values keep those setChecked calls from sending commands.
        initView();
        // Device type 2 shows the restart button and the device and connection sections; any other
        // type hides them. visionModel runs afterwards and, when a model config is found, sets the
        // restart button again from that config.
        if (mDeviceInfo.getDeviceType() != 2) {
            restartBT.setVisibility(View.GONE);
            deviceLL.setVisibility(View.GONE);
            connectLL.setVisibility(View.GONE);
        } else {
            restartBT.setVisibility(View.VISIBLE);
            deviceLL.setVisibility(View.VISIBLE);
            connectLL.setVisibility(View.VISIBLE);
        }
        // The debug section is shown only when the debug flag stored in MMKV is true; the
        // title-tap sequence in initView writes that flag.
        if (MMKVUtils.getDebugValue().getBoolean("debug", false)) {
            findViewById(R.id.camera_setting_debug_ll).setVisibility(View.VISIBLE);
        }
        initData();
        // Runs after initData and changes only row visibility and the watermark label, so the
        // values loaded by initData stay as they are.
        visionModel(mDeviceInfo.getDeviceModel());
        // When opened with the "mode" extra, after 500 ms the solar charging switch is turned on,
        // but only if it is off. autoChargeTurnOn makes the listener skip its confirmation dialog and
        // makes setOnChargeMode show the recharge notice once. The delay is posted on a view's
        // queue, and the extra check on chargeOnOpen stops it once onDestroy has cleared it.
        if (chargeOnOpen) {
            mCardInfoBadge.postDelayed(() -> {
                if (chargeOnOpen) {
                    if (!isSolarPanelCharging) {
                        autoChargeTurnOn = true;
                        solarPanelChargingSb.setChecked(true);
                    }
                }
            },500);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws when a subscriber that is already registered registers again, hence the
        // check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends any connection and re-enables the switches; if a factory command
        // was outstanding, closeP2P also tries to finish the activity.
        closeP2P();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing message 10086 ends bind polling, so the handler makes no more server checks
        // after the screen is gone.
        chargeOnOpen = false;
        mHandler.removeMessages(10086);
    }

    /**
     * Binds the rows that visionModel and initView show or hide; it runs from initView before the
     * tamper row is read there, so it must stay ahead of that block.
     */
    private void initModeLayout() {
        autoNightRL = findViewById(R.id.a_camera_setting_auto_night_rl);
        indicatorLightRL = findViewById(R.id.a_camera_setting_indicator_light_rl);
        nightVisionRL = findViewById(R.id.a_camera_setting_night_vision_rl);
        qualityRL = findViewById(R.id.a_camera_setting_quality_rl);
        spotlightRL = findViewById(R.id.a_camera_setting_spotlight_rl);
        watermarkRL = findViewById(R.id.a_camera_setting_watermark_rl);
        storageRl = findViewById(R.id.device_setting_video_storage_rl);
        networkRl = findViewById(R.id.gateway_setting_connect_network_rl);
        timeSettingLl = findViewById(R.id.device_setting_time_setting_rl);
        demolitionAlarmRl = findViewById(R.id.a_camera_setting_demolition_alarm_rl);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.log("onActivityResult---->");
        // Result codes 200 and 201 from any started screen close this one too. Code 202 from the
        // rename screen, request 102, puts the new name into both the name and the model text
        // views, which initData also fills with the device name; a null Intent leaves them
        // unchanged.
        if (resultCode == 200) {
            finish();
        } else if (resultCode == 201) {
            finish();
        } else if (resultCode == 202) {
            if (requestCode == 102) {
                if (data != null) {
                    String extra = data.getStringExtra("change_device_name");
                    cameraNameTV.setText(extra);
                    cameraModeTV.setText(extra);
                }
            }
        }
    }

    /**
     * Shows or hides feature rows from the per-model config, falling back to the config for model
     * A3-B when the device model has none. Only when both lookups return null are fixed defaults
     * used, and then the storage, watermark, WDR, restart and delete views keep the visibility
     * they already have.
     */
    private void visionModel(String cameraModel) {
        AppLog.log("cameraModel = " + cameraModel);
        //若未找到model,则使用默认的
        DevFunction config = DevUtils.getModelConfig(this, cameraModel);
        if (config == null) {
            config = DevUtils.getModelConfig(this, "A3-B");
        }
        if (config == null) {
            autoNightRL.setVisibility(View.VISIBLE);
            indicatorLightRL.setVisibility(View.VISIBLE);
            nightVisionRL.setVisibility(View.GONE);
            qualityRL.setVisibility(View.GONE);
            spotlightRL.setVisibility(View.GONE);

            networkRl.setVisibility(View.GONE);
            timeSettingLl.setVisibility(View.GONE);
        } else {
            //设置配置
            setVision(autoNightRL, config.isAutoNight());
            setVision(indicatorLightRL, config.isIndicatorLight());
            setVision(nightVisionRL, config.isNightVision());
            setVision(qualityRL, config.isQuality());
            setVision(spotlightRL, config.isSpotlight());
            setVision(storageRl, config.isStorage());
            setVision(restartBT, config.isReboot());
            setVision(networkRl, config.isNetwork());
            setVision(timeSettingLl, config.isTime());
            // A positive watermark value shows the row and labels it from the record's OSD logo
            // value: 1 or -1 gives the timestamp label, 0 the off label, 2 timestamp with logo;
            // any other value leaves the label as it was.
            if (config.getWatermark() > 0) {
                setVision(watermarkRL, true);
                switch (mDeviceInfo.getOsdLogo()) {
                    case 1:
                    case -1:
                        watermarkTV.setText(getString(R.string.camera_setting_watermark_timestamp));
                        break;
                    case 0:
                        watermarkTV.setText(getString(R.string.camera_setting_watermark_off));
                        break;
                    case 2:
                        watermarkTV.setText(getString(R.string.camera_setting_watermark_timestamp_logo));
                        break;
                }
            } else {
                setVision(watermarkRL, false);
            }
            setVision(restartBT, config.isReboot());
            setVision(deleteBT, config.isRemove());

            setVision(wdrRL, config.isWideDynaRange());
        }
    }

    /**
     * GONE rather than INVISIBLE, so a hidden row takes no space in the list.
     */
    private void setVision(View view, boolean isShow) {
        if (isShow) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Event types "17", "360", "127", "131", "307", "308", "314", "329", "381" and "1000" are
     * replies to the codes of the same number that sendCmd sent. Any exception from parsing a tag
     * is caught here, so a bad message is logged and dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(ABusBase abase) {
        try {
            // Types not listed fall through with no action. Since this subscriber runs on the main
            // thread, each handler below may touch views directly.
            switch (abase.getType()) {
                //p2p连接错误
                case "bus_error_connect":
                    p2pErrorConnect(abase.getTag().toString());
                    break;
                //p2p通信错误
                case "bus_error_message":
                    p2pErrorMessage(abase.getTag().toString());
                    break;
                //发送命令
                case "bus_send_cmd":
                    // bus_send_cmd is the cue to drain cmdList over the open connection; codes
                    // queued before it arrives wait in the list.
                    sendCmd();
                    break;
                case "usb_info":
                    usbStatus(abase.getTag().toString());
                    break;
                case "360":
                    onGetArmingInfoProcResults(abase.getTag().toString());
                    break;
                case "314":
                    rebootDevice(abase.getTag().toString());
                    break;
                case "17":
                    lockCamera(abase.getTag().toString());
                    break;
                case "127":
                    setWideDynaRange(abase.getTag().toString());
                    break;
                case "308":
                    setAutoNight(abase.getTag().toString());
                    break;
                case "329":
                    setLightSwitch(abase.getTag().toString());
                    break;
                case "307":
                    setMirrorMode(abase.getTag().toString());
                    break;
                case "131":
                    setOnChargeMode(abase.getTag().toString());
                    break;
                case "1000":
                    factoryDevice(abase.getTag().toString());
                    break;
                case "381":
                    onDingDong(abase.getTag().toString());
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * usbStatus
     *
     * @param json message
     */
    public void usbStatus(String json) {
        // The record updated is the one named by camera_sn in the message, read fresh from the
        // database; the icon on this screen then shows when usb_status is 1 and hides for any
        // other value. A missing field throws JSONException, which is only logged.
        try {
            AppLog.log("--->" + json);
            JSONObject jsonObject = new JSONObject(json);
            String cameraSn = jsonObject.getString("camera_sn");
            int usbStatus = jsonObject.getInt("usb_status");
            DeviceInfo cameraInfo = DBUtils.getInstance().getDeviceInfo(cameraSn);
            cameraInfo.setUsbStatus(usbStatus);
            DBUtils.getInstance().saveDeviceInfo(cameraInfo.getDeviceSn(), cameraInfo);
            setUSBStatus(usbStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * p2p 连接
     *
     * @param event type
     */
    public void p2pErrorConnect(String event) {
        AppLog.log("p2pErrorConnect--->" + event);
        // The tag must be a plain integer string; anything else throws NumberFormatException,
        // which the catch in onEventBusMsg logs.
        int codeInt = Integer.valueOf(event);
        // Every failure ends the attempt, so the switches can send again; only a connect the
        // user broke off (-19) shows no warning and keeps the switches as they are.
        closeP2P();
        // Each switch whose state differs from its confirmed value is set back. For example,
        // turning WDR on with wdr false and then getting code -5 shows the warning and sets wdrSb
        // to false; the WDR listener sees wdr equal to false and returns, so no new command goes
        // out. The tamper switch is compared with the stored tamper state, as it has no cached
        // boolean.
        if (-19 != codeInt) {
            SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(codeInt));
            if (cameraOn != cameraOnSB.isChecked()) {
                cameraOnSB.setChecked(cameraOn);
            }
            if (autoNight != autoNightSB.isChecked()) {
                autoNightSB.setChecked(autoNight);
            }
            if (indicatorLight != indicatorLightSB.isChecked()) {
                indicatorLightSB.setChecked(indicatorLight);
            }
            if (mDeviceInfo.getTamperState() != (demolitionAlarmSb.isChecked() ? 1 : 0)) {
                demolitionAlarmSb.setChecked(mDeviceInfo.getTamperState() != 0);
            }
            if (wdr != wdrSb.isChecked()) {
                wdrSb.setChecked(wdr);
            }
            if (videoFlip != videoFlipSb.isChecked()) {
                videoFlipSb.setChecked(videoFlip);
            }
            if (isSolarPanelCharging != solarPanelChargingSb.isChecked()) {
                solarPanelChargingSb.setChecked(isSolarPanelCharging);
            }
        }


    }

    /**
     * p2p 连接错误
     *
     * @param event message
     */
    public void p2pErrorMessage(String event) {
        AppLog.log("p2pErrorMessage ------> " + event);
        try {
            // errno picks the message text; a body without errno is logged and the connection is
            // still closed below.
            JSONObject jsonObject = new JSONObject(event);
            int errno = jsonObject.getInt("errno");
            SnackBarUtils.topErrorMessage(this, titleBar, ResultCode.getP2PCodeMessage(errno));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
        // Only the WDR and solar charging switches are set back here; the others keep the state
        // the user gave them while closeP2P re-enables them.
        if (wdr != wdrSb.isChecked()) {
            wdrSb.setChecked(wdr);
        }
        if (isSolarPanelCharging != solarPanelChargingSb.isChecked()) {
            solarPanelChargingSb.setChecked(isSolarPanelCharging);
        }
    }

    /**
     * Runs on the main thread from onEventBusMsg. Each code is read from the head and removed
     * after its call, and the value sent is the switch state at sending time, not at queuing time;
     * a code with no case below is removed without sending anything. Replies arrive later as
     * events named by the same code.
     */
    public void sendCmd() {
        AppLog.log("发送命令");
        while (cmdList.size() > 0) {
            int cmd = cmdList.get(0);
            switch (cmd) {
                case 17:
                    //摄像机 锁
                    int cameraSwitch = cameraOnSB.isChecked() ? 1 : 0;
                    AppLog.log("摄像机 锁--->" + cameraSwitch);
                    sendCameraOn(cameraSwitch);
                    break;
                case 360:
                    //强拆报警
                    int messageState = demolitionAlarmSb.isChecked() ? 1 : 0;
                    AppLog.log("强拆报警模式 --->" + messageState);
                    P2PStreamCall.getInstanceP2P().setCameraTamperAlarm(0, messageState);
                    break;
                case 127:
                    //宽动态
                    int wdrStatus = wdrSb.isChecked() ? 1 : 0;
                    AppLog.log("宽动态 --->" + wdrStatus);
                    sendWDRStatus(wdrStatus);
                    break;
                case 131:
                    //太阳能板充电
                    int chargingStatus = solarPanelChargingSb.isChecked() ? 1 : 0;
                    P2PStreamCall.getInstanceP2P().setChargeMode(chargingStatus);
                    break;
                case 308:
                    //夜视模式
                    int nightModel = autoNightSB.isChecked() ? 1 : 0;
                    AppLog.log("夜视模式 --->" + nightModel);
                    sendAutoNight(nightModel);
                    break;
                case 329:
                    //指示灯
                    int indicator = indicatorLightSB.isChecked() ? 1 : 0;
                    AppLog.log("指示灯 --->" + indicator);
                    setIndicatorLightStatus(indicator);
                    break;
                case 314:
                    AppLog.log("重启设备--->");
                    P2PStreamCall.getInstanceP2P().rebootDevice();
                    break;
                case 307:
                    // The checked state maps to 3 and unchecked to 0; the second argument is 0
                    // here.
                    int mirror = !videoFlipSb.isChecked() ? 0 : 3;
                    P2PStreamCall.getInstanceP2P().setMirrorMode(mirror, 0);
                    break;
                case 1000:
                    P2PStreamCall.getInstanceP2P().factoryDevice();
                    break;
                case 381:
                    // Carries the token that onDingDongTest fetched; the reply arrives as event
                    // 381 and starts bind polling in onDingDong.
                    P2PStreamCall.getInstanceP2P().configTinkleMode(bindToken);
                    break;
            }
            cmdList.remove(0);
        }
    }

    /**
     * 获取状态回调
     *
     * @param json message
     */
    public void onGetArmingInfoProcResults(String json) {
        // The tamper alarm has no cached boolean: on ok the switch state is written to the record,
        // and that stored value is what p2pErrorConnect compares and restores from. Any other
        // result leaves the record as it was, and closeP2P then re-enables the switch in its new
        // state.
        AppLog.log(json);
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.getString("result");
            if (result.equals("ok")) {
                AppLog.log("demolitionAlarmSbState = " + (demolitionAlarmSb.isChecked() ? 1 : 0));
                mDeviceInfo.setTamperState(demolitionAlarmSb.isChecked() ? 1 : 0);
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    /**
     * On ok a success dialog is shown whose confirm button only dismisses it; both branches close
     * the connection.
     */
    public void rebootDevice(String json) {
        AppLog.log(json);
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.getString("result");
            if (result.equals("ok")) {
                IosDialog.getDefaultDialog().setText(getString(R.string.dialog_guide_wifi_config_success))
                        .configText(new ConfigText() {
                            @Override
                            public void onConfig(TextParams params) {
                                params.padding = new int[]{20, 20, 20, 20};
                                params.textSize = 18;
                                params.textColor = getResources().getColor(R.color.color_title_text_black);
                            }
                        }).setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }).show(getSupportFragmentManager());
                closeP2P();
            } else {
                closeP2P();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply handlers for codes 17, 127, 308, 329, 307 and 131 share one pattern: only an ok
     * result copies the switch into its cached field and the stored record, so on any other result
     * the switch keeps its new state while the cache keeps the old one. A missing result field is
     * logged, and closeP2P runs after the try in each of them.
     */
    public void lockCamera(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.getString("result");
            if (result.equals("ok")) {
                cameraOn = cameraOnSB.isChecked();
                // Stored as 1 or 0, matching the nonzero test initData uses when it loads the
                // record.
                mDeviceInfo.setCameraOn(cameraOn ? 1 : 0);
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }


    public void setWideDynaRange(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.getString("result");
            if (result.equals("ok")) {
                wdr = wdrSb.isChecked();
                AppLog.log("wdr = " + wdr);
                mDeviceInfo.setWdrStatus(wdr ? 1 : 0);
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    /**
     * 设置夜视结果
     *
     * @param json
     */
    public void setAutoNight(String json) {
        AppLog.log(json);
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.getString("result");
            if (result.equals("ok")) {
                autoNight = autoNightSB.isChecked();
                AppLog.log("autoNight = " + autoNight);
                mDeviceInfo.setVisionState(autoNight ? 1 : 0);
                AppLog.log("mDeviceInfo = " + mDeviceInfo);
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    /**
     * 设置指示灯结果
     *
     * @param json
     */
    public void setLightSwitch(String json) {
        AppLog.log(json);
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.getString("result");
            if (result.equals("ok")) {
                indicatorLight = indicatorLightSB.isChecked();
                AppLog.log("indicatorLight = " + indicatorLight);
                mDeviceInfo.setLightStatus(indicatorLight ? 1 : 0);
                AppLog.log("mDeviceInfo = " + mDeviceInfo);
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    /**
     * 设置视频翻转结果
     *
     * @param json
     */
    public void setMirrorMode(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.getString("result");
            if (result.equals("ok")) {
                videoFlip = videoFlipSb.isChecked();
                AppLog.log("videoFlip = " + videoFlip);
                mDeviceInfo.setVideoFlip(videoFlip ? 1 : 0);
                AppLog.log("mDeviceInfo = " + mDeviceInfo);
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    /**
     * 设置太阳能板充电结果
     *
     * @param json
     */
    public void setOnChargeMode(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.getString("result");
            if (result.equals("ok")) {
                isSolarPanelCharging = solarPanelChargingSb.isChecked();
                AppLog.log("isSolarPanelCharging = " + isSolarPanelCharging);
                mDeviceInfo.setChargeMode(isSolarPanelCharging ? 1 : 0);
                AppLog.log("mDeviceInfo = " + mDeviceInfo);
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
        // Checked after closeP2P whatever the result, so the recharge notice follows even a non-ok
        // reply; clearing the flag sends later manual changes back through the confirmation
        // dialog.
        if (autoChargeTurnOn){
            autoChargeTurnOn = false;
            IosDialog.defaultPositive(getString(R.string.text_recharge_option), getString(R.string.dialog_confirm), getSupportFragmentManager());
        }
    }

    /**
     *  工厂操作回调
     * @param value
     */
    public void factoryDevice(String value) {
        // The result is parsed but not acted on. The closeP2P call is what matters: with isFactory
        // false from deleteDevice it sets isFactory back and calls finishActivity, which closes
        // the screen if the device list has already been refreshed.
        try {
            JSONObject jsonObject = new JSONObject(value);
            String result = jsonObject.getString("result");
            if (result.equals("ok")) {
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    /**
     * Reply to code 381. The connection is closed, any pending poll is removed so only one round
     * runs, and the first check is scheduled 3000 ms out; resetting count afterwards still takes
     * effect first, because the message cannot run until this method returns on the main thread.
     */
    public void onDingDong(String value){
        AppLog.log("==================" + value);
        LoadingDialog.dismissDialog();
        closeP2P();
        mHandler.removeMessages(10086);
        mHandler.sendEmptyMessageDelayed(10086, 3000);
        count = 0;
    }

    /**
     * 设备昵称
     *
     * @param view view
     */
    public void onCameraSettingName(View view) {
        // Started for result with request 102 so onActivityResult can pick up the new name; index
        // 1 is passed through as it stands.
        Intent intent = new Intent(this, ChangeNameActivity.class);
        intent.putExtra("index", 1);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivityForResult(intent, 102);
    }

    public void onGatewaySettingConnection(View view) {
        // Request 100 has no branch of its own in onActivityResult; only the result codes 200 and
        // 201 from this screen matter, and they finish this one.
        Intent intent = new Intent(this, WIFiSetupActivity.class);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivityForResult(intent, 100);
    }

    /**
     * 水印 设置
     *
     * @param view view
     */
    public void onCameraWatermark(View view) {
        AppLog.log("水印 设置----->");
        // Like the other plain navigation handlers below, the started screen gets only the serial
        // through the device_sn extra, and no result is awaited.
        Intent intent = new Intent(this, CameraWatermarkActivity.class);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivity(intent);
    }

    /**
     * 聚光灯 设置
     *
     * @param view view
     */
    public void onSpotlightSetting(View view) {
        AppLog.log("聚光灯 设置----->");
        Intent intent = new Intent(this, CameraSpotlightActivity.class);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivity(intent);
    }

    /**
     * 夜视 设置
     *
     * @param view view
     */
    public void onNightVisionSetting(View view) {
        AppLog.log("跳转夜视 设置----->");
        Intent intent = new Intent(this, NightSettingActivity.class);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivity(intent);
    }

    /**
     * 视屏质量 设置
     *
     * @param view view
     */
    public void onQualitySetting(View view) {
        AppLog.log("视频画面 质量 设置----->");
        Intent intent = new Intent(this, StreamQualityActivity.class);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivity(intent);
    }

    /**
     * 工作模式
     *
     * @param view view
     */
    public void onCameraSettingWorking(View view) {
        Intent intent = new Intent(this, CameraWorkModeActivity.class);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivity(intent);
    }

    /**
     * 移动检测
     *
     * @param view view
     */
    public void onCameraSettingMotion(View view) {
        Intent intent = new Intent(this, CameraMotionActivity.class);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivity(intent);
    }

    /**
     * 录音模式
     *
     * @param view view
     */
    public void onCameraSettingAudio(View view) {
        Intent intent = new Intent(this, CameraAudioSettingActivity.class);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivity(intent);
    }

    /**
     * 设备信息
     *
     * @param view view
     */
    public void onCameraSettingDeviceInfo(View view) {
        // Started for result with request 101, so a result of 200 or 201 from the device info
        // screen also finishes this one.
        Intent intent = new Intent(this, DeviceInfoActivity.class);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivityForResult(intent, 101);
    }

    public void onCameraSettingMountingGuide(View view) {
        // This screen is finished right after the guide starts, with position 1 passed through.
        Intent intent = new Intent(this, AddGuideActivity.class);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        intent.putExtra("position", 1);
        startActivity(intent);
        finish();
    }

    public void onCameraDebugMode(View view) {
        Intent intent = new Intent(this, DebugDeviceActivity.class);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivity(intent);
    }

    /**
     * 重启
     *
     * @param view view
     */
    public void onGatewaySettingRestart(View view) {
        // Confirming queues code 314 and connects; the device's reply arrives as event 314 in
        // rebootDevice. Cancel only closes the dialog.
        IosDialog.showNegativeAndPositive(getString(R.string.dialog_restart_device_message),
                getString(R.string.dialog_confirm), getString(R.string.dialog_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cmdList.add(314);
                        LoadingDialog.showDialog(CameraSettingsActivity.this, false);
                        connectDevice();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }).show(getSupportFragmentManager());
    }

    /**
     * 移除设备
     *
     * @param view view
     */
    public void onCameraSettingRemove(View view) {
        // The warning icon is hidden and any [] in the message string is removed before the text
        // is shown.
        View bodyView = LayoutInflater.from(this).inflate(R.layout.dialog_delete_warning, null);
        TextView tvContent = bodyView.findViewById(R.id.dialog_warning_message);
        TextView tvTitle = bodyView.findViewById(R.id.dialog_title);
        bodyView.findViewById(R.id.dialog_warning_icon).setVisibility(View.GONE);
        tvTitle.setText(R.string.delete_device);
        tvContent.setText(getString(R.string.dialog_remove_this_device).replace("[]", ""));
        new CircleDialog.Builder()
                .setWidth(0.75f)
                .setBodyView(bodyView, null)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setPositive(getString(R.string.dialog_delete), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LoadingDialog.showDialog(CameraSettingsActivity.this);
                        // The share level is passed on so deleteDevice can decide whether a
                        // factory command follows the server delete.
                        deleteDevice(mDeviceInfo.getShareLevel());
                    }
                })
                .configPositive(new ConfigButton() {
                    @Override
                    public void onConfig(ButtonParams params) {
                        params.textColor = Color.parseColor("#FD4A2E");
                    }
                })
                .setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                })

                .show(getSupportFragmentManager());
    }

    /**
     * 时间
     *
     * @param view view
     */
    public void onGatewaySettingTime(View view) {
        Intent intent = new Intent(this, GatewayTimeSettingActivity.class);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivity(intent);
    }

    /**
     * 本地存储
     *
     * @param view view
     */
    public void onGatewaySettingStorage(View view) {
        Intent intent = new Intent(this, LocalStorageActivity.class);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivity(intent);
    }

    /**
     * 声音
     *
     * @param view view
     */
    public void onGatewaySettingVolume(View view) {
        Intent intent = new Intent(this, GatewayVolumeActivity.class);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivity(intent);
    }

    /**
     * Binds views, sets up the badges and the over-scroll effect, then installs the listeners. The
     * device-setting switches share one scheme: disable the switch, append its code and call
     * connectDevice; where turning a setting off shows a dialog, Cancel puts the switch back on,
     * and the equality check then ignores that change.
     */
    private void initView() {
        titleBar = findViewById(R.id.camera_setting_title_bar);
        badgeView = findViewById(R.id.camera_setting_badge_view);
        restartBT = findViewById(R.id.camera_setting_device_restart);
        deleteBT = findViewById(R.id.camera_setting_device_remove);
        deviceLL = findViewById(R.id.camera_setting_device_layout);
        connectLL = findViewById(R.id.camera_setting_connection_layout);
        scrollView = findViewById(R.id.camera_setting_scroll);
        networkTV = findViewById(R.id.gateway_setting_connect_network);
        cameraNameTV = findViewById(R.id.camera_setting_camera_name);
        cameraModeTV = findViewById(R.id.camera_setting_model);
        iconIV = findViewById(R.id.camera_setting_camera_icon);
        batteryIV = findViewById(R.id.camera_setting_battery);
        watermarkTV = findViewById(R.id.camera_setting_watermark);
        wdrRL = findViewById(R.id.a_camera_setting_wdr_rl);
        usbIV = findViewById(R.id.camera_setting_usb);
        batteryTV = findViewById(R.id.camera_setting_battery_tv);
        mDeviceInfoBadge = new QBadgeView(this);
        mDeviceInfoBadge.setBadgeGravity(Gravity.CENTER);
        mCardInfoBadge = new QBadgeView(this);
        mCardInfoBadge.setBadgeGravity(Gravity.CENTER);
        OverScrollDecoratorHelper.setUpOverScroll(scrollView);

        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        initModeLayout();

        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                // Only the left button is handled; it closes the screen.
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    finish();
                }
            }
        });
        titleBar.getCenterTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Title taps toggle debug mode, only for user ids ending with a fixed suffix.
                // Constants.TEST_time is set only by a tap that comes more than 1000 ms after it,
                // so three taps must all land within 1000 ms of the first: tap one resets the
                // count to 1 and turns debug off, tap two makes 2, tap three makes 3 and turns it
                // on. Any slower tap turns debug off again.
                AppLog.log("title---->" + DBUtils.getInstance().getUserInfo().getUserId());
                String userId = DBUtils.getInstance().getUserInfo().getUserId();
                if (userId == null) {
                    return;
                }
                if (userId.endsWith("@devteam.example")) {
                    if (System.currentTimeMillis() - Constants.TEST_time > 1000) {
                        Constants.TEST_num = 1;
                        Constants.TEST_time = System.currentTimeMillis();
                        MMKVUtils.getDebugValue().encode("debug", false);
                        findViewById(R.id.camera_setting_debug_ll).setVisibility(View.GONE);
                    } else {
                        Constants.TEST_num++;
                        if (Constants.TEST_num >= 3) {
                            Toast.makeText(CameraSettingsActivity.this, "已打开测试模式", Toast.LENGTH_SHORT).show();
                            findViewById(R.id.camera_setting_debug_ll).setVisibility(View.VISIBLE);
                            MMKVUtils.getDebugValue().encode("debug", true);
                        }
                    }
                }
            }
        });

        cameraOnSB = findViewById(R.id.a_camera_setting_camera_on_sb);
        autoNightSB = findViewById(R.id.a_camera_setting_auto_night_sb);
        indicatorLightSB = findViewById(R.id.a_camera_setting_indicator_light_sb);
        cameraLogoSB = findViewById(R.id.a_camera_setting_logo_sb);
        snoozeSB = findViewById(R.id.a_camera_setting_snooze_sb);
        demolitionAlarmSb = findViewById(R.id.a_camera_setting_demolition_alarm_sb);
        videoFlipSb = findViewById(R.id.a_camera_setting_video_flip_sb);
        solarPanelChargingSb = findViewById(R.id.a_camera_setting_solar_panel_charging_sb);
        wdrSb = findViewById(R.id.a_camera_setting_wdr_sb);
        // Camera types 3 and 4 show the tamper row and load its state; other types hide it. The
        // state is set before any listener exists, and its later listener is a click listener, so
        // setChecked never sends a command for this switch.
        if (mDeviceInfo.getCameraType() == 3 || mDeviceInfo.getCameraType() == 4) {
            demolitionAlarmRl.setVisibility(View.VISIBLE);
            final boolean tamperState = mDeviceInfo.getTamperState() != 0;
            AppLog.log("tamperState = " + tamperState);
            demolitionAlarmSb.setChecked(tamperState);
        } else {
            demolitionAlarmRl.setVisibility(View.GONE);
        }
        videoFlipSb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same-state changes, including the Cancel path and the rollbacks in the error
                // handlers, return here. Turning the flip off asks first; turning it on sends code
                // 307 at once.
                if (videoFlip == isChecked) {
                    AppLog.log("相同操作, 不处理");
                    return;
                }
                if (!isChecked) {
                    CircleDialog.Builder message = IosDialog.showTitleAndMessage(getString(R.string.video_flip_title_hint_str)
                            , getString(R.string.video_flip_message_hint_str));
                    message.setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            videoFlipSb.setEnabled(false);
                            AppLog.log("发送 关闭 视频翻转 ");
                            cmdList.add(307);
                            connectDevice();
                        }
                    }).setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            videoFlipSb.setChecked(true);
                        }
                    });
                    message.show(getSupportFragmentManager());
                } else {
                    AppLog.log("发送 关闭 视频翻转");
                    videoFlipSb.setEnabled(false);
                    cmdList.add(307);
                    connectDevice();
                }
            }
        });
        solarPanelChargingSb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppLog.log("isChecked = " + isChecked + ", isSolarPanelCharging = " + isSolarPanelCharging);
                // The delayed block in onCreate passes this guard because it only checks the
                // switch when isSolarPanelCharging is false.
                if (isSolarPanelCharging == isChecked) {
                    AppLog.log("相同操作, 不处理");
                    return;
                }
                // Turning charging on asks first unless autoChargeTurnOn is set. Turning it off is sent at
                // once.
                if (isChecked) {
                    if (autoChargeTurnOn) {
                        toOpenSolarPanel();
                    } else {
                        CircleDialog.Builder message = IosDialog.showTitleAndMessage(getString(R.string.solar_panel_charging_tips_str),
                                getString(R.string.solar_panel_charging_message_str));
                        message.setPositive(getString(R.string.open_str), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                toOpenSolarPanel();
                            }
                        }).setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                solarPanelChargingSb.setChecked(false);
                            }
                        });
                        message.show(getSupportFragmentManager());
                    }
                } else {
                    solarPanelChargingSb.setEnabled(false);
                    cmdList.add(131);
                    connectDevice();
                }
            }

            // Shared by the auto path and the dialog's confirm button, so both disable the switch,
            // queue 131 and connect the same way.
            private void toOpenSolarPanel() {
                solarPanelChargingSb.setEnabled(false);
                cmdList.add(131);
                connectDevice();
            }
        });
        // WDR changes are sent in both directions without a dialog; the two branches do the same
        // work and differ only in the log text.
        wdrSb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (wdr == isChecked) {
                    AppLog.log("相同操作, 不处理");
                    return;
                }
                if (isChecked) {
                    AppLog.log("发送 打开 宽动态 ");
                    wdrSb.setEnabled(false);
                    cmdList.add(127);
                    connectDevice();
                } else {
                    AppLog.log("发送 关闭 宽动态 ");
                    wdrSb.setEnabled(false);
                    cmdList.add(127);
                    connectDevice();
                }
            }
        });
        // A click listener, not a change listener: it fires only on user clicks and reads the
        // state the switch shows when the click is delivered. Unchecked means the alarm is being
        // turned off, which needs confirmation; Cancel re-checks it without sending anything.
        demolitionAlarmSb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!demolitionAlarmSb.isChecked()) {
                    CircleDialog.Builder message = IosDialog.showTitleAndMessage(getString(R.string.dialog_turn_off_demolition_alarm),
                            getString(R.string.dialog_turn_off_demolition_alarm_message));
                    message.setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            demolitionAlarmSb.setEnabled(false);
                            AppLog.log("发送 关闭 强拆报警 ");
                            cmdList.add(360);
                            connectDevice();
                        }
                    }).setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            demolitionAlarmSb.setChecked(true);
                        }
                    });
                    message.show(getSupportFragmentManager());
                } else {
                    AppLog.log("发送 打开 强拆报警");
                    demolitionAlarmSb.setEnabled(false);
                    cmdList.add(360);
                    connectDevice();
                }
            }
        });
        // Snooze is kept only in MMKV under the device serial, with no device command. There is no
        // cached value to compare, so each state change runs this; unchecking stores false only
        // after confirmation, and Cancel re-checks the switch, which stores true through the other
        // branch.
        snoozeSB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    CircleDialog.Builder message = IosDialog.showTitleAndMessage(getString(R.string.dialog_reminder),
                            getString(R.string.dialog_snoozed_message));
                    message.setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MMKVUtils.getSnoozeInstant().encode(mDeviceInfo.getDeviceSn(), false);
                        }
                    }).setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snoozeSB.setChecked(true);
                        }
                    });
                    message.show(getSupportFragmentManager());
                } else {
                    AppLog.log("关闭");
                    MMKVUtils.getSnoozeInstant().encode(mDeviceInfo.getDeviceSn(), true);
                }
            }
        });
        // The logo switch sends nothing; each change only locks it for 1500 ms.
        cameraLogoSB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                cameraLogoSB.setEnabled(false);
                cameraLogoSB.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cameraLogoSB.setEnabled(true);
                    }
                },1500);
            }
        });
        // Automatic night vision: turning it off asks first, turning it on sends code 308 at once,
        // and the guard on autoNight drops repeats and rollbacks.
        autoNightSB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppLog.log("isChecked---->" + isChecked);
                if (autoNight == isChecked) {
                    AppLog.log("相同操作, 不处理");
                    return;
                }
                if (!isChecked) {
                    CircleDialog.Builder message = IosDialog.showTitleAndMessage(getString(R.string.dialog_turn_off_auto_night),
                            getString(R.string.dialog_turn_off_auto_night_message));
                    message.setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            autoNightSB.setEnabled(false);
                            AppLog.log("发送 关闭 夜视模式 ");
                            cmdList.add(308);
                            connectDevice();
                        }
                    }).setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            autoNightSB.setChecked(true);
                        }
                    });
                    message.show(getSupportFragmentManager());
                } else {
                    AppLog.log("发送 自动 夜视模式");
                    autoNightSB.setEnabled(false);
                    cmdList.add(308);
                    connectDevice();
                }
            }
        });

        // Same scheme with code 329; Cancel re-checks the switch, and the guard on indicatorLight
        // drops that change.
        indicatorLightSB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            // isChecked true ---->开　　false----->关
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppLog.log("isChecked---->" + isChecked);
                if (indicatorLight == isChecked) {
                    AppLog.log("相同操作, 不处理");
                    return;
                }
                if (!isChecked) {
                    CircleDialog.Builder message = IosDialog.showTitleAndMessage(getString(R.string.dialog_turn_off_indicator_light),
                            getString(R.string.dialog_turn_off_indicator_light_message));
                    message.setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            indicatorLightSB.setEnabled(false);
                            AppLog.log("发送 关闭 指示灯 ");
                            cmdList.add(329);
                            connectDevice();
                        }
                    }).setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            indicatorLightSB.setChecked(true);
                        }
                    });
                    message.show(getSupportFragmentManager());
                } else {
                    AppLog.log("发送 打开 指示灯");
                    indicatorLightSB.setEnabled(false);
                    cmdList.add(329);
                    connectDevice();
                }
            }
        });

        // Same scheme with code 17, answered in lockCamera; the confirmation applies only when
        // turning the camera off.
        cameraOnSB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            // isChecked true ---->开　　false----->关
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppLog.log("isChecked---->" + isChecked);
                if (cameraOn == isChecked) {
                    AppLog.log("相同操作, 不处理");
                    return;
                }
                if (!isChecked) {
                    CircleDialog.Builder message = IosDialog.showTitleAndMessage(getString(R.string.dialog_turn_off_camera),
                            getString(R.string.dialog_turn_off_camera_message));
                    message.setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cameraOnSB.setEnabled(false);
                            AppLog.log("发送 关闭 camera on");
                            cmdList.add(17);
                            connectDevice();
                        }
                    }).setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cameraOnSB.setChecked(true);
                        }
                    });
                    message.show(getSupportFragmentManager());
                } else {
                    AppLog.log("发送 打开camera on");
                    cameraOnSB.setEnabled(false);
                    cmdList.add(17);
                    connectDevice();
                }
            }
        });
    }

    /**
     * Ends a connection attempt or session: clears isConnect so connectDevice can start again,
     * hides the loading dialog, stops the connection and re-enables the seven device switches,
     * leaving cameraLogoSB and snoozeSB alone. Called from the reply and error handlers, it is
     * also where a pending factory command completes the delete flow.
     */
    private void closeP2P() {
        isConnect = false;
        LoadingDialog.dismissDialog();
        P2PStreamCall.getInstance().stopConnect();
        autoNightSB.setEnabled(true);
        indicatorLightSB.setEnabled(true);
        cameraOnSB.setEnabled(true);
        demolitionAlarmSb.setEnabled(true);
        wdrSb.setEnabled(true);
        videoFlipSb.setEnabled(true);
        solarPanelChargingSb.setEnabled(true);
        // isFactory false means a delete with a factory command is waiting; any closing counts as
        // its end, a failed connection included, and finishActivity then checks whether the list
        // refresh is done.
        if (!isFactory) {
            isFactory = true;
            finishActivity();
        }
    }


    /**
     * Deletes the device on the server, then refreshes the device list. For share level 1,
     * isFactory is cleared and code 1000 queued, and the connect call goes through runOnUiThread.
     * With share level 1 the refresh sets isGetList but finishActivity waits; the factory reply
     * then runs closeP2P, which restores isFactory and finishes. With any other level the refresh
     * finishes the screen at once.
     */
    public void deleteDevice(int shareLevel) {
        try {
            XMAccountController.deleteCameraSn(mDeviceInfo.getDeviceType(), mDeviceInfo.getDeviceSn(), new CustomNetCall() {
                @Override
                public void success(Result result, Call call, String response) {
                    AppLog.log(response);
                    if (result.isResult()) {
                        // Reset at the start of each successful delete, so finishActivity waits
                        // for this refresh.
                        isGetList = false;
                        if (shareLevel == 1) {
                            isFactory = false;
                            cmdList.add(1000);
                            runOnUiThread(() -> {
                                connectDevice();
                            });
                        } else {
                            isFactory = true;
                        }
                        XMAccountController.getDevList(new OkHttpUtil.NetCall() {
                            @Override
                            public void success(Result result, Call call, String response) {
                                AppLog.log("getDevList-->" + response);
                                DBUtils.getInstance().saveDevicesInfo(response);
                                // Posted sticky, so a subscriber that registers later still
                                // receives the list-reset event; result 100 is set for the screen
                                // that started this one.
                                EventBus.getDefault().postSticky(ABusBase.newInstance("bus_list_reset"));
                                setResult(100);
                                isGetList = true;
                                finishActivity();
                            }

                            @Override
                            public void failed(Call call, IOException e) {
                                LoadingDialog.dismissDialog();
                            }

                            @Override
                            public void error(HttpErrorInfo error) {
                                LoadingDialog.dismissDialog();
                                // Result 100 is still set here because the server delete
                                // succeeded, but the screen stays open.
                                setResult(100);
                                SnackBarUtils.topErrorMessage(CameraSettingsActivity.this, titleBar, getString(R.string.network_loading_error_string));
                            }
                        });
                    } else {
                        LoadingDialog.dismissDialog();
                        SnackBarUtils.topErrorMessage(CameraSettingsActivity.this, titleBar, ResultCode.getCodeMessage(result.getCode()));
                    }
                }

                @Override
                public void failed(Call call, IOException e) {
                    AppLog.log(e.toString());
                    LoadingDialog.dismissDialog();
                }

                @Override
                public void error(HttpErrorInfo error) {
                    // The base CustomNetCall handling runs first; a message is added only when no
                    // network is available.
                    super.error(error);
                    if (!error.isNetworkAvailable()) {
                        SnackBarUtils.topErrorMessage(CameraSettingsActivity.this, titleBar, getString(R.string.network_loading_error_string));
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The helpers below differ in argument order: setCameraSwitch and setLightSwitch take the
     * value second, setIRMode takes it first, each with 0 in the other place, and setWideDynaRange
     * takes only the value.
     */
    private void sendCameraOn(int cameraSwitch) {
        P2PStreamCall.getInstanceP2P().setCameraSwitch(0, cameraSwitch);
    }

    private void sendAutoNight(int irMode) {
        P2PStreamCall.getInstanceP2P().setIRMode(irMode, 0);
    }

    private void setIndicatorLightStatus(int lightSwitch) {
        P2PStreamCall.getInstanceP2P().setLightSwitch(0, lightSwitch);
    }

    private void sendWDRStatus(int wdrStatus) {
        P2PStreamCall.getInstanceP2P().setWideDynaRange(wdrStatus);
    }

    /**
     * Shows the loading dialog and opens the connection to this device on a pool thread, off the
     * main thread. A call while isConnect is true only logs, leaving its code in cmdList for the
     * current attempt; the codes are sent by sendCmd once bus_send_cmd arrives.
     */
    private void connectDevice() {
        if (isConnect) {
            AppLog.log("正在连接....");
            return;
        }
        LoadingDialog.showDialog(this);
        isConnect = true;
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                P2PStreamCall.getInstance().connectDevice(mDeviceInfo);
            }
        });
    }

    private void initData() {
        if (mDeviceInfo != null) {
            // Each cached value is true for any nonzero stored value; the switches are then set
            // from them, and the listener guards ignore these changes.
            cameraOn = mDeviceInfo.getCameraOn() != 0;
            autoNight = mDeviceInfo.getVisionState() != 0;
            indicatorLight = mDeviceInfo.getLightStatus() != 0;
            videoFlip = mDeviceInfo.getVideoFlip() != 0;
            wdr = mDeviceInfo.getWdrStatus() != 0;
            isSolarPanelCharging = mDeviceInfo.getChargeMode() != 0;
            cameraOnSB.setChecked(cameraOn);
            autoNightSB.setChecked(autoNight);
            indicatorLightSB.setChecked(indicatorLight);
            wdrSb.setChecked(wdr);
            videoFlipSb.setChecked(mDeviceInfo.getVideoFlip() != 0);
            solarPanelChargingSb.setChecked(isSolarPanelCharging);

            cameraModeTV.setText(mDeviceInfo.getName());
            cameraNameTV.setText(mDeviceInfo.getName());
            int battery = mDeviceInfo.getBattery();
            setBatteryIV(battery);
            setUSBStatus(mDeviceInfo.getUsbStatus());
            setCameraMode(mDeviceInfo.getDeviceModel());
            // A battery of -1 hides the percentage text. Above 20 uses the normal text color, 20
            // and below the warning color: 21 shows in the normal color, 20 in the warning color.
            if (battery != -1) {
                batteryTV.setVisibility(View.VISIBLE);
                if (battery > 20) {
                    batteryTV.setTextColor(getResources().getColor(R.color.color_user_menu_item_text));
                    batteryTV.setText(battery + "%");
                } else {
                    batteryTV.setTextColor(getResources().getColor(R.color.beauty_selected_tip_color));
                    batteryTV.setText(battery + "%");
                }
            } else {
                batteryTV.setVisibility(View.GONE);
            }
            // Snooze defaults to true when nothing is stored for this serial.
            boolean snoozeValue = MMKVUtils.getSnoozeInstant().getBoolean(mDeviceInfo.getDeviceSn(), true);
            snoozeSB.setChecked(snoozeValue);
            // In QBadgeView a badge number of 0 hides the badge and a negative number shows a dot
            // without a count, so any nonzero update status shows a dot.
            if (mDeviceInfo.getUpdateStatus() == 0) {
                mDeviceInfoBadge.bindTarget(badgeView).setBadgeNumber(0);
            } else {
                mDeviceInfoBadge.bindTarget(badgeView).setBadgeNumber(-1);
            }
        }
        if (mDeviceInfo != null) {
            // Network type 1 shows the ethernet label and 2 the current SSID; other types leave
            // the text as it was.
            if (mDeviceInfo.getNetworkType() == 1) {
                networkTV.setText(getString(R.string.gateway_setting_connect_ethernet));
            } else if (mDeviceInfo.getNetworkType() == 2) {
                networkTV.setText(mDeviceInfo.getCurSsid());
            }
            // Card state 2 puts a dot on the storage row; any other state clears it.
            if (mDeviceInfo.getCardState() == 2) {
                mCardInfoBadge.bindTarget(findViewById(R.id.device_setting_video_storage_view)).setBadgeNumber(-1);
            } else {
                mCardInfoBadge.bindTarget(findViewById(R.id.device_setting_video_storage_view)).setBadgeNumber(0);
            }
        }
    }

    /**
     * The value from CameraUtils.getBattery is used as an image resource; 0 keeps the current
     * image.
     */
    private void setBatteryIV(int battery) {
        int level = CameraUtils.getBattery(battery, this);
        AppLog.log("level-->" + level);
        if (level != 0) {
            batteryIV.setImageResource(level);
        }
    }

    private void setUSBStatus(int usbStatus) {
        if (usbStatus == 1) {
            usbIV.setVisibility(View.VISIBLE);
        } else {
            usbIV.setVisibility(View.GONE);
        }
    }

    private void setCameraMode(String cameraMode) {
        AppLog.log("cameraMode---->" + cameraMode);
        // As for the battery, a resource of 0 keeps the current model image.
        int imageRes = CameraUtils.getModeImage(cameraMode, this);
        if (imageRes != 0) {
            iconIV.setImageResource(imageRes);
        }
    }

    /**
     * Closes only when no factory command is pending and the device list has been refreshed; it is
     * called from both closeP2P and the list refresh, so whichever finishes second closes the
     * screen.
     */
    private void finishActivity() {
        if (isFactory && isGetList) {
            LoadingDialog.dismissDialog();
            finish();
        }
    }

    /**
     * Fetches a bind token from the server, reads bind_token from the payload after Gson turns it
     * back into JSON, queues code 381 and connects; the reply in onDingDong starts the polling in
     * mHandler. A server refusal shows its message and hides the loading dialog.
     */
    public void onDingDongTest(View view) {
        LoadingDialog.showDialog(this);
        XMAccountController.getBindDevToken(new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String response) {
                // The result is handled inside runOnUiThread, where cmdList, connectDevice and the
                // toasts are used.
                runOnUiThread(() -> {
                    if (result.isResult()) {
                        String payloadStr = new Gson().toJson(result.getPayload());
                        try {
                            JSONObject jsonObject = new JSONObject(payloadStr);
                            bindToken = jsonObject.getString("bind_token");
                            cmdList.add(381);
                            connectDevice();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        ToastUtils.showToast(result.getMsg());
                        LoadingDialog.dismissDialog();
                    }
                });

            }

            @Override
            public void failed(Call call, IOException e) {

            }

            @Override
            public void error(HttpErrorInfo error) {
                // Moves to the UI thread before showing the error code and hiding the loading
                // dialog.
                runOnUiThread(() -> {
                    ToastUtils.showToast("error:" + error.getCode());
                    LoadingDialog.dismissDialog();
                });

            }
        });
    }
}
