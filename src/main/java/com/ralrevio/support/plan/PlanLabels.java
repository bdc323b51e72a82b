/*
 * Turns plan day offsets and provider type codes into display labels. getDayLabel and
 * getScheduleGroupResId both branch on TimeInstant.daysFromNow but split it into different bands.
 * The String variants pass the result to LogFormat.getString together with a Context.
 */
package com.ralrevio.support.plan;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import app.log.Log2;
import app.log.LogFormat;
import app.units.TimeInstant;
import com.ralrevio.boltcompanion.R;

import java.util.Locale;

public class PlanLabels {

    /**
     * Returns either a string resource id or a formatted date string.
     */
    @NonNull
    public static Object getDayLabel(@NonNull TimeInstant time) {
        // Only 1 maps to YESTERDAY here. Offsets of 2 or more, like those below -13, fall through
        // to the upper-cased day-and-month format.
        final long daysAgo = time.daysFromNow();
        if (daysAgo == 0L) {
            return R.string.TODAY;
        }
        if (daysAgo == 1L) {
            return R.string.YESTERDAY;
        }
        if (daysAgo == -1L) {
            return R.string.TOMORROW;
        }
        // Offsets -2 to -6 return a String in the "EEE" format rather than a resource id. Offsets
        // -7 to -13 all collapse into NEXT_WEEK.
        if (daysAgo <= -2L && daysAgo >= -6L) {
            return time.format2("EEE");
        }
        if (daysAgo <= -7L && daysAgo >= -13L) {
            return R.string.NEXT_WEEK;
        }
        // Upper-cased using the device's default locale.
        return time.format2("d LLL").toUpperCase(Locale.getDefault());
    }

    @NonNull
    public static String getDayLabelString(@NonNull Context context, @NonNull TimeInstant time) {
        return LogFormat.getString(context, getDayLabel(time));
    }

    @StringRes
    public static int getScheduleGroupResId(@Nullable TimeInstant time) {
        if (time == null) {
            return R.string.NOT_SCHEDULED;
        }
        final long daysAgo = time.daysFromNow();
        // Unlike getDayLabel, every positive offset groups under YESTERDAY, not just 1; an offset
        // of 4 gives YESTERDAY here.
        if (daysAgo > 0L) {
            return R.string.YESTERDAY;
        }
        if (daysAgo == 0L) {
            return R.string.TODAY;
        }
        // -1 to -6 form THIS_WEEK and anything from -7 down is LATER, so the -1 offset that
        // getDayLabel shows as TOMORROW is grouped as this week.
        if (daysAgo <= -1L && daysAgo >= -6L) {
            return R.string.THIS_WEEK;
        }
        return R.string.LATER;
    }

    @StringRes
    public static int getProviderNameResId(int providerType) {
        switch (providerType) {
            // Codes 0 and 5 share the WAHOO label. Code 1 matches the provider type that
            // TrainingPeaksPlanProvider passes to its super constructor.
            case 0:
                return R.string.WAHOO;
            case 1:
                return R.string.share_site_trainingpeaks;
            case 2:
                return R.string.share_site_todaysplan;
            case 3:
                return R.string.SD_CARD;
            case 4:
                return R.string.TEAM_INEOS;
            case 5:
                return R.string.WAHOO;
            case 6:
                return R.string.share_site_trainerroad;
            case 7:
                return R.string.share_site_todaysplan_world_tour;
            default:
                // Unknown codes are logged and get the same SD_CARD label as code 3.
                Log2.unexpectedValue(providerType);
                return R.string.SD_CARD;
        }
    }

    @NonNull
    public static String getProviderName(@NonNull Context context, int providerType) {
        return LogFormat.getString(context, getProviderNameResId(providerType));
    }
}
