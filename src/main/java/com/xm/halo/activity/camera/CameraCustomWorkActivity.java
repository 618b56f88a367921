/*
 * Lets the user set a camera's clip length and retrigger interval with two seek bars, then sends
 * the chosen pair to the device. Stored values, or defaults of 30 and 3 seconds, are loaded on
 * create. The bars hold them offset by 8 and 3. When a drag ends, work mode 3 opens a P2P
 * connection on a worker thread, and the public P2P handlers report the reply and close the link.
 * Every other mode posts the pair over HTTP. A success saves the values locally, and a rejection
 * puts the stored values back on the bars.
 */
package com.xm.halo.activity.camera;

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
import com.xm.halo.entity.HttpErrorInfo;
import com.xm.halo.entity.Result;
import com.xm.halo.entity.resp.CameraCustomWork;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.OkHttpUtil;
import com.xm.halo.utils.ResultCode;
import com.xm.halo.utils.SnackBarUtils;
import com.xm.halo.utils.ThreadPoolUtils;
import com.xm.halo.utils.XMAccountController;
import com.xm.halo.views.LoadingDialog;

import java.io.IOException;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraCustomWorkActivity extends BaseActivity {
    private CommonTitleBar titleBar;
    private SeekBar seekBarClip;
    private SeekBar seekBarTrigger;
    private TextView clipText;
    private TextView triggerText;

    private DeviceInfo mDeviceInfo;
    /**
     * Work mode read from the device record. Value 3 takes the P2P path, and only that mode also
     * stores the pair as custom work in setCameraWorkMode.
     */
    private int mode;
    /**
     * Clip length in seconds, equal to the clip bar's progress plus 8.
     */
    private int clip;
    /**
     * Retrigger interval in seconds, equal to the trigger bar's progress plus 3.
     */
    private int trigger;

    @Override
    protected int initLayout() {
        return R.layout.activity_camera_custom_work;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String device_sn = getIntent().getStringExtra("device_sn");
        // The record is dereferenced on the next line, so a serial with no stored device fails
        // here.
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(device_sn);
        mode = mDeviceInfo.getWorkMode();
        CameraCustomWork customWork = DBUtils.getInstance().getCameraCustomWork(device_sn);
        // With nothing stored, the defaults give a clip bar progress of 22 (30 - 8) and a trigger
        // bar progress of 0 (3 - 3).
        if (customWork == null) {
            clip = 30;
            trigger = 3;
        } else {
            clip = customWork.getClip();
            trigger = customWork.getTrigger();
        }

        // Runs after clip and trigger are set, because initView moves the bars to these values.
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onStop, so the activity is registered only while it
        // is between those two calls.
        BusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        BusUtils.unregister(this);
        // Leaving the screen also dismisses any loading dialog and stops a P2P connection that may
        // still be open.
        closeP2P();
    }

    public void p2pErrorConnect(String errorMessage) {
        LogPrint.print_s("p2pErrorConnect--->" + errorMessage);
        // Expects a decimal integer. Integer.valueOf throws NumberFormatException for anything
        // else, and that exception is not caught here.
        int err = Integer.valueOf(errorMessage);
        SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(err));
        closeP2P();
    }

    public void p2pErrorMessage(String paramString) {
        LogPrint.print_s("p2pErrorMessage ------> " + paramString);
        try {
            JSONObject jsonObject = new JSONObject(paramString);
            // The reply must carry an integer "errno". A parse failure is only printed, and the
            // connection is still closed below.
            int errCode = jsonObject.getInt("errno");
            SnackBarUtils.topErrorMessage(CameraCustomWorkActivity.this, titleBar,
                    ResultCode.getP2PCodeMessage(errCode));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    /**
     * Reads the device's JSON reply. "ok" commits mode, clip and trigger to the device record, and
     * any other result puts the stored values back on the bars.
     */
    public void setCameraWorkMode(String paramString) {
        try {
            JSONObject jsonObject = new JSONObject(paramString);
            String result = jsonObject.getString("result");
            if (result.equals("ok")) {
                mDeviceInfo.setWorkMode(mode);
                mDeviceInfo.setClipLength(clip);
                mDeviceInfo.setReTrigger(trigger);
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);

                // Only mode 3 also saves the pair as the custom work entry that onCreate and
                // restoreSavedWork read.
                if (mode == 3) {
                    CameraCustomWork customWork = new CameraCustomWork();
                    customWork.setClip(clip);
                    customWork.setTrigger(trigger);
                    DBUtils.getInstance().saveCameraCustomWork(mDeviceInfo.getDeviceSn(),
                            customWork);
                }
            } else {
                restoreSavedWork();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Closes the link whether the reply was ok, rejected or unparseable.
        closeP2P();
    }

    public void sendCmd() {
        // Converts bar progress back to seconds. For example, clip progress 22 becomes 30 s and
        // trigger progress 0 becomes 3 s.
        clip = seekBarClip.getProgress() + 8;
        trigger = seekBarTrigger.getProgress() + 3;
        LogPrint.print_s("发送命令");
        P2PStreamCall.getInstanceP2P().setCameraWorkMode(mode, clip, trigger);//发送命令
    }

    private synchronized void connectDevice() {
        // The P2P connect runs on a pool thread so it stays off the UI thread.
        LoadingDialog.showDialog(this, false);
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                P2PStreamCall.getInstance().connectDevice(mDeviceInfo);
            }
        });
    }

    private synchronized void closeP2P() {
        LoadingDialog.dismissDialog();
        P2PStreamCall.getInstance().stopConnect();
    }

    /**
     * Resets the fields and bars to the last stored pair, or to 30/3 if none is stored. It touches
     * views, so callers must run it on the UI thread.
     */
    private void restoreSavedWork() {
        CameraCustomWork saved = DBUtils.getInstance().getCameraCustomWork(mDeviceInfo.getDeviceSn());
        clip = saved == null ? 30 : saved.getClip();
        trigger = saved == null ? 3 : saved.getTrigger();
        seekBarClip.setProgress(clip - 8);
        seekBarTrigger.setProgress(trigger - 3);
    }

    private void initView() {
        titleBar = findViewById(R.id.camera_custom_work_title_bar);
        seekBarClip = findViewById(R.id.camera_custom_work_seek_clip);
        seekBarTrigger = findViewById(R.id.camera_custom_work_seek_trigger);
        seekBarClip.setProgress(clip - 8);
        seekBarTrigger.setProgress(trigger - 3);
        clipText = findViewById(R.id.camera_custom_work_seek_text);
        triggerText = findViewById(R.id.camera_custom_work_seek_rigger_text);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                switch (action) {
                    // left button
                    case 2:
                        finish();
                        break;
                }
            }
        });
        initSeekBarListeners();
        // Posted so that positioning runs after layout. Before that, getWidth and getLeft still
        // return 0.
        seekBarClip.post(new Runnable() {
            @Override
            public void run() {
                setClipTextX(seekBarClip, seekBarClip.getProgress());
            }
        });

        seekBarTrigger.post(new Runnable() {
            @Override
            public void run() {
                setTriggerTextX(seekBarTrigger, seekBarTrigger.getProgress());
            }
        });
    }

    private void initSeekBarListeners() {
        seekBarClip.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setClipTextX(seekBar, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                LogPrint.print_s("seekBar.getProgress()-->" + seekBar.getProgress());
                LogPrint.print_s("seekBarTrigger.getProgress()-->" + seekBarTrigger.getProgress());
                // Sends the current values of both bars, so ending a drag on either one submits
                // the whole pair.
                postCustomWork(seekBar.getProgress(), seekBarTrigger.getProgress());
            }
        });
        seekBarTrigger.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setTriggerTextX(seekBar, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                LogPrint.print_s("seekBar.getProgress()-->" + seekBarClip.getProgress());
                LogPrint.print_s("seekBarTrigger.getProgress()-->" + seekBar.getProgress());
                // Mirrors the clip listener with the roles swapped, so the trigger bar also
                // submits the clip bar's current progress.
                postCustomWork(seekBarClip.getProgress(), seekBar.getProgress());
            }
        });
    }

    public int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest. For example, 15 dp at density 2.75
        // gives 41.25 + 0.5, which casts to 41 px.
        return (int) (dpValue * scale + 0.5f);
    }

    private void setClipTextX(SeekBar seekBar, int progress) {
        clipText.setText((progress + 8) + "s");
        float b = clipText.getWidth();
        float a = (float) seekBar.getLeft();
        float d = (float) Math.abs(seekBar.getMax());
        float m = dip2px(CameraCustomWorkActivity.this, 15);
        // Centres the label over the thumb. It starts at the bar's left edge, moves back half the
        // label width, adds a 15 dp inset, and advances along the inset track by progress/max.
        // Example: left 0, width 1000, inset 30, label 60, max 52, progress 26 gives 0 - 30 + 30 +
        // 940/52*26 = 470.
        float t = a - b / 2 + m + (seekBar.getWidth() - (m * 2)) / d * progress;
        clipText.setX(t);
    }

    private void setTriggerTextX(SeekBar seekBar, int progress) {
        triggerText.setText((progress + 3) + "s");
        float b = triggerText.getWidth();
        float a = (float) seekBar.getLeft();
        float d = (float) Math.abs(seekBar.getMax());
        float m = dip2px(CameraCustomWorkActivity.this, 15);
        // Same placement as setClipTextX, with the label showing progress plus 3.
        float t = a - b / 2 + m + (seekBar.getWidth() - (m * 2)) / d * progress;
        triggerText.setX(t);
    }

    private void postCustomWork(int clipValue, int triggerValue) {
        // In mode 3 the fields are not updated here. sendCmd later reads the values straight from
        // the bars.
        if (mode == 3) {
            connectDevice();
        } else {
            LoadingDialog.showDialog(this, false);
            // For example, progress 22 becomes 30 s and progress 0 becomes 3 s. The fields are set
            // before the request because the callback saves these fields.
            clip = clipValue + 8;

            trigger = triggerValue + 3;
            XMAccountController.postCameraWorkMode(mDeviceInfo.getDeviceSn(), clip, trigger, new OkHttpUtil.NetCall() {
                @Override
                public void success(Result result, Call call, String body) {
                    LogPrint.print_s(body);
                    LoadingDialog.dismissDialog();
                    // The save runs on the callback's thread, while the restore is posted to the
                    // UI thread because it moves the seek bars.
                    if (result.isResult()) {
                        CameraCustomWork customWork = new CameraCustomWork();
                        customWork.setTrigger(trigger);
                        customWork.setClip(clip);
                        DBUtils.getInstance().saveCameraCustomWork(mDeviceInfo.getDeviceSn(), customWork);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                restoreSavedWork();
                            }
                        });
                    }
                }

                @Override
                public void error(HttpErrorInfo error) {
                    LoadingDialog.dismissDialog();
                    // Only an unavailable network produces a message. Any other HTTP error just
                    // closes the dialog and leaves the bars showing the unsent values.
                    if (null != error) {
                        if (!error.isNetworkAvailable()) {
                            SnackBarUtils.topErrorMessage(CameraCustomWorkActivity.this, titleBar, getString(R.string.network_loading_error_string));
                        }
                    }
                }

                @Override
                public void failed(Call call, IOException e) {
                    // A transport failure only closes the dialog and logs, so the bars and fields
                    // keep the unsent values.
                    LoadingDialog.dismissDialog();
                    LogPrint.print_s(e.getMessage());
                }
            });
        }
    }
}
