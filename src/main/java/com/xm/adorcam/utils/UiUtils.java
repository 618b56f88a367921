package com.xm.adorcam.utils;

import android.content.Context;

/**
 * dp to pixels for list decorations and rows.
 */
public class UiUtils {

    public static int dp2px(Context context, float dp) {
        return ScreenUtil.dp2px(context, dp);
    }
}
