package com.jalvivia.sdk.utlis;

import java.util.ArrayList;
import java.util.List;

/**
 * A list shared between a producer thread and a consumer thread; every call holds the list's
 * lock. get and remove throw IndexOutOfBoundsException past the end, as ArrayList does.
 */
public class SyncList<T> {

    private final List<T> list = new ArrayList<>();

    public synchronized void add(T item) {
        list.add(item);
    }

    public synchronized void clear() {
        list.clear();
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
}
