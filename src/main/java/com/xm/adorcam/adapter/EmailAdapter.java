/*
 * Shows a list of email address strings, each row with a delete icon. The caller fills it through
 * notifyDataSetChanged(List) and gets row taps, deletions and the last deletion through
 * OnClickItemListener. A deletion edits the adapter's own copy, then writes the remaining
 * addresses back through DBUtils, either as a Gson JSON array or as an empty string once none are
 * left.
 */
package com.xm.adorcam.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.xm.adorcam.R;
import com.xm.adorcam.utils.DBUtils;

import java.util.ArrayList;
import java.util.List;

public class EmailAdapter extends BaseAdapter {

    private OnClickItemListener mListener;
    /**
     * Owned by the adapter; the caller's list is copied into it, not kept.
     */
    private List<String> list = new ArrayList<>();

    public EmailAdapter(OnClickItemListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Replaces the contents with a copy of the given list and redraws. Null or empty input is
     * ignored, so the old rows stay on screen rather than being cleared.
     */
    public void notifyDataSetChanged(List<String> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public String getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its ViewHolder in its tag, so inflation and view lookups
        // happen only once per row view.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_email, null);
            holder = new ViewHolder();
            holder.delete = convertView.findViewById(R.id.a_email_delete);
            holder.email = convertView.findViewById(R.id.a_email);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.email.setText(list.get(position));
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClickItem(getItem(position));
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mail = getItem(position);
                // Removes the first entry equal to this string, so when addresses repeat only one
                // copy goes.
                list.remove(mail);
                // The last removal calls onEmpty and stores an empty string instead of calling
                // onDeleteItem. Otherwise the remaining list is saved as JSON; for example, two
                // addresses left become a two-element string array.
                if (getCount() == 0) {
                    mListener.onEmpty();
                    DBUtils.getInstance().saveUserEmail("", true);
                } else {
                    mListener.onDeleteItem(mail);
                    String json = new Gson().toJson(list);
                    DBUtils.getInstance().saveUserEmail(json, true);
                }
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    class ViewHolder {
        ImageView delete;
        TextView email;
    }

    public interface OnClickItemListener {

        void onClickItem(String email);

        void onDeleteItem(String email);

        void onEmpty();
    }
}
