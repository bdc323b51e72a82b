package com.ralrevio.boltcompanion;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralrevio.boltcompanion";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10126;
  public static final String VERSION_NAME = "1.37.0.126";
}
