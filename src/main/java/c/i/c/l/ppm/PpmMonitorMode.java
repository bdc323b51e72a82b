/*
 * Defines integer codes for single, dual and pedalling monitor modes and turns a code into a
 * readable name. Any other value is logged and returned as "UNKNOWN_" plus the number, so 5 gives
 * "UNKNOWN_5".
 */
package c.i.c.l.ppm;

import androidx.annotation.NonNull;

import app.log.PrefixLogger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PpmMonitorMode
{
    public static final int SINGLE = 0;
    public static final int DUAL = 1;
    public static final int PEDALLING_MONITOR = 2;

    /**
     * With source retention and no members, the annotation only marks parameters and does not
     * restrict values at runtime.
     */
    @Retention( RetentionPolicy.SOURCE )
    public @interface MonitorModeAnnotation
    {}

    public static
    @NonNull
    String getModeName( @MonitorModeAnnotation
    int monitorMode )
    {
        switch( monitorMode )
        {
            case SINGLE:
                return "SINGLE";
            case DUAL:
                return "DUAL";
            case PEDALLING_MONITOR:
                return "PEDALLING_MONITOR";
            default:
                break;
        }

        PrefixLogger.logStatic( monitorMode );
        return "UNKNOWN_" + monitorMode;
    }
}
