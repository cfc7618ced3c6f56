package com.valvorix.webgame;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "jp.spsv.hollywood";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "jp";
  public static final int VERSION_CODE = 10012;
  public static final String VERSION_NAME = "1.0.1";
  public static final String PORT = "80";
  public static final String DOMAIN = "game.example";
}
