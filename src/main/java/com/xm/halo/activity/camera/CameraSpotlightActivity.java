/*
 * Lets the user set a camera's spotlight brightness with a seek bar, keeping a numeric label
 * centred over the thumb. Releasing the thumb shows the loading dialog and opens a P2P connection
 * on a pool thread. sendCmd then sends the bar's value, and setSpotlightResult or one of the two
 * error handlers closes the connection. The progress field keeps the last value the device
 * confirmed: a failed or refused change snaps the bar back to it, and a success saves the new
 * value in the device record. BusUtils registration spans onResume to onStop, and onStop also
 * closes any open connection.
 */
package com.xm.halo.activity.camera;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.blankj.utilcode.util.BusUtils;
import com.mylhyl.circledialog.CircleDialog;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.halo.R;
import com.xm.halo.activity.BaseActivity;
import com.xm.halo.activity.device.DeviceInfoActivity;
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

public class CameraSpotlightActivity extends BaseActivity {


    /**
     * Loaded by the "device_sn" extra; when no record matches it is null and the bar keeps its
     * layout default.
     */
    private DeviceInfo mDeviceInfo;
    private CommonTitleBar titleBar;
    private SeekBar seekBar;
    private TextView sen, senMessage;

    private LinearLayout sensitivityLL;

    /**
     * Last brightness the device confirmed or that was loaded from storage; used to undo the bar
     * after an error or a refused change.
     */
    private int progress;

    private CmdList<Integer> cmdList = new CmdList<>();

    @Override
    protected int initLayout() {
        return R.layout.activity_camera_spotlight;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        String DEVIC_SN = getIntent().getStringExtra("device_sn");
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(DEVIC_SN);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusUtils.register(this);
        setTextX(seekBar, seekBar.getProgress());
    }

    @Override
    public void onStop() {
        super.onStop();
        BusUtils.unregister(this);
        closeP2P();
    }

    public void p2pErrorConnect(String code) {

        LogPrint.print_s("p2pErrorConnect--->" + code);
        // A code that is not a decimal integer throws NumberFormatException here, so the warning,
        // the revert and the close below do not run.
        int c = Integer.valueOf(code);
        SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(c));
        // The change never reached the device, so the bar returns to the confirmed value.
        seekBar.setProgress(progress);
        closeP2P();
    }

    public void p2pErrorMessage(String jsonString) {
        LogPrint.print_s("p2pErrorMessage ------> " + jsonString);
        seekBar.setProgress(progress);
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            int errno = jsonObject.getInt("errno");
            // For errno 9999 a dialog offers to open DeviceInfoActivity for this device or to
            // leave; the error snackbar below is shown in either case.
            if (errno == 9999) {
                CircleDialog.Builder builder = IosDialog.showTitleAndMessage(getString(R.string.dialog_hint),
                        getString(R.string.xmp2p_errtype_nosupport));
                builder.setPositive(getString(R.string.gateway_version_check_firmware), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(CameraSpotlightActivity.this, DeviceInfoActivity.class);
                                intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
                                startActivity(intent);
                                finish();
                            }
                        })
                        .setNegative(getString(R.string.dialog_exit), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        });
                builder.show(getSupportFragmentManager());
            }
            SnackBarUtils.topErrorMessage(this, titleBar, ResultCode.getP2PCodeMessage(errno));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    public void setSpotlightResult(String jsonString) {

        LogPrint.print_s(jsonString);
        try {

            JSONObject jsonObject = new JSONObject(jsonString);
            String result = jsonObject.getString("result");
            // Only an exact "ok" saves the value. A reply with no "result" key throws
            // JSONException, which skips both the save and the revert.
            if (result.equals("ok")) {
                mDeviceInfo.setSpotlightBri(seekBar.getProgress());
                progress = seekBar.getProgress();
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
            } else {
                seekBar.setProgress(progress);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    public void sendCmd() {
        LogPrint.print_s("发送命令");
        // Reads the bar rather than the progress field, so the field still holds the old value in
        // case the reply requires a revert.
        P2PStreamCall.getInstanceP2P().setSpotlight(1, seekBar.getProgress());
    }


    private void initView() {

        titleBar = findViewById(R.id.camera_motion_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                // 2: left (back) button
                if (action == 2) {
                    finish();
                }
            }
        });
        seekBar = findViewById(R.id.camera_motion_sensitivity_seek);
        senMessage = findViewById(R.id.camera_motion_sensitivity_message);
        sen = findViewById(R.id.camera_motion_sensitivity_sen);
        sensitivityLL = findViewById(R.id.camera_motion_sensitivity_ll);

        // A stored brightness of -1 means nothing has been saved yet, and the bar shows 100.
        if (null != mDeviceInfo) {
            progress = mDeviceInfo.getSpotlightBri();
            if (progress == -1) {
                progress = 100;
            }
            seekBar.setProgress(progress);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The progress and seekBar used here are the listener's parameters, not the
                // fields, so dragging moves the label without changing the confirmed value.
                setTextX(seekBar, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A device update starts only when the thumb is released, so one drag sends one
                // command instead of one per step.
                connectDevice();
            }
        });
        // Deferred until after layout, because the widths that setTextX reads are zero before
        // then.
        seekBar.post(new Runnable() {
            @Override
            public void run() {
                setTextX(seekBar, progress);
            }
        });
    }

    /**
     * Synchronized on the activity, like connectDevice. It also dismisses the loading dialog that
     * connectDevice showed.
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
                P2PStreamCall.getInstance().connectDevice(mDeviceInfo);
            }
        });
    }

    public int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel: 15dp at density 1.5 gives 22.5 +
        // 0.5 = 23.
        return (int) (dpValue * scale + 0.5f);
    }

    private void setTextX(SeekBar seekBar, int progress) {

        sen.setText(String.valueOf(progress));
        float x = sen.getWidth();
        float w = seekBar.getLeft();
        // Treats 40 as the lowest progress: the label spans max minus 40 steps, and at progress 40
        // the label is centred at the start of the track.
        float wi = Math.abs(seekBar.getMax() - 40);
        float dp = dip2px(CameraSpotlightActivity.this, 15);
        // Example with max 100, density 2 (30px padding), bar left 0, bar width 600, label width
        // 40 and progress 70: one step is (600 - 60) / 60 = 9, so x = 0 - 20 + 30 + 9 * 30 = 280.
        x = w - x / 2 + dp + ((seekBar.getWidth() - dp * 2) / wi) * (progress - 40);
        sen.setX(x);
    }
}
