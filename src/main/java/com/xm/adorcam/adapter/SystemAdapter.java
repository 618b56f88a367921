/*
 * Lists system messages, choosing the title and body text from each message's status code and
 * showing its time. setDataList swaps in a whole new list and redraws everything, and
 * getMessageInfo lets callers read the item at a position.
 */
package com.xm.adorcam.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.xm.adorcam.R;
import com.xm.adorcam.entity.resp.MessageInfo;
import com.xm.adorcam.utils.DateUtlis;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class SystemAdapter extends RecyclerView.Adapter<SystemAdapter.ViewHolder> {

    /**
     * Starts empty. setDataList may replace it with null, which getItemCount and getMessageInfo
     * treat as empty.
     */
    List<MessageInfo> mList = new ArrayList<>();
    private  Context mContext;

    public SystemAdapter(Context context) {
        this.mContext = context;
    }

    public void setDataList(List<MessageInfo> list) {
        mList = list;
        notifyDataSetChanged();
    }

    /**
     * Returns null for a null or empty list. Any other out-of-range position still throws from
     * List.get.
     */
    public MessageInfo getMessageInfo(int position) {
        if (mList == null || mList.size() == 0) {
            return null;
        }
        return mList.get(position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_message_system,parent,false);
        return new ViewHolder(view,viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MessageInfo messageInfo = mList.get(position);
        // Codes below 100 are system notices. Codes 1, 2 and 3 put the message name into the [SSS]
        // placeholder of their string and render it as HTML. Any other code below 100 leaves the
        // body text as it was, which on a recycled holder is the previous message's.
        if(messageInfo.getStatus() < 100){
            holder.messageTitle.setText(mContext.getString(R.string.message_tab_host_system));
            switch (messageInfo.getStatus()){
                case 1:
                    String text = mContext.getString(R.string.message_system_user_shared_delete);
                    holder.messageContext.setText(Html.fromHtml(text.replace("[SSS]",messageInfo.getName())));
                    break;
                case 2:
                    String text2 = mContext.getString(R.string.message_system_user_shared_refuse);
                    holder.messageContext.setText(Html.fromHtml(text2.replace("[SSS]",messageInfo.getName())));
                    break;
                case 3:
                    String text3 = mContext.getString(R.string.message_system_user_delete);
                    holder.messageContext.setText(Html.fromHtml(text3.replace("[SSS]",messageInfo.getName())));
                    break;
            }
        }else{
            holder.messageTitle.setText(mContext.getString(R.string.message_tab_host_update));
            holder.messageContext.setText("");
        }

        try {
            // The pattern gives month-day and a 12-hour time with an AM/PM marker. If
            // ParseException is thrown, the time text keeps its old value.
            holder.messageTime.setText(DateUtlis.longToString(messageInfo.getTime(), "MM-dd hh:mm a"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView messageTitle;
        TextView messageContext;
        TextView  messageTime;

        public ViewHolder(@NonNull View itemView, int viewType) {
            super(itemView);

            messageTitle = itemView.findViewById(R.id.a_message_title);
            messageContext = itemView.findViewById(R.id.a_message_context);
            messageTime = itemView.findViewById(R.id.a_message_time);

        }
    }
}
