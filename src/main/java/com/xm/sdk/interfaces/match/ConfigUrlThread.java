/*
 * Runs on its own thread and sends the URL packet through ConfigThread's shared broadcast socket,
 * without reading any reply.
 */
package com.xm.sdk.interfaces.match;

import com.xm.sdk.log.XMLog;

/**
 * Sends the server URL to the device five times, 200 ms apart.
 */
class ConfigUrlThread extends Thread {
    private final ConfigDeviceSSID config;

    ConfigUrlThread(ConfigDeviceSSID config) {
        this.config = config;
    }

    @Override
    public void run() {
        try {
            // Unlike ConfigThread, it never checks config.started, so it makes all five sends
            // unless an exception ends them.
            byte[] packet = ConfigDeviceSSID.buildConfigUrlPacket(config, config.configUrl);
            for (int i = 0; i < 5; i++) {
                ConfigThread.send(packet);
                Thread.sleep(200);
            }
        } catch (Exception e) {
            XMLog.log(e);
        }
    }
}
