/*
 * Static lookups that turn numeric page types and definitions into a display page type and into
 * localized title, name and definition string resources. Unknown numbers are reported through
 * Log2.reportAssertion and given a fallback instead of throwing. getPageTitle and the two string
 * getters combine a page's custom title with these lookups.
 */
package app.product.display;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.ralrevio.boltcompanion.R;
import app.log.Log2;

import com.ralrevio.crux.display.CruxDisplayPage;

public class DisplayPages {

    /**
     * Maps a page type to the custom page type used to show it.
     */
    public static int clampPageType(int pageType) {
        // Only three results are possible: 0, 1, 4 and 5 go to 5, 2 goes to 14, and 3 goes to 22.
        // For example, clampPageType(3) returns 22, which getPageTypeTitleRes maps to the CUSTOM
        // title.
        switch (pageType) {
            case 0:
            case 1:
                return 5;
            case 2:
                return 14;
            case 3:
                return 22;
            case 4:
            case 5:
                return 5;
            default:
                // Any other input is reported and sent to 5, even 14 or 22, which this method
                // itself returns for other inputs.
                Log2.reportAssertion(pageType);
                return 5;
        }
    }

    @NonNull
    public static String getPageTitle(@NonNull Context context, @NonNull CruxDisplayPage page) {
        String customTitle = page.getCustomTitle();
        // A non-empty custom title wins; otherwise the page type's name resource from
        // getPageTypeName is used, not its title resource.
        if (!customTitle.isEmpty())
            return customTitle;

        return DisplayPages.getPageTypeName(context, page.getPageType());
    }

    /**
     * Get the localized PageTypeTitle.
     */
    @NonNull
    public static String getPageTypeTitle(@NonNull Context context, int pageType) {
        // Resolves through getPageTypeTitleRes, so an unknown type is reported and yields the
        // CUSTOM text.
        return context.getString(getPageTypeTitleRes(pageType));
    }

    /**
     * Get the string resource of the PageTypeTitle.
     */
    @StringRes
    public static int getPageTypeTitleRes(int pageType) {
        // Groups page types the same way getPageTypeNameRes does. For example, 7 appears in
        // neither switch, so both report it and return a custom resource.
        switch (pageType) {
            case 0:
            case 9:
            case 16:
                return R.string.WORKOUT_DATA;
            case 1:
            case 10:
            case 18:
                return R.string.LAP_DATA;
            case 2:
            case 19:
                return R.string.CLIMBING;
            case 3:
                return R.string.MAP;
            case 4:
            case 24:
                return R.string.MELNOMEX_CONTROL;
            case 5:
            case 6:
            case 14:
            case 22:
                return R.string.CUSTOM;
            case 8:
                return R.string.SEGMENTS;
            case 11:
            case 17:
                return R.string.CADENCE;
            case 12:
            case 20:
                return R.string.HEART_RATE;
            case 13:
                return R.string.CALORIES;
            case 15:
                return R.string.PLANNED_WORKOUTS;
            case 21:
                return R.string.POWER;
            case 23:
                return R.string.LAPS;
            case 25:
                return R.string.PEDALING_MONITOR;
            case 26:
                return R.string.ACTIVE_SET;
            case 27:
                return R.string.RESTING_SET;
            case 28:
            case 29:
                return R.string.Multisport;
            default:
                Log2.reportAssertion(pageType);
                return R.string.CUSTOM;
        }
    }

    @StringRes
    public static int getPageTypeNameRes(int pageType) {
        // Same case groups as getPageTypeTitleRes but returns the name-style resources; 28 and 29
        // return the same Multisport resource in both methods.
        switch (pageType) {
            case 0:
            case 9:
            case 16:
                return R.string.Workout_data;
            case 1:
            case 10:
            case 18:
                return R.string.Lap_data;
            case 2:
            case 19:
                return R.string.Climbing;
            case 3:
                return R.string.Map;
            case 4:
            case 24:
                return R.string.MELNOMEX_control;
            case 5:
            case 6:
            case 14:
            case 22:
                return R.string.Custom;
            case 8:
                return R.string.Strava_Live_Segments;
            case 11:
            case 17:
                return R.string.Cadence;
            case 12:
            case 20:
                return R.string.Heart_rate;
            case 13:
                return R.string.Calories;
            case 15:
                return R.string.Planned_workouts;
            case 21:
                return R.string.Power;
            case 23:
                return R.string.settings_lap_list;
            case 25:
                return R.string.Pedaling_Monitor;
            case 26:
                return R.string.Active_Set;
            case 27:
                return R.string.Resting_Set;
            case 28:
            case 29:
                return R.string.Multisport;
            default:
                Log2.reportAssertion(pageType);
                return R.string.Custom;
        }
    }

    /**
     * Get the localized name of a page type
     */
    @NonNull
    public static String getPageTypeName(@NonNull Context context, int pageType) {
        // An unknown page type is reported inside getPageTypeNameRes and falls back to the Custom
        // name.
        return context.getString(getPageTypeNameRes(pageType));
    }

    @StringRes
    public static int getDefinitionNameRes(int definition) {
        // Definition 0 and any unknown definition both return 0, which is not a valid string
        // resource, so callers must check for 0 before resolving it; only the unknown values are
        // reported.
        switch (definition) {
            case 0:
                return 0;
            case 1:
                return R.string.bdefn_name_force_vectors_power_lr;
            case 2:
                return R.string.bdefn_name_force_vectors_balance_lr;
            case 3:
                return R.string.bdefn_name_force_vectors_efficiency_lr;
            case 4:
                return R.string.bdefn_name_torque_vectors_power_lr;
            case 5:
                return R.string.bdefn_name_torque_vectors_balance_lr;
            case 6:
                return R.string.bdefn_name_torque_vectors_efficiency_lr;
            default:
                Log2.reportAssertion(definition);
                return 0;
        }
    }


}
