/*
 * Decides whether a software navigation bar is currently shown at the bottom of the screen.
 * hasNavigationBar combines a reflective query of the system window manager, saying whether the
 * device offers such a bar, with a settings lookup saying whether it has been hidden.
 * getDeviceInfo picks the settings key by device brand, and checjNavigation picks the settings
 * table by API level and brand. A missing settings key counts as not hidden, while a failed
 * reflective query counts as no bar.
 */
package com.xm.halo.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;

import java.lang.reflect.Method;

/**
 * description : 设备虚拟按钮工具类
 */

public class NavgationbarUtils {
    /**
     * 判断是否有导航栏
     */
    public static boolean hasNavigationBar(Context context) {
        // True only when the device offers a bar and the brand-specific setting does not mark it
        // hidden.
        return deviceHasNavigationBar() && !checjNavigation(context);
    }

    /**
     * 虚拟键是否隐藏了
     */
    public static boolean checjNavigation(Context context) {
        // Below Lollipop the key is read from the System table, on VIVO and OPPO from the Secure
        // table, and on other brands from the Global table; a missing key reads as 0, meaning not
        // hidden.
        boolean ifHideNavigation = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {//5.0以下
            ifHideNavigation = Settings.System.getInt(context.getContentResolver(),
                    getDeviceInfo(), 0) != 0;
        } else if (Build.BRAND.equalsIgnoreCase("VIVO") || Build.BRAND.equalsIgnoreCase("OPPO")) {
            ifHideNavigation = Settings.Secure.getInt(context.getContentResolver(),
                    getDeviceInfo(), 0) != 0;//ifHide=1代表虚拟键hide
        } else if (!Build.BRAND.equalsIgnoreCase("VIVO") && !Build.BRAND.equalsIgnoreCase("OPPO")) {//5.0以上
            ifHideNavigation = Settings.Global.getInt(context.getContentResolver(),
                    getDeviceInfo(), 0) != 0;
        }

        return ifHideNavigation;
    }

    /**
     * 检测是否开启了全面屏手势，开启返回 true，否则 false
     */
    private static boolean navigationGestureEnabled(Context context) {
        // Reads the same brand key as checjNavigation, but always from the Global table whatever
        // the brand or API level.
        int val = Settings.Global.getInt(context.getContentResolver(), getDeviceInfo(), 0);

        return val != 0;
    }

    /**
     * 根据不同的手机设备，获取设备设置的Key
     */
    private static String getDeviceInfo() {
        String brand = Build.BRAND;
        // An empty or unlisted brand gets the same key as HUAWEI; HONOR is matched
        // case-sensitively, while the other brands ignore case.
        if (TextUtils.isEmpty(brand)) {
            return "navigationbar_is_min";
        } else if (brand.equalsIgnoreCase("HUAWEI")||"HONOR".equals(brand)) {
            AppLog.log("机型----->HUAWEI");
            return "navigationbar_is_min";
        } else if (brand.equalsIgnoreCase("XIAOMI")) {
            return "force_fsg_nav_bar";
        } else if (brand.equalsIgnoreCase("VIVO")) {
            return "navigation_gesture_on";
        } else if (brand.equalsIgnoreCase("OPPO")) {
            return "navigation_gesture_on";
        } else if (brand.equalsIgnoreCase("samsung")){
            return "navigationbar_hide_bar_enabled";//全面屏
        }else {
            return "navigationbar_is_min";
        }
    }

    /**
     * 底部是否有虚拟按钮
     */
    public static boolean deviceHasNavigationBar() {
        boolean hasNavigationBar = false;
        try {
            // WindowManagerGlobal and its service are reached by reflection; from Android 10 the
            // service's hasNavigationBar takes a display id and is asked about the default
            // display, while earlier versions use the no-argument form.
            Class<?> windowManagerGlobal = Class.forName("android.view.WindowManagerGlobal");
            Method m = windowManagerGlobal.getDeclaredMethod("getWindowManagerService");
            m.setAccessible(true);
            Object windowManagerService = m.invoke(null);
            boolean perDisplay = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            Method hasNavBar = perDisplay
                    ? windowManagerService.getClass().getDeclaredMethod("hasNavigationBar", int.class)
                    : windowManagerService.getClass().getDeclaredMethod("hasNavigationBar");
            hasNavBar.setAccessible(true);
            hasNavigationBar = (Boolean) (perDisplay
                    ? hasNavBar.invoke(windowManagerService, Display.DEFAULT_DISPLAY)
                    : hasNavBar.invoke(windowManagerService));
        } catch (Exception e) {
            // Any reflection failure, such as a missing class or method, is printed and leaves the
            // result false.
            e.printStackTrace();
        }
        return hasNavigationBar;
    }
}
