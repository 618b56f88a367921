/*
 * AlertView builds the sheet once in its constructor and then only shows it. Every item and the
 * cancel button send their position through onItem, which closes the dialog before calling the
 * listener. Positions run on across both arrays: with destructive {"Delete"} and others {"Share",
 * "Save"}, Delete is 0, Share 1, Save 2 and cancel -1.
 */
package com.xm.adorcam.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.xm.adorcam.R;
import com.xm.adorcam.listener.OnItemClickListener;

/**
 * A choice sheet at the bottom of the screen: an optional title and message, the destructive
 * items (red) then the other items, and a cancel button. A tap closes the sheet and tells the
 * listener the item's position, destructive items first from 0; cancel is -1.
 */
public class AlertView {
    public enum Style {
        ActionSheet
    }

    /**
     * Sent for the cancel button; it can never collide with an item, because items count up from
     * 0.
     */
    private static final int CANCEL_POSITION = -1;

    private final Dialog dialog;
    private final OnItemClickListener onItemClickListener;

    public AlertView(String title, String msg, String cancel, String[] destructive, String[] others,
                     Context context, Style style, OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        // The window's gravity and width are set only after setContentView at the end of the
        // constructor.
        dialog = new Dialog(context, R.style.BottomDialog);
        View root = LayoutInflater.from(context).inflate(R.layout.layout_alertview_actionsheet, null);
        TextView titleTv = root.findViewById(R.id.alertview_title);
        TextView msgTv = root.findViewById(R.id.alertview_msg);
        LinearLayout itemsLl = root.findViewById(R.id.alertview_items);
        TextView cancelTv = root.findViewById(R.id.alertview_cancel);

        // A null title or message hides its view, but an empty string still shows an empty line.
        setTextOrHide(titleTv, title);
        setTextOrHide(msgTv, msg);
        // Shared by both loops, so the first of the others continues after the last destructive
        // item.
        int position = 0;
        if (destructive != null) {
            for (String item : destructive) {
                addItem(context, itemsLl, item, position++).setTextColor(ContextCompat.getColor(context, R.color.error_color));
            }
        }
        if (others != null) {
            for (String item : others) {
                addItem(context, itemsLl, item, position++);
            }
        }
        // A null cancel text hides the button, which leaves no button for -1; dismissing the
        // dialog some other way does not call the listener.
        setTextOrHide(cancelTv, cancel);
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItem(CANCEL_POSITION);
            }
        });

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void show() {
        dialog.show();
    }

    private void dismiss() {
        dialog.dismiss();
    }

    /**
     * Inflating against itemsLl with attach false gives the item that layout's params; addView
     * then attaches it. The returned view lets the caller recolour destructive items.
     */
    private TextView addItem(Context context, LinearLayout itemsLl, String text, final int position) {
        TextView item = (TextView) LayoutInflater.from(context).inflate(R.layout.item_alertview_button, itemsLl, false);
        item.setText(text);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is captured per item, so each click reports its own index.
                onItem(position);
            }
        });
        itemsLl.addView(item);
        return item;
    }

    private void onItem(int position) {
        // Dismissal comes first, so a listener that opens another dialog is not stacked under this
        // sheet.
        dismiss();
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(this, position);
        }
    }

    private static void setTextOrHide(TextView textView, String text) {
        if (text == null) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
        }
    }
}
