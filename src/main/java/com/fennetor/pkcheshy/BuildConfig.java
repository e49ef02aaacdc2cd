package com.fennetor.pkcheshy;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.fennetor.pkcheshy";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "moYu";

  public static final int VERSION_CODE = 33;

  public static final String VERSION_NAME = "3.10.8";
}
