package com.bravaro.dev.installer.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.bravaro.dev.installer.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2012;
  public static final String VERSION_NAME = "2.0.12";
}
