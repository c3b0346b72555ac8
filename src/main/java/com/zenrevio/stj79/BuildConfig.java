package com.zenrevio.stj79;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.zenrevio.stj79";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 841;
  public static final String VERSION_NAME = "8.41.1";
}
