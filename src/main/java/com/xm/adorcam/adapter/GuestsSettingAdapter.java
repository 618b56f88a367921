/*
 * Shows the admin's devices from the local database as rows and marks which of them a guest's
 * share record covers. The constructor loads the device rows and the share record's device_list.
 * setStates then picks invite, edit or view mode and whether the guest is an admin, and
 * onBindViewHolder reads those flags on every bind. Gateways (device type 1) get one nested row
 * per child camera, whose select icon shows whether that camera's SN appears in the gateway's
 * shared camera_list. Checkbox taps are kept per position in userTicks and reapplied after the
 * state-driven checks on each bind.
 */
package com.xm.adorcam.adapter;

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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.xm.adorcam.R;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.resp.DeviceInfoJson;
import com.xm.adorcam.entity.resp.share.RespShareDeviceInfo;
import com.xm.adorcam.entity.resp.share.RespShareInfo;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;

import java.util.ArrayList;
import java.util.List;

public class GuestsSettingAdapter extends RecyclerView.Adapter<GuestsSettingAdapter.DeviceViewHolder> {

    /**
     * Device rows, fetched once in the constructor. The adapter has no method to replace them, and
     * getItemCount treats null as no rows.
     */
    private List<DeviceInfo> list;
    private Context mContext;
    private boolean isEdit;
    private boolean isAdmin;
    private boolean isInvite;
    private RespShareInfo info;
    /**
     * Devices in the guest's share record, matched to rows by device DID. It starts as an empty
     * list, so the loops in onBindViewHolder run zero times when info is null.
     */
    List<RespShareDeviceInfo> device_list = new ArrayList<>();
    /** The ticks that the user changed, by position, so that a rebind keeps them. */
    private final SparseBooleanArray userTicks = new SparseBooleanArray();

    /**
     * info may be null, and then device_list stays empty, so no device counts as shared.
     */
    public GuestsSettingAdapter(Context mContext, RespShareInfo info) {
        this.mContext = mContext;
        this.info = info;
        if (info != null) {
            this.device_list = info.getDevice_list();
        }
        list = DBUtils.getInstance().getDeviceInfoAdminList();
    }

