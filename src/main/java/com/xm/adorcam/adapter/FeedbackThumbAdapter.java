/*
 * Shows picked feedback images as grid cells, plus a trailing add cell while fewer than four
 * images are shown. The caller supplies the images through setList and handles the add tap
 * (onThumb) and delete taps (onDeleteThumb with the cell position) through ThumbListener. The
 * adapter never changes the list itself, so the caller updates it and calls setList again to
 * redraw.
 */
package com.xm.adorcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.xm.adorcam.R;

import java.util.List;

public class FeedbackThumbAdapter extends BaseAdapter {

    private Context mContext;
    private List<ThumbInfo> list;
    private int selectPosition = -1;
    ThumbListener thumbListener;

    public FeedbackThumbAdapter(Context context) {
        // Only the application context is kept, so the adapter holds no reference to the calling
        // screen's context.
        this.mContext = context.getApplicationContext();
    }

    public void setList(List<ThumbInfo> list) {
        // Kept by reference, not copied, so later changes the caller makes appear on the next
        // redraw.
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (list == null || list.size() == 0) {
            return 1;
        } else if (list.size() < 4) {
            return list.size() + 1;
        } else {
            return list.size();
        }
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_feedback_thumb, parent, false);
            holder = new ViewHolder();
            holder.itemImg = convertView.findViewById(R.id.feedback_thumb_image);
            holder.itemDelete = convertView.findViewById(R.id.feedback_thumb_delete);
            holder.itemAdd = convertView.findViewById(R.id.feedback_thumb_add);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Positions inside the list are image cells. The one position past the end, present only
        // below four images, is the add cell.
        if (list == null || list.size() == 0) {
            holder.itemDelete.setVisibility(View.GONE);
            holder.itemImg.setVisibility(View.GONE);
            holder.itemAdd.setVisibility(View.VISIBLE);
        } else if ((position < list.size() || list.size() == 4)) {
            holder.itemDelete.setVisibility(View.VISIBLE);
            holder.itemImg.setVisibility(View.VISIBLE);
            holder.itemAdd.setVisibility(View.GONE);
            // Images load from the local path with memory and disk caching both turned off, so
            // every bind reads the file again.
            Glide.with(mContext)
                    .load("file://" + list.get(position).getPath())
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE).into(holder.itemImg);
        } else {
            holder.itemDelete.setVisibility(View.GONE);
            holder.itemImg.setVisibility(View.GONE);
            holder.itemAdd.setVisibility(View.VISIBLE);
        }
        holder.itemAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (thumbListener != null) {
                    thumbListener.onThumb();
                }
            }
        });
        holder.itemDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (thumbListener != null) {
                    // Sends the cell position, which equals the list index because image cells
                    // come before the add cell.
                    thumbListener.onDeleteThumb(position);
                }
            }
        });
        return convertView;
    }

    class ViewHolder {
        ImageView itemImg;
        ImageView itemDelete;
        ImageView itemAdd;
    }

    public void setThumbListener(ThumbListener thumbListener) {
        this.thumbListener = thumbListener;
    }

    public void setSelectPosition(int selectPosition) {
        this.selectPosition = selectPosition;
        notifyDataSetChanged();
    }

    public interface ThumbListener {

        void onThumb();

        void onDeleteThumb(int position);
    }

    /**
     * One picked image: its local file path and an index stored with it.
     */
    public static class ThumbInfo {

        private int index;
        private String path;

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }
    }
}
