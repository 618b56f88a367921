/*
 * Carries a request's int code and whether the network was available. Both start at 0 and false,
 * and nothing here stores HTTP_NETWORK_ERROR into code.
 */
package com.xm.adorcam.entity;

public class HttpErrorInfo {
    public static final int HTTP_NETWORK_ERROR = 1;
    private boolean isNetworkAvailable;
    private int code;

    public boolean isNetworkAvailable() {
        return isNetworkAvailable;
    }

    public void setNetworkAvailable(boolean networkAvailable) {
        isNetworkAvailable = networkAvailable;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
