/*
 * Settings screen for a camera's PIR motion detection and, when the stored camera type is 3 or 4,
 * its radar detection. Each user change queues a command id in cmdList and starts a P2P connection
 * on a worker thread. A "bus_send_cmd" event sends every queued id, built from the widgets' state
 * at that moment. The replies, tagged "309", "310" or "126", update mDeviceInfo, save it to the
 * database and close the link. Error events restore the widgets from the stored DeviceInfo and
 * from motionOn, and the static isMotionScroll chooses between the seek bar and seven preset
 * buttons for sensitivity.
 */
package com.xm.adorcam.activity.camera;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.kyleduo.switchbutton.SwitchButton;
import com.mylhyl.circledialog.BaseCircleDialog;
import com.mylhyl.circledialog.CircleDialog;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.common.P2PStreamCall;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.CmdList;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.IosDialog;
import com.xm.adorcam.utils.ResultCode;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.ThreadPoolUtils;
import com.xm.adorcam.views.LoadingDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 移动侦测
 */

public class CameraMotionActivity extends BaseActivity implements View.OnClickListener {

    private CommonTitleBar titleBar;
    private SeekBar seekBar;
    private LinearLayout sensitivityLL;
    private ConstraintLayout mMotionCl;

    /**
     * Preset sensitivity buttons. setMotionIb keeps exactly one of them selected, and
     * getMotionValue turns the selection back into a number.
     */
    private ImageButton mMotion50Ib, mMotion60Ib, mMotion70Ib, mMotion80Ib, mMotion85Ib, mMotion90Ib, mMotion95Ib;

    //雷达
    private ConstraintLayout mRadarCl;
    private RelativeLayout mRadarRl;
    private SwitchButton mRadarSb;
    private EditText mRadarEt;
    private TextView mRadarSetUpTv;


