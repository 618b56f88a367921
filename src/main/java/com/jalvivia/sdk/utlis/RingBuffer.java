package com.jalvivia.sdk.utlis;

/**
 * Fixed-size byte FIFO between an audio producer and consumer. When a write does not fit, the
 * oldest bytes are dropped so the newest audio is kept.
 */
public class RingBuffer {

    private final byte[] buffer;
    private int readPos;
    private int count;

    public RingBuffer() {
        this(32000);
    }

    public RingBuffer(int capacity) {
        buffer = new byte[capacity];
    }

    public synchronized int available() {
        return count;
    }

    public synchronized void clear() {
        readPos = 0;
        count = 0;
    }

    /**
     * Returns up to length bytes, fewer when fewer are buffered.
     */
    public synchronized byte[] read(int length) {
        int n = Math.min(length, count);
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            out[i] = buffer[(readPos + i) % buffer.length];
        }
        readPos = (readPos + n) % buffer.length;
        count -= n;
        return out;
    }

    public synchronized void write(byte[] data) {
        // Only the last capacity bytes of an oversized write can be kept.
        int start = Math.max(0, data.length - buffer.length);
        for (int i = start; i < data.length; i++) {
            if (count == buffer.length) {
                readPos = (readPos + 1) % buffer.length;
                count--;
            }
            buffer[(readPos + count) % buffer.length] = data[i];
            count++;
        }
    }
}
