/*
 * Shows the log entries held in XMLog's static lists, with one row per head. Each row shows a head
 * and its description, in red for grade "Error" and in white and blue for any other grade. No row
 * can be selected or clicked. Exceptions thrown while binding are logged, and the view is returned
 * as it stands.
 */
package com.xm.adorcam.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.xm.adorcam.R;
import com.xm.sdk.log.XMLog;

import java.util.ArrayList;

/**
 * Rows come from the static lists in XMLog: each shows a head and its description. logGrade and
 * logDescription must have at least as many entries as logHead, which sets the count.
 */
public class LogcatAdapter extends BaseAdapter {
    private Context context;
    boolean m_Is;

    public LogcatAdapter(Context context) {
        this.context = context;

    }

    public void setAdapterData(ArrayList<String> list_headData, ArrayList<String> list_gradeData, ArrayList<String> list_arrayListData) {

    }


    @Override
    public int getCount() {
        // The size is read from the static list on each call, so it tracks whatever XMLog holds at
        // that moment.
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
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Returning false for every row makes the list treat none of them as selectable or clickable.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            ViewHolder vHolder = null;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.adapter_logcat_layout, null);
                // The ViewHolder constructor sets itself as the view's tag, so the getTag call
                // below returns the holder for new and recycled views alike.
                vHolder = new ViewHolder(convertView);
            }
            vHolder = (ViewHolder) convertView.getTag();
            vHolder.title.setText(XMLog.logHead.get(position));
            vHolder.msg.setText(XMLog.logDescription.get(position));
            // The grade must equal "Error" exactly, case included; any other value gets the
            // default colours.
            if (XMLog.logGrade.get(position).equals("Error")) {
                vHolder.title.setTextColor(Color.RED);
                vHolder.msg.setTextColor(Color.RED);
            } else {
                vHolder.title.setTextColor(Color.WHITE);
                vHolder.msg.setTextColor(Color.parseColor("#55A6FF"));
            }
        } catch (Exception e) {
            // For example, an index past the end of logDescription lands here; the row keeps
            // whatever text and colours it already had.
            XMLog.log(e);
        }
        return convertView;
    }

    class ViewHolder {
        TextView title, msg;

        public ViewHolder(View view) {
            this.title = view.findViewById(R.id.logcat_title_tv);
            this.msg = view.findViewById(R.id.logcat_msg_tv);
            view.setTag(this);
        }
    }
}
