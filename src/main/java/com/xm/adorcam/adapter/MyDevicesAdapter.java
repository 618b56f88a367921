/*
 * Binds a list of devices into cards, each showing an icon and a name. A type 1 device also gets
 * one nested row for each of its child devices. Taps are reported through AdapterMyDevicesCall,
 * with true when a child row was tapped and false when the card itself was tapped. The adapter
 * keeps the list passed to its constructor rather than a copy.
 */
package com.xm.adorcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.xm.adorcam.R;
import com.xm.adorcam.entity.DeviceInfo;
import com.xm.adorcam.utils.CameraUtils;

import java.util.ArrayList;
import java.util.List;

public class MyDevicesAdapter extends RecyclerView.Adapter<MyDevicesAdapter.DeviceViewHolder> {
    private Context mContext;
    private List<DeviceInfo> mList = new ArrayList<>();
    /**
     * Optional; when it is null, taps on cards and child rows do nothing.
     */
    AdapterMyDevicesCall call;

    public void setAdapterMyDevicesCall(AdapterMyDevicesCall call) {
        this.call = call;
    }

    public MyDevicesAdapter(Context context, List<DeviceInfo> list) {
        mList.clear();
        mContext = context;
        mList = list;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_my_devices_gateway, parent, false);
        return new DeviceViewHolder(view, parent);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        DeviceInfo deviceInfo = mList.get(position);
        // A type 2 device uses a model-specific icon from CameraUtils and falls back to a default
        // when that returns 0; its separator line is hidden. Every other type gets the gateway
        // icon and a visible line.
        if (deviceInfo.getDeviceType() == 2) {
            int resId = CameraUtils.getModeImage(deviceInfo.getDeviceModel(), mContext);
            if (resId != 0) {
                holder.icon.setImageResource(resId);
            } else {
                holder.icon.setImageResource(R.drawable.icon_model_dan);
            }
            holder.line.setVisibility(View.GONE);
        } else {
            holder.icon.setImageResource(R.drawable.icon_model_gateway);
            holder.line.setVisibility(View.VISIBLE);
        }
        // The holder is reused across positions, so child rows from an earlier bind are removed
        // first; without this they would pile up.
        holder.linearLayout.removeAllViews();
        // Child rows are added only for a type 1 device with at least one child device.
        if (deviceInfo.getDeviceItems() != null && deviceInfo.getDeviceItems().size() > 0 && deviceInfo.getDeviceType() == 1) {
            for (DeviceInfo cameraItem : deviceInfo.getDeviceItems()) {
                // The RecyclerView parent is passed only for layout parameters (attachToRoot is
                // false); the row is then added to the card's own container.
                View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_my_devices_camera, holder.viewGroup, false);
                TextView name = view.findViewById(R.id.a_my_devices_camera_name);
                TextView sn = view.findViewById(R.id.a_my_devices_camera_sn);
                name.setText(cameraItem.getName());
                view.findViewById(R.id.a_my_devices_camera_rl).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (call != null) {
                            // The lambda captures this child device, so the callback receives the
                            // child and not the card's device.
                            call.onCall(cameraItem, true);
                        }
                    }
                });
                holder.linearLayout.addView(view);
            }
        }
        holder.cameraName.setText(deviceInfo.getName());
        holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (call != null) {
                    call.onCall(deviceInfo, false);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than throwing.
        return mList == null ? 0 : mList.size();
    }

    /**
     * Receives the tapped device and whether it came from a child row.
     */
    public interface AdapterMyDevicesCall {
        void onCall(DeviceInfo deviceInfo, boolean isCamera);
    }

    /**
     * Keeps the parent ViewGroup so onBindViewHolder can inflate child rows against it.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        private ViewGroup viewGroup;
        private LinearLayout linearLayout;
        private ImageView icon;
        private TextView cameraName;
        private TextView shareName;
        private RelativeLayout relativeLayout;
        private ImageView line;

        public DeviceViewHolder(View itemView, ViewGroup viewGroup) {
            super(itemView);
            this.viewGroup = viewGroup;
            this.linearLayout = itemView.findViewById(R.id.a_my_devices_gateway_ll);
            this.icon = itemView.findViewById(R.id.a_my_devices_gateway_icon);
            this.cameraName = itemView.findViewById(R.id.a_my_devices_gateway_name);
            this.shareName = itemView.findViewById(R.id.a_my_devices_gateway_share);
            this.relativeLayout = itemView.findViewById(R.id.a_my_devices_gateway_rl);
            this.line = itemView.findViewById(R.id.a_my_devices_gateway_line);
        }
    }
}
