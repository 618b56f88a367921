/*
 * Shows the settings screen for the gateway whose serial arrives in the "device_sn" extra, opens a
 * sub-screen for each setting, and runs restart and removal. Restart and factory reset are queued
 * as numeric codes in cmdList, and a P2P connection is opened on a worker thread. EventBus
 * messages drive the rest: "bus_send_cmd" sends the queued codes, and a "314" or "1000" reply or
 * an error message ends in closeP2P. Removal deletes the device on the server and reloads the
 * device list, and for share level 1 it also sends a factory reset. The flags isFactory and
 * isGetList let the screen close only once both of those paths are done.
 */
package com.xm.adorcam.activity.device;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.callback.ConfigText;
import com.mylhyl.circledialog.params.ButtonParams;
import com.mylhyl.circledialog.params.TextParams;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.activity.user.ChangeNameActivity;
import com.xm.adorcam.common.P2PStreamCall;
import com.xm.adorcam.entity.CustomNetCall;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.CmdList;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.IosDialog;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.ResultCode;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.ThreadPoolUtils;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.views.LoadingDialog;

import java.io.IOException;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网关设置页面
 */
public class GatewaySettingActivity extends BaseActivity {


    private TextView nameTv;
    private TextView titleNameTv;
    /**
     * Pending command codes, 314 for reboot and 1000 for factory reset, which sendCmd sends in the
     * order they were added when a "bus_send_cmd" event arrives.
     */
    private CmdList<Integer> cmdList = new CmdList<>();
    /**
     * False only while a factory reset started by a removal is outstanding; closeP2P sets it back
     * to true and then tries finishActivity.
     */
    private boolean isFactory = true;
    /**
     * Set true once the device list has been reloaded after a removal; together with isFactory it
     * gates finishActivity.
     */
    private boolean isGetList = false;
    /**
     * Guards connectDevice against starting a second connection and is cleared only in closeP2P.
     */
    private boolean isConnect = false;
    private DeviceInfo mDeviceInfo;
    private RelativeLayout mAlarmVolumeRl;
    private ImageView mAlarmVolumeIv;
    private ScrollView scrollView;
    private CommonTitleBar titleBar;

    @Override
    protected int initLayout() {
        return R.layout.activity_gateway_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String deviceSn = getIntent().getStringExtra("device_sn");
        // initView and every handler below read this DeviceInfo, so the lookup must happen before
        // initView runs.
        mDeviceInfo=DBUtils.getInstance().getDeviceInfo(deviceSn);
        initView();
        AppLog.log("deviceSn = "+deviceSn+", mDeviceInfo = "+mDeviceInfo);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The subscription lasts only from onResume to onPause, so P2P replies posted while
        // another screen is in front are not delivered here. The isRegistered checks keep a
        // repeated resume from registering twice.
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.log("onActivityResult---->");
        // Result codes 200 and 201 close this screen whatever the request code. Code 202 carries a
        // new name, which is used only for request 102, the rename screen.
        if (resultCode==200){
            finish();
        }else if (resultCode==201){
            finish();
        }else if (resultCode==202){
            if (requestCode==102){
                if (data!=null){
                    String deviceName=data.getStringExtra("change_device_name");
                    // The header title and the name row both show the device name, so both are
                    // updated.
                    titleNameTv.setText(deviceName);
                    nameTv.setText(deviceName);
                }
            }
        }
    }

    /**
     * 修改名称
     */
    public void onGatewaySettingName(View view) {
        Intent intent = new Intent(this, ChangeNameActivity.class);
        intent.putExtra("name",nameTv.getText().toString());
        intent.putExtra("index",1);
        intent.putExtra("device_sn",mDeviceInfo.getDeviceSn());
        // onActivityResult matches request code 102 to pick up the changed name.
        startActivityForResult(intent,102);
    }
    /**
     * 联网
     */
    public void onGatewaySettingConnection(View view) {
        Intent intent = new Intent(this, GatewayConnectionActivity.class);
        intent.putExtra("device_sn",mDeviceInfo.getDeviceSn());
        // Because onActivityResult checks only the result code here, a 200 or 201 returned by the
        // connection screen also closes these settings.
        startActivityForResult(intent,100);
    }

