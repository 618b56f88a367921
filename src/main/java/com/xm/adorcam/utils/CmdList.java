/*
 * Wraps a synchronized ArrayList so that single add, remove, get, size and clear calls from
 * different threads do not interleave.
 */
package com.xm.adorcam.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CmdList<T> {

    private List<T> syncCmdList = Collections
            .synchronizedList(new ArrayList<T>());

    public void add(T t) {
        syncCmdList.add(t);
    }

    public void remove(int index) {
        syncCmdList.remove(index);
    }


    public int size() {
        return syncCmdList.size();
    }


    public void clear() {
        syncCmdList.clear();
    }

    public T get(int index) {
        return syncCmdList.get(index);
    }

    /**
     * Returns the live synchronized list, not a copy; iterating over it needs a synchronized block
     * on that list.
     */
    public List<T> getList() {
        return syncCmdList;
    }
}
