/*
 * Builds heart-rate zone entries from exactly five zone definitions and resolves zone colors and
 * labels by position. The arrays here are parallel and indexed by zone position, from the easiest
 * zone at 0 to the peak zone at 4, and createZones and the lookup helpers all rely on that shared
 * order.
 */
package app.resources;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.averaging.ZoneSet;
import com.ralrevio.boltcompanion.R;
import app.log.Log2;

public class HeartRateZone extends ResourceEntry {

    /**
     * Entry i of each array below describes the same zone, so all three must keep the same length
     * and order.
     */
    @NonNull
    public static final int[] zoneDescriptionIds = new int[] {
            R.string.hr_zone_EASY,
            R.string.hr_zone_FAT_BURN,
            R.string.hr_zone_CARDIO,
            R.string.hr_zone_HARD,
            R.string.hr_zone_PEAK
    };

    @NonNull
    public static final int[] zoneNameIds = new int[] {
            R.string.Easy,
            R.string.Fat_burn,
            R.string.Cardio,
            R.string.Hard,
            R.string.Peak
    };

    @NonNull
    public static final int[] zoneColorIds = new int[] {
            R.color.std_zone_ltblue,
            R.color.std_zone_green,
            R.color.std_zone_yellow,
            R.color.std_zone_orange,
            R.color.std_zone_red
    };

    private HeartRateZone(int colorId, int labelId, int quantityLowerBound, int quantityUpperBound, int zoneLevel) {
        super(colorId, labelId, quantityLowerBound, quantityUpperBound, zoneLevel);
    }

    @NonNull
    public static HeartRateZone[] createZones(@NonNull ZoneSet.ZoneDef[] zones) {
        int zoneCount = zones.length;

        // Only five-zone sets are accepted; any other count is reported and yields an empty array
        // rather than a partial result.
        if (zoneCount != 5) {
            Log2.reportAssertion("Invalid zoneCount " + zoneCount);
            return new HeartRateZone[0];
        }

        HeartRateZone[] heartRateZones = new HeartRateZone[zones.length];

        for (int i = 0; i < zones.length; i++) {
            double lower = zones[i].getLower();
            double upper = zones[i].getUpper();

            // The casts truncate toward zero, so a bound of 142.9 becomes 142; the zone level is
            // the position i, and the label is the description string rather than the short name.
            heartRateZones[i] = new HeartRateZone(zoneColorIds[i], zoneDescriptionIds[i], (int) lower, (int) upper, i);
        }
        return heartRateZones;
    }

    public static int getColor(@NonNull Context context, int index) {
        return ContextCompat.getColor(context, getColorResId(index));
    }

    public static int getColorResId(int index) {
        return zoneColorIds[index];
    }

    @NonNull
    public static String getLabel(@NonNull Context context, int index) {
        return context.getString(getLabelResId(index));
    }

    public static int getLabelResId(int index) {
        // An out-of-range index is reported and falls back to the first zone's description instead
        // of throwing.
        if (index < 0 || index >= zoneDescriptionIds.length) {
            Log2.reportAssertion("Invalid index" + index);
            return zoneDescriptionIds[0];
        }
        return zoneDescriptionIds[index];
    }

}
