package ru.braririo.screen;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.braririo.screen.tv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tv";
  public static final int VERSION_CODE = 35;
  public static final String VERSION_NAME = "1.1.0";
  public static final boolean IS_TV = true;
  public static final String REMOTE_ORIGIN = "https://remote.castpanel.example";
  public static final String UPDATE_ORIGIN = "https://castpanel.example";
}
