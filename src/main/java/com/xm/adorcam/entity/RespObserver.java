/*
 * Single-method callback that receives one String; each implementer decides what Response does
 * with it.
 */
package com.xm.adorcam.entity;

public interface RespObserver {
    void Response(String messgae);
}
