/*
 * Describes one share record: a numeric uuid, the receiving user, a share state, a share level and
 * the RespShareDeviceInfo entries covered by the share.
 */
package com.xm.adorcam.entity.resp.share;

import java.io.Serializable;
import java.util.List;

public class RespShareInfo implements Serializable {
    /**
     * Held as a long, so ids past the int range keep their full value.
     */
    private long uuid;

    private int share_state;
    private String to_user;
    private int share_level;
    /**
     * Null until setDevice_list is called; the getter returns the same list object that was set.
     */
    private List<RespShareDeviceInfo> device_list;

    public int getShare_state() {
        return share_state;
    }

    public void setShare_state(int share_state) {
        this.share_state = share_state;
    }

    public int getShare_level() {
        return share_level;
    }

    public void setShare_level(int share_level) {
        this.share_level = share_level;
    }

    public String getTo_user() {
        return to_user;
    }

    public long getUuid() {
        return uuid;
    }

    public void setUuid(long uuid) {
        this.uuid = uuid;
    }

    public void setTo_user(String to_user) {
        this.to_user = to_user;
    }

    public List<RespShareDeviceInfo> getDevice_list() {
        return device_list;
    }

    public void setDevice_list(List<RespShareDeviceInfo> device_list) {
        this.device_list = device_list;
    }


}