    private TextView sen; // 灵敏度的值
    private TextView senMessage; //滑动的时候灵敏度的文字提示 如：高 中 低
    private DeviceInfo mDeviceInfo;
    private SwitchButton motionSB; //移动侦测的开关
    /**
     * Static, so every instance shares it. This class only reads it, and each sensitivity path
     * branches on it.
     */
    public static boolean isMotionScroll;//false:ImageButton true:seekBar
    /**
     * Command ids waiting for a connection. sendCommand queues one and connects, the
     * "bus_send_cmd" event drains the queue, and each reply handler closes the link again.
     */
    private CmdList<Integer> cmdList = new CmdList<>();
    /**
     * Radar hint dialog that is currently shown. It is set back to null on dismiss, so the set-up
     * tap shows at most one at a time.
     */
    private BaseCircleDialog dialog;
    /**
     * Last motion state confirmed by the device or loaded from the database. Failure paths reset
     * the switch to it, and the switch listener compares against it to skip repeats.
     */
    private boolean motionOn;//false:off, true:on
    /**
     * Starting sensitivity read in initView. It is also used by the posted label placement once
     * layout is done.
     */
    private int mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String deviceSN = intent.getStringExtra("device_sn");
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(deviceSN);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onStop means P2P events reach this screen only
        // while it is started.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Moves the value label back above the thumb, because the seek bar may have been laid out
        // again while the screen was away.
        if (isMotionScroll) setTextX(seekBar, seekBar.getProgress());
    }

    @Override
    public void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Drops any open link and the loading dialog. Ids still in cmdList stay queued.
        closeP2P();
    }

    /**
     * MAIN thread mode lets every handler below change views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(ABusBase msg) {
        try {
            // Type strings are either error kinds or the command id of a reply. The tag carries
            // the payload: a JSON string, an errno string or, for the 116 case, an Integer command
            // id.
            switch (msg.getType()) {
                case "bus_error_connect"://连接错误。
                    p2pErrorConnect(msg.getTag().toString());
                    break;
                case "bus_error_message"://消息发送错误
                    p2pErrorMessage(msg.getTag().toString());
                    break;
                case "bus_send_cmd":
                    sendCmd();
                    break;
                case "309":// 设置PIR开关
                    setPIRSwitch(msg.getTag().toString());
                    break;
                case "310":
                    setPIRSensitivity(msg.getTag().toString());
                    break;
                case "bus_error_event_116_connect":
                    // The tag must be an Integer. Any other type throws ClassCastException, which
                    // the catch below absorbs.
                    p2pError116Connect((int) msg.getTag());
                    break;
                case "126":
                    setRadarSensitivity(msg.getTag().toString());
                    break;
                default:
                    break;

            }
        } catch (Exception e) {
            // Parse, cast or number-format failures from any handler end here. The handler stops
            // part way and nothing is retried.
            e.printStackTrace();
        }
    }

    //p2p连接失败
    public void p2pErrorConnect(String msg) {
        AppLog.log("p2pErrorConnect--->" + msg);
        // The tag must be a decimal errno. Non-numeric text throws, and the rest of this method,
        // including the UI restore, is skipped.
        int errno = Integer.valueOf(msg);
        SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(errno));
        closeP2P();
        // Puts the sensitivity controls back in view only when the confirmed state is on but the
        // switch shows something else.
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
        // Resets the switch to the confirmed state. The listener then sees isChecked equal to
        // motionOn and returns without sending anything.
        motionSB.setChecked(motionOn);
        motionSB.setEnabled(true);

        //雷达
        mRadarSb.setEnabled(true);
        mRadarSb.setChecked(mDeviceInfo.getRadarStatus() != 0);
        int progressRadar = mDeviceInfo.getRadarSen();
        // Negative stored radar values are shown as 0, for example -1 shows as "0".
        progressRadar = progressRadar < 0 ? 0 : progressRadar;
        mRadarEt.setHint(String.valueOf(progressRadar));
        mRadarEt.setText(String.valueOf(progressRadar));
        mRadarSetUpTv.setEnabled(true);

        // Redraws sensitivity from the stored value, throwing away unsent or failed changes.
        // resetProgress caps the seek bar at 95.
        if (isMotionScroll) seekBar.setProgress(resetProgress(mDeviceInfo.getPirSen()));
        else setMotionIb(mDeviceInfo.getPirSen());
    }

    //json返回数据错误
    public void p2pErrorMessage(String msg) {
        AppLog.log("p2pErrorMessage ------> " + msg);
        try {
            // The tag is JSON carrying "errno". If parsing fails, only the snackbar is skipped,
            // and the link is still closed and the widgets restored.
            JSONObject jObj = new JSONObject(msg);
            int errno = jObj.getInt("errno");
            SnackBarUtils.topErrorMessage(this, titleBar, ResultCode.getP2PCodeMessage(errno));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
        motionSB.setChecked(motionOn);
        motionSB.setEnabled(true);



        mRadarSb.setEnabled(true);
        mRadarSb.setChecked(mDeviceInfo.getRadarStatus() != 0);
        mRadarSetUpTv.setEnabled(true);
        int progressRadar = mDeviceInfo.getRadarSen();
        progressRadar = progressRadar < 0 ? 0 : progressRadar;
        mRadarEt.setHint(String.valueOf(progressRadar));
        mRadarEt.setText(String.valueOf(progressRadar));

        if (isMotionScroll) {
            motionSB.setChecked(motionOn);
            seekBar.setProgress(resetProgress(mDeviceInfo.getPirSen()));
        } else setMotionIb(mDeviceInfo.getPirSen());
    }

    public void sendCmd() {
        AppLog.log("发送命令");
        // Drains the whole queue from the front, one request per entry, so duplicates are sent
        // twice. For example, toggling the switch and then dragging before the link opens leaves
        // [309, 310], and both go out in that order.
        while (cmdList.size() > 0) {
            switch (cmdList.get(0)) {
                case 309://移动指令
                    int pirValue = 0;
                    // The switch is read now, not when the id was queued, so the latest position
                    // is the one sent.
                    if (motionSB.isChecked()) pirValue = 1;
                    P2PStreamCall.getInstanceP2P().setPIRSwitch(pirValue, 0);
                    break;
                case 310://灵敏度指令
                    // In slider mode the raw progress is sent. In preset mode the selected
                    // button's value (50–95) is sent.
                    if (isMotionScroll)
                        P2PStreamCall.getInstanceP2P().setPIRSensitivity(seekBar.getProgress(), 0);
                    else {
                        AppLog.log(getMotionValue() + "------->getMotionValue()");
                        P2PStreamCall.getInstanceP2P().setPIRSensitivity(getMotionValue(), 0);
                    }
                    break;
                case 126:
                    int radarStatus = 0;
                    if (mRadarSb.isChecked()) radarStatus = 1;
                    String radarSenText = mRadarEt.getText().toString().trim();
                    // An empty field falls back to the stored radar sensitivity. Integer.parseInt
                    // throws on non-numeric text.
                    int radarSenValue = TextUtils.isEmpty(radarSenText)
                            ? mDeviceInfo.getRadarSen() : Integer.parseInt(radarSenText);
                    AppLog.log("status = " + radarStatus + ", radarSenValue = " + radarSenValue);
                    // Negative values are clamped, so "-5" is sent as 0.
                    radarSenValue = radarSenValue < 0 ? 0 : radarSenValue;
                    P2PStreamCall.getInstanceP2P().setRadarSensitivity(radarStatus, radarSenValue);
                    break;
            }
            // The id is removed only after its request is issued.
            cmdList.remove(0);
        }
    }

    //设置PIR开关，p2p连接成功
    public void setPIRSwitch(String msg) {
        // ok stays false unless the reply parses and "result" equals "ok". A malformed reply is
        // therefore handled like a refusal.
        boolean ok = false;
        try {
            JSONObject jObj = new JSONObject(msg);
            String result = jObj.getString("result");
            if (result.equals("ok")) {
                ok = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        motionSB.setEnabled(true);
        // On refusal the switch reverts to motionOn, and the listener ignores that change because
        // the two now match.
        if (!ok) {
            motionSB.setChecked(motionOn);
            closeP2P();
            return;
        }
        // Only a confirmed reply moves motionOn. The sensitivity controls are shown or hidden to
        // match, and pirState is saved as 1 or 0.
        motionOn = motionSB.isChecked();
        if (motionOn) {
            if (isMotionScroll) {
                sensitivityLL.setVisibility(View.VISIBLE);
                seekBar.setVisibility(View.VISIBLE);
            } else mMotionCl.setVisibility(View.VISIBLE);
            senMessage.setVisibility(View.VISIBLE);
        } else {
            if (isMotionScroll) {
                sensitivityLL.setVisibility(View.GONE);
                seekBar.setVisibility(View.GONE);
            } else mMotionCl.setVisibility(View.GONE);
            senMessage.setVisibility(View.GONE);
        }
        mDeviceInfo.setPirState(motionOn ? 1 : 0);
        DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
        closeP2P();
    }

    //灵敏度,p2p连接成功
    public void setPIRSensitivity(String msg) {
        try {
            JSONObject jObj = new JSONObject(msg);
            String result = jObj.getString("result");
            // On "ok", the value stored is the one the widgets show now, which is the value
            // sendCmd sent unless the user changed it meanwhile.
            if (result.equals("ok")) {
                if (isMotionScroll) mDeviceInfo.setPirSen(seekBar.getProgress());
                else {
                    AppLog.log(getMotionValue() + "------->getMotionValue()");
                    mDeviceInfo.setPirSen(getMotionValue());
                }
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
            }
            // Redraws from the stored value whether or not the device accepted it, so a refused
            // change snaps back to the old setting.
            if (isMotionScroll) seekBar.setProgress(resetProgress(mDeviceInfo.getPirSen()));
            else setMotionIb(mDeviceInfo.getPirSen());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even when the JSON fails to parse, so the loading dialog never stays up after a
        // reply.
        closeP2P();
    }

    public void p2pError116Connect(int cmdId) {
        AppLog.log("p2pError116Connect cmdid = " + cmdId);
        // Requeues the id from the event and sends at once, without calling connectDevice first.
        cmdList.add(cmdId);
        sendCmd();
    }

    //雷达设置
    public void setRadarSensitivity(String msg) {
        AppLog.log(msg);
        try {
            JSONObject jObj = new JSONObject(msg);
            String result = jObj.getString("result");
            // On "ok", the stored radar settings come from the device's own "radar_status" and
            // "radar_sen" fields, not from the widgets.
            if (result.equals("ok")) {
                int radarStatus = jObj.getInt("radar_status");
                int radarSen = jObj.getInt("radar_sen");
                AppLog.log("radarStatus = " + radarStatus + ", radarSen = " + radarSen);
                mDeviceInfo.setRadarSen(radarSen);
                mDeviceInfo.setRadarStatus(radarStatus);
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
            } else {
                mRadarSb.setChecked(mDeviceInfo.getRadarStatus() != 0);
                int storedSen = mDeviceInfo.getRadarSen();
                storedSen = storedSen < 0 ? 0 : storedSen;
                mRadarEt.setHint(String.valueOf(storedSen));
                mRadarEt.setText(String.valueOf(storedSen));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Re-enables the radar controls on every path, including missing JSON keys, which skip the
        // save.
        mRadarSb.setEnabled(true);
        mRadarSetUpTv.setEnabled(true);
        closeP2P();
    }


    private void initView() {
        titleBar = findViewById(R.id.camera_motion_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) finish();
            }
        });
        seekBar = findViewById(R.id.camera_motion_sensitivity_seek);
        sensitivityLL = findViewById(R.id.camera_motion_sensitivity_ll);
        mMotionCl = findViewById(R.id.motion_cl);

        //ImageButton
        mMotion50Ib = findViewById(R.id.motion_50_ib);
        mMotion60Ib = findViewById(R.id.motion_60_ib);
        mMotion70Ib = findViewById(R.id.motion_70_ib);
        mMotion80Ib = findViewById(R.id.motion_80_ib);
        mMotion85Ib = findViewById(R.id.motion_85_ib);
        mMotion90Ib = findViewById(R.id.motion_90_ib);
        mMotion95Ib = findViewById(R.id.motion_95_ib);
        mMotion50Ib.setOnClickListener(this);
        mMotion60Ib.setOnClickListener(this);
        mMotion70Ib.setOnClickListener(this);
        mMotion80Ib.setOnClickListener(this);
        mMotion85Ib.setOnClickListener(this);
        mMotion90Ib.setOnClickListener(this);
        mMotion95Ib.setOnClickListener(this);

        // Must run before the motion widgets are read, and it reads mDeviceInfo.
        initRadarLayout();


        senMessage = findViewById(R.id.camera_motion_sensitivity_message);
        sen = findViewById(R.id.camera_motion_sensitivity_sen);
        motionSB = findViewById(R.id.camera_motion_detection_on_sb);
        // Without device info the motion switch keeps its layout default, and no sensitivity state
        // is loaded.
        if (mDeviceInfo != null) {
            motionOn = mDeviceInfo.getPirState() != 0;
            motionSB.setChecked(motionOn);
            //灵敏度
            mProgress = mDeviceInfo.getPirSen();
            // A stored -1 becomes 1. In preset mode setMotionIb(1) then selects the 50 button, and
            // in slider mode the thumb sits at 1.
            mProgress = mProgress == -1 ? 1 : mProgress;
            if (isMotionScroll) seekBar.setProgress(resetProgress(mProgress));
            else setMotionIb(mProgress);
            //灵敏度界面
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

        //移动侦测监听
        motionSB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppLog.log("isChecked---->" + isChecked);
                // Calls to setChecked from the revert paths land here with isChecked equal to
                // motionOn. Returning stops them from queuing another 309.
                if (motionOn == isChecked) {
                    AppLog.log("相同操作, 不处理");
                    return;
                }
                // Turning detection off needs confirmation. Cancel sets the switch back to true,
                // which equals motionOn, so no command is sent.
                if (!isChecked) {
                    CircleDialog.Builder builder = IosDialog.showTitleAndMessage(
                            getString(R.string.dialog_turn_off_motion_detection),
                            getString(R.string.dialog_turn_off_motion_detection_message));
                    builder.setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The switch stays disabled until a reply or error handler enables it
                            // again, which blocks a second toggle while one is in flight.
                            motionSB.setEnabled(false);
                            AppLog.log("发送 关闭 camera on");
                            sendCommand(309);
                        }
                    }).setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            motionSB.setChecked(true);
                        }
                    });
                    builder.show(CameraMotionActivity.this.getSupportFragmentManager());
                } else {
                    AppLog.log("发送 打开camera on");
                    motionSB.setEnabled(false);
                    sendCommand(309);
                }
            }
        });
        //seekBar监听
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows the thumb on every change, including setProgress calls made
                // from code.
                setTextX(seekBar, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The command is queued only when the drag ends, so one drag sends a single 310
                // with the final progress.
                sendCommand(310);
            }
        });
        if (isMotionScroll)
            seekBar.post(new Runnable() {
                @Override
                public void run() {
                    setTextX(seekBar, mProgress);
                }
            });

    }

    private void initRadarLayout() {
        mRadarCl = findViewById(R.id.camera_motion_radar_sensitivity_cl);
        mRadarRl = findViewById(R.id.camera_radar_detection_switch_rl);
        mRadarSb = findViewById(R.id.camera_radar_detection_on_sb);
        mRadarEt = findViewById(R.id.camera_motion_radar_sensitivity_setting_et);
        mRadarSetUpTv = findViewById(R.id.camera_motion_radar_sensitivity_setting_tv);
        int cameraType = mDeviceInfo.getCameraType();
        AppLog.log("cameraType = " + cameraType);
        // Only camera types 3 and 4 show the radar section. For them the sensitivity area starts
        // visible only if the stored radar status is non-zero.
        if (cameraType == 3 || cameraType == 4) {
            mRadarCl.setVisibility(View.VISIBLE);
            mRadarRl.setVisibility(View.VISIBLE);
            boolean radarOn = mDeviceInfo.getRadarStatus() != 0;
            mRadarSb.setChecked(radarOn);
            mRadarCl.setVisibility(radarOn ? View.VISIBLE : View.GONE);
            int radarSenValue = mDeviceInfo.getRadarSen();
            radarSenValue = radarSenValue < 0 ? 0 : radarSenValue;
            mRadarEt.setHint(String.valueOf(radarSenValue));
            mRadarEt.setText(String.valueOf(radarSenValue));
            AppLog.log("radarStatus = " + mDeviceInfo.getRadarStatus() + ", radarSen = " + mDeviceInfo.getRadarSen());

            mRadarSb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled until the 126 reply or an error handler enables it again. sendCmd
                    // reads the switch state when the command is sent.
                    mRadarSb.setEnabled(false);
                    sendCommand(126);
                }
            });
            mRadarSetUpTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String value = mRadarEt.getText().toString().trim();
                    String curValue = String.valueOf(mDeviceInfo.getRadarSen());
                    // Sends only when the field is non-empty and differs from the stored value.
                    // For example, with 30 stored, typing "45" sends, while "30" or an empty field
                    // shows the hint dialog.
                    if (!TextUtils.isEmpty(value) && !value.equals(curValue)) {
                        mRadarSetUpTv.setEnabled(false);
                        sendCommand(126);
                        return;
                    }
                    if (null == dialog) {
                        dialog = IosDialog.showTitleAndMessage(
                                getResources().getString(R.string.dialog_hint),
                                getResources().getString(R.string.camera_radar_sensitivity_please_input_on))
                                .setPositive(getString(R.string.dialog_ok), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog1) {
                                        // Clearing the reference on dismiss lets a later tap show
                                        // the hint again.
                                        dialog = null;
                                    }
                                }).show(getSupportFragmentManager());
                    }

                }
            });
        } else {
            mRadarCl.setVisibility(View.GONE);
            mRadarRl.setVisibility(View.GONE);
        }
    }

    /**
     * Synchronized like connectDevice, so hiding the loading dialog and stopping the connection
     * cannot interleave with starting one.
     */
    private synchronized void closeP2P() {
        LoadingDialog.dismissDialog();
        P2PStreamCall.getInstance().stopConnect();
    }

    /**
     * 连接设备
     */
    private synchronized void connectDevice() {
        // The loading dialog stays up until closeP2P, which each reply and error handler calls.
        LoadingDialog.showDialog(this, false);
        // Connecting runs on the thread pool to keep the UI thread free. This screen learns the
        // outcome only through the events handled in onEventBusMsg.
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                P2PStreamCall.getInstance().connectDevice(mDeviceInfo);
            }
        });
    }

    /**
     * dp转像素px
     *
     * @param context 上下文
     * @param dpValue dp
     * @return 像素
     */
    public int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Scales by display density and adds 0.5 to round. At density 2.0, 15dp gives 30.5, which
        // truncates to 30.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 移动灵敏度
     *
     * @param sb       灵敏度滑块
     * @param progress 灵敏度的值
     */
    private void setTextX(SeekBar sb, int progress) {
        sen.setText(String.valueOf(progress));
        //该方法获得该view的像素
        float textWidth = sen.getWidth();
        //表示seekbar最左边的位置
        float left = sb.getLeft();
        //表示seekbar最长的长度
        float max = Math.abs(sb.getMax());
        // Treats the track as inset 15dp from each side of the seek bar, so the label spans only
        // the usable width.
        float padding = dip2px(this, 15);
        float w = sb.getWidth();
        float realWidth = w - padding * 2;
        // Centres the label over the thumb. With left 0, width 600, padding 30, max 100, progress
        // 50 and a 40px label, realWidth is 540 and x = 0 - 20 + 30 + 270 = 280.
        float x = left - textWidth / 2f + padding
                + realWidth / max * progress;
        sen.setX(x);
    }


    @Override
    protected int initLayout() {
        return R.layout.activity_camera_motion;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.motion_50_ib:
                // A tap on the preset that is both selected and already stored does nothing.
                // Otherwise the button is selected first, and sendCmd later reads it through
                // getMotionValue.
                if (mMotion50Ib.isSelected() && mDeviceInfo.getPirSen() == 50) return;
                setMotionIb(50);
                sendCommand(310);
                break;
            case R.id.motion_60_ib:
                if (mMotion60Ib.isSelected() && mDeviceInfo.getPirSen() == 60) return;
                setMotionIb(60);
                sendCommand(310);
                break;
            case R.id.motion_70_ib:
                if (mMotion70Ib.isSelected() && mDeviceInfo.getPirSen() == 70) return;
                setMotionIb(70);
                sendCommand(310);
                break;
            case R.id.motion_80_ib:
                if (mMotion80Ib.isSelected() && mDeviceInfo.getPirSen() == 80) return;
                setMotionIb(80);
                sendCommand(310);
                break;
            case R.id.motion_85_ib:
                if (mMotion85Ib.isSelected() && mDeviceInfo.getPirSen() == 85) return;
                setMotionIb(85);
                sendCommand(310);
                break;
            case R.id.motion_90_ib:
                if (mMotion90Ib.isSelected() && mDeviceInfo.getPirSen() == 90) return;
                setMotionIb(90);
                sendCommand(310);
                break;
            case R.id.motion_95_ib:
                if (mMotion95Ib.isSelected() && mDeviceInfo.getPirSen() == 95) return;
                setMotionIb(95);
                sendCommand(310);
                break;
        }
    }

    /**
     * Every call queues one id and starts another connection, even if one is already pending. The
     * first "bus_send_cmd" then sends the whole queue.
     */
    private void sendCommand(int cmd) {
        cmdList.add(cmd);
        connectDevice();
    }

    /**
     * Rounds up to the nearest preset at or above the value: up to 50 gives 50, 51–60 gives 60,
     * 61–70 gives 70, 71–80 gives 80, 81–85 gives 85, 86–90 gives 90, and anything higher gives
     * 95. For example, 72 selects the 80 button, and every branch deselects the other six.
     */
    private void setMotionIb(int pirSen) {
        if (pirSen <= 50) {
            mMotion50Ib.setSelected(true);
            mMotion60Ib.setSelected(false);
            mMotion70Ib.setSelected(false);
            mMotion80Ib.setSelected(false);
            mMotion85Ib.setSelected(false);
            mMotion90Ib.setSelected(false);
            mMotion95Ib.setSelected(false);
        } else if (pirSen <= 60) {
            mMotion50Ib.setSelected(false);
            mMotion60Ib.setSelected(true);
            mMotion70Ib.setSelected(false);
            mMotion80Ib.setSelected(false);
            mMotion85Ib.setSelected(false);
            mMotion90Ib.setSelected(false);
            mMotion95Ib.setSelected(false);
        } else if (pirSen <= 70) {
            mMotion50Ib.setSelected(false);
            mMotion60Ib.setSelected(false);
            mMotion70Ib.setSelected(true);
            mMotion80Ib.setSelected(false);
            mMotion85Ib.setSelected(false);
            mMotion90Ib.setSelected(false);
            mMotion95Ib.setSelected(false);
        } else if (pirSen <= 80) {
            mMotion50Ib.setSelected(false);
            mMotion60Ib.setSelected(false);
            mMotion80Ib.setSelected(true);
            mMotion70Ib.setSelected(false);
            mMotion85Ib.setSelected(false);
            mMotion90Ib.setSelected(false);
            mMotion95Ib.setSelected(false);
        } else if (pirSen <= 85) {
            mMotion50Ib.setSelected(false);
            mMotion60Ib.setSelected(false);
            mMotion85Ib.setSelected(true);
            mMotion80Ib.setSelected(false);
            mMotion70Ib.setSelected(false);
            mMotion90Ib.setSelected(false);
            mMotion95Ib.setSelected(false);
        } else if (pirSen <= 90) {
            mMotion50Ib.setSelected(false);
            mMotion60Ib.setSelected(false);
            mMotion90Ib.setSelected(true);
            mMotion85Ib.setSelected(false);
            mMotion80Ib.setSelected(false);
            mMotion70Ib.setSelected(false);
            mMotion95Ib.setSelected(false);
        } else {
            mMotion50Ib.setSelected(false);
            mMotion60Ib.setSelected(false);
            mMotion95Ib.setSelected(true);
            mMotion90Ib.setSelected(false);
            mMotion85Ib.setSelected(false);
            mMotion80Ib.setSelected(false);
            mMotion70Ib.setSelected(false);
        }
    }

    private int getMotionValue() {
        AppLog.log(mMotion50Ib.isSelected() + ":mMotion50Ib");
        AppLog.log(mMotion70Ib.isSelected() + ":mMotion70Ib");
        // Returns the first selected preset in ascending order, or 70 when none is selected.
        if (mMotion50Ib.isSelected()) return 50;
        else if (mMotion60Ib.isSelected()) return 60;
        else if (mMotion70Ib.isSelected()) return 70;
        else if (mMotion80Ib.isSelected()) return 80;
        else if (mMotion85Ib.isSelected()) return 85;
        else if (mMotion90Ib.isSelected()) return 90;
        else if (mMotion95Ib.isSelected()) return 95;
        else return 70;
    }

    private int resetProgress(int progress) {
        // Caps values above 95 at 95, so a stored 100 shows as 95. Lower values, including
        // negatives, pass through unchanged.
        if (progress > 95) return 95;
        return progress;
    }
}
