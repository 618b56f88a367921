/*
 * Renders one of three option lists, chosen by the type given to the constructor: camera work
 * modes (0), night vision modes (1) or video quality levels (2). Each row shows a title and one or
 * two description lines taken from parallel resource arrays. A row is highlighted when its
 * position equals selectedPosition, which the caller sets and must then redraw. In the work mode
 * list the last row also shows an edit icon that opens CameraCustomWorkActivity with the device
 * serial given through setCameraSn.
 */
package com.xm.halo.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xm.halo.R;
import com.xm.halo.activity.camera.CameraCustomWorkActivity;

public class CameraWorkModeAdapter extends BaseAdapter {

    private Context context;

    /**
     * Fixed after construction; 0 unless the two-argument constructor passes another value.
     */
    private int type = 0;
    /**
     * Index of the highlighted row. The setter does not call notifyDataSetChanged, so the change
     * only shows after the caller refreshes the list. A value outside 0..count-1 highlights no
     * row.
     */
    private int selectedPosition = 0;
    private String cameraSn;

    private int[] workTitles = new int[]{
            R.string.camera_work_mode_life,
            R.string.camera_work_mode_surveillance,
            R.string.camera_work_mode_custom
    };
    private int[] workClips = new int[]{
            R.string.camera_work_mode_life_clip_length,
            R.string.camera_work_mode_surveillance_clip_length,
            R.string.camera_work_mode_custom_clip_length
    };
    private int[] workClips2 = new int[]{
            R.string.camera_work_mode_life_clip2_length,
            R.string.camera_work_mode_surveillance_clip2_length,
            R.string.camera_work_mode_custom_clip2_length
    };
    private int[] nightTitles = new int[]{
            R.string.night_vision_mode_bw,
            R.string.night_vision_mode_spotlight,
            R.string.night_vision_mode_off
    };
    private int[] nightMessages = new int[]{
            R.string.night_vision_mode_bw_message,
            R.string.night_vision_mode_spotlight_message,
            R.string.night_vision_mode_off_message
    };

    private int[] qualityTitles = new int[]{
            R.string.camera_setting_quality_auto,
            R.string.camera_setting_quality_high,
            R.string.camera_setting_quality_medium,
            R.string.camera_setting_quality_low
    };
    private int[] qualityMessage = new int[]{
            R.string.camera_setting_quality_auto_message,
            R.string.camera_setting_quality_high_message,
            R.string.camera_setting_quality_medium_message,
            R.string.camera_setting_quality_low_message
    };

    private int[] reTrigger = new int[]{
            R.string.camera_work_mode_life_re_trigger,
            R.string.camera_work_mode_surveillance_re_trigger,
            R.string.camera_work_mode_custom_re_trigger
    };
    /**
     * Arrays actually shown. They start as the work mode set, which the one-argument constructor
     * and any type other than 1 or 2 keep.
     */
    private int[] titles = workTitles;
    private int[] clips = workClips;
    private int[] clips2 = workClips2;

    public CameraWorkModeAdapter(Context context) {
        this.context = context;
    }

    /**
     * Picks the arrays before any row is bound, so getCount and getView see a consistent set from
     * the start.
     */
    public CameraWorkModeAdapter(Context context, int type) {
        this.type = type;
        if (type == 1) {
            titles = nightTitles;
            clips = nightMessages;
            // Night vision has only one description line, so clips2 simply points at clips and
            // getView hides the second TextView.
            clips2 = clips;
        } else if (type == 0) {
            titles = workTitles;
            clips = workClips;
            clips2 = workClips2;
        } else if (type == 2) {
            titles = qualityTitles;
            clips = qualityMessage;
            clips2 = clips;
        }
        this.context = context;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setCameraSn(String cameraSn) {
        this.cameraSn = cameraSn;
    }

    @Override
    public int getCount() {
        return titles.length;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.adapter_camera_work, null);
            viewHolder = new ViewHolder();
            viewHolder.title = convertView.findViewById(R.id.a_camera_work_option_title);
            viewHolder.clip = convertView.findViewById(R.id.a_camera_work_option_clip);
            viewHolder.clip2 = convertView.findViewById(R.id.a_camera_work_option_clip2);
            viewHolder.re = convertView.findViewById(R.id.a_camera_work_option_re);
            viewHolder.box = convertView.findViewById(R.id.a_camera_work_icon_select);
            viewHolder.custom = convertView.findViewById(R.id.a_camera_work_option_custom);
            viewHolder.linearLayout = convertView.findViewById(R.id.a_camera_work_ll);
            // Whether the second line shows depends only on type, which never changes, so it is
            // decided once when the row is inflated rather than on every bind.
            if (type == 0) {
                viewHolder.clip2.setVisibility(View.VISIBLE);
            } else {
                viewHolder.clip2.setVisibility(View.GONE);
            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // For each type the arrays in use have the same length (3 for work and night, 4 for
        // quality), and getCount uses titles, so every position is valid in all of them.
        viewHolder.title.setText(titles[position]);
        viewHolder.clip.setText(clips[position]);
        viewHolder.clip2.setText(clips2[position]);
        viewHolder.re.setVisibility(View.GONE);
        // Colours, check box and background are set in both branches so a recycled row does not
        // carry over the highlight of another position.
        if (selectedPosition == position) {
            viewHolder.title.setTextColor(Color.parseColor("#FFFFFF"));
            viewHolder.clip.setTextColor(Color.parseColor("#FFFFFF"));
            viewHolder.clip2.setTextColor(Color.parseColor("#FFFFFF"));
            viewHolder.re.setTextColor(Color.parseColor("#FFFFFF"));
            viewHolder.box.setImageResource(R.drawable.adapter_security_check_box_down);
            viewHolder.linearLayout.setBackgroundResource(R.drawable.shape_corner_green_item);
            // The white edit icon is used only when the selected row is the last one, which in the
            // work list is the custom mode; the edit icon is hidden on every other row anyway.
            if (selectedPosition == titles.length - 1) {
                viewHolder.custom.setImageResource(R.drawable.title_bar_event_edit_white);
            }
        } else {
            viewHolder.title.setTextColor(context.getResources().getColor(R.color.color_user_menu_item_text));
            viewHolder.clip.setTextColor(Color.parseColor("#999999"));
            viewHolder.clip2.setTextColor(Color.parseColor("#999999"));
            viewHolder.re.setTextColor(Color.parseColor("#999999"));
            viewHolder.box.setImageResource(R.drawable.adapter_security_check_box_up);
            viewHolder.linearLayout.setBackgroundResource(R.drawable.menu_item_bg);
            viewHolder.custom.setImageResource(R.drawable.title_bar_event_edit);
        }
        // Only the last row of the work mode list gets the edit icon; every earlier row hides it.
        if (position == titles.length - 1) {
            if (type == 0) {
                viewHolder.custom.setVisibility(View.VISIBLE);
            }
        } else {
            viewHolder.custom.setVisibility(View.GONE);
        }
        // The listener is attached on each bind, but since the icon is hidden on all rows but the
        // last, only that row's icon can receive the tap.
        viewHolder.custom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, CameraCustomWorkActivity.class);
                intent.putExtra("device_sn", cameraSn);
                context.startActivity(intent);
            }
        });
        return convertView;
    }

    class ViewHolder {
        TextView title;
        TextView clip;
        TextView clip2;
        TextView re;
        ImageView custom;
        ImageView box;
        LinearLayout linearLayout;
    }
}
