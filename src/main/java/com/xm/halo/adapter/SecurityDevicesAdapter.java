/*
 * Shows one row per device for a security list: an icon, the device name, a sharing label, and the
 * arming mode read from MMKV under "scene_mode" plus a serial number. The constructor and
 * notifyDataSetChangedData both reload scene_list from DBUtils's stored scene state before rows
 * are drawn. Tapping a row opens FragmentSettingActivity with the row position and a selection
 * index derived from that mode. The tap is refused when the share level is 3, or when a type 1
 * device has no child items.
 */
package com.xm.halo.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.xm.halo.R;
import com.xm.halo.activity.home.FragmentSettingActivity;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.entity.resp.scene.RespScene;
import com.xm.halo.entity.resp.scene.RespSceneState;
import com.xm.halo.utils.CameraUtils;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.SnackBarUtils;
import com.xm.halo.utils.cache.MMKVUtils;

import java.util.ArrayList;
import java.util.List;

public class SecurityDevicesAdapter extends RecyclerView.Adapter<SecurityDevicesAdapter.DeviceViewHolder> {

    /**
     * The constructor replaces this empty list with the caller's list reference, so later changes
     * the caller makes to that list show up after a notify.
     */
    private List<DeviceInfo> mList = new ArrayList<>();
    private List<RespScene> scene_list;
    private Context mContext;

    /**
     * clear() runs on the fresh empty list before the caller's list is assigned, so the caller's
     * list itself is never cleared.
     */
    public SecurityDevicesAdapter(Context mContext, List<DeviceInfo> list) {
        mList.clear();
        this.mContext = mContext;
        this.mList = list;
        RespSceneState scenMode = DBUtils.getInstance().getScenMode();
        if (scenMode != null) {
            scene_list = scenMode.getScene_list();
        }
    }

    /**
     * Call after scene data changes: it reloads scene_list from the stored scene state and then
     * redraws every row.
     */
    public void notifyDataSetChangedData() {
        RespSceneState scenMode = DBUtils.getInstance().getScenMode();
        if (scenMode != null) {
            scene_list = scenMode.getScene_list();
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_security_devices, parent, false);
        DeviceViewHolder holder = new DeviceViewHolder(view, viewType);
        return holder;
    }


    @Override
    public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
        // Corner shape by position: the first row gets the top shape, the last gets the bottom
        // shape and the rest the middle one. With 3 items, positions 0, 1 and 2 get up, middle and
        // down. A single item takes the top branch because position 0 is checked first.
        if (position == 0) {
            holder.relativeLayout.setBackgroundResource(R.drawable.shape_corner_security_up);
        } else if (position > 0 && (mList.size() - 1 != position)) {
            holder.relativeLayout.setBackgroundResource(R.drawable.shape_corner_security);
        } else {
            holder.relativeLayout.setBackgroundResource(R.drawable.shape_corner_security_down);
        }
        DeviceInfo deviceInfo = mList.get(position);
        LogPrint.print_s("deviceInfo = " + deviceInfo);
        // For a null entry only the background has been set, so the other views keep whatever the
        // recycled holder showed before.
        if (deviceInfo == null) return;
        // Type 1 devices always use the fixed base icon; other devices get an icon that
        // CameraUtils picks from the model string.
        if (deviceInfo.getDeviceType() == 1) {
            holder.icon.setImageResource(R.drawable.add_type_item_home_base);
        } else {
            String model = deviceInfo.getDeviceModel();
            LogPrint.print_s("model = " + model);
            holder.icon.setImageResource(CameraUtils.getModeImage(model, holder.context));
        }
        holder.cameraName.setText(deviceInfo.getName());
        int mode = 0;
        // A type 1 device reads the mode stored under its first child's serial, or defaults to 1
        // when it has no children. Any other device reads the mode stored under its own serial. A
        // missing key yields 0.
        if (deviceInfo.getDeviceType() == 1) {
            List<DeviceInfo> compositeDeviceBindInfoList = deviceInfo.getDeviceItems();
            if (compositeDeviceBindInfoList != null && compositeDeviceBindInfoList.size() != 0) {
                mode = MMKVUtils.getSceneMode().getInt("scene_mode" + compositeDeviceBindInfoList.get(0).getDeviceSn(), 0);
            } else {
                mode = 1;
            }
        } else {
            mode = MMKVUtils.getSceneMode().getInt("scene_mode" + deviceInfo.getDeviceSn(), 0);
        }
        String modeName = "";
        LogPrint.print_s(deviceInfo.getName() + "获取--->" + mode);
        int selectMode = 0;
        // Stored mode maps to a label and a selection index: 1 gives home and 0, 2 gives away and
        // 1, and 0 gives disarmed and 2. Any other value leaves the label empty and the index at
        // 0.
        if (mode == 1) {
            modeName = mContext.getString(R.string.tab_security_home_mode);
            selectMode = 0;
        } else if (mode == 2) {
            modeName = mContext.getString(R.string.tab_security_away_mode);
            selectMode = 1;
        } else if (mode == 0) {
            modeName = mContext.getString(R.string.tab_security_disarmed_mode);
            selectMode = 2;
        }
        holder.modeName.setText(modeName);
        // The share label is hidden only for share level 1.
        if (deviceInfo.getShareLevel() == 1) {
            holder.shareName.setVisibility(View.GONE);
        } else {
            holder.shareName.setVisibility(View.VISIBLE);
        }
        // Copied into an effectively final local so the anonymous click listener can capture it.
        int finalSelectMode = selectMode;
        holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Share level 3 only shows a toast and opens nothing.
                if (deviceInfo.getShareLevel() == 3) {
                    Toast.makeText(mContext, mContext.getString(R.string.does_not_support_settings), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (deviceInfo.getDeviceType() == 1 && hasNoDeviceItems(deviceInfo)) {
                    SnackBarUtils.topWarnMessage(holder.view, holder.context.getString(R.string.security_mode_not_set_str));
                    return;
                }
                // "index" is the adapter position captured at bind time, "mode" is the selection
                // index worked out above, and "intent" is always 1.
                Intent intent = new Intent(mContext, FragmentSettingActivity.class);
                intent.putExtra("index", position);
                intent.putExtra("mode", finalSelectMode);
                LogPrint.print_s("mode--->" + finalSelectMode);
                intent.putExtra("intent", 1);
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    /**
     * True when the device's child list is null or empty.
     */
    private boolean hasNoDeviceItems(DeviceInfo deviceInfo) {
        List<DeviceInfo> compositeDeviceBindInfoList = deviceInfo.getDeviceItems();
        if (compositeDeviceBindInfoList == null || compositeDeviceBindInfoList.size() == 0) return true;
        return false;
    }

    /**
     * 自定义的ViewHolder，持有每个Item的的所有界面元素
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        private Context context;
        private View view;
        private RelativeLayout relativeLayout;
        private ImageView icon;
        private TextView cameraName;
        private TextView shareName;
        private TextView modeName;

        /**
         * Keeps the row view and its context, which bind uses for the icon lookup and the warning
         * snack bar.
         */
        public DeviceViewHolder(View view, int viewType) {
            super(view);
            this.view = view;
            context = view.getContext();
            relativeLayout = view.findViewById(R.id.a_security_device_item);
            icon = view.findViewById(R.id.a_security_item_icon);
            cameraName = view.findViewById(R.id.a_security_device_name);
            shareName = view.findViewById(R.id.a_security_device_share_name);
            modeName = view.findViewById(R.id.a_security_mode_name);
        }
    }
}
