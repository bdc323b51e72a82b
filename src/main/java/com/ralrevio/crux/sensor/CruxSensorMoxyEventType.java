/*
 * Holds the two int codes, 0 and 1, that a MOXY sensor event can carry, with a source-only IntDef
 * so that lint checks values passed as these events.
 */
package com.ralrevio.crux.sensor;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxSensorMoxyEventType {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({UTC_TIME_REQUIRED, AMBIENT_LIGHT_TOO_HIGH_ERROR })
    public @interface CruxSensorMoxyEventTypeEnum {}

    /**
     * Requires UTC.
     */
    public static final int UTC_TIME_REQUIRED            = 0;
    
    /**
     * Max ambient light error.
     */
    public static final int AMBIENT_LIGHT_TOO_HIGH_ERROR = 1;
}
