/*
 * Lets the user turn a camera's motion detection on or off and choose its sensitivity, and, for
 * camera types 3 and 4, switch radar detection and set its sensitivity, saving confirmed values
 * through DBUtils. Each user action queues a command id (309 switch, 310 sensitivity, 126 radar)
 * in cmdList and starts a device connection on a pool thread behind a loading dialog; sendCmd
 * drains that queue and issues the matching P2PStreamCall requests, reading values from the
 * current widgets. The reply handlers parse a JSON result, store accepted values in mDeviceInfo,
 * redraw the controls from it and close the connection, while the error handlers restore the
 * controls from mDeviceInfo and the last confirmed switch state. The static isMotionScroll flag
 * picks either a SeekBar or five fixed-value buttons for sensitivity, and the activity is
 * registered with BusUtils only between onResume and onStop.
 */
package com.xm.halo.activity.camera;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.blankj.utilcode.util.BusUtils;
import com.kyleduo.switchbutton.SwitchButton;
import com.mylhyl.circledialog.BaseCircleDialog;
import com.mylhyl.circledialog.CircleDialog;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.halo.R;
import com.xm.halo.activity.BaseActivity;
import com.xm.halo.common.P2PStreamCall;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.utils.CmdList;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.IosDialog;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.ResultCode;
import com.xm.halo.utils.SnackBarUtils;
import com.xm.halo.utils.ThreadPoolUtils;
import com.xm.halo.views.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Camera移动侦测设置界面
 */
public class CameraMotionActivity extends BaseActivity implements View.OnClickListener {

    private CommonTitleBar titleBar;
    private SeekBar seekBar;
    private TextView sen;
    private TextView senMessage;
    private LinearLayout sensitivityLL;
    private SwitchButton motionSB;
    /**
     * Last switch state confirmed by the device or loaded from the stored record; failures revert
     * the switch to it, and the change listener ignores any toggle that equals it, so programmatic
     * reverts send nothing.
     */
    private boolean motionOn;
    private DeviceInfo mDeviceInfo;
    /**
     * Stored PIR sensitivity read at start, with -1 replaced by 1; the posted label placement uses
     * it once the seek bar has been laid out.
     */
    private int mProgress;

    private ConstraintLayout mMotionCl;
    private ImageButton mMotion70Ib;
    private ImageButton mMotion80Ib;
    private ImageButton mMotion85Ib;
    private ImageButton mMotion90Ib;
    private ImageButton mMotion95Ib;

    private EditText mRadarEt;
    private RelativeLayout mRadarRl;
    private ConstraintLayout mRadarCl;
    private TextView mRadarSetUpTv;
    private SwitchButton mRadarSb;


    /**
     * FIFO of pending command ids: sendCommand appends, and sendCmd reads and removes index 0
     * until the list is empty, so ids queued before a connection are sent in the order they were
     * added.
     */
    private CmdList<Integer> cmdList = new CmdList<>();

    /**
     * 是否打开移动侦测SeekBar功能
     */
    public static boolean isMotionScroll = false;

