/*
 * Groups six values for one device row: the serial, the did, an int icon, and the device, share
 * and mode names. Each setter only stores its argument, so unset Strings stay null and icon stays
 * 0. Nothing here links modeName to a SecurityModeItem's modeName.
 */
package com.xm.adorcam.entity;

public class SecurityDeviceItem {
    private String deviceSn;
    private String deviceDid;
    /**
     * An int rather than a String, so it reads 0, not null, until setIcon runs.
     */
    private int icon;
    private String deviceName;
    private String shareName;
    private String modeName;

    public String getDeviceSn() {
        return deviceSn;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    public String getDeviceDid() {
        return deviceDid;
    }

    public void setDeviceDid(String deviceDid) {
        this.deviceDid = deviceDid;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getShareName() {
        return shareName;
    }

    public void setShareName(String shareName) {
        this.shareName = shareName;
    }

    public String getModeName() {
        return modeName;
    }

    public void setModeName(String modeName) {
        this.modeName = modeName;
    }
}
