/*
 * Settings screen for one camera, loaded from the local device database by the serial passed in
 * the intent. Switch changes are not sent directly: each listener compares the new state with a
 * cached boolean, may ask for confirmation, disables the switch, queues a command code in cmdList
 * and opens a P2P connection through connectDevice. sendCmd later drains that queue, reading each
 * switch's current state. A result callback such as lockCamera or setAutoNight copies the state
 * into the cache and the stored DeviceInfo only when the device replies "ok", and then closes the
 * connection. Removing a device combines an account request, an optional factory-reset command and
 * a device-list refresh, and the screen closes only after the required ones finish.
 */
package com.xm.halo.activity.camera;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextPaint;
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

import com.blankj.utilcode.util.BusUtils;
import com.kyleduo.switchbutton.SwitchButton;
import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.callback.ConfigText;
import com.mylhyl.circledialog.params.ButtonParams;
import com.mylhyl.circledialog.params.TextParams;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.halo.R;
import com.xm.halo.activity.BaseActivity;
import com.xm.halo.activity.device.AddGuideActivity;
import com.xm.halo.activity.device.DeviceInfoActivity;
import com.xm.halo.activity.device.GatewayTimeSettingActivity;
import com.xm.halo.activity.device.GatewayVolumeActivity;
import com.xm.halo.activity.device.LocalStorageActivity;
import com.xm.halo.activity.device.WIFiSetupActivity;
import com.xm.halo.activity.user.ChangeNameActivity;
import com.xm.halo.common.Constants;
import com.xm.halo.common.P2PStreamCall;
import com.xm.halo.entity.CustomNetCall;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.entity.HttpErrorInfo;
import com.xm.halo.entity.Result;
import com.xm.halo.entity.config.DevFunction;
import com.xm.halo.utils.CameraUtils;
import com.xm.halo.utils.CmdList;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.DevUtils;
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

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

import q.rorbin.badgeview.QBadgeView;

public class CameraSettingsActivity extends BaseActivity {
    private CommonTitleBar titleBar;
    private TextView networkTV, cameraNameTV, cameraModeTV, watermarkTV;
    private ImageView iconIV,batteryIV, usbIV;
    private View badgeView;
    private SwitchButton cameraOnSB, autoNightSB,indicatorLightSB,wdrSb, cameraLogoSB, videoFlipSb, snoozeSB, demolitionAlarmSb;
    private RelativeLayout watermarkRL, nightVisionRL, qualityRL,storageRl,spotlightRL,networkRl,timeSettingLl, demolitionAlarmRl, autoNightRL, indicatorLightRL, wdrRL;
    private Button restartBT, deleteBT;
    private LinearLayout deviceLL, connectLL;
    private ScrollView scrollView;
    /**
     * Loaded once in onCreate and used without null checks by initView, the device-type check and
     * every click handler, so the "device_sn" extra must resolve to a stored record.
     */
    private DeviceInfo mDeviceInfo;
    private QBadgeView mDeviceInfoBadge,mCardInfoBadge;
    /**
     * Last confirmed switch states. The listeners compare against these to tell a user toggle from
     * a programmatic setChecked, and p2pErrorConnect rolls the switches back to them. The initial
     * values are replaced in initData before any listener can fire.
     */
    private boolean cameraOn = true, autoNight = true, wdr = false, indicatorLight = false, videoFlip = false;
    /**
     * FIFO queue of command codes. Listeners append to it and sendCmd removes from the head, so
     * several toggles made during one connection are sent in the order they were made.
     */
    private CmdList<Integer> cmdList = new CmdList<>();
    /**
     * Set by connectDevice and cleared only by closeP2P; while it is true, extra connect requests
     * just leave their codes in cmdList.
     */
    private boolean isConnect = false;
    private TextView batteryTV;

    @Override
    protected int initLayout() {
        return R.layout.activity_camera_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No fallback exists for a missing extra; the lookup result is used directly below.
        String deviceSn = getIntent().getStringExtra("device_sn");
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(deviceSn);
        initView();

        // Only device type 2 shows the restart button and the device and connection sections. When
        // a model config is found, visionModel runs later and overrides restartBT with the
        // config's reboot flag.
        if(mDeviceInfo.getDeviceType() != 2) {
            restartBT.setVisibility(View.GONE);
            deviceLL.setVisibility(View.GONE);
            connectLL.setVisibility(View.GONE);
        }else{
            restartBT.setVisibility(View.VISIBLE);
            deviceLL.setVisibility(View.VISIBLE);
            connectLL.setVisibility(View.VISIBLE);
        }
        // The debug flag persists in MMKV, so a debug menu turned on through the title taps stays
        // visible on later visits.
        if (MMKVUtils.getDebugValue().getBoolean("debug", false)) {
            findViewById(R.id.camera_setting_debug_ll).setVisibility(View.VISIBLE);
        }
        // initData must run after initView: it calls setChecked on switches whose listeners are
        // already attached, and it sets the cached booleans first so those listeners see no change
        // and queue nothing.
        initData();


        // Runs last, so the model config decides the final visibility of rows that earlier steps
        // may also have set.
        visionModel(mDeviceInfo.getDeviceModel());

    }

