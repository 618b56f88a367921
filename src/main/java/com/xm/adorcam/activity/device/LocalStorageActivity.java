/*
 * Shows a camera's storage card figures and runs card repair, clear and format over a P2P link.
 * Figures come from the stored device record, from an HTTP query in onResume and from P2P replies.
 * Each source writes into mDeviceInfo, saves it through DBUtils and redraws through refreshSDCard.
 * Commands go into cmdMap keyed by their id, and connectDevice opens the link. A bus_send_cmd
 * event makes sendCmd send every queued command, and each reply handler dequeues its id on success
 * and closes the link. Bus events arrive only between onStart and onStop, and onStop also closes
 * the link.
 */
package com.xm.adorcam.activity.device;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mylhyl.circledialog.BaseCircleDialog;
import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.callback.ConfigText;
import com.mylhyl.circledialog.callback.ConfigTitle;
import com.mylhyl.circledialog.params.ButtonParams;
import com.mylhyl.circledialog.params.TextParams;
import com.mylhyl.circledialog.params.TitleParams;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.common.P2PStreamCall;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.HttpErrorInfo;
import com.xm.adorcam.entity.Result;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.OkHttpUtil;
import com.xm.adorcam.utils.ResultCode;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.ThreadPoolUtils;
import com.xm.adorcam.utils.XMAccountController;
import com.xm.adorcam.views.LoadingDialog;

import java.io.IOException;
import java.text.DecimalFormat;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description：本地存储
 */
public class LocalStorageActivity extends BaseActivity {

    private CommonTitleBar titleBar;

    /**
     * The free, total and used views are redrawn by refreshSDCard, while the days and motions
     * views are filled once in onCreate.
     */
    private TextView freeTV, totalTV, usedTV, daysTV, motionsTV;
    /**
     * Loaded from DBUtils by serial in onCreate. Every handler updates and saves this same object,
     * so the screen and the stored record hold the same figures.
     */
    private DeviceInfo mDeviceInfo;

    /**
     * The card-needs-format prompt. It is non-null while shown, which lets showCardFormatDialog
     * avoid opening a second one.
     */
    private BaseCircleDialog mDialog;

    /**
     * Mode sent with command 23: 2 for repair, 1 for clear. It is read only when the queued
     * command is sent, so the last button tapped before sending decides the mode.
     */
    private int option;



    @Override
    protected int initLayout() {
        return R.layout.activity_local_storage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The state is checked twice: first the one passed by the caller, then the stored one. The
        // mDialog guard in showCardFormatDialog keeps this to one prompt when both are 2.
        showCardFormatDialog(getIntent().getIntExtra("card_state", 0));
        String sn = getIntent().getStringExtra("device_sn");
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(sn);
        showCardFormatDialog(mDeviceInfo.getCardState());
        initView();
        // Draws the stored figures at once, before any fresh reply arrives.
        refreshSDCard();
        long protectedTime = mDeviceInfo.getProtectedTime();
        // A negative time is treated as now, which gives 0 days.
        if (protectedTime < 0) {
            protectedTime = System.currentTimeMillis();
        }
        // Whole days since protectedTime, rounded down. 1000*3600*24 is 86,400,000 ms, which fits
        // in an int, so a time 3 days and 5 hours ago gives 3.
        int days = (int) ((System.currentTimeMillis() - protectedTime) / (1000 * 3600 * 24));
        // The string resource holds a [] marker that is replaced by the count.
        daysTV.setText(getString(R.string.local_storage_protected).replace("[]", "" + days));
        int motionsNum = mDeviceInfo.getMotionsNum();
        // A negative count is shown as 0.
        if (motionsNum < 0 ) {
            motionsNum = 0;
        }
        motionsTV.setText(getString(R.string.local_storage_motions).replace("[]", "" + motionsNum));

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering only when not yet registered avoids the error EventBus raises on a second
        // register call for the same object.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume queries the card twice: the server over HTTP here, and the device over P2P
        // below. Whichever answers updates the same record.
        XMAccountController.getSDCardInfo(mDeviceInfo.getDeviceSn(), new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String response) {
                AppLog.log(response + "------->");
                try {
                    JSONObject object = new JSONObject(response);
                    JSONObject payload = object.getJSONObject("payload");
                    if (payload == null) {
                        return;
                    }
                    // If any of the four fields is missing, the JSONException is caught below.
                    // Because the setters come after all four reads, the record is then left
                    // unchanged.
                    int cardState = payload.getInt("card_state");
                    int free = payload.getInt("free");
                    int used = payload.getInt("used");
                    int total = payload.getInt("total");
                    mDeviceInfo.setCardState(cardState);
                    mDeviceInfo.setCardFree(free);
                    mDeviceInfo.setCardTotal(total);
                    mDeviceInfo.setCardUsed(used);
                    // Saving before the redraw means the next onCreate load starts from these
                    // figures.
                    DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
                    refreshSDCard();
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }

            @Override
            public void error(HttpErrorInfo error) {
                //网络断开
                if (error != null && !error.isNetworkAvailable()) {
                    // Only a lost network is reported to the user; other HTTP errors and failed
                    // calls show nothing.
                    SnackBarUtils.topErrorMessage(LocalStorageActivity.this, titleBar, getString(R.string.network_loading_error_string));
                }
            }

            @Override
            public void failed(Call call, IOException e) {

            }
        });

