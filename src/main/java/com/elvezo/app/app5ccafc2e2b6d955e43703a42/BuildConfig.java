package com.elvezo.app.app5ccafc2e2b6d955e43703a42;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elvezo.app.app5ccafc2e2b6d955e43703a42";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 30019;
  public static final String VERSION_NAME = "3.0.19";
}
