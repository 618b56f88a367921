/*
 * One callback that passes the clicked object and an int tag.
 */
package com.xm.adorcam.listener;

public interface OnItemClickListener {
    public void onItemClick(Object object, int tag);
}
