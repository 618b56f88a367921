/*
 * Blocks touch for its children with a single flag: while intercept is set, every touch stops
 * here.
 */
package com.xm.adorcam.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A layout that, while intercepting, keeps every touch from its children.
 */
public class InterceptLayout extends FrameLayout {
    private boolean intercept;

    public InterceptLayout(Context context) {
        super(context);
    }

    public InterceptLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIntercept(boolean intercept) {
        this.intercept = intercept;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true takes each gesture away from the children; a child already touched gets
        // ACTION_CANCEL.
        return intercept || super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Claiming the event ends its dispatch here, so it reaches neither the children nor the
        // parent.
        return intercept || super.onTouchEvent(event);
    }
}
