/*
 * RecyclerView adapter that lists devices with the security mode each one is in, and opens the
 * settings screen for a tapped device. Each row gets a rounded background chosen by its position,
 * then the device icon and name, a share badge, and a mode label. The mode is read from MMKV under
 * the key "scene_mode" plus a device serial, not from the cached scene list. Taps are refused for
 * share level 3, and for a base station with no sub-devices. Otherwise the tap starts
 * FragmentSettingActivity with the row index and mode.
 */
package com.xm.adorcam.adapter;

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

import com.xm.adorcam.R;
import com.xm.adorcam.activity.home.FragmentSettingActivity;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.resp.scene.RespScene;
import com.xm.adorcam.entity.resp.scene.RespSceneState;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.CameraUtils;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.SnackBarUtils;
import com.xm.adorcam.utils.cache.MMKVUtils;

import java.util.ArrayList;
import java.util.List;

public class SecurityDevicesAdapter extends RecyclerView.Adapter<SecurityDevicesAdapter.DeviceViewHolder> {

    private Context mContext;
    private List<DeviceInfo> mList = new ArrayList<>();
    private List<RespScene> scene_list;

    /**
     * The caller's list is kept by reference, so later changes to it show up after a notify call;
     * a null list gives zero rows.
     */
    public SecurityDevicesAdapter(Context mContext,List<DeviceInfo> mList) {
        this.mList.clear();
        this.mContext = mContext;
        this.mList = mList;
        RespSceneState scenMode = DBUtils.getInstance().getScenMode();
        if (scenMode != null){
            this.scene_list = scenMode.getScene_list();
        }
    }

    /**
     * Reloads the scene list from DBUtils when one is stored, then rebinds every row; each rebind
     * reads the mode from MMKV again.
     */
    public void notifyDataSetChangedData(){
        RespSceneState scenMode = DBUtils.getInstance().getScenMode();
        if (scenMode != null){
            this.scene_list = scenMode.getScene_list();
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_security_devices, parent, false);
        return new DeviceViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {

        // First row gets the top-rounded shape, last row the bottom-rounded one, and the rest the
        // plain one; with 3 rows that is up, middle, down, and a single row takes the top shape.
        if (position == 0){
            holder.relativeLayout.setBackgroundResource(R.drawable.shape_corner_security_up);
        }else if (position > 0 && mList.size() - 1 != position){
            holder.relativeLayout.setBackgroundResource(R.drawable.shape_corner_security);
        }else{
            holder.relativeLayout.setBackgroundResource(R.drawable.shape_corner_security_down);
        }

        // A null entry returns after only the background has been set, leaving the other views as
        // they were bound before.
        DeviceInfo deviceInfo = mList.get(position);
        AppLog.log("deviceInfo = " + deviceInfo);
        if (deviceInfo == null){
            return;
        }

        // 设置设备图标
        if (deviceInfo.getDeviceType() == 1) {
            // Type 1 devices (base stations) use a fixed icon; other devices map their model
            // string to a drawable through CameraUtils.
            holder.icon.setImageResource(R.drawable.add_type_item_home_base);
        } else {
            String model = deviceInfo.getDeviceModel();
            AppLog.log("model = " + model);
            holder.icon.setImageResource(CameraUtils.getModeImage(model,holder.context));
        }

        // 设置设备名
        holder.cameraName.setText(deviceInfo.getName());
//判断当前的摄像头是否是多通道的，即是否是基站
        int scene_mode;
        // A base station's mode is stored under its first sub-device's serial, and a base with no
        // sub-devices is shown as mode 1; other devices use their own serial, defaulting to 0.
        if (deviceInfo.getDeviceType() == 1){

            List<DeviceInfo> deviceItems = deviceInfo.getDeviceItems();
            if (deviceItems != null && deviceItems.size() != 0){
                DeviceInfo deviceItem = deviceItems.get(0);

                scene_mode = MMKVUtils.getSceneMode().getInt("scene_mode"+deviceItem.getDeviceSn(),0);
            }else {
                scene_mode = 1;
            }
        }else {

            scene_mode = MMKVUtils.getSceneMode().getInt("scene_mode"+deviceInfo.getDeviceSn(),0);
        }
        AppLog.log(deviceInfo.getName() + "获取--->" + scene_mode);

        String modeStr = "";
        int mode = 0;
        // Maps the stored value to a label and to the index sent to the settings screen: 1 gives
        // home and 0, 2 gives away and 1, 0 gives disarmed and 2; any other value leaves an empty
        // label and index 0.
        if(scene_mode == 1) {
            modeStr = mContext.getString(R.string.tab_security_home_mode);
            mode = 0;
        } else if(scene_mode == 2) {
            modeStr = mContext.getString(R.string.tab_security_away_mode);
            mode = 1;
        } else if(scene_mode == 0) {
            modeStr = mContext.getString(R.string.tab_security_disarmed_mode);
            mode = 2;
        }

        holder.modeName.setText(modeStr);

        // The share badge is hidden only for share level 1 and shown for every other level.
        if (deviceInfo.getShareLevel() == 1){
            holder.shareName.setVisibility(View.GONE);
        } else {
            holder.shareName.setVisibility(View.VISIBLE);
        }

        // Copied to a final local so the click listener can capture it.
        int finalMode = mode;
        final int intent = 1;
        holder.relativeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // Share level 3 can only view, so the tap shows a toast and goes no further.
                if (deviceInfo.getShareLevel() == 3){
                    Toast.makeText(mContext, mContext.getString(R.string.does_not_support_settings),Toast.LENGTH_SHORT).show();
                    return;
                }

                // A base station without sub-devices has no mode to edit, so a warning snackbar is
                // shown over the row instead.
                if(deviceInfo.getDeviceType() == 1 && hasNoDeviceItems(deviceInfo)){
                    SnackBarUtils.topWarnMessage(holder.view, holder.context.getString(R.string.security_mode_not_set_str));
                    return;
                }
                Intent switchIntent = new Intent(mContext, FragmentSettingActivity.class);
                // The index is the adapter position captured when the row was bound.
                switchIntent.putExtra("index", position);
                switchIntent.putExtra("mode", finalMode);
                AppLog.log("mode--->"+finalMode);
                switchIntent.putExtra("intent", intent);

                mContext.startActivity(switchIntent);

            }
        });

    }

    /**
     * True when the sub-device list is null or empty.
     */
    private boolean hasNoDeviceItems(DeviceInfo deviceInfo) {
        List<DeviceInfo> deviceItems = deviceInfo.getDeviceItems();
        if (deviceItems == null || deviceItems.size() == 0){
            return true;
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    /**
     * Caches the row's views; the context and root view are kept for image lookup and for
     * anchoring the snackbar.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon;
        private TextView cameraName;
        private TextView shareName;
        private RelativeLayout relativeLayout;
        private TextView modeName;
        private Context context;
        private View view;

        public DeviceViewHolder(View itemView, int viewType) {
            super(itemView);
            view = itemView;
            context = itemView.getContext();
            relativeLayout = itemView.findViewById(R.id.a_security_device_item);
            icon = itemView.findViewById(R.id.a_security_item_icon);
            cameraName = itemView.findViewById(R.id.a_security_device_name);
            shareName = itemView.findViewById(R.id.a_security_device_share_name);
            modeName = itemView.findViewById(R.id.a_security_mode_name);
        }
    }
}
