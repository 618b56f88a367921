/*
 * Lets the user change a camera's alarm, speaker and microphone volumes and switch its microphone
 * and speaker on or off. Each confirmed value is kept in a DeviceInfo loaded from DBUtils by the
 * "device_sn" extra. Each user action stores a command code in cmdMap and calls connectDevice,
 * which shows a loading dialog and opens a P2P connection on a pool thread; sendCmd later sends
 * every queued code. Each public response method removes its code, copies the control's value into
 * the confirmed fields and saves the DeviceInfo only on an "ok" result, then calls closeP2P. The
 * two error methods roll the seek bars back to the confirmed values and drop all queued codes.
 */
package com.xm.halo.activity.camera;

import android.content.Context;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.blankj.utilcode.util.BusUtils;
import com.kyleduo.switchbutton.SwitchButton;
import com.mylhyl.circledialog.CircleDialog;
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
import com.xm.sdk.log.XMLog;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraAudioSettingActivity extends BaseActivity {

    private CommonTitleBar titleBar;

    private DeviceInfo mDeviceInfo;

    private SeekBar seekBar, seekBarSpeaker,micSeekBar;
    private TextView volumeTV,speakerVolumeTV,micVolumeTV;
    private SwitchButton micSB, speakerSB;
    /**
     * Last values the device confirmed, or that were loaded from the database, for the alarm,
     * speaker and mic volumes; the error handlers restore the seek bars to these. The alarm value
     * starts at 50 and is kept only if no DeviceInfo was found.
     */
    private int progress = 50 , progressSpeaker = 0, micProgress;
    /**
     * Last switch states the device confirmed; the switch listeners compare against them to skip
     * repeat events, and closeP2P resets the switches to them.
     */
    private boolean micOn, speakerOn;

    /**
     * Row holding the speaker volume controls, shown only while the speaker is on.
     */
    private LinearLayout speakerVolumeLL;

    @Override
    protected int initLayout() {
        return R.layout.activity_camera_audio;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mDeviceInfo can be null when no record matches the serial; initView checks for that
        // before reading from it.
        String deviceSn = getIntent().getStringExtra("device_sn");
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(deviceSn);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only between onResume and onStop; onStop also stops any open P2P connection
        // and hides its loading dialog.
        BusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        BusUtils.unregister(this);
        closeP2P();
    }

    /**
     * Handles a failed connection. json must be the error code as plain decimal text, since
     * Integer.valueOf throws NumberFormatException for anything else. The connection is closed
     * first, then each seek bar is put back to its confirmed value.
     */
    public void p2pErrorConnect(String json) {
        LogPrint.print_s("p2pErrorConnect--->" + json);
        int code = Integer.valueOf(json);
        SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(code));
        closeP2P();
        // 失败时进度设置为之前的
        seekBar.setProgress(progress);
        // Posted so the label is placed after the restored progress is applied; setProgress also
        // fires onProgressChanged when the value changes, which moves the label at once.
        seekBar.post(new Runnable() {
            @Override
            public void run() {
                setVolumeTextX(volumeTV,seekBar,progress);
            }
        });
        seekBarSpeaker.setProgress(progressSpeaker);
        seekBarSpeaker.post(new Runnable() {
            @Override
            public void run() {
                setVolumeTextX(speakerVolumeTV,seekBarSpeaker,progressSpeaker);
            }
        });
        micSeekBar.setProgress(micProgress);
        micSeekBar.post(new Runnable() {
            @Override
            public void run() {
                setVolumeTextX(micVolumeTV,micSeekBar,micProgress);
            }
        });
        // Dropping all queued codes keeps a later connection from resending commands that failed
        // here; setProgress does not call onStopTrackingTouch, so the rollback queues nothing new.
        cmdMap.clear();
    }

    /**
     * Handles an error reply. json must be an object with an integer "errno", which is shown as an
     * error message. If it fails to parse, only the stack trace is printed and the rollback below
     * still runs.
     */
    public void p2pErrorMessage(String json) {
        LogPrint.print_s("p2pErrorMessage ------> " +  json);
        try {
            JSONObject object = new JSONObject(json);
            int errno = object.getInt("errno");
            SnackBarUtils.topErrorMessage(this,titleBar, ResultCode.getP2PCodeMessage(errno));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 失败时进度设置为之前的
        seekBar.setProgress(progress);
        seekBar.post(new Runnable() {
            @Override
            public void run() {
                setVolumeTextX(volumeTV,seekBar,progress);
            }
        });
        seekBarSpeaker.setProgress(progressSpeaker);
        seekBarSpeaker.post(new Runnable() {
            @Override
            public void run() {
                setVolumeTextX(speakerVolumeTV,seekBarSpeaker,progressSpeaker);
            }
        });
        micSeekBar.setProgress(micProgress);
        micSeekBar.post(new Runnable() {
            @Override
            public void run() {
                setVolumeTextX(micVolumeTV,micSeekBar,micProgress);
            }
        });
        // Unlike p2pErrorConnect, the connection is closed after the rollback; the end state is
        // the same.
        closeP2P();
        cmdMap.clear();
    }

    /**
     * Sends every queued code over the P2P stream. It blocks the calling thread for 500 ms first,
     * and for 500 ms more before an alarm-volume command.
     */
    public void sendCmd() {
        // 等待连接
        LogPrint.print_s("发送命令");
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Each code is stored with the same value as its key, so switching on the value picks the
        // same case; codes with no case are skipped. Codes stay in cmdMap until their response
        // method removes them.
        Set<Integer> set = cmdMap.keySet();
        for (Integer anInt : set) {
            int key = (Integer) cmdMap.get(anInt);
            switch (key) {
                case 4: // micOn
                    P2PStreamCall.getInstanceP2P().openCameraMic();
                    break;
                case 5: // micOff
                    P2PStreamCall.getInstanceP2P().closeCameraMic();
                    break;
                case 6: // speakerOn
                    P2PStreamCall.getInstanceP2P().openCameraSpeaker();
                    break;
                case 7: // speakerOff
                    P2PStreamCall.getInstanceP2P().closeCameraSpeaker();
                    break;
                case 21: // 报警音量设置
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Volume commands read the seek bar at send time, so a bar moved again before
                    // sending sends its newest value.
                    P2PStreamCall.getInstanceP2P().setCameraAlarmVolume(0, seekBar.getProgress());
                    break;
                case 367:   // 喇叭音量设置
                    P2PStreamCall.getInstanceP2P().setCameraVolume(0,seekBarSpeaker.getProgress());
                    break;
                case 377:   // 麦克风音量设置
                    XMLog.log("mic -->");
                    P2PStreamCall.getInstanceP2P().setDeviceMicVol(micSeekBar.getProgress());
                    break;

            }
        }
    }

    /**
     * Response to code 21. Only a result of "ok" moves the bar's value into progress and saves it.
     * On any other result the bar keeps its new position while progress keeps the old one, so a
     * later error rollback returns to the old value. A reply with no "result" key throws
     * JSONException and is only logged.
     */
    public void setCameraAlarmVolume(String string) {
        LogPrint.print_s(string);
        cmdMap.remove(21);
        try {
            JSONObject jsonObject = new JSONObject(string);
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
     * Response to code 367, with the same steps as setCameraAlarmVolume but for the speaker
     * volume.
     */
    public void setCameraVolume(String string) {
        LogPrint.print_s(string);
        cmdMap.remove(367);
        try {
            JSONObject jsonObject = new JSONObject(string);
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
     * Response to code 377, with the same steps for the mic volume.
     */
    public void setDeviceMicVolume(String string) {
        LogPrint.print_s(string);
        cmdMap.remove(377);
        try {
            JSONObject jsonObject = new JSONObject(string);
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
     * Response to code 4. On "ok" micOn becomes true before closeP2P, so closeP2P leaves the
     * switch checked; on any other result closeP2P sets it back to unchecked.
     */
    public void openMic(String string) {
        LogPrint.print_s(string);
        cmdMap.remove(4);
        try {
            JSONObject jsonObject = new JSONObject(string);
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
     * Response to code 5, the mirror of openMic, with micOn set to false and state 0 saved.
     */
    public void closeCameraMic(String string) {
        LogPrint.print_s(string);
        cmdMap.remove(5);
        try {
            JSONObject jsonObject = new JSONObject(string);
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
     * Response to code 6; on "ok" it also shows the speaker volume row.
     */
    public void openCameraSpeaker(String string) {
        LogPrint.print_s(string);
        cmdMap.remove(6);
        try {
            JSONObject jsonObject = new JSONObject(string);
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
     * Response to code 7; on "ok" it also hides the speaker volume row.
     */
    public void closeCameraSpeaker(String string) {
        LogPrint.print_s(string);
        cmdMap.remove(7);
        try {
            JSONObject jsonObject = new JSONObject(string);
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
     * Binds the views, fills the controls from mDeviceInfo and attaches the listeners that queue
     * commands.
     */
    private void initView() {
        titleBar = findViewById(R.id.camera_audio_setting_title_bar);
        TextPaint textPaint = titleBar.getCenterTextView().getPaint();
        textPaint.setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                // 2: 左侧返回按钮
                if (action == 2) {
                    CameraAudioSettingActivity.this.finish();
                }
            }
        });
        micSB = (SwitchButton) findViewById(R.id.camera_audio_setting_mic_sb);
        speakerSB = (SwitchButton) findViewById(R.id.camera_audio_setting_speaker_sb);
        seekBarSpeaker = (SeekBar) findViewById(R.id.camera_audio_setting_speaker_seek);
        micSeekBar  = (SeekBar) findViewById(R.id.gateway_volume_mic_seek);
        speakerVolumeLL = (LinearLayout) findViewById(R.id.camera_audio_setting_speaker_volume_ll);
        speakerVolumeTV = (TextView) findViewById(R.id.camera_audio_setting_speaker_value);
        micVolumeTV  = (TextView) findViewById(R.id.gateway_volume_mic_value);
        // With no DeviceInfo both values fall back to 0.
        progressSpeaker = mDeviceInfo != null ? mDeviceInfo.getSpeakerVol() : 0;
        micProgress = mDeviceInfo != null ? mDeviceInfo.getMicVol() : 0;
        // A negative stored speaker volume shows as 0 on the bar and a negative mic volume as 90,
        // while the fields keep the negative number.
        if(progressSpeaker<0) {
            seekBarSpeaker.setProgress(0);
        } else {
            seekBarSpeaker.setProgress(progressSpeaker);
        }
        if(micProgress<0) {
            micSeekBar.setProgress(90);
        } else {
            micSeekBar.setProgress(micProgress);
        }

        // Posted because setVolumeTextX uses getWidth and getLeft, which are 0 until the view has
        // been laid out.
        seekBarSpeaker.post(new Runnable() {
            @Override
            public void run() {
                setVolumeTextX(speakerVolumeTV,seekBarSpeaker,seekBarSpeaker.getProgress());
            }
        });

        micSeekBar.post(new Runnable() {
            @Override
            public void run() {
                setVolumeTextX(micVolumeTV,micSeekBar,micSeekBar.getProgress());
            }
        });

        micSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                setVolumeTextX(micVolumeTV,seekBar,i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // 可以在这里显示提示当前progress的悬浮窗
            }

            // A command is queued only when the drag ends, not on every progress step, so one drag
            // makes one connection.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                cmdMap.put(377, 377);
                connectDevice();
            }
        });

        seekBarSpeaker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                setVolumeTextX(speakerVolumeTV,seekBar,i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // 可以在这里显示提示当前progress的悬浮窗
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
                LogPrint.print_s("isChecked---->" + b);
                // Returns when the new state equals the confirmed one. This also swallows the
                // events fired when closeP2P or the cancel button calls setChecked to restore the
                // switch, so no command is queued for them.
                if (micOn == b) {
                    LogPrint.print_s("相同操作, 不处理");
                    return;
                }
                // Turning off needs confirmation in a dialog; turning on sends at once.
                if (!b) {
                    CircleDialog.Builder builder = IosDialog.showTitleAndMessage(
                            getString(R.string.camera_audio_turn_off_title),
                            getString(R.string.camera_audio_turn_off_mic_message));
                    builder.setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The switch stays disabled until closeP2P, so the user cannot queue a
                            // second toggle while one is pending.
                            micSB.setEnabled(false);
                            cmdMap.put(5, 5);
                            connectDevice();
                        }
                    }).setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel puts the switch back on; the guard above ignores the
                            // resulting event, since micOn is still true.
                            micSB.setChecked(true);
                        }
                    });
                    builder.show(getSupportFragmentManager());
                } else {
                    LogPrint.print_s("发送 打开camera on");
                    micSB.setEnabled(false);
                    cmdMap.put(4, 4);
                    connectDevice();
                }
            }
        });

        // Same flow as the mic switch, using codes 7 and 6 and speakerOn.
        speakerSB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                LogPrint.print_s("isChecked---->" + b);
                if (speakerOn == b) {
                    LogPrint.print_s("相同操作, 不处理");
                    return;
                }
                if (!b) {
                    CircleDialog.Builder builder = IosDialog.showTitleAndMessage(
                            getString(R.string.camera_audio_turn_off_title),
                            getString(R.string.camera_audio_turn_off_mic_message));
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

        seekBar = (SeekBar) findViewById(R.id.gateway_volume_alarm_seek);
        volumeTV = (TextView) findViewById(R.id.gateway_volume_alarm_value);
        // A stored alarm volume of 0 or less becomes 20; with no DeviceInfo the field default of
        // 50 is used.
        if (mDeviceInfo != null) {
            progress = mDeviceInfo.getSpeakerAlarmVol();
            if ( progress <= 0 )
                progress = 20 ;
        }
        seekBar.setProgress(progress);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                setVolumeTextX(volumeTV,seekBar,i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // 可以在这里显示提示当前progress的悬浮窗
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                cmdMap.put(21, 21);
                connectDevice();
            }
        });

        seekBar.post(new Runnable() {
            @Override
            public void run() {
                setVolumeTextX(volumeTV,seekBar,progress);
            }
        });

        // micOn and speakerOn are set before setChecked, so the listeners, which are already
        // attached, see equal states and queue nothing.
        if (mDeviceInfo != null) {
            micOn = mDeviceInfo.getMicState() != 0;
            speakerOn = mDeviceInfo.getSpeakerState() != 0;
            micSB.setChecked(micOn);
            speakerSB.setChecked(speakerOn);
            if (speakerOn) {
                speakerVolumeLL.setVisibility(View.VISIBLE);
            } else {
                speakerVolumeLL.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called after every response, by both error handlers and from onStop. It hides the loading
     * dialog, stops the connection, re-enables the switches and resets any switch that disagrees
     * with its confirmed state; seek bars are not touched here.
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
     * Shows a loading dialog that closeP2P later hides, and connects on a pool thread so the UI
     * thread is not blocked.
     */
    private void connectDevice() {
        LoadingDialog.showDialog(this, false);
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                P2PStreamCall.getInstance().connectDevice(mDeviceInfo);
            }
        });
    }

    /**
     * Sets the label to i and moves it so its centre sits over the thumb, taking the track as the
     * bar width minus 15dp on each side. Example: left 100, width 600, density 2 (padding 30), max
     * 100, label width 40 and i 50 give 100 - 20 + 30 + 540 / 100 * 50 = 380.
     */
    private void setVolumeTextX(TextView textView, SeekBar seekBar, int i) {
        //根据数字长度 来判断 距离seekBar左边的距离
        textView.setText(String.valueOf(i));
        // Width of the label as last laid out, before the new text is measured.
        float numWidth = textView.getWidth();
        float left = seekBar.getLeft();
        float max= Math.abs(seekBar.getMax());
        // The mic bar's positions are measured from 50. With getMax 100 the span is 50, and i 75
        // uses 25, giving the same 540 / 50 * 25 = 270 offset as i 50 on a 0 to 100 bar.
        if(seekBar==micSeekBar) {
            max = Math.abs(seekBar.getMax()-50);
        }

        // textView的中心对应seekBar位置，所以要x-textWidth/2
        // 15dp（按钮中心点到左边的距离）
        float padding = dip2px(CameraAudioSettingActivity.this,15);
        float textX = left - numWidth / 2 + padding + (seekBar.getWidth() - padding * 2) / max * (seekBar==micSeekBar?i-50:i);
        textView.setX(textX);
    }

    /**
     * Converts dp to pixels, adding 0.5 before the int cast so positive values round to the
     * nearest pixel: 15dp at density 3 gives 45.5, cast down to 45.
     */
    public  int dip2px(Context context, float dipValue){
        float m = context.getResources().getDisplayMetrics().density;
        return  (int)(dipValue * m + 0.5f);
    }
}
