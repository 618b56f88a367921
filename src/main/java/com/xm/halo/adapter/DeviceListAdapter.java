/*
 * A RecyclerView adapter that lists a user's devices as gateway rows or camera rows. Its list
 * holds only layout entries carrying an sn, and every view-type lookup and bind re-reads the
 * matching DeviceInfo from DBUtils by that sn. The list starts empty, so setVerticalDataList or
 * notifyDataSetChangedData must run before any row appears. Camera rows get their controls, last
 * snapshot, battery, Wi-Fi and snooze state from that record. Every click, plus the SD-card and
 * update states found while binding, goes to the PositionCall with an EventType and the adapter
 * position.
 */
package com.xm.halo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.shehuan.niv.NiceImageView;
import com.xm.halo.R;
import com.xm.halo.common.EventType;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.entity.resp.RespLayoutInfo;
import com.xm.halo.utils.CameraUtils;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.FileUtils;
import com.xm.halo.utils.LogPrint;
import com.xm.halo.utils.cache.MMKVUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {

    /**
     * Used for inflating layouts, reading colours, Glide loads and the content resolver that
     * decodes snapshots.
     */
    private Context mContext;
    /**
     * Binds call this without a null check, so a non-null callback is needed once rows are shown;
     * only the two loaders guard it.
     */
    private PositionCall positionCall;
    /**
     * Only getSn() is read from each entry; the device details always come from the DB.
     */
    private List<RespLayoutInfo> mList = new ArrayList<>();

    public DeviceListAdapter(Context context, PositionCall positionCall) {
        this.mContext = context;
        this.positionCall = positionCall;
    }

    /**
     * Replaces the list with the DB layout index, reports whether it is empty, then redraws every
     * row.
     */
    public void setVerticalDataList() {
        mList = DBUtils.getInstance().getLayoutIndex();
        if (positionCall != null)
            positionCall.onEmpty(mList.size() == 0);
        notifyDataSetChanged();
    }

    /**
     * Same reload, but onEmpty is skipped when the DB returns null; getItemCount then reports 0
     * rows.
     */
    public void notifyDataSetChangedData() {
        mList = DBUtils.getInstance().getLayoutIndex();
        if (positionCall != null && mList != null)
            positionCall.onEmpty(mList.size() == 0);
        notifyDataSetChanged();
    }

    /**
     * Returns null when position is at or past the list end; otherwise returns the DB lookup by
     * sn, which can itself be null.
     */
    public DeviceInfo getDeviceInfo(int position){
        if(mList.size() > position){
            String sn = mList.get(position).getSn();
            return DBUtils.getInstance().getDeviceInfo(sn);
        }
        return null;
    }

    /**
     * viewType is the device type from getItemViewType, and the holder keeps it so it looks up
     * only the views of its own layout.
     */
    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // view type 1 is a gateway, everything else is a camera
        if (viewType == 1) {
            View layout = LayoutInflater.from(mContext).inflate(R.layout.adapter_device_gateway_item, parent, false);
            DeviceViewHolder deviceViewHolder = new DeviceViewHolder(layout, viewType);
            return deviceViewHolder;
        } else {
            View layout = LayoutInflater.from(mContext).inflate(R.layout.adapter_device_camera_item, parent, false);
            DeviceViewHolder deviceViewHolder = new DeviceViewHolder(layout, viewType);
            return deviceViewHolder;
        }
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        // The device is re-read from the DB on each bind, so a notify shows saved changes without
        // reloading mList. A row whose sn has no record is hidden.
        String sn = mList.get(position).getSn();
        DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(sn);
        if(deviceInfo == null) {
            holder.itemView.setVisibility(View.GONE);
            return;
        }
        holder.itemView.setVisibility(View.VISIBLE);
        // Branches on the holder's type rather than the record's, because the holder has fields
        // only for the layout it was inflated with.
        if (holder.getType() == 1) {
            holder.gatewayName.setText(deviceInfo.getName());


            // Listeners capture deviceInfo and position from this bind and are replaced on each
            // rebind, so a click reports the values from the last bind.
            holder.gatewaySetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    positionCall.onPosition(deviceInfo, EventType.EVENT_ACTION_GATEWAY_SETTING, position);
                }
            });
            holder.gatewayImages.setImageResource(R.drawable.icon_model_gateway);

        } else {
            /*************************************************camera******************************************************************/
            //分享
            if (deviceInfo.getShareLevel() == 1) {
                // Share level 1 shows setting and share, level 2 shows setting only, and any other
                // value shows only delete; each branch sets all three views so a recycled row
                // keeps no old visibility.
                holder.cameraDelete.setVisibility(View.GONE);
                holder.cameraSetting.setVisibility(View.VISIBLE);
                holder.cameraShare.setVisibility(View.VISIBLE);
            } else if (deviceInfo.getShareLevel() == 2) {
                holder.cameraDelete.setVisibility(View.GONE);
                holder.cameraSetting.setVisibility(View.VISIBLE);
                holder.cameraShare.setVisibility(View.GONE);
            } else {
                holder.cameraDelete.setVisibility(View.VISIBLE);
                holder.cameraSetting.setVisibility(View.GONE);
                holder.cameraShare.setVisibility(View.GONE);
            }
            // The USB icon shows only when usb status is exactly 1.
            if(deviceInfo.getUsbStatus() == 1){
                holder.cameraUsb.setVisibility(View.VISIBLE);
            }else{
                holder.cameraUsb.setVisibility(View.GONE);
            }
            holder.cameraName.setText(deviceInfo.getName());

            holder.cameraSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    positionCall.onPosition(deviceInfo, EventType.EVENT_ACTION_CAMERA_SETTING, position);
                }
            });

            holder.cameraEvent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    positionCall.onPosition(deviceInfo, EventType.EVENT_ACTION_CAMERA_EVENT, position);
                }
            });

            // 获取图片
            File file = getPath(deviceInfo.getDeviceSn());
            // getPath gives null when no cached jpg exists for this device, and then the
            // placeholder drawable is loaded instead.
            if (file != null) {
                try {
                    // The snapshot is decoded synchronously during the bind; an IOException falls
                    // back to the same placeholder.
                    Bitmap photo = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), Uri.fromFile(file));
                    holder.cameraImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    holder.cameraImage.setImageBitmap(photo);
                } catch (IOException e) {
                    e.printStackTrace();
                    Glide.with(mContext).load(R.drawable.device_home_thump).into(holder.cameraImage);
                }
            } else {
                Glide.with(mContext).load(R.drawable.device_home_thump).into(holder.cameraImage);
            }

            // A 0 result means no icon, and the image the recycled view already had is left in
            // place.
            int drawId = setBattery(mContext, deviceInfo.getBattery());
            if (drawId != 0) {
                holder.cameraBattery.setImageResource(drawId);
            }
            int resWifi = setWiFiSignal(mContext, deviceInfo.getWifi());
            if (resWifi != 0) {
                holder.cameraWifi.setImageResource(resWifi);
            }

            // -1 clears the text; otherwise the percentage is shown, e.g. 50 as "50%" in the error
            // red and 51 as "51%" in the normal title colour.
            int singleWifi = setWiFiSignalPerc(mContext, deviceInfo.getWifi());
            if(singleWifi == -1){
                holder.cameraWifiSingleTv.setText("");
            }else{
                if(singleWifi <= 50){
                    String singleWifiText = singleWifi + "%";
                    holder.cameraWifiSingleTv.setText(singleWifiText);
                    holder.cameraWifiSingleTv.setTextColor(mContext.getResources().getColor(R.color.color_text_error_red));
                }else{
                    String singleWifiText = singleWifi + "%";
                    holder.cameraWifiSingleTv.setText(singleWifiText);
                    holder.cameraWifiSingleTv.setTextColor(mContext.getResources().getColor(R.color.color_title_devices));
                }
            }

            // The motion icon shows only when motion is 0.
            if (deviceInfo.getMotion() == 0) {
                holder.cameraMotion.setVisibility(View.VISIBLE);
            } else {
                holder.cameraMotion.setVisibility(View.GONE);
            }

            // The disarm icon shows only when scene mode is 0.
            if (deviceInfo.getSceneMode() == 0) {
                holder.cameraDisarm.setVisibility(View.VISIBLE);
            } else {
                holder.cameraDisarm.setVisibility(View.GONE);
            }

            // Snooze storage is keyed by device sn and defaults to true, so a device with no
            // stored entry shows the alarm button.
            if (MMKVUtils.getSnoozeInstant().getBoolean(deviceInfo.getDeviceSn(), true)) {
                holder.cameraAlarm.setVisibility(View.VISIBLE);
            } else {
                holder.cameraAlarm.setVisibility(View.GONE);
            }

            LogPrint.print_s("shareLevel = " + deviceInfo.getShareLevel() + ", cardState = " + deviceInfo.getCardState() + ", updateStatus = " + deviceInfo.getUpdateStatus());
            // shared devices show no red dot for updates; a damaged card always shows it
            if(deviceInfo.getShareLevel() > 2 && deviceInfo.getCardState() < 2){
                holder.badge.setBadgeNumber(0);
            }else{
                // A badge number of 0 hides the badge and -1 draws a plain dot. For example,
                // update status 0 with card state 2 still gets the dot, while update status 0 with
                // card state 1 gets none.
                if (deviceInfo.getUpdateStatus() == 0 && deviceInfo.getCardState() != 2) {
                    holder.badge.setBadgeNumber(0);
                }else{
                    holder.badge.setBadgeNumber(-1);
                    holder.badge.setGravityOffset(15, 30, false);
                }
            }
            // These events fire from inside the bind, so they repeat on every rebind (scrolling or
            // any notify), and the receiver must tolerate repeats.
            if (deviceInfo.getCardState() == 2) {
                positionCall.onPosition(deviceInfo, EventType.EVENT_ACTION_SDCARD_DAMAGE, position);
            }
            if (deviceInfo.getUpdateStatus() == 1) {
                positionCall.onPosition(deviceInfo, EventType.EVEBT_ACTION_VERSION_UPDATE, position);
            }
            // Tapping the snapshot area asks for the live view.
            holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    positionCall.onPosition(deviceInfo, EventType.EVENT_ACTION_CAMERA_LIVE, position);
                }
            });

            holder.cameraDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    positionCall.onPosition(deviceInfo, EventType.EVENT_ACTION_CAMERA_DELETE, position);
                }
            });

            holder.cameraAlarm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    positionCall.onPosition(deviceInfo, EventType.EVENT_ACTION_CAMERA_ALARM, position);
                }
            });

            holder.cameraShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    positionCall.onPosition(deviceInfo, EventType.EVENT_ACTION_CAMERA_SHARE, position);
                }
            });

            // Sets the alarm icon from the record's snoozed value after the alarm button's
            // visibility has been decided above.
            setSnoozedStatus(deviceInfo, holder.cameraAlarm);
        }

    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it follows the row slot rather than the device.
        return position;
    }

    /**
     * Runs its own DB lookup. A missing record yields 0, which picks the camera layout, and
     * onBindViewHolder then hides that row.
     */
    @Override
    public int getItemViewType(int position) {
        String sn = mList.get(position).getSn();
        DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(sn);
        if (deviceInfo != null) {
            return deviceInfo.getDeviceType();
        }
        return 0;
    }

    /**
     * Only the field group for the holder's type is filled; the other group stays null.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {

        //通用
        private int type;
        //camera
        TextView cameraName, cameraWifiSingleTv;
        ImageView cameraDelete, cameraAlarm, cameraBattery, cameraUsb, cameraSetting, cameraWifi, cameraPlay, cameraShare, cameraEvent;
        ImageView cameraMotion, cameraDisarm;
        NiceImageView cameraImage;
        Badge badge;
        RelativeLayout relativeLayout;
        LinearLayout signalLL, batteryLL;
        //gateway
        TextView gatewayName;
        ImageView gatewaySetting, gatewayImages;

        public DeviceViewHolder(View itemView, int type) {
            super(itemView);
            this.type = type;
            if (type == 1) {
                gatewaySetting = (ImageView) itemView.findViewById(R.id.a_device_gateway_setting);
                gatewayImages = (ImageView) itemView.findViewById(R.id.a_device_gateway_icon);
                gatewayName = (TextView) itemView.findViewById(R.id.a_device_gateway_name);
            } else {
                cameraImage = (NiceImageView) itemView.findViewById(R.id.a_device_camera_pic);
                cameraDelete = (ImageView) itemView.findViewById(R.id.a_device_camera_delete);
                cameraAlarm = (ImageView) itemView.findViewById(R.id.a_device_camera_alarm);
                cameraBattery = (ImageView) itemView.findViewById(R.id.a_device_camera_battery);
                cameraUsb = (ImageView) itemView.findViewById(R.id.a_device_camera_usb);
                cameraEvent = (ImageView) itemView.findViewById(R.id.a_device_camera_event);
                cameraName = (TextView) itemView.findViewById(R.id.a_device_camera_name);
                cameraSetting = (ImageView) itemView.findViewById(R.id.a_device_camera_setting);
                // One badge is created per holder and attached to the setting icon, then reused
                // across binds.
                badge = new QBadgeView(mContext).bindTarget(cameraSetting);
                cameraWifi = (ImageView) itemView.findViewById(R.id.a_device_camera_wifi);
                cameraWifiSingleTv = (TextView) itemView.findViewById(R.id.a_device_camera_wifi_single);
                cameraPlay = (ImageView) itemView.findViewById(R.id.a_device_camera_play);
                cameraShare = (ImageView) itemView.findViewById(R.id.a_device_camera_share);
                cameraMotion = (ImageView) itemView.findViewById(R.id.a_device_camera_motion);
                cameraDisarm = (ImageView) itemView.findViewById(R.id.a_device_camera_disarm);
                relativeLayout = (RelativeLayout) itemView.findViewById(R.id.a_device_camera_play_rl);
                signalLL = (LinearLayout) itemView.findViewById(R.id.a_device_camera_signal_ll);
                batteryLL = (LinearLayout) itemView.findViewById(R.id.a_device_camera_battery_ll);
            }

        }

        public int getType() {
            return type;
        }
    }

    /**
     * Builds "<last picture dir>/<deviceSn>.jpg" and returns the file only if it exists, else
     * null.
     */
    public File getPath(String deviceSn) {
        String cameraPhotoPath = FileUtils.getLastpicturePath() + "/" + deviceSn + ".jpg";
        File file = new File(cameraPhotoPath);
        if (file.exists()) {
            return file;
        }
        return null;
    }

    /**
     * 电量
     */
    public int setBattery(Context context, int battery) {
        // Thin wrapper; the bind treats a 0 result as "no battery icon".
        return CameraUtils.getBattery(battery, context);
    }

    /**
     * wifi
     */
    public int setWiFiSignal(Context context, int dbm) {
        return CameraUtils.getWiFiSignal(dbm, context);
    }

    /**
     * wifi百分比
     */
    public int setWiFiSignalPerc(Context context, int dbm){
        // Thin wrapper; the bind treats -1 as "no percentage to show".
        return CameraUtils.getWiFiSignalPerc(dbm,context);
    }

    /**
     * onPosition carries the device, the action and the adapter position; onEmpty reports the list
     * state after each reload.
     */
    public interface PositionCall {
        public void onPosition(DeviceInfo deviceInfo, EventType type, int position);

        public void onEmpty(boolean isEmpty);
    }

    /**
     * Writes the status into both snoozed fields and saves the record under its device sn. The
     * full refresh runs even when no record was found.
     */
    public void setSnoozeStatus(int position, int snoozeStatus) {
        String sn = mList.get(position).getSn();
        DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(sn);
        if (deviceInfo != null) {
            deviceInfo.setSnoozed(snoozeStatus);
            deviceInfo.setSnoozedState(snoozeStatus);
            DBUtils.getInstance().saveDeviceInfo(deviceInfo.getDeviceSn(), deviceInfo);
        }
        notifyDataSetChanged();
    }

    /**
     * A snoozed value of -1 or 0 shows the open-alarm icon, and any other value, e.g. 2, shows the
     * closed one. The button is always re-enabled, but any running animation is cleared only when
     * the value is not -1.
     */
    public void setSnoozedStatus(DeviceInfo deviceInfo, ImageView imageView){
        if (deviceInfo.getSnoozed() == -1) {
            imageView.setEnabled(true);
            imageView.setImageResource(R.drawable.icon_camera_alarm_open);
        }else {
            if (deviceInfo.getSnoozed() == 0) {
                imageView.setImageResource(R.drawable.icon_camera_alarm_open);
            } else {
                imageView.setImageResource(R.drawable.icon_camera_alarm_close);
            }
            imageView.setEnabled(true);
            imageView.clearAnimation();
        }
    }
}
