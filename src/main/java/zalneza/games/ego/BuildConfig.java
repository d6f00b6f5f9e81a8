package zalneza.games.ego;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "zalneza.games.ego";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fullGooglePlay";
  public static final int VERSION_CODE = 77;
  public static final String VERSION_NAME = "5.10";
  // Fields from product flavor: fullGooglePlay
  public static final String FLAVOR_version = "full";
  public static final String FLAVOR_platform = "googlePlay";
  public static final boolean IS_AMAZON_BUILD = false;
}
