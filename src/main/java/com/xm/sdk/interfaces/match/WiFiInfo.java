/*
 * Holds one entry of the device's Wi-Fi list: channel, signal, and the network's name and
 * security, each kept both as a string and as raw bytes. The setters store byte arrays by
 * reference.
 */
package com.xm.sdk.interfaces.match;

/**
 * A network that the device sees, as its Wi-Fi list reports it.
 */
public class WiFiInfo {

    private int channel;
    private int siganl;
    private String ssid;
    /**
     * Set apart from ssid, and nothing here keeps the two forms in step, so each one must be
     * filled on its own.
     */
    private byte[] rawSSID;
    private String security;
    /**
     * Paired with security in the same way that rawSSID is paired with ssid.
     */
    private byte[] rawSecurity;

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getSiganl() {
        return siganl;
    }

    public void setSiganl(int siganl) {
        this.siganl = siganl;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public byte[] getRawSSID() {
        return rawSSID;
    }

    public void setRawSSID(byte[] rawSSID) {
        this.rawSSID = rawSSID;
    }

    public String getSecurity() {
        return security;
    }

    public void setSecurity(String security) {
        this.security = security;
    }

    public byte[] getRawSecurity() {
        return rawSecurity;
    }

    public void setRawSecurity(byte[] rawSecurity) {
        this.rawSecurity = rawSecurity;
    }
}
