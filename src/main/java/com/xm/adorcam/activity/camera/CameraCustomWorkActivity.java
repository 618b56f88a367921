/*
 * Lets the user tune a camera's recorded clip length and re-trigger interval with two sliders,
 * then applies the pair either over a P2P link or through an HTTP request, depending on the stored
 * work mode. Slider progress is offset to seconds (clip = 8 + progress, trigger = 3 + progress).
 * The fields clip and trigger hold the last pair the device or server accepted, so a refusal rolls
 * the sliders back to them. In mode 3 a slider release opens a P2P connection on a worker thread,
 * sendCmd runs when a bus_send_cmd event arrives, and the device's reply comes back as event type
 * 25. Events are handled only between onResume and onStop, and onStop also closes any open link.
 */
package com.xm.adorcam.activity.camera;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.common.P2PStreamCall;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.entity.resp.CameraCustomWork;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.ResultCode;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.ThreadPoolUtils;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.views.LoadingDialog;

import java.io.IOException;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description:自定义工作模式
 */

public class CameraCustomWorkActivity extends BaseActivity {

    private CommonTitleBar titleBar;
    private SeekBar seekBarClip,seekBarTrigger;
    private TextView clipText,triggerText;

    /**
     * Loaded from the local database by device serial. Its work mode picks the apply path, and
     * after a P2P success it is updated and saved back.
     */
    private DeviceInfo mDeviceInfo;
    /**
     * Work mode is read once in onCreate. A value of 3 selects the P2P path, and sendCmd sends it
     * unchanged along with the new values.
     */
    private int mode;
    /**
     * These are the last accepted values in seconds, not slider progress. Progress equals clip - 8
     * and trigger - 3, so the defaults 30 and 3 put the sliders at 22 and 0.
     */
    private int clip,trigger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String deviceSN = getIntent().getStringExtra("device_sn");
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(deviceSN);
        mode = mDeviceInfo.getWorkMode();
        CameraCustomWork work = DBUtils.getInstance().getCameraCustomWork(deviceSN);
        // With no saved custom settings for this serial, the screen falls back to a 30 s clip and
        // a 3 s re-trigger.
        if(null==work){
            clip    = 30;
            trigger = 3;
        }else{
            clip = work.getClip();
            trigger = work.getTrigger();
        }
        initView();
    }

    @Override
    protected int initLayout() {
        return R.layout.activity_camera_custom_work;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering only when not yet registered avoids the event bus's duplicate-registration
        // error on repeated resumes.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        if(EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        // Leaving the screen also drops the loading dialog and any P2P connection, so a reply that
        // arrives later is not handled here.
        closeP2P();
    }

    /**
     * Runs on the main thread, so the handlers may touch views directly. Any exception from a
     * handler, such as a non-numeric error code, is caught and only printed.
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
                // bus_send_cmd is the cue to send the command over the link opened by
                // connectDevice.
                case "bus_send_cmd":
                    sendCmd();
                    break;
                // Type 25 carries the device's JSON reply to the work-mode command.
                case "25"://设置工作模式
                    setCameraWorkMode(busBase.getTag().toString());
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void p2pErrorConnect(String p2pCode) {
        AppLog.log("p2pErrorConnect--->"+p2pCode);
        // A non-numeric tag throws here, and the exception is caught in onEventBusMsg.
        int errorCode = Integer.valueOf(p2pCode);
        SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(errorCode));
        closeP2P();
    }

    /**
     * Reads errno from the JSON error payload. A parse failure only skips the message, and the
     * link is closed either way.
     */
    public void p2pErrorMessage(String resultString) {
        AppLog.log("p2pErrorMessage ------> "+resultString);
        try {
            JSONObject jsonObject = new JSONObject(resultString);
            int errno = jsonObject.getInt("errno");
            SnackBarUtils.topErrorMessage(this, titleBar, ResultCode.getP2PCodeMessage(errno));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    /**
     * Handles the device's reply. On "ok" the accepted values go into DeviceInfo, and in mode 3
     * also into the custom-work record, and are saved. Any other result returns the sliders to the
     * last accepted clip and trigger.
     */
    public void setCameraWorkMode(String resultString) {
        try {
            JSONObject jsonObject = new JSONObject(resultString);
            String result = jsonObject.getString("result");
            if(result.equals("ok")){
                // clip and trigger are read back from the sliders, which hold the values sendCmd
                // sent and the device just accepted.
                clip = 8 + seekBarClip.getProgress();
                trigger = 3 + seekBarTrigger.getProgress();
                mDeviceInfo.setWorkMode(mode);
                mDeviceInfo.setClipLength(clip);
                mDeviceInfo.setReTrigger(trigger);
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(),mDeviceInfo);
                // Only mode 3 keeps a separate custom-work record, which onCreate reads to seed
                // the sliders next time.
                if(mode == 3){
                    CameraCustomWork work = new CameraCustomWork();
                    work.setClip(clip);
                    work.setTrigger(trigger);
                    DBUtils.getInstance().saveCameraCustomWork(mDeviceInfo.getDeviceSn(),work);
                }
            }else{
                // Moving the sliders back repositions their labels through onProgressChanged but
                // does not resend, since onStopTrackingTouch fires only on a touch release.
                seekBarTrigger.setProgress(trigger-3);
                seekBarClip.setProgress(clip-8);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    public void sendCmd() {
        // Values are read from the sliders at send time, so clip progress 12 and trigger progress
        // 2 send 20 s and 5 s. These locals shadow the fields, which keep the last accepted values
        // until the reply arrives.
        int clip = 8 + seekBarClip.getProgress();
        int trigger = 3+seekBarTrigger.getProgress();
        AppLog.log("发送命令");
        P2PStreamCall.getInstanceP2P().setCameraWorkMode(mode, clip,trigger);
    }

    /**
     * Shows the loading dialog and connects on a pool thread so the UI thread is not blocked. The
     * command itself goes out later, from sendCmd.
     */
    private synchronized void connectDevice() {
        LoadingDialog.showDialog(this, false);
        //开启线程连接后再发送命令
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                P2PStreamCall.getInstance().connectDevice(mDeviceInfo);
            }
        });


    }

    /**
     * Ends the flow started by connectDevice by hiding the dialog and stopping the P2P connection.
     * It is called after every reply or error and from onStop.
     */
    private synchronized void closeP2P() {
        LoadingDialog.dismissDialog();
        P2PStreamCall.getInstance().stopConnect();
    }

    private void initView() {
        titleBar = findViewById(R.id.camera_custom_work_title_bar);
        seekBarClip = findViewById(R.id.camera_custom_work_seek_clip);
        seekBarTrigger = findViewById(R.id.camera_custom_work_seek_trigger);
        // Progress is set before the listeners are attached, so this initial value triggers
        // neither a label update nor a send.
        seekBarClip.setProgress(clip-8);
        seekBarTrigger.setProgress(trigger-3);
        clipText = findViewById(R.id.camera_custom_work_seek_text);
        triggerText = findViewById(R.id.camera_custom_work_seek_rigger_text);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    finish();
                }
            }
        });

        initSeekBarListeners();
        // Label placement needs measured widths, which are zero until layout, so it is deferred
        // with post.
        seekBarClip.post(new Runnable() {
            @Override
            public void run() {
                setClipTextX(seekBarClip,seekBarClip.getProgress());
            }
        });

        seekBarTrigger.post(new Runnable() {
            @Override
            public void run() {
                setTriggerTextX(seekBarTrigger,seekBarTrigger.getProgress());
            }
        });

    }

    private void initSeekBarListeners() {
        seekBarClip.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                setClipTextX(seekBar,progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                AppLog.log("seekBar.getProgress()-->"+seekBar.getProgress());
                AppLog.log("seekBarTrigger.getProgress()-->"+seekBarTrigger.getProgress());
                // Only a released drag applies settings. Both sliders are always sent together, so
                // changing either one posts the current pair.
                postCustomWork(seekBar.getProgress(),seekBarTrigger.getProgress());
            }
        });

        seekBarTrigger.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                setTriggerTextX(seekBar, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                AppLog.log("seekBar.getProgress()-->"+seekBarClip.getProgress());
                AppLog.log("seekBarTrigger.getProgress()-->"+seekBar.getProgress());
                postCustomWork(seekBarClip.getProgress(),seekBar.getProgress());
            }
        });
    }

    public  int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel: 15 dp at density 2.75 gives
        // 41.25 + 0.5 = 41.75, which casts to 41.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Shows the clip length (progress + 8 s) and centres the label over the thumb, taking the
     * track to start 15 dp inside the slider's left edge and end 15 dp before its right. With left
     * 40, width 600, max 60, label width 80, 15 dp = 30 px and progress 30: padding = 40 - 40 + 30
     * = 30, step = (600 - 60) / 60 = 9, x = 30 + 270 = 300.
     */
    private void setClipTextX(SeekBar seekBar, int progress){
        clipText.setText(8+progress+"s");
        float cW = clipText.getWidth();
        float x = seekBar.getLeft();
        float max = Math.abs(seekBar.getMax());
        float startMarginLeft = dip2px(this, 15);
        float padding = x - cW / 2 + startMarginLeft;
        float xLoc = padding + (seekBar.getWidth() - startMarginLeft * 2) / max * progress;
        clipText.setX(xLoc);
    }

    /**
     * Uses the same placement as setClipTextX, with the label showing progress + 3 s.
     */
    private void setTriggerTextX(SeekBar seekBar, int progress){
        triggerText.setText(3+progress+"s");
        float cW = triggerText.getWidth();
        float x = seekBar.getLeft();
        float max = Math.abs(seekBar.getMax());
        float startMarginLeft = dip2px(this, 15);
        float padding = x - cW / 2 + startMarginLeft;

        float xLoc = padding + (seekBar.getWidth() - startMarginLeft * 2) / max * progress;
        triggerText.setX(xLoc);
    }

    /**
     * Mode 3 is applied to the device over P2P; any other mode is posted to the server.
     */
    private void postCustomWork(int clip, int trigger) {
        if (mode == 3) {
            connectDevice();
        } else {
            LoadingDialog.showDialog(this,false);
            // The server receives seconds, so progress is offset here. The fields change only
            // after the server accepts.
            final int postClip = clip + 8;
            final int postTrigger = trigger + 3;
            XMAccountController.postCameraWorkMode(mDeviceInfo.getDeviceSn(), postClip,postTrigger,
                    new OkHttpUtil.NetCall() {
                        @Override
                        public void success(Result result, Call call, String resultString) {
                            AppLog.log(resultString);
                            LoadingDialog.dismissDialog();
                            // On acceptance the posted pair becomes the new rollback point and is
                            // saved as the custom-work record. DeviceInfo is not changed on this
                            // path.
                            if (result.isResult()) {
                                CameraCustomWorkActivity.this.clip = postClip;
                                CameraCustomWorkActivity.this.trigger = postTrigger;
                                CameraCustomWork work = new CameraCustomWork();
                                work.setTrigger(CameraCustomWorkActivity.this.trigger);
                                work.setClip(CameraCustomWorkActivity.this.clip);
                                DBUtils.getInstance().saveCameraCustomWork(mDeviceInfo.getDeviceSn(),work);
                            }else{
                                // The rollback to the last accepted values is posted to the UI
                                // thread because it changes views.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekBarClip.setProgress(CameraCustomWorkActivity.this.clip - 8);
                                        seekBarTrigger.setProgress(CameraCustomWorkActivity.this.trigger - 3);
                                    }
                                });
                            }
                        }

                        @Override
                        public void error(HttpErrorInfo errorInfo) {
//            响应异常
                            LoadingDialog.dismissDialog();
                            // Only a lost network is reported to the user; other HTTP errors just
                            // close the dialog.
                            if (errorInfo!=null && !errorInfo.isNetworkAvailable()) {
                                SnackBarUtils.topErrorMessage(CameraCustomWorkActivity.this, titleBar, getString(R.string.network_loading_error_string));
                            }
                        }

                        // An I/O failure is only logged after the dialog is dismissed.
                        @Override
                        public void failed(Call call, IOException e) {
//            请求失败
                            LoadingDialog.dismissDialog();
                            AppLog.log(e.getMessage());
                        }
                    });
        }
    }
}
