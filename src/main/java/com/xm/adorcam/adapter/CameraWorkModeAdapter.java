/*
 * Renders a short list of selectable options, each row showing a title, one or two description
 * lines and a check box, with the row at selectedPosition highlighted. The constructor's type
 * picks which parallel string arrays feed titles, clips and clips2: 0 for work modes, 1 for night
 * vision and 2 for video quality. In work-mode lists the last row also shows an edit icon, which
 * opens CameraCustomWorkActivity with the serial given to setCameraSn. Callers set
 * selectedPosition and the serial from outside; the adapter never changes selectedPosition on its
 * own.
 */
package com.xm.adorcam.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xm.adorcam.R;
import com.xm.adorcam.activity.camera.CameraCustomWorkActivity;

public class CameraWorkModeAdapter extends BaseAdapter {
    private Context context;
    /**
     * Position of the highlighted row, which defaults to the first option. setSelectedPosition
     * does not notify the adapter, so the caller must refresh the list before the change appears.
     */
    private int selectedPosition = 0;
    /**
     * workTitles, workClips and workClips2 are read at the same position, with one entry for each
     * work mode.
     */
    private int[] workTitles = new int[]{
            R.string.camera_work_mode_life,
            R.string.camera_work_mode_surveillance,
            R.string.camera_work_mode_custom,
    };
    private int[] workClips = new int[]{
            R.string.camera_work_mode_life_clip_length,
            R.string.camera_work_mode_surveillance_clip_length,
            R.string.camera_work_mode_custom_clip_length,
    };

    private int[] workClips2 = new int[]{
            R.string.camera_work_mode_life_clip2_length,
            R.string.camera_work_mode_surveillance_clip2_length,
            R.string.camera_work_mode_custom_clip2_length,
    };
    private int[] nightTitles = new int[]{
            R.string.night_vision_mode_bw,
            R.string.night_vision_mode_spotlight,
            R.string.night_vision_mode_off,
    };
    private int[] nightMessages = new int[]{
            R.string.night_vision_mode_bw_message,
            R.string.night_vision_mode_spotlight_message,
            R.string.night_vision_mode_off_message,
    };
    /**
     * These point at one of the option sets. getCount uses titles.length, so the chosen clips
     * arrays must be at least as long as titles.
     */
    private int[] titles;
    private int[] clips;
    private int[] clips2;
    private int[] qualityTitles = new int[]{
            R.string.camera_setting_quality_auto,
            R.string.camera_setting_quality_high,
            R.string.camera_setting_quality_medium,
            R.string.camera_setting_quality_low,
    };
    private int[] qualityMessage = new int[]{
            R.string.camera_setting_quality_auto_message,
            R.string.camera_setting_quality_high_message,
            R.string.camera_setting_quality_medium_message,
            R.string.camera_setting_quality_low_message,
    };
    private int[] reTrigger = new int[]{
            R.string.camera_work_mode_life_re_trigger,
            R.string.camera_work_mode_surveillance_re_trigger,
            R.string.camera_work_mode_custom_re_trigger,
    };
    /**
     * 0 selects work modes, 1 night vision and 2 quality. Any other value keeps the work-mode
     * arrays, but clip2 is hidden and the edit icon is never made visible.
     */
    private int type = 0;
    private String cameraSn;

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setCameraSn(String cameraSn) {
        this.cameraSn = cameraSn;
    }

    /**
     * Behaves like type 0 and shows the work modes.
     */
    public CameraWorkModeAdapter(Context context) {
        this.titles = workTitles;
        this.clips = workClips;
        this.clips2 = workClips2;
        this.context = context;
    }

    public CameraWorkModeAdapter(Context context, int type) {
        this.titles = workTitles;
        this.clips = workClips;
        this.clips2 = workClips2;
        this.type = type;
        // For night vision and quality, clips2 reuses the clips array; its view is hidden in
        // getView for these types.
        if (type == 1) {
            this.titles = nightTitles;
            this.clips = nightMessages;
            this.clips2 = nightMessages;
        } else if (type == 0) {
            this.titles = workTitles;
            this.clips = workClips;
            this.clips2 = workClips2;

        } else if (type == 2) {
            this.titles = qualityTitles;
            this.clips = qualityMessage;
            this.clips2 = qualityMessage;
        }
        this.context = context;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.adapter_camera_work, null);
            holder = new ViewHolder();
            holder.title = convertView.findViewById(R.id.a_camera_work_option_title);
            holder.clip = convertView.findViewById(R.id.a_camera_work_option_clip);
            holder.clip2 = convertView.findViewById(R.id.a_camera_work_option_clip2);
            holder.re = convertView.findViewById(R.id.a_camera_work_option_re);
            holder.box = convertView.findViewById(R.id.a_camera_work_icon_select);
            holder.custom = convertView.findViewById(R.id.a_camera_work_option_custom);
            holder.linearLayout = convertView.findViewById(R.id.a_camera_work_ll);

            // Whether clip2 shows depends only on type, which is fixed for the adapter, so its
            // visibility is set once when a row is inflated rather than on every bind.
            if (type == 0) {
                holder.clip2.setVisibility(View.VISIBLE);
            } else {
                holder.clip2.setVisibility(View.GONE);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.title.setText(titles[position]);
        holder.clip.setText(clips[position]);
        holder.clip2.setText(clips2[position]);
        // The re line is hidden on every bind.
        holder.re.setVisibility(View.GONE);
        // With selectedPosition 1, row 1 gets white text, the checked box and the green
        // background, while rows 0 and 2 get grey text, the unchecked box and the plain
        // background. Each branch restyles every view so a recycled row does not keep the other
        // state.
        if (selectedPosition == position) {
            holder.title.setTextColor(Color.parseColor("#FFFFFF"));
            holder.clip.setTextColor(Color.parseColor("#FFFFFF"));
            holder.clip2.setTextColor(Color.parseColor("#FFFFFF"));
            holder.re.setTextColor(Color.parseColor("#FFFFFF"));
            holder.box.setImageResource(R.drawable.adapter_security_check_box_down);
            holder.linearLayout.setBackgroundResource(R.drawable.shape_corner_green_item);
            // The white edit icon is used only when the highlighted row is the last one, the only
            // row where the icon can be visible.
            if (selectedPosition == titles.length - 1) {
                holder.custom.setImageResource(R.drawable.title_bar_event_edit_white);
            }
        } else {
            holder.title.setTextColor(context.getResources().getColor(R.color.color_user_menu_item_text));
            holder.clip.setTextColor(Color.parseColor("#999999"));
            holder.clip2.setTextColor(Color.parseColor("#999999"));
            holder.re.setTextColor(Color.parseColor("#999999"));
            holder.box.setImageResource(R.drawable.adapter_security_check_box_up);
            holder.linearLayout.setBackgroundResource(R.drawable.menu_item_bg);
            holder.custom.setImageResource(R.drawable.title_bar_event_edit);
        }
        // Only the last row of a work-mode list is made to show the edit icon. For other types,
        // the last row's icon keeps whatever visibility the layout or a recycled row left.
        if (position == titles.length - 1) {
            if (type == 0) {
                holder.custom.setVisibility(View.VISIBLE);
            }
        } else {
            holder.custom.setVisibility(View.GONE);
        }
        // The listener is attached to every row, but it can only be tapped where the icon is
        // visible. It passes the serial under the key device_sn, which is null if setCameraSn was
        // never called.
        holder.custom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        ImageView box;
        ImageView custom;
        LinearLayout linearLayout;
    }
}
