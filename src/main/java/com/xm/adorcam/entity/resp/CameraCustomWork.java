/*
 * Serializable pair of integers, trigger and clip, each starting at 0 and stored without any
 * check.
 */
package com.xm.adorcam.entity.resp;

import java.io.Serializable;

public class CameraCustomWork implements Serializable {
   private int trigger;
   private int clip;

    public int getClip() {
        return clip;
    }

    public void setClip(int clip) {
        this.clip = clip;
    }

    public int getTrigger() {
        return trigger;
    }

    public void setTrigger(int trigger) {
        this.trigger = trigger;
    }
}
