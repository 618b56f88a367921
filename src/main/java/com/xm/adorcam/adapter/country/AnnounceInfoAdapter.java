/*
 * Shows announcements as rows of title and message text. A tap on a row whose type is 2 starts
 * WebViewActivity with the announcement's URL and title as the "url" and "title" extras.
 * setDataList keeps the list reference it is given rather than a copy and redraws every row, so
 * the caller's list and this adapter share one object. A null list is shown as empty.
 */
package com.xm.adorcam.adapter.country;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.xm.adorcam.R;
import com.xm.adorcam.activity.user.WebViewActivity;
import com.xm.adorcam.entity.resp.AnnounceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The announcements of the message centre: title and text. Tapping one of type 2 opens its
 * announce_url in the web view.
 */
public class AnnounceInfoAdapter extends RecyclerView.Adapter<AnnounceInfoAdapter.ViewHolder> {
    /**
     * Starts empty so getItemCount is 0 before any data arrives; setDataList may set it to null,
     * which getItemCount and getMessageInfo both treat as empty.
     */
    private List<AnnounceInfo> mList = new ArrayList<>();
    private final Context mContext;

    public AnnounceInfoAdapter(Context context) {
        this.mContext = context;
    }

    public void setDataList(List<AnnounceInfo> list) {
        mList = list;
        notifyDataSetChanged();
    }

    /**
     * Null when the list is empty.
     */
    public AnnounceInfo getMessageInfo(int position) {
        if (mList == null || mList.size() == 0) {
            return null;
        }
        // A position outside 0 to size-1 on a non-empty list still throws
        // IndexOutOfBoundsException from List.get.
        return mList.get(position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_announce_info, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The listener captures this final item and is replaced on every bind, so a recycled
        // holder never opens the URL of the row it showed before.
        final AnnounceInfo info = mList.get(position);
        holder.titleTv.setText(info.getTitle());
        holder.messageTv.setText(info.getMessage());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows of any other type stay clickable but do nothing.
                if (info.getAnnounce_type() == 2) {
                    Intent intent = new Intent(mContext, WebViewActivity.class);
                    intent.putExtra("url", info.getAnnounce_url());
                    intent.putExtra("title", info.getTitle());
                    mContext.startActivity(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView titleTv;
        TextView messageTv;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            titleTv = itemView.findViewById(R.id.adapter_announce_title);
            messageTv = itemView.findViewById(R.id.adapter_announce_message);
        }
    }
}
