package com.xm.sdk.interfaces.match;

/**
 * The 16-byte header of a device's reply during Wi-Fi setup: its type and its payload length.
 */
public class ResponseHeader {

    private int type;
    private int length;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
