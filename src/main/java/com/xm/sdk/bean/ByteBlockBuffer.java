package com.xm.sdk.bean;

/**
 * Collects the packets of a picture (or a block of logged audio) until it is read out whole.
 */
public class ByteBlockBuffer extends ByteQueue {

    public ByteBlockBuffer(int capacity) {
        super(capacity);
    }

    public void append(byte[] bytes) {
        write(bytes);
    }

    public void reset() {
        clear();
    }
}
