/*
 * Callbacks of a device search: one for each device found, and one when the search times out.
 */
package com.xm.sdk.interfaces;

import com.xm.sdk.bean.DevSearchInfo;

public interface SearchDIDListener {
    void onSearchNewDevice(DevSearchInfo info);

    void onSearchTimeOut();
}
