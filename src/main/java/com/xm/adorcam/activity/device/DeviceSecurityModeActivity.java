/*
 * Lets the user edit one security scene for a device and saves it. mode 1 is home and mode 2 is
 * away. Saving takes one of two paths, chosen by the adapter's current-mode flag. The P2P path
 * queues command 16, connects to the device and sends per-camera settings when a bus_send_cmd
 * event arrives; on an ok reply to event 16 it writes them to the local database and MMKV, then
 * posts to the server. The server-only path posts directly. Both paths end by re-fetching scene
 * modes for every stored camera and finishing on success, while EventBus is registered only
 * between onResume and onStop.
 */
package com.xm.adorcam.activity.device;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.adapter.SecurityModeSettingAdapter;
import com.xm.adorcam.common.P2PStreamCall;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.entity.resp.scene.RespScene;
import com.xm.adorcam.entity.resp.scene.RespSceneMode;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.CmdList;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.NetWorkUtils;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.ResultCode;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.ThreadPoolUtils;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.utils.cache.MMKVUtils;
import com.xm.adorcam.views.LoadingDialog;
import com.xm.sdk.bean.CameraSceneInfo;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSecurityModeActivity extends BaseActivity {
    /**
     * mode is the scene being edited, read from the intent: 1 shows home labels, 2 away labels,
     * and any other value leaves the header text and title unset. currentMode is the device's
     * active mode from the intent, defaulting to 0.
     */
    private int mode,currentMode;
    private DeviceInfo mDeviceInfo;
    private CommonTitleBar titleBar;
    private SwipeRecyclerView recyclerView;
    SecurityModeSettingAdapter adapter;
    /**
     * Queue of pending P2P command codes; saveMode adds 16 and sendCmd drains it once a
     * bus_send_cmd event arrives.
     */
    private CmdList<Integer> cmdList = new CmdList<>();
    int index;
    /**
     * Per-camera settings built by setSceneMode and read back by sceneMode when the reply comes,
     * so the reply is applied to the same cameras that were sent.
     */
    List<CameraSceneInfo> sceneInfos = new ArrayList<>();
    @Override
    protected int initLayout() {
        return R.layout.activity_security_mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String deviceSn = getIntent().getStringExtra("device_sn");
        mode = getIntent().getIntExtra("mode",0);
        currentMode = getIntent().getIntExtra("current_mode",0);
        // Looked up by serial; the adapter and both save paths use this record, including its
        // sub-device list when its type is 1.
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(deviceSn);
        initView();
        // initView always assigns the adapter, so this only syncs the adapter's selection to the
        // intent's current mode when the two differ.
        if(adapter != null)
            if(adapter.getCurrentModeValue() != currentMode){
                AppLog.log("刷新了当前模式为：" + currentMode);
                adapter.setCurrentMode(currentMode);
            }
    }

    private void initView() {
        titleBar = findViewById(R.id.security_mode_setting_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                // 2: left button, 3: right text
                if(action == CommonTitleBar.ACTION_LEFT_BUTTON){
                    finish();
                }else if(action == CommonTitleBar.ACTION_RIGHT_TEXT){
                    saveMode();
                }
            }
        });
        recyclerView = findViewById(R.id.security_mode_recycler_view);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);
        // Inflated with attachToRoot false because the list attaches the header itself through
        // addHeaderView.
        View header = getLayoutInflater().inflate(R.layout.adapter_security_mode_header,recyclerView,false);
        ImageView iconMode = header.findViewById(R.id.security_mode_icon);
        TextView textView = header.findViewById(R.id.a_security_mode_name);
        if(mode == 1){
            textView.setText(getString(R.string.tab_security_home));
            titleBar.getCenterTextView().setText(getString(R.string.tab_security_home_setting));
            iconMode.setImageResource(R.drawable.adapter_security_item_home_up);
        }else if(mode == 2){
            textView.setText(getString(R.string.tab_security_away));
            titleBar.getCenterTextView().setText(getString(R.string.tab_security_away_setting));
            iconMode.setImageResource(R.drawable.adapter_security_item_away_up);
        }
        recyclerView.addHeaderView(header);
        adapter = new SecurityModeSettingAdapter(this,mDeviceInfo,mode);
        recyclerView.setAdapter(adapter);
    }
    @Override
    public void onStop() {
        // Unregisters before closing the link so no further P2P events reach this screen once
        // hidden; closing also dismisses any loading dialog left open.
        super.onStop();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        closeP2P();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Guarded because onResume runs again after each onStop, and EventBus throws when the same
        // subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }
    /**
     * Dismisses the loading dialog and stops the shared P2P connection; reached from onStop, both
     * error handlers and a failed scene reply.
     */
    private synchronized void closeP2P() {
        LoadingDialog.dismissDialog();
        P2PStreamCall.getInstance().stopConnect();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(ABusBase message) {
        // Any exception from a handler, such as a non-numeric error code or a null tag, is caught
        // and printed here, so the rest of that handler, including its closeP2P call, does not
        // run.
        try {
            switch (message.getType()) {
                case "bus_error_connect":
                    p2pErrorConnect(message.getTag().toString());
                    break;
                case "bus_error_message":
                    p2pErrorMessage(message.getTag().toString());
                    break;
                case "bus_send_cmd":
                    sendCmd();
                    break;
                // Carries the device's reply for the command code 16 queued by saveMode.
                case "16":
                    sceneMode(message.getTag().toString());
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    public void p2pErrorConnect(String errorCode) {
        AppLog.log("p2pErrorConnect--->" + errorCode);
        // Integer.valueOf throws on a non-numeric code; that exception goes to onEventBusMsg's
        // catch.
        int errno = Integer.valueOf(errorCode);
        SnackBarUtils.topWarnMessage(titleBar,ResultCode.getP2PCodeMessage(errno));
        closeP2P();
    }
    public void p2pErrorMessage(String message) {
        AppLog.log("p2pErrorMessage ------> " + message);
        try {
            // Expects JSON with an integer errno; if parsing fails no message is shown, but the
            // link is still closed below.
            JSONObject jsonObject = new JSONObject(message);
            int errno = jsonObject.getInt("errno");
            SnackBarUtils.topErrorMessage(this,titleBar,ResultCode.getP2PCodeMessage(errno));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }
    public void sendCmd() {
        AppLog.log("发送命令");
        // Drains the whole queue: only code 16 triggers a send, other codes are removed without
        // action, and each entry is removed after handling so it runs once.
        while (cmdList.size() > 0) {
            //设置布撤防
            if(cmdList.get(0) == 16){
                setSceneMode();
            }
            cmdList.remove(0);
        }
    }
    public void sceneMode(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            String resultValue = jsonObject.getString("result");
            // Only an ok result applies the change; any other value, or unparsable JSON, falls
            // through to log the raw reply and close the link.
            if(resultValue != null && resultValue.equals("ok")){
                // Each camera sent by setSceneMode gets the new scene mode, plus push and record
                // flags stored as 1 or 0. The mode is also cached in MMKV under scene_mode
                // followed by the serial, so serial ABC gives the key scene_modeABC.
                for(CameraSceneInfo cameraSceneInfo : sceneInfos){
                    DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(cameraSceneInfo.getCameraSn());
                    deviceInfo.setSceneMode(adapter.getSceneMode().getScene_mode());
                    deviceInfo.setPushState(cameraSceneInfo.isPushState() ? 1 : 0);
                    deviceInfo.setRecordState(cameraSceneInfo.isRecordState() ? 1 : 0);
                    String sceneModeKey = "scene_mode" + cameraSceneInfo.getCameraSn();
                    AppLog.log("sceneModeKey = " + sceneModeKey + " | mode = " +adapter.getSceneMode().getScene_mode());
                    MMKVUtils.getSceneMode().encode(sceneModeKey,adapter.getSceneMode().getScene_mode());
                    AppLog.log("保存 --->" + cameraSceneInfo.getCameraSn());
                    AppLog.log("保存 --->sceneMode " + adapter.getSceneMode().getScene_mode());
                    DBUtils.getInstance().saveDeviceInfo(deviceInfo.getDeviceSn(),deviceInfo);
                }
                List<String> camera_sns = new ArrayList<>();
                // Type 1 devices contribute their sub-devices' serials, which yields an empty list
                // if those are null or empty; any other type contributes its own serial.
                if(mDeviceInfo.getDeviceType() == 1){
                    List<DeviceInfo> devices = mDeviceInfo.getDeviceItems();
                    if (devices != null && devices.size() > 0) {
                        for (DeviceInfo item : devices) {
                            camera_sns.add(item.getDeviceSn());
                        }
                    }
                }else{
                    camera_sns.add(mDeviceInfo.getDeviceSn());
                }
                RespSceneMode sceneMode = null;
                // With no scene from the adapter, a default is posted: currentMode with push,
                // record, camera alarm and base alarm all set to 1.
                if(adapter.getSceneMode() == null){
                    sceneMode = new RespSceneMode();
                    sceneMode.setScene_mode(currentMode);
                    sceneMode.setPush_state(1);
                    sceneMode.setRecord_state(1);
                    sceneMode.setCamera_alarm_state(1);
                    sceneMode.setBase_alarm_state(1);
                }else{
                    sceneMode = adapter.getSceneMode();
                }
                XMAccountController.saveCameraScenMode(camera_sns, sceneMode, new OkHttpUtil.NetCall() {
                    @Override
                    public void success(Result result, Call call, String response) {
                        LoadingDialog.dismissDialog();
                        AppLog.log(response);
                        // Re-fetches scene modes, which dismisses the dialog again and finishes
                        // the screen if that fetch returns a true result.
                        getSceneMode();
                    }
                    @Override
                    public void failed(Call call, IOException e) {
                        if (!NetWorkUtils.getInstance().isNetworkAvailable()) {
                            SnackBarUtils.topErrorMessage(DeviceSecurityModeActivity.this,titleBar, getString(R.string.network_loading_error_string));
                        }
                        LoadingDialog.dismissDialog();
                    }

                    @Override
                    public void error(HttpErrorInfo errorInfo) {
                        if (errorInfo != null && !errorInfo.isNetworkAvailable()) {
                            SnackBarUtils.topErrorMessage(DeviceSecurityModeActivity.this,titleBar, getString(R.string.network_loading_error_string));
                        }
                        LoadingDialog.dismissDialog();
                    }
                });
                // Returning here skips closeP2P, so the link stays open until onStop.
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppLog.log(result);
        closeP2P();
    }
    /**
     * Builds one CameraSceneInfo for each pair of a sub-device and a stored scene entry with the
     * same camera serial, copying the adapter's four flags with 1 meaning true. It then sends the
     * adapter's scene mode with that list over P2P. With no stored scene list or no sub-devices,
     * an empty list is sent.
     */
    private void setSceneMode(){
        List<RespScene> list = DBUtils.getInstance().getScenMode().getScene_list();
        CameraSceneInfo cameraSceneInfo;
        // Cleared first so that sceneMode later applies only the cameras from this send.
        sceneInfos.clear();
        if(list != null && mDeviceInfo.getDeviceItems() != null){
            for(DeviceInfo deviceInfo : mDeviceInfo.getDeviceItems()){
                for(RespScene respScene : list){
                    if(respScene.getCamera_sn().equals(deviceInfo.getDeviceSn())){
                        cameraSceneInfo = new CameraSceneInfo();
                        cameraSceneInfo.setCameraSn(respScene.getCamera_sn());
                        cameraSceneInfo.setRecordState(adapter.getSceneMode().getRecord_state() == 1);
                        cameraSceneInfo.setPushState(adapter.getSceneMode().getPush_state() == 1);
                        cameraSceneInfo.setCameraAlarmState(adapter.getSceneMode().getCamera_alarm_state() == 1);
                        cameraSceneInfo.setBaseAlarmState(adapter.getSceneMode().getBase_alarm_state() == 1);
                        sceneInfos.add(cameraSceneInfo);
                    }
                }
            }
        }
        P2PStreamCall.getInstanceP2P().setDeviceSceneMode(adapter.getSceneMode().getScene_mode(),sceneInfos);
    }

    private void saveMode() {
        AppLog.log("当前模式类型---》" + adapter.getCurrentMode() );
        // A true flag selects the P2P path, where the actual send waits for the bus_send_cmd event
        // after connecting; false posts to the server only.
        if(adapter.getCurrentMode()){
            cmdList.add(16);
            LoadingDialog.showDialog(this);
            // Connecting runs on the thread pool, off the main thread; the loading dialog stays up
            // until a bus event handler or a server callback dismisses it.
            ThreadPoolUtils.execute(new Runnable() {
                @Override
                public void run() {
                    P2PStreamCall.getInstance().connectDevice(mDeviceInfo);
                }
            });
            AppLog.log(mDeviceInfo.getDeviceDid());
        }else{
            // Builds the same serial list and default scene as sceneMode, but writes nothing to
            // the local database or MMKV first.
            AppLog.log("只保存服务器参数---》");
            LoadingDialog.showDialog(this);
            List<String> camera_sns = new ArrayList<>();
            if(mDeviceInfo.getDeviceType() == 1){
                List<DeviceInfo> devices = mDeviceInfo.getDeviceItems();
                if (devices != null && devices.size() > 0) {
                    for (DeviceInfo item : devices) {
                        camera_sns.add(item.getDeviceSn());
                    }
                }
            }else{
                camera_sns.add(mDeviceInfo.getDeviceSn());
            }
            RespSceneMode sceneMode = null;
            if(adapter.getSceneMode() == null){
                sceneMode = new RespSceneMode();
                sceneMode.setScene_mode(currentMode);
                sceneMode.setPush_state(1);
                sceneMode.setRecord_state(1);
                sceneMode.setCamera_alarm_state(1);
                sceneMode.setBase_alarm_state(1);
            }else{
                sceneMode = adapter.getSceneMode();
            }
            XMAccountController.saveCameraScenMode(camera_sns, sceneMode, new OkHttpUtil.NetCall() {
                @Override
                public void success(Result result, Call call, String response) {
                    AppLog.log(response);
                    getSceneMode();
                }
                @Override
                public void failed(Call call, IOException e) {
                    LoadingDialog.dismissDialog();
                }

                @Override
                public void error(HttpErrorInfo errorInfo) {
                    if (errorInfo != null && !errorInfo.isNetworkAvailable()) {
                        SnackBarUtils.topErrorMessage(DeviceSecurityModeActivity.this,titleBar, getString(R.string.network_loading_error_string));
                    }
                    LoadingDialog.dismissDialog();
                }
            });
        }

    }
    /**
     * Requests scene modes for every camera in the local database, not only this device. On a true
     * result the raw response is stored and the screen finishes; a false result only dismisses the
     * dialog and leaves the user here.
     */
    public void getSceneMode(){
        List<DeviceInfo> deviceInfos = DBUtils.getInstance().getCameraList();
        List<String> list = new ArrayList<>();
        for(DeviceInfo deviceInfo : deviceInfos){
            list.add(deviceInfo.getDeviceSn());
        }
        XMAccountController.getCameraSceneMode(list, new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String response) {
                AppLog.log(response);
                LoadingDialog.dismissDialog();
                // A successful HTTP call can still carry a false result, in which case nothing is
                // saved.
                if(result.isResult()){
                    DBUtils.getInstance().saveScenMode(response);
                    finish();
                }
            }

            @Override
            public void failed(Call call, IOException e) {
                LoadingDialog.dismissDialog();
            }

            @Override
            public void error(HttpErrorInfo errorInfo) {
                if (errorInfo != null && !errorInfo.isNetworkAvailable()) {
                    SnackBarUtils.topErrorMessage(DeviceSecurityModeActivity.this,titleBar, getString(R.string.network_loading_error_string));
                }
                LoadingDialog.dismissDialog();
            }
        });
    }
}
