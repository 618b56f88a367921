/*
 * Drives the gateway settings screen: it loads the device by the "device_sn" extra, fills the
 * title, name and network rows, and opens sub-screens for renaming, connection, time, storage,
 * volume, paired devices and device info. Reboot and removal go through confirmation dialogs.
 * Reboot queues a command and opens a P2P connection. Removal deletes the device on the server and
 * refreshes the stored device list, and at share level 1 it also queues a factory reset over P2P.
 * The public callbacks at the end take P2P outcomes: sendCmd drains the queued commands, and every
 * error or reply path ends in closeP2P, which works with finishActivity to decide when the screen
 * closes.
 */
package com.xm.halo.activity.device;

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

import com.blankj.utilcode.util.BusUtils;
import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.callback.ConfigText;
import com.mylhyl.circledialog.params.ButtonParams;
import com.mylhyl.circledialog.params.TextParams;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.halo.R;
import com.xm.halo.activity.BaseActivity;
import com.xm.halo.activity.user.ChangeNameActivity;
import com.xm.halo.common.P2PStreamCall;
import com.xm.halo.entity.CustomNetCall;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.entity.HttpErrorInfo;
import com.xm.halo.entity.Result;
import com.xm.halo.utils.CmdList;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.IosDialog;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.OkHttpUtil;
import com.xm.halo.utils.ResultCode;
import com.xm.halo.utils.SnackBarUtils;
import com.xm.halo.utils.ThreadPoolUtils;
import com.xm.halo.utils.XMAccountController;
import com.xm.halo.views.LoadingDialog;
import com.xm.halo.views.SnackbarUtils;