    /**
     * 修改时间
     */
    public void onGatewaySettingTime(View view) {
        Intent intent = new Intent(this, GatewayTimeSettingActivity.class);
        intent.putExtra("device_sn",mDeviceInfo.getDeviceSn());
        startActivity(intent);
    }

    public void onGatewaySettingStorage(View view) {
        Intent intent = new Intent(this, LocalStorageActivity.class);
        intent.putExtra("device_sn",mDeviceInfo.getDeviceSn());
        startActivity(intent);

    }
    public void onGatewaySettingVolume(View view) {
        Intent intent = new Intent(this, GatewayVolumeActivity.class);
        intent.putExtra("device_sn",mDeviceInfo.getDeviceSn());
        startActivity(intent);
    }
    public void onGatewayPairedDevice(View view) {
        Intent intent = new Intent(this, GatewayPairedDeviceActivity.class);
        intent.putExtra("device_sn",mDeviceInfo.getDeviceSn());
        startActivity(intent);
    }
    public void onGatewaySettingDeviceInfo(View view) {
        Intent intent = new Intent(this, DeviceInfoActivity.class);
        intent.putExtra("device_sn",mDeviceInfo.getDeviceSn());
        startActivity(intent);
    }
    public void onGatewaySettingRestart(View view) {
        IosDialog.showNegativeAndPositive(getString(R.string.dialog_restart_device_message),
                getString(R.string.dialog_confirm), getString(R.string.dialog_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The reboot code is queued before connecting, so sendCmd finds it when
                        // the connection posts "bus_send_cmd". If a connection is already in
                        // progress, connectDevice returns early and the code waits in the queue
                        // for that connection.
                        cmdList.add(314);
                        LoadingDialog.showDialog(GatewaySettingActivity.this, false);
                        connectDevice();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }).show(getSupportFragmentManager());
    }
    public void onGatewaySettingRemove(View view) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_delete_warning, null);
        TextView messageTv = dialogView.findViewById(R.id.dialog_warning_message);
        TextView titleTv = dialogView.findViewById(R.id.dialog_title);
        dialogView.findViewById(R.id.dialog_warning_icon).setVisibility(View.GONE);
        titleTv.setText(R.string.delete_device);
        // The message resource holds a "[]" placeholder, which is removed here rather than filled
        // with a name.
        messageTv.setText(getString(R.string.dialog_remove_this_device).replace("[]", ""));
        // A width of 0.75f is a fraction of the screen width, and the dialog can be closed only
        // through its two buttons.
        new CircleDialog.Builder()
                .setWidth(0.75f)
                .setBodyView(dialogView, null)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setPositive(getString(R.string.dialog_delete), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LoadingDialog.showDialog(GatewaySettingActivity.this);
                        // The share level decides whether a factory reset follows the server-side
                        // deletion.
                        deleteDevice(mDeviceInfo.getShareLevel());
                    }
                })
                .configPositive(new ConfigButton() {
                    @Override
                    public void onConfig(ButtonParams params) {
                        params.textColor = Color.parseColor("#FD4A2E");
                    }
                })
                .setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                })
                .show(getSupportFragmentManager());
    }

    /**
     * Closes the screen only when the device-list reload and any factory reset have both finished,
     * so whichever path completes second does the closing. Example: at level 1, if the list
     * returns first, isGetList is true but isFactory is still false, so nothing happens until
     * closeP2P sets isFactory and calls here again.
     */
    private void finishActivity() {
        if (isFactory && isGetList) {
            LoadingDialog.dismissDialog();
            finish();
        }
    }

    /**
     * Deletes the device on the server with a first argument of 1. On a positive result, share
     * level 1 clears isFactory, queues code 1000 and connects so the device is reset as well,
     * while any other level needs only the list reload. The list is then fetched, saved to the
     * database and announced with a sticky "bus_list_reset" event and result code 100, after which
     * finishActivity may close the screen.
     */
    public void deleteDevice(final int level) {
        try {
            XMAccountController.deleteCameraSn(1, mDeviceInfo.getDeviceSn(), new CustomNetCall() {
                @Override
                public void success(Result result, Call call, String responsore) {
                    AppLog.log(responsore);
                    if (result.isResult()) {
                        // Cleared before the list request so that a true left over from an earlier
                        // removal cannot let finishActivity close the screen early.
                        isGetList = false;
                        if (level == 1) {
                            isFactory = false;
                            cmdList.add(1000);
                            connectDevice();
                        } else {
                            isFactory = true;
                        }
                        XMAccountController.getDevList(new OkHttpUtil.NetCall() {
                            @Override
                            public void success(Result result, Call call, String response) {
                                AppLog.log("getDevList-->" + response);
                                DBUtils.getInstance().saveDevicesInfo(response);
                                // Posted as sticky so that a subscriber which registers later
                                // still receives the reset notice.
                                EventBus.getDefault().postSticky(ABusBase.newInstance("bus_list_reset"));
                                setResult(100);
                                isGetList=true;
                                finishActivity();

                            }

                            @Override
                            public void error(HttpErrorInfo error) {
                                // When the list reload fails, isGetList stays false, so the screen
                                // stays open with the loading dialog dismissed.
                                LoadingDialog.dismissDialog();
                            }

                            @Override
                            public void failed(Call call, IOException e) {
                                LoadingDialog.dismissDialog();
                            }
                        });
                    } else {
                        // A negative server result only ends the loading state, since nothing has
                        // been queued or connected yet.
                        LoadingDialog.dismissDialog();
                    }
                }

                @Override
                public void failed(Call call, IOException e) {
                    AppLog.log(e.toString());
                    LoadingDialog.dismissDialog();
                }
                @Override
                public void error(HttpErrorInfo error) {
                    // After the parent handling runs, a snackbar is shown under the title bar only
                    // when the network is unavailable.
                    super.error(error);
                    if (!error.isNetworkAvailable()){
                        SnackBarUtils.topErrorMessage(GatewaySettingActivity.this,titleBar, getString(R.string.network_loading_error_string));

                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void connectDevice() {
        // A second call while a connection is open or still opening only logs. The P2P connect
        // runs on the thread pool so it does not block the UI thread.
        if (isConnect) {
            AppLog.log("正在连接....");
            return;
        }
        isConnect = true;
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                P2PStreamCall.getInstance().connectDevice(mDeviceInfo);
            }
        });
    }

    private void closeP2P() {
        // Resetting isConnect lets the next restart or removal open a new connection.
        isConnect = false;
        LoadingDialog.dismissDialog();
        P2PStreamCall.getInstance().stopConnect();
        // If isFactory is false, this close ends the factory-reset part of a removal, so it is
        // marked done and finishActivity checks whether the list reload has also finished. After a
        // plain reboot isFactory is already true, and the screen stays open.
        if (!isFactory) {
            isFactory = true;
            finishActivity();
        }
    }

    private void initView() {
        titleBar = findViewById(R.id.gateway_setting_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        scrollView = findViewById(R.id.gateway_setting_scroll);

        mAlarmVolumeRl = findViewById(R.id.device_setting_alarm_volume_view);
        // The alarm volume row and its icon are made visible here, whatever the layout sets.
        mAlarmVolumeRl.setVisibility(View.VISIBLE);
        mAlarmVolumeIv = findViewById(R.id.device_setting_alarm_volume_iv);
        mAlarmVolumeIv.setVisibility(View.VISIBLE);
        OverScrollDecoratorHelper.setUpOverScroll(scrollView);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String title) {
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    finish();
                }
            }
        });
        TextView networkTv=findViewById(R.id.gateway_setting_connect_network);
        // Network type 1 shows the Ethernet label, 2 shows the current Wi-Fi SSID, and any other
        // value keeps the layout's default text.
        if (mDeviceInfo.getNetworkType()==1){
            networkTv.setText(getString(R.string.gateway_setting_connect_ethernet));
        }else if (mDeviceInfo.getNetworkType()==2){
            networkTv.setText(mDeviceInfo.getCurSsid());
        }
        titleNameTv=findViewById(R.id.gateway_setting_gateway_title_name_tv);
        titleNameTv.setText(mDeviceInfo.getName());
        nameTv=findViewById(R.id.gateway_setting_gateway_name_tv);
        nameTv.setText(mDeviceInfo.getName());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(ABusBase info) {
        try {
            // Runs on the main thread. Tags carry either a numeric code or a JSON string, and any
            // exception thrown while handling them is caught here and only printed.
            switch (info.getType()) {
                case "bus_error_connect":
                    p2pErrorConnect(info.getTag().toString());
                    break;
                //设备出错信息
                case "bus_error_message":
                    p2pErrorMessage(info.getTag().toString());
                    break;
                case "bus_send_cmd":
                    sendCmd();
                    break;
                // "1000" and "314" are the replies to the factory-reset and reboot commands that
                // sendCmd sends.
                case "1000":
                    factoryDevice(info.getTag().toString());
                    break;
                case "314":
                    rebootDevice(info.getTag().toString());
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works through the queue from the front and sends each known code over the P2P instance;
     * codes other than 314 and 1000 are removed without being sent. Example: a queue of [314,
     * 1000] sends a reboot, then a factory reset, and ends empty.
     */
    public void sendCmd() {
        AppLog.log("发送命令");
        while (cmdList.size() > 0) {
            switch (cmdList.get(0)) {
                case 314:
                    AppLog.log("重启设备--->");
                    P2PStreamCall.getInstanceP2P().rebootDevice();
                    break;
                case 1000:
                    P2PStreamCall.getInstanceP2P().factoryDevice();
                    break;

            }
            cmdList.remove(0);
        }
    }

    public void p2pErrorConnect(String code) {
        AppLog.log("p2pErrorConnect--->" + code);
        // The tag is read as a decimal error code, which ResultCode turns into a warning message
        // before the connection is closed.
        int errCode = Integer.valueOf(code);
        SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(errCode));
        closeP2P();
    }

    public void p2pErrorMessage(String msg) {
        AppLog.log("p2pErrorMessage ------> " + msg);
        try {
            JSONObject jsonObject = new JSONObject(msg);
            int errCode = jsonObject.getInt("errno");
            SnackBarUtils.topErrorMessage(this,titleBar, ResultCode.getP2PCodeMessage(errCode));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // closeP2P runs even when the message is not valid JSON, so the connection flag and the
        // loading dialog are released on both paths.
        closeP2P();
    }

    /**
     * The reply is parsed, but the connection is closed whatever its result. That closeP2P call is
     * what marks the factory-reset part of a removal as finished.
     */
    public void factoryDevice(String msg) {
        AppLog.log(msg);
        boolean success;
        try {
            JSONObject jsonObject = new JSONObject(msg);
            success = jsonObject.getString("result").equals("ok");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    /**
     * Only a reply whose "result" is "ok" shows the confirmation dialog. A failed result, a
     * missing key or invalid JSON still ends in closeP2P.
     */
    public void rebootDevice(String msg) {
        AppLog.log(msg);
        boolean success;
        try {
            JSONObject jsonObject = new JSONObject(msg);
            success = jsonObject.getString("result").equals("ok");
            if (success) {
                IosDialog.getDefaultDialog()
                        .setText(getString(R.string.dialog_guide_wifi_config_success))
                        .configText(new ConfigText() {
                            @Override
                            public void onConfig(TextParams params) {
                                params.padding = new int[]{20, 20, 20, 20};
                                params.textSize = 18;
                                params.textColor = getResources().getColor(R.color.color_title_text_black);
                            }
                        })
                        .setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        })
                        .show(getSupportFragmentManager());
                closeP2P();
            } else {
                closeP2P();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            closeP2P();
        }
    }

}
