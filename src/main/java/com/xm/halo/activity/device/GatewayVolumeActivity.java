/*
 * Lets the user set a device's alarm speaker volume with a seek bar whose value label follows the
 * thumb. Releasing the bar puts key 21 in cmdMap and starts a background P2P connect behind a
 * loading dialog. sendCmd sends the bar's current value and records it in sentVolume, and
 * setCameraAlarmVolume handles the reply, saving an accepted value to the local database. progress
 * holds the last accepted volume, and both error handlers snap the bar back to it and clear
 * cmdMap. Bus registration spans onStart to onStop, and onStop also closes the connection.
 */
package com.xm.halo.activity.device;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.blankj.utilcode.util.BusUtils;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.halo.R;
import com.xm.halo.activity.BaseActivity;
import com.xm.halo.common.P2PStreamCall;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.ResultCode;
import com.xm.halo.utils.SnackBarUtils;
import com.xm.halo.utils.ThreadPoolUtils;
import com.xm.halo.views.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音量设置
 */
public class GatewayVolumeActivity extends BaseActivity {

    private DeviceInfo mDeviceInfo;
    private CommonTitleBar titleBar;
    private SeekBar seekBar;
    private TextView volumeTV;
    /**
     * Last accepted volume: 50 when there is no device record, otherwise the stored value, with
     * anything at or below 0 shown as 20.
     */
    private int progress = 50;
    /**
     * Volume carried by the most recent send.
     */
    private volatile int sentVolume = -1;

    @Override
    protected int initLayout() {
        return R.layout.activity_gateway_volume;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String deviceSn = getIntent().getStringExtra("device_sn");
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(deviceSn);
        // initView runs once here rather than on resume, so the bar keeps its position across
        // pause and resume.
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 注册广播
        BusUtils.register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        BusUtils.unregister(this);
        closeP2P();
    }

    public void p2pErrorConnect(String msg) {
        LogPrint.print_s("p2pErrorConnect--->" + msg);
        int code = Integer.valueOf(msg);
        // 横幅提示
        SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(code));
        closeP2P();
        // Returns the bar to the last accepted volume, and clearing cmdMap stops the failed send
        // from being retried.
        seekBar.setProgress(progress);
        cmdMap.clear();
    }

    /**
     * 接收到错误码
     */
    public void p2pErrorMessage(String msg) {
        LogPrint.print_s("p2pErrorMessage ------> " + msg);
        try {
            JSONObject jsonObject = new JSONObject(msg);
            int code = jsonObject.getInt("errno");
            // 横幅提示
            SnackBarUtils.topErrorMessage(this, titleBar, ResultCode.getP2PCodeMessage(code));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
        seekBar.setProgress(progress);
        cmdMap.clear();
    }

    /**
     * 发送命令
     */
    public void sendCmd() {
        LogPrint.print_s("发送命令");
        // Only entries whose value is 21 send anything; the 500 ms pause blocks the calling thread
        // before the bar is read, so the value sent is where the bar sits after the wait.
        for (Integer key : cmdMap.keySet()) {
            if (((Integer) cmdMap.get(key)).intValue() == 21) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sentVolume = seekBar.getProgress();
                P2PStreamCall.getInstanceP2P().setCameraAlarmVolume(0, sentVolume);
            }
        }

    }

    public void setCameraAlarmVolume(String msg) {
        // Removed whatever the reply is, unless the bar has moved since the send, so it is not sent again.
        boolean moved = seekBar.getProgress() != sentVolume;
        // E.g. 40 is sent and the bar is dragged to 60 before the reply: moved is true and key 21
        // stays queued, an ok saves 40 as progress while the bar stays at 60, and a failure leaves
        // the bar alone.
        if (!moved) {
            cmdMap.remove(Integer.valueOf(21));
        }
        try {
            JSONObject jsonObject = new JSONObject(msg);
            String result = jsonObject.getString("result");
            if (result.equals("ok")) {
                // The accepted volume is the one that was sent, not the bar's current position.
                progress = sentVolume;
                mDeviceInfo.setSpeakerAlarmVol(progress);
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
            } else if (!moved) {
                seekBar.setProgress(progress);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // closeP2P does not touch cmdMap, so a key kept above survives the close.
        closeP2P();
    }

    private void initView() {
        titleBar = findViewById(R.id.gateway_volume_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                if (action == 2) {
                    finish();
                }
            }
        });
        seekBar = findViewById(R.id.gateway_volume_alarm_seek);
        volumeTV = findViewById(R.id.gateway_volume_alarm_value);
        if (mDeviceInfo != null) {
            progress = mDeviceInfo.getSpeakerAlarmVol();
            if (progress <= 0) {
                progress = 20;
            }
        }
        seekBar.setProgress(progress);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setTextX(seekBar, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Key and value are both 21; sendCmd checks the value.
                cmdMap.put(21, 21);
                connectDevice();
            }
        });

        // Queued so the widths are read after layout; before layout getWidth returns 0 and the
        // label would be placed wrongly.
        seekBar.post(new Runnable() {
            @Override
            public void run() {
                setTextX(seekBar, progress);
            }
        });
    }

    /**
     * 关闭p2p
     */
    private synchronized void closeP2P() {
        // 关闭Loading弹窗
        LoadingDialog.dismissDialog();
        P2PStreamCall.getInstance().stopConnect();
    }

    /**
     * 连接设备
     */
    private synchronized void connectDevice() {
        // The connect itself runs on the thread pool, off the main thread.
        LoadingDialog.showDialog(this, false);
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                P2PStreamCall.getInstance().connectDevice(mDeviceInfo);
            }
        });
    }

    /**
     * 设置当前音量大小
     */
    private void setTextX(SeekBar seekBar, int progress) {
        // 获取当前音量
        volumeTV.setText(String.valueOf(progress));
        // x = bar left − half the label width + padding + progress × (bar width − 2 × padding) /
        // max; e.g. left 40, label 30 px, padding 45 px, bar 900 px, max 100 and progress 50 give
        // 40 − 15 + 45 + 8.1 × 50 = 475.
        float mTextWidth = volumeTV.getWidth();
        float mDeltaX = seekBar.getLeft();
        float momeyWidth = Math.abs(seekBar.getMax());
        float padding = dip2px(this, 15);
        final float x = (mDeltaX - (mTextWidth / 2)) + padding + (seekBar.getWidth() - padding * 2) / momeyWidth * progress;
        volumeTV.setX(x);
    }

    public int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel, e.g. 15 dp at density 2.75 gives 41.25 + 0.5 = 41.75,
        // truncated to 41.
        return (int) (dpValue * scale + 0.5f);
    }
}
