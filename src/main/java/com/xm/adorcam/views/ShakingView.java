/*
 * Draws a round four-way pad and turns touches on it into direction callbacks on an
 * OnShakingListener. onTouchEvent picks a quadrant (pressIndex) or the centre disc (isPressSmall)
 * on ACTION_DOWN and asks for a redraw, and onDraw reads those fields to shade the pressed part. A
 * quadrant held past 300 ms starts mRunnable, which sets isLongPress and then reports a long-press
 * code every second until release; a shorter press reports a short code on release. getShakingType
 * turns pressIndex and isLongPress into the code sent, and isReady gates all touch handling.
 */
package com.xm.adorcam.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.xm.adorcam.listener.OnShakingListener;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.ScreenUtil;

public class ShakingView extends View {

    private int color_default = Color.argb(0xff, 0xff, 0xff, 0xff);
    private int color_press = Color.argb(0xff, 0xaa, 0xaa, 0xaa);
    private int color_line = Color.rgb(0xee, 0xee, 0xee);
    private int color_line_arrows = Color.rgb(44, 202, 177);

    /**
     * Translucent versions of the four colours above, used instead of them whenever isLand is set.
     */
    private int color_default_land = Color.argb(0x88, 0xff, 0xff, 0xff);
    private int color_press_land = Color.argb(0x88, 0xaa, 0xaa, 0xaa);
    private int color_line_land = Color.argb(0x88, 0xee, 0xee, 0xee);
    private int color_line_arrows_land = Color.argb(0x88, 44, 202, 177);

    private Paint mPaint;
    /**
     * Pressed quadrant: -1 none, 0 left, 1 top, 2 right, 3 bottom, as chosen in onTouchEvent and
     * matched by the arc angles in onDraw.
     */
    private int pressIndex = -1;
    private boolean isReady;
    float dx, dy;
    /**
     * Time of the ACTION_DOWN that hit the centre disc; a release within 500 ms of it counts as a
     * close tap.
     */
    long time;
    boolean isPressSmall;
    private boolean isLand;
    OnShakingListener mOnShakingListener;

    /**
     * Only stores the flag; the palette switches on the next draw, which this setter does not
     * request.
     */
    public void setLand(boolean land) {
        isLand = land;
    }

    public ShakingView(Context context) {
        super(context);
        initView();
    }

