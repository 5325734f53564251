package com.melnedor.cell411;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.melnedor.cell411";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 2010020;
  public static final String VERSION_NAME = "20.100.20";
}
