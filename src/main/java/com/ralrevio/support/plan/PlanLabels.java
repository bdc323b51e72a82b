package com.ralrevio.support.plan;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import lib.shared.common.log.Assertions;
import lib.shared.common.log.StringHelper;
import app.units.TimeInstant;
import support.config.AppResources;

import java.util.Locale;

/**
 * Maps plan times and provider types to display labels.
 */
public class PlanLabels {

    /**
     * Returns either a string resource id or a formatted date string.
     */
    @NonNull
    public static Object getDayLabel(@NonNull TimeInstant time) {
        // Positive values are past days and negative values are future days. For example, 1 is
        // yesterday and -1 is tomorrow.
        final long daysAgo = time.daysAgo();
        if (daysAgo == 0L) {
            return AppResources.StringIds.TODAY;
        }
        if (daysAgo == 1L) {
            return AppResources.StringIds.YESTERDAY;
        }
        if (daysAgo == -1L) {
            return AppResources.StringIds.TOMORROW;
        }
        // For 2 to 6 days ahead, shows the abbreviated weekday name.
        if (daysAgo <= -2L && daysAgo >= -6L) {
            return time.format2("EEE");
        }
        // For 7 to 13 days ahead, shows a single NEXT_WEEK label.
        if (daysAgo <= -7L && daysAgo >= -13L) {
            return AppResources.StringIds.NEXT_WEEK;
        }
        // Everything else, including 2 or more days ago and 14 or more days ahead, shows the day
        // number and short month name, upper-cased.
        return time.format2("d LLL").toUpperCase(Locale.getDefault());
    }

    @NonNull
    public static String getDayLabelString(@NonNull Context context, @NonNull TimeInstant time) {
        return StringHelper.getString(context, getDayLabel(time));
    }

    @StringRes
    public static int getScheduleGroupResId(@Nullable TimeInstant time) {
        if (time == null) {
            return AppResources.StringIds.NOT_SCHEDULED;
        }
        final long daysAgo = time.daysAgo();
        // Every earlier day groups under YESTERDAY, not only one day ago.
        if (daysAgo > 0L) {
            return AppResources.StringIds.YESTERDAY;
        }
        if (daysAgo == 0L) {
            return AppResources.StringIds.TODAY;
        }
        // 1 to 6 days ahead is THIS_WEEK, and 7 or more days ahead is LATER.
        if (daysAgo <= -1L && daysAgo >= -6L) {
            return AppResources.StringIds.THIS_WEEK;
        }
        return AppResources.StringIds.LATER;
    }

    @StringRes
    public static int getProviderNameResId(int providerType) {
        // Types 0 and 5 share the WAHOO name. Unknown types trigger an assertion and then fall
        // back to SD_CARD.
        switch (providerType) {
            case 0:
                return AppResources.StringIds.WAHOO;
            case 1:
                return AppResources.StringIds.share_site_trainingpeaks;
            case 2:
                return AppResources.StringIds.share_site_todaysplan;
            case 3:
                return AppResources.StringIds.SD_CARD;
            case 4:
                return AppResources.StringIds.TEAM_INEOS;
            case 5:
                return AppResources.StringIds.WAHOO;
            case 6:
                return AppResources.StringIds.share_site_trainerroad;
            case 7:
                return AppResources.StringIds.share_site_todaysplan_world_tour;
            default:
                Assertions.unexpectedValue(providerType);
                return AppResources.StringIds.SD_CARD;
        }
    }

    @NonNull
    public static String getProviderName(@NonNull Context context, int providerType) {
        return StringHelper.getString(context, getProviderNameResId(providerType));
    }
}