    @Override
    public void onStart() {
        super.onStart();
        BusUtils.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        closeP2P();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogPrint.print_s("onActivityResult---->");
        // Result codes 200 and 201 from any child screen close this screen as well. 202 is acted
        // on only for request 102, the rename screen started by onCameraSettingName.
        if(resultCode == 200){
            finish();
        }else if(resultCode == 201){
            finish();
        }else if(resultCode == 202){
            if (requestCode == 102) {
                if (data != null) {
                    // The new name is shown in both the name and model text views, matching how
                    // initData fills them from getName.
                    String name = data.getStringExtra("change_device_name");
                    cameraNameTV.setText(name);
                    cameraModeTV.setText(name);
                }
            }
        }

    }

    /**
     * Looks up the optional setting rows that visionModel shows or hides. Called from initView
     * because visionModel and the tamper-alarm check need these references.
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

    /**
     * Resolves the feature set in three steps: the device model's own config, then the "A3-B"
     * config, then a fixed layout with only auto-night and the indicator light shown. That fixed
     * branch leaves the watermark, storage, restart, delete and WDR views at their layout
     * defaults.
     */
    private void visionModel(String cameraModel) {
        LogPrint.print_s("cameraModel = " + cameraModel);
        DevFunction devFunction = DevUtils.getModelConfig(this, cameraModel);
        if (devFunction == null) {
            devFunction = DevUtils.getModelConfig(this, "A3-B");
        }
        if (devFunction == null) {
            autoNightRL.setVisibility(View.VISIBLE);
            indicatorLightRL.setVisibility(View.VISIBLE);
            nightVisionRL.setVisibility(View.GONE);
            qualityRL.setVisibility(View.GONE);
            spotlightRL.setVisibility(View.GONE);
            networkRl.setVisibility(View.GONE);
            timeSettingLl.setVisibility(View.GONE);
        } else {
            setVision(autoNightRL, devFunction.isAutoNight());
            setVision(indicatorLightRL, devFunction.isIndicatorLight());
            setVision(nightVisionRL, devFunction.isNightVision());
            setVision(qualityRL, devFunction.isQuality());
            setVision(spotlightRL, devFunction.isSpotlight());
            setVision(storageRl, devFunction.isStorage());
            setVision(restartBT, devFunction.isReboot());
            setVision(networkRl, devFunction.isNetwork());
            setVision(timeSettingLl, devFunction.isTime());
            // A watermark value above 0 shows the row, and the label comes from the device's OSD
            // logo setting. For example, osdLogo 2 gives the timestamp-and-logo label, 1 or -1 the
            // timestamp label, and 0 the "off" label. Any other value keeps the layout's text.
            if(devFunction.getWatermark() > 0){
                setVision(watermarkRL, true);
                switch (mDeviceInfo.getOsdLogo()){
                    case 2:
                        watermarkTV.setText(getString(R.string.camera_setting_watermark_timestamp_logo));
                        break;
                    case 1:
                    case -1:
                        watermarkTV.setText(getString(R.string.camera_setting_watermark_timestamp));
                    break;
                    case 0:
                        watermarkTV.setText(getString(R.string.camera_setting_watermark_off));
                    break;
                    default:
                        break;
                }
            }else {
                setVision(watermarkRL, false);
            }
            setVision(restartBT, devFunction.isReboot());
            setVision(deleteBT, devFunction.isRemove());
            setVision(wdrRL,devFunction.isWideDynaRange());
        }
    }

