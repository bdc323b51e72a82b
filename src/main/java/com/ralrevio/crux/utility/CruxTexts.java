/*
 * Builds display text for data fields: a title made from a definition type's enum name, a metric
 * or imperial unit label, and a value formatted in those units. kind() sorts a data type into one
 * of a few unit families using its flags and name. unit() and format() both switch on that family,
 * so a field's unit label and the scaling of its number always come from the same branch. Every
 * method is static, and nothing is stored between calls.
 */
package com.ralrevio.crux.utility;

import androidx.annotation.NonNull;

import com.ralrevio.crux.datatypes.CruxValueState;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefnType;

import java.util.Locale;

/**
 * The core's texts for data fields behind CruxFormatter and CruxDefnResources: a field's long
 * title (from its name), its unit in metric or imperial form, and a value formatted in those units.
 */
final class CruxTexts {

    private CruxTexts() {}

    /** Languages in the order of the core's locale codes; 0 (English) for any other. */
    @NonNull
    private static final String[] LOCALES = {"en", "de", "fr", "es", "it", "nl", "pt", "ja", "zh", "ko"};

    /**
     * Matching is by prefix after lower-casing, so "de-AT" or "de_DE" both give 1. The first match
     * in array order wins, and an unmatched string, including an empty one, gives 0.
     */
    static int localeFromString(@NonNull String locale) {
        String lang = locale.toLowerCase(Locale.US);
        for (int i = 0; i < LOCALES.length; i++) if (lang.startsWith(LOCALES[i])) return i;
        return 0;
    }

    /** Short words that read as upper case. */
    @NonNull
    private static final String[] UPPER = {"GPS", "FTP", "TSS", "NP", "IF", "VI", "HR", "LR", "TIZ", "PWR", "LEV", "SWOLF", "GCT"};

