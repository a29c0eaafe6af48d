package com.telnelix.courier;

public final class BuildConfig {
  /**
   * Full Application ID of the app.
   */
  public static final String APPLICATION_ID = "com.telnelix.courier";

  /**
   * Name of the current build type.
   */
  public static final String BUILD_TYPE = "release";

  /**
   * Whether or not this is a debug build.
   */
  public static final boolean DEBUG = false;

  /**
   * Version name of the app.
   */
  public static final String VERSION_NAME = "1.7.0";

  /**
   * Version number of the app.
   */
  public static final int VERSION_CODE = 17;

  public static final String COURIER_API_URL = System.getProperty("courier.api.url", "https://api.courier-backend.example");
}
