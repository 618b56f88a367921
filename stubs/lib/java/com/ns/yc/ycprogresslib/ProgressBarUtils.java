// Stand-in for YCProgressLib (com.ns.yc.ycprogresslib, not served): unit conversion for the progress views.
package com.ns.yc.ycprogresslib;

import android.content.Context;

public class ProgressBarUtils {
    public static int dp2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
