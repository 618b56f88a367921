// Stand-in for LoadingButton (com.flod.loadingbutton, not served): a button that, between start() and
// cancel(), draws a turning arc after its text (or, when shrinking is on, instead of it).
package com.flod.loadingbutton;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatButton;

public class LoadingButton extends AppCompatButton {
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private ValueAnimator animator;
    private boolean enableShrink = true;
    private int endDrawableSize;
    private float angle;
    private boolean loading;

    public LoadingButton(Context context) {
        this(context, null);
    }

    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(getTextSize() * 0.14f);
        endDrawableSize = (int) (getTextSize() * 1.2f);
    }

    public LoadingButton setEnableShrink(boolean enable) {
        enableShrink = enable;
        return this;
    }

    /** The arc's size in pixels. */
    public LoadingButton setLoadingEndDrawableSize(int size) {
        endDrawableSize = size;
        invalidate();
        return this;
    }

    public LoadingButton setLoadingStrokeWidth(int width) {
        arcPaint.setStrokeWidth(width);
        invalidate();
        return this;
    }

    public void start() {
        loading = true;
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, 360f);
            animator.setDuration(1000);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(a -> {
                angle = (float) a.getAnimatedValue();
                invalidate();
            });
        }
        animator.start();
        invalidate();
    }

    public void cancel() {
        loading = false;
        if (animator != null) {
            animator.cancel();
        }
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With shrinking on, this stub only hides the text and keeps the button at its full size,
        // unlike the library, which animates the button's width down around the turning arc.
        if (!(loading && enableShrink)) {
            super.onDraw(canvas);
        }
        if (!loading) return;
        float size = Math.min(endDrawableSize, getHeight() - getPaddingTop() - getPaddingBottom());
        float cx;
        if (enableShrink) {
            cx = getWidth() / 2f;
        } else {
            float textWidth = getPaint().measureText(getText().toString());
            cx = Math.min(getWidth() / 2f + textWidth / 2f + size * 0.75f, getWidth() - getPaddingRight() - size / 2f);
        }
        float cy = getHeight() / 2f;
        float r = size / 2f - arcPaint.getStrokeWidth() / 2f;
        arcRect.set(cx - r, cy - r, cx + r, cy + r);
        arcPaint.setColor(getCurrentTextColor());
        canvas.drawArc(arcRect, angle, 270f, false, arcPaint);
    }
}
