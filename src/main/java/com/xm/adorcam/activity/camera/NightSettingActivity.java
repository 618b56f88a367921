/*
 * Lets the user pick one of three night vision modes for a device, shown as rows of a list. The
 * stored vision state picks the checked row through setPosition. Tapping another row turns that
 * row into a pending state with initParm and starts a P2P connect; the state is sent when
 * "bus_send_cmd" arrives. An event of type "308" with result "ok" saves the state to the database
 * and moves the check mark. Events are only received between onResume and onStop, and onStop also
 * closes the connection.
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
 * @Description: 夜视设置界面
 */
public class NightSettingActivity extends BaseActivity {
    private CommonTitleBar titleBar;
    private ListView listView;
    CameraWorkModeAdapter adapter;
    /**
     * Row of the confirmed mode; it only changes when the stored state is read or the device
     * replies "ok".
     */
    private int position;
    private DeviceInfo mDeviceInfo;

    @Override
    protected int initLayout() {
        return R.layout.activity_camera_night_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String deviceSn = getIntent().getStringExtra("device_sn");
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(deviceSn);
        // Without device info, position and nightStatus stay 0, so the first row starts checked.
        if (mDeviceInfo != null) {
            nightStatus = mDeviceInfo.getVisionState();
            setPosition(nightStatus);
        }
        // position must already be set here, because initView hands it to the adapter.
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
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
        closeP2P();
    }

    /**
     * Vision state: read from the device info, replaced by the tapped row's value before sending,
     * and saved to the database only on an "ok" reply.
     */
    private int nightStatus;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(ABusBase event) {
        try {
            switch (event.getType()) {
                case "bus_send_cmd":
                    sendCmd();
                    break;
                //收到错误代码 -- P2P 不在线
                case "bus_error_connect": {
                    p2pErrorConnect(event.getTag().toString());
                    break;
                }
                //收到错误代码
                case "bus_error_message": {
                    p2pErrorMessage(event.getTag().toString());
                    break;
                }
                case "308":
                    setAutoNight(event.getTag().toString());
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void p2pErrorConnect(String code) {
        AppLog.log("p2pErrorConnect--->" + code);
        int errorCode = Integer.valueOf(code);
        // The code must parse as an integer; otherwise the exception is caught in onEventBusMsg.
        SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(errorCode));

        closeP2P();

    }

    public void p2pErrorMessage(String message) {
        AppLog.log("p2pErrorMessage ------> " + message);
        try {
            JSONObject jsonObject = new JSONObject(message);
            int errno = jsonObject.getInt("errno");
            // 设备不支持该命令，提示检查固件
            if (errno == 9999) {
                CircleDialog.Builder builder = IosDialog.showTitleAndMessage(getString(R.string.dialog_hint), getString(R.string.xmp2p_errtype_nosupport));
                builder.setPositive(getString(R.string.gateway_version_check_firmware), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(NightSettingActivity.this, DeviceInfoActivity.class);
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
            // The error message is shown in every case, including alongside the dialog for that
            // code.
            SnackBarUtils.topErrorMessage(this, titleBar, ResultCode.getP2PCodeMessage(errno));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        closeP2P();
    }


    public void setAutoNight(String tag) {
        try {
            JSONObject jsonObject = new JSONObject(tag);
            String result = jsonObject.getString("result");
            // Any other result, or a reply without a "result" field, leaves the database and the
            // check mark unchanged; the connection is closed either way.
            if (result.equals("ok")) {
                mDeviceInfo.setVisionState(nightStatus);
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
                setPosition(nightStatus);
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();


    }

    public void sendCmd() {
        sendAutoNight(nightStatus);
        AppLog.log("发送命令");
    }

    private void initView() {
        titleBar = findViewById(R.id.camera_work_mode_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                // 左侧返回按钮
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON)
                    finish();
            }
        });

        listView = findViewById(R.id.camera_work_mode_list_view);
        adapter = new CameraWorkModeAdapter(this, 1);
        adapter.setSelectedPosition(position);
        listView.setAdapter(adapter);
        if (mDeviceInfo != null) {
            adapter.setCameraSn(mDeviceInfo.getDeviceSn());
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Compares against the confirmed row, so tapping the row already checked sends
                // nothing. Example: with stored state 3 the checked row is 1; tapping row 0 sets
                // the pending state to 1 and connects.
                if (NightSettingActivity.this.position != position) {
                    initParm(position);
                    connectDevice();
                } else {
                    AppLog.log("已经是当前模式-->" + NightSettingActivity.this.position);
                }

            }
        });
    }

    private void sendAutoNight(int nightStatus) {
        P2PStreamCall.getInstanceP2P().setIRMode(nightStatus, 0);
    }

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

    private void initParm(int position) {
        // Row to state: row 0 gives 1, row 1 gives 3, row 2 gives 0; any other row leaves
        // nightStatus unchanged.
        switch (position) {
            case 0:
                this.nightStatus = 1;
                break;
            case 1:
                this.nightStatus = 3;
                break;
            case 2:
                this.nightStatus = 0;
                break;
        }
    }

    private void setPosition(int nightStatus) {
        // Inverse of initParm: state 0 gives row 2, state 1 gives row 0, state 3 gives row 1; any
        // other state leaves position as it was.
        if (nightStatus == 0) {
            this.position = 2;
        } else if (nightStatus == 1) this.position = 0;
        else if (nightStatus == 3) this.position = 1;
    }
}
