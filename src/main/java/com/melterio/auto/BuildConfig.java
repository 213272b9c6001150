package com.melterio.auto;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LICENSE_API_URL = "https://licensing.example";
  public static final String APPLICATION_ID = "com.melterio.auto";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "0.6.0";
}
