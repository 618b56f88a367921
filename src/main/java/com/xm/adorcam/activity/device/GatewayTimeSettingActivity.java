/*
 * Lets the user pick a 12-hour or 24-hour clock for a gateway device and push the phone's current
 * time, GMT offset and a place name to it over a P2P connection. A format choice or a zone tap
 * updates the labels and checkmarks, queues command 313 in cmdList, and starts a connection on a
 * pool thread. EventBus messages then drive the rest on the main thread: "bus_send_cmd" drains the
 * queue through sendCmd, "313" delivers the device reply to syncTime, and the error types close
 * the connection. On an "ok" reply the format and offset are saved into the stored DeviceInfo.
 */
package com.xm.adorcam.activity.device;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.codingending.popuplayout.PopupLayout;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.common.P2PStreamCall;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.CmdList;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.DateUtlis;
import com.xm.adorcam.utils.ResultCode;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.ThreadPoolUtils;
import com.xm.adorcam.views.LoadingDialog;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class GatewayTimeSettingActivity extends BaseActivity {

    private PopupLayout popupLayout;
    private TextView timeTV;
    private RelativeLayout formathhRL;
    private RelativeLayout formatHHRL;
    private ImageView hhSelectIV;
    private ImageView HHSelectIV;
    private CommonTitleBar titleBar;
    private TextView timeFormatTV;
    private TextView countriesTV;

    /**
     * True means the 24-hour "HH:mm" display and false the 12-hour "hh:mm a" display; a stored
     * device format of 1 maps to false and any other value to true.
     */
    private boolean timeFormat;

    private DeviceInfo mDeviceInfo;

    /**
     * Pending command codes, of which only 313 is acted on: user actions add them before
     * connecting, sendCmd drains them, and closeP2P empties them.
     */
    private CmdList<Integer> cmdList = new CmdList<>();

    private String countries = "";
    private String timeZone = "";
    /**
     * Offset from GMT in seconds: loaded from the device record in initView, overwritten with the
     * phone's offset in sendCmd, and saved by syncTime.
     */
    private int zone;

    @Override
    protected int initLayout() {
        return R.layout.activity_gateway_time_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String deviceSn = getIntent().getStringExtra("device_sn");
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(deviceSn);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because this runs on every resume, the views, listeners and popup are rebuilt and the
        // labels reloaded from mDeviceInfo each time the screen returns.
        initView();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Leaving the screen drops the connection and any queued commands, so nothing is sent
        // while the screen is stopped.
        closeP2P();
    }

    /**
     * 接收EventBus传值
     *
     * @param busBase busBase
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(ABusBase busBase) {
        try {
            switch (busBase.getType()) {
                case "bus_error_connect":
                    // 连接P2P错误
                    p2pErrorConnect(busBase.getTag().toString());
                    break;
                case "bus_error_message":
                    // 发送命令失败
                    p2pErrorMessage(busBase.getTag().toString());
                    break;
                case "bus_send_cmd":
                    // 准备发送命令
                    sendCmd();
                    break;
                case "313":
                    // 同步时区
                    syncTime(busBase.getTag().toString());
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * P2P链接错误
     *
     * @param connectCode connectCode
     */
    public void p2pErrorConnect(String connectCode) {
        AppLog.log("p2pErrorConnect--->" + connectCode);
        // A non-numeric tag makes this throw NumberFormatException, which the catch in
        // onEventBusMsg absorbs; the snackbar is then not shown and the connection stays open.
        int code = Integer.valueOf(connectCode);
        SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(code));
        closeP2P();
    }

    /**
     * P2P发送命令错误
     *
     * @param message message
     */
    public void p2pErrorMessage(String message) {
        AppLog.log("p2pErrorMessage ------> " + message);
        try {
            JSONObject obj = new JSONObject(message);
            int errno = obj.getInt("errno");
            SnackBarUtils.topErrorMessage(GatewayTimeSettingActivity.this, titleBar, ResultCode.getP2PCodeMessage(errno));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    /**
     * 执行P2P发送命令
     */
    public void sendCmd() {
        AppLog.log("发送命令");
        // The head is removed on every pass, so the whole queue is drained, and each duplicate 313
        // causes one more sync call.
        while (cmdList.size() > 0) {
            switch (cmdList.get(0)) {
                case 313:
                    // 修改时区
                    long time = System.currentTimeMillis() / 1000;
                    zone = getGmtTimeZone();
                    AppLog.log("zone--->" + zone);
                    // Sends 0 when the label shows the 24-hour text and 1 otherwise, the same
                    // mapping syncTime stores; the label was already changed before connecting, so
                    // it holds the new choice.
                    int timeModel = timeFormatTV.getText().toString().equals(getString(R.string.gateway_time_setting_format_HH)) ? 0 : 1;
                    P2PStreamCall.getInstanceP2P().syncDeviceTime(time, zone, countries, timeModel);
                    break;
                default:
                    break;
            }
            cmdList.remove(0);
        }
    }

   /**
    * The current instant is moved forward by the default zone's DST saving when that zone uses
    * daylight time, then the offset at that instant is read; getOffset returns milliseconds, so
    * dividing by 1000 gives seconds, e.g. an offset of 5 h 30 min becomes 19800.
    */
   public static int getGmtTimeZone() {
        long currentTime = System.currentTimeMillis();
        boolean useDaylightTime = TimeZone.getDefault().useDaylightTime();
        if (useDaylightTime) {
            currentTime = currentTime + TimeZone.getDefault().getDSTSavings();
        }
        int zone = TimeZone.getDefault().getOffset(currentTime)/1000;
        AppLog.log("zone----->" + zone);
        return zone;
    }

    /**
     * 同步时间
     *
     * @param jsonStr jsonStr
     */
    public void syncTime(String jsonStr) {
        // The connection is closed and the queue cleared before parsing, so the loading dialog
        // goes away whether the reply is "ok", something else, or malformed.
        closeP2P();
        try {
            JSONObject obj = new JSONObject(jsonStr);
            if (obj.getString("result").equals("ok")) {
                // The format to store is read from the visible checkmark: a visible 12-hour mark
                // stores 1, otherwise 0, the reverse of the mapping in initView.
                if (hhSelectIV.getVisibility() == View.VISIBLE) {
                    timeFormat = false;
                    mDeviceInfo.setTimeFormat(1);
                } else {
                    timeFormat = true;
                    mDeviceInfo.setTimeFormat(0);
                }
                // The zone that sendCmd sent is stored with the format.
                mDeviceInfo.setZone(zone);
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
                setTimeFormat(timeFormat);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flips whatever format the label currently shows, refreshes the screen, and then queues a
     * sync so the device gets the new choice.
     */
    public void onGatewayTimeSettingFormat(View view) {
        boolean timeFormat;
        if (timeFormatTV.getText().toString().equals(getString(R.string.gateway_time_setting_format_HH))) {
            timeFormat = false;
        } else {
            timeFormat = true;
        }
        setTimeFormat(timeFormat);
        cmdList.add(313);
        connectDevice();
    }

    /**
     * Sends the phone's current time and offset again without changing the format; countries keeps
     * the value loaded in initView.
     */
    public void onGatewayTimeSettingZone(View view) {
        cmdList.add(313);
        connectDevice();
    }

    private void initView() {
        titleBar = findViewById(R.id.gateway_time_setting_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                    finish();
                }
            }
        });

        timeTV = findViewById(R.id.gateway_time_setting_time);

        countriesTV = findViewById(R.id.gateway_time_setting_zone_countries);
        timeFormatTV = findViewById(R.id.gateway_time_setting_time_format);

        if (mDeviceInfo != null) {
            if (mDeviceInfo.getTimeFormat() == 1) {
                timeFormat = false;
            } else {
                timeFormat = true;
            }

            zone = mDeviceInfo.getZone();
            countries = mDeviceInfo.getCountries();
            // Only the second slash-separated segment is kept, so "A/B" shows "B" and any third
            // segment is dropped.
            if (countries.contains("/")) {
                String str[] = countries.split("/");
                countries = str[1];
            }
            StringBuilder str = new StringBuilder();
            str.append("(");
            str.append("GMT");
            if (zone >= 0) {
                str.append("+");
            } else {
                str.append("-");
            }
            // 符号已在上面添加，这里只追加绝对值
            int absZone = Math.abs(zone);
            // Whole hours print as integers and other offsets with one decimal, e.g. 19800 gives
            // 5.5 and "(GMT+5.5)", while -18000 gives the "-" sign above plus 5, so "(GMT-5)".
            if (absZone % (60 * 60) == 0) {
                str.append(absZone / (60 * 60));
            } else {
                double dzone = absZone / (60.0 * 60);
                DecimalFormat decimalFormat = new DecimalFormat("#.0");
                str.append(decimalFormat.format(dzone));
            }
            str.append(")");
            str.append(countries);

            timeZone = str.toString();
            countriesTV.setText(timeZone);
        } else {
            timeFormat = false;
        }

        // The footer is the popup's content; each of its two rows applies one format, closes the
        // popup and queues a sync.
        View view = View.inflate(this, R.layout.time_format_footer, null);
        formathhRL = view.findViewById(R.id.gateway_time_setting_time_format_hh_rl);
        formatHHRL = view.findViewById(R.id.gateway_time_setting_time_format_HH_rl);
        hhSelectIV = view.findViewById(R.id.gateway_time_setting_time_format_hh_select);
        HHSelectIV = view.findViewById(R.id.gateway_time_setting_time_format_HH_select);
        // This must follow the lookups above, because setTimeFormat ends in showTimeFormat, which
        // changes both checkmark views.
        setTimeFormat(timeFormat);

        formathhRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTimeFormat(false);
                popupLayout.dismiss();
                cmdList.add(313);
                connectDevice();
            }
        });
        formatHHRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTimeFormat(true);
                popupLayout.dismiss();
                cmdList.add(313);
                connectDevice();
            }
        });
        popupLayout = PopupLayout.init(this, view);
    }

    /**
     * Sets the label, renders the current time in the matching pattern into timeTV, and moves the
     * checkmark, so this single call keeps all three in step.
     */
    private void setTimeFormat(boolean timeFormat) {
        String pattern;
        if (timeFormat) {
            timeFormatTV.setText(getString(R.string.gateway_time_setting_format_HH));
            pattern = "HH:mm";
        } else {
            timeFormatTV.setText(getString(R.string.gateway_time_setting_format_hh));
            pattern = "hh:mm a";
        }

        try {
            String date = DateUtlis.longToString(System.currentTimeMillis(), pattern);
            timeTV.setText(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        showTimeFormat(timeFormat);
    }

    private void showTimeFormat(boolean timeFormat) {

        // Exactly one of the two checkmarks stays visible, and syncTime relies on that to tell the
        // chosen format.
        if (timeFormat) {
            HHSelectIV.setVisibility(View.VISIBLE);
            hhSelectIV.setVisibility(View.GONE);
        } else {
            hhSelectIV.setVisibility(View.VISIBLE);
            HHSelectIV.setVisibility(View.GONE);
        }
    }

    /**
     * 断开连接
     */
    private synchronized void closeP2P() {
        // Dismisses the dialog, stops the connection and clears cmdList; every error path and
        // syncTime goes through here.
        LoadingDialog.dismissDialog();
        P2PStreamCall.getInstance().stopConnect();
        cmdList.clear();
    }

    /**
     * 启动线程连接P2P
     */
    private synchronized void connectDevice() {
        // The dialog is shown on the calling thread, while the connect call runs on a pool thread
        // and its outcome comes back through the bus events handled in onEventBusMsg.
        LoadingDialog.showDialog(this, false);
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                P2PStreamCall.getInstance().connectDevice(mDeviceInfo);
            }
        });
    }
}