    /**
     * @param isAdmin is admin
     * @param isEdit isEdit
     * @param isInvite isInvite
     */
    public void setStates(boolean isAdmin, boolean isEdit,boolean isInvite) {
        // This only stores the flags and does not notify the adapter, so it must be called before
        // rows bind, or be followed by a refresh, for the new mode to show. All three start false,
        // which is the plain view mode.
        this.isAdmin = isAdmin;
        this.isEdit = isEdit;
        this.isInvite = isInvite;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(mContext).inflate(R.layout.item_family_device, parent,false);
        return new DeviceViewHolder(root,viewType,parent);
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
        // A recycled holder still holds the child rows of its last gateway. Clearing first keeps
        // them from piling up or showing under a single device.
        holder.modeSetLL.removeAllViews();
        holder.cameraName.setText(list.get(position).getName());
        // Invite mode wins over edit mode here. The single-device invite branch below never resets
        // the check, so invite rows start ticked.
        if (isInvite) {
            //  邀请流程
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.select.setVisibility(View.GONE);
            holder.checkBox.setChecked(true);

        } else {
            //  编辑管理
            if (isEdit) {
                if (isAdmin) {
                    // 管理员
                    holder.select.setVisibility(View.GONE);
                    holder.checkBox.setVisibility(View.VISIBLE);
                    // All is shared with an admin. A single device's box is set from the share
                    // record below.
                    holder.checkBox.setChecked(true);
                } else {
                    // 不是管理员
                    holder.select.setVisibility(View.GONE);
                    holder.checkBox.setVisibility(View.GONE);
                }
            }

        }

        // Type 1 is handled as a gateway with nested camera rows. Any other type is drawn as a
        // single device.
        if (list.get(position).getDeviceType() == 1) {
            holder.line.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(R.drawable.icon_model_gateway);
            List<DeviceInfo> infoList = list.get(position).getDeviceItems();
            if (infoList != null) {
                for (DeviceInfo info : infoList) {
                    // Children inflate against the RecyclerView given to the holder, without
                    // attaching, and are added to modeSetLL at the end of the loop.
                    View view = LayoutInflater.from(mContext).inflate(R.layout.item_family_camera, holder.parent, false);
                    TextView textView = view.findViewById(R.id.i_family_camera_name);
                    CheckBox cameraBox = view.findViewById(R.id.i_family_camera_box);

                    if (!isEdit) {
                        cameraBox.setVisibility(View.GONE);
                    } else {
                        cameraBox.setVisibility(View.VISIBLE);
                    }

                    ImageView selcet = view.findViewById(R.id.i_family_camera_select);
                    if (!isAdmin) {
                        // 不是管理员 判断他有没有分享这个摄像头
                        boolean isShare = false;
                        // The match is on the gateway's DID. Each child camera is then looked up
                        // by SN in that gateway's camera_list.
                        deviceLoop:for (RespShareDeviceInfo device_info : device_list) {
                            // 遍历每个
                            if (device_info.getDevice_did().equals(list.get(position).getDeviceDid())) {

                                // this.info is the share record. Inside this loop the bare name
                                // info is the child camera, which shadows the field.
                                if (this.info.getShare_level() == 2) {
                                    if (isEdit){
                                        // 只分享设备     不是管理员      全选
                                        holder.checkBox.setVisibility(View.VISIBLE);
                                        holder.select.setVisibility(View.GONE);
                                        holder.checkBox.setChecked(true);
                                    }else {
                                        holder.checkBox.setVisibility(View.GONE);
                                        holder.select.setVisibility(View.VISIBLE);
                                    }
                                }
                                if (device_info.getCamera_list() != null) {
                                    // Example: a child with SN "B" and a camera_list holding SNs
                                    // "A" then "B" sets isShare at the second entry and stops both
                                    // loops.
                                    for (DeviceInfoJson camera_info : device_info.getCamera_list()) {
                                        // 遍历这个摄像头的列表
                                        if (camera_info.getCamera_sn().equals(info.getDeviceSn())) {
                                            // 当前摄像头的 SN 在分享列表中
                                            isShare = true;
                                            break ;
                                        }
                                    }
                                    if (isShare) break deviceLoop;  // 存在分享
                                }
                            }
                        }
                        // Admins skip this search, so their child icons always show.
                        if (isShare) {
                            AppLog.log("存在分享 SN --->" + info.getDeviceSn());
                            selcet.setVisibility(View.VISIBLE);
                        } else {
                            AppLog.log("不存在分享 SN --->" + info.getDeviceSn());
                            selcet.setVisibility(View.GONE);
                        }
                    } else {
                        // 是管理员 全部分享摄像头给他
                        selcet.setVisibility(View.VISIBLE);
                    }


                    textView.setText(info.getName());
                    if (isEdit) {
                        // In edit mode a child row tap only logs its name. It changes no tick and
                        // nothing in userTicks.
                        view.findViewById(R.id.i_family_camera_rl).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppLog.log("------->" + textView.getText().toString());
                            }
                        });
                    }
                    holder.modeSetLL.addView(view);
                }
            }
        } else {
            holder.line.setVisibility(View.GONE);
            holder.icon.setImageResource(R.drawable.icon_model_dan);

            if (isInvite) {
                // 是邀请界面
                holder.select.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                // 不是邀请界面
                boolean isShare = false;
                // For a single device, being listed in device_list by DID is enough to count as
                // shared. camera_list is not looked at.
                for (RespShareDeviceInfo device_info : device_list) {
                    // 遍历设备  判断那个设备被是否被分享
                    if (device_info.getDevice_did().equals(list.get(position).getDeviceDid())) {
                        isShare = true;
                        break;
                    }
                }
                // View mode shows only the select icon for shared devices, while edit mode shows a
                // checkbox ticked from the same result.
                if (!isEdit) {
                    // 是查看界面
                    if (isShare) {
                        // 已分享
                        holder.select.setVisibility(View.VISIBLE);
                        holder.checkBox.setVisibility(View.GONE);

                    } else {
                        // 没分享
                        holder.select.setVisibility(View.GONE);
                        holder.checkBox.setVisibility(View.GONE);
                    }
                } else {
                    if (isShare) {
                        // 已分享
                        holder.select.setVisibility(View.GONE);
                        holder.checkBox.setVisibility(View.VISIBLE);
                        holder.checkBox.setChecked(true);

                    } else {
                        // 没分享

                        holder.select.setVisibility(View.GONE);
                        holder.checkBox.setVisibility(View.VISIBLE);
                        holder.checkBox.setChecked(false);
                    }

                }
            }
        }

        // This runs after every state-driven setChecked above, so a position the user tapped keeps
        // the user's choice. Example: an unshared single device at position 3 in edit mode is
        // first set unticked; after a tap userTicks holds 3 -> true, and on the next bind this
        // line ticks it again.
        if (userTicks.indexOfKey(position) >= 0) {
            holder.checkBox.setChecked(userTicks.get(position));
        }
        // A tap flips the checkbox and keeps the new state for this position in userTicks.
        if (isEdit||isInvite) {
            holder.deviceRl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.checkBox.isChecked()) {
                        holder.checkBox.setChecked(false);
                    } else {
                        holder.checkBox.setChecked(true);
                    }
                    // The key is the holder's current adapter position, not the position captured
                    // when the listener was bound.
                    userTicks.put(holder.getAdapterPosition(), holder.checkBox.isChecked());
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        return list == null? 0:list.size();
    }

    /**
     * Holds the views of one item_family_device row. It also keeps the RecyclerView passed to
     * onCreateViewHolder, which serves as the layout parent for nested camera rows.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup parent;
        private TextView cameraName;
        private ImageView icon;
        private LinearLayout modeSetLL;
        private ImageView line;
        private CheckBox checkBox;
        private ImageView select;
        private RelativeLayout deviceRl;

        private RelativeLayout homeBaseRL;
        private RelativeLayout pushRL;
        private RelativeLayout cameraRL;
        private TextView shareName;
        private ImageView pushBox;
        private ImageView cameraBox;
        private TextView modeName;

        public DeviceViewHolder(View view, int viewType, ViewGroup parent) {
            super(view);
            this.parent = parent;

            this.cameraName = view.findViewById(R.id.a_item_family_device_name);
            this.icon = view.findViewById(R.id.a_item_family_device_icon);
            this.modeSetLL = view.findViewById(R.id.a_item_family_device_ll);
            this.line = view.findViewById(R.id.a_item_family_device_line);
            this.checkBox = view.findViewById(R.id.a_item_family_device_box);
            this.select = view.findViewById(R.id.a_item_family_device_select);
            this.deviceRl = view.findViewById(R.id.a_item_family_device_rl);


        }
    }
}