    /**
     * Splits the enum name on underscores and title-cases each word. A word that begins with a
     * digit or appears in UPPER is kept as it is, so a name such as AVG_HR_03S would read "Avg HR
     * 03S". An unknown code gives an empty string.
     */
    @NonNull
    static String titleLong(int defnTypeCode) {
        CruxDefnType defn = CruxDefnType.fromCode(defnTypeCode);
        if (defn == null) return "";
        StringBuilder sb = new StringBuilder();
        for (String word : defn.name().split("_")) {
            // Doubled, leading or trailing underscores produce empty words; skipping them keeps
            // exactly one space between words.
            if (word.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            boolean upper = word.matches("\\d.*");
            for (String u : UPPER) upper |= u.equals(word);
            sb.append(upper ? word : word.charAt(0) + word.substring(1).toLowerCase(Locale.US));
        }
        return sb.toString();
    }

    private static final int SPEED = 1;
    private static final int DISTANCE = 2;
    private static final int ELEVATION = 3;
    private static final int TEMPERATURE = 4;
    private static final int HEART = 5;
    private static final int POWER = 6;
    private static final int CADENCE = 7;
    private static final int DURATION = 8;
    private static final int TIME_OF_DAY = 9;
    private static final int PERCENT = 10;
    private static final int OTHER = 0;

    /**
     * The order of tests matters. TIME and START_TIME are caught by name before any flag, and the
     * speed, cadence and power flags win over the name prefixes, so a speed-flagged type whose
     * name starts with DISTANCE still counts as SPEED. Names ending in _REMAINING count as
     * durations.
     */
    private static int kind(@NonNull CruxDataType type) {
        String n = type.name();
        if (n.equals("TIME") || n.equals("START_TIME")) return TIME_OF_DAY;
        if (type.isSpeed()) return SPEED;
        if (type.isCadence()) return CADENCE;
        if (type.isPower()) return POWER;
        if (type.isElevation() || n.startsWith("ASCENT") || n.startsWith("DESCENT")) return ELEVATION;
        if (n.startsWith("DISTANCE")) return DISTANCE;
        if (n.startsWith("TEMPERATURE")) return TEMPERATURE;
        if (n.startsWith("HEART")) return HEART;
        if (n.startsWith("DURATION") || n.startsWith("TIZ") || n.endsWith("_REMAINING")) return DURATION;
        if (n.contains("PERC") || n.startsWith("GRADE") || n.startsWith("BATTERY")) return PERCENT;
        return OTHER;
    }

    /**
     * Heart, power, cadence and percent have the same unit either way. Duration, time of day and
     * OTHER have no unit, and unitTitle turns that empty unit into an empty title.
     */
    @NonNull
    private static String unit(int kind, boolean metric) {
        switch (kind) {
            case SPEED: return metric ? "KPH" : "MPH";
            case DISTANCE: return metric ? "KM" : "MI";
            case ELEVATION: return metric ? "M" : "FT";
            case TEMPERATURE: return metric ? "°C" : "°F";
            case HEART: return "BPM";
            case POWER: return "W";
            case CADENCE: return "RPM";
            case PERCENT: return "%";
            default: return "";
        }
    }

    /** altUnits asks for the imperial unit. */
    @NonNull
    static String unitTitle(int defnTypeCode, boolean incSeparators, boolean altUnits, boolean pluralize, boolean incUnit) {
        // Returns an empty string for an unknown code, when no unit is wanted, or when the field's
        // kind has no unit. A distance field with altUnits, pluralize and incSeparators gives
        // "(MILES)". A single metric flag covers every kind here, whereas format takes separate
        // flags.
        CruxDefnType defn = CruxDefnType.fromCode(defnTypeCode);
        if (defn == null || !incUnit) return "";
        String unit = unit(kind(defn.getCruxDefn().getCruxDataType()), !altUnits);
        if (unit.isEmpty()) return "";
        if (pluralize && unit.equals("MI")) unit = "MILES";
        return incSeparators ? "(" + unit + ")" : unit;
    }

    @NonNull
    static String format(int dataTypeCode, int avgTypeCode, long nowMs, int valueState, long valueTimestampMs,
                         double value, boolean metricElevation, boolean metricDistance, boolean metricTemperature) {
        // State is checked first. NOT_SOURCED shows nothing, and any other non-KNOWN state or a
        // zero timestamp shows "--". An unknown data type or a NaN or infinite value also shows
        // "--". avgTypeCode and nowMs are not read.
        CruxValueState state = CruxValueState.fromCode(valueState);
        if (state == CruxValueState.NOT_SOURCED) return "";
        if (state != CruxValueState.KNOWN || valueTimestampMs == 0) return "--";
        CruxDataType type = CruxDataType.fromCode(dataTypeCode);
        if (type == null || Double.isNaN(value) || Double.isInfinite(value)) return "--";
        switch (kind(type)) {
            case SPEED:
                // Speeds are in m/s: 5 m/s gives 5 × 3.6 = "18.0" KPH or 5 × 2.2369363 = "11.2"
                // MPH.
                return String.format(Locale.US, "%.1f", value * (metricDistance ? 3.6 : 2.2369363));
            case DISTANCE:
                // Distances are in metres: 12500 m gives "12.50" km, or 12500 / 1609.344 = "7.77"
                // miles.
                return String.format(Locale.US, "%.2f", value / (metricDistance ? 1000.0 : 1609.344));
            case ELEVATION:
                // Elevation is in metres: 100 m shows "100", or 100 / 0.3048 = "328" in feet.
                return String.format(Locale.US, "%.0f", metricElevation ? value : value / 0.3048);
            case TEMPERATURE:
                // 20 °C shows "20" in metric, or 20 × 9 / 5 + 32 = "68" otherwise.
                return String.format(Locale.US, "%.0f", metricTemperature ? value : value * 9 / 5 + 32);
            case DURATION: {
                // The value is taken as seconds, rounded and floored at zero. 3725 gives "1:02:05"
                // and 125 gives "2:05".
                long s = Math.max(0, Math.round(value));
                return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60)
                        : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
            }
            case TIME_OF_DAY:
                // The value is read as epoch milliseconds and shown as 24-hour HH:mm in the
                // default time zone.
                return new java.text.SimpleDateFormat("HH:mm", Locale.US).format(new java.util.Date((long) value));
            case PERCENT:
                return String.format(Locale.US, "%.1f", value);
            default:
                // For any other kind, magnitudes of 10 or more round to a whole number and smaller
                // ones keep one decimal, so 12.6 gives "13" and 3.14 gives "3.1".
                return Math.abs(value) >= 10 ? Long.toString(Math.round(value)) : String.format(Locale.US, "%.1f", value);
        }
    }
}
