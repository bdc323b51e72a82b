package hardware.connector;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.acmesensors.connector";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2010066;
  public static final String VERSION_NAME = "1.37.0.66";
}
