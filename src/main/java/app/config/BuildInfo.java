/*
 * Compile-time build constants: release build type, debugging off, application id, and version
 * one.
 */
package app.config;

public final class BuildInfo {

    public static final boolean DEBUG       = false;

    public static final String APP_ID = "com.example.boltcommon";
    public static final String BUILD_TYPE = "release";


    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
