/*
 * Shows a device's time zone and clock format, and pushes the phone's current time, UTC offset in
 * seconds and chosen format to the device over a P2P connection. Tapping the format row, the zone
 * row or one of the popup format choices queues command 313 in cmdList and starts a background
 * connect behind a loading dialog. sendCmd then drains the queue, and syncTime handles the
 * device's reply by saving format and zone to the local database. Both error handlers show a
 * banner and call closeP2P, which also empties cmdList. Bus registration spans onStart to onStop,
 * and onStop also drops the connection.
 */
package com.xm.halo.activity.device;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.BusUtils;
import com.codingending.popuplayout.PopupLayout;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.halo.R;
import com.xm.halo.activity.BaseActivity;
import com.xm.halo.common.P2PStreamCall;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.utils.CmdList;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.DateUtlis;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.ResultCode;
import com.xm.halo.utils.SnackBarUtils;
import com.xm.halo.utils.ThreadPoolUtils;
import com.xm.halo.views.LoadingDialog;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 时间设置
 */
public class GatewayTimeSettingActivity extends BaseActivity {

    private DeviceInfo mDeviceInfo;
    private CommonTitleBar titleBar;
    private TextView timeTV;
    private TextView countriesTV;
    private TextView timeFormatTV;
    /**
     * true means 24-hour (HH:mm) and false means 12-hour; the device record stores these as 0 and
     * 1 respectively.
     */
    private boolean timeFormat;
    /**
     * Pending command codes; every add in this class queues 313, and closeP2P empties the list.
     */
    private CmdList<Integer> cmdList = new CmdList<>();
    /**
     * UTC offset in seconds: loaded from the device record in initView, overwritten by sendCmd
     * with the phone's offset, and saved by syncTime.
     */
    private int zone;
    /**
     * Place name sent with each sync; initView keeps only the second slash-separated segment of
     * the stored value, e.g. Asia/Shanghai becomes Shanghai.
     */
    private String countries = "";
    private String timeZone = "";

    private PopupLayout popupLayout;
    private RelativeLayout formathhRL;
    private RelativeLayout formatHHRL;
    private ImageView hhSelectIV;
    private ImageView HHSelectIV;

    @Override
    protected int initLayout() {
        return R.layout.activity_gateway_time_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String deviceSn = getIntent().getStringExtra("device_sn");
        // If this is null, initView falls back to 12-hour and skips building the zone label.
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(deviceSn);
    }

    @Override
    public void onStart() {
        super.onStart();
        // 注册广播
        BusUtils.register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // initView runs on every resume, so the labels and the popup are rebuilt from the stored
        // record each time the screen returns.
        initView();
    }

    @Override
    public void onStop() {
        super.onStop();
        BusUtils.unregister(this);
        // Leaving the screen drops any connection and discards queued commands.
        closeP2P();
    }

