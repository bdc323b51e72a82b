/*
 * Holds the four int codes, 0 to 3, for shifting button events. They alternate right and left, so
 * even values are right-side buttons and odd values are left-side buttons; a source-only IntDef
 * lets lint check them.
 */
package com.ralrevio.crux.sensor;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxSensorShiftingEventType {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({DI2_BUTTON_RIGHT_1, DI2_BUTTON_LEFT_1, DI2_BUTTON_RIGHT_2, DI2_BUTTON_LEFT_2 })
    public @interface CruxSensorShiftingEventTypeEnum {}

    /**
     * Di2 button press event.
     */
    public static final int DI2_BUTTON_RIGHT_1   = 0;
    public static final int DI2_BUTTON_LEFT_1    = 1;
    public static final int DI2_BUTTON_RIGHT_2   = 2;
    public static final int DI2_BUTTON_LEFT_2    = 3;
}
