/*
 * Shows every device the user administers in a share list, marks which ones are already shared,
 * and lets the user pick devices and base-station cameras in edit mode. The constructor calls
 * initData to merge the local admin device list from DBUtils into the given RespShareInfo. Each
 * admin device becomes a row, and its added flag says whether it was already shared.
 * onBindViewHolder draws each row from the merged device_list and adds one child row per camera
 * under a base-station device. In edit mode, clicks write selectBox onto these row and camera
 * objects, which is how the selection is recorded.
 */
package com.xm.adorcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.xm.adorcam.R;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.resp.DeviceInfoJson;
import com.xm.adorcam.entity.resp.share.RespShareDeviceInfo;
import com.xm.adorcam.entity.resp.share.RespShareInfo;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.CameraUtils;
import com.xm.adorcam.utils.DBUtils;

import java.util.ArrayList;
import java.util.List;

public class ShareGuestAdapter extends RecyclerView.Adapter<ShareGuestAdapter.DeviceViewHolder> {

    private Context mContext;
    private RespShareInfo info;
    /**
     * Rows to draw. The list is read from info only once, in the constructor.
     */
    List<RespShareDeviceInfo> device_list;
    /**
     * False shows ticks for already shared items, true shows checkboxes. setState does not redraw,
     * so rows change only when they are bound again.
     */
    private boolean isEdit;

    public ShareGuestAdapter(Context context, RespShareInfo info) {
        mContext = context;
        this.info = info;
        initData();
        // This check reads the constructor parameter, not the field. A null argument leaves
        // device_list null and the list empty, even though initData has filled a fresh info.
        if (info!=null) device_list = info.getDevice_list();
    }

    public RespShareInfo getShareInfo() {
        return info;
    }

    /**
     * Only the info reference is replaced, which onBindViewHolder reads for the share level. Rows
     * still come from the list taken in the constructor.
     */
    public void setInfo(RespShareInfo info) {
        this.info = info;
    }

