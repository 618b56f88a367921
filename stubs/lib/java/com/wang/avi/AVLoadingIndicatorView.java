// Stand-in for AVLoadingIndicatorView (com.wang.avi, not served): three dots that pulse in turn while the
// view is shown.
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The dot colour is fixed grey here, and layout attributes such as indicatorColor, which
        // the library reads, are not applied.
        paint.setColor(0xFF999999);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = getWidth() / 3f;
        float maxR = Math.min(step, getHeight()) / 2f * 0.8f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 3; i++) {
            double phase = ((t + i * 120) % 750) / 750.0 * 2 * Math.PI;
            float r = (float) (maxR * (0.55 + 0.45 * Math.cos(phase)));
            canvas.drawCircle(step * i + step / 2f, getHeight() / 2f, r, paint);
        }
        if (isShown()) {
            postInvalidateOnAnimation();
        }
    }
}
