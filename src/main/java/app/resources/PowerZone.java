package app.resources;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.averaging.ZoneSet;
import support.config.AppResources.Color2;
import support.config.AppResources.StringIds;
import app.log.Log2;

public class PowerZone extends ResourceEntry {

    /**
     * Each zone count has its own description and name set: 6 zones use the cycling set, 7 the
     * running set and 8 the riding set. getDescriptionIds picks the set by length, so each array's
     * length must stay equal to its count.
     */
    @NonNull
    public static final int[] cyclingDescriptionIds = new int[] {
            StringIds.power_zones_active_recovery,
            StringIds.power_zones_aerobic_threshold,
            StringIds.power_zones_tempo,
            StringIds.power_zones_lactate_threshold,
            StringIds.power_zones_aerobic_capacity,
            StringIds.power_zones_anaerobic_capacity
    };

    @NonNull
    public static final int[] cyclingNameIds = new int[] {
            StringIds.Active_recovery,
            StringIds.Aerobic_threshold,
            StringIds.Tempo,
            StringIds.Lactate_threshold,
            StringIds.Aerobic_capacity,
            StringIds.Anaerobic_capacity
    };

    @NonNull
    public static final int[] ridingDescriptionIds = new int[] {
            StringIds.power_zones_endurance_ride,
            StringIds.power_zones_active_recovery,
            StringIds.power_zones_tempo,
            StringIds.power_zones_steady_state,
            StringIds.power_zones_threshold_intervals,
            StringIds.power_zones_maximal_efforts,
            StringIds.power_zones_micro,
            StringIds.power_zones_supra_threshold
    };

    @NonNull
    public static final int[] ridingNameIds = new int[] {
            StringIds.Endurance_ride,
            StringIds.Active_recovery,
            StringIds.Tempo,
            StringIds.Steady_state,
            StringIds.Threshold_intervals,
            StringIds.Maximal_efforts,
            StringIds.Micro,
            StringIds.Supra_Threshold
    };

    @NonNull
    public static final int[] runningDescriptionIds = new int[] {
            StringIds.power_zones_recovery_miles,
            StringIds.power_zones_foundation_miles,
            StringIds.power_zones_endurance_miles,
            StringIds.power_zones_tempo,
            StringIds.power_zones_steady_state,
            StringIds.power_zones_climbing_repeats,
            StringIds.power_zones_power_intervals
    };

    @NonNull
    public static final int[] runningNameIds = new int[] {
            StringIds.Recovery_miles,
            StringIds.Foundation_miles,
            StringIds.Endurance_miles,
            StringIds.Tempo,
            StringIds.Steady_state,
            StringIds.Climbing_repeats,
            StringIds.Power_intervals
    };

    /**
     * Eight colors cover the largest set. A set of n zones uses the first n colors, so 6 zones end
     * at orange.
     */
    @NonNull
    public static final int[] zoneColorIds = new int[] {
            Color2.std_zone_gray,
            Color2.std_zone_dkblue,
            Color2.std_zone_ltblue,
            Color2.std_zone_green,
            Color2.std_zone_yellow,
            Color2.std_zone_orange,
            Color2.std_zone_red,
            Color2.std_zone_pink
    };

    public PowerZone(int colorId, int labelId, int quantityLowerBound, int quantityUpperBound, int zoneLevel) {
        super(colorId, labelId, quantityLowerBound, quantityUpperBound, zoneLevel);
    }

    @NonNull
    public static PowerZone[] createZones(@NonNull ZoneSet.ZoneDef[] zones) {
        // zones.length must be 6, 7 or 8. Any other length is reported and yields no description
        // ids.
        int[] descriptionIds =  getDescriptionIds(zones.length);
        PowerZone[] powerZones = new PowerZone[zones.length];

        for (int i = 0; i < powerZones.length; i++) {
            double lower = zones[i].getLower();
            double upper = zones[i].getUpper();

            // The casts truncate toward zero, so 250.7 W becomes 250.
            powerZones[i] = new PowerZone(zoneColorIds[i], descriptionIds[i], (int) lower, (int) upper, i);
        }
        return powerZones;
    }

    public static int getColor(@NonNull Context context, int index) {
        return ContextCompat.getColor(context, getColorResId(index));
    }

    /**
     * The index must be 0 to 7, otherwise the array access throws.
     */
    private static int getColorResId(int index) {
        return zoneColorIds[index];
    }

    @NonNull
    public static String getLabel(@NonNull Context context, int index, int zoneCount) {
        return context.getString(getLabelResId(index, zoneCount));
    }

    public static int getLabelResId(int index, int zoneCount) {
        // zoneCount must be the length passed to createZones, so the label comes from the same set
        // that built the zone.
        int[] descriptionIds =  getDescriptionIds(zoneCount);
        if (index < 0 || index >= descriptionIds.length) {
            Log2.reportAssertion("Invalid index" + index);
            // An out-of-range index is reported and falls back to the first description of the
            // chosen set.
            return descriptionIds[0];
        }
        return descriptionIds[index];
    }

    @NonNull
    public static int[] getDescriptionIds(int zoneCount) {
        switch (zoneCount) {
            case 6:
                return cyclingDescriptionIds;
            case 7:
                return runningDescriptionIds;
            case 8:
                return ridingDescriptionIds;
            default:
                Log2.reportAssertion("Invalid power zone count " + zoneCount);
                return new int[0];
        }
    }
}
