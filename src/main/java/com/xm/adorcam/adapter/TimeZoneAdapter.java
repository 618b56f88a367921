/*
 * Adapts a list of TimeZoneInfo to a list view, showing each row's region and zone name and
 * highlighting one selected row with a visible tick and accent text colour. Views are recycled
 * through a ViewHolder kept in each view's tag.
 */
package com.xm.adorcam.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xm.adorcam.R;
import com.xm.adorcam.entity.TimeZoneInfo;

import java.util.List;

public class TimeZoneAdapter extends BaseAdapter {

    private List<TimeZoneInfo> list;
    private Context context;
    /**
     * -1 highlights no row. setSelectedPosition changes it without redrawing, so rows update only
     * on their next getView.
     */
    private int selectedPosition = -1;

    private TimeZoneAdapter() {}

    public TimeZoneAdapter(List<TimeZoneInfo> list, Context context) {
        this.list = list;
        this.context = context;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new view gets a ViewHolder stored as its tag, and a recycled view reuses it, so
        // findViewById runs once per view.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.adapter_time_zone,null);
            holder=new ViewHolder();
            holder.region=convertView.findViewById(R.id.a_time_zone_region);
            holder.gmt=convertView.findViewById(R.id.a_time_zone_gmt);
            holder.box=convertView.findViewById(R.id.a_time_zone_select);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        TimeZoneInfo info = list.get(position);
        holder.region.setText(info.getRegion());
        holder.gmt.setText(info.getZoneName());
        // Both branches set the tick visibility and both text colours, so a recycled view never
        // keeps the highlight of the row it showed before.
        if (selectedPosition == position) {
            holder.box.setVisibility(View.VISIBLE);
            holder.region.setTextColor(Color.parseColor("#2CCAB1"));
            holder.gmt.setTextColor(Color.parseColor("#2CCAB1"));
        } else {
            holder.box.setVisibility(View.GONE);
            holder.region.setTextColor(Color.parseColor("#000000"));
            holder.gmt.setTextColor(Color.parseColor("#999999"));
        }
        return convertView;
    }

    class ViewHolder {
        ImageView box;
        TextView region;
        TextView gmt;
    }
}
