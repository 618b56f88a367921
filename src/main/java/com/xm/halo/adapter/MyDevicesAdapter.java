/*
 * Lists devices as RecyclerView rows, one row per DeviceInfo in the caller's list. A device of
 * type 2 gets a model image and hides its divider. A device of type 1 with sub-items gets one
 * nested, inflated row per item, added inside its own row. Clicks on the whole row or on a nested
 * row go to a single AdapterMyDevicesCall, with a flag that tells the two apart. That callback is
 * read when the click happens, so it can be set after binding.
 */
package com.xm.halo.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.xm.halo.R;
import com.xm.halo.entity.DeviceInfo;
import com.xm.halo.utils.CameraUtils;

import java.util.ArrayList;
import java.util.List;

public class MyDevicesAdapter extends RecyclerView.Adapter<MyDevicesAdapter.DeviceViewHolder> {
    private List<DeviceInfo> mList = new ArrayList<>();
    private Context mContext;
    AdapterMyDevicesCall call;
    /**
     * The adapter keeps the caller's list object, not a copy, so later edits to that list appear
     * after a notify call. A null list is treated as empty by getItemCount.
     */
    public MyDevicesAdapter(Context context, List<DeviceInfo> devices) {
        this.mList.clear();
        this.mContext = context;
        mList = devices;
    }

    public void setAdapterMyDevicesCall(AdapterMyDevicesCall call) {
        this.call = call;
    }

    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_my_devices_gateway, parent, false);
        DeviceViewHolder deviceViewHolder = new DeviceViewHolder(view,parent);
        return deviceViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
        DeviceInfo deviceInfo = mList.get(position);
        // For type 2, a result of 0 from CameraUtils.getModeImage means no image matched the
        // model, and the fixed drawable is used instead.
        if (deviceInfo.getDeviceType() == 2){
            int imgId = CameraUtils.getModeImage(deviceInfo.getDeviceModel(),mContext);
            if(imgId != 0){
                holder.icon.setImageResource(imgId);
            }else {
                holder.icon.setImageResource(R.drawable.icon_model_dan);
            }
            holder.line.setVisibility(View.GONE);
        } else {
            // Other device types get back the drawable captured when the holder was built, because
            // a recycled holder may still show a model image.
            holder.icon.setImageDrawable(holder.defaultIcon);
            holder.line.setVisibility(View.VISIBLE);
        }
        // Nested rows are cleared on every bind, since a recycled holder keeps the rows of the
        // device it showed before. Only a type 1 device with at least one item gets new ones.
        holder.linearLayout.removeAllViews();
        if (deviceInfo.getDeviceItems() != null && deviceInfo.getDeviceItems().size() > 0 && deviceInfo.getDeviceType() == 1){
            holder.linearLayout.removeAllViews();
            for (DeviceInfo cameraItem : deviceInfo.getDeviceItems()){
                // Inflated against the RecyclerView parent for layout parameters but not attached
                // to it; the view is added to the row's LinearLayout below.
                View cameraView = LayoutInflater.from(mContext).inflate(R.layout.adapter_my_devices_camera, holder.viewGroup,false);
                TextView cameraName = cameraView.findViewById(R.id.a_my_devices_camera_name);
                TextView cameraSN = cameraView.findViewById(R.id.a_my_devices_camera_sn);
                cameraName.setText(cameraItem.getName());
                cameraView.findViewById(R.id.a_my_devices_camera_rl).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A nested row reports the sub-item with true; the whole row reports the
                        // device itself with false.
                        if (call != null)
                            call.onCall(cameraItem,true);
                    }
                });
                holder.linearLayout.addView(cameraView);
            }
        }
        holder.cameraName.setText(deviceInfo.getName());
        holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (call != null)
                    call.onCall(deviceInfo,false);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    /**
     * Holds the row's views together with the RecyclerView that created it, which serves as the
     * inflation parent for nested rows. It also holds the icon drawable from the layout, used as
     * the default icon.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder{
        private LinearLayout linearLayout;
        private ImageView icon,line;
        private TextView cameraName,shareName;
        private RelativeLayout relativeLayout;
        private ViewGroup viewGroup;
        private Drawable defaultIcon;
        public DeviceViewHolder(@NonNull View itemView, @NonNull ViewGroup viewGroup) {
            super(itemView);
            this.viewGroup=viewGroup;
            linearLayout = itemView.findViewById(R.id.a_my_devices_gateway_ll);
            icon = itemView.findViewById(R.id.a_my_devices_gateway_icon);
            defaultIcon = icon.getDrawable();
            cameraName = itemView.findViewById(R.id.a_my_devices_gateway_name);
            shareName = itemView.findViewById(R.id.a_my_devices_gateway_share);
            relativeLayout = itemView.findViewById(R.id.a_my_devices_gateway_rl);
            line = itemView.findViewById(R.id.a_my_devices_gateway_line);
        }
    }

    /**
     * Receives the tapped DeviceInfo. isCameraItem is true only when a nested sub-item row was
     * tapped.
     */
    public interface AdapterMyDevicesCall{
        void onCall(DeviceInfo deviceInfo,boolean isCameraItem);
    }
}
