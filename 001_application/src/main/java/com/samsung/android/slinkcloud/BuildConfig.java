package com.samsung.android.slinkcloud;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.samsung.android.cloudmanager";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flavor_cloudmngr";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "";
}