    /**
     * The device record must be loaded before initView, because initRadarLayout reads the camera
     * type and radar values from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String deviceSN = getIntent().getStringExtra("device_sn");
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(deviceSN);
        initView();
    }

    @Override
    protected int initLayout() {
        return R.layout.activity_camera_motion;
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusUtils.register(this);
        // Re-places the sensitivity label over the thumb, since its position depends on measured
        // widths.
        if (isMotionScroll) {
            setTextX(seekBar, seekBar.getProgress());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen stops bus delivery and tears down any open connection and loading
        // dialog.
        BusUtils.unregister(this);
        closeP2P();
    }

    public void p2pErrorConnect(String error) {
        LogPrint.print_s("p2pErrorConnect--->" + error);
        // error must be a decimal integer string; other text makes Integer.valueOf throw
        // NumberFormatException before the connection is closed.
        int errorCode = Integer.valueOf(error);
        SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(errorCode));
        closeP2P();
        // A mismatch means the user toggled the switch and the command failed; if the confirmed
        // state is on, the sensitivity views are shown before the switch is reverted.
        if (motionOn != motionSB.isChecked()) {
            if (motionOn) {
                senMessage.setVisibility(View.VISIBLE);
                if (isMotionScroll) {
                    sensitivityLL.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.VISIBLE);
                } else {
                    mMotionCl.setVisibility(View.VISIBLE);
                }

            }
        }

        // Reverting with setChecked fires the change listener, which returns early because the
        // value now equals motionOn.
        motionSB.setChecked(motionOn);
        motionSB.setEnabled(true);
        mRadarSb.setEnabled(true);
        mRadarSb.setChecked(mDeviceInfo.getRadarStatus() != 0);

        // A negative stored radar sensitivity is shown as 0, as in initRadarLayout.
        int radarSenValue = mDeviceInfo.getRadarSen();
        if(radarSenValue < 0){
            radarSenValue = 0;
        }
        mRadarEt.setHint(String.valueOf(radarSenValue));
        mRadarEt.setText(String.valueOf(radarSenValue));
        mRadarSetUpTv.setEnabled(true);

        // Snaps the sensitivity control back to the stored value: resetProgress caps it at 95, and
        // setMotionIb selects the button whose band holds it.
        if (isMotionScroll) {
            seekBar.setProgress(resetProgress(mDeviceInfo.getPirSen()));
        } else {
            setMotionIb(mDeviceInfo.getPirSen());
        }
    }

    public void p2pErrorMessage(String message) {
        LogPrint.print_s("p2pErrorMessage ------> " + message);
        try {
            JSONObject jsonObject = new JSONObject(message);
            // Reads the integer "errno" field; a reply that is not JSON or lacks it only logs the
            // stack trace, and the restore below still runs.
            int error_code = jsonObject.getInt("errno");
            SnackBarUtils.topErrorMessage(this, titleBar, ResultCode.getP2PCodeMessage(error_code));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
        //还原状态
        motionSB.setChecked(motionOn);
        motionSB.setEnabled(true);

        mRadarSb.setEnabled(true);
        mRadarSb.setChecked(mDeviceInfo.getRadarStatus() != 0);
        mRadarSetUpTv.setEnabled(true);
        int radarSenValue = mDeviceInfo.getRadarSen();
        if(radarSenValue < 0){
            radarSenValue = 0;
        }
        mRadarEt.setHint(String.valueOf(radarSenValue));
        mRadarEt.setText(String.valueOf(radarSenValue));

        if (isMotionScroll) {
            motionSB.setChecked(motionOn);
            seekBar.setProgress(resetProgress(mDeviceInfo.getPirSen()));
        } else {
            setMotionIb(mDeviceInfo.getPirSen());
        }
    }

    public void sendCmd() {
        LogPrint.print_s("发送命令");
        // Each pass reads the head id, sends the request built from the widgets' current state,
        // then removes the id; any id other than 309, 310 or 126 is removed without sending.
        // Example: [309, 310] sends the switch first, then the sensitivity.
        while (cmdList.size() > 0) {
            switch (cmdList.get(0)) {
                case 309: { // 移动侦测开关
                    int status;
                    if (motionSB.isChecked()) {
                        status = 1;
                    } else {
                        status = 0;
                    }
                    P2PStreamCall.getInstanceP2P().setPIRSwitch(status, 0);
                    break;
                }
                case 310: { // 移动侦测灵敏度
                    if (isMotionScroll) {
                        // The seek bar's progress is sent as is, while button mode sends 70, 80,
                        // 85, 90 or 95 through getMotionValue.
                        P2PStreamCall.getInstanceP2P().setPIRSensitivity((seekBar.getProgress()), 0);
                    } else {
                        P2PStreamCall.getInstanceP2P().setPIRSensitivity(getMotionValue(), 0);
                    }
                    break;
                }
                case 126: { // 雷达开关及灵敏度
                    int status;
                    // The requested radar state is read from the switch at send time, not when the
                    // command was queued.
                    if (mRadarSb.isChecked()) {
                        status = 1;
                    } else {
                        status = 0;
                    }
                    String radarSenValueStr = mRadarEt.getText().toString().trim();
                    // An empty field, possible after a radar switch tap, sends the stored value;
                    // parseInt throws on non-numeric text.
                    int radarSenValue = TextUtils.isEmpty(radarSenValueStr)
                            ? mDeviceInfo.getRadarSen() : Integer.parseInt(radarSenValueStr);

                    LogPrint.print_s("status = " + status + ", radarSenValue = " + radarSenValue);
                    // A negative value, whether stored or typed, is sent as 0.
                    if(radarSenValue < 0){
                        radarSenValue = 0;
                    }

                    P2PStreamCall.getInstanceP2P().setRadarSensitivity(status, radarSenValue);
                    break;
                }
            }
            cmdList.remove(0);
        }
    }

    /**
     * A result other than "ok" or an unreadable reply reverts the switch to the last confirmed
     * state; the switch's position then becomes the confirmed state.
     */
    public void setPIRSwitch(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            String status = jsonObject.getString("result");
            if (status.equals("ok")) { //设置成功
            } else {
                motionSB.setChecked(motionOn);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            motionSB.setChecked(motionOn);
        }
        motionSB.setEnabled(true);
        // Set after the revert check, so motionOn becomes the accepted state, or keeps the old one
        // on failure, before the views and the stored pirState follow it.
        motionOn = motionSB.isChecked();
        if (motionOn) {
            if (isMotionScroll) {
                sensitivityLL.setVisibility(View.VISIBLE);
                seekBar.setVisibility(View.VISIBLE);
            } else {
                mMotionCl.setVisibility(View.VISIBLE);
            }

            senMessage.setVisibility(View.VISIBLE);
        } else {
            if (isMotionScroll) {
                sensitivityLL.setVisibility(View.GONE);
                seekBar.setVisibility(View.GONE);
            } else {
                mMotionCl.setVisibility(View.GONE);
            }
            senMessage.setVisibility(View.GONE);
        }


        // Stored as 1 or 0 and saved under the device serial, so the next launch starts from the
        // confirmed state.
        mDeviceInfo.setPirState(motionOn ? 1 : 0);
        DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
        closeP2P();
    }

