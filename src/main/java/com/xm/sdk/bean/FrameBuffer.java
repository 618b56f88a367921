package com.xm.sdk.bean;

/**
 * Collects the packets of one audio or video frame until the frame is read out whole.
 */
public class FrameBuffer extends ByteQueue {

    public FrameBuffer(int capacity) {
        super(capacity);
    }

    public void reset() {
        clear();
    }
}
