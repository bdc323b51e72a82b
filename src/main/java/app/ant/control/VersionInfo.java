/*
 * Holds this build's version name and matching integer version code.
 */
package app.ant.control;

public class VersionInfo
{
    public static final String VERSION_NAME = "4.14.0";
    public static final int VERSION_CODE = 41400;
}
