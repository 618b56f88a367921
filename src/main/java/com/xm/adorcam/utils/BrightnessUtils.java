/*
 * Converts between a window's screenBrightness (a float from 0 to 1, or negative for no override)
 * and an integer from 0 to 255.
 */
package com.xm.adorcam.utils;

import android.view.Window;
import android.view.WindowManager;

/**
 * The brightness of one window, 0 to 255; -1 stands for the system's own brightness.
 */
public class BrightnessUtils {

    public static int getWindowBrightness(Window window) {
        float brightness = window.getAttributes().screenBrightness;
        if (brightness < 0) {
            return -1;
        }
        // Truncates rather than rounds: 0.5 gives 127.
        return (int) (brightness * 255);
    }

    public static void setWindowBrightness(Window window, int brightness) {
        WindowManager.LayoutParams params = window.getAttributes();
        // A negative value clears the override; a value above 255 is capped, so 300 gives 1.0.
        params.screenBrightness = brightness < 0
                ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : Math.min(brightness, 255) / 255f;
        window.setAttributes(params);
    }
}
