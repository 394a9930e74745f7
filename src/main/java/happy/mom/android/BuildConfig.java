package happy.mom.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  // Fields from default config.
  public static final String APPLICATION_ID = "happy.mom.android";
  public static final int VERSION_CODE = 247;
  public static final String VERSION_NAME = "2.4.1";
  // Fields from the variant
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "play";
}
