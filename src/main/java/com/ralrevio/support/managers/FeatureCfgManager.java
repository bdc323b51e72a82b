package com.ralrevio.support.managers;

import androidx.annotation.NonNull;

import app.config2.StdCfgManager;
import app.log.Log2;
import app.units.TimeInstant;

import java.util.TimeZone;

/**
 * Utility class to determine which features are available/allowed.
 */
@Deprecated
public class FeatureCfgManager {
    
    @NonNull
    private static final String TAG = "StdFeatureCfgManager";
    
    /**
     * Determine if the given date has occurred.
     * 
     * @param standardTime
     * In the format "yyyyMMdd HHmm"
     * @param tz The TimeZone of standardTime
     * @param now The current time in epoch milliseconds
     * @return true if the given time has occurred, else false
     */
    public static boolean isAvailableAt(@NonNull String standardTime,
                                        @NonNull TimeZone tz,
                                        long now) {
        TimeInstant timeInstant = TimeInstant.parseWithZone("yyyyMMdd HHmm", standardTime, tz);
        // An unparseable string maps to Long.MAX_VALUE, so the feature is effectively never
        // available.
        long availableAt = (timeInstant != null ? timeInstant.getEpochMillis() : Long.MAX_VALUE);
        return now >= availableAt;
    }
    
    /**
     * Returns whether the feature is enabled for the current app profile.
     */
    @Deprecated
    public static boolean isFeatureEnabled() {
        // Profiles 1 to 4 enable the feature and profile 0 disables it.
        int theme = StdCfgManager.getInstance().getAppProfile(null);
    
        TimeZone eastern = TimeZone.getTimeZone("America/New_York");
    
        switch (theme) {
        default:
            // An unknown profile is reported, then falls through to return false.
            Log2.reportAssertion(theme);
            //$FALL_THROUGH$
        case 0:
            return false;
    
        case 1:
        case 2:
        case 3:
        case 4:
            return true;
        }
    }
}
