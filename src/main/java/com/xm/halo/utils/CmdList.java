/*
 * Wraps an ArrayList in Collections.synchronizedList, so each single call locks the list. getList
 * returns that same wrapper, and code iterating it must hold the list's lock itself.
 */
package com.xm.halo.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CmdList<T> {

    private List<T> synchronizedList = Collections.synchronizedList(new ArrayList<T>());


    public void add(T cmd) {
        synchronizedList.add(cmd);
    }

    public void remove(int index) {
        // Removes by position. An out-of-range index throws IndexOutOfBoundsException.
        synchronizedList.remove(index);
    }

    public int size() {
        return synchronizedList.size();
    }

    public void clear() {
        synchronizedList.clear();
    }

    public T get(int index) {
        return synchronizedList.get(index);
    }

    public List<T> getList() {
        return synchronizedList;
    }


}
