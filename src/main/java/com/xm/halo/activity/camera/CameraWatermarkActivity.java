/*
 * Lets the user pick a camera watermark setting from a list, where the index of the chosen row is
 * the value sent to the device and stored as the record's OSD logo. Tapping a row other than the
 * current one stores it in watermarkStatus, shows the loading dialog and opens a P2P connection on
 * a pool thread. sendCmd then sends that value, and setOSDDisplayResult or an error handler closes
 * the connection. The position field and the adapter highlight change only after an "ok" reply, so
 * a failure needs no undo. BusUtils registration spans onResume to onStop.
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
import com.xm.halo.adapter.WatermarkAdapter;
import com.xm.halo.common.P2PStreamCall;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.entity.config.DevFunction;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.DevUtils;
import com.xm.halo.utils.IosDialog;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.ResultCode;
import com.xm.halo.utils.SnackBarUtils;
import com.xm.halo.utils.ThreadPoolUtils;
import com.xm.halo.views.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraWatermarkActivity extends BaseActivity {


    private DeviceInfo mDeviceInfo;
    private CommonTitleBar titleBar;
    private ListView listView;
    WatermarkAdapter adapter;

    /**
     * Row the device confirmed or that was loaded from storage; taps on this row send nothing.
     */
    private int position;


    private DevFunction devFunction;
    /**
     * Row from the last tap. It becomes position only after an "ok" reply.
     */
    private int watermarkStatus;

    @Override
    protected int initLayout() {
        return R.layout.activity_watermark_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String DEVIC_SN = getIntent().getStringExtra("device_sn");
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(DEVIC_SN);
        if (mDeviceInfo != null) {
            // A missing device record or an unknown model leaves devFunction null, which the
            // fallback below handles.
            devFunction = DevUtils.getModelConfig(this, mDeviceInfo.getDeviceModel());
        }

        // Fallback config with watermark value 2, so initView can always build the adapter.
        if (devFunction == null) {
            devFunction = new DevFunction();
            devFunction.setWatermark(2);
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

    public void p2pErrorConnect(String code) {
        LogPrint.print_s("p2pErrorConnect--->" + code);
        // A code that is not numeric throws NumberFormatException before the warning and the close
        // run.
        int c = Integer.valueOf(code);
        SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(c));
        closeP2P();
    }

    public void p2pErrorMessage(String jsonString) {
        LogPrint.print_s("p2pErrorMessage ------> " + jsonString);
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            int errno = jsonObject.getInt("errno");
            // errno 9999 also opens a dialog: its positive button opens DeviceInfoActivity for
            // this device and its negative button leaves. The snackbar follows in either case.
            if (errno == 9999) {
                CircleDialog.Builder builder = IosDialog.showTitleAndMessage(getString(R.string.dialog_hint),
                        getString(R.string.xmp2p_errtype_nosupport));
                builder.setPositive(getString(R.string.gateway_version_check_firmware), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(CameraWatermarkActivity.this, DeviceInfoActivity.class);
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
        // Runs even when parsing fails, so the loading dialog is dismissed after any error reply.
        closeP2P();
    }

    public void setOSDDisplayResult(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            String result = jsonObject.getString("result");
            // Any reply other than "ok" leaves storage and the highlight as they were. A reply
            // with no "result" key throws JSONException and is only logged.
            if (result.equals("ok")) {
                mDeviceInfo.setOsdLogo(watermarkStatus);
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
                position = watermarkStatus;
                // The highlight moves only at this point, so the list never shows a value the
                // device did not accept.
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
        LogPrint.print_s("发送命令");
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
        listView = (ListView) findViewById(R.id.camera_watermark_lv);
        // The adapter gets the watermark value from the model config, or 2 from the fallback.
        adapter = new WatermarkAdapter(this, devFunction.getWatermark());

        // A missing device record and a stored -1 both select row 1.
        int osdLogo = mDeviceInfo != null ? mDeviceInfo.getOsdLogo() : -1;
        if (osdLogo == -1) {
            osdLogo = 1;
        }
        position = osdLogo;
        adapter.setPosition(position);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The parameter shadows the field, so the field is named through the outer class
                // to compare the tapped row with the confirmed one.
                if (CameraWatermarkActivity.this.position != position) {
                    watermarkStatus = position;
                    connectDevice();
                } else {
                    LogPrint.print_s("已经是当前模式-->" + CameraWatermarkActivity.this.position);
                }
            }
        });
    }


    private void setOSDDisplay(int watermarkStatus) {

        // Sends the row index as the OSD value, with 0 as the first argument.
        P2PStreamCall.getInstanceP2P().setOSDDisplay(0, watermarkStatus);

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
}
