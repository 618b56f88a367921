/*
 * One callback that passes an arbitrary object when something is dismissed.
 */
package com.xm.adorcam.listener;

public interface OnDismissListener {
    public void onDismiss(Object object);
}