    public ShakingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ShakingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }


    private void initView() {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setStrokeWidth(5);
        mPaint.setColor(color_default);
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Geometry comes from the height alone and is centred at (h/2, h/2), so the pad fills an
        // h-by-h square; w leaves a 5 px margin on every side.
        int h = canvas.getHeight();
        int w = h - 10;
        canvas.drawColor(Color.TRANSPARENT);
        mPaint.setStrokeWidth(5);
        mPaint.setColor(isLand ? color_default_land : color_default);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(h / 2, h / 2, w / 2, mPaint);

        mPaint.setStyle(Paint.Style.STROKE);
        int wi = w / 5;
        // The stroke is centred on rectF, so with rectF inset by 5 plus half the stroke, the band
        // runs from radius wi out to w/2. With h=210: w=200, wi=40, stroke 60, rectF from 35 to
        // 175, band from radius 40 to 100.
        mPaint.setStrokeWidth(w / 2 - wi);
        RectF rectF = new RectF();
        rectF.left = 5 + (w / 2 - wi) / 2;
        rectF.right = h - 5 - (w / 2 - wi) / 2;
        rectF.top = 5 + (w / 2 - wi) / 2;
        rectF.bottom = h - 5 - (w / 2 - wi) / 2;

        // Canvas angles run clockwise from the positive x axis, so 135 to 225 is the left quarter,
        // 225 to 315 the top, 315 to 45 the right and 45 to 135 the bottom.
        if (pressIndex == 0) {
            drawArc(canvas, rectF, 135, 90, false, pressIndex == 0);
        } else if (pressIndex == 1) {
            drawArc(canvas, rectF, 225, 90, false, pressIndex == 1);
        } else if (pressIndex == 2) {
            drawArc(canvas, rectF, 315, 90, false, pressIndex == 2);
        } else if (pressIndex == 3) {
            drawArc(canvas, rectF, 45, 90, false, pressIndex == 3);
        }
        mPaint.setStrokeWidth(5);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(isLand ? color_line_arrows_land : color_line_arrows);
        canvas.drawCircle(h / 2, h / 2, wi, mPaint);

        // Outline of the centre disc, grey while it is pressed.
        mPaint.setColor(isPressSmall ? isLand ? color_press_land : color_press : (isLand ? color_line_land : color_line));
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(h / 2, h / 2, wi, mPaint);
        if (isPressSmall) {
            mPaint.setStyle(Paint.Style.FILL);
            // The press overlay always uses the translucent grey, even in the opaque palette, so
            // the arrow colour below still shows through.
            mPaint.setColor(color_press_land);
            canvas.drawCircle(h / 2, h / 2, wi, mPaint);
        }

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(ScreenUtil.dp2px(getContext(), 2));
        mPaint.setColor(isLand ? color_line_arrows_land : color_line_arrows);
        // The chevron path is built once, from the height of the first draw, and reused on every
        // later draw.
        if (mPath == null) {
            // Each chevron has arms arrowArm long and its tip 2*wi from the centre, pointing
            // outward: left, right, top, bottom in that order. With h=210 and wi=40 the left tip
            // sits at x=25.
            int arrowArm = ScreenUtil.dp2px(getContext(), 10);
            mPath = new Path();
            mPath.moveTo(h / 2 - wi * 2 + arrowArm, h / 2 - arrowArm);
            mPath.lineTo(h / 2 - wi * 2, h / 2);
            mPath.lineTo(h / 2 - wi * 2 + arrowArm, h / 2 + arrowArm);


            mPath.moveTo(h / 2 + wi * 2 - arrowArm, h / 2 - arrowArm);
            mPath.lineTo(h / 2 + wi * 2, h / 2);
            mPath.lineTo(h / 2 + wi * 2 - arrowArm, h / 2 + arrowArm);

            mPath.moveTo(h / 2 - arrowArm, h / 2 - wi * 2 + arrowArm);
            mPath.lineTo(h / 2, h / 2 - wi * 2);
            mPath.lineTo(h / 2 + arrowArm, h / 2 - wi * 2 + arrowArm);

            mPath.moveTo(h / 2 - arrowArm, h / 2 + wi * 2 - arrowArm);
            mPath.lineTo(h / 2, h / 2 + wi * 2);
            mPath.lineTo(h / 2 + arrowArm, h / 2 + wi * 2 - arrowArm);

        }
        canvas.drawPath(mPath, mPaint);
    }

    Path mPath;

    private void drawArcLine(Canvas canvas, RectF rectF, int startAngle, int sweepAngle, boolean useCenter) {
        canvas.drawArc(rectF, startAngle, sweepAngle, useCenter, mPaint);
    }

    private void drawArc(Canvas canvas, RectF rectF, int startAngle, int sweepAngle, boolean useCenter, boolean isPress) {
        mPaint.setColor(isPress ? (isLand ? color_press_land : color_press) : (isLand ? color_default_land : color_default));
        canvas.drawArc(rectF, startAngle, sweepAngle, useCenter, mPaint);
    }

    public void setReady(boolean ready) {
        isReady = ready;
    }

    /**
     * Delay in ms from ACTION_DOWN on a quadrant to the first long-press report.
     */
    private final int longPressTime = 300;
    boolean isLongPress;
    private Handler mHandler = new Handler();
    /**
     * First runs 300 ms after the press; it marks the press as long, reschedules itself every 1000
     * ms and reports the long code for the held quadrant each time, until ACTION_UP, ACTION_CANCEL
     * or a not-ready touch removes it.
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            isLongPress = true;
            mHandler.postDelayed(this, 1000);
            if (mOnShakingListener != null)
                mOnShakingListener.onShaking(getShakingType());
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        AppLog.log("=========================");
        // While not ready, any touch ends a running long press with onShakingStop, clears the
        // highlight and returns false so the event is not consumed.
        if (!isReady) {
            mHandler.removeCallbacks(mRunnable);
            if (isLongPress) {
                isLongPress = false;
                if (mOnShakingListener != null) {
                    mOnShakingListener.onShakingStop();
                }
            }
            if (pressIndex != -1) {
                pressIndex = -1;
                postInvalidate();
            }
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isLongPress = false;
                isPressSmall = false;
                pressIndex = -1;
                // Hit test against the drawn pad, centred at half the height on both axes; lengthX
                // is positive left of centre and lengthY positive above it.
                int circleHalf = getHeight() / 2;
                dx = event.getX();
                dy = event.getY();
                float lengthX = circleHalf - dx;
                float lengthY = circleHalf - dy;

                double length = Math.sqrt(lengthX * lengthX + lengthY * lengthY);
                // Outside the pad the event is still consumed but nothing is marked, so the later
                // ACTION_UP reports nothing.
                if (length > circleHalf) {
                    return true;
                }
                // Within a fifth of the height the touch is on the centre disc, which has no long
                // press and no direction.
                if (length < getHeight() / 5) {
                    isPressSmall = true;
                    time = System.currentTimeMillis();
                    postInvalidate();
                    return true;
                }

                mHandler.removeCallbacks(mRunnable);
                mHandler.postDelayed(mRunnable, longPressTime);
                // The larger of |lengthX| and |lengthY| picks the axis and the sign picks the
                // side. Touch at (10, 105) with height 210: lengthX=95, lengthY=0, dValue=95,
                // giving 0, left. Touch at (105, 200): lengthY=-95, lengthX=0 > -95, dValue=-95,
                // giving 3, bottom. Ties with dValue 0 fall to 3 or 1.
                float dValue = Math.abs(lengthX) - Math.abs(lengthY);
                if (lengthX > lengthY) {
                    if (dValue > 0) {
                        pressIndex = 0;
                    } else {
                        pressIndex = 3;
                    }
                } else {

                    if (dValue > 0) {
                        pressIndex = 2;
                    } else {
                        pressIndex = 1;
                    }
                }
                postInvalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // A release before the runnable fired is a tap and reports the short code; once it
                // has fired, the long codes were already sent, so only onShakingStop follows.
                if (!isLongPress) {
                    if (pressIndex >= 0 && mOnShakingListener != null) {
                        mOnShakingListener.onShaking(getShakingType());
                    }
                }
                if (isPressSmall) {
                    if (System.currentTimeMillis() - time < 500) {
                        if (mOnShakingListener != null) {
                            mOnShakingListener.onClose();
                        }
                    }
                }
                if (isLongPress) {
                    if (mOnShakingListener != null) {
                        mOnShakingListener.onShakingStop();
                    }
                }
                // Reset so the next gesture starts clean and no queued repeat fires after release.
                mHandler.removeCallbacks(mRunnable);
                isLongPress = false;
                isPressSmall = false;
                pressIndex = -1;
                postInvalidate();
                break;

        }

        return true;
    }

    /**
     * Short codes are left 3, top 2, right 1, bottom 4; each long code is the short one plus 4.
     * Returns -1 when nothing is pressed.
     */
    private int getShakingType() {
        int shakingType = -1;

        switch (pressIndex) {
            case 0:
                shakingType = isLongPress ? 7 : 3;
                break;
            case 1:
                shakingType = isLongPress ? 6 : 2;
                break;
            case 2:
                shakingType = isLongPress ? 5 : 1;
                break;
            case 3:
                shakingType = isLongPress ? 8 : 4;
                break;

        }
        return shakingType;
    }


    public void setOnShakingListener(OnShakingListener contentShakingListener) {
        mOnShakingListener = contentShakingListener;
    }
}
