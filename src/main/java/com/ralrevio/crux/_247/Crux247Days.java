package com.ralrevio.crux._247;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Day codes of the 24/7 data: the number of local days since 1970-01-01, so a day code names one
 * calendar day wherever the user is. Day 0 was a Thursday.
 */
public final class Crux247Days {

    private static final long DAY_MS = 86_400_000L;

    private Crux247Days() {}

    public static int dayCode(long absTimeMs, int timezoneOffsetSec) {
        return (int) Math.floorDiv(absTimeMs + timezoneOffsetSec * 1000L, DAY_MS);
    }

    /** The UTC time at which the local day starts. */
    public static long startMs(int dayCode, int timezoneOffsetSec) {
        return dayCode * DAY_MS - timezoneOffsetSec * 1000L;
    }

    /** The zone's offset from UTC at the start of the day, in seconds. */
    public static int offsetSec(int dayCode, TimeZone zone) {
        int offset = zone.getOffset(dayCode * DAY_MS) / 1000;
        return zone.getOffset(startMs(dayCode, offset)) / 1000;
    }

    /** The day of the week, as Calendar numbers it (SUNDAY 1 to SATURDAY 7). */
    public static int dayOfWeek(int dayCode) {
        return (int) (Math.floorMod(dayCode + 4L, 7L)) + 1;
    }

    /**
     * Days since the week began, for a week starting on a Calendar day (SUNDAY 1 ... SATURDAY 7);
     * 0 takes the locale's first day of the week.
     */
    public static int daysSinceStartOfWeek(int dayCode, int startOfWeek) {
        int start = (startOfWeek >= Calendar.SUNDAY && startOfWeek <= Calendar.SATURDAY)
                ? startOfWeek : Calendar.getInstance().getFirstDayOfWeek();
        return Math.floorMod(dayOfWeek(dayCode) - start, 7);
    }
}
