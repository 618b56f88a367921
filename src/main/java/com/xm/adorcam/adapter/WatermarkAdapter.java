/*
 * Shows two or three watermark options, depending on the count given, and ticks the one at the
 * stored position. getItem returns the string resource id, and getView turns it into text.
 */
package com.xm.adorcam.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xm.adorcam.R;

public class WatermarkAdapter extends BaseAdapter {

    Context context;
    private int[] twoOptionTitles = {R.string.night_vision_mode_off, R.string.camera_setting_watermark_timestamp};

    private int[] threeOptionTitles = {R.string.camera_setting_watermark_off, R.string.camera_setting_watermark_timestamp, R.string.camera_setting_watermark_timestamp_logo};
    private int[] titles;
    /**
     * Index of the ticked option. It defaults to 0, so the first option is ticked until
     * setPosition is called, and changing it does not redraw the list.
     */
    int position;

    public WatermarkAdapter(Context mContext, int count) {
        this.context = mContext;
        // Only counts 2 and 3 choose a title set. Any other count leaves titles null, and getCount
        // reads it.
        if (count == 2) {
            titles = twoOptionTitles;
        } else if (count == 3) {
            titles = threeOptionTitles;
        }
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Recycled views reuse their tag-held holder. Visibility is set in both branches so a
        // reused row drops an old tick.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.adapter_camera_watermark, null);
            holder = new ViewHolder();
            holder.title = convertView.findViewById(R.id.a_camera_watermark_title);
            holder.box = convertView.findViewById(R.id.a_camera_watermark_select);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(context.getString(titles[position]));
        if (this.position == position) {
            holder.box.setVisibility(View.VISIBLE);
        } else {
            holder.box.setVisibility(View.GONE);
        }
        return convertView;
    }

    class ViewHolder {
        ImageView box;
        TextView title;
    }
}
