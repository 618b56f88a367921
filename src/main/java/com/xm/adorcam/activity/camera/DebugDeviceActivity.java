/*
 * Debug screen for one stored device, found through the "device_sn" extra, with three switches
 * whose states are kept in the MMKV debug store. The motion switch and the log button each queue a
 * command code (2002 or 2000) into cmdList and open a P2P connection on the thread pool. When the
 * bus delivers bus_send_cmd, sendCmd drains the queue over P2P, and the reply event with the same
 * code, or an error event, ends in closeP2P. motionOn holds the last confirmed motion state, so a
 * failure can put the switch back. Bus events are received only between onResume and onStop.
 */
package com.xm.adorcam.activity.camera;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.kyleduo.switchbutton.SwitchButton;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.common.Constants;
import com.xm.adorcam.common.P2PStreamCall;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.CmdList;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.ResultCode;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.ThreadPoolUtils;
import com.xm.adorcam.utils.cache.MMKVUtils;
import com.xm.adorcam.views.LoadingDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class DebugDeviceActivity extends BaseActivity {

    private CommonTitleBar titleBar;
    private SwitchButton motionSB, p2pSB, wakeSB;
    /**
     * Last motion state the device confirmed, or the stored one at start; comparing it with the
     * switch tells a user toggle from a change made in code.
     */
    private boolean motionOn;
    /**
     * FIFO of command codes waiting for the P2P link; codes are added before connectDevice and
     * drained by sendCmd once bus_send_cmd arrives.
     */
    private CmdList<Integer> cmdList = new CmdList<>();
    private DeviceInfo mDeviceInfo;

    @Override
    protected int initLayout() {
        return R.layout.activity_camera_debug;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before initView, which reads the device serial from mDeviceInfo at once.
        String deviceSn = getIntent().getStringExtra("device_sn");
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(deviceSn);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The isRegistered check avoids a second register, which EventBus rejects, when onResume
        // runs again without an onStop in between.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Leaving the screen also drops the P2P link and the loading dialog, because replies can
        // no longer reach this unregistered subscriber.
        closeP2P();
    }

    /**
     * Runs on the main thread, so handlers may touch views; any exception they throw, such as from
     * a null tag, is caught and printed here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(ABusBase aBusBase) {
        try {
            switch (aBusBase.getType()) {
                case "bus_error_connect": // 错误
                    p2pErrorConnect(aBusBase.getTag().toString());
                    break;
                case "bus_error_message":
                    p2pErrorMessage(aBusBase.getTag().toString());
                    break;
                case "bus_send_cmd": // 发送命令
                    sendCmd();
                    break;
                // Reply codes match the queued command codes: 2002 answers the motion command and
                // 2000 the log upload.
                case "2002":
                    debugMode(aBusBase.getTag().toString());
                    break;
                case "2000":
                    uploadDeviceLog(aBusBase.getTag().toString());

                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 错误连接
     *
     * @param errorCode
     */
    public void p2pErrorConnect(String errorCode) {
        AppLog.log("p2pErrorConnect--->" + errorCode);
        // A non-numeric errorCode throws here, so the steps below run only for numeric codes.
        int type = Integer.valueOf(errorCode);
        SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(type));
        closeP2P();
        // Setting the switch back fires its listener, but motionOn then equals the new state, so
        // the listener queues nothing.
        if (motionOn != motionSB.isChecked()){
            motionSB.setChecked(motionOn);
        }
        // Undoes the setEnabled(false) done when the toggle was sent.
        motionSB.setEnabled(true);

    }

    public void p2pErrorMessage(String message) {
        AppLog.log("p2pErrorMessage ------> " + message);
        try {
            // The tag is JSON with an integer errno; if parsing fails, only the snackbar is
            // skipped, and the link is still closed and the switch restored.
            JSONObject object = new JSONObject(message);
            int errno = object.getInt("errno");
            SnackBarUtils.topErrorMessage(this, titleBar, ResultCode.getP2PCodeMessage(errno));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
        if (motionOn != motionSB.isChecked()){
            motionSB.setChecked(motionOn);
        }
        motionSB.setEnabled(true);


    }

    public void debugMode(String reply) {
        try {
            JSONObject object = new JSONObject(reply);
            String result = object.getString("result");
            // Only "ok" commits the new state: it is stored under this device's serial, which
            // initView reads next time, and copied to motionOn; any other result reverts the
            // switch.
            if (result.equals("ok")) {
                Toast.makeText(this, "操作成功", Toast.LENGTH_SHORT).show();
                MMKVUtils.getDebugValue().encode(mDeviceInfo.getDeviceSn(), motionSB.isChecked());
                motionOn = motionSB.isChecked();
                motionSB.setChecked(motionSB.isChecked());
            } else if (motionOn != motionSB.isChecked()) {
                motionSB.setChecked(motionOn);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Re-enabled and disconnected after every reply, even one whose JSON can't be parsed.
        motionSB.setEnabled(true);
        closeP2P();
    }

    public void uploadDeviceLog(String reply) {
        try {
            JSONObject object = new JSONObject(reply);
            String result = object.getString("result");
            // Success is only announced; a result other than "ok" shows nothing, and the link is
            // closed either way.
            if (result.equals("ok")) {
                Toast.makeText(this, "操作成功", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    /**
     * 执行命令
     */
    public void sendCmd() {
        AppLog.log("发送命令");
        // Drains head first, and each code is sent once and removed; codes other than 2002 and
        // 2000 are just dropped.
        while (cmdList.size() > 0) {
            int cmd = cmdList.get(0);
            switch (cmd) {
                case 2002:
                    // Sends the switch position as 1 for on and 0 for off, after a 2 s pause on
                    // the thread pool, so the main thread that delivers bus_send_cmd goes on.
                    int isStart = motionSB.isChecked() ? 1 : 0;
                    ThreadPoolUtils.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            P2PStreamCall.getInstanceP2P().debugMode(0, isStart);
                        }
                    });
                    break;
                case 2000:
                    P2PStreamCall.getInstanceP2P().uploadDeviceLog(0);
                    break;
            }
            cmdList.remove(0);
        }
    }

    private void initView() {
        titleBar = findViewById(R.id.camera_motion_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    finish();
                }
            }
        });
        motionSB = findViewById(R.id.camera_motion_detection_on_sb);
        p2pSB = findViewById(R.id.camera_connect_info_on_sb);
        wakeSB = findViewById(R.id.camera_connect_wake_on_sb);
        // Motion state is keyed by device serial, so each device keeps its own; the P2P info flag
        // is one global key.
        boolean isMotionOn = MMKVUtils.getDebugValue().getBoolean(mDeviceInfo.getDeviceSn(), false);
        boolean isP2pInfoOn = MMKVUtils.getDebugValue().getBoolean("p2p_info_connect", false);
        // The wake key holds at most one serial; this switch is on only when that serial is this
        // device, and any stored serial is also copied into Constants.TEST_camera_sn.
        String sn = MMKVUtils.getDebugValue().getString("p2p_wake_connect", null);
        if (sn == null) {
            wakeSB.setChecked(false);
        } else {
            Constants.TEST_camera_sn = sn;
            wakeSB.setChecked(sn.equals(mDeviceInfo.getDeviceSn()));
        }
        // The setChecked calls above run before any listener is attached, so they write nothing
        // back to the store.
        wakeSB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turning on overwrites the single stored serial, so another device's screen will
                // then show its wake switch off; turning off clears both the key and the constant.
                if (b) {
                    Constants.TEST_camera_sn = mDeviceInfo.getDeviceSn();
                    MMKVUtils.getDebugValue().encode("p2p_wake_connect", mDeviceInfo.getDeviceSn());
                } else {
                    MMKVUtils.getDebugValue().remove("p2p_wake_connect");
                    Constants.TEST_camera_sn = null;

                }
            }
        });
        p2pSB.setChecked(isP2pInfoOn);
        motionOn = isMotionOn;
        motionSB.setChecked(isMotionOn);
        p2pSB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                MMKVUtils.getDebugValue().encode("p2p_info_connect", b);
            }
        });
        motionSB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                AppLog.log("isChecked---->" + b);
                // Equal values mean the change came from a revert or commit in code, not from the
                // user, so nothing is sent.
                if (motionOn == b) {
                    AppLog.log("相同操作, 不处理");
                } else {
                    if (!b) {
                        // Both branches queue the same 2002, and sendCmd reads the switch at send
                        // time for the on or off value; the switch stays disabled until a reply or
                        // error handler enables it again.
                        motionSB.setEnabled(false);
                        AppLog.log("发送 关闭 ");
                        cmdList.add(2002);
                        connectDevice();
                    } else {
                        AppLog.log("发送 打开");
                        motionSB.setEnabled(false);
                        cmdList.add(2002);
                        connectDevice();
                    }
                }
            }
        });
    }

    /**
     * 上传日志
     *
     * @param view
     */
    public void onLoadLog(View view) {
        // Queues the upload; it goes out when bus_send_cmd arrives, and the 2000 reply closes the
        // link.
        cmdList.add(2000);
        connectDevice();
    }

    /**
     * Common final step of every reply handler, every error handler and onStop.
     */
    private synchronized void closeP2P() {
        LoadingDialog.dismissDialog();
        P2PStreamCall.getInstance().stopConnect();
    }

    /**
     * The connect call runs on the thread pool so the main thread stays free; nothing is returned
     * here, and the screen moves on only when bus events arrive.
     */
    private synchronized void connectDevice() {
        LoadingDialog.showDialog(this, false);
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                P2PStreamCall.getInstance().connectDevice(mDeviceInfo);
            }
        });
    }
}
