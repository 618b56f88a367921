/*
 * Shows a dialog themed with BottomDialog whose content is one code-built ListView of schedule
 * modes; each row draws a resource background, a label, and a check mark when its item is
 * selected. The caller passes the items and a listener to the constructor. onCreate copies the
 * items into a private adapter. Tapping a row hands that ModeItem to the listener. The dialog
 * neither changes the selection nor closes on a tap, and it keeps a visibility flag that isShow()
 * returns.
 */
package com.xm.adorcam.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xm.adorcam.R;

import java.util.ArrayList;
import java.util.List;

public class ScheduleModeDialog extends Dialog {

    private final static String TAG = ScheduleModeDialog.class.getSimpleName();

    private Context mContext;
    /**
     * The caller's list is read only in onCreate, so items added or removed afterwards don't reach
     * the rows.
     */
    private List<ModeItem> mArrayList;
    private ListView mListView;
    private boolean isShow;
    private OnSelectItemListener mListener;

    /**
     * Routes through the themed constructor, then stores the context, items and listener that
     * onCreate and the row click handler read later; a null listener makes taps do nothing.
     */
    public ScheduleModeDialog(Context context, List<ModeItem> arrayList, OnSelectItemListener listener) {
        this(context, R.style.BottomDialog);
        mContext = context;
        mArrayList = arrayList;
        mListener = listener;
    }

    public ScheduleModeDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Width matches the parent and height wraps the rows, so the dialog grows with the number
        // of items.
        mListView = new ListView(mContext);
        mListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(mListView);

        ModeAdapter mAdapter = new ModeAdapter(mArrayList);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void show() {
        super.show();
        // isShow changes only through show(), hide() and dismiss() in this class.
        isShow = true;
    }

    @Override
    public void hide() {
        super.hide();
        isShow = false;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        isShow = false;
    }

    public boolean isShow() {
        return isShow;
    }

    private class ModeAdapter extends BaseAdapter {

        private ArrayList<ModeItem> mArrayList = new ArrayList<>();

        /**
         * Holds its own list of the same ModeItem references, so the caller's list can change size
         * without affecting the adapter. Calling setSelect on a shared item still shows once its
         * row is bound again.
         */
        ModeAdapter(List<ModeItem> arrayList) {
            mArrayList.clear();
            mArrayList.addAll(arrayList);
        }

        @Override
        public int getCount() {
            return mArrayList.size();
        }

        @Override
        public ModeItem getItem(int position) {
            return mArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions; items carry no stable id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Recycled rows keep their ViewHolder in the view tag, so findViewById runs only when
            // a row is first inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.schedule_mode_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // getColor is used as a resource id, not as a packed color value.
            holder.mModeIv.setBackgroundResource(getItem(position).getColor());
            holder.mModeTv.setText(getItem(position).getModeStr());
            // GONE rather than INVISIBLE, so rows that aren't selected reserve no space for the
            // check mark.
            holder.mModeSelectIv.setVisibility(getItem(position).isSelect() ? View.VISIBLE : View.GONE);
            // Each bind installs a new listener, replacing the one from the row's earlier
            // position, so a recycled row reports the item it now shows.
            holder.mModeRl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onSelect(getItem(position));
                    }
                }
            });

            return convertView;
        }

        private class ViewHolder {
            private RelativeLayout mModeRl;
            private ImageView mModeIv;
            private TextView mModeTv;
            private ImageView mModeSelectIv;

            /**
             * All four ids must exist in schedule_mode_item, or getView would dereference a null
             * field.
             */
            private ViewHolder(View view) {
                mModeRl = view.findViewById(R.id.schedule_mode_rl);
                mModeIv = view.findViewById(R.id.schedule_mode_iv);
                mModeTv = view.findViewById(R.id.schedule_mode_tv);
                mModeSelectIv = view.findViewById(R.id.schedule_mode_select_iv);
            }
        }
    }

    public interface OnSelectItemListener {
        void onSelect(ModeItem item);
    }

    /**
     * Data for one row; isSelect starts false and changes only through setSelect.
     */
    public static class ModeItem {
        private int mColor;
        private String mModeStr;
        private boolean isSelect;

        public ModeItem(int color, String modeStr) {
            mColor = color;
            mModeStr = modeStr;
        }

        public int getColor() {
            return mColor;
        }

        public void setColor(int color) {
            mColor = color;
        }

        public String getModeStr() {
            return mModeStr;
        }

        public void setModeStr(String modeStr) {
            mModeStr = modeStr;
        }

        public boolean isSelect() {
            return isSelect;
        }

        public void setSelect(boolean select) {
            isSelect = select;
        }
    }

}
