/*
 * Shows the log entries kept in XMLog's static lists as non-clickable list rows, each with a title
 * and a message coloured by its grade. getView reuses recycled row views through a ViewHolder kept
 * in the view's tag.
 */
package com.xm.halo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.xm.halo.R;
import com.xm.sdk.log.XMLog;

import java.util.ArrayList;

/**
 * Rows come from XMLog's shared lists. logHead gives the count, items and titles, logDescription
 * the message and logGrade the colour at the same position, so the lists must stay the same length.
 */
public class LogcatAdapter extends BaseAdapter {
    boolean m_Is;
    public void setAdapterData(ArrayList<String> logList, ArrayList<String> msgList, ArrayList<String> gradeList) {

    }
    private Context context;

    public LogcatAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return XMLog.logHead.size();
    }


    @Override
    public Object getItem(int position) {
        return XMLog.logHead.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any failure while binding, such as a position past the end of one of the shorter lists,
        // is logged, and the view is returned as it stands.
        try {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.adapter_logcat_layout, null);
                // The ViewHolder constructor stores itself as the view's tag, so the next line
                // finds the holder for both new and recycled rows.
                holder = new ViewHolder(convertView);
            }
            holder = (ViewHolder) convertView.getTag();
            holder.title.setText(XMLog.logHead.get(position));
            holder.msg.setText(XMLog.logDescription.get(position));
            // The grade must equal "Error" exactly, case included; any other value gets the normal
            // colours.
            if (XMLog.logGrade.get(position).equals("Error")) {
                holder.title.setTextColor(Color.RED);
                holder.msg.setTextColor(Color.RED);
            } else {
                // Both branches set both colours because a recycled row still carries the colours
                // of the entry it last showed.
                holder.title.setTextColor(Color.WHITE);
                holder.msg.setTextColor(Color.parseColor("#55A6FF"));
            }
        } catch (Exception e) {
            XMLog.log(e);
        }
        return convertView;
    }

    @Override
    public boolean isEnabled (int position) {
        // With every row disabled, the list neither highlights nor reports clicks on any log
        // entry.
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }


    class ViewHolder {
        TextView title;
        TextView msg;

        public ViewHolder(View v) {
            title =  v.findViewById(R.id.logcat_title_tv);
            msg =  v.findViewById(R.id.logcat_msg_tv);
            v.setTag(this);
        }

    }
}
