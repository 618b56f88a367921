/*
 * Shows camera events in a RecyclerView, followed by one loading footer row, and supports a
 * delete-selection mode. setEventDataList appends pages to mList and sets the footer to its end
 * state, and setLoadState changes the footer between pages. Each bound row builds its thumbnail,
 * read badge, device name, and either a clip start time with duration or a photo time from the
 * ItemEventInfo at its position. In edit mode a tap flips the item's deleteState between 0 and 1
 * and reports the whole list through EventPositionCall; outside edit mode it reports the tapped
 * item and its position.
 */
package com.xm.halo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.wang.avi.AVLoadingIndicatorView;
import com.xm.halo.R;
import com.xm.halo.entity.ItemEventInfo;
import com.xm.halo.utils.DBUtils;
import com.xm.halo.utils.DateUtlis;
import com.xm.halo.utils.cache.GlideUrlUtils;
import com.xm.halo.utils.cache.MMKVUtils;

import java.util.ArrayList;
import java.util.List;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

/**
 * 事件列表
 */
public class EventListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Footer states read by onBindViewHolder: LOADING shows the indicator, and the other two hide
     * it.
     */
    public final static int LOADING = 1;//正在加载
    public final static int LOADING_COMPLETE = 2;//加载完成
    public final static int LOADING_END = 3;

    /**
     * View type returned by getItemViewType only for the last position, getItemCount() - 1.
     */
    private final int TYPE_FOOTER = 2;  // Footer，底部

    private final int TYPE_ITEM = 1;  // Normal Item，正常的Item
    /**
     * 底部显示loading
     */
    private int loadState = LOADING_COMPLETE;

    private Context mContext;
    /**
     * Only ever appended to or cleared in this class, never replaced, so getItemCount always
     * counts it and the footer row is always present.
     */
    private ArrayList<ItemEventInfo> mList = new ArrayList<>();

    /**
     * 是否删除模式
     */
    private boolean edit;

    public EventListAdapter(Context context, EventPositionCall positionCall) {
        this.mContext = context;
        this.positionCall = positionCall;
    }

    /**
     * Holds the views of one event row; the badge is bound to the thumbnail container, so the
     * unread mark sits on it.
     */
    public class VerticalViewHolder extends RecyclerView.ViewHolder {
        Badge badge;
        TextView cameraName;
        ImageView icon;
        ImageView playIcon;
        TextView type;
        TextView fileTime;
        TextView totalTime;
        ImageView deleteIcon;
        TextView tvNum;

        public VerticalViewHolder(View itemView) {
            super(itemView);
            badge = new QBadgeView(mContext).bindTarget(itemView.findViewById(R.id.a_event_item_thump_rcr));
            cameraName = itemView.findViewById(R.id.a_event_item_camera_name);
            icon = itemView.findViewById(R.id.a_event_item_thump_icon);
            playIcon = itemView.findViewById(R.id.a_event_item_play_icon);
            type = itemView.findViewById(R.id.a_event_item_camera_type);
            fileTime = itemView.findViewById(R.id.a_event_item_file_time);
            totalTime = itemView.findViewById(R.id.a_event_item_file_total);
            deleteIcon = itemView.findViewById(R.id.a_event_item_delete_select);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_event_list_item, null);
            return new VerticalViewHolder(view);
        } else if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.event_item_footer, null);
            return new FootViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VerticalViewHolder) {
            VerticalViewHolder viewHolder = (VerticalViewHolder) holder;
            // Item rows take positions 0 to mList.size() - 1, so position indexes mList directly;
            // the footer is the row after them.
            ItemEventInfo itemEventInfo = mList.get(position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In edit mode a tap flips deleteState from 0 to 1 or from 1 to 0, and redraws
                    // just this row. It then passes the whole list, not only the selected items,
                    // to onSelectPosition.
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
            // The delete icon shows only in edit mode: deleteState 0 draws the empty circle and 1
            // draws the green check.
            if (edit) {
                viewHolder.deleteIcon.setVisibility(View.VISIBLE);
                //未选中
                if (itemEventInfo.getDeleteState() == 0) {
                    viewHolder.deleteIcon.setImageResource(R.drawable.oval_up);
                } else if (itemEventInfo.getDeleteState() == 1) {
                    //选中
                    viewHolder.deleteIcon.setImageResource(R.drawable.adapter_security_check_box_green);
                }
            } else {
                viewHolder.deleteIcon.setVisibility(View.GONE);
            }
            //加载图片
            if (itemEventInfo.getThumbUrl() != null) {
                // The thumbnail URL is wrapped in GlideUrlUtils, and a failed load falls back to
                // the default thumb; a null URL loads the default directly.
                Glide.with(mContext).load(new GlideUrlUtils(itemEventInfo.getThumbUrl())).error(R.drawable.device_home_thump).into(viewHolder.icon);
            } else {
                Glide.with(mContext).load(R.drawable.device_home_thump).into(viewHolder.icon);
            }

            //是否显示未读
            //判断是否需要全部设置为已读
            if (MMKVUtils.getNewEventNumInstant().getLong("all_read_time", 0) > itemEventInfo.getStartTime()) {
                viewHolder.badge.setBadgeNumber(0);
            } else if (MMKVUtils.getEventKVInstant().getBoolean(itemEventInfo.getEventId() + "", false)) {
                viewHolder.badge.setBadgeNumber(0);
            } else {
                viewHolder.badge.setBadgeNumber(-1);
            }
            viewHolder.cameraName.setText(DBUtils.getInstance().getDeviceInfo(itemEventInfo.getCameraSn()).getName());

            // A file name of at least six characters marks a video clip whose first six characters
            // are HHmmss, so "143005..." shows 14:30:05. Any other item is a photo, timed from
            // startTime and shown without play icon or duration.
            if (itemEventInfo.getFileName() != null && itemEventInfo.getFileName().length() >= 6) {
                String fileName = itemEventInfo.getFileName();
                String hour = fileName.substring(0, 2);
                String mimute = fileName.substring(2, 4);
                String second = fileName.substring(4, 6);
                viewHolder.fileTime.setText(hour + ":" + mimute + ":" + second);
                viewHolder.playIcon.setVisibility(View.VISIBLE);
                StringBuilder time = new StringBuilder();
                // The duration is taken in whole seconds and split into minutes and seconds, each
                // padded to two digits. endTime - startTime = 95000 ms gives 95 s, shown as
                // "01:35"; minutes above 99 print in full, so 6000 s gives "100:00".
                int round = (int) ((itemEventInfo.getEndTime() - itemEventInfo.getStartTime()) / 1000);
                int round1 = round / 60;
                int round2 = round % 60;
                if (round1 > 9) {
                    time.append(round1);
                } else {
                    time.append("0").append(round1);
                }
                time.append(":");
                if (round2 > 9) {
                    time.append(round2);
                } else {
                    time.append("0").append(round2);
                }
                viewHolder.totalTime.setVisibility(View.VISIBLE);
                viewHolder.totalTime.setText(time.toString());
                // The formatted duration is also stored on the item, so anything reading the list
                // later gets it too.
                itemEventInfo.setTotalTime(time.toString());
                viewHolder.type.setText(mContext.getString(R.string.event_video_clip));
            } else {
                viewHolder.fileTime.setText(DateUtlis.LongToString(itemEventInfo.getStartTime(), "HH:mm:ss"));
                viewHolder.totalTime.setVisibility(View.GONE);
                viewHolder.playIcon.setVisibility(View.GONE);
                viewHolder.type.setText(mContext.getString(R.string.event_photo));
            }
        } else if (holder instanceof FootViewHolder) {
            FootViewHolder footViewHolder = (FootViewHolder) holder;
            // The text is set empty in every state; the indicator stays visible only for LOADING.
            switch (loadState) {
                case LOADING: // 正在加载
                    footViewHolder.imageView.setVisibility(View.VISIBLE);
                    footViewHolder.textView.setVisibility(View.VISIBLE);
                    footViewHolder.textView.setText("");
                    break;
                case LOADING_COMPLETE:
                    footViewHolder.imageView.setVisibility(View.VISIBLE);
                    footViewHolder.textView.setVisibility(View.VISIBLE);
                    footViewHolder.textView.setText("");
                    footViewHolder.imageView.setVisibility(View.GONE);
                    break;
                case LOADING_END:
                    footViewHolder.textView.setText("");
                    footViewHolder.imageView.setVisibility(View.GONE);
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // One row more than the events, for the footer; an empty list still gives 1, the footer
        // alone.
        return mList == null ? 0 : mList.size() + 1;
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller show up in the
     * adapter.
     */
    public ArrayList<ItemEventInfo> getEventDataList() {
        return mList;
    }

    /**
     * 设置数据列表
     *
     * @param eventDataList 事件集合
     */
    public void setEventDataList(ArrayList<ItemEventInfo> eventDataList) {
        // position always ends up as mList.size(), so new items go after the existing ones: with
        // 10 items and 5 new, the new ones take indices 10 to 14.
        int position = 0;
        if (mList.size() > 0) {
            position = mList.size();
        }
        if (eventDataList != null && eventDataList.size() > 0) {
            mList.addAll(position, eventDataList);
        }
        // Fires on every call, even when nothing was added, and reports whether the whole list is
        // empty, not just this page; then the footer is set to LOADING_END.
        if (mList.size() == 0) {
            if (listener != null) {
                listener.empty(true);
            }
        } else {
            if (listener != null) {
                listener.empty(false);
            }
        }

        loadState = LOADING_END;
        notifyDataSetChanged();
    }

    /**
     * Clears the items but leaves loadState and the empty listener as they were; the footer row
     * remains.
     */
    public void cleanList() {
        mList.clear();
        notifyDataSetChanged();
    }

    /**
     * 区分底部和正常Item
     *
     * @param position 位置
     * @return 类型
     */
    @Override
    public int getItemViewType(int position) {
        // With 3 events getItemCount is 4, so position 3 is the footer and positions 0 to 2 are
        // items.
        if (position + 1 == getItemCount()) {
            return TYPE_FOOTER;
        } else {
            return TYPE_ITEM;
        }
    }

    /**
     * @param loadStateing 加载状态
     */
    public void setLoadState(int loadStateing) {
        this.loadState = loadStateing;
        notifyDataSetChanged();
    }

    EventListener listener;

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * 设置空的接口
     */
    public interface EventListener {
        void empty(boolean empty);
    }

    private EventPositionCall positionCall;

    /**
     * onPosition gets taps outside edit mode, and onSelectPosition gets the full list after each
     * selection change, so receivers pick out the items with deleteState 1 themselves.
     */
    public interface EventPositionCall {
        void onPosition(ItemEventInfo itemInfo, int position);

        void onSelectPosition(List<ItemEventInfo> select);
    }

    /**
     * 底部是否展示加载中View
     */
    private class FootViewHolder extends RecyclerView.ViewHolder {
        private AVLoadingIndicatorView imageView;
        private TextView textView;

        FootViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.event_item_footer_refresh);
            textView = itemView.findViewById(R.id.event_item_footer_load);
        }
    }

    /**
     * 设置是否是编辑状态
     *
     * @param edite true 编辑模式
     */
    public void setEdite(boolean edite) {
        // Leaving edit mode clears every selection, while entering it keeps existing deleteState
        // values; all rows are rebound so the delete icons appear or vanish.
        this.edit = edite;
        if (!edite) {
            for (ItemEventInfo item : mList) {
                if (item.getDeleteState() == 1) {
                    item.setDeleteState(0);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Sets every item's deleteState to 1 when isAll is true and to 0 otherwise, then reports the
     * full list and rebinds every row.
     */
    public void selectAll(boolean isAll) {
        if (isAll) {
            for (ItemEventInfo item : mList) {
                if (item.getDeleteState() == 0) {
                    item.setDeleteState(1);
                }
            }
        } else {
            for (ItemEventInfo item : mList) {
                if (item.getDeleteState() == 1) {
                    item.setDeleteState(0);
                }
            }
        }

        if (positionCall != null) {
            positionCall.onSelectPosition(mList);
        }
        notifyDataSetChanged();
    }
}
