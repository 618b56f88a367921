/*
 * Draws a vertical slider: a dark background, a thin centred track, and a circle whose position
 * maps to a progress from 0 at the top to maxProgress at the bottom. onMeasure derives the track
 * length and the pixels per progress unit from the measured height, and applies any progress set
 * before measuring. Touches and setScrollProgress both store scrollY as the circle's distance
 * above the bottom end of the track, and drawCircle converts it back to a y coordinate.
 */
package com.xm.adorcam.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.xm.adorcam.R;
import com.xm.adorcam.utils.ScreenUtil;

/**
 * 描述：自定义垂直滚动进度条
 */
public class VerticalScrollView extends View {
    private final int maxProgress = 150;
    private Paint paint;
    private float width;
    private float height;
    /**
     * Track length in pixels: the height minus a circle radius and a margin at each end.
     */
    private float progressHeight;
    /**
     * Pixels per progress unit; it stays 0 until the first onMeasure.
     */
    private float singleProgressScale;
    private float scrollY; //当前滚动位置到底部的高度
    private float circleRadius; //圆圈半径
    private float topBottomMargin;//顶部底部的边距
    private float progressMargin; //圆圈 + 底部/顶部的边距
    private OnScrollChangeListener listener;
    private boolean hasPendingProgress;
    private int pendingProgress;

    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        this.listener = listener;
    }

    public interface OnScrollChangeListener {
        void onScrollValue(float currentProgress);
    }

    public VerticalScrollView(Context context) {
        this(context, null);
    }

    public VerticalScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circleRadius = ScreenUtil.dp2px(getContext(), 10);
        topBottomMargin = ScreenUtil.dp2px(getContext(), 2);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        progressMargin = circleRadius + topBottomMargin;
        progressHeight = height - 2 * progressMargin;
        // Example: height 300 with progressMargin 36 gives progressHeight 228 and a scale of
        // 1.52px per unit.
        singleProgressScale = progressHeight / maxProgress;
        if (hasPendingProgress && singleProgressScale > 0) {
            scrollY = progressHeight - pendingProgress * singleProgressScale;
            hasPendingProgress = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawRect(canvas);
        drawProgress(canvas);
        drawCircle(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float cX = event.getX();
        float cY = event.getY();
        // Touches outside the view's bounds are not consumed.
        if (cX < 0 || cX > width) {
            return false;
        }
        if (cY < 0 || cY > height) {
            return false;
        }
        float minY = progressMargin;
        float maxY = height - minY;
        // Touches above or below the track clamp the circle to the track's ends.
        if (cY < minY) {
            scrollY = 0;
        } else if (cY > maxY) {
            scrollY = height - 2 * progressMargin;
        } else {
            scrollY = cY - minY;
        }
        // At this point scrollY is measured from the top of the track. Example: cY = 112 with a
        // margin of 36 gives scrollY 76, which is progress 50 at 1.52px per unit.
        float currentProgress = scrollY / singleProgressScale;
        if (this.listener != null) {
            this.listener.onScrollValue(currentProgress);
        }
        // Converts to a distance from the bottom (228 − 76 = 152), so drawCircle draws at 300 − 36
        // − 152 = 112, exactly under the finger.
        scrollY = progressHeight - scrollY;
        this.invalidate();
        return true;
    }


    /**
     * 设置滚动的进度
     */
    public void setScrollProgress(int progress) {
        // Before the first onMeasure both terms are 0, so the progress is kept and applied
        // once the view is measured.
        if (singleProgressScale <= 0) {
            pendingProgress = progress;
            hasPendingProgress = true;
        }
        // Progress p puts the circle p × scale below the top of the track, which is the same
        // mapping the touch handler uses.
        scrollY = progressHeight - progress * singleProgressScale;
        this.invalidate();
    }

    /**
     * 绘制背景
     */
    private void drawRect(Canvas canvas) {
        RectF rectF = new RectF();
        rectF.top = 0;
        rectF.left = 0;
        rectF.right = width;
        rectF.bottom = height;
        paint.setColor(getResources().getColor(R.color.color_0a0a0a));
        canvas.drawRect(rectF, paint);
    }

    /**
     * 绘制进度条
     */
    private void drawProgress(Canvas canvas) {
        float progressWidth = ScreenUtil.dp2px(getContext(), 4);
        RectF rectF = new RectF();
        rectF.top = progressMargin;
        rectF.left = width / 2 - progressWidth / 2;
        rectF.right = width / 2 + progressWidth / 2;
        rectF.bottom = progressHeight + progressMargin;
        paint.setColor(getResources().getColor(R.color.color_title_text_white));
        float corner = ScreenUtil.dp2px(getContext(), 2);
        canvas.drawRoundRect(rectF, corner, corner, paint);
    }


    /**
     * 绘制圈
     */
    private void drawCircle(Canvas canvas) {
        float cx = width / 2 + 1;
        paint.setColor(getResources().getColor(R.color.color_title_devices));
        // The circle's y is the bottom end of the track minus scrollY.
        canvas.drawCircle(cx, height - progressMargin - scrollY, circleRadius, paint);
    }

}
