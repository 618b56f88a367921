/*
 * Lets the user set a camera's spotlight brightness with one slider and applies it to the device
 * over P2P. Releasing the slider shows a loading dialog and connects on a worker thread. When a
 * bus_send_cmd event arrives, sendCmd sends the slider value, and the reply comes back as event
 * type 28. The field progress holds the last brightness the device accepted, so each error or
 * refusal snaps the slider back to it, while an accepted value is stored in DeviceInfo and saved.
 * The link is closed after each reply or error and when the screen stops.
 */
package com.xm.adorcam.activity.camera;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mylhyl.circledialog.CircleDialog;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.activity.device.DeviceInfoActivity;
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
 * @Description:强光
 */

public class CameraSpotlightActivity extends BaseActivity {

    private CommonTitleBar titleBar;
    private SeekBar seekBar;
    private TextView senMessage;
    private TextView sen;
    private LinearLayout sensitivityLL;
    private DeviceInfo mDeviceInfo;
    private CmdList<Integer> cmdList = new CmdList<>();
    /**
     * Holds the last accepted brightness in slider units. It starts from the stored value, with -1
     * read as 100.
     */
    private int progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String deviceSN = getIntent().getStringExtra("device_sn");
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(deviceSN);
        initView();
    }

    @Override
    protected int initLayout() {
        return R.layout.activity_camera_spotlight;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        // Repositions the label for the current value on each resume. On first start the views may
        // not be measured yet, which is why initView also posts this.
        setTextX(seekBar,seekBar.getProgress());
    }

    @Override
    public void onStop() {
        super.onStop();
        if(EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        closeP2P();
    }

    /**
     * Main-thread handler. Exceptions from the handlers are caught and only printed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(ABusBase busBase) {
        try {
            switch (busBase.getType()) {
                case "bus_error_connect":
                    p2pErrorConnect(busBase.getTag().toString());
                    break;
                case "bus_error_message":
                    p2pErrorMessage(busBase.getTag().toString());
                    break;
                case "bus_send_cmd":
                    sendCmd();
                    break;
                // Type 28 carries the device's JSON reply to the spotlight command.
                case "28":
                    setSpotlightResult(busBase.getTag().toString());
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void p2pErrorConnect(String p2pCode) {
        AppLog.log("p2pErrorConnect--->"+p2pCode);
        int errorCode = Integer.valueOf(p2pCode);
        SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(errorCode));
        // Undoes the unapplied drag before closing the link.
        seekBar.setProgress(progress);
        closeP2P();
    }

    public void p2pErrorMessage(String resultString) {
        AppLog.log("p2pErrorMessage ------> "+resultString);
        seekBar.setProgress(progress);
        try {
            JSONObject jsonObject = new JSONObject(resultString);
            int errno = jsonObject.getInt("errno");
            // For errno 9999 a dialog offers either opening DeviceInfoActivity for this serial or
            // leaving. Both buttons finish this screen, and the snack bar below is shown as well.
            if (errno == 9999) {
                CircleDialog.Builder builder = IosDialog.showTitleAndMessage(getString(R.string.dialog_hint), getString(R.string.xmp2p_errtype_nosupport));
                builder.setPositive(getString(R.string.gateway_version_check_firmware), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(CameraSpotlightActivity.this, DeviceInfoActivity.class);
                        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
                        startActivity(intent);
                        finish();
                    }
                }).setNegative(getString(R.string.dialog_exit), new View.OnClickListener() {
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

    public void setSpotlightResult(String resultString){
        AppLog.log(resultString);
        try {
            JSONObject jsonObject = new JSONObject(resultString);
            String result = jsonObject.getString("result");
            // On "ok" the slider value becomes the new rollback point and is saved in DeviceInfo.
            // Any other result restores the slider.
            if(result.equals("ok")){
                mDeviceInfo.setSpotlightBri(seekBar.getProgress());
                progress = seekBar.getProgress();
                //save
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(),mDeviceInfo);
            }else{
                seekBar.setProgress(progress);//重新设置
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    public void sendCmd() {
        AppLog.log("发送命令");
        // The first argument is always 1 here. The brightness is read from the slider at send
        // time.
        P2PStreamCall.getInstanceP2P().setSpotlight(1, seekBar.getProgress());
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
        seekBar = findViewById(R.id.camera_motion_sensitivity_seek);
        senMessage = findViewById(R.id.camera_motion_sensitivity_message);
        sen = findViewById(R.id.camera_motion_sensitivity_sen);
        sensitivityLL = findViewById(R.id.camera_motion_sensitivity_ll);
        if (mDeviceInfo != null) {
            progress = mDeviceInfo.getSpotlightBri();
            // A stored -1 is shown as 100. With no DeviceInfo the slider is left as laid out.
            progress = progress == -1 ? 100 : progress;//去掉-1
            // Set before the listener is attached, so this value sends nothing.
            seekBar.setProgress(progress);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setTextX(seekBar,progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Every release starts a new connect-and-send cycle, even if the value did not
                // change.
                connectDevice();
            }
        });
        // Deferred until layout so the label and slider widths are known.
        seekBar.post(new Runnable() {
            @Override
            public void run() {
                setTextX(seekBar,progress);
            }
        });
    }

    private synchronized void closeP2P() {
        LoadingDialog.dismissDialog();
        P2PStreamCall.getInstance().stopConnect();
    }

    private synchronized void connectDevice() {
        LoadingDialog.showDialog(this, false);
        //开启线程连接后再发送命令
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                P2PStreamCall.getInstance().connectDevice(mDeviceInfo);
            }
        });
    }

    public int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds dp to the nearest pixel by adding 0.5 before truncating.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Shows the raw brightness and places the label with the same 15 dp track inset as
     * CameraCustomWorkActivity, but maps progress as if the track starts at 40. With max 100 the
     * span is 60, so progress 40 sits at the track's left end, 70 at its middle and 100 at its
     * right end; values below 40 land left of the track start.
     */
    private void setTextX(SeekBar seekBar, int progress){
        sen.setText(String.valueOf(progress));
        float cW = sen.getWidth();
        float x = seekBar.getLeft();
        float max = Math.abs(seekBar.getMax()-40);
        float startMarginLeft = dip2px(this, 15);
        float padding = x - cW / 2 + startMarginLeft;

        float xLoc = padding + (seekBar.getWidth() - startMarginLeft * 2) / max * (progress- 40);
        sen.setX(xLoc);
    }
}
