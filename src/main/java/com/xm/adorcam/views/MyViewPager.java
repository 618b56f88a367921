package com.xm.adorcam.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class MyViewPager extends ViewPager {
    private static final String TAG = "MyViewPager";

    private boolean isScroll = false;

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 切换是否可以左右滑动
     * @param isScroll 为 true 时禁止左右滑动
     */
    public void setNoScroll(boolean isScroll) {
        this.isScroll = isScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent arg0) {
        // When isScroll is true, returning false here and in onTouchEvent keeps the pager from
        // taking swipes, so touches go to children or parents instead.
        if (isScroll) {
            return false;
        } else {
            return super.onInterceptTouchEvent(arg0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent arg0) {
        if (isScroll) {
            return false;
        } else {
            return super.onTouchEvent(arg0);
        }
    }
}
