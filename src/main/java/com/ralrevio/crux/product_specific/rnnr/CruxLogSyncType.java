package com.ralrevio.crux.product_specific.rnnr;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Types of log sync.
 */
public class CruxLogSyncType {
    /**
     * Source-retained int constants for log sync kinds; nothing enforces them at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({APP, CRASH, WORKOUT})
    public @interface CruxLogSyncTypeEnum {}

    public static final int APP      = 0;   ///< Get log information about the app itself
    public static final int CRASH    = 1;   ///< Get log information about any crashes that might have occurred
    public static final int WORKOUT  = 2;   ///< Get log information about workouts that should be sync'd
}
