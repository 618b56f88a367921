/*
 * Lists sharing records loaded once from DBUtils in the constructor. Each row shows the recipient,
 * an admin or guest label and a waiting or shared status, with corner shapes chosen by position.
 * Tapping a row opens GuestsSettingActivity with that record as the "share_info" extra. The list
 * is not reloaded afterwards, so a new adapter is needed to show changes.
 */
package com.xm.halo.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.shehuan.niv.NiceImageView;
import com.xm.halo.R;
import com.xm.halo.activity.user.GuestsSettingActivity;
import com.xm.halo.entity.resp.share.RespShareInfo;
import com.xm.halo.entity.resp.share.RespShareList;
import com.xm.halo.utils.DBUtils;

import java.util.ArrayList;
import java.util.List;

public class ShareFamilyAdapter extends RecyclerView.Adapter<ShareFamilyAdapter.DeviceViewHolder> {

    /**
     * Stays empty unless the stored total is above 0, in which case it holds the stored list
     * reference.
     */
    List<RespShareInfo> mList = new ArrayList<>();
    private Context mContext;

    /**
     * The stored share list is dereferenced directly, so construction requires DBUtils to hold
     * one.
     */
    public ShareFamilyAdapter(Context mContext) {
        this.mContext = mContext;
        RespShareList shareList = DBUtils.getInstance().getShareList();
        if (shareList.getTotal() > 0) {
            mList = shareList.getShare_list();
        }
    }

    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_share_family, parent, false);
        DeviceViewHolder holder = new DeviceViewHolder(view, viewType);
        return holder;
    }


    @Override
    public void onBindViewHolder(@NonNull DeviceViewHolder holder, final int position) {
        // Same corner rule as the device list: top shape for the first row, bottom shape for the
        // last, middle for the rest, and the top shape for a lone row.
        if (position == 0) {
            holder.relativeLayout.setBackgroundResource(R.drawable.shape_corner_security_up);
        } else if (position > 0 && (mList.size() - 1 != position)) {
            holder.relativeLayout.setBackgroundResource(R.drawable.shape_corner_security);
        } else {
            holder.relativeLayout.setBackgroundResource(R.drawable.shape_corner_security_down);
        }
        RespShareInfo respShareInfo = mList.get(position);
        holder.icon.isCircle(true);
        holder.cameraName.setText(respShareInfo.getTo_user());
        // Share level 2 is labelled admin; every other level is labelled guest.
        if (respShareInfo.getShare_level() == 2) {
            holder.shareName.setText(mContext.getString(R.string.account_family_invite_admin));
        } else {
            holder.shareName.setText(mContext.getString(R.string.account_family_invite_guest));
        }
        // Share state 1 shows waiting and any other state shows shared. Both branches make the
        // status visible, so a recycled row never stays hidden.
        if (respShareInfo.getShare_state() == 1) {
            holder.wait.setVisibility(View.VISIBLE);
            holder.wait.setText(mContext.getString(R.string.dialog_waiting));
        } else {
            holder.wait.setVisibility(View.VISIBLE);
            holder.wait.setText(mContext.getString(R.string.dialog_shared));
        }
        holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, GuestsSettingActivity.class);
                // Reads the record at the position captured at bind time. Passing it through
                // putExtra requires RespShareInfo to be Serializable or Parcelable.
                intent.putExtra("share_info", mList.get(position));
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return mList == null ? 0 : mList.size();
    }

    /**
     * 自定义的ViewHolder，持有每个Item的的所有界面元素
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout relativeLayout;
        private NiceImageView icon;
        private TextView cameraName;
        private TextView shareName;
        private TextView wait;

        public DeviceViewHolder(View view, int viewType) {
            super(view);
            relativeLayout = view.findViewById(R.id.i_share_family_rl);
            icon = view.findViewById(R.id.i_share_family_icon);
            cameraName = view.findViewById(R.id.i_share_family_device_name);
            shareName = view.findViewById(R.id.i_share_family_share_name);
            wait = view.findViewById(R.id.i_share_family_device_wait);
        }
    }
}
