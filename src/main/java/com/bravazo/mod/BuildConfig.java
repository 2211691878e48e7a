package com.bravazo.mod;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.bravazo.mod.daa";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "daa";
  public static final int VERSION_CODE = 39;
  public static final String VERSION_NAME = "1.3.8";
  public static final Boolean DEBUG_MODE = false;
}
