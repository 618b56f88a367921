/*
 * Reports whether location is available, counting either the GPS or the network location provider
 * as enough; openGPS has an empty body and changes no setting.
 */
package com.xm.adorcam.utils;

import android.content.Context;
import android.location.LocationManager;

public class GpsUtil {

    /**
     * 判断GPS是否开启，GPS或者AGPS开启一个就认为是开启的
     * @param context
     * @return true 表示开启
     */
    public static final boolean isOPen(final Context context) {
        LocationManager locationManager
                = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Both providers are queried and the results ORed, so GPS off with network on still gives
        // true.
        return gps || network;
    }

    /**
     * 不执行任何操作
     * @param context
     */
    public static final void openGPS(final Context context) {
    }
}
