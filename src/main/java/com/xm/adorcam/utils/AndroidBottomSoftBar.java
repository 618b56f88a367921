/*
 * Keeps a content view's height equal to the window's visible display area plus the status bar, so
 * the view follows that area as it changes, for example when a soft keyboard appears.
 * assistActivity builds an instance whose global-layout listener calls resetLayoutByUsableHeight
 * after every layout pass. That method rewrites the stored LayoutParams height and requests a new
 * layout only when the value changed. The other static methods are standalone helpers for the
 * status bar height, a navigation bar width and a Xiaomi gesture-navigation check.
 */
package com.xm.adorcam.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class AndroidBottomSoftBar {

    private View mViewObserved;
    private int usableHeightPrevious;
    private ViewGroup.LayoutParams frameLayoutParams;

    public static void assistActivity(View contentView, Activity activity) {
        // The instance isn't returned; the listener registered in the constructor holds the only
        // reference to it, so it lives as long as that listener stays on the view's tree observer.
        new AndroidBottomSoftBar(contentView, activity);
    }

    private AndroidBottomSoftBar(View contentView, final Activity activity) {
        mViewObserved = contentView;

        mViewObserved.getViewTreeObserver().
                addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        resetLayoutByUsableHeight(activity);
                    }
                });

        // Later changes go through this same LayoutParams object, so resetting height changes the
        // view's own params.
        frameLayoutParams = mViewObserved.getLayoutParams();
    }

    private void resetLayoutByUsableHeight(Activity activity) {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(metrics);

        int usableHeightNow = computeUsableHeight();
        usableHeightNow += getStatusBarHeight(activity);
        // Comparing with the last applied height breaks the cycle in which requestLayout causes
        // another global layout. usableHeightPrevious starts at 0, so the first pass always
        // applies. Example: a frame with top 72 and bottom 2000, plus a 72 px status bar, gives
        // 1928 + 72 = 2000.
        if (usableHeightNow != usableHeightPrevious) {
            AppLog.log("height----->" + usableHeightNow);
            frameLayoutParams.height = usableHeightNow;
            mViewObserved.requestLayout();//请求重新布局
            usableHeightPrevious = usableHeightNow;

        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mViewObserved.getWindowVisibleDisplayFrame(r);

        // The visible frame excludes the status bar area, which is why the caller adds the status
        // bar height back.
        return (r.bottom - r.top);
    }

    //获取状态栏高度
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int screenOrientation = context.getResources().getConfiguration().orientation;
        // In landscape the status bar counts as 0; otherwise the height is read from the platform
        // dimension resource status_bar_height.
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            result = 0;
        } else {
            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    //获取虚拟按键宽度
    public static int getNavigationBarWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();

        int usableWidth = 0;
        int realWidth = 0;
        try {
            Class c = Class.forName("android.view.Display");
            // getRealMetrics is called through reflection; any failure, such as the method not
            // being found, makes the result 0.
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, metrics);
            usableWidth = metrics.widthPixels;
            realWidth = display.getWidth();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

        // The full physical width from getRealMetrics minus the width getWidth reports; for
        // example, 2340 − 2200 = 140 px.
        return usableWidth - realWidth;
    }

    /**
     * 判断是否为小米设备且开启了全面屏手势（force_fsg_nav_bar）
     *
     * @param context
     * @return
     */
    public static boolean isXiaoMi(Context context) {

        if (Build.MANUFACTURER.equals("Xiaomi")) {
            // True only when the manufacturer string is exactly "Xiaomi" and the global setting
            // force_fsg_nav_bar is non-zero; a missing setting reads as 0.
            if (Settings.Global.getInt(context.getContentResolver(), "force_fsg_nav_bar", 0) != 0)
                return true;
        } else {
            AppLog.log("isXiaoMi--->false");
            return false;
        }

        return false;
    }
}
