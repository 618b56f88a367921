/*
 * Reports either a success with a path string or an error with no details.
 */
package com.xm.adorcam.listener;

public interface PhotoCallBack {
    public void doSuccess(String path);
    public void doError();
}
