/*
 * Integer codes for the outcome of setting up a background scan, with a name lookup for log
 * output.
 */
package ant.adapter;

import androidx.annotation.NonNull;

import app.log.Log2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Result codes of the background scan setup. */
public class BackgroundScanResult {

    /**
     * Source-only marker for int parameters that carry these codes; it is discarded after
     * compilation.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BackgroundScanResultDef {}

    public static final int SUCCESS                 = 0;
    public static final int REMOTE_EXCEPTION        = 1;
    public static final int COMMAND_FAILED          = 2;
    public static final int BACKGROUND_SCAN_IN_USE  = 3;


    @NonNull
    public static String toResultName(@BackgroundScanResultDef int id) {
        switch (id) {
            case BackgroundScanResult.SUCCESS:
                return "SUCCESS";

            case BackgroundScanResult.REMOTE_EXCEPTION:
                return "REMOTE_EXCEPTION";

            case BackgroundScanResult.COMMAND_FAILED:
                return "COMMAND_FAILED";

            case BackgroundScanResult.BACKGROUND_SCAN_IN_USE:
                return "BACKGROUND_SCAN_IN_USE";
                
            // Any other value is reported as an assertion and still gets a name, so callers always
            // receive a string; for example 9 becomes "UNKNOWN_9".
            default:
                Log2.reportAssertion(id);
                return "UNKNOWN_" + id;
        }
    }

}