        // Queues command 102 and connects without the loading dialog. Queued commands wait in
        // cmdMap until a bus_send_cmd event triggers sendQueuedCmds.
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                // 102：获取SD卡信息
                cmdMap.put(102, 102);
                // Passing false keeps the loading dialog hidden during this background refresh.
                connectDevice(false);
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Drops the link and the loading dialog when the screen stops. Queued commands stay in
        // cmdMap.
        closeP2P();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(ABusBase busBase) {
        try {
            switch (busBase.getType()) {
                case "bus_error_connect"://连接错误
                    p2pErrorConnect(busBase.getTag().toString());
                    break;
                case "bus_error_message"://错误返回
                    p2pErrorMessage(busBase.getTag().toString());
                    break;
                case "bus_send_cmd"://发送命令
                    sendCmd();
                    break;
                case "bus_error_event_116_connect"://发送命令
                    p2pError116Connect((Integer) busBase.getTag());
                    break;
                case "102": //获取SD卡信息
                    getSDCardInformation(busBase.getTag().toString());
                    break;
                case "23": //SD卡修复清空
                    optionSDCard(busBase.getTag().toString());
                    break;
                case "302": //格式化SD卡
                    formatSDCard(busBase.getTag().toString());
                    break;
                case "sd_card_info":
                    getSDCardInfo(busBase.getTag().toString());
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void p2pErrorConnect(String msg) {
        AppLog.log("p2pErrorConnect--->" + msg);
        // A non-numeric tag throws NumberFormatException here, which onEventBusMsg catches.
        int code = Integer.valueOf(msg);
        SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(code));
        closeP2P();
        // Clearing drops every pending command, so nothing from before the failed connect is sent
        // later.
        cmdMap.clear();
    }

    /**
     * 发送命令
     */
    public void p2pError116Connect(int cmdid) {
        AppLog.log("p2pError116Connect cmdid = " + cmdid);
        // Called from the main-thread subscriber. This pause plus the one in sendCmd runs on pool
        // threads for about 1.5 s before resending.
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sendCmd();
            }
        });
    }

    /**
     * 错误返回
     */
    public void p2pErrorMessage(String msg) {
        AppLog.log("p2pErrorMessage ------> " + msg);
        try {
            JSONObject jsonObject = new JSONObject(msg);
            int errno = jsonObject.getInt("errno");
            // An errno of 9999 closes the link without a message; any other value is shown as its
            // mapped text.
            if (errno != 9999) {
                SnackBarUtils.topErrorMessage(this, titleBar, ResultCode.getP2PCodeMessage(errno));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The link is closed and the queue is cleared even when the text is not valid JSON.
        closeP2P();
        cmdMap.clear();
    }

    /**
     * 发送命令
     */
    public void sendCmd() {
        // Sending moves off the main thread, since onEventBusMsg calls this method there.
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits 500 ms on a pool thread before sending.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                AppLog.log("\u53d1\u9001\u547d\u4ee4");
                sendQueuedCmds();
            }
        });
    }

    /**
     * 发送指令
     */
    private void sendQueuedCmds() {
        if (cmdMap != null) {
            // Every queued id is sent on each call. 23 and 302 stay queued until an ok reply
            // removes them, so after a reply that is not ok they are sent again on the next
            // bus_send_cmd.
            for (Integer key : cmdMap.keySet()) {
                // Values equal their keys, so cmd is the command id.
                int cmd = (Integer) cmdMap.get(key);
                switch (cmd) {
                    case 102: // 获取SD卡信息
                        AppLog.log("------>xMP2P_CMD_SDINFO");
                        P2PStreamCall.getInstanceP2P().getSDCardInformation();
                        break;
                    case 23: // SD卡修复清空
                        P2PStreamCall.getInstanceP2P().optionSDCard(option);
                        break;
                    case 302: // 格式化SD卡
                        P2PStreamCall.getInstanceP2P().formatSDCard();
                        break;
                }
            }
        }
    }

    /**
     * 获取SD卡信息
     */
    public void getSDCardInformation(String msg) {
        try {
            AppLog.log("getSDCardInformation -->" + msg);
            // 102 is removed before parsing, so it is not resent even when the reply is not ok or
            // is malformed.
            cmdMap.remove(102);
            JSONObject jsonObject = new JSONObject(msg);
            if (jsonObject.getString("result").equals("ok")) {
                // If a field is missing, the exception is logged and the record keeps its earlier
                // values, which refreshSDCard then draws.
                try {
                    int cardState = jsonObject.getInt("card_state");
                    int free = jsonObject.getInt("free");
                    int used = jsonObject.getInt("used");
                    int total = jsonObject.getInt("total");
                    mDeviceInfo.setCardState(cardState);
                    mDeviceInfo.setCardFree(free);
                    mDeviceInfo.setCardTotal(total);
                    mDeviceInfo.setCardUsed(used);
                    DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
                } catch (Exception e) {
                    AppLog.log(e.toString());
                }
            }
            // Redraws even when the result is not ok, using whatever the record holds.
            refreshSDCard();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    /**
     * 优化或者清空的返回
     */
    public void optionSDCard(String msg) {
        try {
            JSONObject jsonObject = new JSONObject(msg);
            if (jsonObject.getString("result").equals("ok")) {
                // Only an ok reply dequeues 23; otherwise it stays queued with the same option.
                cmdMap.remove(23);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The link is closed whether or not the command succeeded.
        closeP2P();
    }

    /**
     * 格式化SD卡结果
     */
    public void formatSDCard(String msg) {
        AppLog.log("formatSDCard sn = " + mDeviceInfo.getDeviceSn() + ", name = " + mDeviceInfo.getName() + ", jsonString = " + msg);
        try {
            JSONObject jsonObject = new JSONObject(msg);
            if (jsonObject.getString("result").equals("ok")) {
                cmdMap.remove(302);
                // Redraws from the record as held. The card is not queried again here, so fresh
                // figures wait for the next 102 reply or device report.
                refreshSDCard();
                Toast.makeText(this, getString(R.string.format_success_string), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    /**
     * 设备主动上报SD卡信息，SN相同时刷新存储信息
     */
    public void getSDCardInfo(String msg) {
        AppLog.log("getSDCardInfo sn = " + mDeviceInfo.getDeviceSn() + ", name = " + mDeviceInfo.getName() + ", jsonString = " + msg);
        String reportSn;
        try {
            JSONObject jsonObject = new JSONObject(msg);
            // getString throws when device_sn is absent, and the outer catch handles it, so such
            // reports are ignored.
            reportSn = jsonObject.getString("device_sn");
            // Reports for other devices are only logged. Unlike the reply handlers, this method
            // leaves the link open.
            if (reportSn != null && reportSn.equals(mDeviceInfo.getDeviceSn())) {
                AppLog.log("\u76f8\u540cSN--> \u5237\u65b0\u5b58\u50a8\u4fe1\u606f");
                try {
                    int cardState = jsonObject.getInt("card_state");
                    int free = jsonObject.getInt("free");
                    int used = jsonObject.getInt("used");
                    int total = jsonObject.getInt("total");
                    mDeviceInfo.setCardState(cardState);
                    mDeviceInfo.setCardFree(free);
                    mDeviceInfo.setCardTotal(total);
                    mDeviceInfo.setCardUsed(used);
                    DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
                } catch (Exception e) {
                    AppLog.log(e.toString());
                }
                refreshSDCard();
            } else {
                AppLog.log("\u4e0d\u662f\u76f8\u540cSN-->");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 存储修复
     */
    public void onLocalStorageRepair(View view) {
        // option is set before queueing, so sendQueuedCmds sends command 23 with mode 2.
        option = 2;
        cmdMap.put(23, 23);
        // Passing true shows the blocking loading dialog until a reply or an error reaches
        // closeP2P.
        connectDevice(true);
    }

    /**
     * 清除存储
     */
    public void onLocalStorageClear(View view) {
        // Clear sends command 23 with mode 1 through the same path as repair.
        option = 1;
        cmdMap.put(23, 23);
        connectDevice(true);
    }

    /**
     * 格式化存储
     */
    public void onLocalStorageFormat(View view) {
        // Asks for confirmation before queueing 302. setCancelable(false) and
        // setCanceledOnTouchOutside(false) stop the back key and outside taps from dismissing it.
        View deleteView = LayoutInflater.from(this).inflate(R.layout.dialog_delete_warning, null);
        TextView textView = deleteView.findViewById(R.id.dialog_warning_message);
        textView.setText(getString(R.string.local_storage_format_message));
        new CircleDialog.Builder()
                .setWidth(0.8f)
                .setBodyView(deleteView, null)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LoadingDialog.showDialog(LocalStorageActivity.this);
                        // Queued only after confirmation; the reply is handled by formatSDCard.
                        cmdMap.put(302, 302);
                        connectDevice(true);
                    }
                })
                .configPositive(new ConfigButton() {
                    @Override
                    public void onConfig(ButtonParams params) {
                        // The confirm button is drawn in the error red.
                        params.textColor = getResources().getColor(R.color.color_text_error_red);
                    }
                })
                .setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                })
                .show(getSupportFragmentManager());
    }

    private void initView() {
        titleBar = findViewById(R.id.local_storage_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    // The left title bar button closes the screen.
                    finish();
                }
            }
        });
        freeTV = findViewById(R.id.local_storage_available);
        totalTV = findViewById(R.id.local_storage_total);
        usedTV = findViewById(R.id.local_storage_clips);
        daysTV = findViewById(R.id.local_storage_day);
        motionsTV = findViewById(R.id.local_storage_motions);
    }

    private void showCardFormatDialog(int cardState) {
        // Only state 2 opens the prompt, and only when none is already open; any other state does
        // nothing.
        if (cardState == 2 && mDialog == null) {
            mDialog = new CircleDialog.Builder()
                    .setTitle(getString(R.string.tf_card_need_format))
                    .configTitle(new ConfigTitle() {
                        @Override
                        public void onConfig(TitleParams params) {
                            params.styleText = Typeface.NORMAL;
                            params.textSize = 16;
                        }
                    })
                    .setWidth(0.8f)
                    .setTitleColor(getResources().getColor(R.color.color_title_text_black))
                    .setText(getString(R.string.tf_card_format_hint_info_string))
                    .configText(new ConfigText() {
                        @Override
                        public void onConfig(TextParams params) {
                            params.textSize = 14;
                            params.textColor = getResources().getColor(R.color.color_title_text_black);
                        }
                    })
                    .setPositive(getString(R.string.dialog_ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Confirming queues the same format command as onLocalStorageFormat,
                            // without that method's confirmation dialog. Setting mDialog to null
                            // afterwards lets a later state 2 prompt again.
                            cmdMap.put(302, 302);
                            connectDevice(true);
                            mDialog.dialogDismiss();
                            mDialog = null;
                        }
                    })
                    .configPositive(new ConfigButton() {
                        @Override
                        public void onConfig(ButtonParams params) {
                        }
                    })
                    .setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The null check guards against mDialog having been cleared already.
                            if (mDialog != null) {
                                mDialog.dialogDismiss();
                            }
                            mDialog = null;
                        }
                    })
                    .show(getSupportFragmentManager());
        }
    }

    private void closeP2P() {
        // Called after the P2P reply handlers other than getSDCardInfo, after P2P errors, and in
        // onStop.
        LoadingDialog.dismissDialog();
        P2PStreamCall.getInstance().stopConnect();
    }

    private void connectDevice(boolean isShow) {
        if (isShow) {
            // For button taps the dialog is shown on the main thread. onResume calls this from a
            // pool thread with false, so that path shows nothing.
            LoadingDialog.showDialog(this, false);
        }

        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                P2PStreamCall.getInstance().connectDevice(mDeviceInfo);
            }
        });
    }

    private void refreshSDCard() {
        // Posting to the UI thread lets this be called from any thread, such as the HTTP callback
        // or the bus handlers.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDeviceInfo != null) {
                    // State 1 shows each figure divided by 1024, with two decimals and a GB
                    // suffix: used 30720 gives 30.00GB, and 1500 gives 1.46GB.
                    if (mDeviceInfo.getCardState() == 1) {
                        DecimalFormat df = new DecimalFormat("#0.00");
                        String used = df.format(mDeviceInfo.getCardUsed() / 1024.0);
                        usedTV.setText(used + "GB");
                        String free = df.format(mDeviceInfo.getCardFree() / 1024.0);
                        freeTV.setText(free + "GB");
                        String total = df.format(mDeviceInfo.getCardTotal() / 1024.0);
                        totalTV.setText(total + "GB");
                    } else if (mDeviceInfo.getCardState() == 0) {
                        // State 0 shows zeros, and any other state leaves the fields as last
                        // drawn.
                        usedTV.setText("0.00GB");
                        freeTV.setText("0.00GB");
                        totalTV.setText("0.00GB");
                    } else {
                        mDeviceInfo.getCardState();
                    }
                }
            }
        });
    }
}
