/*
 * ScaleContainer turns touches into scale and translation on its first child, with the pivot
 * pinned at the child's top-left corner. onScale changes the scale and shifts the child.
 * One-finger moves shift it directly. Both go through translate, which clamps the translation so
 * the scaled child always covers the container. Sizes are never changed, only view transforms.
 */
package com.xm.adorcam.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the event video: two fingers zoom its first child (1x to 4x) about their focus, one
 * finger pans the zoomed child within the container.
 */
public class ScaleContainer extends FrameLayout {
    private static final float MAX_SCALE = 4f;
    private final ScaleGestureDetector scaleDetector;
    private float scale = 1f;
    /**
     * Last pointer position, used to turn each move into a delta.
     */
    private float lastX;
    private float lastY;

    public ScaleContainer(Context context) {
        this(context, null);
    }

    public ScaleContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                View child = getChildAt(0);
                if (child == null) {
                    return false;
                }
                float before = scale;
                // Clamped to the 1x–4x range, so a pinch past either end is ignored.
                scale = Math.max(1f, Math.min(scale * detector.getScaleFactor(), MAX_SCALE));
                // Keeps the point under the fingers in place.
                float focusX = detector.getFocusX() - child.getTranslationX();
                float focusY = detector.getFocusY() - child.getTranslationY();
                // focusX is the distance from the child's left edge to the fingers, in scaled
                // pixels; scaling by scale/before moves that point by focusX*(ratio-1). Example:
                // before 1, scale 2, focus 300, translation 0 gives dx -300, and 300 + 2·(-300)
                // brings the point back to 300.
                translate(child, -focusX * (scale / before - 1), -focusY * (scale / before - 1));
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Takes touches from the child during a pinch or while zoomed; at 1x a single finger still
        // reaches the child.
        return ev.getPointerCount() > 1 || scale > 1f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Fed every event before the child check, so the detector keeps its gesture state.
        scaleDetector.onTouchEvent(event);
        View child = getChildAt(0);
        if (child == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning waits during a pinch, but lastX and lastY are updated on every move, so
                // the first pan after a pinch does not jump.
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    translate(child, event.getX() - lastX, event.getY() - lastY);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Moves lastX and lastY to a finger that stays down, so the next one-finger move
                // is measured from that finger.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            default:
                break;
        }
        return true;
    }

    private void translate(View child, float dx, float dy) {
        child.setPivotX(0);
        child.setPivotY(0);
        child.setScaleX(scale);
        child.setScaleY(scale);
        // At scale 1 both minimums are 0, so the translation resets to 0. With a 1000 px container
        // and child at scale 2, minX is -1000, so the translation stays between -1000 and 0 and no
        // edge shows a gap.
        float minX = getWidth() - child.getWidth() * scale;
        float minY = getHeight() - child.getHeight() * scale;
        child.setTranslationX(Math.min(0, Math.max(minX, child.getTranslationX() + dx)));
        child.setTranslationY(Math.min(0, Math.max(minY, child.getTranslationY() + dy)));
    }
}
