/*
 * Turns integer unit codes into unit label resources and localized strings, optionally forced to
 * upper or lower case. getStringId holds the only mapping. Both getString overloads resolve
 * through it, and the case-converting one starts from the plain localized string.
 */
package com.ralrevio.crux.track;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import app.log.Log2;

import com.ralrevio.boltcompanion.R;

import java.util.Locale;

public class CruxUnitsUtils {

	public static String getString(@NonNull Context context, int cruxUnit) {
		return context.getString(getStringId(cruxUnit));
	}

	public static @StringRes int getStringId(int cruxUnit) {
		// Cases are not in numeric order, and several codes share one label. 2 and 28 give
		// kilojoules; 24, 41 and 47 give spm; 35 and 40 give lbs; 7 and 37 give the blank label.
		// Changing one of these labels affects every code that maps to it.
		switch (cruxUnit) {
		case 0:
			return R.string.unit_calories;
		case 1:
			return R.string.unit_joules;
		case 2:
		case 28:
			return R.string.unit_kjoules;
		case 5:
			return R.string.unit_kj_per_hour;

		case 8:
			return R.string.unit_pressure_n_m2;
		case 9:
			return R.string.unit_accel_m_s_s;
		case 14:
			return R.string.unit_speed_mph;
		case 12:
			return R.string.unit_distance_miles;

		case 13:
			return R.string.unit_speed_kph;
		case 11:
			return R.string.unit_distance_kilometers;
		case 20:
			return R.string.unit_distance_meters;

		case 21:
			return R.string.unit_distance_feet;
		case 22:
			return R.string.unit_speed_meters_per_minute;
		case 23:
			return R.string.unit_speed_feet_per_minute;

		case 4:
			return R.string.unit_pwr_watts;
		case 3:
			return R.string.unit_kcal_per_hour;
		case 16:
			return R.string.unit_rpm;
		case 24:
		case 41:
		case 47:
			return R.string.unit_spm;
		case 10:
			return R.string.unit_percent;
		case 25:
			return R.string.unit_fuel;
		case 26:
			return R.string.unit_fuel_per_min;
		case 27:
			return R.string.unit_newton_meters;
		case 15:
			return R.string.unit_bpm;
		case 17:
			return R.string.unit_degrees;
		case 19:
			return R.string.unit_temperature_f;
		case 18:
			return R.string.unit_temperature_c;
		case 29:
			return R.string.unit_grams_per_deciliter;
		case 42:
			return R.string.unit_milliseconds;

        case 31:
            return R.string.unit_min_per_km;
        case 32:
            return R.string.unit_min_per_mi;

		case 30:
			return R.string.unit_speed_meters_per_hr;

		case 7:
        case 37: 
            return R.string.unit_blank;

        case 44:
            return R.string.unit_per_100_m;
        case 45:
            return R.string.unit_per_100_yds;
        case 46:
            return R.string.unit_distance_yards;
        case 33:
            return R.string.unit_cm;
        case 34:
            return R.string.unit_kg;
        case 35:
        case 40:
            return R.string.unit_lbs;
        case 48:
            return R.string.unit_swim_strokes;
        }

		// A code with no case, such as 6, reports an assertion and returns the same blank-label
		// resource used for 7 and 37. Callers still receive a valid resource id.
		Log2.reportAssertion(cruxUnit);
		return R.string.unit_blank;
	}

	public static @NonNull String getString(@NonNull Context context, int cruxUnit, boolean uppercase) {
		String unitStr = getString(context, cruxUnit);
		// Locale.US makes case conversion independent of the device language, whose rules (for
		// example, Turkish dotted i) could change letters. When uppercase is false the string is
		// forced to lower case rather than left as localized.
		return uppercase ? unitStr.toUpperCase(Locale.US) : unitStr.toLowerCase(Locale.US);
	}
}
