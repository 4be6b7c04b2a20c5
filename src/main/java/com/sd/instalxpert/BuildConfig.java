package com.sd.instalxpert;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sd.instalxpert";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "live";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "1.05";
  public static final String apiDomainName = "https://portal.example";
  public static final String brand = "2";
}
