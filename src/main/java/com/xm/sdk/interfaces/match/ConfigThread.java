package com.xm.sdk.interfaces.match;

import com.xm.sdk.log.XMLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Sends the Wi-Fi settings to the device, whose access point the phone has joined, every 500 ms
 * until the setup stops (a reply, StopConfigUsingAP) or a minute has passed. The setup packets go
 * by UDP broadcast to the port of the LAN search; this class holds the one socket that the setup
 * threads share.
 */
class ConfigThread extends Thread {
    private static DatagramSocket socket;
    private final ConfigDeviceSSID config;

    ConfigThread(ConfigDeviceSSID config) {
        this.config = config;
    }

    static synchronized DatagramSocket socket() throws IOException {
        if (socket == null || socket.isClosed()) {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
        }
        return socket;
    }

    static void send(byte[] packet) throws IOException {
        socket().send(new DatagramPacket(packet, packet.length, InetAddress.getByName(SearchDID.DEST_IP), SearchDID.DEST_PORT));
    }

    /**
     * One datagram, or null when none came within timeoutMs.
     */
    static byte[] receive(int timeoutMs) throws IOException {
        DatagramSocket s = socket();
        byte[] buf = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        s.setSoTimeout(timeoutMs);
        try {
            s.receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        byte[] data = new byte[packet.getLength()];
        System.arraycopy(buf, 0, data, 0, data.length);
        return data;
    }

    @Override
    public void run() {
        try {
            byte[] packet = config.token != null
                    ? ConfigDeviceSSID.buildTokenConfigPacket(config, config.ssid, config.password, config.mode, config.token)
                    : ConfigDeviceSSID.buildConfigPacket(config, config.ssid, config.password, config.mode);
            for (int i = 0; i < 120 && config.started; i++) {
                send(packet);
                Thread.sleep(500);
            }
        } catch (Exception e) {
            XMLog.log(e);
        }
        config.started = false;
    }
}
