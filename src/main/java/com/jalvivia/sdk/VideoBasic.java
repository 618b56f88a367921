package com.jalvivia.sdk;

/**
 * Decoded picture size, sent with onCodecNotify code 101 when it changes.
 */
public class VideoBasic {

    private int width;
    private int height;

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
