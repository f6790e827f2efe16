package id.go.velralor.serentak;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "id.go.velralor.serentak";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "situs";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "2.8.2";
}
