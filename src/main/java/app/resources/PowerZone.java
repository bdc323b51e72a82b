/*
 * Builds power zone entries from zone definitions and resolves their colors and labels, choosing
 * among three label sets by how many zones the set has: six, seven or eight. getDescriptionIds is
 * the one place that maps a zone count to a label set, and both createZones and getLabelResId go
 * through it, so a zone's label depends on the size of the whole set as well as on its position.
 * Colors come from one shared eight-entry array indexed by position, so zone i gets the same color
 * whatever the set size.
 */
package app.resources;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.averaging.ZoneSet;
import com.ralrevio.boltcompanion.R;
import app.log.Log2;

public class PowerZone extends ResourceEntry {

    /**
     * Each description array lines up with the name array of the same family, so entry i of one
     * names the same zone as entry i of the other.
     */
    @NonNull
    public static final int[] cyclingDescriptionIds = new int[] {
            R.string.power_zones_active_recovery,
            R.string.power_zones_aerobic_threshold,
            R.string.power_zones_tempo,
            R.string.power_zones_lactate_threshold,
            R.string.power_zones_aerobic_capacity,
            R.string.power_zones_anaerobic_capacity
    };

    @NonNull
    public static final int[] cyclingNameIds = new int[] {
            R.string.Active_recovery,
            R.string.Aerobic_threshold,
            R.string.Tempo,
            R.string.Lactate_threshold,
            R.string.Aerobic_capacity,
            R.string.Anaerobic_capacity
    };

    @NonNull
    public static final int[] ridingDescriptionIds = new int[] {
            R.string.power_zones_endurance_ride,
            R.string.power_zones_active_recovery,
            R.string.power_zones_tempo,
            R.string.power_zones_steady_state,
            R.string.power_zones_threshold_intervals,
            R.string.power_zones_maximal_efforts,
            R.string.power_zones_micro,
            R.string.power_zones_supra_threshold
    };

    @NonNull
    public static final int[] ridingNameIds = new int[] {
            R.string.Endurance_ride,
            R.string.Active_recovery,
            R.string.Tempo,
            R.string.Steady_state,
            R.string.Threshold_intervals,
            R.string.Maximal_efforts,
            R.string.Micro,
            R.string.Supra_Threshold
    };

    @NonNull
    public static final int[] runningDescriptionIds = new int[] {
            R.string.power_zones_recovery_miles,
            R.string.power_zones_foundation_miles,
            R.string.power_zones_endurance_miles,
            R.string.power_zones_tempo,
            R.string.power_zones_steady_state,
            R.string.power_zones_climbing_repeats,
            R.string.power_zones_power_intervals
    };

    @NonNull
    public static final int[] runningNameIds = new int[] {
            R.string.Recovery_miles,
            R.string.Foundation_miles,
            R.string.Endurance_miles,
            R.string.Tempo,
            R.string.Steady_state,
            R.string.Climbing_repeats,
            R.string.Power_intervals
    };

    /**
     * Eight colors cover the largest set, and the smaller sets use only the first six or seven.
     */
    @NonNull
    public static final int[] zoneColorIds = new int[] {
            R.color.std_zone_gray,
            R.color.std_zone_dkblue,
            R.color.std_zone_ltblue,
            R.color.std_zone_green,
            R.color.std_zone_yellow,
            R.color.std_zone_orange,
            R.color.std_zone_red,
            R.color.std_zone_pink
    };

    public PowerZone(int colorId, int labelId, int quantityLowerBound, int quantityUpperBound, int zoneLevel) {
        super(colorId, labelId, quantityLowerBound, quantityUpperBound, zoneLevel);
    }

    @NonNull
    public static PowerZone[] createZones(@NonNull ZoneSet.ZoneDef[] zones) {
        // The label set is picked once from the count; for example, seven definitions select the
        // running descriptions.
        int[] descriptionIds =  getDescriptionIds(zones.length);
        PowerZone[] powerZones = new PowerZone[zones.length];

        for (int i = 0; i < powerZones.length; i++) {
            double lower = zones[i].getLower();
            double upper = zones[i].getUpper();

            // Bounds are truncated to int, and the zone level is the position i.
            powerZones[i] = new PowerZone(zoneColorIds[i], descriptionIds[i], (int) lower, (int) upper, i);
        }
        return powerZones;
    }

    public static int getColor(@NonNull Context context, int index) {
        return ContextCompat.getColor(context, getColorResId(index));
    }

    private static int getColorResId(int index) {
        return zoneColorIds[index];
    }

    @NonNull
    public static String getLabel(@NonNull Context context, int index, int zoneCount) {
        return context.getString(getLabelResId(index, zoneCount));
    }

    /**
     * zoneCount must be the size of the set the index came from, because it selects which label
     * array the index reads. For example, index 3 gives the lactate threshold description for six
     * zones but the steady-state description for eight.
     */
    public static int getLabelResId(int index, int zoneCount) {
        int[] descriptionIds =  getDescriptionIds(zoneCount);
        if (index < 0 || index >= descriptionIds.length) {
            Log2.reportAssertion("Invalid index" + index);
            return descriptionIds[0];
        }
        return descriptionIds[index];
    }

    @NonNull
    public static int[] getDescriptionIds(int zoneCount) {
        // Counts of six, seven and eight select the cycling, running and riding descriptions; any
        // other count is reported and gives an empty array.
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
