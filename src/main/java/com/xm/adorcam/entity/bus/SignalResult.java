package com.xm.adorcam.entity.bus;

import java.io.Serializable;

/**
 * The body of a signal EventBusInfo: the command it carries.
 */
public class SignalResult implements Serializable {
    private int cmd;

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }
}
