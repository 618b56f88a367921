/*
 * Lets the user choose a camera's work mode from three rows and applies it to the device over a
 * short-lived P2P connection. Each row maps to a mode, clip and trigger value; the third row uses
 * a custom pair cached from the server or the database, with 30 and 5 as fallback. A click sets
 * position and those values, connects on a worker thread and sends them on bus_send_cmd. When
 * event "25" reports "ok", the adapter marks the row and the values are saved to the stored
 * DeviceInfo; any other outcome puts position back to the saved mode's row.
 */
package com.xm.adorcam.activity.camera;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.adapter.CameraWorkModeAdapter;
import com.xm.adorcam.common.P2PStreamCall;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.entity.resp.CameraCustomWork;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.ResultCode;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.ThreadPoolUtils;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.views.LoadingDialog;

import java.io.IOException;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 摄像机工作模式设置
 */

public class CameraWorkModeActivity extends BaseActivity {

    private CommonTitleBar titleBar;
    private ListView listView;

    /**
     * Set as soon as a row is clicked, before the device confirms, while the adapter's selected
     * row changes only on success; resetPosition brings the two back in line.
     */
    private int position;
    CameraWorkModeAdapter adapter;

    private DeviceInfo mDeviceInfo;
    //工作模式
    private int mode;
    // 重新触发时间
    private int trigger;
    //录像时长
    private int clip;

    /**
     * Custom clip and trigger for the third row, null until loaded from the database in onResume
     * or from the server; initParm falls back to 30 and 5 while it is null.
     */
    private CameraCustomWork cameraCustomWork;

    @Override
    protected int initLayout() {
        return R.layout.activity_camera_work_mode;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String device_sn = getIntent().getStringExtra("device_sn");
        // Requires a stored device for the device_sn extra, as its work mode and serial are read
        // directly.
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(device_sn);
        mode = mDeviceInfo.getWorkMode();
        // A negative stored mode selects row 0 and skips initPosition, so no server fetch runs.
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

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Re-read on every resume. The asynchronous getCameraWorkMode sets the field before it
        // stores the values, so a resume in between, which finds nothing stored, keeps them.
        CameraCustomWork stored = DBUtils.getInstance().getCameraCustomWork(mDeviceInfo.getDeviceSn());
        if (stored != null) {
            cameraCustomWork = stored;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Leaving the screen closes any open connection and dismisses the loading dialog.
        closeP2P();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(ABusBase msg) {
        try {
            // Exceptions from the handlers, such as a non-numeric error code, are caught and
            // printed here.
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
                case "25":
                    setCameraWorkMode(msg.getTag().toString());
                    return;
                default:
                    return;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void p2pErrorConnect(String code) {

        AppLog.log("p2pErrorConnect code =" + code);

        int msgCode = Integer.valueOf(code);

        SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(msgCode));

        // Undoes the click: position goes back to the row of the saved mode, which the adapter
        // never left.
        resetPosition(mDeviceInfo.getWorkMode());
        closeP2P();
    }

    public void p2pErrorMessage(String jsonString) {

        AppLog.log("p2pErrorMessage jsonString = " + jsonString);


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

    /**
     * Send cmd
     */
    public void sendCmd() {
        AppLog.log("发送命令");
        // Sends the values initParm set for the clicked row; they reach the stored DeviceInfo only
        // when the "25" reply says ok.
        P2PStreamCall.getInstanceP2P().setCameraWorkMode(mode, clip, trigger);
    }


    public void setCameraWorkMode(String jsonString) {
        AppLog.log("jsonString = " + jsonString);
        try {
            JSONObject object = new JSONObject(jsonString);
            String result = object.getString("result");
            // The adapter and the stored record change only on "ok". On any other result, position
            // goes back to the saved row that the list still shows.
            if (result.equals("ok")) {
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
                // Saving here makes the new mode the one that resetPosition falls back to after a
                // later failure.
                mDeviceInfo.setWorkMode(mode);
                mDeviceInfo.setClipLength(clip);
                mDeviceInfo.setReTrigger(trigger);
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
            } else {
                resetPosition(mDeviceInfo.getWorkMode());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            resetPosition(mDeviceInfo.getWorkMode());
        }
        closeP2P();
    }


    private void initView() {
        titleBar = findViewById(R.id.camera_work_mode_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {//标题栏监听
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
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
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {

                // Example: saved mode 2 shows row 1; a click on row 2 sets position 2, mode 3 and
                // the custom clip and trigger, then connects. A second click on row 1 would only
                // log.
                if (position != i) {
                    position = i;
                    initParm(position);
                    AppLog.log("电源管理选择模式 position = " + position);
                    connectDevice();
                } else {
                    AppLog.log("已经是当前模式-->" + position);
                }


            }
        });
    }

    private synchronized void closeP2P() {
        // Dismisses the dialog shown by connectDevice and stops the connection; it runs after each
        // reply, each error event and in onStop.
        LoadingDialog.dismissDialog();

        P2PStreamCall.getInstance().stopConnect();
    }

    private synchronized void connectDevice() {
        LoadingDialog.showDialog(this, false);
        // The connect call runs on the thread pool; the dialog shown first stays until closeP2P.
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                P2PStreamCall.getInstance().connectDevice(mDeviceInfo);
            }
        });
    }

    private void initParm(int position) {
        // Row 0 gives mode 1 with clip 10 and trigger 0, row 1 gives mode 2 with clip 30 and
        // trigger 0, and row 2 gives mode 3 with the custom pair. Any other index leaves the three
        // fields as they were, so the previous values would be sent.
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
                } else {
                    clip = cameraCustomWork.getClip();
                    trigger = cameraCustomWork.getTrigger();
                }
                break;
        }
    }

