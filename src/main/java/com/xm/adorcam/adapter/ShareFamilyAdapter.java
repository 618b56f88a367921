/*
 * RecyclerView adapter that lists the family shares read from DBUtils once, at construction. Each
 * row shows the recipient user, the role (admin for share level 2, guest otherwise) and a status
 * text. A tap opens GuestsSettingActivity with the tapped share passed as the "share_info" extra.
 * The list is not reloaded here, so a new adapter is needed to show changed shares.
 */
package com.xm.adorcam.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.xm.adorcam.R;
import com.xm.adorcam.activity.user.GuestsSettingActivity;
import com.xm.adorcam.entity.resp.share.RespShareInfo;
import com.xm.adorcam.entity.resp.share.RespShareList;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.views.NiceImageView;

import java.util.ArrayList;
import java.util.List;

public class ShareFamilyAdapter extends RecyclerView.Adapter<ShareFamilyAdapter.DeviceViewHolder> {

    private Context mContext;
    List<RespShareInfo> mList = new ArrayList<>();

    /**
     * The stored share list must be non-null; when its total is zero or below, the empty default
     * list stays in use.
     */
    public ShareFamilyAdapter(Context mContext) {
        this.mContext = mContext;
        RespShareList shareList = DBUtils.getInstance().getShareList();

       if (shareList.getTotal() > 0 ){
            mList = shareList.getShare_list();
       }
    }

    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_share_family, parent, false);
        return new DeviceViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        // Same scheme as the device list: top-rounded first row, bottom-rounded last row, plain
        // rows between; a single row takes the top shape.
        if (position == 0){
            holder.relativeLayout.setBackgroundResource(R.drawable.shape_corner_security_up);
        }else if (position > 0 && mList.size() - 1 != position){
            holder.relativeLayout.setBackgroundResource(R.drawable.shape_corner_security);
        }else{
            holder.relativeLayout.setBackgroundResource(R.drawable.shape_corner_security_down);
        }

        RespShareInfo respShareInfo = mList.get(position);

        holder.icon.isCircle(true);
        holder.cameraName.setText(respShareInfo.getTo_user());
        // Share level 2 is labelled admin; every other level is labelled guest.
        if (respShareInfo.getShare_level() == 2){
            holder.shareName.setText(mContext.getString(R.string.account_family_invite_admin));
        }else {
            holder.shareName.setText(mContext.getString(R.string.account_family_invite_guest));
        }

        // The status view is visible in both branches; state 1 reads waiting, any other state
        // reads shared.
        if (respShareInfo.getShare_state() == 1){
            holder.wait.setVisibility(View.VISIBLE);
            holder.wait.setText(mContext.getString(R.string.dialog_waiting));
        }else {
            holder.wait.setVisibility(View.VISIBLE);
            holder.wait.setText(mContext.getString(R.string.dialog_shared));
        }

        holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent( mContext, GuestsSettingActivity.class);
                // Reads the entry at the position captured at bind time, so the list must not
                // shrink without a rebind.
                intent.putExtra("share_info",mList.get(position));
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null share list from the database gives zero rows.
        return mList == null ? 0 : mList.size();
    }


    public class DeviceViewHolder extends RecyclerView.ViewHolder {

        private NiceImageView icon;
        private TextView cameraName;
        private TextView shareName;
        private RelativeLayout relativeLayout;
        private TextView wait;

        public DeviceViewHolder(View itemView, int viewType) {
            super(itemView);
            relativeLayout = itemView.findViewById(R.id.i_share_family_rl);
            icon = itemView.findViewById(R.id.i_share_family_icon);
            cameraName = itemView.findViewById(R.id.i_share_family_device_name);
            shareName = itemView.findViewById(R.id.i_share_family_share_name);
            wait = itemView.findViewById(R.id.i_share_family_device_wait);
        }
    }
}
