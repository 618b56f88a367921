/*
 * Decides whether the ROM is one of two vendor systems by reading that vendor's version property,
 * or failing that by the manufacturer name.
 */
package com.xm.adorcam.utils;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Tells Huawei's EMUI and Xiaomi's MIUI apart from other Android builds, by the system
 * properties each of them sets.
 */
public class RomUtil {
    private static final String KEY_EMUI_VERSION = "ro.build.version.emui";
    private static final String KEY_MIUI_VERSION = "ro.miui.ui.version.name";

    public static boolean isEmui() {
        return !TextUtils.isEmpty(getProp(KEY_EMUI_VERSION)) || "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isMiui() {
        return !TextUtils.isEmpty(getProp(KEY_MIUI_VERSION)) || "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Calls the hidden SystemProperties.get through reflection, and any exception returns null;
     * TextUtils.isEmpty treats null as absent, so the manufacturer check then decides.
     */
    private static String getProp(String name) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Method get = properties.getMethod("get", String.class);
            return (String) get.invoke(null, name);
        } catch (Exception e) {
            return null;
        }
    }
}
