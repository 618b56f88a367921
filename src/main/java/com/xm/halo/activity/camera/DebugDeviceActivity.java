/*
 * Debug screen for one camera, whose serial comes from the intent's "device_sn" extra. Two of the
 * switches only store local flags: one saves a connect-info flag, and the other saves this
 * camera's serial as a global wake target. The motion switch and the log button each queue a
 * command code in cmdList and start a connection on a pool thread. sendCmd then sends the queued
 * codes in order. The result methods debugMode and uploadDeviceLog and the two error methods close
 * the connection and dismiss the loading dialog; for the motion switch they also commit or revert
 * its state and re-enable it.
 */
package com.xm.halo.activity.camera;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.blankj.utilcode.util.BusUtils;
import com.kyleduo.switchbutton.SwitchButton;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.halo.R;
import com.xm.halo.activity.BaseActivity;
import com.xm.halo.common.Constants;
import com.xm.halo.common.P2PStreamCall;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.utils.CmdList;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.ResultCode;
import com.xm.halo.utils.SnackBarUtils;
import com.xm.halo.utils.ThreadPoolUtils;
import com.xm.halo.utils.cache.MMKVUtils;
import com.xm.halo.views.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 摄像机debug界面
 */
public class DebugDeviceActivity extends BaseActivity {

    private CommonTitleBar titleBar;

    private SwitchButton motionSB, p2pSB, wakeSB;
    /**
     * Last debug-mode state the device confirmed, or the stored value at start. The motion switch
     * is compared against it to tell a user change from a revert, and is put back to it on
     * failure.
     */
    private boolean motionOn;

    private DeviceInfo mDeviceInfo;
    /**
     * Queue of pending command codes: listeners append, and sendCmd sends from the head, so codes
     * go out in the order they were added.
     */
    private CmdList<Integer> cmdList = new CmdList<Integer>();

    @Override
    protected int initLayout() {
        return R.layout.activity_camera_debug;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView dereferences the record looked up here, so the "device_sn" extra must match a
        // stored device.
        String sn = getIntent().getStringExtra("device_sn");
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(sn);
        initView();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registered only between onResume and onStop; onStop also tears down any open connection
        // through closeP2P.
        BusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        BusUtils.unregister(this);
        closeP2P();
    }