    public void p2pErrorConnect(String msg) {
        LogPrint.print_s("p2pErrorConnect--->" + msg);
        // msg must be a decimal error code; a non-numeric string makes Integer.valueOf throw
        // before the banner is shown.
        int code = Integer.valueOf(msg);
        // 横幅提示
        SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(code));
        closeP2P();
    }

    /**
     * 接收到错误码
     */
    public void p2pErrorMessage(String msg) {
        LogPrint.print_s("p2pErrorMessage ------> " + msg);
        try {
            JSONObject jsonObject = new JSONObject(msg);
            // If the reply is not JSON or lacks errno, no banner is shown, but the connection is
            // still closed below.
            int code = jsonObject.getInt("errno");
            // 横幅提示
            SnackBarUtils.topErrorMessage(this, titleBar, ResultCode.getP2PCodeMessage(code));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        closeP2P();
    }

    /**
     * 发送命令
     */
    public void sendCmd() {
        LogPrint.print_s("发送命令");
        // Drains the queue front to back; codes other than 313 are removed without being sent.
        while (cmdList.size() > 0) {
            int cmd = cmdList.get(0);
            if (cmd == 313) {
                // Seconds since the Unix epoch, e.g. 1700000000123 ms becomes 1700000000.
                long time = System.currentTimeMillis() / 1000;
                // Kept in the field so syncTime saves the same offset that was sent.
                zone = getGmtTimeZone();
                LogPrint.print_s("zone--->" + zone);
                // 0 when the label shows the 24-hour text, otherwise 1, matching the values
                // syncTime writes to the record.
                int timeFormat = timeFormatTV.getText().toString().equals(getString(R.string.gateway_time_setting_format_HH)) ? 0 : 1;
                P2PStreamCall.getInstanceP2P().syncDeviceTime(time, zone, countries, timeFormat);
            }
            cmdList.remove(0);
        }
    }

    /**
     * 获取时区
     */
    public static int getGmtTimeZone() {
        long fromTime = System.currentTimeMillis();
        long time = 0;
        // When the default zone uses daylight time, the instant is first moved forward by its DST
        // savings before the offset is looked up.
        if (TimeZone.getDefault().useDaylightTime()) {
            time = fromTime + TimeZone.getDefault().getDSTSavings();
        } else {
            time = fromTime;
        }
        // getOffset gives milliseconds, so the result is seconds, e.g. UTC+8 without daylight time
        // gives 28800000 / 1000 = 28800, and UTC-5 gives -18000.
        int zone = TimeZone.getDefault().getOffset(time);
        zone /= 1000;
        LogPrint.print_s("zone----->" + zone);
        return zone;
    }


    public void syncTime(String msg) {
        // The connection is closed before parsing, so it is dropped whatever the reply holds.
        closeP2P();
        try {
            JSONObject jsonObject = new JSONObject(msg);
            String result = jsonObject.getString("result");
            if (result.equals("ok")) {
                // The format is read back from which popup check mark is visible, as set by
                // setTimeFormat before the send; the 12-hour mark visible gives record value 1.
                if (hhSelectIV.getVisibility() == View.VISIBLE) {
                    timeFormat = false;

                    mDeviceInfo.setTimeFormat(1);
                } else {
                    timeFormat = true;
                    mDeviceInfo.setTimeFormat(0);
                }
                // The zone that sendCmd sent is stored with the format.
                mDeviceInfo.setZone(zone);
                // Only an "ok" result persists; any other result leaves the record unchanged.
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
                setTimeFormat(timeFormat);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 点击格式
     */
    public void onGatewayTimeSettingFormat(View v) {
        // Toggles: a 24-hour label switches to 12-hour and vice versa, then the new choice is
        // sent.
        if (timeFormatTV.getText().toString().equals(getString(R.string.gateway_time_setting_format_HH))) {
            setTimeFormat(false);
        } else {
            setTimeFormat(true);
        }
        cmdList.add(313);
        connectDevice();
    }

    /**
     * 点击时区
     */
    public void onGatewayTimeSettingZone(View v) {
        // No zone is picked here; the sync sends the phone's current offset from getGmtTimeZone.
        cmdList.add(313);
        connectDevice();
    }

    private void initView() {
        titleBar = findViewById(R.id.gateway_time_setting_title_bar);
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra) {
                if (action == 2) {
                    finish();
                }
            }
        });
        timeTV = findViewById(R.id.gateway_time_setting_time);
        countriesTV = findViewById(R.id.gateway_time_setting_zone_countries);
        timeFormatTV = findViewById(R.id.gateway_time_setting_time_format);
        if (mDeviceInfo != null) {
            // Record value 1 is 12-hour; any other value, including 0, is treated as 24-hour.
            timeFormat = mDeviceInfo.getTimeFormat() == 1 ? false : true;
            zone = mDeviceInfo.getZone();
            countries = mDeviceInfo.getCountries();
            if (countries.contains("/")) {
                String[] split = countries.split("/");
                countries = split[1];
            }
            StringBuilder time = new StringBuilder();
            time.append("(GMT");
            // Builds e.g. (GMT+8)Shanghai; an offset of zero gets a plus sign.
            if (zone >= 0) {
                time.append("+");
            } else {
                time.append("-");
            }
            // Whole hours print as an integer, otherwise with one decimal place, e.g. 19800 s =
            // 5.5 h gives (GMT+5.5) and -12600 gives (GMT-3.5).
            if (zone % 3600 == 0) {
                time.append(Math.abs(zone) / 3600);
            } else {
                double d = (double) Math.abs(zone) / 3600;
                DecimalFormat df = new DecimalFormat("#.0");
                time.append(df.format(d));
            }
            time.append(")").append(countries);
            timeZone = time.toString();
            countriesTV.setText(timeZone);
        } else {
            timeFormat = false;
        }

        // 设置格式的弹窗
        View view = View.inflate(this, R.layout.time_format_footer, null);
        formathhRL = view.findViewById(R.id.gateway_time_setting_time_format_hh_rl);
        formatHHRL = view.findViewById(R.id.gateway_time_setting_time_format_HH_rl);
        hhSelectIV = view.findViewById(R.id.gateway_time_setting_time_format_hh_select);
        HHSelectIV = view.findViewById(R.id.gateway_time_setting_time_format_HH_select);
        // Called only after the check marks are found, because setTimeFormat ends in
        // showTimeFormat, which changes their visibility.
        setTimeFormat(timeFormat);
        // Each popup choice updates the label and check mark at once, closes the popup and sends;
        // syncTime saves the choice after an ok reply.
        formathhRL.setOnClickListener(v -> {
            setTimeFormat(false);
            popupLayout.dismiss();
            cmdList.add(313);
            connectDevice();
        });
        formatHHRL.setOnClickListener(v -> {
            setTimeFormat(true);
            popupLayout.dismiss();
            cmdList.add(313);
            connectDevice();
        });
        // Rebuilt on each initView, so a new popup is made on every resume.
        popupLayout = PopupLayout.init(this, view);
    }

    /**
     * 设置时间格式
     */
    private void setTimeFormat(boolean timeFormat) {
        String format;
        // true shows the time with HH:mm, e.g. 14:05; false uses hh:mm a, e.g. 02:05 PM.
        if (timeFormat) {
            timeFormatTV.setText(getString(R.string.gateway_time_setting_format_HH));
            format = "HH:mm";
        } else {
            timeFormatTV.setText(getString(R.string.gateway_time_setting_format_hh));
            format = "hh:mm a";
        }
        try {
            String time = DateUtlis.longToString(System.currentTimeMillis(), format);
            timeTV.setText(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        showTimeFormat(timeFormat);
    }

    /**
     * Exactly one check mark is visible afterward, and syncTime reads this to decide what to save.
     */
    private void showTimeFormat(boolean timeFormat) {
        if (timeFormat) {
            HHSelectIV.setVisibility(View.VISIBLE);
            hhSelectIV.setVisibility(View.GONE);
        } else {
            hhSelectIV.setVisibility(View.VISIBLE);
            HHSelectIV.setVisibility(View.GONE);
        }
    }

    /**
     * 关闭p2p
     */
    private synchronized void closeP2P() {
        // 关闭Loading弹窗
        LoadingDialog.dismissDialog();
        P2PStreamCall.getInstance().stopConnect();
        // Clearing here means a 313 left from a failed or finished attempt is not sent on the next
        // connect.
        cmdList.clear();
    }

    /**
     * 连接设备
     */
    private synchronized void connectDevice() {
        LoadingDialog.showDialog(this, false);
        // The connect runs on the thread pool, off the main thread; in this class only closeP2P
        // dismisses the loading dialog.
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                P2PStreamCall.getInstance().connectDevice(mDeviceInfo);
            }
        });
    }
}
