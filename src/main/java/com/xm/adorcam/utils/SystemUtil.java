package com.xm.adorcam.utils;

import android.os.Build;

import java.util.Locale;

/**
 * The phone's brand, model, Android version and language, as the User-Agent and the feedback
 * form send them.
 */
public class SystemUtil {

    public static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }
}
