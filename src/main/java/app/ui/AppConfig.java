/*
 * Fixed build constants for the library, set for a release build with debugging off and version
 * 1.0.
 */
package app.ui;

@SuppressWarnings("ALL")
public final class AppConfig {

  public static final java.lang.String LIBRARY_PACKAGE_NAME = "com.ralrevio.support.ui";
  public static final boolean DEBUG = false;
  public static final java.lang.String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final java.lang.String VERSION_NAME = "1.0";
}
