/*
 * Shows a grid of event devices by camera name, each cell with a close icon. Tapping close
 * notifies the DeleteListener, then removes that device from the list and redraws every cell. The
 * list passed to the constructor is kept by reference, so removals show up in the caller's list
 * and through getEventDeviceList.
 */
package com.xm.adorcam.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.xm.adorcam.R;
import com.xm.adorcam.entity.EventDevice;

import java.util.List;

public class EventGridAdapter extends RecyclerView.Adapter<EventGridAdapter.ViewHolder> {

    DeleteListener listener;
    private List<EventDevice> eventDeviceList;
    List<String> list;

    public EventGridAdapter(List<EventDevice> list) {
        this.eventDeviceList = list;
    }

    /**
     * Returns the live list, including any removals made by close taps.
     */
    public List<EventDevice> getEventDeviceList() {
        return eventDeviceList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_grid_event_sn, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        final EventDevice eventDevice = eventDeviceList.get(position);
        holder.cameraName.setText(eventDevice.getCameraName());
        holder.close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before the removal, so it still sees the device in the list.
                // With no listener set, the device is only dropped from the list and the grid.
                if (listener != null) {
                    listener.deleteEventDevice(eventDevice);
                }
                eventDeviceList.remove(position);
                // A full refresh rebinds every cell, so after a removal each click handler
                // captures its new position.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return eventDeviceList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView close;
        private TextView cameraName;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            close = itemView.findViewById(R.id.event_grid_close_iv);
            cameraName = itemView.findViewById(R.id.event_grid_sn_tv);
        }
    }

    public void setDeleteListener(DeleteListener listener) {
        this.listener = listener;
    }

    public interface DeleteListener {

        void deleteEventDevice(EventDevice item);
    }
}
