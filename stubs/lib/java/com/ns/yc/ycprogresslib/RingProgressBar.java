// Stand-in for YCProgressLib (com.ns.yc.ycprogresslib, not served): a ring of dots, coloured up to the
// progress, with the percentage and its unit in the middle (show mode 0: the ring only).
package com.ns.yc.ycprogresslib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class RingProgressBar extends View {
    private static final int DOTS = 60;
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint percentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;
    private int max = 100;
    private int showMode = 1;
    private String unitText = "%";
    private int dotColor = 0xFF2CCAB1;
    private int dotBgColor = 0xFFE0E0E0;

    public RingProgressBar(Context context) {
        this(context, null);
    }

    public RingProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        percentPaint.setTextSize(16 * density);
        unitPaint.setTextSize(12 * density);
        percentPaint.setColor(0xFF333333);
        unitPaint.setColor(0xFF333333);
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public void setProgressMax(int max) {
        this.max = Math.max(1, max);
        invalidate();
    }

    public void setShowMode(int mode) {
        showMode = mode;
        invalidate();
    }

    public void setUnitText(String text) {
        unitText = text;
        invalidate();
    }

    public void setUnitTextColor(int color) {
        unitPaint.setColor(color);
        invalidate();
    }

    public void setUnitTextSize(int px) {
        unitPaint.setTextSize(px);
        invalidate();
    }

    public void setPercentTextColor(int color) {
        percentPaint.setColor(color);
        invalidate();
    }

    public void setPercentTextSize(int px) {
        percentPaint.setTextSize(px);
        invalidate();
    }

    public void setDotColor(int color) {
        dotColor = color;
        invalidate();
    }

    public void setDotBgColor(int color) {
        dotBgColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float ring = Math.min(cx, cy);
        float dotR = ring * 0.05f;
        float r = ring - dotR;
        int lit = Math.round(DOTS * (float) progress / max);
        for (int i = 0; i < DOTS; i++) {
            double a = 2 * Math.PI * i / DOTS - Math.PI / 2;
            dotPaint.setColor(i < lit ? dotColor : dotBgColor);
            canvas.drawCircle(cx + (float) (r * Math.cos(a)), cy + (float) (r * Math.sin(a)), dotR, dotPaint);
        }
        if (showMode == 0) return;
        String percent = String.valueOf(progress * 100 / max);
        String unit = unitText == null ? "" : unitText;
        float pw = percentPaint.measureText(percent);
        float uw = unitPaint.measureText(unit);
        float x = cx - (pw + uw) / 2f;
        float baseline = cy - (percentPaint.ascent() + percentPaint.descent()) / 2f;
        canvas.drawText(percent, x, baseline, percentPaint);
        canvas.drawText(unit, x + pw, baseline, unitPaint);
    }
}
