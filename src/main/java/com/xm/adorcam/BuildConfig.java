package com.xm.adorcam;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean isForeign = true;
  public static final boolean isFcmPush = true;
  public static final boolean isLog = false;
  public static final String APPLICATION_ID = "com.xm.adorcam";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.7.5";
  public static final int VERSION_CODE = 10705;
}
