/*
 * Defines the four transport codes and gives each one a readable name for logs.
 */
package app.ble.queue.adapter;

import androidx.annotation.NonNull;

import app.log.Log2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Transport codes 0 to 3, as returned by WriteRequest.getType in both adapters shown.
 */
public class TransportTypes {

    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_CLASSIC = 1;
    public static final int TYPE_LE      = 2;
    public static final int TYPE_DUAL    = 3;

    /**
     * Source-level retention means the annotation is dropped at compile time and has no effect at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TransportTypeDef {}


    @NonNull
    public static String typeName(final int ct) {
        final String s;
        switch (ct) {
        case TYPE_UNKNOWN:
            s = "UNKNOWN";
            break;
        case TYPE_CLASSIC:
            s = "CLASSIC";
            break;
        case TYPE_LE:
            s = "LE";
            break;
        case TYPE_DUAL:
            s = "DUAL";
            break;
        // An unexpected code is reported as an assertion but still gets a name, for example 7
        // gives "UNKNOWN_7".
        default:
            Log2.reportAssertion(ct);
            s = "UNKNOWN_" + ct;
        }

        return s;
    }

}