    public void setState(boolean isEdit) {
        this.isEdit = isEdit;
    }

    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_family_device, parent, false);
        return new DeviceViewHolder(view, viewType, parent);
    }

    @Override
    public void onBindViewHolder(@NonNull final DeviceViewHolder holder, final int position) {
        // Holders are recycled, so camera rows from the previous bind are removed before new ones
        // are added, or they would pile up.
        holder.modeSetLL.removeAllViews();
        final RespShareDeviceInfo respShareDeviceInfo = device_list.get(position);
        holder.cameraName.setText(respShareDeviceInfo.getDevice_name());
        // View mode shows a tick only for shared devices. Edit mode shows the checkbox, checked
        // when the device is selected.
        if (!isEdit) {
            if (respShareDeviceInfo.isAdded()) {
                holder.select.setVisibility(View.VISIBLE);
            } else {
                holder.select.setVisibility(View.GONE);
            }
            holder.checkBox.setVisibility(View.GONE);
            holder.checkBox.setChecked(false);
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.select.setVisibility(View.GONE);
            if (respShareDeviceInfo.isAdded()) {
                if (respShareDeviceInfo.isSelectBox()) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
            } else {
                holder.checkBox.setChecked(respShareDeviceInfo.isSelectBox());
            }
        }
        if (respShareDeviceInfo.getDevice_type() == 1) {//基站版
            // 添加二级模组
            AppLog.log("---->基站版");
            holder.icon.setImageResource(R.drawable.icon_model_gateway);
            holder.line.setVisibility(View.VISIBLE);
            // One item_family_camera row is added to modeSetLL per camera, in camera_list order.
            // The click handlers below rely on child index i matching camera_list index i.
            final List<DeviceInfoJson> cameraList = respShareDeviceInfo.getCamera_list();
            if (cameraList != null) {
                for (final DeviceInfoJson respCameraInfo : cameraList) {
                    View view = LayoutInflater.from(mContext).inflate(R.layout.item_family_camera, holder.parent, false);
                    final TextView textView = view.findViewById(R.id.i_family_camera_name);
                    final CheckBox cameraBox = view.findViewById(R.id.i_family_camera_box);
                    ImageView cameraIcon = view.findViewById(R.id.i_family_camera_model_icon);
                    cameraIcon.setImageResource(R.drawable.add_type_item_home_b1);
                    ImageView select = view.findViewById(R.id.i_family_camera_select);
                    if (!isEdit) {
                        if (respCameraInfo.isAdded()) {
                            cameraBox.setVisibility(View.GONE);
                            select.setVisibility(View.VISIBLE);
                        } else {
                            cameraBox.setVisibility(View.GONE);
                            select.setVisibility(View.GONE);
                        }
                    } else {
                        // At share level 3 the camera checkboxes stay hidden and the tick follows
                        // selectBox, which the parent checkbox and row listeners update. At other
                        // levels the checkbox shows selectBox directly.
                        if (info.getShare_level() == 3) {
                            cameraBox.setVisibility(View.GONE);
                            select.setVisibility(respCameraInfo.isSelectBox() ? View.VISIBLE : View.GONE);
                        } else {
                            cameraBox.setVisibility(View.VISIBLE);
                            select.setVisibility(View.GONE);
                        }
                        if (respCameraInfo.isSelectBox()) {
                            cameraBox.setChecked(true);
                        } else {
                            cameraBox.setChecked(false);
                        }
                    }
                    textView.setText(respCameraInfo.getCamera_name());
                    // In edit mode this toggles the camera's selection. It still flips the hidden
                    // checkbox at share level 3, so selectBox changes with no visible mark until
                    // the row is bound again.
                    view.findViewById(R.id.i_family_camera_rl).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppLog.log("------->" + textView.getText().toString());
                            if (isEdit) {
                                if (cameraBox.isChecked()) {
                                    cameraBox.setChecked(false);
                                    respCameraInfo.setSelectBox(false);
                                } else {
                                    cameraBox.setChecked(true);
                                    respCameraInfo.setSelectBox(true);
                                }
                            }
                        }
                    });
                    holder.modeSetLL.addView(view);
                }
            }
        } else {
            holder.line.setVisibility(View.GONE);
            // A device that is not a base station gets its icon from the locally stored model. If
            // the lookup or mapping throws, the exception is only printed and the icon keeps its
            // current image, which on a recycled holder is the previous row's.
            try {
                DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(respShareDeviceInfo.getDevice_sn());
                holder.icon.setImageResource(CameraUtils.getModeImage(deviceInfo.getDeviceModel(),mContext));
            }catch (Exception e){
                e.printStackTrace();
            }

        }

        // The CheckBox has already flipped itself when onClick runs, so isChecked is the new
        // state. For a base station that state is copied to each camera: the tick is shown or
        // hidden and selectBox is set, while the camera checkboxes keep their checked state until
        // the next bind. The loop is bounded by the child count, so a base station with no camera
        // rows never reads camera_list.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEdit) {
                    if (respShareDeviceInfo.getDevice_type() == 1) {
                        final int visibility;
                        if (holder.checkBox.isChecked()) {
                            visibility = View.VISIBLE;
                        } else {
                            visibility = View.GONE;
                        }
                        for (int i = 0; i < holder.modeSetLL.getChildCount(); i++) {
                            View view = holder.modeSetLL.getChildAt(i);
                            ImageView selectIv = view.findViewById(R.id.i_family_camera_select);
                            selectIv.setVisibility(visibility);
                            respShareDeviceInfo.getCamera_list().get(i).setSelectBox(holder.checkBox.isChecked());
                        }
                    }
                    AppLog.log("holder.checkBox--->" + holder.checkBox.isChecked());
                    respShareDeviceInfo.setSelectBox(holder.checkBox.isChecked());
                }
            }

        });

        // A row tap does the checkbox's work by hand, flipping both the box and the model, then
        // passes the new state to the cameras. Example: an unchecked base station with two cameras
        // is tapped; the box becomes checked, selectBox is true, and both ticks show with both
        // cameras' selectBox true.
        holder.deviceRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEdit) {
                    final int visibility;
                    if (holder.checkBox.isChecked()) {
                        holder.checkBox.setChecked(false);
                        respShareDeviceInfo.setSelectBox(false);
                    } else {
                        holder.checkBox.setChecked(true);
                        respShareDeviceInfo.setSelectBox(true);
                    }
                    if (respShareDeviceInfo.getDevice_type() == 1) {
                        if (holder.checkBox.isChecked()) {
                            visibility = View.VISIBLE;
                        } else {
                            visibility = View.GONE;
                        }
                        for (int i = 0; i < holder.modeSetLL.getChildCount(); i++) {
                            View view = holder.modeSetLL.getChildAt(i);
                            ImageView selectIv = view.findViewById(R.id.i_family_camera_select);
                            selectIv.setVisibility(visibility);
                            respShareDeviceInfo.getCamera_list().get(i).setSelectBox(holder.checkBox.isChecked());
                        }
                    }
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        return device_list == null ? 0 : device_list.size();
    }


    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        private TextView cameraName;
        private ImageView icon;
        private LinearLayout modeSetLL;
        private ImageView line;
        private ImageView select;
        private CheckBox checkBox;
        /**
         * Used as the layout parent when inflating camera rows so their layout params resolve
         * without attaching them.
         */
        private ViewGroup parent;
        private RelativeLayout deviceRl;


        public DeviceViewHolder(@NonNull View itemView, int viewType, ViewGroup parent) {
            super(itemView);
            this.parent = parent;
            cameraName = itemView.findViewById(R.id.a_item_family_device_name);
            icon = itemView.findViewById(R.id.a_item_family_device_icon);
            modeSetLL = itemView.findViewById(R.id.a_item_family_device_ll);
            line = itemView.findViewById(R.id.a_item_family_device_line);
            checkBox = itemView.findViewById(R.id.a_item_family_device_box);
            select = itemView.findViewById(R.id.a_item_family_device_select);
            deviceRl = itemView.findViewById(R.id.a_item_family_device_rl);
        }
    }

    /**
     * Merges the admin devices stored locally into info. Each device is matched by DID to an
     * existing shared entry or appended as a new unshared one. Example: info sharing device A,
     * with local admin devices A and B, ends as A (added, selected) and B (not added). With no
     * local devices, info's list may stay null.
     */
    private void initData() {
        if (info == null) info = new RespShareInfo();
        List<DeviceInfo> listData = DBUtils.getInstance().getDeviceInfoAdminList();
        for (DeviceInfo deviceInfo : listData) {
            // Read again on each pass because the first pass may create and attach the list.
            List<RespShareDeviceInfo> device_list = info.getDevice_list();
            if (device_list == null) {
                device_list = new ArrayList<>();
                info.setDevice_list(device_list);
            }
            RespShareDeviceInfo respShareDeviceInfo = null;
            for (int j = 0; j < device_list.size(); j++) {
                RespShareDeviceInfo sharedDevice = device_list.get(j);
                // Shared entries with no matching local admin device stay in the list with their
                // flags unchanged.
                if (sharedDevice.getDevice_did().equals(deviceInfo.getDeviceDid())) {
                    respShareDeviceInfo = sharedDevice;
                    break;
                }
            }
            if (respShareDeviceInfo == null) {//设备没有分享
                AppLog.log("没有分享----》" + deviceInfo.getDeviceSn());
                // The new row has added false, and selectBox keeps the new object's default.
                respShareDeviceInfo = new RespShareDeviceInfo();
                respShareDeviceInfo.setAdded(false);
                respShareDeviceInfo.setDevice_did(deviceInfo.getDeviceDid());
                respShareDeviceInfo.setDevice_sn(deviceInfo.getDeviceSn());
                respShareDeviceInfo.setDevice_type(deviceInfo.getDeviceType());
                device_list.add(respShareDeviceInfo);
            } else {// 分享了
                // Previously shared devices start selected, so edit mode opens with their boxes
                // ticked.
                respShareDeviceInfo.setDevice_type(deviceInfo.getDeviceType());
                respShareDeviceInfo.setAdded(true);
                respShareDeviceInfo.setSelectBox(true);
            }
            // The name always comes from the local record and replaces any name already on the
            // entry.
            respShareDeviceInfo.setDevice_name(deviceInfo.getName());
            List<DeviceInfoJson> camera_list = respShareDeviceInfo.getCamera_list();
            if (camera_list == null) {
                camera_list = new ArrayList<>();
            }
            // Cameras are kept only for base stations that have sub-devices. Sub-devices are
            // matched by serial number, and cameras not yet shared are appended with added false.
            // Otherwise the list is emptied in place; a list created above is never attached, so a
            // null camera_list stays null.
            if (deviceInfo.getDeviceItems().size() > 0 && deviceInfo.getDeviceType() == 1) {//有二级模组情况
                respShareDeviceInfo.setCamera_list(camera_list);
                List<DeviceInfo> sub_camera_list = deviceInfo.getDeviceItems();
                for (DeviceInfo subDeviceInfo : sub_camera_list) {
                    DeviceInfoJson camera = null;
                    for (int k = 0; k < camera_list.size(); k++) {
                        DeviceInfoJson deviceInfoJson = camera_list.get(k);
                        if (deviceInfoJson.getCamera_sn().equals(subDeviceInfo.getDeviceSn())) {
                            camera = deviceInfoJson;
                            break;
                        }
                    }
                    if (camera == null) {//设备没有分享
                        DeviceInfoJson deviceInfoJson = new DeviceInfoJson();
                        deviceInfoJson.setAdded(false);
                        deviceInfoJson.setCamera_sn(subDeviceInfo.getDeviceSn());
                        deviceInfoJson.setCamera_name(subDeviceInfo.getName());
                        camera_list.add(deviceInfoJson);
                    } else {
                        camera.setCamera_name(subDeviceInfo.getName());
                        camera.setAdded(true);
                        camera.setSelectBox(true);
                    }
                }
            } else {
                camera_list.clear();
            }

        }
    }
}
