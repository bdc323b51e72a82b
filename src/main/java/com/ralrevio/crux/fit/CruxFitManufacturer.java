package com.ralrevio.crux.fit;

import androidx.annotation.NonNull;

import com.garmin.fit.Manufacturer;

/**
 * FIT manufacturer codes and their names (keys), as the FIT profile gives them, e.g. 48 and
 * "pioneer".
 */
public final class CruxFitManufacturer {

    /** The FIT invalid manufacturer (uint16). */
    public static final int INVALID = 0xFFFF;

    private CruxFitManufacturer() {}

    /** The manufacturer's name, or "" for a code the profile does not name. */
    @NonNull
    public static String getKey(int manufacturer) {
        String name = Manufacturer.getStringFromValue(manufacturer);
        return (name == null) ? "" : name;
    }

    /** The code of a manufacturer's name (any case), or INVALID. */
    public static int fromKey(@NonNull String key) {
        Integer code = Manufacturer.getValueFromString(key.trim().toLowerCase(java.util.Locale.US));
        return (code == null) ? INVALID : code;
    }

    @NonNull
    public static String toString(int manufacturer) {
        String name = getKey(manufacturer);
        return name.isEmpty() ? ("UNKNOWN_" + manufacturer) : name.toUpperCase(java.util.Locale.US);
    }
}
