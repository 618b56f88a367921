/*
 * Draws the 26 letters in equal cells between the top and bottom padding and highlights the letter
 * the finger is on. onTouchEvent turns the touch Y into a cell index, stores it in choose, calls
 * invalidate so onDraw repaints the highlight, and reports a letter only when the index changes. A
 * finger lifting or a cancelled gesture clears the highlight.
 */
package com.xm.adorcam.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * The letter index beside the country list: A to Z in equal cells. Touching or sliding over a
 * letter reports it with the top of its cell, which the list uses as the scroll offset.
 */
public class SlideBar extends View {

    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Index of the highlighted letter, -1 when no finger is down; onTouchEvent writes it and
     * onDraw reads it.
     */
    private int choose = -1;
    private OnTouchingLetterChangedListener listener;

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s, int y);
    }

    public SlideBar(Context context) {
        this(context, null);
    }

    public SlideBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 11 sp is converted to pixels through the display metrics, so the letters follow the
        // user's font-size setting.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    private float cellHeight() {
        // For example, a height of 540 with padding 8 at the top and 12 at the bottom gives 520 /
        // 26 = 20 px per letter.
        return (float) (getHeight() - getPaddingTop() - getPaddingBottom()) / LETTERS.length;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = cellHeight();
        float x = getWidth() / 2f;
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == choose ? Color.parseColor("#FF2E9E5B") : Color.parseColor("#FF757575"));
            paint.setFakeBoldText(i == choose);
            // ascent is negative and descent positive, so subtracting their mean moves the
            // baseline until the glyph's middle sits on the cell's middle; with cell 20, padding 8
            // and i = 2, the cell centre is 8 + 40 + 10 = 58.
            float y = getPaddingTop() + cell * i + cell / 2 - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(LETTERS[i], x, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With padding 8 and cell 20, a touch at y = 70 gives 62 / 20 = 3.1, which truncates to 3,
        // "D"; the cast rounds toward zero, so a touch up to one cell above the first cell still
        // gives 0.
        int index = (int) ((event.getY() - getPaddingTop()) / cellHeight());
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing choose means the next touch on the same letter reports it again.
                choose = -1;
                invalidate();
                return true;
            default:
                // Out-of-range touches are ignored but still consumed, and a slide within one cell
                // reports only once.
                if (index >= 0 && index < LETTERS.length && index != choose) {
                    choose = index;
                    invalidate();
                    if (listener != null) {
                        // The reported y is the cell's top: index 3 with padding 8 and cell 20
                        // gives 68.
                        listener.onTouchingLetterChanged(LETTERS[index], (int) (getPaddingTop() + cellHeight() * index));
                    }
                }
                return true;
        }
    }
}
