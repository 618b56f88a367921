/*
 * Works like ReceiveThread, but over wifiListBuffer and the listening flag. It reads with a
 * one-second timeout, and each datagram with a valid 16-byte header is appended and its header
 * parsed.
 */
package com.xm.sdk.interfaces.match;

import com.xm.sdk.log.XMLog;

/**
 * Reads the device's Wi-Fi list reply (type 261) while the list is wanted.
 */
class WifiScanThread extends Thread {
    private final ConfigDeviceSSID config;

    WifiScanThread(ConfigDeviceSSID config) {
        this.config = config;
    }

    @Override
    public void run() {
        try {
            while (config.listening) {
                byte[] data = ConfigThread.receive(1000);
                if (data == null || data.length < 16 || !ConfigDeviceSSID.checkResponseHeader(config, data)) {
                    continue;
                }
                config.wifiListBuffer.write(data);
                ResponseHeader header = ConfigDeviceSSID.parseHeader(config, config.wifiListBuffer.read(16));
                // The type is tested before handleResponse, so replies of any other type are never
                // handled. Clearing listening after a handled list also ends ListRequestThread's
                // loop without its -5 report.
                if (header != null && header.getType() == ConfigDeviceSSID.CMD_RECIVE_DATA_ACK
                        && ConfigDeviceSSID.handleResponse(config, config.wifiListBuffer, true, header)) {
                    config.listening = false;
                }
            }
        } catch (Exception e) {
            XMLog.log(e);
        }
    }
}
