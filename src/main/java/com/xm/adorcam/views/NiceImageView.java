/*
 * Clips the drawn image to a circle when enabled; the path is rebuilt on every draw, so it follows
 * size changes.
 */
package com.xm.adorcam.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image that can be clipped to a circle (avatars, camera thumbnails).
 */
public class NiceImageView extends AppCompatImageView {
    private final Path clip = new Path();
    private boolean circle;

    public NiceImageView(Context context) {
        this(context, null);
    }

    public NiceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void isCircle(boolean isCircle) {
        circle = isCircle;
        // Redraws at once, so toggling takes effect without a new image.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (circle) {
            clip.reset();
            // The radius is half the shorter side, so on a non-square view the circle is centred
            // and leaves strips on the longer sides.
            clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
            canvas.clipPath(clip);
        }
        super.onDraw(canvas);
    }
}
