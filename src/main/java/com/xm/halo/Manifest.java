/*
 * Holds custom permission name strings for push message receipt and processing and for push
 * provider read and write access, all as constants.
 */
package com.xm.halo;

public final class Manifest {
  public static final class permission {
    public static final String MIPUSH_RECEIVE = "com.xm.adorcam.permission.MIPUSH_RECEIVE";

    public static final String PROCESS_PUSH_MSG = "com.xm.adorcam.permission.PROCESS_PUSH_MSG";

    public static final String PUSH_PROVIDER = "com.xm.adorcam.permission.PUSH_PROVIDER";

    public static final String PUSH_WRITE_PROVIDER = "com.xm.adorcam.permission.PUSH_WRITE_PROVIDER";
  }
}
