package fi.selbenix.maggio.library.standalone;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.magazine";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "magazine";
  public static final int VERSION_CODE = 2024120040;
  public static final String VERSION_NAME = "202412.4";
  public static final boolean IS_FIREBASE_ANALYTICS_ENABLED = false;
  public static final boolean IS_RUNNING_TESTS = false;
}
