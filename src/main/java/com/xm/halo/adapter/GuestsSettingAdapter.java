/*
 * Lists the admin's devices from the local database with share marks for one guest, in invite,
 * edit or view mode as set by setStates. Each bound row sets a row checkbox or a tick icon from
 * the mode and from the guest's share record in device_list, matching devices by device DID.
 * Devices of type 1 also get one inflated child row per sub-device. A child row is marked shared
 * when the matching share entry's camera list holds that sub-device's serial. Ticks the user
 * changes by tapping are kept in userTicks and override the computed state on later binds.
 */
package com.xm.halo.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.xm.halo.R;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.entity.resp.DeviceInfoJson;
import com.xm.halo.entity.resp.share.RespShareDeviceInfo;
import com.xm.halo.entity.resp.share.RespShareInfo;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.LogPrint;

import java.util.ArrayList;
import java.util.List;

public class GuestsSettingAdapter extends RecyclerView.Adapter<GuestsSettingAdapter.DeviceViewHolder> {

    private Context mContext;

    /**
     * Mode flags set by setStates; onBindViewHolder checks invite before edit.
     */
    private boolean isInvite;
    private boolean isAdmin;
    private boolean isEdit;

    private List<DeviceInfo> list;

    private RespShareInfo info;

    // Stays empty when the share info is null, so no device counts as shared.
    List<RespShareDeviceInfo> device_list = new ArrayList<>();
    /** The ticks that the user changed, by position, so that a rebind keeps them. */
    private final SparseBooleanArray userTicks = new SparseBooleanArray();

    public GuestsSettingAdapter(Context context, RespShareInfo info) {

        this.mContext = context;
        this.info = info;
        if (info != null) {
            this.device_list = info.getDevice_list();
        }
        // The device list is read once, when the adapter is built, and positions index it
        // directly.
        this.list = DBUtils.getInstance().getDeviceInfoAdminList();
    }

