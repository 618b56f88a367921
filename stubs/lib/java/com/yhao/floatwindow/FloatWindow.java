// Stand-in for FloatWindow (com.yhao.floatwindow, not served): a view floating over each of the app's
// activities while it is resumed (not over other apps), draggable, and sliding to the nearer side edge
// when its move type is 3.
package com.yhao.floatwindow;

import android.animation.TimeInterpolator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class FloatWindow {
    private static IFloatWindow window;

    public static Builder with(Context context) {
        return new Builder(context.getApplicationContext());
    }

    public static IFloatWindow get() {
        return window;
    }

    public static class Builder {
        private final Context context;
        private View view;
        /** Sizes and places: [screen side: 0 width, 1 height, share of it]. */
        private final float[][] spec = {{0, 0.2f}, {0, 0.2f}, {0, 0}, {1, 0}};
        private int moveType = 2;
        private long duration = 300;
        private TimeInterpolator interpolator;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setWidth(int screenType, float ratio) {
            spec[0] = new float[]{screenType, ratio};
            return this;
        }

        public Builder setHeight(int screenType, float ratio) {
            spec[1] = new float[]{screenType, ratio};
            return this;
        }

        public Builder setX(int screenType, float ratio) {
            spec[2] = new float[]{screenType, ratio};
            return this;
        }

        public Builder setY(int screenType, float ratio) {
            spec[3] = new float[]{screenType, ratio};
            return this;
        }

        /** 0: fixed, 3: slides to the nearer side edge after a drag, else: stays where dropped. */
        public Builder setMoveType(int moveType) {
            this.moveType = moveType;
            return this;
        }

        public Builder setMoveStyle(long duration, TimeInterpolator interpolator) {
            this.duration = duration;
            this.interpolator = interpolator;
            return this;
        }

        /** Only in-app showing is offered here: the window is never drawn over other apps. */
        public Builder setDesktopShow(boolean show) {
            return this;
        }

        public void build() {
            // Each build replaces the single window kept here, with no tag, whereas the library
            // keeps windows by tag and throws when a tag is used twice.
            window = new Window(this);
        }
    }

    private static class Window implements IFloatWindow, Application.ActivityLifecycleCallbacks {
        private final Builder b;
        private final int width;
        private final int height;
        private float x;
        private float y;

        Window(Builder b) {
            this.b = b;
            DisplayMetrics dm = b.context.getResources().getDisplayMetrics();
            width = size(dm, b.spec[0]);
            height = size(dm, b.spec[1]);
            x = size(dm, b.spec[2]);
            y = size(dm, b.spec[3]);
            b.view.setOnTouchListener(new Drag());
            ((Application) b.context).registerActivityLifecycleCallbacks(this);
        }

        private static int size(DisplayMetrics dm, float[] spec) {
            return (int) ((spec[0] == 0 ? dm.widthPixels : dm.heightPixels) * spec[1]);
        }

        @Override
        public View getView() {
            return b.view;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            detach();
            ViewGroup content = activity.findViewById(android.R.id.content);
            if (content == null) return;
            // The view goes into the resumed activity's content frame and is placed by
            // translation, so it is clipped to that frame, whereas the library adds its view
            // through the WindowManager.
            content.addView(b.view, new FrameLayout.LayoutParams(width, height));
            b.view.setTranslationX(x);
            b.view.setTranslationY(y);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            detach();
        }

        private void detach() {
            if (b.view.getParent() instanceof ViewGroup) {
                ((ViewGroup) b.view.getParent()).removeView(b.view);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        private class Drag implements View.OnTouchListener {
            private float downX, downY, startX, startY;
            private boolean moved;

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = e.getRawX();
                        downY = e.getRawY();
                        startX = v.getTranslationX();
                        startY = v.getTranslationY();
                        moved = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = e.getRawX() - downX;
                        float dy = e.getRawY() - downY;
                        int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                        if (b.moveType != 0 && (moved || Math.hypot(dx, dy) > slop)) {
                            moved = true;
                            v.setTranslationX(startX + dx);
                            v.setTranslationY(startY + dy);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (!moved) {
                            v.performClick();
                        } else {
                            x = v.getTranslationX();
                            y = v.getTranslationY();
                            if (b.moveType == 3 && v.getParent() instanceof View) {
                                int parentWidth = ((View) v.getParent()).getWidth();
                                x = x + v.getWidth() / 2f < parentWidth / 2f ? 0 : parentWidth - v.getWidth();
                                v.animate().translationX(x).setDuration(b.duration).setInterpolator(b.interpolator).start();
                            }
                        }
                        return true;
                    default:
                        return false;
                }
            }
        }
    }
}
