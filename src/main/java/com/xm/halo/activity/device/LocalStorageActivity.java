/*
 * Shows one device's SD card figures (used, free and total space, days protected and motion clip
 * count) and lets the user repair, clear or format the card. Card figures come from two sources:
 * an HTTP query in onResume and a P2P SD-info command (102). Both write into mDeviceInfo, save it
 * through DBUtils and call refreshSDCard to redraw. Device commands are queued in cmdMap,
 * connectDevice opens the connection, and sendQueuedCmds sends every queued entry. Reply handlers
 * remove their code and call closeP2P, while the P2P error handlers show a message, close the
 * connection and empty the whole queue.
 */
package com.xm.halo.activity.device;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.BusUtils;
import com.mylhyl.circledialog.BaseCircleDialog;
import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.callback.ConfigText;
import com.mylhyl.circledialog.callback.ConfigTitle;
import com.mylhyl.circledialog.params.ButtonParams;
import com.mylhyl.circledialog.params.TextParams;
import com.mylhyl.circledialog.params.TitleParams;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.halo.R;
import com.xm.halo.activity.BaseActivity;
import com.xm.halo.common.P2PStreamCall;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.entity.HttpErrorInfo;
import com.xm.halo.entity.Result;
import com.xm.halo.utils.AppLog;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.OkHttpUtil;
import com.xm.halo.utils.ResultCode;
import com.xm.halo.utils.SnackBarUtils;
import com.xm.halo.utils.ThreadPoolUtils;
import com.xm.halo.utils.XMAccountController;
import com.xm.halo.views.LoadingDialog;

