package com.xm.adorcam.entity.resp;

import java.io.Serializable;

/**
 * One entry of the device list's layout: a device serial and its place in the list.
 */
public class RespLayoutInfo implements Serializable {
    private String sn;
    private int index;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
