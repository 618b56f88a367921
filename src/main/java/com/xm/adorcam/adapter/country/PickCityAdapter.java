/*
 * Lists CityVo rows by name, with at most one header view placed before them. Every adapter
 * position is shifted by getHeaderCount (0 or 1) to reach the data index, both when binding and
 * when a click is reported, so listeners and getItem only ever see indexes into the data list.
 * setNewData copies the given list into the adapter's own list, while addHeaderView and
 * removeAllHeaderView swap the single header; each of these redraws the whole list.
 */
package com.xm.adorcam.adapter.country;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.xm.adorcam.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The country list of UserCountryActivity: an optional header row at adapter position 0, then one
 * row per CityVo. Click positions and getItem use the data index, without the header.
 */
public class PickCityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 1;
    private static final int TYPE_ITEM = 2;

    /**
     * Owned by the adapter: setNewData copies into it, so later changes to the caller's list are
     * not shown until the next setNewData.
     */
    private final List<CityVo> data = new ArrayList<>();
    private View headerView;
    /**
     * Null means clicks are ignored.
     */
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(PickCityAdapter adapter, View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public CityVo getItem(int position) {
        return data.get(position);
    }

    /**
     * A null list leaves no rows but the header.
     */
    public void setNewData(List<CityVo> list) {
        data.clear();
        if (list != null) {
            data.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Only one header is held; a second call replaces the first.
     */
    public void addHeaderView(View view) {
        headerView = view;
        notifyDataSetChanged();
    }

    public void removeAllHeaderView() {
        headerView = null;
        notifyDataSetChanged();
    }

    private int getHeaderCount() {
        return headerView == null ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return data.size() + getHeaderCount();
    }

    @Override
    public int getItemViewType(int position) {
        // With a header, position 0 is TYPE_HEADER and every other position TYPE_ITEM; without
        // one, getHeaderCount is 0 and no position is a header.
        return position < getHeaderCount() ? TYPE_HEADER : TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // The header view is kept across data changes, so each holder wraps it in its own
            // container and takes it over in onBindViewHolder.
            FrameLayout container = new FrameLayout(parent.getContext());
            container.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(container) {
            };
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_pick_city, parent, false);
        return new CityViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_HEADER) {
            FrameLayout container = (FrameLayout) holder.itemView;
            // A view can have only one parent, and addView throws IllegalStateException otherwise,
            // so the header is first detached from any container that held it, such as an older
            // holder's after notifyDataSetChanged.
            if (headerView.getParent() != container) {
                if (headerView.getParent() != null) {
                    ((ViewGroup) headerView.getParent()).removeView(headerView);
                }
                container.removeAllViews();
                container.addView(headerView);
            }
            return;
        }
        final CityViewHolder cityHolder = (CityViewHolder) holder;
        // With a header, adapter position 3 shows data.get(2); without one, data.get(3).
        cityHolder.name.setText(data.get(position - getHeaderCount()).getCityName());
        cityHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time rather than captured at bind, so it stays right after rows
                // move; while the holder is being removed getAdapterPosition returns -1, which the
                // bounds check drops. With a header, a tap on adapter position 1 reports index 0.
                int index = cityHolder.getAdapterPosition() - getHeaderCount();
                if (onItemClickListener != null && index >= 0 && index < data.size()) {
                    onItemClickListener.onItemClick(PickCityAdapter.this, v, index);
                }
            }
        });
    }

    static class CityViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        CityViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_city_name);
        }
    }
}
