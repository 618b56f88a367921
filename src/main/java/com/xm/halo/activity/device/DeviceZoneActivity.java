/*
 * Shows a searchable list of time zones and sends the chosen one, with the current time, to a
 * device over P2P. initData builds the full list on a pool thread, searchData filters it by region
 * into searchList, and a new adapter shows that list. Item positions index into searchList. Saving
 * queues command 0x0139 and opens a connection; sendCmd then calls syncDeviceTime, and syncTime
 * stores the zone and region once the device answers "ok". closeP2P ends every session, empties
 * the queue and turns the controls back on.
 */
package com.xm.halo.activity.device;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.blankj.utilcode.util.BusUtils;
import com.flod.loadingbutton.LoadingButton;
import com.wuhenzhizao.titlebar.widget.CommonTitleBar;
import com.xm.halo.R;
import com.xm.halo.activity.BaseActivity;
import com.xm.halo.adapter.TimeZoneAdapter;
import com.xm.halo.common.P2PStreamCall;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.entity.TimeZoneInfo;
import com.xm.halo.utils.CmdList;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.ResultCode;
import com.xm.halo.utils.SnackBarUtils;
import com.xm.halo.utils.ThreadPoolUtils;
import com.xm.halo.views.LoadingDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceZoneActivity extends BaseActivity
{
    private CommonTitleBar titleBar;
    private ListView listView;
    private SearchView searchView;
    private LoadingButton saveButton;

    private List<TimeZoneInfo> list = new ArrayList<>();
    private List<TimeZoneInfo> searchList = new ArrayList<>();

    private TimeZoneAdapter adapter;
    private DeviceInfo mDeviceInfo;
    /**
     * Intent extra "format_time" (default 0), passed unchanged to syncDeviceTime.
     */
    private int formatTime;
    /**
     * Set only by an item click. The save button is enabled only after such a click, so sendCmd
     * reads a selected entry.
     */
    private TimeZoneInfo timeZoneInfo;
    private CmdList<Integer> cmdList = new CmdList<>();

    @Override
    protected int initLayout()
    {
        return R.layout.activity_device_zone;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String did = getIntent().getStringExtra("device_sn");
        formatTime = getIntent().getIntExtra("format_time",0);
        mDeviceInfo = DBUtils.getInstance().getDeviceInfo(did);
        list.clear();
        initView();
        initData();
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        BusUtils.register(this);
    }

    public void onStop()
    {
        super.onStop();
        BusUtils.unregister(this);
        closeP2P();
    }

    public void p2pErrorConnect(String es)
    {
        LogPrint.print_s("p2pErrorConnect--->" + es);
        // es must be a decimal integer string; other text throws NumberFormatException before
        // closeP2P runs.
        int errno = Integer.valueOf(es);
        SnackBarUtils.topWarnMessage(titleBar, ResultCode.getP2PCodeMessage(errno));
        closeP2P();
    }

    public void p2pErrorMessage(String es)
    {
        LogPrint.print_s("p2pErrorMessage ------> " + es);
        try
        {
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
        // Drains the queue front first; only 0x0139 acts, and other codes are just removed.
        while (cmdList.size() > 0)
        {
            int cmd = cmdList.get(0);
            if(cmd == 0x0139)
            {
                // Whole seconds, e.g. 5,500 ms gives 5.
                long currentTime = (System.currentTimeMillis()) / 1000;
                // Kept in fields so that syncTime saves exactly the values that were sent.
                zone = timeZoneInfo.getZone();
                countries = timeZoneInfo.getRegion();
                LogPrint.print_s("zone--->" + zone);
                LogPrint.print_s("getRegion--->" + timeZoneInfo.getRegion());
                P2PStreamCall.getInstanceP2P().syncDeviceTime(currentTime,zone,countries, formatTime);
            }
            cmdList.remove(0);
        }
    }

    private int zone;
    private String countries;
    public void syncTime(String json)
    {
        // The session is closed before the reply is read, so a reply that is not "ok", or that
        // does not parse, saves nothing and leaves the controls on for a retry.
        closeP2P();
        try
        {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.getString("result");
            if (result.equals("ok"))
            {
                mDeviceInfo.setZone(zone);
                mDeviceInfo.setCountries(countries);
                DBUtils.getInstance().saveDeviceInfo(mDeviceInfo.getDeviceSn(),mDeviceInfo);
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initView()
    {
        titleBar = findViewById(R.id.gateway_time_zone_title_bar);
        listView = findViewById(R.id.gateway_time_zone_list_view);
        searchView = findViewById(R.id.gateway_time_zone_search);
        saveButton = findViewById(R.id.gateway_time_zone_save);
        // Off until a row is picked, because sendCmd needs a selected zone.
        saveButton.setEnabled(false);
        saveButton.setBackgroundResource(R.drawable.shape_corner_duf_item);
        saveButton.setEnableShrink(false)
                .setLoadingEndDrawableSize(60)
                .setLoadingStrokeWidth((int)(saveButton.getTextSize() * 0.14f));
        titleBar.getCenterTextView().getPaint().setFakeBoldText(true);
        titleBar.setListener(new CommonTitleBar.OnTitleBarListener() {
            @Override
            public void onClicked(View v, int action, String extra)
            {
                if (action == 2)
                {
                    finish();
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The position indexes searchList, the list the current adapter was built from.
                adapter.setSelectedPosition(position);
                timeZoneInfo = searchList.get(position);
                adapter.notifyDataSetChanged();
                    LogPrint.print_s(searchList.get(position).getZone() + "----->zone");
                saveButton.setEnabled(true);
                saveButton.setBackgroundResource(R.drawable.shape_corner_green_item);
            }
        });

        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                LogPrint.print_s("onQueryTextSubmit--->" + query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                LogPrint.print_s("onQueryTextChange--->" + newText);
                // Every change in the text refilters and installs a new adapter, and searchData
                // turns save off again.
                setListViewData(searchData(newText));
                return false;
            }
        });
    }

    private void initData()
    {
        ThreadPoolUtils.execute(new Runnable()
        {
            @Override
            public void run()
            {
                final List<TimeZoneInfo> zones = new ArrayList<>();
                String[] ids = TimeZone.getAvailableIDs();
                for (int i = 0;i<ids.length;i++)
                {
                    TimeZone time = TimeZone.getTimeZone(ids[i]);
                    // Only IDs that contain "/" are kept, so plain IDs such as "UTC" are skipped.
                    if (ids[i].matches(".*/.*"))
                    {
                        TimeZoneInfo timeZoneInfo = new TimeZoneInfo();
                        int rawOffset = time.getRawOffset();
                        // DST savings are added only while DST is in effect now. E.g. 3,600,000 +
                        // 3,600,000 ms gives a zone of 7200 s.
                        if (time.inDaylightTime(new Date())) {
                            rawOffset += time.getDSTSavings();
                        }
                        // Stored in seconds, e.g. 28,800,000 ms gives 28800.
                        timeZoneInfo.setZone(rawOffset/1000);
                        String city = ids[i].replaceAll(".*/", "/").replaceAll("_", "").trim();
                        String zoneName = ids[i].split("/")[0];
                        if(city.equals("/Shanghai"))
                        {
                            LogPrint.print_s("---->" + city);
                            city = "/Beijing";
                        }
                        // For example, -12,600,000 ms gives 3 hours. -12,600,000 / 60000 is -210,
                        // and -210 % 60 is -30, whose absolute value is 30, so the label is
                        // "GMT-03:30".
                        int hours = Math.abs(rawOffset) / 3600000;
                        String symbol = rawOffset >= 0 ? "+" : "-";
                        int mins = Math.abs((rawOffset / 60000) % 60);
                        timeZoneInfo.setZoneName(String.format("GMT%s%02d:%02d", symbol,hours, mins));
                        timeZoneInfo.setRegion(zoneName + city);
                        zones.add(timeZoneInfo);
                    }
                }
                // The list is swapped on the UI thread, and the current query is applied so that
                // text typed while loading is respected.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        list.clear();
                        list.addAll(zones);
                        setListViewData(searchData(searchView.getQuery().toString()));
                    }
                });
            }
        });
    }

    /**
     * Both callers are on the UI thread, so runOnUiThread runs the setAdapter call at once.
     */
    private void setListViewData(List<TimeZoneInfo> data)
    {
        adapter = new TimeZoneAdapter(data,DeviceZoneActivity.this);
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                listView.setAdapter(adapter);
            }
        });
    }

    /**
     * Case-insensitive substring match on the region, and an empty key matches every entry.
     * Because underscores were removed, "york" matches "America/NewYork" but "new york" does not.
     * Save is turned off because the old position no longer fits the new list.
     */
    private List<TimeZoneInfo> searchData(String key)
    {
        searchList.clear();
        for(TimeZoneInfo info : list)
        {
            String query = key.toLowerCase();
            String  value = info.getRegion().toLowerCase();
            if(value.contains(query))
            {
                searchList.add(info);
            }
        }
        saveButton.setEnabled(false);
        saveButton.setBackgroundResource(R.drawable.shape_corner_duf_item);
        return searchList;
    }

    /**
     * Turns off search and save so that the list and selection cannot change while the command is
     * in flight; closeP2P turns them back on.
     */
    public void onSaveTimeZone(View view)
    {
        saveButton.setEnabled(false);
        searchView.setEnabled(false);
        saveButton.setBackgroundResource(R.drawable.shape_corner_duf_item);
        cmdList.add(0x0139);
        connectDevice();
    }

    /**
     * Emptying the queue keeps a stale command from being sent on a later connection.
     */
    private synchronized void closeP2P()
    {
        LoadingDialog.dismissDialog();
        P2PStreamCall.getInstance().stopConnect();
        cmdList.clear();
        // A pending save ends here, so its controls are enabled again for a retry.
        if (!searchView.isEnabled())
        {
            searchView.setEnabled(true);
            saveButton.setEnabled(true);
            saveButton.setBackgroundResource(R.drawable.shape_corner_green_item);
        }
    }

    /**
     * Shows the loading dialog and opens the device connection on a pool thread; sendCmd then
     * sends the queued command.
     */
    private synchronized void connectDevice()
    {
        LoadingDialog.showDialog(this,false);
        ThreadPoolUtils.execute(new Runnable()
        {
            @Override
            public void run()
            {
                P2PStreamCall.getInstance().connectDevice(mDeviceInfo);
            }
        });
    }
}
