/*
 * Lets the user choose among three camera work modes, each a preset of mode, clip length and
 * re-trigger, and sends the choice to the device over P2P. A stored mode of 1 maps to row 0, 2 to
 * row 1, any other value to row 2, and a negative value to row 0. Outside row 2, an HTTP request
 * caches the device's clip and re-trigger values as the custom preset. A tap fills the three
 * values and connects. sendCmd then sends them, and each reply or error handler closes the
 * connection and calls resetPosition.
 */
package com.xm.halo.activity.camera;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.blankj.utilcode.util.BusUtils;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.halo.R;
import com.xm.halo.activity.BaseActivity;
import com.xm.halo.adapter.CameraWorkModeAdapter;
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

/**
 * 工作模式界面
 */
public class CameraWorkModeActivity extends BaseActivity {


    private DeviceInfo mDeviceInfo;
    private CommonTitleBar titleBar;
    CameraWorkModeAdapter adapter;
    private ListView listView;
    /**
     * Selected row. A tap changes it before the device answers, and resetPosition realigns it with
     * the stored mode after every reply or error.
     */
    private int position;
    /**
     * The mode, clip and trigger values sent by sendCmd. A tap sets them through initParm; until
     * then mode holds the stored work mode read in onCreate.
     */
    private int mode;
    private int clip;
    private int trigger;

    /**
     * Cached custom preset, reloaded from the database on every resume. It is null when nothing
     * has been saved, and then initParm uses 30 and 5.
     */
    private CameraCustomWork cameraCustomWork;


    @Override
    protected int initLayout() {
        return R.layout.activity_camera_work_mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        String DEVIC_SN = getIntent().getStringExtra("device_sn");
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(DEVIC_SN);
        mode = mDeviceInfo.getWorkMode();
        // A negative stored mode selects row 0 and skips the fetch in initPosition.
        if (mode < 0) {
            position = 0;
        } else {
            initPosition();
        }
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusUtils.register(this);
        cameraCustomWork = DBUtils.getInstance().getCameraCustomWork(mDeviceInfo.getDeviceSn());
    }

    @Override
    public void onStop() {
        super.onStop();
        BusUtils.unregister(this);
        closeP2P();
    }

