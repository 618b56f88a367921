package com.xm.sdk.interfaces.match;

import com.xm.sdk.codec.ByteUtils;
import com.xm.sdk.log.XMLog;

/**
 * Asks the device for the networks it sees (command 257, the name filter as payload) once a second;
 * after 10 s without a list the request fails with -5.
 */
class ListRequestThread extends Thread {
    private final ConfigDeviceSSID config;

    ListRequestThread(ConfigDeviceSSID config) {
        this.config = config;
    }

    @Override
    public void run() {
        byte[] filter = config.wifiListFilter == null ? new byte[0] : config.wifiListFilter.getBytes();
        byte[] packet = new byte[16 + filter.length];
        System.arraycopy(ByteUtils.intToBytes(296362683), 0, packet, 0, 4);
        System.arraycopy(ByteUtils.intToBytes(257), 0, packet, 4, 4);
        System.arraycopy(ByteUtils.intToBytes(filter.length), 0, packet, 8, 4);
        System.arraycopy(filter, 0, packet, 16, filter.length);
        try {
            for (int i = 0; i < 10 && config.listening; i++) {
                ConfigThread.send(packet);
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            XMLog.log(e);
        }
        if (config.listening) {
            config.listening = false;
            ConfigDeviceSSID.notifyWifiListFailed(config, null, -5);
        }
    }
}
