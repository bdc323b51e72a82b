/*
 * Brake-lever layout codes with a name lookup for logging; toString maps the three known codes to
 * their names.
 */
package com.ralrevio.crux.product_specific.melnomex_bike;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import app.log.Log2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxMelnomexBikeBrakeLocation {

    public static final int FRONT_ON_LEFT = 0;
    public static final int FRONT_ON_RIGHT = 1;
    public static final int UNKNOWN = 255;

    @IntDef({FRONT_ON_LEFT, FRONT_ON_RIGHT, UNKNOWN})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxMelnomexBikeBrakeLocationEnum {}


    @NonNull
    public static String toString(@CruxMelnomexBikeBrakeLocationEnum int location) {
        switch (location) {
            case FRONT_ON_LEFT:
                return "FRONT_ON_LEFT";
            case FRONT_ON_RIGHT:
                return "FRONT_ON_RIGHT";
            case UNKNOWN:
                return "UNKNOWN";
            default:
                Log2.reportAssertion(location);
                // Other values report an assertion and still return a readable name; for example 7
                // gives "UNKNOWN_7".
                return "UNKNOWN_" + location;
        }
    }
}
