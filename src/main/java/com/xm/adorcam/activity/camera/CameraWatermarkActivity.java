/*
 * Lets the user pick a camera's watermark (OSD logo) row and applies it to the device over a
 * short-lived P2P connection. A row click stores the chosen index and opens the connection on a
 * worker thread behind a loading dialog. The bus_send_cmd event then sends the command, and event
 * "346" carries the device's reply; on "ok" the reply is saved to the stored DeviceInfo and shown
 * in the list. Error events, each reply and onStop all close the connection and dismiss the
 * dialog, and events are handled only between onResume and onStop.
 */
package com.xm.adorcam.activity.camera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mylhyl.circledialog.CircleDialog;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.activity.device.DeviceInfoActivity;
import com.xm.adorcam.adapter.WatermarkAdapter;
import com.xm.adorcam.common.P2PStreamCall;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.entity.config.DevFunction;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.DevUtils;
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

public class CameraWatermarkActivity extends BaseActivity {

    private CommonTitleBar titleBar;
    /**
     * position is the row shown as selected and changes only after the device confirms.
     * watermarkStatus holds the clicked row while its command is pending, and that same index is
     * what gets sent and stored as the OSD logo value.
     */
    private int position, watermarkStatus;
    private ListView listView;

    WatermarkAdapter adapter;
    private DevFunction devFunction;
    private DeviceInfo mDeviceInfo;

    @Override
    protected int initLayout() {
        return R.layout.activity_watermark_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String device_sn = getIntent().getStringExtra("device_sn");

        // With no stored device, devFunction stays null, the fallback below applies, and initView
        // selects row 1.
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(device_sn);
        if (mDeviceInfo != null) {
            devFunction = DevUtils.getModelConfig(this, mDeviceInfo.getDeviceModel());
        }

        // Fallback when the device is unknown or its model has no config: a DevFunction with
        // watermark set to 2, which initView hands to the adapter.
        if (devFunction == null) {
            devFunction = new DevFunction();
            devFunction.setWatermark(2);
        }

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // EventBus rejects registering the same subscriber twice, so the check keeps repeated
        // resumes from failing.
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
        // Leaving the screen also tears down a connection opened by a click, so a reply still in
        // flight is not handled and the selection stays as it was.
        closeP2P();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(ABusBase msg) {
        try {
            // Exceptions from the handlers, such as a non-numeric code reaching Integer.valueOf in
            // p2pErrorConnect, are caught and printed here.
            switch (msg.getType()) {
                case "bus_error_connect":
                    p2pErrorConnect(msg.getTag().toString());
                    return;
                case "bus_error_message":
                    p2pErrorMessage(msg.getTag().toString());
                    return;
                case "bus_send_cmd":
                    sendCmd();
                    return;
                case "346":
                    setOSDDisplayResult(msg.getTag().toString());
                    return;

                default:
                    return;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void p2pErrorConnect(String code) {
        AppLog.log("p2pErrorConnect--->" + code);

        int msgCode = Integer.valueOf(code);

        SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(msgCode));

        closeP2P();
    }

    public void p2pErrorMessage(String jsonString) {
        AppLog.log("p2pErrorMessage ------> " + jsonString);

        try {
            JSONObject obj = new JSONObject(jsonString);
            int errno = obj.getInt("errno");
            // For errno 9999 a dialog offers to open DeviceInfoActivity for this device or to
            // leave; either button finishes this screen. The error snackbar below is shown in this
            // case too.
            if (errno == 9999) {
                CircleDialog.Builder builder = IosDialog.showTitleAndMessage(getString(R.string.dialog_hint), getString(R.string.xmp2p_errtype_nosupport));

                builder.setPositive(getString(R.string.gateway_version_check_firmware), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(CameraWatermarkActivity.this, DeviceInfoActivity.class);
                        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
                        startActivity(intent);
                        finish();
                    }
                });

                builder.setNegative(getString(R.string.dialog_exit), new View.OnClickListener() {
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

        // Runs even when the JSON cannot be parsed, so the loading dialog is dismissed after every
        // handled error event.
        closeP2P();
    }

    public void setOSDDisplayResult(String jsonString) {
        try {
            JSONObject object = new JSONObject(jsonString);
            String result = object.getString("result");
            // Only an "ok" result moves the selection; otherwise position and the stored logo keep
            // their old value, and the same row can be clicked again.
            if (result.equals("ok")) {
                mDeviceInfo.setOsdLogo(watermarkStatus);
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);

                // Example: with stored logo 1 and a click on row 0, watermarkStatus is 0, and
                // after "ok" both the saved osdLogo and position become 0.
                position = watermarkStatus;
                adapter.setPosition(position);
                adapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        closeP2P();

    }

    public void sendCmd() {
        setOSDDisplay(watermarkStatus);
        AppLog.log("发送命令");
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

        listView = findViewById(R.id.camera_watermark_lv);

        adapter = new WatermarkAdapter(this, devFunction.getWatermark());
        // A missing device and a stored logo of -1 both end up selecting row 1.
        position = mDeviceInfo != null ? mDeviceInfo.getOsdLogo() : -1;
        if (position == -1) position = 1;

        adapter.setPosition(position);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                // Clicking the selected row only logs; a different row starts the connect, send
                // and reply cycle without changing position yet.
                if (position != i) {
                    watermarkStatus = i;
                    connectDevice();
                } else {
                    AppLog.log("已经是当前模式-->" + position);
                }


            }
        });
    }

    private void setOSDDisplay(int watermarkStatus) {
        // The first argument is always 0 from this screen; the second is the clicked row index.
        P2PStreamCall.getInstanceP2P().setOSDDisplay(0, watermarkStatus);
    }

    private synchronized void closeP2P() {
        LoadingDialog.dismissDialog();
        P2PStreamCall.getInstance().stopConnect();
    }

    private synchronized void connectDevice() {
        // The dialog shown here stays until closeP2P dismisses it on a reply, an error event or
        // onStop.
        LoadingDialog.showDialog(this, false);
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                P2PStreamCall.getInstance().connectDevice(mDeviceInfo);
            }
        });
    }
}
