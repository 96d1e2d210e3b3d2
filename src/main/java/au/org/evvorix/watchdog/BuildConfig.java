package au.org.evvorix.watchdog;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "au.org.evvorix.watchdog";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "watchdog";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "1.6.5";
  public static final String WATCHDOG_URL = "https://app.example/";
  public static final String WATCHDOG_WHITELISTED_URLS = "https://app.example/,https://links.example/";
}
