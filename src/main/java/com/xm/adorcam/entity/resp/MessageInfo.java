package com.xm.adorcam.entity.resp;

/**
 * One system message: its id, the name it is about, when it came, and its status (the kind of
 * message below 100).
 */
public class MessageInfo {
    private long systemId;
    private String name;
    private long time;
    private int status;

    public long getSystemId() {
        return systemId;
    }

    public void setSystemId(long systemId) {
        this.systemId = systemId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
