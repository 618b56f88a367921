package com.xm.sdk.interfaces.match;

import com.xm.sdk.log.XMLog;

/**
 * The other setup packet (magic 0x55AA55AA): sent every 500 ms until the device answers or 30 s
 * have passed; the answer goes to parseLoockResponse.
 */
class LoockThread extends Thread {
    private final ConfigDeviceSSID config;

    LoockThread(ConfigDeviceSSID config) {
        this.config = config;
    }

    @Override
    public void run() {
        try {
            byte[] packet = ConfigDeviceSSID.buildLoockConfigPacket(config, config.ssid, config.password, config.mode);
            for (int i = 0; i < 60; i++) {
                ConfigThread.send(packet);
                byte[] reply = ConfigThread.receive(500);
                if (reply != null && reply.length >= 16 && ConfigDeviceSSID.parseLoockResponse(config, reply)) {
                    return;
                }
            }
        } catch (Exception e) {
            XMLog.log(e);
        }
    }
}
