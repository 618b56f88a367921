/*
 * Makes a VideoView take exactly the size its parent offers instead of the video's own fitted
 * size, so the view fills whatever space the layout gives it.
 */
package com.xm.adorcam.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * 功能描述：测量时直接采用父布局给定的宽高，使视频视图可随布局动态调整大小
 */
public class MyVideoView extends VideoView{
    
    public MyVideoView(Context context) {
        super(context);
    }

    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getDefaultSize with 0 returns the spec's size for EXACTLY and AT_MOST and 0 for
        // UNSPECIFIED, and these values replace what super.onMeasure measured.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
