// Stand-in for the vendor's native P2P library (PPCS): the details of an open session, filled by
// PPCS_APIs.PPCS_Check.
package com.p2p.pppp_api;

public class st_PPCS_Session {
    int skt;
    String remoteIP;
    int remotePort;
    String myLocalIP;
    int myLocalPort;
    String myWanIP;
    int myWanPort;
    int connectTime;
    String did;
    int mode;

    public int getSkt() {
        return skt;
    }

    public String getRemoteIP() {
        return remoteIP;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public String getMyLocalIP() {
        return myLocalIP;
    }

    public int getMyLocalPort() {
        return myLocalPort;
    }

    public String getMyWanIP() {
        return myWanIP;
    }

    public int getMyWanPort() {
        return myWanPort;
    }

    /** seconds since the session opened */
    public int getConnectTime() {
        return connectTime;
    }

    public String getDID() {
        return did;
    }

    /** 0 direct (P2P), 1 relayed */
    public int getMode() {
        return mode;
    }
}