    public void p2pErrorConnect(String code) {

        LogPrint.print_s("p2pErrorConnect code =" + code);
        int c = Integer.valueOf(code);
        SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(c));
        // The device was not reached, so position returns to the row of the stored mode.
        resetPosition(mDeviceInfo.getWorkMode());
        closeP2P();
    }

    public void p2pErrorMessage(String jsonString) {
        LogPrint.print_s("p2pErrorMessage jsonString = " + jsonString);
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            int errno = jsonObject.getInt("errno");
            SnackBarUtils.topErrorMessage(this, titleBar, ResultCode.getP2PCodeMessage(errno));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        resetPosition(mDeviceInfo.getWorkMode());
        closeP2P();
    }

    public void sendCmd() {
        LogPrint.print_s("发送命令");
        P2PStreamCall.getInstanceP2P().setCameraWorkMode(mode, clip, trigger);
    }


    public void setCameraWorkMode(String jsonString) {
        LogPrint.print_s("jsonString = " + jsonString);

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            String result = jsonObject.getString("result");
            if (result.equals("ok")) {
                // The highlight moves only on success. On failure the adapter keeps the old row,
                // and resetPosition brings position back to match it.
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
                mDeviceInfo.setWorkMode(mode);
                mDeviceInfo.setClipLength(clip);
                mDeviceInfo.setReTrigger(trigger);
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // After success the stored mode is already the new one, so the new row stays. After a
        // refusal, or a reply with no "result" key, position returns to the old row.
        resetPosition(mDeviceInfo.getWorkMode());
        closeP2P();
    }

    private void initView() {

        titleBar = findViewById(R.id.camera_work_mode_title_bar);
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

        listView = findViewById(R.id.camera_work_mode_list_view);
        adapter = new CameraWorkModeAdapter(this);
        adapter.setSelectedPosition(position);
        listView.setAdapter(adapter);
        adapter.setCameraSn(mDeviceInfo.getDeviceSn());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on the current row sends nothing. The parameter shadows the field, so the
                // field is named through the outer class.
                if (CameraWorkModeActivity.this.position != position) {
                    // Set before the reply, so initParm and the success branch both use the tapped
                    // row.
                    CameraWorkModeActivity.this.position = position;
                    initParm(CameraWorkModeActivity.this.position);
                    LogPrint.print_s("电源管理选择模式 position = " + CameraWorkModeActivity.this.position);
                    connectDevice();
                } else {
                    LogPrint.print_s("已经是当前模式-->" + CameraWorkModeActivity.this.position);
                }
            }
        });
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

        // Row 0 gives mode 1, clip 10, trigger 0. Row 1 gives mode 2, clip 30, trigger 0. Row 2
        // gives mode 3 with the cached clip and trigger, or 30 and 5 when nothing is cached. Any
        // other row keeps the previous three values.
        switch (position) {
            case 0:
                mode = 1;
                clip = 10;
                trigger = 0;
                break;
            case 1:
                mode = 2;
                clip = 30;
                trigger = 0;
                break;
            case 2:
                mode = 3;
                if (cameraCustomWork == null) {
                    clip = 30;
                    trigger = 5;
                    // Returns early so the null preset is never read.
                    return;
                }
                clip = cameraCustomWork.getClip();
                trigger = cameraCustomWork.getTrigger();
                break;
            default:
                break;
        }
    }

    private void initPosition() {

        if (mode == 1) {
            position = 0;
        } else if (mode == 2) {
            position = 1;
        } else {
            position = 2;
        }
        // Row 2 skips the fetch, so the custom preset is refreshed only while the stored mode maps
        // to rows 0 or 1.
        if (position != 2) {
            getCameraWorkMode();
        }
    }

    /**
     * Same mapping as onCreate and initPosition, but without the fetch.
     */
    private void resetPosition(int mode) {

        // mode here is the value in the device record. After a successful save it already holds
        // the new mode.
        if (mode < 0) {
            position = 0;
        } else if (mode == 1) {
            position = 0;
        } else if (mode == 2) {
            position = 1;
        } else {
            position = 2;
        }
    }

    public void getCameraWorkMode() {

        // The callback writes only to the database, not to the cameraCustomWork field, so initParm
        // sees the fetched values after the next onResume reload.
        XMAccountController.getCameraWorkMode(mDeviceInfo.getDeviceSn(), new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String response) {

                LogPrint.print_s(response);
                // Reads payload.clip_length and payload.re_trigger. If either key is missing,
                // JSONException is thrown and nothing is saved.
                if (result.isResult()) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONObject payload = jsonObject.getJSONObject("payload");
                        int clipLength = payload.getInt("clip_length");
                        int reTrigger = payload.getInt("re_trigger");
                        // This local shadows the field of the same name.
                        CameraCustomWork cameraCustomWork = new CameraCustomWork();
                        cameraCustomWork.setClip(clipLength);
                        cameraCustomWork.setTrigger(reTrigger);
                        DBUtils.getInstance().saveCameraCustomWork(mDeviceInfo.getDeviceSn(), cameraCustomWork);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void failed(Call call, IOException e) {

                // Transport failures are only logged and show nothing to the user.
                LogPrint.print_s(e.getMessage());
            }

            @Override
            public void error(HttpErrorInfo errorInfo) {

                // A message is shown only when the network is unavailable; other HTTP errors
                // produce no visible message.
                if (null != errorInfo && !errorInfo.isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(CameraWorkModeActivity.this, titleBar, getString(R.string.network_loading_error_string));
                }
            }
        });
    }
}
