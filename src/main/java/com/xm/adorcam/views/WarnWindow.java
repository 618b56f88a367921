/*
 * Shows a message banner across the top of the screen through WindowManager and removes it again
 * after a set duration. WarnWindowBuild collects the message, the background color resource and
 * the duration; build creates the window once from those values, and after that the builder's
 * setters forward changes straight to it. show adds the view only if it is not already shown, and
 * a delayed task on the view removes it. isWindowShowing keeps addView and removeView from running
 * twice on the same view.
 */
package com.xm.adorcam.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.xm.adorcam.R;

public class WarnWindow {
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mParams;
    private View mView;
    private TextView mMessageTv;
    /**
     * A color resource id such as ERROR_COLOR, applied with setBackgroundResource rather than as a
     * color value.
     */
    private int mBackgroupColor;
    private int mDuration;
    private String mMessage;
    private boolean isWindowShowing;

    private static final String TAG = "WarnWindow";

    // 错误颜色
    public static final int ERROR_COLOR = R.color.error_color;
    // 警告颜色
    public static final int WARN_COLOR = R.color.warn_color;
    // 默认颜色
    public static final int DEFAULT_COLOR = R.color.default_color;

    @SuppressLint("InflateParams")
    private WarnWindow(Context context, WarnWindowBuild build) {
        this.mBackgroupColor = build.color;
        this.mDuration = build.duration;
        this.mMessage = build.message;

        initWindow(context);
    }

    @SuppressLint("InflateParams")
    private void initWindow(Context context) {
        // With a null context nothing is created, so showWindow and hideWindow later do nothing.
        if (null == context) {
            return;
        }

        mView = LayoutInflater.from(context).inflate(R.layout.top_snackbar_title, null);
        mMessageTv = mView.findViewById(R.id.top_snack_message);
        mMessageTv.setText(mMessage);
        mMessageTv.setBackgroundResource(mBackgroupColor);
        mMessageTv.setVisibility(View.VISIBLE);

        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        mParams = new WindowManager.LayoutParams();

        // Not focusable, so key input keeps going to the window underneath while the banner is
        // visible.
        mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mParams.format = PixelFormat.TRANSLUCENT;
        mParams.gravity = Gravity.TOP;
        mParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    /**
     * 设置动画
     */
    private void setAnimation() {

    }

    /**
     * 显示通告
     */
    private void showWindow() {
        if (null != mWindowManager
                && null != mParams
                && null != mView
                && !isShowing()) {
            mWindowManager.addView(mView, mParams);
            isWindowShowing = true;
            // The banner stays for the builder's duration, in milliseconds.
            mView.postDelayed(this::hideWindow, mDuration);
        }
    }

    /**
     * 取消通告
     */
    private void hideWindow() {
        if (null != mWindowManager
                && null != mParams
                && null != mView
                && isShowing()) {
            mWindowManager.removeView(mView);
            isWindowShowing = false;
        }
    }

    /**
     * 判断当前通告的状况
     */
    private boolean isShowing() {
        return isWindowShowing;
    }

    /**
     * 设置提示信息
     */
    private void setMessage(String message) {
        if (null != mMessageTv) {
            mMessageTv.setText(message);
        }
    }

    /**
     * 设置动画停留的时间
     */
    private void setDuration(int duration) {
        // Takes effect on the next showWindow, because the delay is read when the banner is added.
        this.mDuration = duration;
    }

    private void setBackgroundColor(int color) {
        if (null != mMessageTv) {
            mMessageTv.setBackgroundResource(color);
        }
    }

    /**
     * 返回 状态栏高度
     */
    private static int getStatusBarHeight(Context context) {
        if (null == context) {
            return 0;
        }
        int result = 0;
        // Looks up the platform's status bar dimension; returns 0 if the resource is missing or
        // the context is null.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }


    /**
     * 通告 builder
     */
    public static class WarnWindowBuild {
        private WarnWindow mWindow;
        private int color;
        private int duration;
        private String message;
        private Context context;

        /**
         * Values set before build are stored and applied to the text view when build creates the
         * window.
         */
        public WarnWindowBuild setMessage(String message) {
            this.message = message;

            if (null != mWindow) {
                mWindow.setMessage(message);
            }

            return this;
        }

        public WarnWindowBuild setBackgroundColor(int color) {
            this.color = color;
            if (null != mWindow) {
                mWindow.setBackgroundColor(color);
            }

            return this;
        }

        public WarnWindowBuild setDuration(int duration) {
            this.duration = duration;

            if (null != mWindow) {
                mWindow.setDuration(duration);
            }
            return this;
        }

        public WarnWindowBuild build(Context context) {
            if (null == mWindow) {
                // Created only on the first call; later calls keep the same window and ignore the
                // new context.
                mWindow = new WarnWindow(context, this);
            }

            return this;
        }

        /**
         * build must be called first, because show calls methods on mWindow directly.
         */
        public void show() {
            if (!mWindow.isShowing()) {
                mWindow.showWindow();
            }
        }
    }
}
