package com.xm.adorcam.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.xm.adorcam.MyApplication;

import java.util.List;

/**
 * The phone's Wi-Fi state and scan results, for the add-camera guide (cameras join 2.4 GHz
 * networks only).
 */
public class WifiUtils {
    /** is24GHzWifi: the network was seen on 2.4 GHz. */
    private static final int WIFI_24G = 1;
    /** is24GHzWifi: the network was seen, but only on 5 GHz. */
    private static final int WIFI_NOT_24G = 2;
    /** is24GHzWifi: the network is not among the scan results. */
    private static final int WIFI_NOT_FOUND = 3;

    private static WifiUtils instance;
    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;

    private WifiUtils(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static synchronized WifiUtils getInstance() {
        if (instance == null) {
            instance = new WifiUtils(MyApplication.getAppContext());
        }
        return instance;
    }

    public void startScan() {
        wifiManager.startScan();
    }

    public boolean getWifiEnable() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * True while the phone is connected to a Wi-Fi network.
     */
    public boolean getConnectState() {
        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    public int is24GHzWifi(String ssid) {
        String name = ssid == null ? "" : ssid.replace("\"", "");
        List<ScanResult> results = wifiManager.getScanResults();
        boolean found = false;
        if (results != null) {
            for (ScanResult result : results) {
                if (name.equals(result.SSID)) {
                    found = true;
                    if (result.frequency > 2400 && result.frequency < 2500) {
                        return WIFI_24G;
                    }
                }
            }
        }
        return found ? WIFI_NOT_24G : WIFI_NOT_FOUND;
    }
}
