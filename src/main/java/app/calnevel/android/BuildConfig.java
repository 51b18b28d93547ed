package app.calnevel.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.calnevel.android";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.4";
  public static final int VERSION_CODE = 5;
  public static final String UPDATE_API = System.getProperty("calnevel.updateApi",
      "https://api.github.com/repos/example-dev/CalneVel/releases/latest");
  public static final String UPDATE_MIRRORS = "https://gh-proxy.com/";
}
