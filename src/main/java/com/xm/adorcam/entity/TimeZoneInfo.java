/*
 * Mutable holder for one time zone entry, made of a region string, a zone name and an integer zone
 * value, with toString printing all three for logging.
 */
package com.xm.adorcam.entity;

public class TimeZoneInfo {
   private String region;
   private String zoneName;
   /**
    * Reads 0 until setZone is called, just as both strings read null.
    */
   private int zone;

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public int getZone() {
        return zone;
    }

    public void setZone(int zone) {
        this.zone = zone;
    }

    @Override
    public String toString() {
        return "TimeZoneInfo{" +
                "region='" + region + '\'' +
                ", zoneName='" + zoneName + '\'' +
                ", zone=" + zone +
                '}';
    }
}
