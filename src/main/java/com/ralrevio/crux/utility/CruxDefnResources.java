/*
 * Static lookups of display text for track definition types. Each public method unwraps the
 * CruxDefnType to its integer code and hands it to CruxTexts through a private helper. Setting the
 * locale is accepted but changes nothing, and a locale string is turned into an integer by
 * CruxTexts.
 */
package com.ralrevio.crux.utility;

import androidx.annotation.NonNull;

import com.ralrevio.crux.track.CruxDefnType;

public class CruxDefnResources {

    @NonNull
    public static String getLongName(@NonNull CruxDefnType defn_type, int code) {
        return get_title_long(defn_type.getCode(), code);
    }

    @NonNull
    public static String getUnitTitle(@NonNull CruxDefnType defn_type, int code,
                                      boolean inc_separators, boolean alt_units, boolean pluralize_non_numeric_units, boolean inc_unit) {
        // The four flags reach CruxTexts.unitTitle unchanged and in the same order, so what each
        // one does is decided there.
        return get_unit_title(defn_type.getCode(), code, inc_separators, alt_units, pluralize_non_numeric_units, inc_unit);
    }

    public static void setCruxStrLocale(int crux_locale) {
        crux_str_set_locale(crux_locale);
    }

    public static int getCruxLocaleFromString(@NonNull String locale) {
        return get_crux_locale_from_string(locale);
    }

    /////////////////////////////////////////////////////////////////////////////////////

    private static void crux_str_set_locale(int crux_locale) {
        // The core's texts (CruxTexts) are in English only, so no locale changes them.
    }

    @NonNull
    private static String get_title_long(int defn_type, int code) {
        return CruxTexts.titleLong(defn_type);
    }

    @NonNull
    private static String get_unit_title(int defn_type, int code,
                                                boolean inc_separators, boolean alt_units, boolean pluralize_non_numeric_units, boolean inc_unit) {
        return CruxTexts.unitTitle(defn_type, inc_separators, alt_units, pluralize_non_numeric_units, inc_unit);
    }

    private static int get_crux_locale_from_string(String locale) {
        // Delegates wholly to CruxTexts.localeFromString, so an unrecognised string gets whatever
        // integer that method returns.
        return CruxTexts.localeFromString(locale);
    }

}
