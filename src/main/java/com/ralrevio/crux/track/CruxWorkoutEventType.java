/*
 * Names the integer codes for workout event types and turns each into a fixed string for logging.
 * The IntDef limits callers to the listed codes at lint time only.
 */
package com.ralrevio.crux.track;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import app.log.Log2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxWorkoutEventType {

    public static final int STATE_CHANGED	= 0;
    public static final int STARTED			= 1;
    public static final int STOPPED      	= 2;
    public static final int SESSION 		= 3;
    public static final int LAP    			= 4;
    public static final int LENGTH  		= 5;

    /**
     * Codes 6 to 8 have no constant. Passing one to toString reports an assertion and returns a
     * string such as "UNKNOWN_7".
     */
    public static final int DELETE_REQUEST  = 9;
    public static final int PERIODS_EDITED  = 10;

    public static @NonNull String toString(@CruxWorkoutEventTypeEnum int type) {
        switch (type) {
            case STATE_CHANGED: return "STATE_CHANGED";
            case STARTED:       return "STARTED";
            case STOPPED:       return "STOPPED";

            case SESSION:       return "SESSION";
            case LAP:           return "LAP";
            case LENGTH:        return "LENGTH";

            case DELETE_REQUEST: return "DELETE_REQUEST";
            case PERIODS_EDITED: return "PERIODS_EDITED";
                
            default:
                Log2.reportAssertion(type);
                return "UNKNOWN_" + type;
        }
    }

    @IntDef({STATE_CHANGED, STARTED, STOPPED, SESSION, LAP, LENGTH, DELETE_REQUEST, PERIODS_EDITED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxWorkoutEventTypeEnum {}

}
