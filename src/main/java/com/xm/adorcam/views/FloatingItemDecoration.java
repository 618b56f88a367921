/*
 * FloatingItemDecoration works in three steps. getItemOffsets makes room above each row: a title
 * bar's height above a group's first row, and the divider's thickness above every other row.
 * onDraw fills that room for each visible child. onDrawOver then paints the pinned title above the
 * rows. keys is the single source for all three steps, so a row changes between title and divider
 * just by being added to or removed from the map.
 */
package com.xm.adorcam.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

/**
 * Group titles for a grouped list: keys maps the adapter position where a group starts to its
 * title, drawn in a bar above that row. Other rows get a divider line, inset from the left. With
 * floating headers on, the title of the group at the top stays pinned while the list scrolls.
 */
public class FloatingItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint dividerPaint = new Paint();
    private final Paint titleBgPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int dividerLeft;
    private final int dividerHeight;
    private final int textLeft;
    /**
     * Both the offset and the drawn bar use this value, so a change through setTitleHeight affects
     * both, once the list next lays out and redraws.
     */
    private int mTitleHeight;
    private boolean showFloatingHeaderOnScrolling;
    private Map<Integer, String> keys = new HashMap<>();

    /**
     * @param dividerColor    colour of the line between rows of a group
     * @param dividerLeft     the line's inset from the left edge, in pixels
     * @param dividerHeightDp the line's thickness, in dp
     */
    public FloatingItemDecoration(Context context, int dividerColor, float dividerLeft, float dividerHeightDp) {
        dividerPaint.setColor(dividerColor);
        this.dividerLeft = (int) dividerLeft;
        // Kept at 1 px or more, so a tiny dp value still leaves a visible line.
        this.dividerHeight = Math.max(1, (int) dp(context, dividerHeightDp));
        titleBgPaint.setColor(Color.parseColor("#FFF4F5F7"));
        textPaint.setColor(Color.parseColor("#FF757575"));
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, context.getResources().getDisplayMetrics()));
        textLeft = (int) dp(context, 16);
        mTitleHeight = (int) dp(context, 27);
    }

    private static float dp(Context context, float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    public void setTitleHeight(int titleHeight) {
        mTitleHeight = titleHeight;
    }

    public void setShowFloatingHeaderOnScrolling(boolean show) {
        showFloatingHeaderOnScrolling = show;
    }

    public void setKeys(Map<Integer, String> keys) {
        // The given map is held as it is, so later changes to it take effect on the next layout
        // and draw; null becomes an empty map, which means only dividers.
        this.keys = keys == null ? new HashMap<Integer, String>() : keys;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (keys.containsKey(position)) {
            // Rows that start a group get no divider, only the title bar's space.
            outRect.set(0, mTitleHeight, 0, 0);
        } else {
            outRect.set(0, dividerHeight, 0, 0);
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            int top = child.getTop();
            if (keys.containsKey(position)) {
                // The bar is drawn in the gap that getItemOffsets left above the child, from top
                // minus the title height up to the child's top.
                drawTitle(c, left, right, top - mTitleHeight, keys.get(position));
            } else {
                // The line sits in the divider gap above the row and starts dividerLeft pixels in
                // from the padding.
                c.drawRect(left + dividerLeft, top - dividerHeight, right, top, dividerPaint);
            }
        }
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (!showFloatingHeaderOnScrolling || parent.getChildCount() == 0) {
            return;
        }
        View first = parent.getChildAt(0);
        int firstPosition = parent.getChildAdapterPosition(first);
        // Picks the group that holds the first visible row, which is the largest key at or below
        // its position: with keys 0 and 5 and first position 7, start becomes 5.
        String title = null;
        int start = -1;
        for (Map.Entry<Integer, String> entry : keys.entrySet()) {
            if (entry.getKey() <= firstPosition && entry.getKey() > start) {
                start = entry.getKey();
                title = entry.getValue();
            }
        }
        // Rows above the first key belong to no group, so nothing is pinned.
        if (title == null) {
            return;
        }
        int top = parent.getPaddingTop();
        // The next group's title pushes the pinned one up as it arrives.
        for (int i = 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (keys.containsKey(parent.getChildAdapterPosition(child))) {
                int nextTitleTop = child.getTop() - mTitleHeight;
                // Example with a title height of 80 and no top padding: the next group's row top
                // is 120, so its bar starts at 40, which is less than 80. top becomes -40, and the
                // pinned bar's bottom meets the incoming bar at 40. Only the first group start
                // below the top child is checked.
                if (nextTitleTop < top + mTitleHeight) {
                    top = nextTitleTop - mTitleHeight;
                }
                break;
            }
        }
        drawTitle(c, parent.getPaddingLeft(), parent.getWidth() - parent.getPaddingRight(), top, title);
    }

    private void drawTitle(Canvas c, int left, int right, int top, String title) {
        c.drawRect(left, top, right, top + mTitleHeight, titleBgPaint);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // fm.top is negative, so this centres the text's full height in the bar; with height 80,
        // top -30 and bottom 8, the baseline lies 51 pixels below the bar's top.
        float baseline = top + (mTitleHeight - fm.bottom - fm.top) / 2;
        c.drawText(title, left + textLeft, baseline, textPaint);
    }
}
