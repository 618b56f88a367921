package com.xm.adorcam.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import com.xm.adorcam.R;

/**
 * Short banners on a screen: error (red), warning (orange) and success messages, shown at the top
 * of the screen that holds the given view, from any thread. Short(...).bellow(...) shows one
 * just below a given view instead.
 */
public class SnackBarUtils {
    private final Snackbar mSnackbar;

    private SnackBarUtils(Snackbar snackbar) {
        mSnackbar = snackbar;
    }

    public static void topErrorMessage(Context context, View view, String message) {
        // A screen that is closing shows nothing.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        show(view, message, R.color.error_color, Gravity.TOP);
    }

    public static void topWarnMessage(View view, String message) {
        show(view, message, R.color.warn_color, Gravity.TOP);
    }

    public static void topSuccessMessage(View view, String message) {
        show(view, message, R.color.default_color, Gravity.TOP);
    }

    public static void bottomSuccessMessage(View view, String message) {
        show(view, message, R.color.default_color, Gravity.BOTTOM);
    }

    /**
     * A short banner for the caller to place (see bellow).
     */
    public static SnackBarUtils Short(View view, String message) {
        return new SnackBarUtils(make(view, message, R.color.default_color));
    }

    /**
     * Shows the banner right under targetView. contentViewTop is the top of the window's content
     * area, which the banner's parent starts at; marginLeft and marginRight are in pixels.
     */
    public void bellow(View targetView, int contentViewTop, int marginLeft, int marginRight) {
        int[] location = new int[2];
        targetView.getLocationInWindow(location);
        int top = location[1] + targetView.getHeight() - contentViewTop;
        place(mSnackbar, Gravity.TOP, top, marginLeft, marginRight);
        mSnackbar.show();
    }

    private static void show(final View view, final String message, final int colorId, final int gravity) {
        if (view == null) {
            return;
        }
        view.post(new Runnable() {
            @Override
            public void run() {
                Snackbar snackbar = make(view, message, colorId);
                place(snackbar, gravity, 0, 0, 0);
                snackbar.show();
            }
        });
    }

    /**
     * A snackbar whose content is the top_snackbar_title banner in the given colour.
     */
    private static Snackbar make(View view, String message, int colorId) {
        Snackbar snackbar = Snackbar.make(view, "", Snackbar.LENGTH_SHORT);
        ViewGroup layout = (ViewGroup) snackbar.getView();
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.setPadding(0, 0, 0, 0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            layout.getChildAt(i).setVisibility(View.GONE);
        }
        View banner = LayoutInflater.from(view.getContext()).inflate(R.layout.top_snackbar_title, layout, false);
        TextView messageTv = banner.findViewById(R.id.top_snack_message);
        messageTv.setText(message);
        messageTv.setBackgroundResource(colorId);
        layout.addView(banner, 0);
        return snackbar;
    }

    private static void place(Snackbar snackbar, int gravity, int top, int left, int right) {
        View layout = snackbar.getView();
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = gravity;
        } else if (params instanceof CoordinatorLayout.LayoutParams) {
            ((CoordinatorLayout.LayoutParams) params).gravity = gravity;
        }
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).setMargins(left, top, right, 0);
        }
        layout.setLayoutParams(params);
    }
}
