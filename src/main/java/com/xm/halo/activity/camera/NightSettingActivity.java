/*
 * Screen for choosing a camera's night-vision mode from a three-row list. A row tap maps the row
 * to a vision state in nightStatus and starts a connection on a pool thread. sendCmd sends that
 * state, and setAutoNight saves it to the device record and moves the list highlight only when the
 * device answers ok. The error handlers show a message, and errno 9999 also offers the firmware
 * check; the handlers end by closing the connection. initParm and setPosition translate between
 * rows and state values.
 */
package com.xm.halo.activity.camera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.blankj.utilcode.util.BusUtils;
import com.mylhyl.circledialog.CircleDialog;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.halo.R;
import com.xm.halo.activity.BaseActivity;
import com.xm.halo.activity.device.DeviceInfoActivity;
import com.xm.halo.adapter.CameraWorkModeAdapter;
import com.xm.halo.common.P2PStreamCall;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.IosDialog;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.ResultCode;
import com.xm.halo.utils.SnackBarUtils;
import com.xm.halo.utils.ThreadPoolUtils;
import com.xm.halo.views.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 摄像机夜视能力
 */
public class NightSettingActivity extends BaseActivity {

    private CommonTitleBar titleBar;
    private ListView listView;
    CameraWorkModeAdapter adapter;

    /**
     * List row of the current mode; it changes only through setPosition, at start or after a
     * confirmed result.
     */
    private int position;
    /**
     * Vision state: the stored one at start, then the one requested by the last row tap, even
     * before the device confirms it.
     */
    private int nightStatus;
    private DeviceInfo mDeviceInfo;


    @Override
    protected int initLayout() {
        return R.layout.activity_camera_night_setting;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String sn = getIntent().getStringExtra("device_sn");
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(sn);
        // With no stored device, position and nightStatus both stay 0, and initView still runs.
        if (mDeviceInfo != null) {
            nightStatus = mDeviceInfo.getVisionState();
            setPosition(nightStatus);
        }
        initView();
    }


    @Override
    protected void onResume() {
        super.onResume();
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
        // A non-numeric string throws here, and closeP2P is then not reached.
        int connectType = Integer.valueOf(strResult);
        SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(connectType));
        closeP2P();
    }


    public void p2pErrorMessage(String strResult) {
        LogPrint.print_s("p2pErrorMessage ------> " + strResult);
        try {
            JSONObject jsonObject = new JSONObject(strResult);
            int errno = jsonObject.getInt("errno");
            // Code 9999 adds a dialog offering the device info screen or exit. The snackbar below
            // is shown for every errno, 9999 included.
            if (errno == 9999) {
                CircleDialog.Builder builder = IosDialog.showTitleAndMessage(getString(R.string.dialog_hint),
                        getString(R.string.xmp2p_errtype_nosupport));
                builder.setPositive(getString(R.string.gateway_version_check_firmware), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(NightSettingActivity.this, DeviceInfoActivity.class);
                        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
                        startActivity(intent);
                        // Finishing here means going back from the info screen does not return to
                        // this one.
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

    public void setAutoNight(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            String Result = jsonObject.getString("result");
            if (Result.equals("ok")) {
                // Only an ok result commits the requested nightStatus to the device record and
                // moves the highlight. Any other result leaves the highlight on the old row, while
                // nightStatus keeps the requested value.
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
        // Sends whatever nightStatus the last tap set through initParm.
        sendAutoNight(nightStatus);
        LogPrint.print_s("发送命令");

    }

    private void initView() {
        titleBar = findViewById(R.id.camera_work_mode_title_bar);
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

        listView = findViewById(R.id.camera_work_mode_list_view);
        adapter = new CameraWorkModeAdapter(this, 1);
        adapter.setSelectedPosition(position);
        listView.setAdapter(adapter);
        // The serial comes from the intent rather than mDeviceInfo, so this line also runs when
        // the lookup found nothing.
        adapter.setCameraSn(getIntent().getStringExtra("device_sn"));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long p3) {
                // Tapping the highlighted row does nothing. Any other row sets nightStatus and
                // connects, and the command goes out from sendCmd.
                if (NightSettingActivity.this.position != position) {
                    initParm(position);
                    connectDevice();

                } else {
                    LogPrint.print_s("已经是当前模式-->" + NightSettingActivity.this.position);
                }
            }

        });
    }

    private void sendAutoNight(int mode) {
        // The mode goes in the first argument; the second is fixed at 0.
        P2PStreamCall.getInstanceP2P().setIRMode(mode,0);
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

    /**
     * Maps a row to a vision state: row 0 gives 1, row 1 gives 3, row 2 gives 0. Any other row
     * leaves nightStatus unchanged.
     */
    private void initParm(int position) {
        switch (position) {
            case 0:
                nightStatus = 1;
                break;
            case 1:
                nightStatus = 3;
                break;
            case 2:
                nightStatus = 0;
                break;
        }
    }

    /**
     * Inverse of initParm: 0 gives row 2, 1 gives row 0, and 3 gives row 1. Any other value, such
     * as 2, leaves position as it was.
     */
    private void setPosition(int nightStatus) {
        switch (nightStatus) {
            case 0:
                position = 2;
                break;
            case 1:
                position = 0;
                break;
            case 3:
                position = 1;
                break;

        }
    }

}
