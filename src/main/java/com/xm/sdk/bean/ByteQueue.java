package com.xm.sdk.bean;

/**
 * First-in first-out byte queue shared by the receive paths: bytes are written at the end and
 * read from the front. The buffer grows as needed; the size given is only the starting room.
 */
public class ByteQueue {
    private byte[] data;
    private int head;
    private int tail;

    public ByteQueue() {
        this(4096);
    }

    public ByteQueue(int capacity) {
        data = new byte[Math.max(capacity, 16)];
    }

    public void write(byte[] bytes) {
        if (bytes != null) {
            write(bytes, bytes.length);
        }
    }

    public synchronized void write(byte[] bytes, int length) {
        if (bytes == null || length <= 0) {
            return;
        }
        if (tail + length > data.length) {
            int size = tail - head;
            byte[] grown = size + length > data.length ? new byte[Math.max(data.length * 2, size + length)] : data;
            System.arraycopy(data, head, grown, 0, size);
            data = grown;
            head = 0;
            tail = size;
        }
        System.arraycopy(bytes, 0, data, tail, length);
        tail += length;
    }

    /**
     * Takes the first length bytes off the queue; null while fewer are queued.
     */
    public synchronized byte[] read(int length) {
        byte[] out = peek(length, true);
        if (out != null) {
            head += out.length;
            if (head == tail) {
                head = tail = 0;
            }
        }
        return out;
    }

    /**
     * The first length bytes, left on the queue. With whole false it returns what is queued when
     * that is less; with whole true it returns null then.
     */
    public synchronized byte[] peek(int length, boolean whole) {
        int size = tail - head;
        if (length < 0 || (whole && length > size)) {
            return null;
        }
        byte[] out = new byte[Math.min(length, size)];
        System.arraycopy(data, head, out, 0, out.length);
        return out;
    }

    public synchronized int size() {
        return tail - head;
    }

    public synchronized void clear() {
        head = tail = 0;
    }
}
