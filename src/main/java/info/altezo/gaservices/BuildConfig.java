package info.altezo.gaservices;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "info.altezo.gaservices";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 345;
  public static final String VERSION_NAME = "3.4.5";
}
