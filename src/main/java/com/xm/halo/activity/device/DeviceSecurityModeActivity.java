/*
 * Lets the user edit one security scene mode of a device and save it, either to the server alone
 * or first to the device over a P2P link and then to the server. The adapter holds the edited
 * values, and title-bar action 3 starts saveMode. If the adapter says this is not the current
 * mode, only the server is updated. Otherwise command 0x0010 is queued and a connection is opened
 * on a pool thread, and the work then runs through sendCmd, setSceneMode, sceneMode and
 * getSceneMode in turn. The public callbacks are not called in this class, and the activity is
 * registered with BusUtils only between onResume and onStop.
 */
package com.xm.halo.activity.device;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.blankj.utilcode.util.BusUtils;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.halo.R;
import com.xm.halo.activity.BaseActivity;
import com.xm.halo.adapter.SecurityModeSettingAdapter;
import com.xm.halo.common.P2PStreamCall;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.entity.HttpErrorInfo;
import com.xm.halo.entity.Result;
import com.xm.halo.entity.resp.scene.RespScene;
import com.xm.halo.utils.CmdList;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.NetWorkUtils;
import com.xm.halo.utils.OkHttpUtil;
import com.xm.halo.utils.ResultCode;
import com.xm.halo.utils.SnackBarUtils;
import com.xm.halo.utils.ThreadPoolUtils;
import com.xm.halo.utils.XMAccountController;
import com.xm.halo.utils.cache.MMKVUtils;
import com.xm.halo.views.LoadingDialog;
import com.xm.sdk.bean.CameraSceneInfo;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSecurityModeActivity extends BaseActivity
{
    private CommonTitleBar titleBar;
    private SwipeRecyclerView recyclerView;
    private DeviceInfo mDeviceInfo;
    SecurityModeSettingAdapter adapter;
    /**
     * Scene being edited, taken from the intent extra "mode" (default 0). Only 1 and 2 change the
     * header text, icon and title; other values keep the layout defaults.
     */
    private int mode;
    /**
     * Mode the device is in now, from the intent; onCreate copies it into the adapter, and
     * saveMode chooses its path from the adapter's answer.
     */
    private int currentMode;

    /**
     * Commands queued before a connection opens; sendCmd drains them front first.
     */
    private CmdList<Integer> cmdList = new CmdList<>();
    int index;
    /**
     * Filled by setSceneMode and read again by sceneMode once the device confirms, so both must
     * run on the same instance in that order.
     */
    List<CameraSceneInfo> sceneInfos = new ArrayList<>();

    @Override
    protected int initLayout()
    {
        return R.layout.activity_security_mode;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String did = getIntent().getStringExtra("device_sn");
        mode = getIntent().getIntExtra("mode", 0);
        currentMode = getIntent().getIntExtra("current_mode", 0);
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(did);
        initView();
        // The adapter is always built by initView just above. This only syncs it to the intent
        // value: if the adapter reports 1 and the intent says 2, setCurrentMode(2) is called.
        if(adapter  != null)
        {
            if(adapter.getCurrentModeValue() != currentMode)
            {
                LogPrint.print_s("刷新了当前模式为：" +currentMode);
                adapter.setCurrentMode(currentMode);
            }
        }
    }

    private void initView()
    {
        titleBar = findViewById(R.id.security_mode_setting_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener()
        {
            @Override
            public void onClicked(View v, int action, String extra)
            {
                // Action 2 closes the screen and action 3 saves; every other action is ignored.
                if (action == 2)
                {
                    finish();
                } else if (action == 3) {
                    LogPrint.print_s(adapter.getSceneMode().toString());
                    saveMode();

                }
            }
        });
        recyclerView = findViewById(R.id.security_mode_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // Inflated against the RecyclerView for its layout params but not attached, because
        // addHeaderView adds it below.
        View header = getLayoutInflater().inflate(R.layout.adapter_security_mode_header, recyclerView,false);
        ImageView imageView = header.findViewById(R.id.security_mode_icon);
        TextView textView = header.findViewById(R.id.a_security_mode_name);
        if(mode == 1)
        {
            textView.setText(getString(R.string.tab_security_home));
            titleBar.getCenterTextView().setText(getString(R.string.tab_security_home_setting));
            imageView.setImageResource(R.drawable.adapter_security_item_home_up);
        }else if(mode == 2)
        {
            textView.setText(getString(R.string.tab_security_away));
            titleBar.getCenterTextView().setText(getString(R.string.tab_security_away_setting));
            imageView.setImageResource(R.drawable.adapter_security_item_away_up);
        }
        recyclerView.addHeaderView(header);
        adapter = new SecurityModeSettingAdapter(DeviceSecurityModeActivity.this,mDeviceInfo,mode);
        recyclerView.setAdapter(adapter);
    }


    @Override
    public void onStop()
    {
         super.onStop();
        // Pairs with the register in onResume, and ends any open P2P session when the screen
        // leaves view.
        BusUtils.unregister(this);
        closeP2P();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        BusUtils.register(this);
    }

    /**
     * Synchronized because both error callbacks and onStop can reach it.
     */
    private synchronized void closeP2P()
    {
        LoadingDialog.dismissDialog();
        P2PStreamCall.getInstance().stopConnect();
    }

    public void p2pErrorConnect(String es)
    {
        LogPrint.print_s("p2pErrorConnect--->" + es);
        // es must be a decimal integer string, e.g. "-3" gives errno -3; other text throws
        // NumberFormatException before the snackbar and closeP2P.
        int errno = Integer.valueOf(es);
        SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(errno));
        closeP2P();
    }

    public void p2pErrorMessage(String es)
    {
        LogPrint.print_s("p2pErrorMessage ------> " + es);
        try
        {
            // If the JSON does not parse or has no "errno", only the trace is printed, and the
            // session is still closed below.
            JSONObject jsonObject = new JSONObject(es);
            int currentCode = jsonObject.getInt("errno");
            SnackBarUtils.topErrorMessage(this, titleBar, ResultCode.getP2PCodeMessage(currentCode));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    public void sendCmd()
    {
        LogPrint.print_s("发送命令");
        // Each queued code is taken from the head and removed after handling, so each one runs
        // once. Only 0x0010 has an effect; other codes are just dropped.
        while (cmdList.size() > 0)
        {
            int cmd = cmdList.get(0);
            if(cmd == 0x0010)
            {
                setSceneMode();
            }
            cmdList.remove(0);
        }
    }

    /**
     * Handles the device's reply to the scene command. On "ok", the adapter's scene is written
     * into each camera's stored DeviceInfo and into MMKV, and the same settings are then sent to
     * the server. On any other reply, or on a parse error, the JSON is logged and the session is
     * closed.
     */
    public void sceneMode(String json)
    {
        try
        {
            JSONObject object = new JSONObject(json);
            // A missing "result" key throws JSONException, which leads to the catch and then to
            // closeP2P.
            String result = object.getString("result");
            if(result != null && result.equals("ok"))
            {
                for (CameraSceneInfo sceneInfo:sceneInfos)
                {
                    DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(sceneInfo.getCameraSn());
                    deviceInfo.setSceneMode(adapter.getSceneMode().getScene_mode());
                    deviceInfo.setPushState(sceneInfo.isPushState()?1:0);
                    deviceInfo.setRecordState(sceneInfo.isRecordState()?1:0);
                    // One MMKV key per camera, e.g. serial "SN1" gives "scene_modeSN1".
                    String sceneModeKey = "scene_mode" + sceneInfo.getCameraSn();
                    LogPrint.print_s("sceneModeKey = " + sceneModeKey + " | mode = " + adapter.getSceneMode().getScene_mode());
                    MMKVUtils.getSceneMode().encode(sceneModeKey,adapter.getSceneMode().getScene_mode());
                    LogPrint.print_s("保存 --->" + sceneInfo.getCameraSn());
                    LogPrint.print_s("保存 --->sceneMode " + adapter.getSceneMode().getScene_mode());
                    DBUtils.getInstance().saveDeviceInfo(deviceInfo.getDeviceSn(),deviceInfo);
                }
                List<String> sns = new ArrayList<>();
                // Type 1 sends the serials of its child items, and an empty list if it has none;
                // every other type sends only its own serial.
                if(mDeviceInfo.getDeviceType() == 1)
                {
                    List<DeviceInfo> infos = mDeviceInfo.getDeviceItems();
                    if(infos != null && infos.size() > 0)
                    {
                        for (DeviceInfo deviceInfo:infos)
                        {
                            sns.add(deviceInfo.getDeviceSn());
                        }
                    }
                }else {
                    sns.add(mDeviceInfo.getDeviceSn());
                }
                XMAccountController.saveCameraScenMode(sns, adapter.getSceneMode(), new OkHttpUtil.NetCall()
                {
                    @Override
                    public void success(Result result, Call call, String json)
                    {
                        // The dialog is closed before getSceneMode runs, so that refresh runs
                        // without a loading indicator.
                        LoadingDialog.dismissDialog();
                        LogPrint.print_s(json);
                        getSceneMode();
                    }

                    @Override
                    public void failed(Call call, IOException e)
                    {
                        // Failure shows a message only when the network is down, but the dialog is
                        // always dismissed.
                        if(!NetWorkUtils.getInstance().isNetworkAvailable()  )
                        {
                            SnackBarUtils.topErrorMessage(DeviceSecurityModeActivity.this,titleBar, getString(R.string.network_loading_error_string));
                        }
                        LoadingDialog.dismissDialog();
                    }

                    @Override
                    public void error(HttpErrorInfo errorInfo)
                    {
                        if(errorInfo != null)
                        {
                            if(!errorInfo.isNetworkAvailable()  )
                            {
                                SnackBarUtils.topErrorMessage(DeviceSecurityModeActivity.this,titleBar, getString(R.string.network_loading_error_string));
                            }
                        }
                        LoadingDialog.dismissDialog();
                    }
                });
                // Returning here skips the closeP2P below, so after an "ok" the link stays open
                // until onStop.
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogPrint.print_s(json);
        closeP2P();
    }

    /**
     * Builds one CameraSceneInfo for each child device whose serial appears in the stored scene
     * list, copying the adapter's flags (1 becomes true). It then sends the scene mode with that
     * list over P2P. For example, children A and B with list entries A and C send only A. A null
     * scene list or no children still sends an empty list.
     */
    private void setSceneMode()
    {
        List<RespScene> sceneList = DBUtils.getInstance().getScenMode().getScene_list();
        // Cleared first so that a repeated save does not add entries twice.
        sceneInfos.clear();
        if(sceneList != null)
        {
            List<DeviceInfo> infos = mDeviceInfo.getDeviceItems();
            for (DeviceInfo deviceInfo:infos != null ? infos : new ArrayList<DeviceInfo>())
            {
                for (RespScene scene:sceneList)
                {
                    // Every matching entry is added, so a serial listed twice in the scene list
                    // gives two entries.
                    if(scene.getCamera_sn().equals(deviceInfo.getDeviceSn()))
                    {
                        CameraSceneInfo sceneInfo = new CameraSceneInfo();
                        sceneInfo.setCameraSn(scene.getCamera_sn());
                        sceneInfo.setRecordState(adapter.getSceneMode().getRecord_state() == 1);
                        sceneInfo.setPushState(adapter.getSceneMode().getPush_state() == 1);
                        sceneInfo.setCameraAlarmState(adapter.getSceneMode().getCamera_alarm_state() == 1);
                        sceneInfo.setBaseAlarmState(adapter.getSceneMode().getBase_alarm_state() == 1);
                        sceneInfos.add(sceneInfo);
                    }
                }
            }
        }
        P2PStreamCall.getInstanceP2P().setDeviceSceneMode(adapter.getSceneMode().getScene_mode(),sceneInfos);
    }
    private void saveMode()
    {
        LogPrint.print_s("当前模式类型---》" + adapter.getCurrentMode());
        // False means the edited mode is not active on the device, so nothing needs to go over
        // P2P.
        if(!adapter.getCurrentMode())
        {
            LogPrint.print_s("只保存服务器参数---》");
            // The dialog stays up through getSceneMode on success; failed and error close it.
            LoadingDialog.showDialog(this);
            List<String> sns = new ArrayList<>();
            if(mDeviceInfo.getDeviceType() == 1)
            {
                List<DeviceInfo> infos = mDeviceInfo.getDeviceItems();
                if(infos != null && infos.size() > 0)
                {
                    for (DeviceInfo deviceInfo:infos)
                    {
                        sns.add(deviceInfo.getDeviceSn());
                    }
                }
            }else {
                sns.add(mDeviceInfo.getDeviceSn());
            }
            XMAccountController.saveCameraScenMode(sns, adapter.getSceneMode(), new OkHttpUtil.NetCall()
            {
                @Override
                public void success(Result result, Call call, String json)
                {
                    LogPrint.print_s(json);
                    getSceneMode();
                }

                @Override
                public void failed(Call call, IOException e)
                {
                    LoadingDialog.dismissDialog();
                }

                @Override
                public void error(HttpErrorInfo errorInfo)
                {
                    if(errorInfo != null && !errorInfo.isNetworkAvailable()  )
                    {
                        SnackBarUtils.topErrorMessage(DeviceSecurityModeActivity.this,titleBar, getString(R.string.network_loading_error_string));
                    }
                    LoadingDialog.dismissDialog();
                }
            });
        }else {
            // Queued before connecting so that sendCmd finds it once the connection is up.
            cmdList.add(0x0010);
            LoadingDialog.showDialog(this);
            // The connection is opened off the UI thread, and the dialog shown just above covers
            // the wait.
            ThreadPoolUtils.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    P2PStreamCall.getInstance().connectDevice(mDeviceInfo);
                }
            });
            LogPrint.print_s(mDeviceInfo.getDeviceDid());
        }
    }

    /**
     * Fetches the scene modes of all cameras stored in the local database. On a successful result
     * it saves the raw JSON and closes the screen. The dialog is dismissed in every callback.
     */
    public void getSceneMode()
    {
        List<DeviceInfo> deviceInfos = DBUtils.getInstance().getCameraList();
        ArrayList<String> sns = new ArrayList<>();
        for (DeviceInfo deviceInfo:deviceInfos)
        {
            sns.add(deviceInfo.getDeviceSn());
        }
        XMAccountController.getCameraSceneMode(sns, new OkHttpUtil.NetCall()
        {
            @Override
            public void success(Result result, Call call, String json)
            {
                LogPrint.print_s(json);
                LoadingDialog.dismissDialog();
                // A false result only dismisses the dialog, and the screen stays open with no
                // message.
                if(result.isResult())
                {
                    DBUtils.getInstance().saveScenMode(json);
                    finish();
                }

            }

            @Override
            public void failed(Call call, IOException e)
            {
                LoadingDialog.dismissDialog();
            }

            @Override
            public void error(HttpErrorInfo errorInfo)
            {
                if(errorInfo != null)
                {
                    if(!errorInfo.isNetworkAvailable()  )
                    {
                        SnackBarUtils.topErrorMessage(DeviceSecurityModeActivity.this,titleBar, getString(R.string.network_loading_error_string));
                    }
                }
                LoadingDialog.dismissDialog();
            }
        });
    }
}
