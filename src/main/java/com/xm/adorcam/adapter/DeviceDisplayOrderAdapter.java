/*
 * Lists devices in the saved display order so the user can drag them into a new order. The
 * constructor loads the ordered layout entries from DBUtils once. Each bind looks up the device
 * for an entry's serial and shows its model icon and name. Touching a row's handle reports the
 * position to the listener. getRespLayoutInfos returns the same list the adapter reads, so the
 * caller can reorder it in place.
 */
package com.xm.adorcam.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.xm.adorcam.R;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.entity.resp.RespLayoutInfo;
import com.xm.adorcam.utils.CameraUtils;
import com.xm.adorcam.utils.DBUtils;

import java.util.List;

public class DeviceDisplayOrderAdapter extends RecyclerView.Adapter<DeviceDisplayOrderAdapter.MyViewHolder> {
    private OnItemClickListener mListener;
    private List<RespLayoutInfo> mLayoutList;

    public DeviceDisplayOrderAdapter(OnItemClickListener listener){
        mListener = listener;
        // The list is read only here, so later database changes need a new adapter; a null result
        // makes getItemCount report zero.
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
        // Icon, name and touch listener are cleared first, so a recycled row shows blank instead
        // of the previous device when the entry has no serial or its device is missing.
        holder.mIconIv.setImageDrawable(null);
        holder.mNameTv.setText("");
        holder.mTouchIv.setOnTouchListener(null);
        if(TextUtils.isEmpty(sn)){
            return;
        }
        DeviceInfo deviceInfo = DBUtils.getInstance().getDeviceInfo(sn);
        if(deviceInfo == null){
            return;
        }
        // The model image is resolved with the row's own context, which the holder keeps for this
        // call.
        holder.mIconIv.setImageResource(CameraUtils.getModeImage(deviceInfo.getDeviceModel(), holder.mContext));
        holder.mNameTv.setText(deviceInfo.getName());
        holder.mTouchIv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(mListener != null){
                    mListener.onItemTouchDrag(position);
                }
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mLayoutList != null ? mLayoutList.size() : 0 ;
    }

    class MyViewHolder extends RecyclerView.ViewHolder{
        private ImageView mIconIv;
        private TextView mNameTv;
        private ImageView mTouchIv;
        private Context mContext;
        public MyViewHolder(View view) {
            super(view);
            mContext = view.getContext();
            mIconIv = view.findViewById(R.id.device_display_order_icon_iv);
            mNameTv = view.findViewById(R.id.device_display_order_name_tv);
            mTouchIv = view.findViewById(R.id.device_display_order_touch_iv);
        }
    }

    /**
     * Its one callback is invoked from the handle's touch listener with the bound position.
     */
    public interface OnItemClickListener{
        void onItemTouchDrag(int position);
    }

    public List<RespLayoutInfo> getRespLayoutInfos(){
        return mLayoutList;
    }
}
