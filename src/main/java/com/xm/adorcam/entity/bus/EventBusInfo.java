/*
 * Serializable event payload with two flags, signal and p2p, plus an untyped body that the
 * receiver must cast; they start false, false and null.
 */
package com.xm.adorcam.entity.bus;

import java.io.Serializable;

public class EventBusInfo implements Serializable {

   private boolean signal;
   private Object body;
   private boolean p2p;

    public boolean isSignal() {
        return signal;
    }

    public void setSignal(boolean signal) {
        this.signal = signal;
    }

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public boolean isP2p() {
        return p2p;
    }

    public void setP2p(boolean p2p) {
        this.p2p = p2p;
    }
}
