/*
 * Posts each toast to a Handler on the main looper, so background threads may call showToast.
 */
package com.xm.adorcam.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.xm.adorcam.MyApplication;

/**
 * Short toasts over the application context, from any thread.
 */
public class ToastUtils {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static void showToast(final String message) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                // The application context lets the toast appear without any activity.
                Toast.makeText(MyApplication.getAppContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
