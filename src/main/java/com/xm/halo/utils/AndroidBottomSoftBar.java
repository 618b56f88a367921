/*
 * Keeps a view's layout height equal to the height of the visible window frame plus the status bar
 * height, checking again on every global layout pass. It also offers static helpers: one measures
 * the navigation bar width, one reads the status bar height, and one reads a Xiaomi-only global
 * setting. assistActivity builds an instance that nothing else references except the layout
 * listener it registers on the view's tree observer.
 */
package com.xm.halo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

public class AndroidBottomSoftBar {
    private View mViewObserved;
    /**
     * Starts at 0, so the first layout pass always applies a height.
     */
    private int usableHeightPrevious;
    /**
     * The view's own params object is changed in place, so the view must already have layout
     * params when assistActivity is called.
     */
    private ViewGroup.LayoutParams frameLayoutParams;

    private AndroidBottomSoftBar(View content, Activity activity) {
        mViewObserved = content;
        mViewObserved.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                resetLayoutByUsableHeight(activity);
            }
        });
        frameLayoutParams = mViewObserved.getLayoutParams();
    }


    /**
     * No reference to the instance is returned or kept. It stays reachable only through the
     * listener on the view's ViewTreeObserver.
     */
    public static void assistActivity(View content, Activity activity) {
        new AndroidBottomSoftBar(content, activity);
    }

    private void resetLayoutByUsableHeight(Activity activity) {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        int usableHeightNow = computeUsableHeight();

        // For example, a visible frame 2000 px tall plus an 80 px status bar gives a height of
        // 2080. The change check matters because requestLayout triggers another global layout
        // pass, and without it every pass would request layout again.
        usableHeightNow += getStatusBarHeight(activity);
        if (usableHeightNow != usableHeightPrevious) {
            AppLog.log("height----->" + usableHeightNow); //度量数据
            frameLayoutParams.height = usableHeightNow;
            mViewObserved.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }

    /**
     * 获取导航栏宽度
     */
    public static int getNavigationBarWidth(Context context) {
        int navigationBarWidth = 0;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        int mRealWidth = 0;
        int mOriginWidth = 0;
        try {
            // getRealMetrics is called by reflection. If it throws, both widths stay 0 and the
            // result is 0. For example, a real width of 2340 and a display width of 2200 give 140.
            final Class<?> c = Class.forName("android.view.Display");
            c.getMethod("getRealMetrics", DisplayMetrics.class)
                    .invoke(display, displayMetrics);
            mRealWidth = displayMetrics.widthPixels;
            mOriginWidth = display.getWidth();
        } catch (Exception e) {
            e.printStackTrace();
        }

        navigationBarWidth = mRealWidth - mOriginWidth;
        return navigationBarWidth;
    }

    public static boolean isXiaoMi(Context context) {
        // The manufacturer must match "Xiaomi" exactly, including case. If the global setting is
        // absent, it defaults to 0, which gives false.
        boolean manufacturer = Build.MANUFACTURER.equals("Xiaomi");

        if (manufacturer) {
            return Settings.Global.getInt(context.getContentResolver(), "force_fsg_nav_bar", 0) != 0;
        } else {
            AppLog.log("isXiaoMi--->false");

        }
        return false;
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mViewObserved.getWindowVisibleDisplayFrame(r);
        // The visible display frame leaves out areas covered by system bars or the soft keyboard.
        return (r.bottom - r.top);
    }

    public static int getStatusBarHeight(Context context){
        int result = 0;
        int mDualCutoutMode =  context.getResources().getConfiguration().orientation;
        // In landscape the status bar height is always reported as 0, without a resource lookup.
        if (mDualCutoutMode== Configuration.ORIENTATION_LANDSCAPE)
            return 0;

        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        result = context.getResources().getDimensionPixelSize(resourceId);

        AppLog.log("getStatusBarHeight-->"+result);
        return result;
    }


}
