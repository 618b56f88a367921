/*
 * Screen for choosing a camera's video quality from a four-row list, and it closes at once if the
 * serial from the intent has no stored record. A row tap sets videoLevel through initParm and
 * starts a connection on a pool thread. sendCmd sends that level, and setVideoQualityResult saves
 * it to the device record and moves the list highlight only on an ok answer. The error handlers
 * show a message, errno 9999 also offers the firmware check, and the handlers end by closing the
 * connection.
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

public class StreamQualityActivity extends BaseActivity {

    private CommonTitleBar titleBar;
    private ListView listView;
    CameraWorkModeAdapter adapter;

    private int position;
    /**
     * Quality level: the stored one at start, then the one set by each row tap before the device
     * confirms it.
     */
    private int videoLevel;
    private DeviceInfo mDeviceInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String sn = getIntent().getStringExtra("device_sn");
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(sn);
        if (mDeviceInfo != null) {
            videoLevel = mDeviceInfo.getVideoQuality();
            setPosition(videoLevel);
        } else {
            // Without a stored device the screen closes, and returning here skips initView, so no
            // views or listeners are set up.
            finish();
            return;
        }
        initView();
    }


    @Override
    protected int initLayout() {
        return R.layout.activity_camera_stream_quality;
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
            // Code 9999 adds a dialog leading to the device info screen or out; the snackbar below
            // appears for every errno.
            if (errno == 9999) {
                CircleDialog.Builder builder = IosDialog.showTitleAndMessage(getString(R.string.dialog_hint),
                        getString(R.string.xmp2p_errtype_nosupport));
                builder.setPositive(getString(R.string.gateway_version_check_firmware), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(StreamQualityActivity.this, DeviceInfoActivity.class);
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


    public void setVideoQualityResult(String result) {
        LogPrint.print_s(result);
        try {
            JSONObject jsonObject = new JSONObject(result);
            String Result = jsonObject.getString("result");
            if (Result.equals("ok")) {
                // Only an ok result commits the chosen level and moves the highlight. Otherwise
                // the old row stays selected, while videoLevel keeps the requested value.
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
        LogPrint.print_s("发送命令");
        // Sends the level chosen by the last row tap.
        setVideoQuality(videoLevel);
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
        adapter = new CameraWorkModeAdapter(this, 2);
        adapter.setSelectedPosition(position);
        listView.setAdapter(adapter);
        // mDeviceInfo is non-null here, since onCreate returns before initView when the lookup
        // fails.
        adapter.setCameraSn(mDeviceInfo.getDeviceSn());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long p3) {
                // Tapping the highlighted row does nothing. Any other row sets videoLevel and
                // connects, and the command goes out from sendCmd.
                if (StreamQualityActivity.this.position != position) {
                    initParm(position);
                    connectDevice();

                } else {
                    LogPrint.print_s("已经是当前模式-->" + StreamQualityActivity.this.position);
                }
            }

        });
    }


    private void setVideoQuality(int mode) {
        // The level goes in the second argument; the first is fixed at 0.
        P2PStreamCall.getInstanceP2P().setVideoQuality(0,mode);
    }

    /**
     * Called after every parsed result, after error handling and in onStop, so each command uses a
     * connection of its own.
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

    /**
     * Maps a row to a level: row 0 gives 0, row 1 gives 3, row 2 gives 2, row 3 gives 1. Other
     * rows leave videoLevel unchanged.
     */
    private void initParm(int position) {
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
     * Inverse of initParm, so a level maps back to the row it came from; for example, row 1 gives
     * level 3, which gives row 1. Any level outside 0 to 3 highlights row 0.
     */
    private void setPosition(int videoLevel) {
        switch (videoLevel) {
            case 0:
                position = 0;
                break;
            case 1:
                position = 3;
                break;
            case 2:
                position = 2;
                break;
            case 3:
                position = 1;
                break;
            default:
                position = 0;
                break;
        }
    }

}
