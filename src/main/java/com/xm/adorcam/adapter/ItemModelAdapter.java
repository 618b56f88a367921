/*
 * Builds the rows of a security-mode picker for one device and styles each row as selected or
 * unselected by comparing its mode value with currentMode. The constructor reads the device's
 * stored scene mode, using the first child device's serial for a type 1 device and the device's
 * own serial otherwise. It then creates one SecurityModeItem per row from parallel resource
 * arrays. setSelectIndex and setCurrentIndex both store a mode value, not a row position, and
 * getCurrentIndex maps that value back to a position. Each row's settings icon opens a detail
 * screen that carries the device serial.
 */
package com.xm.adorcam.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xm.adorcam.R;
import com.xm.adorcam.activity.device.DeviceSecurityModeActivity;
import com.xm.adorcam.activity.device.ScheduleActivity;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.SecurityModeItem;
import com.xm.adorcam.entity.resp.scene.RespSceneState;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.cache.MMKVUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the three security modes for one device and highlights the row whose mode value equals
 * currentMode.
 */
public class ItemModelAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Indexed by row position, in step with modeNames, modeDes, modeMessage and modes; the
     * constructor reads only the first modeDes.length entries of each icon array.
     */
    private int[] modeIcons = {R.drawable.adapter_security_item_home_up, R.drawable.adapter_security_item_away_up, R.drawable.adapter_security_item_alarm_up, R.drawable.adapter_security_item_schedule_up};
    private int[] modeSelectIcons = {R.drawable.adapter_security_item_home_down, R.drawable.adapter_security_item_away_down, R.drawable.adapter_security_item_alarm_down, R.drawable.adapter_security_item_schedule_down};
    private int[] modeNames = {R.string.tab_security_home, R.string.tab_security_away, R.string.tab_security_disarmed};
    private int[] modeDes = {R.string.tab_security_home_des, R.string.tab_security_away_des, R.string.tab_security_disarmed_des};
    private int[] modeMessage = {R.string.tab_security_home_message, R.string.tab_security_away_message, R.string.tab_security_disarmed_message};
    /**
     * Mode value of each row: row 0 is mode 1, row 1 is mode 2 and row 2 is mode 0. currentMode is
     * compared with these values, never with row positions.
     */
    private int[] modes = {1, 2, 0};
    private List<SecurityModeItem> list = new ArrayList<>();
    /**
     * Holds a mode value taken from modes; for example 2 highlights row 1.
     */
    private int currentMode;
    private DeviceInfo mDeviceInfo;

    public ItemModelAdapter(Context context, DeviceInfo deviceInfo) {
        mDeviceInfo = deviceInfo;
        // The application context is used for inflating, string lookup and starting activities,
        // which is why the intents below set FLAG_ACTIVITY_NEW_TASK.
        mContext = context.getApplicationContext();
        list.clear();
        if (mDeviceInfo != null) {
            RespSceneState respSceneState = DBUtils.getInstance().getScenMode();
            // Without a scene list, currentMode stays 0, so the row with mode 0 is highlighted.
            if (respSceneState != null && respSceneState.getScene_list() != null) {
                // A type 1 device reads its mode under the key "scene_mode" plus the serial of its
                // first child device, and falls back to 0 when nothing is stored.
                if (mDeviceInfo.getDeviceType() == 1) {
                    List<DeviceInfo> deviceItems = mDeviceInfo.getDeviceItems();
                    if (deviceItems != null && deviceItems.size() != 0) {
                        String cameraSn = deviceItems.get(0).getDeviceSn();
                        currentMode = MMKVUtils.getSceneMode().getInt("scene_mode" + cameraSn, 0);
                        AppLog.log("deviceSn = " + mDeviceInfo.getDeviceSn() + ", cameraSn = " + cameraSn + ", currentIndex-->" + currentMode);
                    } else {
                        // A type 1 device with no child devices gets mode 1, which highlights row
                        // 0.
                        currentMode = 1;
                    }
                } else {
                    currentMode = MMKVUtils.getSceneMode().getInt("scene_mode" + mDeviceInfo.getDeviceSn(), 0);
                    AppLog.log("deviceSn = " + mDeviceInfo.getDeviceSn() + ", currentIndex-->" + currentMode);
                }
            }
        }
        // Rows are built in array order and start unchecked; the row count comes from
        // modeDes.length.
        for (int i = 0; i < modeDes.length; i++) {
            SecurityModeItem item = new SecurityModeItem();
            item.setCheck(false);
            item.setModeDes(mContext.getString(modeDes[i]));
            item.setModeDrawable(modeIcons[i]);
            item.setModeName(mContext.getString(modeNames[i]));
            item.setModeSelectDrawable(modeSelectIcons[i]);
            item.setModeMessage(mContext.getString(modeMessage[i]));
            item.setMode(modes[i]);
            list.add(item);
        }
    }

    /**
     * Stores a mode value without notifyDataSetChanged, so rows already on screen keep their old
     * highlight until they are bound again.
     */
    public void setCurrentIndex(int index) {
        this.currentMode = index;
    }
    /**
     * list.get throws IndexOutOfBoundsException for any position outside 0 to 2.
     */
    public SecurityModeItem getIndexItem(int position){
        return list.get(position);
    }
    /**
     * Same as setCurrentIndex, but it also redraws the list so the new highlight shows at once.
     */
    public void setSelectIndex(int index) {
        this.currentMode = index;
        this.notifyDataSetChanged();
    }

    /**
     * Finds the first row whose mode equals currentMode; for example currentMode 0 matches
     * modes[2] and returns 2. A value with no match, such as 5, returns 0.
     */
    public int getCurrentIndex() {
        int position = 0;
        for (int i = 0; i < modes.length; i++) {
            if (modes[i] == currentMode) {
                position = i;
                break;
            }
        }
        return position;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A view is inflated only when none is recycled; the holder stored in its tag saves
        // repeated findViewById calls.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_tab_security_item, parent, false);
            holder = new ViewHolder();
            holder.itemImg = convertView.findViewById(R.id.a_security_item_mode_icon);
            holder.desTv = convertView.findViewById(R.id.a_security_item_mode_des);
            holder.settingImg = convertView.findViewById(R.id.a_security_item_mode_setting);
            holder.selectImg = convertView.findViewById(R.id.a_security_item_mode_box);
            holder.modeTv = convertView.findViewById(R.id.a_security_item_mode_name);
            holder.itemBg = convertView.findViewById(R.id.a_security_item_mode_bg);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SecurityModeItem securityModeItem = list.get(position);
        holder.desTv.setText(securityModeItem.getModeDes());
        holder.modeTv.setText(securityModeItem.getModeName());
        // Both branches set every styled property, because a recycled view still carries the
        // previous row's look.
        if (currentMode == securityModeItem.getMode()) {
            holder.itemImg.setImageResource(securityModeItem.getModeSelectDrawable());
            holder.itemBg.setBackgroundResource(R.drawable.tab_security_adapter_item_down);
            holder.selectImg.setImageResource(R.drawable.adapter_security_check_box_down);
            holder.settingImg.setImageResource(R.drawable.icon_setting_white);
            holder.modeTv.setTextColor(Color.parseColor("#FFFFFF"));
            holder.desTv.setTextColor(Color.parseColor("#FFFFFF"));
        } else {
            holder.itemImg.setImageResource(securityModeItem.getModeDrawable());
            holder.itemBg.setBackgroundResource(R.drawable.tab_security_adapter_item_up);
            holder.selectImg.setImageResource(R.drawable.adapter_security_check_box_up);
            holder.settingImg.setImageResource(R.drawable.icon_setting);
            holder.modeTv.setTextColor(Color.parseColor("#FF282828"));
            holder.desTv.setTextColor(Color.parseColor("#FF666666"));
        }
        // The disarmed row is found by comparing its localized name; INVISIBLE hides the settings
        // icon but keeps its space in the layout.
        if (securityModeItem.getModeName().equals(mContext.getString(R.string.tab_security_disarmed))) {
            holder.settingImg.setVisibility(View.INVISIBLE);
        } else {
            holder.settingImg.setVisibility(View.VISIBLE);
        }
        // The listener is replaced on every bind, so it captures this row's position and item and
        // not those of the view's earlier row.
        holder.settingImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A type 1 device with no child devices only shows a warning, and no screen is
                // opened.
                if (mDeviceInfo != null && mDeviceInfo.getDeviceType() == 1) {
                    List<DeviceInfo> deviceItems = mDeviceInfo.getDeviceItems();
                    if (deviceItems == null || deviceItems.size() == 0) {
                        SnackBarUtils.topWarnMessage(v, v.getContext().getString(R.string.security_mode_not_set_str));
                        return;
                    }
                }
                if (modes[position] == 3) {
                    Intent intent = new Intent(mContext, ScheduleActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
                    intent.putExtra("modeNamesArr", modeNames);
                    mContext.startActivity(intent);
                } else {
                    // Passes both this row's mode and the mode currently highlighted, so the
                    // opened screen can tell whether they differ.
                    Intent intent = new Intent(mContext, DeviceSecurityModeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("device_sn", mDeviceInfo.getDeviceSn());
                    intent.putExtra("mode", securityModeItem.getMode());
                    intent.putExtra("current_mode", currentMode);
                    mContext.startActivity(intent);
                }
            }
        });
        return convertView;
    }


    /**
     * Caches the six row views found in the inflated layout.
     */
    class ViewHolder {
        TextView modeTv;
        ImageView itemImg;
        TextView desTv;
        ImageView settingImg;
        LinearLayout itemBg;
        ImageView selectImg;
    }
}
