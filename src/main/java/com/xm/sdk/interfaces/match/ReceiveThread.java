/*
 * Loops while config.started is set, reading with a one-second timeout so the flag is checked
 * again at least once a second. Each valid reply is appended to infoBuffer, its 16-byte header is
 * parsed, and handleResponse deals with the rest.
 */
package com.xm.sdk.interfaces.match;

import com.xm.sdk.log.XMLog;

/**
 * Reads the device's replies to the Wi-Fi settings until the device sends its info (status 0).
 */
class ReceiveThread extends Thread {
    private final ConfigDeviceSSID config;

    ReceiveThread(ConfigDeviceSSID config) {
        this.config = config;
    }

    @Override
    public void run() {
        try {
            while (config.started) {
                byte[] data = ConfigThread.receive(1000);
                // Timeouts, datagrams shorter than a header, and datagrams whose header fails the
                // check are skipped before they reach infoBuffer.
                if (data == null || data.length < 16 || !ConfigDeviceSSID.checkResponseHeader(config, data)) {
                    continue;
                }
                config.infoBuffer.write(data);
                ResponseHeader header = ConfigDeviceSSID.parseHeader(config, config.infoBuffer.read(16));
                if (ConfigDeviceSSID.handleResponse(config, config.infoBuffer, false, header)
                        && header != null && header.getType() != ConfigDeviceSSID.CMD_REQUEST_ACK) {
                    // An ack keeps the loop running. Any other handled reply clears the shared
                    // flag, and that also ends ConfigThread's send loop.
                    config.started = false;
                }
            }
        } catch (Exception e) {
            XMLog.log(e);
        }
    }
}