    public void p2pErrorConnect(String strResult) {
        LogPrint.print_s("p2pErrorConnect--->" + strResult);
        // Integer.valueOf throws NumberFormatException for a non-numeric string, which skips the
        // rest of this handler.
        int connectType = Integer.valueOf(strResult);
        SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(connectType));
        closeP2P();
        // Reverting to motionOn does not queue another command, because the switch listener
        // ignores a change that matches motionOn.
        if (motionOn != motionSB.isChecked()) {
            motionSB.setChecked(motionOn);
        }
        motionSB.setEnabled(true);
    }


    public void p2pErrorMessage(String strResult) {
        LogPrint.print_s("p2pErrorMessage ------> " + strResult);
        try {
            JSONObject jsonObject = new JSONObject(strResult);
            // A missing or non-integer errno jumps to the catch, so no message is shown, but the
            // connection is still closed and the switch restored.
            int errno = jsonObject.getInt("errno");
            SnackBarUtils.topErrorMessage(this, titleBar, ResultCode.getP2PCodeMessage(errno));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
        if (motionOn != motionSB.isChecked()) {
            motionSB.setChecked(motionOn);
        }
        motionSB.setEnabled(true);
    }

    public void debugMode(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            String Result = jsonObject.getString("result");
            // Any result other than "ok" leaves motionOn and the stored value unchanged and puts
            // the switch back. A missing "result" key lands in the catch, and the switch is still
            // re-enabled and the connection closed.
            if (Result.equals("ok")) {
                Toast.makeText(DebugDeviceActivity.this, "操作成功", Toast.LENGTH_SHORT).show();
                // Stored under the device serial, the same key initView reads at start, so the
                // confirmed state survives leaving the screen.
                MMKVUtils.getDebugValue().encode(mDeviceInfo.getDeviceSn(), motionSB.isChecked());
                motionOn = motionSB.isChecked();
                motionSB.setChecked(motionSB.isChecked());
            } else if (motionOn != motionSB.isChecked()) {
                motionSB.setChecked(motionOn);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        motionSB.setEnabled(true);
        closeP2P();
    }

    public void uploadDeviceLog(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            String Result = jsonObject.getString("result");
            if (Result.equals("ok")) {
                Toast.makeText(DebugDeviceActivity.this, "操作成功", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Closed whatever the result, including unparsable JSON; a result other than "ok" shows
        // nothing.
        closeP2P();
    }


    public void sendCmd() {
        LogPrint.print_s("发送命令");
        // Drains the whole queue in one call; codes other than the two handled are dropped without
        // sending anything.
        while (cmdList.size() > 0) {
            int cmd = cmdList.get(0);
            switch (cmd) {
                // upload device log
                case 2000:
                    P2PStreamCall.getInstanceP2P().uploadDeviceLog(0);
                    break;
                // debug mode
                case 2002:
                    try {
                        // Blocks the calling thread for two seconds before the debug-mode command
                        // goes out.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Sends the switch's current position, not motionOn: checked gives 1,
                    // unchecked gives 0.
                    int debug_mode = 0;
                    if (motionSB.isChecked()) {
                        debug_mode = 1;
                    }
                    P2PStreamCall.getInstanceP2P().debugMode(0, debug_mode);
                    break;
            }
            // The head is removed only after its send call returns, so it stays queued while it is
            // being sent.
            cmdList.remove(0);
        }
    }

    private void initView() {
        titleBar = findViewById(R.id.camera_motion_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                // left button
                if (action == 2) {
                    finish();
                }
            }
        });

        motionSB = findViewById(R.id.camera_motion_detection_on_sb);
        p2pSB = findViewById(R.id.camera_connect_info_on_sb);
        wakeSB = findViewById(R.id.camera_connect_wake_on_sb);

        // Per-device value keyed by serial; the other two switches use fixed keys shared by all
        // devices.
        boolean motionb = MMKVUtils.getDebugValue().getBoolean(mDeviceInfo.getDeviceSn(), false);
        boolean info = MMKVUtils.getDebugValue().getBoolean("p2p_info_connect", false);
        String wake = MMKVUtils.getDebugValue().getString("p2p_wake_connect", null);
        if (wake == null) {
            wakeSB.setChecked(false);
        } else {
            // The global serial is set even when the stored serial belongs to another device, and
            // then this switch shows off. Example: stored "A" while viewing "B" gives
            // TEST_camera_sn "A" and an unchecked switch.
            Constants.TEST_camera_sn = wake;
            wakeSB.setChecked(wake.equals(mDeviceInfo.getDeviceSn()));
        }

        // Turning on overwrites any other device's stored serial, since only one is kept; turning
        // off clears it whichever device set it.
        wakeSB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Constants.TEST_camera_sn = mDeviceInfo.getDeviceSn();
                    MMKVUtils.getDebugValue().encode("p2p_wake_connect", mDeviceInfo.getDeviceSn());
                } else {
                    MMKVUtils.getDebugValue().remove("p2p_wake_connect");
                    Constants.TEST_camera_sn = null;
                }
            }
        });
        // Initial states are set before the listeners are attached, so opening the screen writes
        // nothing and sends no command.
        p2pSB.setChecked(info);
        motionOn = motionb;
        motionSB.setChecked(motionOn);
        p2pSB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MMKVUtils.getDebugValue().encode("p2p_info_connect", isChecked);
            }
        });
        motionSB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogPrint.print_s("isChecked---->" + isChecked);
                // A value equal to motionOn comes from a revert or confirmation in the result
                // handlers, so it must not send again.
                if (motionOn == isChecked) {
                    LogPrint.print_s("相同操作, 不处理");
                } else {
                    // Both branches queue the same code; the on/off direction is read from the
                    // switch later in sendCmd. The switch stays disabled until debugMode or an
                    // error handler re-enables it, so the user can't toggle again mid-request.
                    if (!isChecked) {
                        motionSB.setEnabled(false);
                        LogPrint.print_s("发送 关闭 ");
                        cmdList.add(2002);
                        connectDevice();
                    } else {
                        LogPrint.print_s("发送 打开");
                        motionSB.setEnabled(false);
                        cmdList.add(2002);
                        connectDevice();
                    }
                }
            }
        });
    }

    public void onLoadLog(View view) {
        // Queues the log upload and opens a connection; another tap while a request is pending
        // adds a second entry to the same queue.
        cmdList.add(2000);
        connectDevice();
    }

    /**
     * Synchronized on the activity together with connectDevice; the lock covers only queuing the
     * connect task, not the connection itself.
     */
    private synchronized void closeP2P() {
        LoadingDialog.dismissDialog();
        P2PStreamCall.getInstance().stopConnect();
    }

    private synchronized void connectDevice() {
        LoadingDialog.showDialog(this, false);
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread; connectDevice returns as soon as the task is queued.
                P2PStreamCall.getInstance().connectDevice(mDeviceInfo);
            }
        });
    }

}
