// Stand-in for Huawei HMS push (com.huawei.hms, vendor repository only): HMS Core is not on this device,
// so no push token can be had and getToken fails.
package com.huawei.hms.aaid;

import android.content.Context;

import com.huawei.hms.common.ApiException;

public class HmsInstanceId {
    private HmsInstanceId() {
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    public String getToken(String appId, String scope) throws ApiException {
        throw new ApiException("HMS Core is not available: no token for app " + appId + ", scope " + scope);
    }
}
