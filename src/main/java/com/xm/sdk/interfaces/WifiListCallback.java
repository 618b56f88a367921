package com.xm.sdk.interfaces;

import com.xm.sdk.interfaces.match.WiFiInfo;

import java.util.List;

/**
 * The networks that the device sees: status 1 with the list, -5 when the request failed, -6 when
 * the reply could not be read.
 */
public interface WifiListCallback {
    void onWifiList(List<WiFiInfo> list, int status);
}
