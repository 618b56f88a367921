/*
 * Shows and edits a camera's audio settings: microphone and speaker on/off, speaker volume,
 * microphone volume and alarm volume. Every user change first records a numeric command code in
 * cmdMap and opens a P2P connection on a pool thread. The pending codes are sent when the
 * "bus_send_cmd" event arrives. Each reply comes back as a bus event whose type is that same code
 * as a string. A reply removes the code, stores confirmed values in the DeviceInfo record and
 * closes the connection. Connection or message errors put the bars back to the last confirmed
 * values and drop all pending codes.
 */
package com.xm.adorcam.activity.camera;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.mylhyl.circledialog.CircleDialog;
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
import com.xm.sdk.log.XMLog;

import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraAudioSettingActivity extends BaseActivity {
    private CommonTitleBar titleBar;
    private SwitchButton micSB, speakerSB;
    private TextView speakerVolumeTV, micVolumeTV;
    private TextView volumeTV;
    private SeekBar seekBarSpeaker, micSeekBar;
    private LinearLayout speakerVolumeLL;
    /**
     * Last on/off state confirmed by the device or loaded from the record; the switch listeners
     * compare against it, and closeP2P snaps the switch back to it.
     */
    private boolean micOn;
    private boolean speakerOn;
    private DeviceInfo mDeviceInfo = null;
    private SeekBar seekBar;

    /**
     * Last confirmed speaker volume, used to put the speaker bar back when a P2P error arrives.
     */
    private int progressSpeaker = 0;
    /**
     * Last confirmed microphone volume, restored on error like progressSpeaker.
     */
    private int micProgress;
    /**
     * Last confirmed alarm volume; 50 is kept only when no DeviceInfo is found.
     */
    private int progress = 50;

    @Override
    protected int initLayout() {
        return R.layout.activity_camera_audio;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 获取上个界面传递的设备SN
        String deviceSn = getIntent().getStringExtra("device_sn");
        // Stays null when no record matches the serial; initView then keeps its default volumes
        // and switch states.
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(deviceSn);

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // EventBus throws if the same subscriber registers twice, so an activity that resumes
        // again after a pause without stopping would fail without this check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering in onStop stops replies reaching a hidden screen, and closeP2P then tears
        // down any open connection and dismisses the loading dialog.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        closeP2P();
    }

    /**
     * Runs on the main thread, so handlers may touch views directly. Numeric types are replies to
     * the command of the same code, and any exception, such as a non-numeric error code, is
     * printed and dropped.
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
                case "21":
                    setCameraAlarmVolume(aBusBase.getTag().toString());
                    break;

                case "377":
                    setDeviceMicVolume(aBusBase.getTag().toString());
                    break;
                case "367":
                    setCameraVolume(aBusBase.getTag().toString());
                    break;
                case "4":
                    openMic(aBusBase.getTag().toString());
                    break;
                case "5":
                    closeCameraMic(aBusBase.getTag().toString());
                    break;
                case "6":
                    openCameraSpeaker(aBusBase.getTag().toString());
                    break;
                case "7":
                    closeCameraSpeaker(aBusBase.getTag().toString());
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when the connection fails. The code is parsed as an integer for the warning text,
     * then every bar goes back to its confirmed value and all pending commands are dropped, so
     * nothing is resent on the next connection.
     */
    public void p2pErrorConnect(String errorCode) {
        AppLog.log("p2pErrorConnect--->" + errorCode);
        Integer errno = Integer.valueOf(errorCode);
        SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(errno));

        //错误的话--进度条回到原位
        closeP2P();
        seekBarSpeaker.setProgress(progressSpeaker);
        // The label is placed after the bar has processed the new progress, so it reads the bar's
        // laid-out width rather than a stale one.
        seekBarSpeaker.post(new Runnable() {
            @Override
            public void run() {
                setVolumeTextX(speakerVolumeTV, seekBarSpeaker, progressSpeaker);
            }
        });
        micSeekBar.setProgress(micProgress);
        micSeekBar.post(new Runnable() {
            @Override
            public void run() {
                setVolumeTextX(micVolumeTV, micSeekBar, micProgress);
            }
        });
        seekBar.setProgress(progress);
        cmdMap.clear();
    }

    /**
     * Like p2pErrorConnect, except the code sits in the "errno" field of a JSON message. A JSON
     * that can't be parsed still reverts the bars and closes the connection.
     */
    public void p2pErrorMessage(String message) {
        AppLog.log("p2pErrorMessage ------> " + message);
        try {
            JSONObject jsonObject = new JSONObject(message);
            int errno = jsonObject.getInt("errno");
            SnackBarUtils.topErrorMessage(this, titleBar, ResultCode.getP2PCodeMessage(errno));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //错误的话--进度条回到原位
        seekBarSpeaker.setProgress(progressSpeaker);
        seekBarSpeaker.post(new Runnable() {
            @Override
            public void run() {
                setVolumeTextX(speakerVolumeTV, seekBarSpeaker, progressSpeaker);
            }
        });
        micSeekBar.setProgress(micProgress);
        micSeekBar.post(new Runnable() {
            @Override
            public void run() {
                setVolumeTextX(micVolumeTV, micSeekBar, micProgress);
            }
        });
        seekBar.setProgress(progress);
        closeP2P();
        cmdMap.clear();
    }

    /**
     * Sends each pending command over the open connection. It sleeps 500 ms first, plus another
     * 500 ms before the alarm volume. Both sleeps run on the main thread because the subscriber is
     * MAIN.
     */
    public void sendCmd() {
        AppLog.log("发送命令");
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Set<Integer> keys = cmdMap.keySet();
        // Keys and values are the same code, since every put uses the code for both, so the switch
        // on the value picks the command.
        for (int key : keys) {
            Object value = cmdMap.get(key);
            switch ((int) value) {
                case 4: // 开麦
                    P2PStreamCall.getInstanceP2P().openCameraMic();
                    break;
                case 5: // 关麦
                    P2PStreamCall.getInstanceP2P().closeCameraMic();
                    break;
                case 6://开扬声器
                    P2PStreamCall.getInstanceP2P().openCameraSpeaker();
                    break;
                case 7://关扬声器
                    P2PStreamCall.getInstanceP2P().closeCameraSpeaker();
                    break;
                case 21://设置报警音量
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Volume commands read the bar at send time, so whatever the bar shows when
                    // the command goes out is what the device receives.
                    P2PStreamCall.getInstanceP2P().setCameraAlarmVolume(0, seekBar.getProgress());
                    break;
                case 367://设置扬声器音量
                    P2PStreamCall.getInstanceP2P().setCameraVolume(0, seekBarSpeaker.getProgress());
                    break;
                case 377://设置麦克风音量
                    XMLog.log("mic -->");
                    P2PStreamCall.getInstanceP2P().setDeviceMicVol(micSeekBar.getProgress());
                    break;
            }
        }
    }

    /**
     * Reply to code 21. The code is removed first so a later sendCmd won't repeat it. Only a
     * result of "ok" promotes the bar's value to the confirmed value and saves it. The connection
     * is closed whether or not the reply parsed.
     */
    public void setCameraAlarmVolume(String data) {
        AppLog.log(data);
        cmdMap.remove(21);
        try {
            JSONObject jsonObject = new JSONObject(data);
            String result = jsonObject.getString("result");
            if (result.equals("ok")) {
                progress = seekBar.getProgress();
                mDeviceInfo.setSpeakerAlarmVol(progress);
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    /**
     * Reply to code 367; same pattern as setCameraAlarmVolume, confirming the speaker bar into
     * progressSpeaker and the record.
     */
    public void setCameraVolume(String data) {
        AppLog.log(data);
        cmdMap.remove(367);
        try {
            JSONObject jsonObject = new JSONObject(data);
            String result = jsonObject.getString("result");
            if (result.equals("ok")) {
                progressSpeaker = seekBarSpeaker.getProgress();
                mDeviceInfo.setSpeakerVol(progressSpeaker);
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    /**
     * Reply to code 377; confirms the microphone bar into micProgress and the record.
     */
    public void setDeviceMicVolume(String data) {
        AppLog.log(data);
        cmdMap.remove(377);
        try {
            JSONObject jsonObject = new JSONObject(data);
            String result = jsonObject.getString("result");
            if (result.equals("ok")) {
                micProgress = micSeekBar.getProgress();
                mDeviceInfo.setMicVol(micProgress);
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    /**
     * Reply to code 4. On "ok", micOn becomes true so closeP2P leaves the switch on. Otherwise
     * closeP2P turns it back off because micOn is still false.
     */
    public void openMic(String data) {
        AppLog.log(data);
        cmdMap.remove(4);
        try {
            JSONObject jsonObject = new JSONObject(data);
            String result = jsonObject.getString("result");
            if (result.equals("ok")) {
                micOn = true;
                mDeviceInfo.setMicState(1);
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    /**
     * Reply to code 5; on "ok" micOn becomes false, and on any other result closeP2P puts the
     * switch back on.
     */
    public void closeCameraMic(String data) {
        AppLog.log(data);
        cmdMap.remove(5);
        try {
            JSONObject jsonObject = new JSONObject(data);
            String result = jsonObject.getString("result");
            if (result.equals("ok")) {
                micOn = false;
                mDeviceInfo.setMicState(0);
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    /**
     * Reply to code 6. Besides confirming the state, the speaker volume row is shown only once the
     * device accepts.
     */
    public void openCameraSpeaker(String data) {
        AppLog.log(data);
        cmdMap.remove(6);
        try {
            JSONObject jsonObject = new JSONObject(data);
            String result = jsonObject.getString("result");
            if (result.equals("ok")) {
                speakerOn = true;
                mDeviceInfo.setSpeakerState(1);
                speakerVolumeLL.setVisibility(View.VISIBLE);
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    /**
     * Reply to code 7; the volume row is hidden only after the device confirms the speaker is off.
     */
    public void closeCameraSpeaker(String data) {
        AppLog.log(data);
        cmdMap.remove(7);
        try {
            JSONObject jsonObject = new JSONObject(data);
            String result = jsonObject.getString("result");
            if (result.equals("ok")) {
                speakerOn = false;
                mDeviceInfo.setSpeakerState(0);
                speakerVolumeLL.setVisibility(View.GONE);
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    /**
     * Binds the views, loads saved values from the record and attaches listeners. Every listener
     * ends by queuing a code and calling connectDevice.
     */
    private void initView() {
        titleBar = findViewById(R.id.camera_audio_setting_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String title) {
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    finish();
                }
            }
        });

        micSB = findViewById(R.id.camera_audio_setting_mic_sb);
        speakerSB = findViewById(R.id.camera_audio_setting_speaker_sb);
        seekBarSpeaker = findViewById(R.id.camera_audio_setting_speaker_seek);
        micSeekBar = findViewById(R.id.gateway_volume_mic_seek);
        speakerVolumeLL = findViewById(R.id.camera_audio_setting_speaker_volume_ll);
        speakerVolumeTV = findViewById(R.id.camera_audio_setting_speaker_value);
        micVolumeTV = findViewById(R.id.gateway_volume_mic_value);

        progressSpeaker = mDeviceInfo != null ? mDeviceInfo.getSpeakerVol() : 0;
        micProgress = mDeviceInfo != null ? mDeviceInfo.getMicVol() : 0;

        // A saved speaker volume of 0 or less is shown as 1, but progressSpeaker keeps the raw
        // value for error rollback.
        if (progressSpeaker <= 0) {
            seekBarSpeaker.setProgress(1);
        } else {
            seekBarSpeaker.setProgress(progressSpeaker);
        }

        // Microphone volume is scaled from 50 upward, so a saved value below 50, including the
        // default 0, is shown as 90. For example, a saved 30 displays 90.
        if (micProgress < 50) {
            micSeekBar.setProgress(90);
        } else {
            micSeekBar.setProgress(micProgress);
        }

        // Posted so the label is placed after layout. Before layout, the widths read in
        // setVolumeTextX are still 0.
        seekBarSpeaker.post(new Runnable() {
            @Override
            public void run() {
                setVolumeTextX(speakerVolumeTV, seekBarSpeaker, seekBarSpeaker.getProgress());
            }
        });

        micSeekBar.post(new Runnable() {
            @Override
            public void run() {
                setVolumeTextX(micVolumeTV, micSeekBar, micSeekBar.getProgress());
            }
        });

        micSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                setVolumeTextX(micVolumeTV, seekBar, i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // The command is queued only when the finger lifts, not on every progress step.
            // Repeated drags overwrite the same key, so at most one command 377 is pending.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                cmdMap.put(377, 377);
                connectDevice();
            }
        });

        seekBarSpeaker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                setVolumeTextX(speakerVolumeTV, seekBar, i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                cmdMap.put(367, 367);
                connectDevice();
            }
        });

        micSB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                AppLog.log("isChecked---->" + b);
                // Programmatic setChecked calls from closeP2P, from the cancel button and from
                // initView all arrive here. This guard makes them no-ops because the new state
                // already equals micOn.
                if (micOn == b) {
                    AppLog.log("相同操作, 不处理");
                    return;
                }
                // Turning off needs confirmation. Cancel rechecks the switch, which passes back
                // through the guard above without sending anything.
                if (!b) {
                    CircleDialog.Builder builder = IosDialog.showTitleAndMessage(getString(R.string.camera_audio_turn_off_title), getString(R.string.camera_audio_turn_off_mic_message));
                    builder.setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The switch stays disabled until a reply or error reaches closeP2P,
                            // which blocks a second toggle while one is in flight.
                            micSB.setEnabled(false);
                            cmdMap.put(5, 5);
                            connectDevice();
                        }
                    }).setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // micOn is still true here, so this setChecked(true) matches it and
                            // the listener returns without acting.
                            micSB.setChecked(true);
                        }
                    });
                    builder.show(getSupportFragmentManager());
                } else {
                    AppLog.log("发送 打开camera on");
                    micSB.setEnabled(false);
                    cmdMap.put(4, 4);
                    connectDevice();
                }
            }
        });

        speakerSB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                AppLog.log("isChecked---->" + b);
                // Same guard as the microphone switch, keyed on speakerOn.
                if (speakerOn == b) {
                    AppLog.log("相同操作, 不处理");
                    return;
                }
                if (!b) {
                    // Confirmation before turning the speaker off; the text shown comes from the
                    // same string resources as the microphone dialog.
                    CircleDialog.Builder builder = IosDialog.showTitleAndMessage(getString(R.string.camera_audio_turn_off_title), getString(R.string.camera_audio_turn_off_mic_message));
                    builder.setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            speakerSB.setEnabled(false);
                            cmdMap.put(7, 7);
                            connectDevice();
                        }
                    }).setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            speakerSB.setChecked(true);
                        }
                    });
                    builder.show(getSupportFragmentManager());
                } else {
                    speakerSB.setEnabled(false);
                    cmdMap.put(6, 6);
                    connectDevice();
                }
            }
        });

        seekBar = findViewById(R.id.gateway_volume_alarm_seek);
        volumeTV = findViewById(R.id.gateway_volume_alarm_value);
        // Alarm volume comes from the record, floored at 1. When there is no record, the default
        // 50 stays.
        if (mDeviceInfo != null) {
            progress = mDeviceInfo.getSpeakerAlarmVol();
            if (progress <= 0) {
                progress = 1;
            }
        }
        seekBar.setProgress(progress);
        //滑动监听
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                cmdMap.put(21, 21);
                connectDevice();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                setVolumeTextX(volumeTV, seekBar, progress);
            }
        });
        seekBar.post(new Runnable() {
            @Override
            public void run() {
                setVolumeTextX(volumeTV, seekBar, progress);
            }
        });

        // micOn and speakerOn are set before setChecked, so the listeners attached above see no
        // change and send nothing while loading.
        if (mDeviceInfo != null) {
            micOn = mDeviceInfo.getMicState() != 0;
            speakerOn = mDeviceInfo.getSpeakerState() != 0;

            micSB.setChecked(micOn);
            speakerSB.setChecked(speakerOn);
            // The speaker volume row is visible only while the speaker is on.
            if (speakerOn) {
                speakerVolumeLL.setVisibility(View.VISIBLE);
            } else {
                speakerVolumeLL.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Common end of every reply and error. It dismisses loading, stops the connection, re-enables
     * both switches and resets any switch whose checked state differs from the confirmed micOn or
     * speakerOn.
     */
    private void closeP2P() {
        LoadingDialog.dismissDialog();
        P2PStreamCall.getInstance().stopConnect();
        micSB.setEnabled(true);
        speakerSB.setEnabled(true);
        if (micOn != micSB.isChecked()) {
            micSB.setChecked(micOn);
        }
        if (speakerOn != speakerSB.isChecked()) {
            speakerSB.setChecked(speakerOn);
        }
    }

    /**
     * Shows a loading dialog and connects on a pool thread so the main thread isn't blocked.
     * Commands are not sent here; they go out from sendCmd when the "bus_send_cmd" event arrives.
     */
    private void connectDevice() {
        LoadingDialog.showDialog(this, true);
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                P2PStreamCall.getInstance().connectDevice(mDeviceInfo);
            }
        });
    }

    /**
     * Centres the label over the thumb, assuming a track inset by 15 dp on each side. The
     * microphone bar maps 50 to its left end.
     */
    private void setVolumeTextX(TextView textview, SeekBar seekBar, int progress) {
        textview.setText(String.valueOf(progress));
        float textWidth = textview.getWidth();
        float seekBarWidth = seekBar.getWidth();
        float seekBarLeft = seekBar.getLeft();
        float seekBarMax = Math.abs(seekBar.getMax());

        // 麦克风音量从 50 起算
        if (seekBar == micSeekBar) {
            seekBarMax = Math.abs(seekBar.getMax() - 50);
        }

        float margin = dip2px(this, 15);

        // Example: left 40, text width 40, margin 30 (density 2), bar width 1000, max 100,
        // progress 50 gives 40-20+30+(940/100)*50 = 520. On the mic bar with progress 90,
        // (940/50)*40 gives 802.
        float tx = seekBarLeft - textWidth / 2 + margin + (seekBarWidth - margin * 2) / seekBarMax * (seekBar == micSeekBar ? (progress - 50f) : progress);
        textview.setX(tx);
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public int dip2px(Context context, float dpValue) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 15 dp at
        // density 2.75 is 41.25 + 0.5 = 41.75, which becomes 41.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
