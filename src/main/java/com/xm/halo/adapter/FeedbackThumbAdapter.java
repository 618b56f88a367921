/*
 * Backs a grid of chosen feedback images, with an add tile after them while fewer than four are
 * chosen. setList swaps in the caller's list and rebinds. getCount and getView use the list size
 * to decide whether a cell shows an image with a delete button or the add tile. Taps go to
 * ThumbListener as onThumb, or as onDeleteThumb with the cell position.
 */
package com.xm.halo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.xm.halo.R;

import java.util.List;

public class FeedbackThumbAdapter extends BaseAdapter {

    private List<ThumbInfo> list;

    private int selectPosition = -1;

    private Context mContext;

    public FeedbackThumbAdapter(Context context) {
        // Keeps the application context, so the adapter holds no reference to the calling screen.
        this.mContext = context.getApplicationContext();
    }


    public void setList(List<ThumbInfo> list) {
        this.list = list;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        // A null or empty list gives one cell, the add tile. Fewer than four images add the tile
        // after them, so 2 images give 3 cells with the tile at position 2; four or more give no
        // tile.
        if (list == null || list.size() == 0) {
            return 1;
        }
        if (list.size() < 4) {
            return list.size() + 1;
        }
        return list.size();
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
        ViewHolder viewHolder;
        // Cells are reused: the holder is stored as the tag when a cell is first inflated and read
        // back on later binds.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_feedback_thumb, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.itemImg = (ImageView) convertView.findViewById(R.id.feedback_thumb_image);
            viewHolder.itemDelete = (ImageView) convertView.findViewById(R.id.feedback_thumb_delete);
            viewHolder.itemAdd = (ImageView) convertView.findViewById(R.id.feedback_thumb_add);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        if (list == null || list.size() == 0) {
            viewHolder.itemDelete.setVisibility(View.GONE);
            viewHolder.itemImg.setVisibility(View.GONE);
            viewHolder.itemAdd.setVisibility(View.VISIBLE);
        } else {
            // A position past the last image is the add tile, unless exactly four images are
            // shown.
            if (position >= list.size() && list.size() != 4) {
                viewHolder.itemDelete.setVisibility(View.GONE);
                viewHolder.itemImg.setVisibility(View.GONE);
                viewHolder.itemAdd.setVisibility(View.VISIBLE);
            } else {
                viewHolder.itemDelete.setVisibility(View.VISIBLE);
                viewHolder.itemImg.setVisibility(View.VISIBLE);
                viewHolder.itemAdd.setVisibility(View.GONE);
                // Loads from the local path with memory and disk caching turned off, so each bind
                // reads the file again.
                Glide.with(mContext).load("file://" + list.get(position).getPath()).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(viewHolder.itemImg);
            }
        }

        // Listeners are set on every bind because a reused cell may come from another position.
        // The delete callback gets this cell's position, which is also the image's index in the
        // list.
        viewHolder.itemAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (thumbListener != null) {
                    thumbListener.onThumb();
                }
            }
        });

        viewHolder.itemDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (thumbListener != null) {
                    thumbListener.onDeleteThumb(position);
                }
            }
        });


        return convertView;
    }

    ThumbListener thumbListener;

    public void setThumbListener(ThumbListener listener) {
        this.thumbListener = listener;
    }


    public void setSelectPosition(int position) {
        selectPosition = position;
        notifyDataSetChanged();
    }

    public static class ThumbInfo {
        private String path;
        private int index;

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

    public interface ThumbListener {
        void onThumb();

        void onDeleteThumb(int position);
    }

    class ViewHolder {
        ImageView itemImg;
        ImageView itemDelete;
        ImageView itemAdd;
    }
}
