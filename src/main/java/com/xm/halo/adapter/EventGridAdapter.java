/*
 * A RecyclerView adapter showing chosen event devices as name tiles with a close button. It works
 * on the list passed to the constructor rather than a copy, so removals are visible to the caller
 * and through getEventDeviceList. Closing a tile first notifies the optional DeleteListener with
 * the device, then removes it from the list and redraws every tile.
 */
package com.xm.halo.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.xm.halo.R;
import com.xm.halo.entity.EventDevice;

import java.util.List;

public class EventGridAdapter extends RecyclerView.Adapter<EventGridAdapter.ViewHolder> {
    /**
     * The same list object the caller passed in.
     */
    private List<EventDevice> eventDeviceList;
    List<String> list;
    public EventGridAdapter(List<EventDevice> notificationCameraList) {
        this.eventDeviceList = notificationCameraList;
    }

    public List<EventDevice> getEventDeviceList() {
        return eventDeviceList;
    }

    DeleteListener listener;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_grid_event_sn, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        EventDevice eventDevice = eventDeviceList.get(position);
        holder.cameraName.setText(eventDevice.getCameraName());
        holder.close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional, and the removal happens whether or not one is set.
                if (listener != null) {
                    listener.deleteEventDevice(eventDevice);
                }
                // Removes by the position captured at bind; the full redraw rebinds every tile so
                // the captured positions match the list again.
                eventDeviceList.remove(position);
                notifyDataSetChanged();

            }
        });
    }

    @Override
    public int getItemCount() {
        return eventDeviceList.size();
    }

    /**
     * Can be set or replaced at any time; a null listener only skips the notification.
     */
    public void setDeleteListener(DeleteListener listener) {
        this.listener = listener;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView close;
        private TextView cameraName;


        public ViewHolder(View view) {
            super(view);
             close = view.findViewById(R.id.event_grid_close_iv);
             cameraName = view.findViewById(R.id.event_grid_sn_tv);
        }
    }

    public interface DeleteListener {
        void deleteEventDevice(EventDevice eventDevice);
    }
}
