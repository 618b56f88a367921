package com.xm.sdk.interfaces;

import com.xm.sdk.bean.DevAPInfo;

/**
 * Wi-Fi setup over the device's access point: status 1 ack, 0 device info (info set), -4 refused,
 * -6 unreadable reply.
 */
public interface ConfigWIFIListener {
    void ConfigWIFIStatus(DevAPInfo info, int status);
}
