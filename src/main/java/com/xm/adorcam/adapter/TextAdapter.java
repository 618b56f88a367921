/*
 * Binds a list of strings to an AdapterView, one adapter_text_item row per string, with each row's
 * id equal to its position. getCount treats a null list as empty. getView reuses convertView when
 * one is given and inflates a new row otherwise, and it looks up the text view again on every
 * bind.
 */
package com.xm.adorcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.xm.adorcam.R;

import java.util.List;

/**
 * A list of plain text rows.
 */
public class TextAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<String> mList;

    public TextAdapter(Context context, List<String> list) {
        this.mContext = context;
        this.mList = list;
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id changes when items are inserted or removed before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_text_item, parent, false);
        }
        TextView textView = convertView.findViewById(R.id.adapter_text_item_tv);
        textView.setText(mList.get(position));
        return convertView;
    }
}
