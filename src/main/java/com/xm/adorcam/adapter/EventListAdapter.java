/*
 * Shows recorded camera events as rows with a thumbnail, camera name and start time, plus a
 * duration for video clips. Pages of events are appended through setEventDataList, which also
 * tells EventListener whether the list is empty. Edit mode turns rows into check items:
 * deleteState 1 marks a selected row and 0 an unselected one. Each change is passed to
 * EventPositionCall as the whole list, which the caller filters. Outside edit mode, a tap reports
 * the event and its position instead.
 */
package com.xm.adorcam.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.xm.adorcam.R;
import com.xm.adorcam.entity.ItemEventInfo;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.DBUtils;
import com.xm.adorcam.utils.DateUtlis;
import com.xm.adorcam.utils.cache.GlideUrlUtils;
import com.xm.adorcam.utils.cache.MMKVUtils;

import java.util.ArrayList;
import java.util.List;

public class EventListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int LOADING = 1;
    public static final int LOADING_COMPLETE = 2;
    public static final int LOADING_END = 3;
    private final int TYPE_FOOTER = 2;
    private final int TYPE_ITEM = 1;
    private Context mContext;
    private int loadState = LOADING_COMPLETE;
    private boolean edit;
    /**
     * Owned by the adapter and appended to by setEventDataList; getEventDataList hands out this
     * same instance.
     */
    private ArrayList<ItemEventInfo> mList = new ArrayList<>();

    public EventListAdapter(Context context, EventPositionCall positionCall) {
        this.mContext = context;
        this.positionCall = positionCall;
    }

    public void cleanList() {
        mList.clear();
        notifyDataSetChanged();
    }

    /**
     * Leaving edit mode clears every selection, so the next edit session starts with nothing
     * checked.
     */
    public void setEdite(boolean edite) {
        this.edit = edite;
        if (!edite) {
            for (ItemEventInfo info : mList) {
                if (info.getDeleteState() == 1) {
                    info.setDeleteState(0);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Select-all skips events with share level 3, which are drawn with a different box.
     * Deselecting clears every selected row. In both cases the callback gets the full list after
     * the change.
     */
    public void selectAll(boolean select) {

        if (select) {
            for (ItemEventInfo info : mList) {
                if (info.getDeleteState() == 0 && info.getShareLevel() != 3) {
                    info.setDeleteState(1);
                }
            }
        } else {
            for (ItemEventInfo info : mList) {
                if (info.getDeleteState() == 1) {
                    info.setDeleteState(0);
                }
            }
        }
        if (positionCall != null) {
            positionCall.onSelectPosition(mList);
        }
        notifyDataSetChanged();
    }

    public ArrayList<ItemEventInfo> getEventDataList() {
        return mList;
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {

        // onCreateViewHolder only ever builds VerticalViewHolder, so this cast holds for every
        // row.
        final VerticalViewHolder verticalViewHolder = (VerticalViewHolder) holder;
        final ItemEventInfo itemEventInfo = mList.get(position);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode a tap flips deleteState between 0 and 1, redraws just this row and
                // passes the whole list to the callback.
                if (edit) {
                    if (itemEventInfo.getDeleteState() == 0) {
                        itemEventInfo.setDeleteState(1);
                    } else {
                        itemEventInfo.setDeleteState(0);
                    }
                    notifyItemChanged(position);
                    if (positionCall != null) {
                        positionCall.onSelectPosition(mList);
                    }
                } else {
                    if (positionCall != null) {
                        positionCall.onPosition(itemEventInfo, position);
                    }
                }
            }
        });

        if (edit) {
            verticalViewHolder.deleteIcon.setVisibility(View.VISIBLE);
            if (itemEventInfo.getShareLevel() == 3) {
                verticalViewHolder.deleteIcon.setImageResource(R.drawable.adapter_security_check_box_up);
            } else if (itemEventInfo.getDeleteState() == 0) {
                verticalViewHolder.deleteIcon.setImageResource(R.drawable.oval_up);
            } else if (itemEventInfo.getDeleteState() == 1) {
                verticalViewHolder.deleteIcon.setImageResource(R.drawable.adapter_security_check_box_green);
            }
        } else {
            verticalViewHolder.deleteIcon.setVisibility(View.GONE);
        }

        // A remote thumbnail is loaded through GlideUrlUtils and falls back to the default image
        // on error. An event with no URL shows the default image directly.
        if (itemEventInfo.getThumbUrl() != null) {
            Glide.with(mContext)
                    .load(new GlideUrlUtils(itemEventInfo.getThumbUrl()))
                    .error(R.drawable.device_home_thump)
                    .into(verticalViewHolder.icon);
        } else {
            Glide.with(mContext).load(R.drawable.device_home_thump).into(verticalViewHolder.icon);
        }
        if ((MMKVUtils.getNewEventNumInstant().getLong("all_read_time", 0) > itemEventInfo.getStartTime()) ||
                MMKVUtils.getEventKVInstant().getBoolean("" + itemEventInfo.getEventId(), false)) {
        }
        // The camera name comes from the stored device record for this event's camera serial.
        verticalViewHolder.cameraName.setText(DBUtils.getInstance().getDeviceInfo(itemEventInfo.getCameraSn()).getName());
        AppLog.log("itemEventInfo = " + itemEventInfo);
        // No file name, or one shorter than six characters, marks a photo. Its time comes from the
        // start timestamp, and the play icon and duration are hidden.
        if (itemEventInfo.getFileName() == null || itemEventInfo.getFileName().length() < 6) {
            verticalViewHolder.fileTime.setText(DateUtlis.LongToString(itemEventInfo.getStartTime(), "HH:mm:ss"));
            verticalViewHolder.type.setText(mContext.getString(R.string.event_photo));
            verticalViewHolder.totalTime.setVisibility(View.GONE);
            verticalViewHolder.playIcon.setVisibility(View.GONE);
        } else {
            // The first six characters of the file name are read as hours, minutes and seconds;
            // for example, "143025" is shown as "14:30:25".
            String start = "" + itemEventInfo.getFileName().substring(0, 2) + ":" + itemEventInfo.getFileName().substring(2, 4) + ":" + itemEventInfo.getFileName().substring(4, 6);
            verticalViewHolder.fileTime.setText(start);
            verticalViewHolder.playIcon.setVisibility(View.VISIBLE);
            verticalViewHolder.totalTime.setVisibility(View.VISIBLE);
            String s = getFormatTime(itemEventInfo.getStartTime(), itemEventInfo.getEndTime());
            verticalViewHolder.totalTime.setText(s);
            // The formatted duration is also written onto the event object, so anyone holding the
            // list sees it.
            itemEventInfo.setTotalTime(s);
            verticalViewHolder.type.setText(mContext.getString(R.string.event_video_clip));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(mContext).inflate(R.layout.adapter_event_list_item, parent, false);
        return new VerticalViewHolder(v);

    }

    /**
     * Appends the new events after the existing ones. A null or empty page adds nothing, but it
     * still reports the empty state, sets LOADING_END and redraws.
     */
    public void setEventDataList(ArrayList<ItemEventInfo> eventDataList) {

        int location = 0;
        if (mList.size() > 0) {
            location = mList.size();
        }
        if (eventDataList != null && eventDataList.size() > 0) {
            this.mList.addAll(location, eventDataList);
        }

        if (mList.size() == 0) {
            if (listener != null) listener.empty(true);
        } else {
            if (listener != null) listener.empty(false);
        }
        loadState = LOADING_END;
        notifyDataSetChanged();
    }

    /**
     * Used after entries have been removed from the list returned by getEventDataList. It reports
     * an empty list to the listener and redraws; a non-empty list is only redrawn.
     */
    public void refreshRemoveData() {
        if (mList.size() == 0) {
            if (listener != null) listener.empty(true);
        }
        notifyDataSetChanged();
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    EventListener listener;

    /**
     * Stores one of LOADING, LOADING_COMPLETE or LOADING_END and redraws the list.
     */
    public void setLoadState(int loadState) {
        this.loadState = loadState;
        notifyDataSetChanged();
    }

    public class VerticalViewHolder extends RecyclerView.ViewHolder {

        TextView cameraName;
        ImageView icon;
        ImageView playIcon;
        TextView type;

        TextView fileTime;
        TextView totalTime;
        ImageView deleteIcon;
        TextView tvNum;

        public VerticalViewHolder(View v) {

            super(v);
            cameraName = v.findViewById(R.id.a_event_item_camera_name);
            icon = v.findViewById(R.id.a_event_item_thump_icon);
            playIcon = v.findViewById(R.id.a_event_item_play_icon);
            type = v.findViewById(R.id.a_event_item_camera_type);
            fileTime = v.findViewById(R.id.a_event_item_file_time);
            totalTime = v.findViewById(R.id.a_event_item_file_total);

            deleteIcon = v.findViewById(R.id.a_event_item_delete_select);
        }
    }


    public interface EventPositionCall {
        void onPosition(ItemEventInfo info, int position);

        void onSelectPosition(List<ItemEventInfo> list);

    }

    public interface EventListener {
        void empty(boolean empty);
    }

    private EventPositionCall positionCall;

    /**
     * Formats the span between two millisecond timestamps as minutes and seconds, each padded to
     * two digits. For example, start 0 and end 75000 give 75 seconds, shown as "01:15". Minutes
     * are not carried into hours, so 125 minutes gives "125:00".
     */
    private String getFormatTime(long start, long end) {

        StringBuilder sb = new StringBuilder();
        // Integer division by 1000 drops any fraction of a second before the value is split into
        // minutes and seconds.
        final int totalSeconds = (int) ((end - start) / 1000);
        int minutes = totalSeconds / 60;
        final int seconds = totalSeconds % 60;

        if (minutes > 9) {
            sb.append(minutes);
        } else {
            sb.append("0").append(minutes);
        }
        sb.append(":");
        if (seconds > 9) {
            sb.append(seconds);
        } else {
            sb.append("0").append(seconds);
        }
        return sb.toString();
    }

}
