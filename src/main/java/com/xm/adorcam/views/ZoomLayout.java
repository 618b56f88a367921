/*
 * Hosts a single child view and scales and pans it through touch: a pinch zooms between 1x and 4x,
 * a one-finger drag pans while zoomed, and a double tap animates back to 1x. At 1x a swipe or held
 * drag reports a direction code to the shaking listener instead. The touch listener set in init
 * updates mode, dx and dy, then feeds the ScaleGestureDetector, whose onScale changes scale. The
 * listener then clamps the translation and writes scale and offset onto the child at index 0, so
 * all these methods share scale, dx, dy and mode.
 */
package com.xm.adorcam.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.xm.adorcam.listener.OnShakingListener;
import com.xm.adorcam.utils.AppLog;
import com.xm.adorcam.utils.ScreenUtil;

public class ZoomLayout extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {

    private static final String TAG = "ZoomLayout";

    ScalableImageView imageView;

    public void setImageView(ScalableImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When the registered image view claims the event, returning false leaves it to the
        // children instead of sending it to this layout's touch listener.
        if (imageView != null && imageView.needMotionEvent(ev)) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private static final float MAX_ZOOM = 4f;           // Maximum zoom ratio 4:1
    private static final float MIN_ZOOM = 1f;           // Minimum zoom ratio 1:1
    private Mode mode = Mode.NONE;
    private float scale = 1;
    /**
     * Zero means no previous factor, so the next onScale accepts any factor.
     */
    private float lastScaleFactor = 0;

    // These variables are used for dragging the view
    private float startX = 0f;
    private float startY = 0f;
    private float dx = 0f;
    private float dy = 0f;
    /**
     * Offset saved when a gesture ends, so the next drag continues from where the view was left.
     */
    private float prevDx = 0f;
    private float prevDy = 0f;

    public ZoomLayout(Context context) {
        super(context);
        init(context);
    }

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public interface ZoomListener {
        void onDown();
    }

    /**
     * A Handler created with no argument posts to the looper of the thread that builds the view,
     * normally the UI thread.
     */
    private Handler mHandler = new Handler();

    // Repeats the shaking callback every second while a long press is held
    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            // Stops repeating once the finger is lifted or the gesture changes mode.
            if (mode != Mode.SHAKING) return;
            if (mOnShakingListener == null) return;
           // From the first repeat onward, onShaking reports the long-press codes 5 to 8 instead
           // of 1 to 4.
           isLongShaking=true;
            ZoomLayout.this.onShaking();
            mHandler.postDelayed(this, 1000);
        }
    };
    private boolean isLongShaking;

    /**
     * The larger axis wins, and a tie goes to the vertical branch. The displacement must reach
     * 50dp, with horizontal using >= and vertical using >. Right gives 3 or 7, left 1 or 5, down 2
     * or 6, up 4 or 8. Example at 3x density (50dp = 150px): dx=120 and dy=-30 sends nothing,
     * while dx=200 sends 3 on a quick release or 7 while held.
     */
    private void onShaking() {
        if (mOnShakingListener == null) return;
        if (Math.abs(dx)>Math.abs(dy)) {
            if (Math.abs(dx) >= ScreenUtil.dp2px(getContext(), 50)) {
                if (dx > 0) {

                    mOnShakingListener.onShaking(isLongShaking?7:3);
                } else {
                    mOnShakingListener.onShaking(isLongShaking?5:1);
                }
            }
        }else if(Math.abs(dy)>ScreenUtil.dp2px(getContext(),50)){
            if (dy > 0) {

                mOnShakingListener.onShaking(isLongShaking?6:2);
            } else {
                mOnShakingListener.onShaking(isLongShaking?8:4);
            }
        }
    }

    ZoomListener zoomListener;
    OnShakingListener mOnShakingListener;

    public void setZoomListener(ZoomListener zoomListener) {
        this.zoomListener = zoomListener;
    }

    public void setOnShakingListener(OnShakingListener mOnShakingListener) {
        this.mOnShakingListener = mOnShakingListener;
        // Drops any pending repeat so it cannot fire for the previous listener's gesture.
        mHandler.removeCallbacks(mRunnable);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    /**
     * time holds the last ACTION_DOWN timestamp, and motion counts events that applied drag or
     * zoom during the current gesture.
     */
    private long time = 0;
    private int motion = 0;

    boolean isDblclick = false;

    private void init(Context context) {
        ScaleGestureDetector scaleDetector = new ScaleGestureDetector(context, this);
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        AppLog.log(TAG, "DOWN");
                        long dtime = System.currentTimeMillis();
                        // Two downs less than 200 ms apart mark a double tap, which is acted on at
                        // ACTION_UP.
                        if (dtime - time < 200) {
                            isDblclick = true;
                        }
                        time = dtime;
                        mHandler.removeCallbacks(mRunnable);
                        // When zoomed, subtracting prevDx makes dx = getX - startX resume from the
                        // old offset. For example, prevDx=-100 and a down at x=300 give
                        // startX=400, and moving to 350 gives dx=-50.
                        if (scale > 1) {
                            mode = Mode.DRAG;
                            startX = event.getX() - prevDx;
                            startY = event.getY() - prevDy;
                        } else {
                            isLongShaking = false;
                            mode = Mode.SHAKING;
                            startX = event.getX();
                            startY = event.getY();
                            dx = 0;
                            dy = 0;
                            // The first repeated callback comes only after the finger has been
                            // held 500 ms, and it repeats every second after that.
                            mHandler.postDelayed(mRunnable, 500);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (mode == Mode.DRAG) {
                            dx = event.getX() - startX;
                            dy = event.getY() - startY;
                        } else if (mode == Mode.SHAKING) {
                            dx = event.getX() - startX;
                            dy = event.getY() - startY;
                        }
                        break;
                    }
                    // A second finger switches to zoom. Lifting any extra finger sets NONE, so the
                    // remaining finger neither drags nor zooms until a new down.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        mode = Mode.ZOOM;
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        mode = Mode.NONE;
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        AppLog.log("========== up ");
                        mHandler.removeCallbacks(mRunnable);
                        // A long press only needs its stop signal. A short press reports one
                        // direction from the final displacement.
                        if (mode == Mode.SHAKING) {
                            if (isLongShaking) {
                                if (mOnShakingListener != null) {
                                    mOnShakingListener.onShakingStop();
                                }
                            } else {
                                onShaking();
                            }
                        }
                        mode = Mode.NONE;
                        prevDx = dx;
                        prevDy = dy;
                        long dtime = System.currentTimeMillis();
                        // Counts as a tap only if released within 150 ms of the down and fewer
                        // than 6 drag or zoom updates were applied.
                        if (dtime - time < 150 && motion < 6) {
                            if (zoomListener != null) {
                                zoomListener.onDown();
                            }
                        }
                        motion = 0;
                        if (isDblclick) {
                            isDblclick = false;
                            toRecoverAnimation();
                        }
                        break;
                    }
                }

                // Runs after the mode update, so the pinch's onScale changes land before the clamp
                // below.
                scaleDetector.onTouchEvent(event);

                // Apply drag and zoom while the gesture is in progress
                if ((mode == Mode.DRAG && scale >= MIN_ZOOM) || mode == Mode.ZOOM) {
                    // Keeps scrolling parents from taking over the gesture while the child is
                    // moved.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // With the pivot at the top-left, the offset must lie in [-(size*(scale-1)),
                    // 0] so the scaled child still covers its box. For example, width 1000 at
                    // scale 2 allows dx from -1000 to 0.
                    float maxDx = (child().getWidth() * (scale - 1));
                    float maxDy = (child().getHeight() * (scale - 1));
                    dx = Math.min(Math.max(dx, -maxDx), 0);
                    dy = Math.min(Math.max(dy, -maxDy), 0);
                    motion++;
                    applyScaleAndTranslation();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();

        // An event whose factor sign differs from the last one is skipped and resets
        // lastScaleFactor, so the following event is accepted.
        if (lastScaleFactor == 0 || (Math.signum(scaleFactor) == Math.signum(lastScaleFactor))) {
            float scaleBefore = scale;
            scale *= scaleFactor;
            // Example: scale 3.5 times factor 1.2 gives 4.2, which is clamped to 4.
            scale = Math.max(MIN_ZOOM, Math.min(scale, MAX_ZOOM));
            lastScaleFactor = scaleFactor;

            float centerX = detector.getFocusX();
            float centerY = detector.getFocusY();

            // Adjust translation to keep the focus point in place while scaling
            dx += (dx - centerX) * (scale / scaleBefore - 1);
            dy += (dy - centerY) * (scale / scaleBefore - 1);
        } else {
            lastScaleFactor = 0;
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // No additional actions needed on scale begin
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

        Log.i(TAG, "onScaleEnd");
    }

    private void applyScaleAndTranslation() {
        applyScaleAndTranslation(false);
    }

    private void applyScaleAndTranslation(boolean forAnimation) {
        // Skips values outside 0 to 102400 rather than applying them.
        if (scale < 0 || scale > 100 * 1024) return;
        if (forAnimation) {
            child().setScaleX(scale);
            child().setScaleY(scale);
            // A top-left pivot is what the translation bounds in init and the focus formula in
            // onScale both assume.
            child().setPivotX(0);
            child().setPivotY(0);
            child().setTranslationX(dx);
            child().setTranslationY(dy);
        } else {
            child().setScaleX(scale);
            child().setScaleY(scale);
            child().setPivotX(0);
            child().setPivotY(0);
            child().setTranslationX(dx);
            child().setTranslationY(dy);
        }
    }

    /**
     * The zoomed view is expected at index 0; getChildAt returns null when the layout is empty.
     */
    private View child() {
        return getChildAt(0);
    }

    /**
     * Interpolates linearly from the captured start values to scale 1 and zero offset over 300 ms.
     * For example, from scale 3 and dx -600, halfway gives scale 2 and dx -300.
     */
    private void toRecoverAnimation() {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
        valueAnimator.setDuration(300);
        float startScale = scale;
        float changeValue = scale - 1;
        float startDy = dy;
        float startDx = dx;
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedFraction = animation.getAnimatedFraction();
                scale = startScale - (changeValue) * animatedFraction;
                dy = startDy * (1 - animatedFraction);
                dx = startDx * (1 - animatedFraction);
                applyScaleAndTranslation(true);
            }
        });
        valueAnimator.start();
    }

    private enum Mode {
        NONE,
        DRAG,
        ZOOM,
        SHAKING
    }

}
