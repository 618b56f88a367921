/*
 * Shows a searchable list of the platform's time zones, lets the user pick one, and sends it to
 * the device over a P2P connection. On create, the device record is loaded and the zone list is
 * built on a worker thread. Typing filters the list, and tapping a row selects it and enables
 * save. Save queues command 313 and starts the connection; a "bus_send_cmd" event then sends the
 * queued sync. A "313" reply with result "ok" stores the zone and region in the device record and
 * closes the screen. Error events re-enable the controls and close the connection, and stopping
 * the screen closes it too.
 */
package com.xm.adorcam.activity.device;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.flod.loadingbutton.LoadingButton;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.BaseActivity;
import com.xm.adorcam.adapter.TimeZoneAdapter;
import com.xm.adorcam.common.P2PStreamCall;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.TimeZoneInfo;
import com.xm.adorcam.entity.bus.ABusBase;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.CmdList;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.ResultCode;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.ThreadPoolUtils;
import com.xm.adorcam.views.LoadingDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * description ：网关时区设置
 * <p>
 */
public class DeviceZoneActivity extends BaseActivity {

    private CommonTitleBar titleBar;
    private ListView listView;
    private SearchView searchView;
    private LoadingButton saveButton;
    private DeviceInfo mDeviceInfo;
    private TimeZoneAdapter adapter;
    /**
     * list holds every zone built by initData; searchList holds the subset matching the query and
     * is what the list view shows, so row positions index into searchList.
     */
    private List<TimeZoneInfo> list = new ArrayList<>();
    private List<TimeZoneInfo> searchList = new ArrayList<>();
    /**
     * Queue of pending command codes: onSaveTimeZone adds 313, sendCmd drains it and closeP2P
     * clears it.
     */
    private CmdList<Integer> cmdList = new CmdList<>();
    /**
     * Row the user last tapped; stays null until a row is tapped.
     */
    private TimeZoneInfo timeZoneInfo;
    private int formatTime;//时间类型
    /**
     * zone and countries keep the values sent by the last sync so syncTime can persist exactly
     * what the device received.
     */
    private int zone;
    private String countries;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String deviceSn = getIntent().getStringExtra("device_sn");
        // Defaults to 0 when the extra is absent; it is passed unchanged to syncDeviceTime.
        formatTime = getIntent().getIntExtra("format_time", 0);
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(deviceSn);
        list.clear();
        initView();
        initData();


    }

    @Override
    protected int initLayout() {
        return R.layout.activity_device_zone;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onStop means bus events are handled only
        // while the screen is visible; the check prevents registering twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Leaving the screen also dismisses the dialog, drops the connection and discards queued
        // commands.
        this.closeP2P();
    }

    /**
     * Runs on the main thread and dispatches on the event type; the tag carries the payload, and
     * any exception, such as a null tag or a non-numeric code, is logged and swallowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMsg(ABusBase event) {
        try {
            switch (event.getType()) {
                case "bus_error_connect":
                    this.p2pErrorConnect(event.getTag().toString());
                    break;
                case "bus_error_message":
                    this.p2pErrorMessage(event.getTag().toString());
                    break;
                case "bus_send_cmd":
                    this.sendCmd();
                    break;
                case "313":
                    this.syncTime(event.getTag().toString());
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void p2pErrorConnect(String error) {
        AppLog.log("p2pErrorConnect--->" + error);
        restoreSaveControls();
        // The connect error arrives as a decimal string; a non-numeric value throws here and ends
        // in the catch of onEventBusMsg.
        int code = Integer.valueOf(error);
        SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(code));
        this.closeP2P();
    }

    public void p2pErrorMessage(String error) {
        AppLog.log("p2pErrorMessage ------> " + error);
        restoreSaveControls();
        try {
            // The payload is JSON with an "errno" field; if parsing fails only the trace is
            // logged, but the connection is still closed below.
            JSONObject obj = new JSONObject(error);
            int errno = obj.getInt("errno");
            SnackBarUtils.topErrorMessage(this,titleBar, ResultCode.getP2PCodeMessage(errno));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.closeP2P();
    }

    public void sendCmd() {
        AppLog.log("发送命令");
        // Drains the queue from the front; only code 313 produces a send and any other code is
        // removed unsent. For a selected row with zone 32400 and region "Asia/Tokyo", it sends the
        // current epoch seconds, 32400, "Asia/Tokyo" and formatTime.
        while (cmdList.size() > 0) {
            if (cmdList.get(0) == 313) {
                long time = System.currentTimeMillis() / 1000;
                zone = timeZoneInfo.getZone();
                countries = timeZoneInfo.getRegion();
                AppLog.log("zone--->" + zone);
                AppLog.log("getRegion--->" + timeZoneInfo.getRegion());
                P2PStreamCall.getInstanceP2P().syncDeviceTime(time, zone, countries, formatTime);
            }
            cmdList.remove(0);
        }
    }

    /**
     * The connection is closed and the controls re-enabled before parsing, so a non-"ok" result
     * leaves the screen open and usable for another try.
     */
    public void syncTime(String jsonStr) {
        this.closeP2P();
        restoreSaveControls();
        try {
            JSONObject object = new JSONObject(jsonStr);
            String result = object.getString("result");
            if (result.equals("ok")) {
                // Saves the values sent in sendCmd, not the current selection, which a search may
                // have changed since.
                mDeviceInfo.setZone(zone);
                mDeviceInfo.setCountries(countries);
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(), mDeviceInfo);
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void restoreSaveControls() {
        // Only acts while a save is pending, when the search field is disabled.
        if (searchView.isEnabled()) {
            return;
        }
        searchView.setEnabled(true);
        saveButton.setEnabled(true);
        saveButton.setBackgroundResource(R.drawable.shape_corner_green_item);
    }

    private void initView() {
        titleBar = findViewById(R.id.gateway_time_zone_title_bar);
        listView = findViewById(R.id.gateway_time_zone_list_view);
        searchView = findViewById(R.id.gateway_time_zone_search);
        saveButton = findViewById(R.id.gateway_time_zone_save);
        // Save stays disabled and grey until a row is tapped.
        saveButton.setEnabled(false);
        saveButton.setBackgroundResource(R.drawable.shape_corner_duf_item);
        saveButton
                .setEnableShrink(false)
                .setLoadingEndDrawableSize(60)
                .setLoadingStrokeWidth((int) (saveButton.getTextSize() * 0.140f));
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener((view, action, s) -> {
            if (action == CommonTitleBar.ACTION_LEFT_BUTTON) {
                finish();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The adapter was built from searchList, so this position picks the matching
                // filtered entry.
                adapter.setSelectedPosition(position);
                timeZoneInfo = searchList.get(position);
                adapter.notifyDataSetChanged();
                AppLog.log(searchList.get(position).getZone() + "----->zone");
                saveButton.setEnabled(true);
                saveButton.setBackgroundResource(R.drawable.shape_corner_green_item);
            }
        });
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                AppLog.log("onQueryTextSubmit--->" + query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                AppLog.log("onQueryTextChange--->" + newText);
                // Every change of the query rebuilds the adapter from the new matches, which
                // clears the highlighted row and disables save.
                setListViewData(searchData(newText));
                return false;
            }
        });

    }

    private void initData() {
        // Builds the list off the main thread and hands it to the main thread when done.
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                final List<TimeZoneInfo> zones = new ArrayList<>();
                String[] zoneIds = TimeZone.getAvailableIDs();
                for (int i = 0; i < zoneIds.length; i++) {
                    TimeZone tz = TimeZone.getTimeZone(zoneIds[i]);
                    // Keeps only IDs containing a slash, so IDs like "UTC" are skipped.
                    if (zoneIds[i].matches(".*/.*")) {
                        TimeZoneInfo timeZoneInfo = new TimeZoneInfo();
                        int tzMillis = tz.getRawOffset();
                        // DST savings are added only while DST is in effect now.
                        if (tz.inDaylightTime(new Date())) {
                            tzMillis += tz.getDSTSavings();
                        }
                        // Stored in seconds, e.g. a +05:30 zone gives 19800.
                        timeZoneInfo.setZone(tzMillis / 1000);

                        // The greedy pattern keeps only the part after the last slash, prefixed
                        // with "/", and underscores are removed, e.g.
                        // "America/Argentina/Buenos_Aires" gives "/BuenosAires".
                        String city = zoneIds[i].replaceAll(".*/", "/").replaceAll("_", "").trim();

                        String countries = zoneIds[i].split("/")[0];
                        if (city.equals("/Shanghai")) {
                            AppLog.log("---->" + city);
                            city = "/Beijing";
                        }
                        // Worked example for -12600000 ms: hours = 12600000 / 3600000 = 3, minutes
                        // = 210 % 60 = 30, sign "-", label "GMT-03:30".
                        int hours = Math.abs(tzMillis) / 3600000;
                        String sign = (tzMillis >= 0) ? "+" : "-";
                        int minutes = Math.abs(tzMillis / 60000) % 60;
                        timeZoneInfo.setZoneName(String.format("GMT%s%02d:%02d", sign, hours, minutes));
                        // Region is the first ID segment plus city, e.g. "America/NewYork".
                        timeZoneInfo.setRegion(countries + city);
                        zones.add(timeZoneInfo);
                    }
                }
                // The built list is published on the UI thread, where the search filter runs.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The reference is swapped and not copied into; filtering with the current
                        // query keeps any text typed while loading in effect.
                        list = zones;
                        setListViewData(searchData(searchView.getQuery().toString()));
                    }
                });
            }
        });

    }

    private void setListViewData(List<TimeZoneInfo> list) {
        // A new adapter each call resets the highlighted row; runOnUiThread runs at once when
        // already on the main thread.
        adapter = new TimeZoneAdapter(list, this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listView.setAdapter(adapter);
            }
        });
    }

    /**
     * Case-insensitive substring match on the region, so an empty query matches every zone. It
     * refills the shared searchList in place and disables save, because earlier row positions no
     * longer match.
     */
    private List<TimeZoneInfo> searchData(String text) {
        searchList.clear();
        for (TimeZoneInfo timeZoneInfo : list) {
            if (timeZoneInfo.getRegion().toLowerCase().contains(text.toLowerCase())) {
                searchList.add(timeZoneInfo);
            }
        }
        saveButton.setEnabled(false);
        saveButton.setBackgroundResource(R.drawable.shape_corner_duf_item);
        return searchList;
    }

    /**
     * Click handler for save. Disabling the search field marks a save as pending, which
     * restoreSaveControls checks. The command is only queued here and is sent once the connection
     * reports ready.
     */
    public void onSaveTimeZone(View view) {
        saveButton.setEnabled(false);
        searchView.setEnabled(false);
        saveButton.setBackgroundResource(R.drawable.shape_corner_duf_item);
        cmdList.add(313);
        this.connectDevice();
    }


    /**
     * Synchronized with connectDevice so closing and connecting do not interleave on this
     * instance.
     */
    private synchronized void closeP2P() {
        LoadingDialog.dismissDialog();
        P2PStreamCall.getInstance().stopConnect();
        cmdList.clear();
    }

    private synchronized void connectDevice() {
        LoadingDialog.showDialog(this, false);
        // The connect call runs on a pool thread while the loading dialog is shown on the caller's
        // thread.
        ThreadPoolUtils.execute(new Runnable() {
            @Override
            public void run() {
                P2PStreamCall.getInstance().connectDevice(mDeviceInfo);
            }
        });
    }
}