    /**
     * Only stores the flags; rows pick them up on their next bind, since nothing here notifies the
     * RecyclerView.
     */
    public void setStates(boolean isAdmin, boolean isEdit, boolean isInvite) {
        this.isAdmin = isAdmin;
        this.isEdit = isEdit;
        this.isInvite = isInvite;
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {

        private TextView cameraName;
        /**
         * 网关 图标
         */
        private ImageView icon;
        /**
         * 网管 下面的具体设备列表
         */
        private LinearLayout modeSetLL;
        private ImageView line;

        /**
         * RecyclerView 的 条目
         */
        private RelativeLayout deviceRl;
        /**
         * 选择框
         */
        private CheckBox checkBox;
        /**
         * 当前已经被选择后默认的图标。
         */
        private ImageView select;

        private TextView shareName;
        private RelativeLayout homeBaseRL;
        private RelativeLayout cameraRL;

        private ImageView cameraBox;

        private RelativeLayout pushRL;
        private ImageView pushBox;

        private TextView modeName;

        /**
         * The RecyclerView passed to onCreateViewHolder, used as the parent when inflating
         * sub-device rows.
         */
        private ViewGroup parent;

        public DeviceViewHolder(View v, int vt, ViewGroup parent) {
            super(v);
            this.parent = parent;
            cameraName = v.findViewById(R.id.a_item_family_device_name);
            icon = v.findViewById(R.id.a_item_family_device_icon);
            modeSetLL = v.findViewById(R.id.a_item_family_device_ll);
            line = v.findViewById(R.id.a_item_family_device_line);
            checkBox = v.findViewById(R.id.a_item_family_device_box);
            select = v.findViewById(R.id.a_item_family_device_select);
            deviceRl = v.findViewById(R.id.a_item_family_device_rl);
        }
    }


    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_family_device, parent, false);
        return new DeviceViewHolder(view, viewType, parent);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder viewHolder, int position) {
        // Holders are reused, so sub-device rows from the previous bind are removed before the new
        // ones are added.
        viewHolder.modeSetLL.removeAllViews();
        viewHolder.cameraName.setText(list.get(position).getName());
        // Invite mode takes precedence over edit mode; edit mode only decides the row box when
        // invite is off.
        if (isInvite) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            viewHolder.select.setVisibility(View.GONE);
            // ==== 默认全部选中
            viewHolder.checkBox.setChecked(true);
        } else if (isEdit) { /* EDIT 状态 具体的勾选具体设备的 时候 */
            if (isAdmin) {
                viewHolder.select.setVisibility(View.GONE);
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                // All is shared with an admin. A single device's box is set from the share record
                // below.
                viewHolder.checkBox.setChecked(true);
            } else {
                // Edit mode without admin rights hides both marks here; a shared gateway can show
                // them again below.
                viewHolder.select.setVisibility(View.GONE);
                viewHolder.checkBox.setVisibility(View.GONE);
            }
        }

        if (list.get(position).getDeviceType() == 1) {  // 网关
            viewHolder.line.setVisibility(View.VISIBLE);
            viewHolder.icon.setImageResource(R.drawable.icon_model_gateway);
            List<DeviceInfo> deviceItems = list.get(position).getDeviceItems();
            if (deviceItems != null) {
                // Inside this loop info is the sub-device and shadows the field; this.info is the
                // share record.
                for (DeviceInfo info : deviceItems) {
                    // Each sub-device gets its own row, whose checkbox shows only in edit mode.
                    View addView = LayoutInflater.from(mContext).inflate(R.layout.item_family_camera, viewHolder.parent, false);

                    TextView cameraName = addView.findViewById(R.id.i_family_camera_name);
                    CheckBox cameraBox = addView.findViewById(R.id.i_family_camera_box);
                    if (!isEdit) {
                        cameraBox.setVisibility(View.GONE);
                    } else {
                        cameraBox.setVisibility(View.VISIBLE);
                    }
                    ImageView cameraSelect = addView.findViewById(R.id.i_family_camera_select);

                    // With admin rights every sub-device shows its tick; otherwise it shows only
                    // if shared.
                    if (isAdmin) {
                        cameraSelect.setVisibility(View.VISIBLE);
                    } else {

                        /**
                         * device_list 当前设备 分享的设备
                         */
                        boolean isShare = false;
                        // Finds the share entry whose device DID equals the gateway's, then looks
                        // for the sub-device's serial in that entry's camera list. The inner break
                        // stops at the first matching camera, and the check below then ends the
                        // outer loop too.
                        for (RespShareDeviceInfo deviceInfo : device_list) {
                            // 分享出去的具体设备
                            if (deviceInfo.getDevice_did().equals(list.get(position).getDeviceDid())) {
                                // Share level 2 marks the gateway row itself as shared: a ticked
                                // box in edit mode, the tick icon otherwise. This runs once per
                                // sub-device, with the same result each time.
                                if (this.info.getShare_level() == 2) {
                                    if (isEdit) {
                                        viewHolder.checkBox.setVisibility(View.VISIBLE);
                                        viewHolder.select.setVisibility(View.GONE);
                                        viewHolder.checkBox.setChecked(true);
                                    } else {
                                        viewHolder.checkBox.setVisibility(View.GONE);
                                        viewHolder.select.setVisibility(View.VISIBLE);
                                    }
                                }

                                if (deviceInfo.getCamera_list() != null) {
                                    // 在网关列表中查找对应SN的摄像头
                                    for (DeviceInfoJson item : deviceInfo.getCamera_list()) {
                                        if (item.getCamera_sn().equals(info.getDeviceSn())) {// 共享列表 有该 摄像头的 SN
                                            isShare = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (isShare) {
                                break;
                            }
                        }
                        if (isShare) {
                            LogPrint.print_s("存在分享 SN --->" + info.getDeviceSn());
                            cameraSelect.setVisibility(View.VISIBLE);
                        } else {
                            LogPrint.print_s("不存在分享 SN --->" + info.getDeviceSn());
                            cameraSelect.setVisibility(View.GONE);
                        }
                    }

                    cameraName.setText(info.getName());
                    if (isEdit) {
                        // In edit mode a tap on a sub-device row only logs its name; it changes no
                        // tick.
                        addView.findViewById(R.id.i_family_camera_rl).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                LogPrint.print_s("------->" + cameraName.getText().toString());
                            }
                        });
                    }

                    viewHolder.modeSetLL.addView(addView);
                }
            }
        } else {
            viewHolder.line.setVisibility(View.GONE);
            viewHolder.icon.setImageResource(R.drawable.icon_model_dan);

            // Outside invite mode a single device counts as shared when any share entry has its
            // DID. Edit mode shows this as the box state, and view mode as the tick icon or
            // nothing.
            if (!isInvite) {

                /**
                 * device_list 当前设备 分享的设备
                 */
                boolean isShare = false;  // 在 右侧是否添加 圆勾。
                for (RespShareDeviceInfo deviceInfo : device_list) {
                    if (deviceInfo.getDevice_did().equals(list.get(position).getDeviceDid())) {
                        isShare = true;
                        break;
                    }
                }
                if (isEdit) {
                    if (isShare) {
                        viewHolder.select.setVisibility(View.GONE);
                        viewHolder.checkBox.setVisibility(View.VISIBLE);
                        viewHolder.checkBox.setChecked(true);
                    } else {
                        viewHolder.select.setVisibility(View.GONE);
                        viewHolder.checkBox.setVisibility(View.VISIBLE);
                        viewHolder.checkBox.setChecked(false);
                    }
                } else {
                    if (isShare) {
                        viewHolder.select.setVisibility(View.VISIBLE);
                        viewHolder.checkBox.setVisibility(View.GONE);
                    } else {
                        viewHolder.select.setVisibility(View.GONE);
                        viewHolder.checkBox.setVisibility(View.GONE);
                    }
                }
            } else {
                // 邀请 状态添加成员，所有的设备都默认分享。
                viewHolder.select.setVisibility(View.GONE);
                // In invite mode the box keeps the ticked state set at the top of this method.
                viewHolder.checkBox.setVisibility(View.VISIBLE);
            }
        }

        // A tick the user set for this position replaces the computed state. For example, a shared
        // device at position 2 that the user unticks stores false, and stays unticked after
        // scrolling away and back.
        if (userTicks.indexOfKey(position) >= 0) {
            viewHolder.checkBox.setChecked(userTicks.get(position));
        }
        // In edit or invite mode, tapping the row toggles the checkbox, and userTicks keeps the new
        // state for this position.
        if (isEdit || isInvite) {
            viewHolder.deviceRl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (viewHolder.checkBox.isChecked()) {
                        viewHolder.checkBox.setChecked(false);
                    } else {
                        viewHolder.checkBox.setChecked(true);
                    }
                    // The key is the holder's adapter position as read at tap time.
                    userTicks.put(viewHolder.getAdapterPosition(), viewHolder.checkBox.isChecked());
                }
            });
        }
    }


    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }
}