    /**
     * Maps the boolean to VISIBLE or GONE. GONE also frees the row's space, so hidden rows leave
     * no gaps.
     */
    private void setVision(View v, boolean show){
        if(show){
            v.setVisibility(View.VISIBLE);
        }else{
            v.setVisibility(View.GONE);
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        BusUtils.unregister(this);
    }


    /**
     * Parses a JSON message with "camera_sn" and "usb_status". The record looked up is the one
     * named in the message, not mDeviceInfo. It is saved with the new status and the USB icon is
     * then updated.
     */
    public void usbStatus(String data){
        JSONObject jsonObject;
        try {
            LogPrint.print_s("--->" + data);
            jsonObject = new JSONObject(data);
            String camera_sn = jsonObject.getString("camera_sn");
            int usb_status = jsonObject.getInt("usb_status");
            DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(camera_sn);
            deviceInfo.setUsbStatus(usb_status);
            DBUtils.getInstance().saveDeviceInfo(deviceInfo.getDeviceSn(), deviceInfo);
            setUSBStatus(usb_status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * On a connect failure other than -19, shows the error and rolls every switch back to its last
     * confirmed state. Those setChecked calls match the cached fields, so the listeners return
     * without re-sending. Both paths close the connection here.
     */
    public void p2pErrorConnect(String status) {
        LogPrint.print_s("p2pErrorConnect--->" + status);
        // Integer.valueOf throws NumberFormatException for a non-numeric status, and nothing here
        // catches it.
        int error = Integer.valueOf(status);
        // Error -19 skips both the warning and the rollback, so the switches keep their
        // unconfirmed positions until closeP2P re-enables them.
        if (-19 != error) {
            SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(error));
            if (cameraOn != cameraOnSB.isChecked()) {
                cameraOnSB.setChecked(cameraOn);
            }
            if (autoNight != autoNightSB.isChecked()) {
                autoNightSB.setChecked(autoNight);
            }
            if (indicatorLight != indicatorLightSB.isChecked()) {
                indicatorLightSB.setChecked(indicatorLight);
            }
            // Tamper state is stored as an int while the switch is a boolean. Any non-zero state
            // counts as on when restoring, e.g. a stored 1 with the switch off restores the switch
            // to checked.
            if (mDeviceInfo.getTamperState() != (demolitionAlarmSb.isChecked() ? 1 : 0)) {
                demolitionAlarmSb.setChecked(mDeviceInfo.getTamperState() != 0);
            }
            if (wdr != wdrSb.isChecked()) {
                wdrSb.setChecked(wdr);
            }
            if (videoFlip != videoFlipSb.isChecked()) {
                videoFlipSb.setChecked(videoFlip);
            }
            closeP2P();
            return;
        }
        closeP2P();
    }

    /**
     * Handles a JSON error message carrying "errno". The connection is closed even if parsing
     * fails, and only the WDR switch is rolled back here.
     */
    public void p2pErrorMessage(String data) {
        LogPrint.print_s("p2pErrorMessage ------> " + data);
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(data);
            int errNo = jsonObject.getInt("errno");
            SnackBarUtils.topErrorMessage(this, titleBar, ResultCode.getP2PCodeMessage(errNo));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
        // closeP2P has already re-enabled the switch. setChecked(wdr) then fires the WDR listener,
        // which returns early because the state now equals the cache.
        if (wdr != wdrSb.isChecked()) {
            wdrSb.setChecked(wdr);
        }
    }

    /**
     * Drains cmdList head-first. Each code is turned into a P2P call using the switch's state at
     * send time, not when the code was queued. Unknown codes are removed without sending. A code
     * queued twice is sent twice.
     */
    public void sendCmd() {
        LogPrint.print_s("发送命令");
        while (cmdList.size() > 0) {
            switch (cmdList.get(0)) {
                case 127:
                    boolean isWdr = wdrSb.isChecked();
                    int sendWdr = isWdr ? 1 : 0;
                    LogPrint.print_s("宽动态 --->" + sendWdr);
                    sendWDRStatus(sendWdr);
                    break;
                case 17:
                    boolean isChecked = cameraOnSB.isChecked();
                    int sendOn = isChecked ? 1 : 0;
                    LogPrint.print_s("摄像机 锁--->" + sendOn);
                    sendCameraOn(sendOn);
                    break;
                //摄像机夜视
                case 308:
                    boolean checked = autoNightSB.isChecked();
                    int auto = checked ? 1 : 0;
                    LogPrint.print_s("夜视模式 --->" + auto);
                    sendAutoNight(auto);
                    break;
                //指示灯
                case 329:
                    boolean lightChecked = indicatorLightSB.isChecked();
                    int light = lightChecked ? 1 : 0;
                    LogPrint.print_s("指示灯 --->" + light);
                    setIndicatorLightStatus(light);
                    break;
                case 307:
                    boolean videoFlipChecked = videoFlipSb.isChecked();
                    // Video flip is sent as 3 when checked and 0 when not, unlike the other
                    // switches, which send 1 or 0.
                    int videoFlipValue = videoFlipChecked ? 3 : 0;
                    P2PStreamCall.getInstanceP2P().setMirrorMode(videoFlipValue, 0);
                    break;
                case 314:
                    LogPrint.print_s("重启设备--->");
                    P2PStreamCall.getInstanceP2P().rebootDevice();
                    break;
                case 1000:
                    //恢复出厂设置
                    P2PStreamCall.getInstanceP2P().factoryDevice();
                    break;
                case 107:
                    boolean demolitionAlarmChecked = demolitionAlarmSb.isChecked();

                    int sendTamperAlarmState = demolitionAlarmChecked ? 1 : 0;
                    LogPrint.print_s("强拆报警模式 --->" + sendTamperAlarmState);
                    P2PStreamCall.getInstanceP2P().setCameraTamperAlarm(0, sendTamperAlarmState);
                    break;
                default:
                    break;
            }
            // The head is removed only after its command is dispatched, so the loop ends once
            // every queued code has been handled.
            cmdList.remove(0);
        }

    }

    /**
     * Result for the tamper-alarm command, code 107. On "ok" the switch's current state is stored
     * as 1 or 0. There is no cached boolean for this switch; p2pErrorConnect compares against the
     * stored tamper state instead.
     */
    public void onGetArmingInfoProcResults(String devArmInfoData) {
        LogPrint.print_s(devArmInfoData);
        try {
            JSONObject dataObject = new JSONObject(devArmInfoData);
            String res = dataObject.getString("result");
            if (res.equals("ok")) {
                LogPrint.print_s("demolitionAlarmSbState = " + (demolitionAlarmSb.isChecked() ? 1 : 0));
                mDeviceInfo.setTamperState((!demolitionAlarmSb.isChecked()) ? 0 : 1);
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    /**
     * Result for the reboot command. On "ok" an informational dialog is shown whose confirm button
     * does nothing beyond dismissing it, and the connection is closed in both branches.
     */
    public void rebootDevice(String reboot) {
        LogPrint.print_s(reboot);
        try {
            JSONObject jsonObject = new JSONObject(reboot);
            String res = jsonObject.getString("result");
            if (res.equals("ok")) {
                IosDialog.getDefaultDialog()
                        .setText(getString(R.string.dialog_guide_wifi_config_success))
                        .configText(new ConfigText() {
                            @Override
                            public void onConfig(TextParams params) {
                                params.padding = new int[]{20, 20, 20, 20};
                                params.textSize = 18;
                                params.textColor = getResources().getColor(R.color.color_title_text_black);
                            }
                        })
                        .setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        })
                        .show(getSupportFragmentManager());
                closeP2P();
            } else {
                closeP2P();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Result for the camera on/off command, code 17. Only "ok" moves the switch state into
     * cameraOn and the stored record. Otherwise the cache keeps the old value, so a later rollback
     * can restore it.
     */
    public void lockCamera(String name) {
        JSONObject dataObject;
        try {
            dataObject = new JSONObject(name);
            String res = dataObject.getString("result");
            if (res.equals("ok")) {
                cameraOn = cameraOnSB.isChecked();
                mDeviceInfo.setCameraOn(cameraOn ? 1 : 0);
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    /**
     * Result for the WDR command, code 127. It follows the same pattern as lockCamera: the cache
     * and the database change only on "ok", and the connection is always closed.
     */
    public void setWideDynaRange(String wideDynaRange) {
        JSONObject dataObject;
        try {
            dataObject = new JSONObject(wideDynaRange);
            String res = dataObject.getString("result");
            if (res.equals("ok")) {
                wdr = wdrSb.isChecked();
                LogPrint.print_s("wdr = " + wdr);
                mDeviceInfo.setWdrStatus(wdr ? 1 : 0);
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    /**
     * Result for the night-vision command, code 308. On "ok" the switch state is saved as the
     * vision state, 1 or 0.
     */
    public void setAutoNight(String status) {
        LogPrint.print_s(status);
        JSONObject dataObject;
        try {
            dataObject = new JSONObject(status);
            String res = dataObject.getString("result");
            if (res.equals("ok")) {

                autoNight = autoNightSB.isChecked();
                LogPrint.print_s("autoNight = " + autoNight);
                mDeviceInfo.setVisionState(autoNight ? 1 : 0);
                LogPrint.print_s("mDeviceInfo = " + mDeviceInfo);
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    /**
     * Result for the indicator-light command, code 329. On "ok" the switch state is saved as the
     * light status.
     */
    public void setLightSwitch(String status) {
        LogPrint.print_s(status);
        JSONObject dataObject;
        try {
            dataObject = new JSONObject(status);
            String res = dataObject.getString("result");
            if (res.equals("ok")) {

                indicatorLight = indicatorLightSB.isChecked();
                LogPrint.print_s("indicatorLight = " + indicatorLight);
                mDeviceInfo.setLightStatus(indicatorLight ? 1 : 0);
                LogPrint.print_s("mDeviceInfo = " + mDeviceInfo);
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    /**
     * Result for the mirror command, code 307. The stored flip value is 1 or 0, even though 3 or 0
     * was sent to the device.
     */
    public void setMirrorMode(String mirrorMode) {
        JSONObject dataObject;
        try {
            dataObject = new JSONObject(mirrorMode);
            String res = dataObject.getString("result");
            if (res.equals("ok")) {

                videoFlip = videoFlipSb.isChecked();
                LogPrint.print_s("videoFlip = " + videoFlip);
                mDeviceInfo.setVideoFlip(videoFlip ? 1 : 0);
                LogPrint.print_s("mDeviceInfo = " + mDeviceInfo);
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    /**
     * Result for the factory-reset command, code 1000. The result is parsed but changes nothing.
     * The closeP2P call is what moves the delete flow on, because it resets isFactory and calls
     * finishActivity.
     */
    public void factoryDevice(String mirrorMode) {
        JSONObject dataObject;
        try {
            dataObject = new JSONObject(mirrorMode);
            String res = dataObject.getString("result");
            if (res.equals("ok")) {

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    /**
     * Request code 102 is the one onActivityResult checks to read back "change_device_name".
     */
    public void onCameraSettingName(View view) {
        Intent intent = new Intent(CameraSettingsActivity.this, ChangeNameActivity.class);
        intent.putExtra("index", 0x01);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivityForResult(intent, 102);
    }

    public void onGatewaySettingConnection(View view) {
        Intent intent = new Intent(CameraSettingsActivity.this, WIFiSetupActivity.class);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        // Started for a result with request code 100. onActivityResult reacts only to the result
        // code, so 200 or 201 from this screen also closes settings.
        startActivityForResult(intent, 100);
    }
    public void onCameraWatermark(View view){
        LogPrint.print_s("水印 设置----->");
        Intent intent = new Intent(CameraSettingsActivity.this, CameraWatermarkActivity.class);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivity(intent);
    }
    public void onSpotlightSetting(View view){
        LogPrint.print_s("聚光灯 设置----->");
        Intent intent = new Intent(CameraSettingsActivity.this, CameraSpotlightActivity.class);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivity(intent);
    }
    public void onNightVisionSetting(View view){
        LogPrint.print_s("跳转夜视 设置----->");
        Intent intent = new Intent(CameraSettingsActivity.this, NightSettingActivity.class);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivity(intent);
    }

    public void onQualitySetting(View view) {
        LogPrint.print_s("视频画面 质量 设置----->");
        Intent intent = new Intent(CameraSettingsActivity.this, StreamQualityActivity.class);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivity(intent);
    }
    public void onCameraSettingWorking(View view) {
        Intent intent = new Intent(CameraSettingsActivity.this, CameraWorkModeActivity.class);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivity(intent);
    }

    public void onCameraSettingMotion(View view) {
        Intent intent = new Intent(CameraSettingsActivity.this, CameraMotionActivity.class);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivity(intent);
    }

    public void onCameraSettingAudio(View view) {
        Intent intent = new Intent(CameraSettingsActivity.this, CameraAudioSettingActivity.class);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivity(intent);
    }


    public void onCameraSettingDeviceInfo(View view) {
        Intent intent = new Intent(CameraSettingsActivity.this, DeviceInfoActivity.class);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        // Request code 101 is not checked in onActivityResult; only the returned result code
        // matters.
        startActivityForResult(intent, 101);
    }

    public void onCameraSettingMountingGuide(View view) {
        Intent intent = new Intent(CameraSettingsActivity.this, AddGuideActivity.class);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        intent.putExtra("position", 1);
        startActivity(intent);
        // This screen is closed as soon as the guide is opened.
        finish();
    }
    public void onCameraDebugMode(View view) {
        Intent intent = new Intent(CameraSettingsActivity.this, DebugDeviceActivity.class);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivity(intent);
    }

    public void onGatewaySettingRestart(View view) {
        IosDialog.showNegativeAndPositive(getString(R.string.dialog_restart_device_message),
                getString(R.string.dialog_confirm),
                getString(R.string.dialog_cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The reboot is queued before connecting, so the command is already
                        // waiting when sendCmd runs.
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
     * Builds the delete-confirmation dialog from a custom layout with the warning icon hidden. The
     * dialog cannot be dismissed by back or an outside tap, so only Delete or Cancel closes it.
     */
    public void onCameraSettingRemove(View view) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View rootView = inflater.inflate(R.layout.dialog_delete_warning, null, false);
        TextView message = rootView.findViewById(R.id.dialog_warning_message);
        TextView title = rootView.findViewById(R.id.dialog_title);
        View icon = rootView.findViewById(R.id.dialog_warning_icon);
        icon.setVisibility(View.GONE);
        title.setText(R.string.delete_device);
        // The message resource contains a "[]" placeholder that is removed here instead of being
        // filled with a name.
        String fill = getString(R.string.dialog_remove_this_device).replace("[]", "");
        message.setText(fill);
        new CircleDialog.Builder()
                .setWidth(0.75f)
                .setBodyView(rootView, null)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setPositive(getString(R.string.dialog_delete), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LoadingDialog.showDialog(CameraSettingsActivity.this);
                        // The share level decides whether deleteDevice also factory-resets the
                        // camera.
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

    public void onGatewaySettingTime(View view) {
        Intent intent = new Intent(CameraSettingsActivity.this, GatewayTimeSettingActivity.class);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivity(intent);
    }

    public void onGatewaySettingStorage(View view) {
        Intent intent = new Intent(CameraSettingsActivity.this, LocalStorageActivity.class);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivity(intent);
    }
    public void onGatewaySettingVolume(View view) {
        Intent intent = new Intent(CameraSettingsActivity.this, GatewayVolumeActivity.class);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivity(intent);
    }

    /**
     * Binds the views, sets up the title bar and badges, and attaches every switch listener.
     * Listeners are attached before initData calls setChecked, which is why the cached booleans
     * must already match by then.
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

        // Adds an over-scroll effect to the settings scroll view.
        OverScrollDecoratorHelper.setUpOverScroll(scrollView);

        TextPaint paint = titleBar.getCenterTextView().getPaint();
        paint.setFakeBoldText(true);

        // Must run before the tamper-alarm check below, which uses demolitionAlarmRl.
        initModeLayout();

        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                // left back button
                if (action == 2) {
                    finish();
                }
            }
        });
        // tapping the title three times within a second turns on the debug menu for staff accounts
        titleBar.getCenterTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogPrint.print_s("title---->" + DBUtils.getInstance().getUserInfo().getUserId());
                String userId = DBUtils.getInstance().getUserInfo().getUserId();
                if (userId != null) {
                    if (userId.endsWith("@devteam.example")) {
                        // Constants.TEST_time is set only when a new window starts, so all three
                        // taps must fall within one second of the first tap. Any tap after a
                        // longer gap restarts the count at 1 and also turns the debug menu off.
                        long nowTime = System.currentTimeMillis();
                        if (nowTime - (Constants.TEST_time) > 1000) {
                            Constants.TEST_num = 1;
                            Constants.TEST_time = nowTime;
                            MMKVUtils.getDebugValue().encode("debug", false);
                            findViewById(R.id.camera_setting_debug_ll).setVisibility(View.GONE);
                            return;
                        }
                        // From the third tap on, each tap in the same window sets the debug flag
                        // again.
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
        wdrSb = findViewById(R.id.a_camera_setting_wdr_sb);

        // The tamper switch is shown only for camera types 3 and 4. Its checked state is set here,
        // before its click listener exists, so nothing is queued.
        if (mDeviceInfo.getCameraType() == 3 || mDeviceInfo.getCameraType() == 4) {
            demolitionAlarmRl.setVisibility(View.VISIBLE);
            boolean tamperState = mDeviceInfo.getTamperState() != 0;
            LogPrint.print_s("tamperState = " + tamperState);
            demolitionAlarmSb.setChecked(tamperState);
        } else {
            demolitionAlarmRl.setVisibility(View.GONE);
        }

        // Same pattern as the other device switches. Turning the flip off asks for confirmation
        // first, and Cancel re-checks the switch. That re-check re-enters this listener with
        // isChecked equal to videoFlip and returns at once.
        videoFlipSb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This guard lets rollbacks and initial setChecked calls pass without sending
                // anything.
                if (videoFlip == isChecked) {
                    LogPrint.print_s("相同操作, 不处理");
                    return;
                }
                if (!isChecked) {
                    CircleDialog.Builder builder = IosDialog.showTitleAndMessage(getString(R.string.video_flip_title_hint_str), getString(R.string.video_flip_message_hint_str));
                    builder.setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            videoFlipSb.setEnabled(false);
                            LogPrint.print_s("发送 关闭 视频翻转 ");
                            cmdList.add(307);
                            connectDevice();
                        }
                    }).setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            videoFlipSb.setChecked(true);
                        }
                    });
                    builder.show(getSupportFragmentManager());
                } else {
                    LogPrint.print_s("发送 关闭 视频翻转");
                    // Disabling the switch blocks further toggles until closeP2P re-enables it
                    // once the device answers or the connection fails.
                    videoFlipSb.setEnabled(false);
                    cmdList.add(307);
                    connectDevice();
                }
            }
        });

        // Both directions send the same code, 127. sendCmd reads the switch again to decide
        // whether to send 1 or 0.
        wdrSb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (wdr == isChecked) {
                    LogPrint.print_s("相同操作, 不处理");
                    return;
                }
                if (isChecked) {
                    LogPrint.print_s("发送 打开 宽动态 ");
                    wdrSb.setEnabled(false);
                    cmdList.add(127);
                    connectDevice();
                } else {
                    LogPrint.print_s("发送 关闭 宽动态 ");
                    wdrSb.setEnabled(false);
                    cmdList.add(127);
                    connectDevice();
                }
            }
        });

        // A click listener is used instead of a checked-change listener, so programmatic
        // setChecked calls in the rollbacks and on Cancel never queue a command. By the time
        // onClick runs, the switch already shows the new state.
        demolitionAlarmSb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (demolitionAlarmSb.isChecked()) {
                    LogPrint.print_s("发送 打开 强拆报警");
                    demolitionAlarmSb.setEnabled(false);
                    cmdList.add(107);
                    connectDevice();

                } else {
                    CircleDialog.Builder builder = IosDialog.showTitleAndMessage(getString(R.string.dialog_turn_off_demolition_alarm), getString(R.string.dialog_turn_off_demolition_alarm_message));
                    builder.setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            demolitionAlarmSb.setEnabled(false);
                            LogPrint.print_s("发送 关闭 强拆报警 ");
                            cmdList.add(107);
                            connectDevice();
                        }
                    }).setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            demolitionAlarmSb.setChecked(true);
                        }
                    });
                    builder.show(getSupportFragmentManager());
                }
            }
        });
        // The snooze setting is stored only locally in MMKV, keyed by device serial, and no
        // command is sent. There is no cached-state guard, so the Cancel re-check runs this
        // listener again with true and stores true.
        snoozeSB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    CircleDialog.Builder builder = IosDialog.showTitleAndMessage(getString(R.string.dialog_reminder), getString(R.string.dialog_snoozed_message));
                    builder.setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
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
                    builder.show(getSupportFragmentManager());
                } else {
                    LogPrint.print_s("关闭");
                    MMKVUtils.getSnoozeInstant().encode(mDeviceInfo.getDeviceSn(), true);
                }
            }
        });

        // The logo switch sends nothing. Each change only locks the switch for 1500 ms, so rapid
        // toggles are ignored.
        cameraLogoSB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                cameraLogoSB.setEnabled(false);
                cameraLogoSB.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cameraLogoSB.setEnabled(true);
                    }
                }, 1500);
            }
        });
        // Turning night vision off needs confirmation, while turning it on sends at once. Both
        // queue code 308 and rely on sendCmd to read the final switch state.
        autoNightSB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogPrint.print_s("isChecked---->" + isChecked);
                if (autoNight == isChecked) {
                    LogPrint.print_s("相同操作, 不处理");
                    return;
                }
                if (!isChecked) {
                    CircleDialog.Builder builder = IosDialog.showTitleAndMessage(getString(R.string.dialog_turn_off_auto_night), getString(R.string.dialog_turn_off_auto_night_message));
                    builder.setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            autoNightSB.setEnabled(false);
                            LogPrint.print_s("发送 关闭 夜视模式 ");
                            cmdList.add(308);
                            connectDevice();
                        }
                    }).setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            autoNightSB.setChecked(true);
                        }
                    });
                    builder.show(getSupportFragmentManager());
                } else {
                    LogPrint.print_s("发送 自动 夜视模式");
                    autoNightSB.setEnabled(false);
                    cmdList.add(308);
                    connectDevice();
                }
            }
        });
        // Same confirm-on-off flow as night vision, with code 329 for the indicator light.
        indicatorLightSB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogPrint.print_s("isChecked---->" + isChecked);
                if (indicatorLight == isChecked) {
                    LogPrint.print_s("相同操作, 不处理");
                    return;
                }
                if (!isChecked) {
                    CircleDialog.Builder builder = IosDialog.showTitleAndMessage(getString(R.string.dialog_turn_off_indicator_light), getString(R.string.dialog_turn_off_indicator_light_message));
                    builder.setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            indicatorLightSB.setEnabled(false);
                            LogPrint.print_s("发送 关闭 指示灯 ");
                            cmdList.add(329);
                            connectDevice();
                        }
                    }).setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            indicatorLightSB.setChecked(true);
                        }
                    });
                    builder.show(getSupportFragmentManager());
                } else {
                    LogPrint.print_s("发送 打开 指示灯");
                    indicatorLightSB.setEnabled(false);
                    cmdList.add(329);
                    connectDevice();
                }
            }
        });
        // Same confirm-on-off flow, with code 17 for camera on/off.
        cameraOnSB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogPrint.print_s("isChecked---->" + isChecked);
                if (cameraOn == isChecked) {
                    LogPrint.print_s("相同操作, 不处理");
                    return;
                }
                if (!isChecked) {
                    CircleDialog.Builder builder = IosDialog.showTitleAndMessage(getString(R.string.dialog_turn_off_camera), getString(R.string.dialog_turn_off_camera_message));
                    builder.setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cameraOnSB.setEnabled(false);
                            LogPrint.print_s("发送 关闭 camera on");
                            cmdList.add(17);
                            connectDevice();
                        }
                    }).setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cameraOnSB.setChecked(true);
                        }
                    });
                    builder.show(getSupportFragmentManager());
                } else {
                    LogPrint.print_s("发送 打开camera on");
                    cameraOnSB.setEnabled(false);
                    cmdList.add(17);
                    connectDevice();
                }
            }
        });
    }

    /**
     * Set to false only when a delete with share level 1 queues a factory reset. finishActivity
     * refuses to close the screen until closeP2P sets it back to true.
     */
    boolean isFactory = true;
    /**
     * Becomes true once the device list has been refreshed after a delete, and is the other
     * condition finishActivity checks.
     */
    boolean isGetList = false;

    /**
     * Turn off peer-to-peer
     */
    private void closeP2P() {
        // Every P2P result and error path ends here. It clears the connection guard, removes the
        // loading dialog and re-enables all six switches that a listener may have disabled while a
        // command was in flight.
        isConnect = false;
        LoadingDialog.dismissDialog();
        P2PStreamCall.getInstance().stopConnect();
        autoNightSB.setEnabled(true);
        indicatorLightSB.setEnabled(true);
        cameraOnSB.setEnabled(true);
        demolitionAlarmSb.setEnabled(true);
        wdrSb.setEnabled(true);
        videoFlipSb.setEnabled(true);

        // A pending factory reset is treated as done whenever the connection closes, whether by
        // the device's reply, an error, or onPause. The delete flow can then finish if the list
        // refresh has also finished.
        if(!isFactory){
            isFactory = true;
            finishActivity();
        }

    }

    /**
     * Delete device
     */
    public void deleteDevice(final int level) {
        // Removes the device from the account first. Only after the server confirms does the
        // screen queue a factory reset (share level 1) and refresh the device list. Network
        // failures just dismiss the loading dialog, and server rejections show the mapped error
        // code.
        try {
            XMAccountController.deleteCameraSn(mDeviceInfo.getDeviceType(), mDeviceInfo.getDeviceSn(), new CustomNetCall() {
                @Override
                public void success(Result result, Call call, String message) {
                    LogPrint.print_s(message);
                    if (result.isResult()) {
                        isGetList = false;
                        // Example for share level 1: isFactory becomes false and code 1000 is
                        // queued. If the list refresh finishes first, finishActivity sees
                        // isFactory false and waits; the later closeP2P sets it true and closes
                        // the screen. At other levels only the refresh is needed.
                        if(level ==  1){
                            isFactory = false;
                            cmdList.add(1000);
                            connectDevice();
                        }else{
                            isFactory = true;
                        }

                        // Refreshing the list saves the new device set locally and posts a sticky
                        // bus event, so other screens can rebuild from it even if they register
                        // later.
                        XMAccountController.getDevList(new OkHttpUtil.NetCall() {
                            @Override
                            public void success(Result result, Call call, String message) {
                                LogPrint.print_s("getDevList-->" + message);
                                DBUtils.getInstance().saveDevicesInfo(message);
                                BusUtils.postSticky("bus_list_reset");
                                // Result code 100 tells the caller the device list changed. It is
                                // set on success and also on an HTTP error.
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
                    LogPrint.print_s(e.toString());
                    LoadingDialog.dismissDialog();
                }

                @Override
                public void error(HttpErrorInfo error) {
                    super.error(error);
                    // The base error handling runs first. A message is added only when the network
                    // is unavailable.
                    if (!error.isNetworkAvailable()) {
                        SnackBarUtils.topErrorMessage(CameraSettingsActivity.this, titleBar, getString(R.string.network_loading_error_string));
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void sendCameraOn(int status) {
        P2PStreamCall.getInstanceP2P().setCameraSwitch(0, status);
    }

    private void sendAutoNight(int auto) {
        P2PStreamCall.getInstanceP2P().setIRMode(auto, 0);
    }

    private void setIndicatorLightStatus(int status) {
        P2PStreamCall.getInstanceP2P().setLightSwitch(0, status);
    }

    private void sendWDRStatus(int status) {
        P2PStreamCall.getInstanceP2P().setWideDynaRange(status);
    }

    /**
     * Connect P2P
     */
    private void connectDevice() {
        // A second request while connecting only leaves its code in cmdList, so one connection can
        // carry several queued commands, drained in order by sendCmd.
        if(isConnect){
            LogPrint.print_s("正在连接....");
            return;
        }
        // The flag is set before the background task is submitted, so a second call on the UI
        // thread right after this one returns early.
        isConnect = true;
        // The connect call is run on the thread pool, keeping it off the UI thread.
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                P2PStreamCall.getInstance().connectDevice(mDeviceInfo);
            }
        });
    }

    /**
     * Copies stored device values into the cached booleans and the UI. Any non-zero stored value
     * counts as on, e.g. a stored camera-on value of 1 gives cameraOn true.
     */
    private void initData() {
        if (mDeviceInfo != null) {
            cameraOn = mDeviceInfo.getCameraOn() == 0 ? false : true;
            autoNight = mDeviceInfo.getVisionState() == 0 ? false : true;
            indicatorLight = mDeviceInfo.getLightStatus() == 0 ? false : true;
            videoFlip = mDeviceInfo.getVideoFlip() == 0 ? false : true;
            wdr = mDeviceInfo.getWdrStatus() == 0 ? false : true;

            // These setChecked calls fire the listeners from initView, which return early because
            // the cache was set just above.
            cameraOnSB.setChecked(cameraOn);
            autoNightSB.setChecked(autoNight);
            indicatorLightSB.setChecked(indicatorLight);
            wdrSb.setChecked(wdr);

            videoFlipSb.setChecked(mDeviceInfo.getVideoFlip() == 0 ? false : true);
            cameraModeTV.setText(mDeviceInfo.getName());
            cameraNameTV.setText(mDeviceInfo.getName());

            // A battery value of -1 hides the percentage. Above 20 it uses the normal text colour,
            // and 20 or below uses the warning colour; for example 15 shows "15%" in the warning
            // colour.
            int batteryStr = mDeviceInfo.getBattery();
            setBatteryIV(batteryStr);
            setUSBStatus(mDeviceInfo.getUsbStatus());
            setCameraMode(mDeviceInfo.getDeviceModel());

            if(batteryStr != -1){
                batteryTV.setVisibility(View.VISIBLE);
                if(batteryStr > 20){
                    batteryTV.setTextColor(getResources().getColor(R.color.color_user_menu_item_text));
                    batteryTV.setText(batteryStr + "%");
                }else{
                    batteryTV.setTextColor(getResources().getColor(R.color.beauty_selected_tip_color));
                    batteryTV.setText(batteryStr + "%");
                }
            }else{
                batteryTV.setVisibility(View.GONE);
            }

            // The snooze setting defaults to true when nothing has been stored for this serial.
            boolean aLong = MMKVUtils.getSnoozeInstant().getBoolean(mDeviceInfo.getDeviceSn(), true);
            snoozeSB.setChecked(aLong);
            // A badge number of 0 hides the QBadgeView badge and -1 shows it as a plain dot, so a
            // non-zero update status marks the device-info row.
            if (mDeviceInfo.getUpdateStatus() == 0) {//判断是否有新版本
                mDeviceInfoBadge.bindTarget(badgeView);
                mDeviceInfoBadge.setBadgeNumber(0);
            } else {
                mDeviceInfoBadge.bindTarget(badgeView);
                mDeviceInfoBadge.setBadgeNumber(-1);
            }
        }
        if (mDeviceInfo != null) {
            // Network type 1 shows the Ethernet label and 2 shows the current SSID. Any other type
            // leaves the text as laid out.
            if (mDeviceInfo.getNetworkType() == 1) {
                String connectNetwork = getString(R.string.gateway_setting_connect_ethernet);
                networkTV.setText(connectNetwork);
            } else if (mDeviceInfo.getNetworkType() == 2) {
                networkTV.setText(mDeviceInfo.getCurSsid());
            }
            // Card state 2 puts a dot badge on the storage row; any other state hides it.
            if (mDeviceInfo.getCardState() == 2) {
                mCardInfoBadge.bindTarget(findViewById(R.id.device_setting_video_storage_view));
                mCardInfoBadge.setBadgeNumber(-1);
            } else {
                mCardInfoBadge.bindTarget(findViewById(R.id.device_setting_video_storage_view));
                mCardInfoBadge.setBadgeNumber(0);
            }
        }
    }
    /**
     * CameraUtils maps the level to a drawable id, and 0 means no match, so the layout's image is
     * kept.
     */
    private void setBatteryIV(int status) {
        int level = CameraUtils.getBattery(status, this);
        LogPrint.print_s("level-->" + level);
        if(level != 0){
            batteryIV.setImageResource(level);
        }
    }
    /**
     * Only a status of exactly 1 shows the USB icon; every other value hides it.
     */
    private void setUSBStatus(int status) {
        if(status == 1){
            usbIV.setVisibility(View.VISIBLE);
        }else{
            usbIV.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the device icon from the model string. A result of 0 keeps the existing image.
     */
    private void setCameraMode(String cameraMode) {
        LogPrint.print_s("cameraMode---->" + cameraMode);
        int deviceModeIcon = CameraUtils.getModeImage(cameraMode, this);
        if(deviceModeIcon != 0){
            iconIV.setImageResource(deviceModeIcon);
        }
    }
    /**
     * Called from both the list-refresh success and closeP2P. Whichever finishes last closes the
     * screen, because both isFactory and isGetList must be true.
     */
    private void finishActivity(){
        if(isFactory && isGetList){
            LoadingDialog.dismissDialog();
            finish();
        }
    }

}
