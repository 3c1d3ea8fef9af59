package com.seltevel.app.powergirlsfantasticheroes;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.seltevel.app.powergirlsfantasticheroes";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1004006;
  public static final String VERSION_NAME = "1.4.6";
}
