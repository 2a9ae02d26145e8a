package com.garrotor.droid.journalcourier;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.garrotor.droid.journalcourier";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "normal";
  public static final int VERSION_CODE = 2016101816;
  public static final String VERSION_NAME = "1.3.26.0";
  public static final boolean BUNDLE_ANVATO = false;
}
