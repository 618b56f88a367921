/*
 * Sets a gateway device's alarm speaker volume from a seek bar and sends it over a P2P connection.
 * Releasing the bar puts command 21 into cmdMap and starts a connection on a pool thread. EventBus
 * messages handled on the main thread then trigger sendCmd, which sends the bar's value, and
 * deliver the "21" reply, which either saves the value into the stored DeviceInfo or moves the bar
 * back. The progress field holds the last confirmed volume and is the fallback on every failure
 * path.
 */
package com.xm.adorcam.activity.device;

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
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.ResultCode;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.ThreadPoolUtils;
import com.xm.adorcam.views.LoadingDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class GatewayVolumeActivity extends BaseActivity {
    private SeekBar seekBar;
    private TextView volumeTV;
    private CommonTitleBar titleBar;

    private DeviceInfo mDeviceInfo;

    /**
     * The last volume confirmed by the device or loaded from storage; 50 remains the value when no
     * device record is found.
     */
    private int progress = 50;

    @Override
    protected int initLayout() {
        return R.layout.activity_gateway_volume;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String deviceSn = getIntent().getStringExtra("device_sn");
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(deviceSn);
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        closeP2P();
    }


    /**
     * 接收EventBus传值
     *
     * @param busBase busBase
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(ABusBase busBase) {
        try {
            switch (busBase.getType()) {
                case "bus_error_connect":
                    // 连接P2P错误
                    p2pErrorConnect(busBase.getTag().toString());
                    break;
                case "bus_error_message":
                    // 发送命令失败
                    p2pErrorMessage(busBase.getTag().toString());
                    break;
                case "bus_send_cmd":
                    // 准备发送命令
                    sendCmd();
                    break;
                case "21":
                    // 设置音量
                    setCameraAlarmVolume(busBase.getTag().toString());
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * P2P链接错误
     *
     * @param connectCode connectCode
     */
    public void p2pErrorConnect(String connectCode) {
        AppLog.log("p2pErrorConnect--->" + connectCode);
        int code = Integer.valueOf(connectCode);
        SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(code));
        closeP2P();
        // The bar moves back to the last confirmed volume and all pending commands are dropped, so
        // the next release starts with a fresh map.
        seekBar.setProgress(progress);
        cmdMap.clear();
    }

    /**
     * P2P发送命令错误
     *
     * @param message message
     */
    public void p2pErrorMessage(String message) {
        AppLog.log("p2pErrorMessage ------> " + message);
        try {
            JSONObject obj = new JSONObject(message);
            int errno = obj.getInt("errno");
            SnackBarUtils.topErrorMessage(GatewayVolumeActivity.this, titleBar, ResultCode.getP2PCodeMessage(errno));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
        seekBar.setProgress(progress);
        cmdMap.clear();
    }

    /**
     * 执行P2P发送命令
     */
    public void sendCmd() {
        AppLog.log("发送命令");
        // Each entry's value picks the command. Entries stay in the map here and are removed only
        // when the "21" reply arrives or an error handler clears the map.
        for (Integer key : cmdMap.keySet()) {
            switch ((int) cmdMap.get(key)) {
                case 21:
                    try {
                        // The 500 ms pause blocks the thread that delivered "bus_send_cmd", which
                        // is the main thread under this subscriber's MAIN mode.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // 设备音量
                    P2PStreamCall.getInstanceP2P().setCameraAlarmVolume(0, seekBar.getProgress());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 设置音量
     *
     * @param jsonStr jsonStr
     */
    public void setCameraAlarmVolume(String jsonStr) {
        // Only key 21 is removed; closeP2P below leaves cmdMap alone.
        cmdMap.remove(Integer.valueOf(21));
        try {
            JSONObject obj = new JSONObject(jsonStr);
            if (obj.getString("result").equals("ok")) {
                // On "ok" the bar's value becomes the confirmed volume and is saved; any other
                // result moves the bar back to the previous one.
                progress = seekBar.getProgress();
                mDeviceInfo.setSpeakerAlarmVol(progress);
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
            } else {
                seekBar.setProgress(progress);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    private void initView() {
        titleBar = findViewById(R.id.gateway_volume_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    finish();
                }
            }
        });

        seekBar = findViewById(R.id.gateway_volume_alarm_seek);
        volumeTV = findViewById(R.id.gateway_volume_alarm_value);
        if (mDeviceInfo != null) {
            progress = mDeviceInfo.getSpeakerAlarmVol();
            // A stored volume of zero or below is shown as 20.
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
            public void onStopTrackingTouch(SeekBar seek) {
                // Only releasing the bar, not each change, queues the command, and putting the
                // same key again before a reply leaves a single entry.
                cmdMap.put(21, 21);
                connectDevice();
            }
        });

        // Posting delays the label placement until the bar has been laid out, so the widths read
        // in setTextX are not still zero during onCreate.
        seekBar.post(new Runnable() {
            @Override
            public void run() {
                setTextX(seekBar, progress);
            }
        });
    }

    private synchronized void closeP2P() {
        LoadingDialog.dismissDialog();
        P2PStreamCall.getInstance().stopConnect();
    }

    /**
     * 启动线程连接P2P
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

    /**
     * The label is centred over the thumb, e.g. left 0, width 330 px, 15 dp padding at density 3
     * giving 45 px, max 100, progress 50 and a 40 px label give 0 - 20 + 45 + 240 / 100 * 50 =
     * 145.
     */
    private void setTextX(SeekBar seekBar, int progress) {
        volumeTV.setText(String.valueOf(progress));
        float textWidth = volumeTV.getWidth();
        float left = seekBar.getLeft();
        float max = Math.abs(seekBar.getMax());

        float padding = dip2px(this, 15f);

        float x = left - textWidth / 2 + padding + (seekBar.getWidth() - padding * 2) / max * progress;
        volumeTV.setX(x);
    }

    public int dip2px(Context context, float dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel, e.g. 15 dp
        // at density 3 is 45.5, which becomes 45.
        return (int) (dpValue * density + 0.5f);
    }
}