    public void setPIRSensitivity(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            String status = jsonObject.getString("result");
            // Only an "ok" result stores the widget's value; any other result keeps the stored
            // value, and the redraw below snaps the control back to it. Example: the user picks
            // 90, the reply is not ok, the stored 80 stays and the 80 button is selected again.
            if (status.equals("ok")) { //设置成功
                if (isMotionScroll) {
                    mDeviceInfo.setPirSen(seekBar.getProgress());
                } else {
                    mDeviceInfo.setPirSen(getMotionValue());
                }

                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
            }
            if (isMotionScroll) {
                seekBar.setProgress(resetProgress(mDeviceInfo.getPirSen()));
            } else {
                setMotionIb(mDeviceInfo.getPirSen());
            }
        } catch (JSONException e) {
            // An unreadable reply skips both the save and the redraw, so the control keeps the
            // user's choice.
            e.printStackTrace();
        }
        closeP2P();

    }

    public void p2pError116Connect(int cmdId) {
        LogPrint.print_s("p2pError116Connect cmdid = " + cmdId);
        // Queues the id and drains the queue at once, without showing the loading dialog or
        // starting a connection through connectDevice.
        cmdList.add(cmdId);
        sendCmd();
    }

    public void setRadarSensitivity(String message) {
        LogPrint.print_s(message);
        try {
            JSONObject jsonObject = new JSONObject(message);
            String status = jsonObject.getString("result");
            if (status.equals("ok")) { //设置成功
                // On success the stored radar state comes from the reply's radar_status and
                // radar_sen fields, not from the edit text; if either is missing, getInt throws
                // JSONException and the save is skipped.
                int radarStatus = jsonObject.getInt("radar_status");
                int radarSen = jsonObject.getInt("radar_sen");
                LogPrint.print_s("radarStatus = " + radarStatus+ ", radarSen = " + radarSen);
                mDeviceInfo.setRadarSen(radarSen);
                mDeviceInfo.setRadarStatus(radarStatus);
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Re-enables both radar controls and redraws the switch and panel from the stored state
        // whether or not the reply was accepted; the edit text is left as typed.
        mRadarSb.setEnabled(true);
        mRadarSetUpTv.setEnabled(true);
        mRadarSb.setChecked(mDeviceInfo.getRadarStatus() != 0);
        mRadarCl.setVisibility(mDeviceInfo.getRadarStatus() != 0 ? View.VISIBLE : View.GONE);
        closeP2P();
    }

    /**
     * 初始化view
     */
    private void initView() {
        //标题栏
        titleBar = findViewById(R.id.camera_motion_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                // Action 2 from the title bar finishes the activity.
                if (action == 2) {  // 返回
                    finish();
                }

            }
        });
        seekBar = findViewById(R.id.camera_motion_sensitivity_seek);
        sensitivityLL = findViewById(R.id.camera_motion_sensitivity_ll);

        // 移动侦测灵敏度按钮
        mMotionCl = findViewById(R.id.motion_cl);
        mMotion70Ib = findViewById(R.id.motion_70_ib);
        mMotion80Ib = findViewById(R.id.motion_80_ib);
        mMotion85Ib = findViewById(R.id.motion_85_ib);
        mMotion90Ib = findViewById(R.id.motion_90_ib);
        mMotion95Ib = findViewById(R.id.motion_95_ib);

        mMotion70Ib.setOnClickListener(this);
        mMotion80Ib.setOnClickListener(this);
        mMotion85Ib.setOnClickListener(this);
        mMotion90Ib.setOnClickListener(this);
        mMotion95Ib.setOnClickListener(this);


        //初始化雷达界面
        initRadarLayout();


        senMessage = findViewById(R.id.camera_motion_sensitivity_message);
        sen = findViewById(R.id.camera_motion_sensitivity_sen);
        motionSB = findViewById(R.id.camera_motion_detection_on_sb);

        if (null != mDeviceInfo) {
            motionOn = mDeviceInfo.getPirState() != 0;
            motionSB.setChecked(motionOn);


            mProgress = mDeviceInfo.getPirSen();
            // A stored -1 is treated as 1; in button mode setMotionIb(1) then selects the 70
            // button, since 1 ≤ 70.
            if (mProgress == -1) {
                mProgress = 1;

            }

            if (isMotionScroll) {
                seekBar.setProgress(resetProgress(mProgress));
            } else {
                setMotionIb(mProgress);
            }

            if (motionOn) {
                if (isMotionScroll) {
                    seekBar.setVisibility(View.VISIBLE);
                    sensitivityLL.setVisibility(View.VISIBLE);
                } else {
                    mMotionCl.setVisibility(View.VISIBLE);
                    senMessage.setVisibility(View.VISIBLE);
                }

            } else {
                if (isMotionScroll) {
                    seekBar.setVisibility(View.GONE);
                    sensitivityLL.setVisibility(View.GONE);
                } else {
                    mMotionCl.setVisibility(View.GONE);
                    senMessage.setVisibility(View.GONE);
                }

            }

        }

        motionSB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Changes equal to motionOn come from programmatic reverts or from cancelling the
                // turn-off dialog, and the check below returns before anything is sent.
                LogPrint.print_s("isChecked---->" + isChecked);
                //相同操作,不处理
                if (motionOn == isChecked) {
                    LogPrint.print_s("相同操作, 不处理");
                    return;
                }

                // Turning off asks for confirmation first; cancel checks the switch again, which
                // re-enters this listener with a value equal to motionOn and stops there.
                if (!isChecked) {
                    // 显示Dialog,提示关闭移动侦测的影响
                    CircleDialog.Builder builder = IosDialog.showTitleAndMessage(getString(R.string.dialog_turn_off_motion_detection), getString(R.string.dialog_turn_off_motion_detection_message));
                    builder.setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The switch stays disabled until a reply or error handler enables it
                            // again, so no second toggle is queued in the meantime.
                            CameraMotionActivity.this.motionSB.setEnabled(false);
                            LogPrint.print_s("发送 关闭 camera on");
                            CameraMotionActivity.this.sendCommand(309);
                        }
                    }).setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CameraMotionActivity.this.motionSB.setChecked(true);
                        }
                    });
                    builder.show(getSupportFragmentManager());
                } else {
                    LogPrint.print_s("发送 打开camera on");
                    CameraMotionActivity.this.motionSB.setEnabled(false);
                    CameraMotionActivity.this.sendCommand(309);
                }
            }

        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // The label follows every progress change, but the command is queued only when the
                // drag ends, once per gesture.
                setTextX(seekBar, progress);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                CameraMotionActivity.this.sendCommand(310);

            }
        });

        if (isMotionScroll) {
            // Posted so it runs after layout, when the seek bar and label have non-zero widths for
            // setTextX.
            seekBar.post(new Runnable() {
                @Override
                public void run() {
                    setTextX(seekBar, mProgress);
                }
            });
        }
    }

    /**
     * Hint dialog for an unchanged radar value; holding it means repeated taps show only one, and
     * the dismiss listener clears it.
     */
    private BaseCircleDialog dialog;

    /**
     * 初始化雷达布局
     */
    private void initRadarLayout() {
        mRadarCl = findViewById(R.id.camera_motion_radar_sensitivity_cl);
        mRadarRl = findViewById(R.id.camera_radar_detection_switch_rl);
        mRadarSb = findViewById(R.id.camera_radar_detection_on_sb);
        mRadarEt = findViewById(R.id.camera_motion_radar_sensitivity_setting_et);
        mRadarSetUpTv = findViewById(R.id.camera_motion_radar_sensitivity_setting_tv);

        int cameraType = mDeviceInfo.getCameraType();
        LogPrint.print_s("cameraType = " + cameraType);
        // Only camera types 3 and 4 get radar controls; any other type hides them and returns
        // before the listeners are attached.
        if ((cameraType == 3) || (cameraType == 4)) {
            mRadarCl.setVisibility(View.VISIBLE);
            mRadarRl.setVisibility(View.VISIBLE);
        } else {
            mRadarCl.setVisibility(View.GONE);
            mRadarRl.setVisibility(View.GONE);
            return;
        }

        boolean radarOn = (mDeviceInfo.getRadarStatus() != 0);
        mRadarSb.setChecked(radarOn);
        mRadarCl.setVisibility(radarOn ? View.VISIBLE : View.GONE);

        int radarSenValue = mDeviceInfo.getRadarSen();
        if (radarSenValue < 0) {
            radarSenValue = 0;
        }
        mRadarEt.setHint(String.valueOf(radarSenValue));
        mRadarEt.setText(String.valueOf(radarSenValue));
        LogPrint.print_s("radarStatus = " + mDeviceInfo.getRadarStatus() + ", radarSen = " + mDeviceInfo.getRadarSen());

        mRadarSb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stays disabled until setRadarSensitivity or an error handler enables it again.
                mRadarSb.setEnabled(false);
                sendCommand(126);
            }
        });

        mRadarSetUpTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String radarSenValueStr = mRadarEt.getText().toString().trim();
                String deviceRadarSenValueStr = String.valueOf(mDeviceInfo.getRadarSen());

                // Empty input, or text equal to the stored value, shows a hint instead of sending.
                // Example: with 50 stored, "50" shows the hint, while "60" disables the button and
                // queues 126.
                if (TextUtils.isEmpty(radarSenValueStr) || radarSenValueStr.equals(deviceRadarSenValueStr)) {
                    if (null == dialog) {
                        dialog = IosDialog.showTitleAndMessage(getResources().getString(R.string.dialog_hint),
                                getResources().getString(R.string.camera_radar_sensitivity_please_input_on))
                                .setPositive(getString(R.string.dialog_ok), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        CameraMotionActivity.this.dialog = null;
                                    }
                                }).show(getSupportFragmentManager());
                    }
                } else {
                    mRadarSetUpTv.setEnabled(false);
                    sendCommand(126);
                }

            }
        });
    }

    /**
     * 断开连接
     */
    private synchronized void closeP2P() {
        // Synchronized on the activity, as is connectDevice, so the two methods never run at the
        // same time.
        LoadingDialog.dismissDialog();
        P2PStreamCall.getInstance().stopConnect();
    }


    /**
     * 连接Camera
     */
    private synchronized void connectDevice() {
        // The connect call runs on a ThreadPoolUtils thread, so this returns right after showing
        // the loading dialog.
        LoadingDialog.showDialog(this, false);
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                P2PStreamCall.getInstance().connectDevice(mDeviceInfo);
            }
        });
    }

    public int dip2px(Context context, float dpValue) {
        // Converts dp to pixels by display density, adding 0.5 before truncating to round; 15dp at
        // density 3.0 gives 45.5, so 45.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 设置文字坐标
     *
     * @param seekBar
     * @param progress
     */
    private void setTextX(SeekBar seekBar, int progress) {
        sen.setText(String.valueOf(progress));
        // 这里seekBar的宽度去掉两侧各15dp的padding
        float textWidth = sen.getWidth();
        float padding = dip2px(this, 15);
        // The track begins padding pixels in from the seek bar's left edge and spans its width
        // minus both paddings; progress is scaled across it, and half the label width is taken off
        // to centre the label. Example: left 0, width 1000, padding 45, max 100, progress 50,
        // label width 40 gives -20 + 45 + 9.1 × 50 = 480.
        float textX = seekBar.getLeft() - textWidth / 2f + padding + (seekBar.getWidth() - padding * 2f) / Math.abs(seekBar.getMax()) * progress;
        sen.setX(textX);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.motion_70_ib:
                // A tap is skipped only when the button is already selected and the stored value
                // already matches; otherwise the button is selected and 310 queued, and sendCmd
                // reads the value back from that selection.
                if (mMotion70Ib.isSelected() && mDeviceInfo.getPirSen() == 70) {
                    return;
                }
                setMotionIb(70);
                sendCommand(310);
                break;
            case R.id.motion_80_ib:
                if (mMotion80Ib.isSelected() && mDeviceInfo.getPirSen() == 80) {
                    return;
                }
                setMotionIb(80);
                sendCommand(310);
                break;
            case R.id.motion_85_ib:
                if (mMotion85Ib.isSelected() && mDeviceInfo.getPirSen() == 85) {
                    return;
                }
                setMotionIb(85);
                sendCommand(310);
                break;
            case R.id.motion_90_ib:
                if (mMotion90Ib.isSelected() && mDeviceInfo.getPirSen() == 90) {
                    return;
                }
                setMotionIb(90);
                sendCommand(310);
                break;
            case R.id.motion_95_ib:
                if (mMotion95Ib.isSelected() && mDeviceInfo.getPirSen() == 95) {
                    return;
                }
                setMotionIb(95);
                sendCommand(310);
                break;
        }
    }

    /**
     * Queues the id and opens a connection; the queue is drained by sendCmd, not here.
     */
    private void sendCommand(int motion) {
        cmdList.add(motion);
        connectDevice();
    }

    /**
     * Selects exactly one button by band: up to 70 gives 70, 71–80 gives 80, 81–85 gives 85, 86–90
     * gives 90, and anything higher gives 95. Example: 83 selects the 85 button.
     */
    private void setMotionIb(int value) {
        if (value <= 70) {
            mMotion70Ib.setSelected(true);
            mMotion80Ib.setSelected(false);
            mMotion85Ib.setSelected(false);
            mMotion90Ib.setSelected(false);
            mMotion95Ib.setSelected(false);
        } else if (value <= 80) {
            mMotion80Ib.setSelected(true);
            mMotion70Ib.setSelected(false);
            mMotion85Ib.setSelected(false);
            mMotion90Ib.setSelected(false);
            mMotion95Ib.setSelected(false);
        } else if (value <= 85) {
            mMotion85Ib.setSelected(true);
            mMotion80Ib.setSelected(false);
            mMotion70Ib.setSelected(false);
            mMotion90Ib.setSelected(false);
            mMotion95Ib.setSelected(false);
        } else if (value <= 90) {
            mMotion90Ib.setSelected(true);
            mMotion85Ib.setSelected(false);
            mMotion80Ib.setSelected(false);
            mMotion70Ib.setSelected(false);
            mMotion95Ib.setSelected(false);
        } else {
            mMotion95Ib.setSelected(true);
            mMotion90Ib.setSelected(false);
            mMotion85Ib.setSelected(false);
            mMotion80Ib.setSelected(false);
            mMotion70Ib.setSelected(false);
        }
    }

    /**
     * Reads the selection back as the value to send, and returns 70 when no button is selected.
     */
    private int getMotionValue() {
        if (mMotion70Ib.isSelected()) {
            return 70;
        } else if (mMotion80Ib.isSelected()) {
            return 80;
        } else if (mMotion85Ib.isSelected()) {
            return 85;
        } else if (mMotion90Ib.isSelected()) {
            return 90;
        } else if (mMotion95Ib.isSelected()) {
            return 95;
        } else {
            return 70;
        }
    }

    private int resetProgress(int progress) {
        // Only caps values above 95, so 100 becomes 95; lower values, negatives included, pass
        // through unchanged.
        if (progress > 95) {
            return 95;
        }
        return progress;
    }
}
