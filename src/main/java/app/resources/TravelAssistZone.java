/*
 * Supplies colors for travel-assist zone levels by resolving a level index to a color resource and
 * then to a color value.
 */
package app.resources;

import android.content.Context;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.List;

import com.ralrevio.boltcompanion.R;
import app.log.Log2;

public class TravelAssistZone extends ResourceEntry {

    @NonNull
    private static final String logTag = "StdZoneLevTravelAssistLevel";

    /**
     * The list holds eight color resources in level order, from gray at index 0 up to pink.
     */
    public static List<Integer> colorIds = Arrays.asList(
        R.color.std_zone_gray,
        R.color.std_zone_dkblue,
        R.color.std_zone_ltblue,
        R.color.std_zone_green,
        R.color.std_zone_yellow,
        R.color.std_zone_orange,
        R.color.std_zone_red,
        R.color.std_zone_pink
    );

    public TravelAssistZone(
            int colorId,
            int labelId,
            int quantityLowerBound,
            int quantityUpperBound,
            int zoneLevel) {
        super(colorId, labelId, quantityLowerBound, quantityUpperBound, zoneLevel);
    }

    public static int getColor(@NonNull Context context, int index) {
        return ContextCompat.getColor(context, getColorResId(index));
    }

    @ColorRes
    public static int getColorResId(int index) {
        // Each lookup failure, whether a missing list, an index past the end or a null entry, is
        // logged under logTag and falls back to the gray resource.
        if (colorIds == null) {
            Log2.error(logTag, "getColorId COLORS is null");
            return R.color.std_zone_gray;
        }
        if (index >= colorIds.size()) {
            Log2.error(logTag, "getColorId index is out of bounds");
            return R.color.std_zone_gray;
        }
        Integer _colorId = colorIds.get(index);
        if (_colorId == null) {
            Log2.errorArgs(logTag, "getColorId no colorId found for index", index);
            return R.color.std_zone_gray;
        }
        return _colorId;
    }
}
