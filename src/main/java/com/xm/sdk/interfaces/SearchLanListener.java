package com.xm.sdk.interfaces;

/**
 * onSearchLan gets the reply of the device found on the LAN; onSearchTimeOut ends every search.
 */
public interface SearchLanListener {
    void onSearchLan(String reply);

    void onSearchTimeOut();
}
