/*
 * Maps wheel sizes to bike types: each constant holds a numeric code, a diameter, a circumference
 * and a string resource for its display name. The three static lookups search only STANDARD_BIKES
 * in array order and return the first match. Null input gives UNKNOWN, and a value that matches
 * nothing gives CUSTOM_BIKE, or UNKNOWN for codes.
 */
package app.melnomex;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.ralrevio.boltcompanion.R;

public enum BikeType {
    ROAD_700C(3, 0.34f, 1005, R.string.climb_bt_road_700c),
    ROAD_24(4, 0.3008f, 946, R.string.climb_bt_road_24),
    ROAD_650B(5, 0.351f, 1052, R.string.climb_bt_road_650b),
    ROAD_650C(6, 0.3107f, 952, R.string.climb_bt_road_650c),
    MTB_24(7, 0.3107f, 987, R.string.climb_bt_mtb_24),
    MTB_26(8, 0.34f, 1085, R.string.climb_bt_mtb_26),
    MTB_29(9, 0.3702f, 1110, R.string.climb_bt_mtb_29),
    MTB_650B(10, 0.351f, 1101, R.string.climb_bt_mtb_650b),
    MELNOMEX_SNAP(2, 0.39f, 1005, R.string.climb_bt_snap),
    /**
     * Codes 1 and 0 and MELNOMEX_SNAP are outside STANDARD_BIKES, so fromCode never returns them and
     * the lookups never match them.
     */
    CUSTOM_BIKE(1, 0.0f, 0, R.string.climb_bt_custom),
    UNKNOWN(0, 0.0f, 0, R.string.climb_bt_unknown);

    /** Common wheel size types */
    @NonNull
    public static final BikeType[] STANDARD_BIKES = {ROAD_700C, ROAD_24, ROAD_650B, ROAD_650C, MTB_24, MTB_26, MTB_29, MTB_650B};

    private final int code;

    private final float diameter;

    private final int circumference;

    private final int nameResId;

    BikeType(int code, float diameter, int circumference, @StringRes int name) {
        this.code = code;
        this.diameter = diameter;
        this.circumference = circumference;
        this.nameResId = name;
    }

    /**
     * The first standard bike within 0.01 of the diameter wins, so shared values resolve to the
     * earlier entry: 0.34 gives ROAD_700C rather than MTB_26, and 0.3107 gives ROAD_650C rather
     * than MTB_24.
     */
    @NonNull
    public static BikeType fromDiameter(@Nullable Float diameter) {
        if (diameter == null) {
            return UNKNOWN;
        }

        for (BikeType bikeType : STANDARD_BIKES) {
            if (bikeType.diameter == diameter.floatValue()) {
                return bikeType;
            }

            // Both bounds are strict and computed in double; for example 0.345 lies 0.005 from
            // ROAD_700C's 0.34 and matches it.
            if (diameter - 0.01 < bikeType.diameter && diameter + 0.01 > bikeType.diameter) {
                return bikeType;
            }
        }

        return CUSTOM_BIKE;
    }

    /**
     * A circumference within 7 of a standard one matches, taking the first hit in array order. For
     * example, 950 skips ROAD_700C (1005, off by 55) and matches ROAD_24 (946, off by 4) before
     * ROAD_650C (952) is tried.
     */
    @NonNull
    public static BikeType fromCircumference(@Nullable Integer circumference) {
        if (circumference == null) {
            return UNKNOWN;
        }

        for (BikeType bikeType : STANDARD_BIKES) {
            if (bikeType.circumference == circumference.intValue()) {
                return bikeType;
            }

            if (circumference - 8 < bikeType.circumference && circumference + 8 > bikeType.circumference) {
                return bikeType;
            }
        }

        return CUSTOM_BIKE;
    }

    /**
     * Unlike the other lookups, an unmatched code yields UNKNOWN rather than CUSTOM_BIKE.
     */
    @NonNull
    public static BikeType fromCode(int code) {
        for (BikeType bikeType : STANDARD_BIKES) {
            if (bikeType.code == code) {
                return bikeType;
            }
        }

        return UNKNOWN;
    }

    public float getDiameter() {
        return this.diameter;
    }

    public int getCode() {
        return this.code;
    }

    @StringRes
    public int getNameResId() {
        return this.nameResId;
    }

    public int getCircumference() {
        return this.circumference;
    }

}
