package com.xm.adorcam.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A list that the stream and UI threads share: every access holds the list's lock.
 */
public class AVList<T> {
    private final List<T> list = new ArrayList<>();

    public synchronized boolean add(T item) {
        return list.add(item);
    }

    public synchronized T get(int index) {
        return list.get(index);
    }

    public synchronized T remove(int index) {
        return list.remove(index);
    }

    public synchronized int size() {
        return list.size();
    }

    public synchronized void clear() {
        list.clear();
    }
}