import java.io.IOException;
import java.text.DecimalFormat;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalStorageActivity extends BaseActivity {

    private CommonTitleBar titleBar;
    private TextView freeTV;
    private TextView totalTV;
    private TextView usedTV;
    private TextView daysTV;
    private TextView motionsTV;


    /**
     * Non-null only while the format-needed dialog is up; showCardFormatDialog checks it so two
     * such dialogs are never stacked, and both of the dialog's buttons reset it to null so a later
     * state-2 check can open it again.
     */
    private BaseCircleDialog mDialog;

    private DeviceInfo mDeviceInfo;
    /**
     * Argument for command 23, read by sendQueuedCmds when the command goes out: 1 clears, 2
     * repairs.
     */
    private int option;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The card state passed by the launcher is checked first, then the stored state below;
        // since the dialog opens only while mDialog is null, at most one dialog results from the
        // two calls.
        int cardState = getIntent().getIntExtra("card_state",0);
        showCardFormatDialog(cardState);

        String deviceSn = getIntent().getStringExtra("device_sn");
        // Every later method reads mDeviceInfo, so it must be loaded here before initView and any
        // callback runs.
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(deviceSn);
        showCardFormatDialog(mDeviceInfo.getCardState());

        initView();
        refreshSDCard();

        // 初始化当前天数
        long createTime = mDeviceInfo.getProtectedTime();
        long today = System.currentTimeMillis();

        // A negative protected time is treated as now, so the screen shows 0 days.
        createTime = createTime < 0 ? today : createTime;
        long time = today - createTime;
        // Whole days are truncated: a protected time 3.5 days ago gives 302,400,000 ms /
        // 86,400,000 = 3.
        int day = (int) (time / (1000 * 60 * 60 * 24));
        // The string resource holds a "[]" placeholder that is replaced with the number; the
        // motions text below works the same way.
        String dayStr = getString(R.string.local_storage_protected).replace("[]", day + "");
        daysTV.setText(dayStr);

        // 初始化动作片段
        int motions = mDeviceInfo.getMotionsNum();
        // A negative clip count is shown as 0.
        motions = motions < 0 ? 0 : motions;
        String motionStr = getString(R.string.local_storage_motions).replace("[]", motions + "");
        motionsTV.setText(motionStr);
    }

    @Override
    protected int initLayout() {
        return R.layout.activity_local_storage;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so bus events reach this activity only between
        // onStart and onStop.
        BusUtils.register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This HTTP query and the P2P command queued below run side by side; whichever reply
        // arrives updates mDeviceInfo and the display.
        XMAccountController.getSDCardInfo(mDeviceInfo.getDeviceSn(), new OkHttpUtil.NetCall() {
            @Override
            public void success(Result result, Call call, String responseStr) {
                LogPrint.print_s(responseStr+"------->");
                try {
                    JSONObject jsonObject = new JSONObject(responseStr);
                    // The HTTP reply carries the card figures under "payload", while the P2P
                    // replies carry them at the top level.
                    JSONObject payloadObject = jsonObject.getJSONObject("payload");
                    if(payloadObject == null)return;

                    int cardState = payloadObject.getInt("card_state");
                    int free = payloadObject.getInt("free");
                    int used = payloadObject.getInt("used");
                    int total = payloadObject.getInt("total");

                    //记录sd卡信息
                    mDeviceInfo.setCardState(cardState);
                    mDeviceInfo.setCardFree(free);
                    mDeviceInfo.setCardTotal(total);
                    mDeviceInfo.setCardUsed(used);
                    DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
                    refreshSDCard();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(Call call, IOException e) {
            }

            @Override
            public void error(HttpErrorInfo error) {
                // Only a lost network is reported to the user; other HTTP errors pass silently.
                if(error != null) {
                    if(!error.isNetworkAvailable()) {
                        // 网络错误
                        SnackBarUtils.topErrorMessage(LocalStorageActivity.this, titleBar, LocalStorageActivity.this.getString(R.string.network_loading_error_string));
                    }
                }
            }
        });

        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                // Queues the SD-info command and connects without a loading dialog, so this
                // refresh happens in the background each time the screen resumes.
                cmdMap.put(102, 102);
                connectDevice(false);
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        BusUtils.unregister(this);
        // Dismisses any loading dialog and drops the device connection once the screen is no
        // longer visible.
        closeP2P();
    }

    public void p2pErrorConnect(String devId) {
        LogPrint.print_s("p2pErrorConnect--->" + devId);
        // devId carries a numeric P2P error code, which ResultCode turns into the message shown.
        int code = Integer.valueOf(devId);
        String message = ResultCode.getP2PCodeMessage(code);
        SnackBarUtils.topWarnMessage(titleBar, message);
        closeP2P();
        // Emptying the queue drops every pending command, so nothing is resent until a command is
        // queued again.
        cmdMap.clear();

    }

    public void p2pError116Connect(int cmdId) {
        LogPrint.print_s("p2pError116Connect cmdid = " + cmdId);
        try {
            // Waits one second on the calling thread; sendCmd then adds another half second before
            // resending every queued command, about 1.5 seconds in all.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        sendCmd();
    }

    public void p2pErrorMessage(String devId) {
        LogPrint.print_s("p2pErrorMessage ------> " + devId);
        try {
            JSONObject jsonObject = new JSONObject(devId);
            int errorMessage = jsonObject.getInt("errno");
            // errno 9999 closes the connection without a message; any other code is shown as an
            // error.
            if (errorMessage != 9999) {
                SnackBarUtils.topErrorMessage(this, titleBar, ResultCode.getP2PCodeMessage(errorMessage));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
        cmdMap.clear();
    }

    public void sendCmd() {
        try {
            // Blocks the calling thread for half a second before the whole queue is sent.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        LogPrint.print_s("发送命令");
        sendQueuedCmds();
    }

    /**
     * 处理缓存命令
     */
    private void sendQueuedCmds() {
        if (cmdMap == null) return;
        // Each entry's value is its command code. Every queued command is sent on each call, so a
        // command stays pending and is resent until its reply handler removes it.
        for (Integer integer : cmdMap.keySet()) {
            int command = (Integer) cmdMap.get(integer);
            switch (command) {
                case 102:// 获取SD卡信息
                    LogPrint.print_s("------>xMP2P_CMD_SDINFO");
                    P2PStreamCall.getInstanceP2P().getSDCardInformation();
                    break;
                case 302: // SD卡格式化
                    P2PStreamCall.getInstanceP2P().formatSDCard();
                    break;
                case 23:
                    // Command 23 reads option at this point, so option must be set before the
                    // command is queued.
                    P2PStreamCall.getInstanceP2P().optionSDCard(option);
                    break;
                default:
                    break;
            }
        }
    }

    public void getSDCardInformation(final String jsonString) {
        try {
            AppLog.log("getSDCardInformation -->" + jsonString);
            // Command 102 is removed before the reply is parsed, so it is not resent even when the
            // result is not "ok" or the JSON is malformed.
            cmdMap.remove(102);
            JSONObject jsonObject = new JSONObject(jsonString);
            String result = jsonObject.getString("result");
            if (result.equals("ok")) {
                try {
                    int cardState = jsonObject.getInt("card_state");
                    int free = jsonObject.getInt("free");
                    int used = jsonObject.getInt("used");
                    int total = jsonObject.getInt("total");


                    //记录sd卡信息
                    mDeviceInfo.setCardState(cardState);
                    mDeviceInfo.setCardFree(free);
                    mDeviceInfo.setCardTotal(total);
                    mDeviceInfo.setCardUsed(used);
                    DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);

                } catch (Exception e) {
                    LogPrint.print_s(e.toString());
                }
            }
            // The display is redrawn even when the result is not "ok", showing the last stored
            // values.
            refreshSDCard();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached after a parse error as well, so the connection is closed whatever the reply
        // holds.
        closeP2P();
    }

    public void optionSDCard(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            String result = jsonObject.getString("result");
            if (result.equals("ok")) {
                // If the result is not "ok", command 23 stays queued and goes out again on the
                // next sendQueuedCmds.
                cmdMap.remove(23);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    /**
     * 302 is removed, the display refreshed and success shown only on "ok". The connection is
     * closed in every case.
     */
    public void formatSDCard(String jsonString) {
        LogPrint.print_s("formatSDCard sn = " + mDeviceInfo.getDeviceSn() + ", name = " + mDeviceInfo.getName() + ", jsonString = " + jsonString);
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            String result = jsonObject.getString("result");
            if (result.equals("ok")) {
                cmdMap.remove(302);
                refreshSDCard();
                Toast.makeText(this, getString(R.string.format_success_string), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    public void getSDCardInfo(final String jsonString) {
        LogPrint.print_s("getSDCardInfo sn = " + mDeviceInfo.getDeviceSn() + ", name = " + mDeviceInfo.getName() + ", jsonString = " + jsonString);
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            String sn = jsonObject.getString("device_sn");
            // Unlike the other reply handlers, this one applies the figures only when device_sn
            // matches this screen's device and never closes the connection.
            if (sn != null && sn.equals(mDeviceInfo.getDeviceSn())) {
                LogPrint.print_s("相同SN--> 刷新存储信息");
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
                    LogPrint.print_s(e.toString());
                }
                refreshSDCard();
            } else {
                LogPrint.print_s("不是相同SN-->");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Option 2 means repair. It is set before queuing because sendQueuedCmds reads option when the
     * command goes out.
     */
    public void onLocalStorageRepair(View view) {
        option = 2;
        // The code is used as both key and value; connectDevice then opens the connection with the
        // loading dialog shown.
        cmdMap.put(23, 23);
        connectDevice(true);
    }

    public void onLocalStorageClear(View view) {
        // Option 1 means clear and is sent with the same command 23 as repair.
        option = 1;
        cmdMap.put(23, 23);
        connectDevice(true);
    }

    public void onLocalStorageFormat(View view) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_delete_warning, null);
        TextView textView = dialogView.findViewById(R.id.dialog_warning_message);
        textView.setText(getString(R.string.local_storage_format_message));
        // Formatting needs confirmation: the dialog cannot be cancelled from outside, only the red
        // confirm button queues command 302, and the cancel handler does nothing itself.
        new CircleDialog.Builder().setWidth(0.8f).setBodyView(dialogView, null)
                .setCancelable(false).setCanceledOnTouchOutside(false)
                .setPositive(getString(R.string.dialog_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LoadingDialog.showDialog(LocalStorageActivity.this);
                        cmdMap.put(302, 302);
                        connectDevice(true);
                    }
                }).configPositive(new ConfigButton() {
            @Override
            public void onConfig(ButtonParams params) {
                params.textColor = getResources().getColor(R.color.color_text_error_red);
            }
        }).setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        }).show(getSupportFragmentManager());
    }

    private void initView() {
        titleBar = findViewById(R.id.local_storage_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                if (action == 2) {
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

    /**
     * 对话弹框
     */
    private void showCardFormatDialog(int cardState) {
        // Only card state 2 asks the user to format.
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
                    }).setPositive(getString(R.string.dialog_ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Takes the same path as the format confirm button, with the loading
                            // dialog shown by connectDevice.
                            cmdMap.put(302, 302);
                            connectDevice(true);
                            mDialog.dialogDismiss();
                            mDialog = null;
                        }
                    }).configPositive(new ConfigButton() {
                        @Override
                        public void onConfig(ButtonParams params) {

                        }
                    }).setNegative(getString(R.string.dialog_cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mDialog.dialogDismiss();
                            mDialog = null;
                        }
                    }).show(getSupportFragmentManager());
        }
    }

    private void closeP2P() {
        // Ends both the loading dialog and the connection, which is why every reply and error
        // handler calls it.
        LoadingDialog.dismissDialog();
        P2PStreamCall.getInstance().stopConnect();
    }

    private void connectDevice(boolean isShowLoading) {
        if (isShowLoading) {
            LoadingDialog.showDialog(LocalStorageActivity.this, false);
        }
        // The connect call runs on the thread pool, off the UI thread.
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                P2PStreamCall.getInstance().connectDevice(mDeviceInfo);
            }
        });
    }

    private void refreshSDCard() {
        // Posts to the UI thread so it can be called from the HTTP callback and the P2P reply
        // handlers.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDeviceInfo != null) {
                    if (mDeviceInfo.getCardState() == 1) {
                        // Stored figures are divided by 1024 and shown as GB with two decimals: a
                        // used value of 1536 gives 1.50GB.
                        DecimalFormat decimalFormat = new DecimalFormat("#0.00");
                        String used = decimalFormat.format((double) mDeviceInfo.getCardUsed() / 1024);
                        usedTV.setText(used + "GB");

                        String free = decimalFormat.format((double) mDeviceInfo.getCardFree() / 1024);
                        freeTV.setText(free + "GB");

                        String total = decimalFormat.format((double) mDeviceInfo.getCardTotal() / 1024);
                        totalTV.setText(total + "GB");
                    } else if (mDeviceInfo.getCardState() == 0) {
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
