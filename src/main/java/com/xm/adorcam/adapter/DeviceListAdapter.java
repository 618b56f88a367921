/*
 * Shows the device list as a RecyclerView, one row per layout entry read through
 * DBUtils.getLayoutIndex(). Each bind looks up that entry's DeviceInfo by serial number again, so
 * a row reflects the stored record at bind time. The device type picks a gateway or camera row,
 * and each holder only finds the views of its own type. Clicks, and some status checks made while
 * binding, go to the PositionCall owner with an EventType and the row position. Camera rows show
 * the last saved snapshot, with decoded bitmaps kept in two parallel lists keyed by serial and
 * file size.
 */
package com.xm.adorcam.adapter;

import android.content.Context;
import android.content.Intent;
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.xm.adorcam.R;
import com.xm.adorcam.activity.camera.DingDongListActivity;
import com.xm.adorcam.common.EventType;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.resp.RespLayoutInfo;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.CameraUtils;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.FileUtils;
import com.xm.adorcam.utils.cache.MMKVUtils;
import com.xm.adorcam.views.NiceImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {

    private Context mContext;
    /**
     * Receives every row action; the listeners and the bind-time status checks call it without a
     * null check, so the adapter needs a non-null callback once camera or gateway rows are shown.
     */
    private PositionCall positionCall;//设备点击事件
    /**
     * Layout entries in display order; only their serial numbers are read here, and the list is
     * replaced as a whole on each reload rather than edited.
     */
    private List<RespLayoutInfo> mList = new ArrayList<>();//用于保存设备的序列号
    /**
     * Cache keys of the form serial + "-" + snapshot file length; index i here always matches
     * index i of listBt, because both lists are added to and removed from together.
     */
    private List<String> listSn = new ArrayList<>();//用于保存设备的序列号
    /**
     * Decoded snapshot bitmaps, one per key in listSn at the same index.
     */
    private List<Bitmap> listBt = new ArrayList<>();//用于保存bitmap

    public DeviceListAdapter(Context context, PositionCall positionCall) {
        this.mContext = context;
        this.positionCall = positionCall;// 这里通过接口绑定把activity中的点击事件绑定到adapter上面  已达到adapter中无点击事件
    }

    //Layout管理第几个index
    public void setVerticalDataList() {
        // Reloads the whole list from the database, tells the owner whether it is empty, then asks
        // RecyclerView to rebind every row.
        List<RespLayoutInfo> layoutList = DBUtils.getInstance().getLayoutIndex();
        mList = layoutList;
        if (positionCall != null)
            positionCall.onEmpty(layoutList.size() == 0);
        notifyDataSetChanged();
    }

    /**
     * 刷新DeviceListAdapter的页面数据和布局
     */
    public void notifyDataSetChangedData() {
        // Same reload as setVerticalDataList, but a null result skips the empty callback, and
        // getItemCount then reports 0 rows.
        List<RespLayoutInfo> layoutList = DBUtils.getInstance().getLayoutIndex();
        mList = layoutList;
        if (positionCall != null && layoutList != null)
            positionCall.onEmpty(layoutList.size() == 0);
        notifyDataSetChanged();
    }

    /**
     * Returns the stored record for the row, or null when the position is past the end of the list
     * or the lookup finds no record for its serial.
     */
    public DeviceInfo getDeviceInfo(int position) {
        if (mList.size() > position) {
            String sn = mList.get(position).getSn();
            return DBUtils.getInstance().getDeviceInfo(sn);
        }
        return null;
    }

    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 1 comes from getItemViewType for gateways; any other value, including the 0 used
        // for missing records, gets the camera layout.
        if (viewType == 1) {
            View layout = LayoutInflater.from(mContext).inflate(R.layout.adapter_device_gateway_item, parent, false);
            return new DeviceViewHolder(layout, viewType);
        } else {
            View layout = LayoutInflater.from(mContext).inflate(R.layout.adapter_device_camera_item, parent, false);

            return new DeviceViewHolder(layout, viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
        String sn = mList.get(position).getSn();
        final DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(sn);
        // With no device record the row is hidden, so a recycled holder shows nothing from
        // before.
        if (deviceInfo == null) {
            holder.itemView.setVisibility(View.GONE);
            return;
        }
        // Shows the row again in case this holder was hidden for a missing record on an earlier
        // bind.
        holder.itemView.setVisibility(View.VISIBLE);
        //设置网关icon与事件
        if (holder.getType() == 1) {
            holder.gatewayName.setText(deviceInfo.getName());
            // Each listener captures the position of this bind; it is refreshed only when the row
            // is bound again.
            holder.gatewaySetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    positionCall.onPosition(deviceInfo, EventType.EVENT_ACTION_GATEWAY_SETTING, position);
                }
            });
            holder.gatewayImages.setImageResource(R.drawable.icon_model_gateway);
        } else {// 设置摄像头icon与事件
            //根据设备状态显示、隐藏一些操作
            if (deviceInfo.getShareLevel() == 1) {//拥有者
                holder.cameraDelete.setVisibility(View.GONE);
                holder.cameraSetting.setVisibility(View.VISIBLE);
                holder.cameraShare.setVisibility(View.VISIBLE);
            } else if (deviceInfo.getShareLevel() == 2) {//管理者
                holder.cameraDelete.setVisibility(View.GONE);
                holder.cameraSetting.setVisibility(View.VISIBLE);
                holder.cameraShare.setVisibility(View.GONE);
            } else {//使用者或被管理者
                holder.cameraDelete.setVisibility(View.VISIBLE);
                holder.cameraSetting.setVisibility(View.GONE);
                holder.cameraShare.setVisibility(View.GONE);
            }

            // USB status 1 shows the USB icon; any other value hides it.
            if (deviceInfo.getUsbStatus() == 1)
                holder.cameraUsb.setVisibility(View.VISIBLE);
            else
                holder.cameraUsb.setVisibility(View.GONE);

            if (deviceInfo.getShareLevel() == 1 || deviceInfo.getShareLevel() == 2)
                holder.mCloundPayIv.setVisibility(View.GONE);
            else
                holder.mCloundPayIv.setVisibility(View.GONE);

            holder.cameraName.setText(deviceInfo.getName());
            holder.cameraSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    positionCall.onPosition(deviceInfo, EventType.EVENT_ACTION_CAMERA_SETTING, position);
                }
            });

            holder.cameraEvent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    positionCall.onPosition(deviceInfo, EventType.EVENT_ACTION_CAMERA_EVENT, position);
                }
            });

            //初始化设置默认的背景或者最近截图
            File file = getPath(deviceInfo.getDeviceSn());
            // The cached bitmap is reused only when both serial and byte length match, so a
            // snapshot file that changes size is decoded again; for example the key "X-20480" hits
            // while a new file of 20500 bytes builds "X-20500" and misses.
            if (file != null && file.isFile()) {
                try {
                    long length = file.length();
                    Bitmap bitmap = null;
                    if (listSn.contains(deviceInfo.getDeviceSn() + "-" + length)) {
                        int index = listSn.indexOf(deviceInfo.getDeviceSn() + "-" + length);
                        bitmap = listBt.get(index);
                    } else {
                        // Decodes the file through the content resolver; any exception lands in
                        // the catch, which shows the default thumbnail instead.
                        bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), Uri.fromFile(file));
                        listSn.add(deviceInfo.getDeviceSn() + "-" + length);
                        listBt.add(bitmap);
                    }
                    holder.cameraImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    holder.cameraImage.setImageBitmap(bitmap);
                    // Caps both lists at 15 entries: once an add brings the size to 16, the pair
                    // at the end, which is the one just added, is removed again, while the bitmap
                    // stays on screen for this row.
                    if (listSn.size() > 15) {
                        listSn.remove(listSn.size() - 1);
                        listBt.remove(listBt.size() - 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Loading the bundled placeholder replaces whatever image the recycled holder
                    // showed before.
                    Glide.with(mContext).load(R.drawable.device_home_thump).into(holder.cameraImage);
                }
            } else {
                Glide.with(mContext).load(R.drawable.device_home_thump).into(holder.cameraImage);
            }
            //设置电池和信号
            int batteryImg = setBattery(mContext, deviceInfo.getBattery());
            if (batteryImg != 0)
                holder.cameraBattery.setImageResource(batteryImg);
            int wifiImg = setWiFiSignal(mContext, deviceInfo.getWifi());
            if (wifiImg != 0)
                holder.cameraWifi.setImageResource(wifiImg);
            // -1 blanks the percentage text; other values up to 50 are shown in the error red and
            // higher ones in the normal title color, e.g. 50 gives a red "50%" and 51 the normal
            // color.
            int wifiPersent = setWiFiSignalPerc(mContext, deviceInfo.getWifi());
            if (wifiPersent == -1) {
                holder.cameraWifiSingleTv.setText("");
            } else if (wifiPersent <= 50) {
                holder.cameraWifiSingleTv.setText(wifiPersent + "%");
                holder.cameraWifiSingleTv.setTextColor(mContext.getResources().getColor(R.color.color_text_error_red));
            } else {
                holder.cameraWifiSingleTv.setText(wifiPersent + "%");
                holder.cameraWifiSingleTv.setTextColor(mContext.getResources().getColor(R.color.color_title_devices));
            }

            //移动侦测
            if (deviceInfo.getMotion() == 0) {
                holder.cameraMotion.setVisibility(View.VISIBLE);
            } else {
                holder.cameraMotion.setVisibility(View.GONE);
            }
            //安防
            if (deviceInfo.getSceneMode() == 0) {
                holder.cameraDisarm.setVisibility(View.VISIBLE);
            } else {
                holder.cameraDisarm.setVisibility(View.GONE);
            }

            //门铃设置
            if ("CM033".equals(deviceInfo.getDeviceModel())) {
                holder.layoutDingDong.setVisibility(View.VISIBLE);
                holder.layoutDingDong.setOnClickListener(v -> {
                    Intent intent = new Intent(mContext, DingDongListActivity.class);
                    intent.putExtra("device_sn", deviceInfo.getDeviceSn());
                    mContext.startActivity(intent);
                });

                // A null chime list counts as 0 bound chimes.
                int tinkleNum = deviceInfo.getTinkle_list() != null ? deviceInfo.getTinkle_list().size() : 0;
                holder.tvDingDong.setText(String.format(mContext.getString(R.string.text_ding_dong_bind_num, tinkleNum)));
            } else {
                holder.layoutDingDong.setVisibility(View.GONE);
            }

            //推送的设置
            boolean pushNotification = MMKVUtils.getSnoozeInstant().getBoolean(deviceInfo.getDeviceSn(), true);
            if (pushNotification)
                holder.cameraAlarm.setVisibility(View.VISIBLE);
            else
                holder.cameraAlarm.setVisibility(View.GONE);

            //设置按钮红点提示
            AppLog.log("shareLevel = " + deviceInfo.getShareLevel() + ", cardState = " + deviceInfo.getCardState()
                    + ", updateStatus = " + deviceInfo.getUpdateStatus());
            // Badge rule, traced: owners and managers (level 2 or lower) or card state 2 or more
            // enter the inner check, where a pending update (status not 0) or card state exactly 2
            // sets -1 to show the red dot, otherwise 0 clears it. For example level 3 with card
            // state 0 gets 0, level 1 with update status 1 gets the dot, and level 3 with card
            // state 3 and update status 0 gets 0.
            if (deviceInfo.getShareLevel() <= 2 || deviceInfo.getCardState() >= 2) {
                if (deviceInfo.getUpdateStatus() == 0 && deviceInfo.getCardState() != 2) {
                    holder.badge.setBadgeNumber(0);
                } else {
                    holder.badge.setBadgeNumber(-1);
                    holder.badge.setGravityOffset(15.0f, 30.0f, false);
                }
            } else {
                holder.badge.setBadgeNumber(0);
            }
            //SD卡异常
            if (deviceInfo.getCardState() == 2) {
                // These two callbacks run during binding, not on a click, so they fire again each
                // time the row is rebound, including after every notifyDataSetChanged.
                positionCall.onPosition(deviceInfo, EventType.EVENT_ACTION_SDCARD_DAMAGE, position);
            }
            //固件升级提醒
            if (deviceInfo.getUpdateStatus() == 1) {
                positionCall.onPosition(deviceInfo, EventType.EVEBT_ACTION_VERSION_UPDATE, position);
            }

            //点击布局进入直播
            holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    positionCall.onPosition(deviceInfo, EventType.EVENT_ACTION_CAMERA_LIVE, position);
                }
            });
            //删除事件处理
            holder.cameraDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    positionCall.onPosition(deviceInfo, EventType.EVENT_ACTION_CAMERA_DELETE, position);
                }
            });
            //警报设置
            holder.cameraAlarm.setOnClickListener(view -> positionCall.onPosition(deviceInfo, EventType.EVENT_ACTION_CAMERA_ALARM, position));
            //分享
            holder.cameraShare.setOnClickListener(view -> positionCall.onPosition(deviceInfo, EventType.EVENT_ACTION_CAMERA_SHARE, position));
            // Picks the alarm icon from the record's snoozed value, separately from the push flag
            // that decided the button's visibility above.
            setSnoozedStatus(deviceInfo, holder.cameraAlarm);
            //云存储购买事件处理
            holder.mCloundPayIv.setOnClickListener(v -> positionCall.onPosition(deviceInfo, EventType.EVEBT_ACTION_CLOUND_PAY, position));
        }
    }

    @Override
    public int getItemCount() {
        // A null list from notifyDataSetChangedData counts as no rows.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public int getItemViewType(int position) {//这里通过判断摄像头或者网关布局A设置不同樯的view
        // The view type comes from the stored record; a missing record maps to 0, which
        // onCreateViewHolder treats as a camera row and onBindViewHolder then hides.
        String sn = mList.get(position).getSn();
        DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(sn);
        if (deviceInfo != null) {
            return deviceInfo.getDeviceType();
        } else
            return 0;
    }

    @Override
    public long getItemId(int position) {
        // Uses the position itself as the id, so ids move with the rows when the list changes.
        return position;
    }

    /**
     * Holds the views of one row; only the views of its own type are looked up, so those of the
     * other type stay null and onBindViewHolder checks getType before touching them.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {

        /**
         * The viewType given at creation; 1 marks a gateway row.
         */
        private int type;    //是获取当前view item

        ImageView cameraDelete;
        ImageView cameraAlarm;
        ImageView cameraBattery;
        ImageView cameraUsb;
        ImageView cameraEvent;//事件按钮
        TextView cameraName;
        ImageView cameraSetting;
        Badge badge;//按钮提示红点
        NiceImageView cameraImage;
        ImageView cameraWifi;
        TextView cameraWifiSingleTv;//网络信号强度
        ImageView gatewaySetting;
        ImageView gatewayImages;
        TextView gatewayName;
        ImageView cameraPlay;
        ImageView cameraShare;
        ImageView cameraMotion;
        ImageView cameraDisarm;
        TextView tvDingDong;
        LinearLayout layoutDingDong;
        LinearLayout signalLL;
        LinearLayout batteryLL;
        private ImageView mCloundPayIv;
        RelativeLayout relativeLayout;

        public DeviceViewHolder(View view, int type) {
            super(view);
            this.type = type;
            if (type == 1) {
                gatewaySetting = view.findViewById(R.id.a_device_gateway_setting);
                gatewayImages = view.findViewById(R.id.a_device_gateway_icon);
                gatewayName = view.findViewById(R.id.a_device_gateway_name);
            } else {
                cameraImage = view.findViewById(R.id.a_device_camera_pic);
                cameraDelete = view.findViewById(R.id.a_device_camera_delete);
                cameraAlarm = view.findViewById(R.id.a_device_camera_alarm);
                cameraBattery = view.findViewById(R.id.a_device_camera_battery);
                cameraUsb = view.findViewById(R.id.a_device_camera_usb);
                cameraEvent = view.findViewById(R.id.a_device_camera_event);
                cameraName = view.findViewById(R.id.a_device_camera_name);
                cameraSetting = view.findViewById(R.id.a_device_camera_setting);
                // Attaches a badge to the settings button; onBindViewHolder sets its number on
                // every camera bind.
                badge = new QBadgeView(mContext).bindTarget(cameraSetting);
                cameraWifi = view.findViewById(R.id.a_device_camera_wifi);
                cameraWifiSingleTv = view.findViewById(R.id.a_device_camera_wifi_single);

                cameraPlay = view.findViewById(R.id.a_device_camera_play);
                cameraShare = view.findViewById(R.id.a_device_camera_share);
                cameraMotion = view.findViewById(R.id.a_device_camera_motion);
                cameraDisarm = view.findViewById(R.id.a_device_camera_disarm);
                //门铃
                tvDingDong = view.findViewById(R.id.tv_ding_dong);
                layoutDingDong = view.findViewById(R.id.layout_ding_dong);
                relativeLayout = view.findViewById(R.id.a_device_camera_play_rl);
                signalLL = view.findViewById(R.id.a_device_camera_signal_ll);
                batteryLL = view.findViewById(R.id.a_device_camera_battery_ll);
                //云存储购买按钮
                mCloundPayIv = view.findViewById(R.id.a_device_camera_cloud_pay);
            }
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Implemented by the owner: onPosition gets the record, the action kind and the row position,
     * and onEmpty reports whether the reloaded list has no entries.
     */
    public interface PositionCall {
        void onPosition(DeviceInfo deviceInfo, EventType type, int position); //点击事件接口

        void onEmpty(boolean isEmpty); //判断当前展示的设备数是否为空
    }

    /**
     * Looks for the last snapshot saved as the serial plus ".jpg" in the directory from FileUtils,
     * and returns null when that file does not exist.
     */
    public File getPath(String sn) {
        // srcFileAbsoluteDirectory 是设备最近截图的路径
        String srcFileAbsoluteDirectory = FileUtils.getLastpicturePath(mContext) + "/" + sn + ".jpg";

        File fileOne = new File(srcFileAbsoluteDirectory);
        if (fileOne.exists()) {
            return fileOne;
        } else
            return null;
    }

    /**
     * Thin wrappers over CameraUtils used by onBindViewHolder; the context is passed on unchanged.
     */
    public int setBattery(Context context, int charge) {
        return CameraUtils.getBattery(charge, context);
    }

    public int setWiFiSignal(Context context, int level) {
        return CameraUtils.getWiFiSignal(level, context);
    }

    public int setWiFiSignalPerc(Context context, int level) {
        return CameraUtils.getWiFiSignalPerc(level, context);
    }

    //关闭或者打开提醒
    public void setSnoozeStatus(int position, int enabled) {
        // Writes the value to both snooze fields of the stored record and saves it under its
        // serial, then rebinds every row; with no record nothing is saved but the refresh still
        // runs.
        String sn = mList.get(position).getSn();
        DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(sn);
        if (null != deviceInfo) {
            deviceInfo.setSnoozed(enabled);
            deviceInfo.setSnoozedState(enabled);
            DBUtils.getInstance().saveDeviceInfo(deviceInfo.getDeviceSn(), deviceInfo);
        }
        notifyDataSetChanged();
    }


    //判断推送开关
    public void setSnoozedStatus(DeviceInfo deviceInfo, ImageView cameraAlarm) {
        // Snoozed -1 and 0 both show the open alarm icon and any other value shows the closed one;
        // each branch leaves the button enabled, and only the 0 and other branches clear a running
        // animation.
        if (deviceInfo.getSnoozed() == -1) {
            cameraAlarm.setEnabled(true);
            cameraAlarm.setImageResource(R.drawable.icon_camera_alarm_open);
        } else if (deviceInfo.getSnoozed() == 0) {
            cameraAlarm.setImageResource(R.drawable.icon_camera_alarm_open);
            cameraAlarm.setEnabled(true);
            cameraAlarm.clearAnimation();
        } else {
            cameraAlarm.setImageResource(R.drawable.icon_camera_alarm_close);
            cameraAlarm.setEnabled(true);
            cameraAlarm.clearAnimation();
        }
    }
}
