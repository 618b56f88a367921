/*
 * Lists devices in the saved display order so the user can drag rows to reorder them. The order is
 * read from DBUtils' layout index when the adapter is built. Each row looks up its device by
 * serial to show the name and the model icon. Touching a row's handle reports that row's position
 * to the listener. getRespLayoutInfos hands out the same list the adapter binds, so a caller that
 * reorders it changes what the next redraw shows.
 */
package com.xm.halo.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.xm.halo.R;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.entity.resp.RespLayoutInfo;
import com.xm.halo.utils.CameraUtils;
import com.xm.halo.utils.DBUtils;

import java.util.List;

public class DeviceDisplayOrderAdapter extends RecyclerView.Adapter<DeviceDisplayOrderAdapter.MyViewHolder> {

    /**
     * Layout entries in display order; only the serial of each entry is used when binding.
     */
    private List<RespLayoutInfo> mLayoutList;
    private OnItemClickListener mListener;

    public DeviceDisplayOrderAdapter(OnItemClickListener mListener) {
        this.mListener = mListener;
        // Read once here; getItemCount treats a null result as an empty list.
        mLayoutList = DBUtils.getInstance().getLayoutIndex();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_device_display_order_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        String sn = mLayoutList.get(position).getSn();
        // An empty sn or a missing device returns with the row cleared.
        holder.mIconIv.setImageDrawable(null);
        holder.mNameTv.setText("");
        holder.mTouchIv.setOnTouchListener(null);
        if (TextUtils.isEmpty(sn)) return;
        DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(sn);
        if (deviceInfo == null) return;
        holder.mIconIv.setImageResource(CameraUtils.getModeImage(deviceInfo.getDeviceModel(), holder.mContext));
        holder.mNameTv.setText(deviceInfo.getName());
        holder.mTouchIv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The listener may be null, in which case touches are still consumed but nothing
                // is reported.
                if (mListener != null)
                    mListener.onItemTouchDrag(position);
                // Returning true consumes every touch event on the handle, so the listener is
                // called for down, move and up alike, each time with the position captured when
                // the row was bound.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mLayoutList != null?mLayoutList.size():0;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private Context mContext;
        private ImageView mIconIv, mTouchIv;
        private TextView mNameTv;

        public MyViewHolder(View itemView) {
            super(itemView);
            mContext = itemView.getContext();
            mIconIv = itemView.findViewById(R.id.device_display_order_icon_iv);
            mNameTv = itemView.findViewById(R.id.device_display_order_name_tv);
            mTouchIv = itemView.findViewById(R.id.device_display_order_touch_iv);
        }
    }

    public interface OnItemClickListener {
        void onItemTouchDrag(int position);
    }

    /**
     * Returns the adapter's own list, not a copy, so a reorder done by the caller is what later
     * binds read.
     */
    public List<RespLayoutInfo> getRespLayoutInfos() {
        return mLayoutList;
    }
}
