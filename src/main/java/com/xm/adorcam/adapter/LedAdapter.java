/*
 * Shows a fixed grid or list of seven LED-status images and marks one of them as selected through
 * its background. Each bind restarts the frame animation of the animated images. setSelectPosition
 * stores the chosen position and redraws every row, and getSelectPosition reads it back.
 */
package com.xm.adorcam.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.xm.adorcam.R;
import com.xm.adorcam.utils.AppLog;

public class LedAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Order matters: getView treats positions 2, 5 and 6 as static images and casts all other
     * entries to AnimationDrawable.
     */
    private int[] drawables =
            {
                    R.drawable.a3_config_led,
                    R.drawable.a3_config_red_quickly,
                    R.drawable.a3_red_led,
                    R.drawable.a3_config_blue,
                    R.drawable.a3_config_blue_quickly,
                    R.drawable.a3_red_blue,
                    R.drawable.a3_led

            };
    /**
     * -1 matches no position, so every row starts with the unselected background.
     */
    private int selectPosition = -1;

    public LedAdapter(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public int getCount() {
        return drawables.length;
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
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_led_status, parent, false);
            holder = new ViewHolder();
            holder.itemImg = convertView.findViewById(R.id.a_led_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        int drawableId = drawables[position];
        // Positions 2, 5 and 6 are static images; the others are frame animations
        boolean animDrawable = true;
        if (position == 2 || position == 5 || position == 6) {
            animDrawable = false;
        }
        holder.itemImg.setImageResource(drawableId);
        AppLog.log("----->" + position);
        if (animDrawable) {
            // The cast holds only because the resources at the animated positions are frame
            // animations; setOneShot(false) makes them loop.
            AnimationDrawable animationDrawable = (AnimationDrawable) holder.itemImg.getDrawable();
            animationDrawable.setOneShot(false);
            // Stopping a running animation first lets start() run it again instead of finding it
            // already running.
            if (animationDrawable.isRunning()) {
                animationDrawable.stop();
            }
            animationDrawable.start();
        }
        if (selectPosition == position) {
            holder.itemImg.setBackgroundResource(R.drawable.tab_security_adapter_item_down);
        } else {
            holder.itemImg.setBackgroundResource(R.drawable.tab_security_adapter_item_up);
        }
        return convertView;
    }

    /**
     * Redraws all rows, so the old selection loses its highlight and the new one gains it.
     */
    public void setSelectPosition(int position) {
        selectPosition = position;
        notifyDataSetChanged();
    }

    public int getSelectPosition() {
        return selectPosition;
    }

    class ViewHolder {
        ImageView itemImg;
    }
}
