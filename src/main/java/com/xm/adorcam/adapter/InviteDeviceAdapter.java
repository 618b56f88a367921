/*
 * Builds a tickable list of the admin's devices for inviting a guest and reports to a NextListener
 * whether anything is ticked. The constructor copies the database device list into InviteInfo
 * entries, all ticked, and gateway entries (type 1) hold their child cameras. Each bind draws a
 * top row and, through onAddItemView, one nested row per child; taps flip the InviteInfo box and
 * then call checkSelect. The share record's share_level decides whether a gateway's own row or its
 * children can be ticked and which rule checkSelect applies, so shareInfo must be non-null before
 * any row binds. getList hands the same entries, with their current ticks, to the caller.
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
import com.xm.adorcam.entity.resp.share.RespShareInfo;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.CameraUtils;
import com.xm.adorcam.utils.DBUtils;

import java.util.ArrayList;
import java.util.List;

public class InviteDeviceAdapter extends RecyclerView.Adapter<InviteDeviceAdapter.DeviceViewHolder> {

    private Context mContext;
    /**
     * Top-level entries in database order. getList returns this list itself, not a copy, so the
     * caller sees later ticks.
     */
    private List<InviteInfo> list = new ArrayList<>();
    private RespShareInfo shareInfo;
    private NextListener nextListener;

    public InviteDeviceAdapter(Context mContext, RespShareInfo info) {
        this.mContext = mContext;
        list.clear();
        // initInviteData does not read shareInfo, so filling the list before shareInfo is assigned
        // works.
        initInviteData();
        shareInfo = info;
    }

    /**
     * The listener may be left null; checkSelect then computes its result and drops it.
     */
    public void setNextListener(NextListener nextListener) {
        this.nextListener = nextListener;
    }

    public List<InviteInfo> getList() {
        return list;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(mContext).inflate(R.layout.item_family_camera, parent,false);
        return new DeviceViewHolder(root,viewType,parent);
    }

    @Override
    public void onBindViewHolder(@NonNull final DeviceViewHolder holder, int position) {
        final InviteInfo inviteInfo = list.get(position);
        holder.cameraName.setText(inviteInfo.getCameraName());
        holder.icon.setImageResource(CameraUtils.getModeImage(inviteInfo.getDeviceMode(), mContext));
        // The checkbox shows the model, so a recycled holder takes the state of the entry now
        // bound.
        holder.checkBox.setChecked(inviteInfo.isBox());
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time this runs the CheckBox has toggled itself, so flipping box keeps the
                // model matching what is shown.
                inviteInfo.setBox(!inviteInfo.isBox());
                checkSelect();
                // This toggles the select icon of every child row added by onAddItemView.
                setItemSelectVisibility(holder, inviteInfo.isBox());
            }
        });
        // At share level 3 a gateway's own row cannot be toggled. Its box is forced false on every
        // bind, so only its ticked children are counted and sent.
        if (shareInfo.getShare_level() == 3 && inviteInfo.getDeviceType() == 1){
            // Hiding the select icon too leaves the gateway row with no tick mark at all.
            holder.checkBox.setVisibility(View.GONE);
            holder.selectIv.setVisibility(View.GONE);
            // This overrides the true that initInviteData gave every entry.
            inviteInfo.setBox(false);
            // Clears any row listener left on a recycled holder by an earlier bind.
            holder.relativeLayout.setOnClickListener(null);
        }else {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the row lands outside the CheckBox, so after flipping the model the
                    // box is set from it by hand.
                    inviteInfo.setBox(!inviteInfo.isBox());
                    holder.checkBox.setChecked(inviteInfo.isBox());
                    checkSelect();
                    setItemSelectVisibility(holder, inviteInfo.isBox());
                }
            });
        }

        // The holder may carry child rows from its last entry. Clearing first keeps onAddItemView
        // from stacking them.
        holder.mAddItemLl.removeAllViews();
        holder.onAddItemView(inviteInfo);

    }

    /**
     * Finds the select icon by id in each nested row and skips rows without one, so it only
     * changes icons that onAddItemView added.
     */
    private void setItemSelectVisibility(DeviceViewHolder holder, boolean visible){
        for (int i = 0; i < holder.mAddItemLl.getChildCount(); i++){
            View itemSelect = holder.mAddItemLl.getChildAt(i).findViewById(R.id.i_family_camera_item_select);
            if (null != itemSelect){
                itemSelect.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Level 3 also counts ticked children. Level 2 and any other level look only at top-level
     * entries.
     */
    private void checkSelect(){
        if (shareInfo.getShare_level() == 3){
            checkSelectThreeLevel();
        }else if (shareInfo.getShare_level() == 2){
            checkSelectTowLevel();
        }else{
            checkSelectTowLevel();
        }

    }

    /**
     * Reports true as soon as one top-level box is ticked, and false for an empty list. Example:
     * three entries ticked false, true, false stop at the second and report true.
     */
    private void checkSelectTowLevel(){
        boolean isSelect = false;
        for (InviteInfo inviteInfo: list){
            if (inviteInfo.isBox()){
                isSelect = true;
                break;
            }
        }
        if (nextListener != null){
            nextListener.onNext(isSelect);
        }
    }

    /**
     * Example: a gateway whose own box was forced false at level 3, with one of its two children
     * ticked, still makes this report true.
     */
    private void checkSelectThreeLevel(){
        boolean isSelect = false;
        for (InviteInfo inviteInfo: list){
            if (inviteInfo.isBox()){
                isSelect = true;
                break;
            }else {
                List<InviteInfo> infoList = inviteInfo.getInfoList();
                // Non-gateway entries have a null infoList and count only through their own box.
                if (null != infoList && infoList.size() > 0){
                    for (InviteInfo childInfo : infoList) {
                        if (childInfo.isBox()){
                            isSelect = true;
                            break;
                        }
                    }
                }
            }
        }

        if (nextListener != null){
            nextListener.onNext(isSelect);
        }
    }

    @Override
    public int getItemCount() {
        return list == null? 0:list.size();
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {

        private Context mContext;

        private TextView cameraName;
        private ImageView icon;
        private CheckBox checkBox;
        private ImageView selectIv;
        private RelativeLayout relativeLayout;

        private LinearLayout mAddItemLl;
        private ImageView mLine;

        //item 的 View
        private TextView itemNameTv;
        /**
         * These item fields are reassigned for each child in onAddItemView and end up pointing at
         * the last child's views. The listeners rely on the captured inviteInfo and itemCb
         * instead.
         */
        private CheckBox mItemCb;
        private ImageView itemIconIv;
        private ImageView itemSelectIv;
        private RelativeLayout mItemRl;


        public DeviceViewHolder(View view, int viewType, ViewGroup group) {
            super(view);
            mContext = view.getContext();

            cameraName = view.findViewById(R.id.i_family_camera_name);
            icon = view.findViewById(R.id.i_family_camera_model_icon);
            checkBox = view.findViewById(R.id.i_family_camera_box);
            selectIv = view.findViewById(R.id.i_family_camera_select);
            relativeLayout = view.findViewById(R.id.i_family_camera_rl);

            mAddItemLl = view.findViewById(R.id.i_family_camera_ll);
            mLine = view.findViewById(R.id.i_family_camera_line);


        }

        /**
         * Hides the line and container first, so a holder reused for a non-gateway entry shows no
         * nested rows.
         */
        public void onAddItemView(final InviteInfo info){
            mLine.setVisibility(View.GONE);
            mAddItemLl.setVisibility(View.GONE);
            if (info.getDeviceType() == 1){
                List<InviteInfo> infoList = info.getInfoList();
                // initInviteData sets infoList for every type 1 entry, possibly to an empty list.
                // With no children the container and line stay hidden.
                for (final InviteInfo inviteInfo : infoList) {
                    View view = LayoutInflater.from(mContext).inflate(R.layout.item_family_camera_item,null);
                    itemNameTv = view.findViewById(R.id.i_family_camera_item_name);
                    itemNameTv.setText(inviteInfo.getCameraName());

                    itemIconIv = view.findViewById(R.id.i_family_camera_item_model_icon);
                    itemIconIv.setImageResource(CameraUtils.getModeImage(inviteInfo.getDeviceMode(), mContext));

                    itemSelectIv = view.findViewById(R.id.i_family_camera_item_select);
                    mItemCb = view.findViewById(R.id.i_family_camera_item_box);
                    // 每个子项的点击只更新自己的勾选框
                    final CheckBox itemCb = mItemCb;

                    mItemRl = view.findViewById(R.id.i_family_camera_item_rl);
                    // The divider line shows once at least one child row is added.
                    mLine.setVisibility(View.VISIBLE);

                    // At level 3 each child is ticked on its own: its box starts from the child
                    // entry, and both the box and the row flip it and recheck the selection.
                    if (shareInfo.getShare_level() == 3){
                        itemSelectIv.setVisibility(View.GONE);
                        mItemCb.setChecked(inviteInfo.isBox());
                        mItemCb.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                inviteInfo.setBox(!inviteInfo.isBox());
                                checkSelect();
                            }
                        });
                        mItemCb.setVisibility(View.VISIBLE);
                        mItemRl.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                inviteInfo.setBox(!inviteInfo.isBox());
                                itemCb.setChecked(inviteInfo.isBox());
                                checkSelect();
                            }
                        });
                    }else if (shareInfo.getShare_level() == 2){
                        // At level 2 a child shows only the select icon and cannot be ticked on
                        // its own. setItemSelectVisibility hides or shows these icons with the
                        // parent's tick.
                        itemSelectIv.setVisibility(View.VISIBLE);
                        mItemCb.setVisibility(View.GONE);
                    }
                    mAddItemLl.addView(view);
                    mAddItemLl.setVisibility(View.VISIBLE);
                }
            }


        }
    }

    /**
     * Every entry and child starts ticked, and non-gateway entries keep a null infoList. A null or
     * empty database list leaves the adapter with no rows.
     */
    private void initInviteData(){
        List<DeviceInfo> infoList = DBUtils.getInstance().getDeviceInfoAdminList();
        if (null != infoList && infoList.size() != 0){
            InviteInfo inviteInfo = null;
            for (DeviceInfo deviceInfo : infoList) {
                AppLog.log("model = " + deviceInfo.getDeviceModel());
                inviteInfo = new InviteInfo(deviceInfo.getDeviceSn(),true,deviceInfo.getName(),deviceInfo.getDeviceDid(),deviceInfo.getDeviceModel(),deviceInfo.getDeviceType());
                // This local list shadows the field. The top-level entry is added to this.list
                // below.
                List<InviteInfo> list = new ArrayList<>();
                if (deviceInfo.getDeviceType() == 1){
                    List<DeviceInfo> itemList = deviceInfo.getDeviceItems();
                    if (itemList != null && itemList.size() > 0){
                        for (DeviceInfo item: itemList){
                            InviteInfo info = new InviteInfo(item.getDeviceSn(),true,item.getName(),item.getDeviceDid(),item.getDeviceModel(),item.getDeviceType());
                            list.add(info);
                        }
                    }
                    inviteInfo.setInfoList(list);
                }
                this.list.add(inviteInfo);
            }
        }
    }

    /**
     * Holds one row's data: identifiers, name, model and type copied from a DeviceInfo, plus the
     * mutable box tick that the UI flips. infoList holds child cameras for gateways and is null
     * otherwise.
     */
    public class InviteInfo{
        private String cameraSn;
        private String deviceDid;
        private boolean box;
        private String cameraName;
        private String deviceMode;
        private int deviceType;//1 是网关

        private List<InviteInfo> infoList;

        public InviteInfo(String cameraSn, boolean box, String cameraName,String deviceDid,String deviceMode,int deviceType) {
            this.cameraSn = cameraSn;
            this.box = box;
            this.cameraName = cameraName;
            this.deviceDid = deviceDid;
            this.deviceMode = deviceMode;
            this.deviceType = deviceType;
        }

        public void setInfoList(List<InviteInfo> infoList) {
            this.infoList = infoList;
        }

        public List<InviteInfo> getInfoList() {
            return infoList;
        }

        public String getDeviceDid() {
            return deviceDid;
        }

        public void setDeviceDid(String deviceDid) {
            this.deviceDid = deviceDid;
        }

        public String getCameraName() {
            return cameraName;
        }

        public void setCameraName(String cameraName) {
            this.cameraName = cameraName;
        }

        public String getCameraSn() {
            return cameraSn;
        }

        public void setCameraSn(String cameraSn) {
            this.cameraSn = cameraSn;
        }

        public boolean isBox() {
            return box;
        }

        public void setBox(boolean box) {
            this.box = box;
        }

        public String getDeviceMode() {
            return deviceMode;
        }

        public void setDeviceMode(String deviceMode) {
            this.deviceMode = deviceMode;
        }

        public int getDeviceType() {
            return deviceType;
        }

        public void setDeviceType(int deviceType) {
            this.deviceType = deviceType;
        }

        @Override
        public String toString() {
            // An empty or null child list is printed as null.
            return "InviteInfo{" +
                    "cameraSn = " + cameraSn +
                    ", deviceDid = " + deviceDid +
                    ", box = " + box +
                    ", cameraName = " + cameraName +
                    ", deviceMode = " + deviceMode +
                    ", deviceType = " + deviceType +
                    ", infoList = " + ((null != infoList && infoList.size() > 0) ? infoList.toString() : null)+
                    '}';
        }
    }

    /**
     * Called after each tap with whether at least one entry counts as ticked under the current
     * share level. Binding alone never calls it.
     */
    public interface NextListener{
        void onNext(boolean isSelect);
    }
}
