/*
 * Static conversions between absolute times in milliseconds, day codes and positions within a
 * week, each delegating to Crux247Days with an explicit timezone offset in seconds.
 */
package com.ralrevio.crux._247;

import androidx.annotation.NonNull;

import app.units.TimeInstant;

import com.ralrevio.crux.CruxObject;

import java.util.Calendar;

public class Crux247Utils {

    static {
        // Runs the core check when this class is initialized.
        CruxObject.checkLoadCrux();
    }

    private static int get_day_code_from_abs_time_ms(long absTimeMs, int timezoneOffsetSec) {
        return Crux247Days.dayCode(absTimeMs, timezoneOffsetSec);
    }

    private static long get_abs_time_ms_from_day_code(int dayCode, int timezoneOffsetSec) {
        return Crux247Days.startMs(dayCode, timezoneOffsetSec);
    }

    private static int get_days_since_start_of_week(int dayCode, int startOfWeek) {
        return Crux247Days.daysSinceStartOfWeek(dayCode, startOfWeek);
    }

    public static int getDayCode(long absTimeMs, int timezoneOffsetSec) {
        return get_day_code_from_abs_time_ms(absTimeMs, timezoneOffsetSec);
    }

    public static int getDayCodeNow() {
        return getDayCode(TimeInstant.currentMillis(), TimeInstant.currentOffsetSeconds());
    }

    public static int getDaysSinceStartOfWeek(int dayCode, int startOfWeek) {
        return get_days_since_start_of_week(dayCode, startOfWeek);
    }

    /**
     * Applies the offset in effect now, not necessarily the one in effect on that day.
     */
    public static long getTimeMsFromDayCode(int dayCode) {
        return getTimeMsFromDayCode(dayCode, TimeInstant.currentOffsetSeconds());
    }

    public static long getTimeMsFromDayCode(int dayCode, int offsetSeconds) {
        return get_abs_time_ms_from_day_code(dayCode, offsetSeconds);
    }

    /**
     * Calendar.getInstance uses the default time zone and locale; only its instant comes from the
     * day code's start in milliseconds.
     */
    public static @NonNull Calendar getCalendarFromDayCode(int dayCode){
        long ms = getTimeMsFromDayCode(dayCode);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);
        return calendar;
    }
}
