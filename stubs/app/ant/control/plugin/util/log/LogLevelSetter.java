// Stand-in for the ANT+ plugin library's log level control (not served): keeps the level the app sets.
package app.ant.control.plugin.util.log;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * The log level of the ANT+ plugin library.
 */
public class LogLevelSetter {

    public enum LogLevel {
        NONE,
        VERBOSE
    }

    @NonNull
    private static LogLevel level = LogLevel.NONE;

    public static synchronized void setLogLevel(@NonNull LogLevel logLevel, @NonNull Context context) {
        level = logLevel;
    }
}
