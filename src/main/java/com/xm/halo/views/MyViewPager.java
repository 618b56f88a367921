/*
 * A ViewPager whose swipe paging can be switched off with setNoScroll(true). While it is off, both
 * touch hooks return false, so the pager neither takes touches from its children nor handles them
 * itself.
 */
package com.xm.halo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 可禁止滑动的ViewPager
 */
public class MyViewPager extends ViewPager {
    //判断当前的ViewPager是否禁止滑动 true不可以 false可以
    private boolean noScroll = false;

    private static final String TAG = MyViewPager.class.getSimpleName();

    /**
     * Only the XML constructor exists, so the pager is meant to be inflated from a layout.
     */
    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 决定是否可以滑动
     *
     * @param scroll scroll
     * true表示不可以  false表示可以
     */
    public void setNoScroll(boolean scroll) {
        noScroll = scroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (noScroll) {
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (noScroll) {
            return false;
        }
        return super.onTouchEvent(e);
    }
}
