package top.lordetro.esp32ota1;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "top.lordetro.esp32ota1";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1004;
  public static final String VERSION_NAME = "1.0.0.4";
}
