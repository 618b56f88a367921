/*
 * A lazily created singleton holds the application context that init supplies. isNetworkAvailable
 * asks the ConnectivityManager for the active network and reports whether it is connected. Before
 * init, or without that service, it reports no network.
 */
package com.xm.adorcam.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the phone has a working network connection. init must run first (MyApplication).
 */
public class NetWorkUtils {
    private static NetWorkUtils instance;
    private Context mContext;

    public static synchronized NetWorkUtils getInstance() {
        if (instance == null) {
            instance = new NetWorkUtils();
        }
        return instance;
    }

    public void init(Context context) {
        // The application context is kept, not the caller's, so the singleton does not keep an
        // Activity alive.
        mContext = context.getApplicationContext();
    }

    public boolean isNetworkAvailable() {
        if (mContext == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives false.
        return info != null && info.isConnected();
    }
}
