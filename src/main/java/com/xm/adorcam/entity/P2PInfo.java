package com.xm.adorcam.entity;

public class P2PInfo {
    private String remoteIP;
    private String did;
    private int mode;
    private String region;

    public String getRemoteIP() {
        return remoteIP;
    }

    public void setRemoteIP(String remoteIP) {
        this.remoteIP = remoteIP;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getRegion() {
        return region;
    }

    private String[] regionIP = {
            "203.0.113.1-(BeiJing/P2P)",
            "203.0.113.2-(HangZhou/P2P)",
            "203.0.113.3-(HangZhou/Relay)",
            "203.0.113.4-(ShenZhen/P2P)",
            "203.0.113.5-(ShenZhen/Relay)",
            "203.0.113.6-(US-east/P2P)",
            "203.0.113.6-(US-east/P2P)",
            "203.0.113.7-(US-east/Relay)",
            "203.0.113.8-US-(east/P2P)",
            "203.0.113.9-(US-west/P2P)",
            "203.0.113.10-(US-west/Relay)",
            "203.0.113.11-(Southeast/P2P)",
    };

    /**
     * The first table entry that region starts with, or whose address equals region, wins, and only
     * that entry is stored. Other input keeps its text with "-LAN" added after a
     * 192.168 prefix, else "-unknown". A null region throws NullPointerException.
     */
    public void setRegion(String region) {
        for (int i = 0; i < regionIP.length; i++) {
            if (region.startsWith(regionIP[i]) || regionIP[i].startsWith(region + "-")) {
                this.region = regionIP[i];
                return;
            }
        }
        if (region.startsWith("192.168")) {
            this.region = region + "-LAN";
        } else {
            this.region = region + "-unknown";
        }
    }
}
