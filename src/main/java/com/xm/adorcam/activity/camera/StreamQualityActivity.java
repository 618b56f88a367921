/*
 * Shows one camera's stream quality choices as a list and changes the quality over P2P. The device
 * comes from the "device_sn" extra, and its stored quality level is mapped to a row with
 * setPosition and marked as selected. Tapping a different row maps that row back to a level with
 * initParm, shows a loading dialog and connects on a worker thread. Replies then arrive as
 * EventBus events on the main thread: "bus_send_cmd" sends the level, and the error events and the
 * "321" reply each end by closing the connection. Only an "ok" reply saves the new level and moves
 * the selection.
 */
package com.xm.adorcam.activity.camera;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.mylhyl.circledialog.CircleDialog;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.activity.device.DeviceInfoActivity;
import com.xm.adorcam.adapter.CameraWorkModeAdapter;
import com.xm.adorcam.common.P2PStreamCall;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.utils.AppLog;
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
 * Lets the user pick the camera's stream quality.
 */
public class StreamQualityActivity extends BaseActivity {

    /**
     * Null when the database returns nothing for the serial; then the selected row stays 0 and the
     * adapter gets no serial.
     */
    private DeviceInfo mDeviceInfo;
    private CommonTitleBar titleBar;
    private ListView listView;
    CameraWorkModeAdapter adapter;

    /**
     * Video quality level sent to the device over P2P
     */
    private int videoLevel;

    /**
     * Selected row in the list
     */
    private int position;


    @Override
    protected int initLayout() {
        return R.layout.activity_camera_stream_quality;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String cameraSn = intent.getStringExtra("device_sn");
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(cameraSn);
        if (mDeviceInfo != null) {
            videoLevel = mDeviceInfo.getVideoQuality();
            setPosition(videoLevel);
        }
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration runs on every resume but unregistration only in onStop, so the check stops
        // a second register when the screen resumes without having stopped.
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
        // Leaving the screen drops any pending request, so a reply that comes later is never
        // applied.
        closeP2P();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(ABusBase eBus) {
        // Tags are read with toString and parsed by the handlers, so a malformed event is caught
        // and logged here rather than crashing the main thread.
        try {
            String type = eBus.getType();
            switch (type) {
                case "bus_send_cmd":
                    sendCmd();
                    break;
                case "bus_error_connect":
                    p2pErrorConnect(eBus.getTag().toString());
                    break;
                case "bus_error_message":
                    p2pErrorMessage(eBus.getTag().toString());
                    break;
                case "321":
                    setVideoQualityResult(eBus.getTag().toString());
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***
     * Callback parsing when p2p connects wrong
     */
    public void p2pErrorConnect(String msg) {
        AppLog.log("p2pErrorConnect--->" + msg);
        // A non-numeric tag throws NumberFormatException here, which goes up to the catch in
        // onEventBusMsg.
        int error = Integer.valueOf(msg);
        SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(error));
        closeP2P();
    }

    /***
     * Callback parsing when p2p instruction is issued incorrectly
     */
    public void p2pErrorMessage(String msg) {
        AppLog.log("p2pErrorMessage ------> " + msg);
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(msg);
            int errno = jsonObject.getInt("errno");
            // For errno 9999 a dialog offers to open the device info screen or exit, and both
            // choices finish this screen. The snackbar below still shows for every errno, 9999
            // included.
            if (errno == 9999) {
                CircleDialog.Builder builder = IosDialog.showTitleAndMessage(getString(R.string.dialog_hint),
                        getString(R.string.xmp2p_errtype_nosupport));
                builder.setPositive(getString(R.string.gateway_version_check_firmware), v -> {
                    Intent intent = new Intent(StreamQualityActivity.this, DeviceInfoActivity.class);
                    intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
                    startActivity(intent);
                    finish();
                }).setNegative(getString(R.string.dialog_exit), v -> finish());
                builder.show(getSupportFragmentManager());
            }
            SnackBarUtils.topErrorMessage(this, titleBar, ResultCode.getP2PCodeMessage(errno));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even when the JSON fails to parse, so the loading dialog is always dismissed.
        closeP2P();
    }

    public void setVideoQualityResult(String msg) {
        AppLog.log(msg);
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(msg);
            String result = jsonObject.getString("result");
            // Any result other than "ok" leaves the database and the selection unchanged. Example:
            // the user taps row 1, so initParm sets videoLevel to 3. On "ok", 3 is saved,
            // setPosition(3) gives row 1, and the adapter redraws with row 1 checked.
            if (result.equals("ok")) {
                mDeviceInfo.setVideoQuality(videoLevel);
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
                setPosition(videoLevel);
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    public void sendCmd() {
        AppLog.log("发送命令");
        // Uses the level that initParm stored when the row was tapped.
        setVideoQuality(videoLevel);
    }

    private void initView() {
        titleBar = findViewById(R.id.camera_work_mode_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener((v, action, tag) -> {
            // 2: left (back) button
            if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                finish();
            }
        });

        listView = findViewById(R.id.camera_work_mode_list_view);
        adapter = new CameraWorkModeAdapter(this, 2);
        // position was already set from the stored level in onCreate, which runs before initView.
        adapter.setSelectedPosition(position);
        listView.setAdapter(adapter);
        if (mDeviceInfo != null) {
            adapter.setCameraSn(mDeviceInfo.getDeviceSn());
        }
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The lambda's position parameter hides the field, so the field is reached through the
            // outer instance. Tapping the row that is already selected does nothing.
            if (StreamQualityActivity.this.position != position) {
                initParm(position);
                connectDevice();
            } else {
                AppLog.log("已经是当前模式-->" + StreamQualityActivity.this.position);
            }
        });
    }

    /**
     * Sends the video quality level to the device
     */
    private void setVideoQuality(int level) {
        P2PStreamCall.getInstanceP2P().setVideoQuality(0, level);
    }

    /**
     * Dismiss the loading dialog and stop the p2p connection
     */
    private synchronized void closeP2P() {
        LoadingDialog.dismissDialog();
        P2PStreamCall.getInstance().stopConnect();
    }

    /**
     * Start connecting and controlling p2p
     */
    private synchronized void connectDevice() {
        LoadingDialog.showDialog(StreamQualityActivity.this, false);
        // The connection is made off the main thread, and its outcome comes back only through the
        // EventBus events above.
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                P2PStreamCall.getInstance().connectDevice(mDeviceInfo);
            }
        });
    }

    /**
     * Maps a list row to the video quality level
     */
    private void initParm(int position) {
        // Turns a row into a level (row 0→0, 1→3, 2→2, 3→1). Any other row leaves videoLevel as it
        // was.
        switch (position) {
            case 0:
                videoLevel = 0;
                break;
            case 1:
                videoLevel = 3;
                break;
            case 2:
                videoLevel = 2;
                break;
            case 3:
                videoLevel = 1;
                break;
        }
    }

    /**
     * Maps a video quality level to its list row
     */
    private void setPosition(int level) {
        // Inverse of initParm, so a level round-trips to the same row. Unknown levels fall back to
        // row 0.
        if (level == 0) {
            position = 0;
        } else if (level == 1) {
            position = 3;
        } else if (level == 2) {
            position = 2;
        } else if (level == 3) {
            position = 1;
        } else {
            position = 0;
        }
    }
}