    private void initPosition() {
        // Mode 1 maps to row 0, mode 2 to row 1 and every other non-negative mode to row 2.
        if (mode == 1) {
            position = 0;
        } else if (mode == 2) {
            position = 1;
        } else {
            position = 2;
        }
        // The server fetch runs only for rows 0 and 1; on row 2 the custom pair comes from the
        // onResume database read alone.
        if (position != 2) {
            getCameraWorkMode();
        }
    }

    /**
     * Same mapping as initPosition, with a negative mode giving row 0 as in onCreate, but without
     * the fetch; called with the saved mode to undo an unconfirmed click.
     */
    private void resetPosition(int mode) {
        if (mode == 1 || mode < 0) {
            position = 0;
        } else if (mode == 2) {
            position = 1;
        } else {
            position = 2;
        }
    }

    public void getCameraWorkMode() {
        // Reads clip_length and re_trigger from the response's payload object into a new
        // CameraCustomWork that replaces both the field and the stored copy. A false result, a
        // missing key or a transport failure leaves the previous values in place.
        XMAccountController.getCameraWorkMode(mDeviceInfo.getDeviceSn(), new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String data) {
                AppLog.log(data);
                if (result.isResult()) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        JSONObject payload = jsonObject.getJSONObject("payload");
                        int clip = payload.getInt("clip_length");
                        int trigger = payload.getInt("re_trigger");
                        CameraCustomWork cameraCustomWork = new CameraCustomWork();
                        cameraCustomWork.setClip(clip);
                        cameraCustomWork.setTrigger(trigger);
                        CameraWorkModeActivity.this.cameraCustomWork = cameraCustomWork;
                        DBUtils.getInstance().saveCameraCustomWork(mDeviceInfo.getDeviceSn(), cameraCustomWork);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void failed(Call call, IOException e) {
                AppLog.log(e.getMessage());

            }

            @Override
            public void error(HttpErrorInfo error) {
                // Only an error reporting that no network is available shows a message; other
                // errors pass silently.
                if (error != null && !error.isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(CameraWorkModeActivity.this, titleBar, getString(R.string.network_loading_error_string));
                }

            }
        });
    }
}