import java.io.IOException;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class GatewaySettingActivity extends BaseActivity {
    //待发送的p2p命令
    private CmdList<Integer> cmdList = new CmdList<>();

    /**
     * isFactory and isGetList are the two conditions finishActivity waits for. isFactory starts
     * true and is only cleared while a factory reset is outstanding, and isGetList becomes true
     * once the refreshed device list has been saved.
     */
    private boolean isFactory = true;//是否恢复出厂设置
    private boolean isGetList = false;//是否获取设备列表
    /**
     * Set by connectDevice and cleared only in closeP2P, so it blocks a second connection attempt
     * until the current one has been closed.
     */
    private boolean isConnect = false;//是否正在连接

    private ScrollView scrollView;//为了拉伸下拉效果

    private DeviceInfo mDeviceInfo;//当前设备的信息

    private CommonTitleBar titleBar;

    private TextView titleNameTv, nameTv;

    private ImageView mAlarmVolumeIv;
    private RelativeLayout mAlarmVolumeRl;

    @Override
    protected int initLayout() {
        return R.layout.activity_gateway_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String deviceSN = getIntent().getStringExtra("device_sn");
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(deviceSN);
        initView();
        // Logs the serial together with the lookup result, which shows whether the database had
        // the device.
        LogPrint.print_s("deviceSn = " + deviceSN + ", mDeviceInfo = " + mDeviceInfo);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is tied to onResume and onPause, so bus events reach this activity only
        // while it is in the foreground.
        BusUtils.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusUtils.unregister(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogPrint.print_s("onActivityResult---->");
        // Result codes 200 and 201 both close this screen. Code 202 only matters for request 102,
        // the rename screen started by onGatewaySettingName, and the name it returns updates both
        // the header and the name row.
        if (resultCode == 200) {
            finish();
        } else if (resultCode == 201) {
            finish();
        } else if (resultCode == 202) {
            if (requestCode == 102) {
                //修改名称
                if (data != null) {
                    String name = data.getStringExtra("change_device_name");
                    titleNameTv.setText(name);
                    nameTv.setText(name);
                }
            }
        }
    }

    public void onGatewaySettingName(View view) {
        Intent intent = new Intent(this, ChangeNameActivity.class);
        // Passes the name currently shown rather than mDeviceInfo's, so a rename made earlier in
        // this session is the starting value.
        intent.putExtra("name", nameTv.getText().toString());
        intent.putExtra("index", 1);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivityForResult(intent, 102);
    }

    public void onGatewaySettingConnection(View view) {
        Intent intent = new Intent(this, GatewayConnectionActivity.class);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivityForResult(intent, 100);
    }

    public void onGatewaySettingTime(View view) {
        Intent intent = new Intent(this, GatewayTimeSettingActivity.class);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivity(intent);
    }

    public void onGatewaySettingStorage(View view) {
        //存储位置
        Intent intent = new Intent(this, LocalStorageActivity.class);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivity(intent);
    }

    public void onGatewaySettingVolume(View view) {
        //音量设置
        Intent intent = new Intent(this, GatewayVolumeActivity.class);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivity(intent);
    }

    public void onGatewayPairedDevice(View view) {
        //已配对设备
        Intent intent = new Intent(this, GatewayPairedDeviceActivity.class);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivity(intent);
    }

    public void onGatewaySettingDeviceInfo(View view) {
        //设备信息
        Intent intent = new Intent(this, DeviceInfoActivity.class);
        intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
        startActivity(intent);
    }

    public void onGatewaySettingRestart(View view) {
        //重启设备
        IosDialog.showNegativeAndPositive(getString(R.string.dialog_restart_device_message),
                getString(R.string.dialog_confirm), getString(R.string.dialog_cancel),
                new View.OnClickListener() {
                    //确定
                    @Override
                    public void onClick(View v) {
                        // The reboot code is queued before connecting, and sendCmd later maps 314
                        // to rebootDevice. If a connection is already in progress, connectDevice
                        // returns without starting another, and the code waits in the queue.
                        cmdList.add(314);
                        LoadingDialog.showDialog(GatewaySettingActivity.this, false);
                        connectDevice();
                    }
                }, new View.OnClickListener() {
                    //取消
                    @Override
                    public void onClick(View v) {
                    }
                }).show(getSupportFragmentManager());
    }

    public void onGatewaySettingRemove(View view) {
        //移除设备
        View removeView = LayoutInflater.from(GatewaySettingActivity.this).inflate(R.layout.dialog_delete_warning, null);
        TextView messageTv = removeView.findViewById(R.id.dialog_warning_message);
        TextView title = removeView.findViewById(R.id.dialog_title);
        View delImage = removeView.findViewById(R.id.dialog_warning_icon);
        delImage.setVisibility(View.GONE);
        title.setText(R.string.delete_device);
        String result = getString(R.string.dialog_remove_this_device);
        // Strips the "[]" placeholder from the message string instead of filling it with a device
        // name.
        result = result.replace("[]", "");
        messageTv.setText(result);
        new CircleDialog.Builder()
                .setWidth(0.75f)
                .setBodyView(removeView, null)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setPositive(getString(R.string.dialog_delete), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LoadingDialog.showDialog(GatewaySettingActivity.this);
                        // The share level picks the removal path in deleteDevice: level 1 also
                        // factory-resets the gateway over P2P.
                        deleteDevice(mDeviceInfo.getShareLevel());
                    }
                }).configPositive(new ConfigButton() {
            @Override
            public void onConfig(ButtonParams params) {
                params.textColor = Color.parseColor("#FD4A2E");
            }
        }).setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        }).show(getSupportFragmentManager());
    }

    /**
     * Closes the screen only when both conditions hold, so it can be called from either finishing
     * path. Example with share level 1: if the list refresh completes first, isGetList is true but
     * isFactory is false, and nothing happens. When closeP2P later sets isFactory true and calls
     * here again, the screen finishes. In the other order, closeP2P's call does nothing and the
     * list callback finishes the screen.
     */
    private void finishActivity() {
        if (isFactory && isGetList) {
            LoadingDialog.dismissDialog();
            finish();
        }
    }

    public void deleteDevice(int shareLevel) {
        try {
            XMAccountController.deleteCameraSn(1, mDeviceInfo.getDeviceSn(), new CustomNetCall() {
                @Override
                public void success(Result result, Call call, String response) {
                    LogPrint.print_s(response);
                    if (result.isResult()) {
                        // isGetList is reset before the refresh starts, so a true left from an
                        // earlier call cannot let finishActivity close the screen early.
                        isGetList = false;
                        if (shareLevel == 1) {
                            // Clearing isFactory makes finishActivity also wait for the P2P reply;
                            // sendCmd dispatches code 1000 to factoryDevice.
                            isFactory = false;
                            //恢复出厂设置
                            cmdList.add(1000);
                            connectDevice();
                        } else {
                            // Without a factory reset, only the list refresh gates closing.
                            isFactory = true;
                        }
                        //获取设备列表
                        XMAccountController.getDevList(new OkHttpUtil.NetCall() {
                            @Override
                            public void success(Result result, Call call, String response) {
                                LogPrint.print_s("getDevList-->" + response);
                                // The refreshed server list is saved locally, and a sticky bus
                                // event is posted so subscribers that register afterwards still
                                // receive it. setResult(100) is set before finishing so the caller
                                // sees it.
                                DBUtils.getInstance().saveDevicesInfo(response);
                                BusUtils.postSticky("bus_list_reset");
                                setResult(100);
                                isGetList = true;
                                finishActivity();
                            }

                            @Override
                            public void failed(Call call, IOException e) {
                                // On refresh failure the spinner is dismissed but isGetList stays
                                // false, so the screen remains open.
                                LoadingDialog.dismissDialog();
                            }

                            @Override
                            public void error(HttpErrorInfo errorInfo) {
                                LoadingDialog.dismissDialog();
                            }
                        });
                    } else {
                        // The server rejected the deletion: nothing changes locally and the screen
                        // stays open.
                        LoadingDialog.dismissDialog();
                    }
                }

                @Override
                public void failed(Call call, IOException e) {
                    LogPrint.print_s(e.toString());
                    LoadingDialog.dismissDialog();
                }

                @Override
                public void error(HttpErrorInfo errorInfo) {
                    super.error(errorInfo);
                    // super.error runs first, and the snackbar is added only when the failure
                    // comes from having no network.
                    if (!errorInfo.isNetworkAvailable()) {
                        SnackBarUtils.topErrorMessage(GatewaySettingActivity.this, titleBar, getString(R.string.network_loading_error_string));
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void connectDevice() {
        // Repeated requests while a connection is in progress are logged and ignored.
        if (isConnect) {
            LogPrint.print_s("正在连接....");
            return;
        }
        isConnect = true;
        // P2PStreamCall.connectDevice runs on a pool thread, so the connection attempt does not
        // block the UI thread.
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                P2PStreamCall.getInstance().connectDevice(mDeviceInfo);
            }
        });
    }

    //关闭p2p连接
    private void closeP2P() {
        // Clears the connection guard, dismisses the spinner and stops the P2P session on every
        // call. isFactory is restored, and finishActivity retried, only when a factory reset was
        // pending, which is how a removal at share level 1 completes.
        isConnect = false;
        LoadingDialog.dismissDialog();
        P2PStreamCall.getInstance().stopConnect();
        if (!isFactory) {
            isFactory = true;
            finishActivity();
        }
    }

    private void initView() {
        titleBar = findViewById(R.id.gateway_setting_title_bar);
        //标题字体加粗
        TextView titleCenterTv = titleBar.getCenterTextView();
        titleCenterTv.getPaint().setFakeBoldText(true);
        scrollView = findViewById(R.id.gateway_setting_scroll);
        mAlarmVolumeRl = findViewById(R.id.device_setting_alarm_volume_view);
        // The alarm volume row and its icon are made visible here, whatever the layout declares.
        mAlarmVolumeRl.setVisibility(View.VISIBLE);
        mAlarmVolumeIv = findViewById(R.id.device_setting_alarm_volume_iv);
        mAlarmVolumeIv.setVisibility(View.VISIBLE);
        OverScrollDecoratorHelper.setUpOverScroll(scrollView);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                switch (action) {
                    case CommonTitleBar.ACTION_LEFT_BUTTON:
                        finish();
                        break;
                }
            }
        });
        TextView connectNetworkTv = findViewById(R.id.gateway_setting_connect_network);
        // Network type 1 shows the Ethernet label and type 2 shows the current SSID; any other
        // value leaves the layout's text.
        if (mDeviceInfo.getNetworkType() == 1) {
            //有线网络
            connectNetworkTv.setText(getString(R.string.gateway_setting_connect_ethernet));
        } else if (mDeviceInfo.getNetworkType() == 2) {
            //WiFi
            connectNetworkTv.setText(mDeviceInfo.getCurSsid());
        }
        titleNameTv = findViewById(R.id.gateway_setting_gateway_title_name_tv);
        titleNameTv.setText(mDeviceInfo.getName());
        nameTv = findViewById(R.id.gateway_setting_gateway_name_tv);
        nameTv.setText(mDeviceInfo.getName());
    }

    //执行p2p发送命令
    public void sendCmd() {
        LogPrint.print_s("发送命令");
        // Drains the queue in insertion order: each pass reads index 0, dispatches it and removes
        // it, so a reboot and a factory reset queued together are sent as two calls. Unknown codes
        // are removed without being sent.
        while (cmdList.size() > 0) {
            int cmd = cmdList.get(0);
            switch (cmd) {
                case 314:
                    //重启
                    LogPrint.print_s("重启设备--->");
                    P2PStreamCall.getInstanceP2P().rebootDevice();
                    break;
                case 1000:
                    //恢复出厂设置
                    P2PStreamCall.getInstanceP2P().factoryDevice();
                    break;
                default:
                    break;
            }
            cmdList.remove(0);
        }
    }

    //p2p连接错误回调
    public void p2pErrorConnect(String error) {
        LogPrint.print_s("p2pErrorConnect--->" + error);
        // The error arrives as a decimal string and is parsed to look up its message.
        int errorCode = Integer.valueOf(error);
        SnackBarUtils.topWarnMessage(this.titleBar, ResultCode.getP2PCodeMessage(errorCode));
        closeP2P();
    }

    //p2p错误回调
    public void p2pErrorMessage(String error) {
        LogPrint.print_s("p2pErrorMessage ------> " + error);
        try {
            JSONObject jsonObject = new JSONObject(error);
            // The reply is JSON whose errno field selects the message. If parsing fails, only the
            // stack trace is printed, and closeP2P still runs afterwards.
            int errno = jsonObject.getInt("errno");
            SnackBarUtils.topErrorMessage(GatewaySettingActivity.this, this.titleBar, ResultCode.getP2PCodeMessage(errno));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    public void factoryDevice(String result) {
        LogPrint.print_s(result);
        try {
            JSONObject jsonObject = new JSONObject(result);
            String res = jsonObject.getString("result");
            // Neither outcome triggers any action here. closeP2P runs after the check regardless,
            // even when the JSON cannot be parsed, and that is what lets a removal at share level
            // 1 finish.
            if (res.equals("ok")) {
                //恢复出厂设置成功
            } else {
                //恢复出厂设置失败
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    public void rebootDevice(String result) {
        LogPrint.print_s(result);
        try {
            JSONObject jsonObject = new JSONObject(result);
            String res = jsonObject.getString("result");
            // Only an "ok" result shows the confirmation dialog. Every path, including a parse
            // failure, calls closeP2P, so the connection guard is released for the next command.
            if (res.equals("ok")) {
                //重启设备成功
                IosDialog.getDefaultDialog().setText(getString(R.string.dialog_guide_wifi_config_success)).configText(new ConfigText() {
                    @Override
                    public void onConfig(TextParams params) {
                        params.padding = new int[]{20, 20, 20, 20};
                        params.textSize = 18;
                        params.textColor = getResources().getColor(R.color.color_title_text_black);
                    }
                }).setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }).show(getSupportFragmentManager());
                closeP2P();
            } else {
                closeP2P();
                //重启设备失败
            }
        } catch (JSONException e) {
            e.printStackTrace();
            closeP2P();
        }
    }
}
