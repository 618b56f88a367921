/*
 * Plain holder for the identifiers of one target: deviceSn, cameraSn, deviceDid and an integer
 * channel, with no setter checking its value.
 */
package com.xm.adorcam.entity.bus;

public class ParamInfo {
   private String deviceSn;
   private String cameraSn;
   /**
    * Reads 0 when setChannel has not been called.
    */
   private int channel;
   private String deviceDid;

    public String getDeviceDid() {
        return deviceDid;
    }

    public void setDeviceDid(String deviceDid) {
        this.deviceDid = deviceDid;
    }

    public String getCameraSn() {
        return cameraSn;
    }

    public void setCameraSn(String cameraSn) {
        this.cameraSn = cameraSn;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public String getDeviceSn() {
        return deviceSn;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

}
