package app.units;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.log.LogCounter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Represents a specific point in time for calculating time differences and getting the current time.
 */
public class TimeInstant implements Comparable<TimeInstant> {
    private final long millis;

    @NonNull
    private static final String typeName = "TimeInstant";
    @NonNull
    private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);

    @NonNull
    private static final AtomicLong lockedAt = new AtomicLong(0L);

    @NonNull
    private static final LogCounter unit = new LogCounter("TimeInstant", 100);

    /**
     * The zero instant of time (1970-01-01T00:00:00Z).
     */
    @NonNull
    public static final TimeInstant ZERO = TimeInstant.ofEpochMillis(0L);
    /**
     * Second offsets added in cocoaSecondsToMillis and gpsSecondsToMillis before converting to
     * milliseconds.
     */
    private static final long COCOA_EPOCH_SECONDS = 978307200L;
    private static final long GPS_EPOCH_SECONDS = 631065600L;
    private TimeInstant link;

    private TimeInstant(long millis) {
        this.millis = millis;
        unit.increment();
    }

    /**
     * Attempts to create a new instance from text parsed with the specified format.
     */
    @Nullable
    public static TimeInstant parseWithZone(@NonNull String pattern, @NonNull String text, @NonNull TimeZone timeZone) {
        SimpleDateFormat fmt = new SimpleDateFormat(pattern, Locale.US);
        // Set before parsing, so text without an explicit zone is read in timeZone rather than the
        // default zone.
        fmt.setTimeZone(timeZone);
        return TimeInstant.parseWith(fmt, text);
    }

    /**
     * Parses text with the given format, returning null when it cannot be parsed.
     */
    @Nullable
    public static TimeInstant parseWith(@NonNull SimpleDateFormat sdf, @NonNull String text) {
        try {
            // parse(String) may stop before the end of text, so trailing characters are ignored.
            // Any exception, ParseException included, yields null.
            return TimeInstant.fromDate(sdf.parse(text));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Calculates the time zone offset in seconds for the current (possibly locked) time. Negative for zones west of GMT.
     */
    public static int currentOffsetSeconds() {
        long tsMs = TimeInstant.currentMillis();
        // getOffset includes daylight saving at that moment, so a +05:30 zone gives 19800.
        return TimeZone.getDefault().getOffset(tsMs) / 1000;
    }

    public static class DateStyle {
        @Retention(RetentionPolicy.SOURCE)
        public @interface DateStyleDef {
        }

        public static final int FULL = DateFormat.FULL;
        public static final int LONG = DateFormat.LONG;
        public static final int MEDIUM = DateFormat.MEDIUM;
        public static final int SHORT = DateFormat.SHORT;
    }

    /**
     * Returns true when the time is locked.
     */
    public static boolean isLocked() {
        return TimeInstant.lockedAt.get() != 0L;
    }

    /**
     * Lock time instant.
     */
    public static void setLocked(boolean locked) {
        Log2.verbose(TimeInstant.typeName, "lockTimeMs lock=" + locked);
        if (locked) {
            long lockedAt = TimeInstant.lockedAt.get();
            // Locking while already locked keeps the original base.
            if (lockedAt == 0L) {
                // The base is chosen so that lockedAt plus upTimeMs() equals the wall clock at the
                // moment of locking.
                TimeInstant.lockedAt.set(System.currentTimeMillis() - TimePeriod.upTimeMs());
            }
        } else {

            // Read once while still locked and once after clearing. The order matters, since the
            // difference is how far the locked clock had drifted from the system clock.
            long instant = TimeInstant.currentMillis();
            TimeInstant.lockedAt.set(0L);
            long instant2 = TimeInstant.currentMillis();


            Log2.verbose(TimeInstant.typeName, "lockTimeMs system time change while locked deltaMs=" + (instant - instant2));
        }
    }

    //region escape hatches
    @NonNull
    public Date toDate() {
        return new Date(this.millis);
    }

    /**
     * Returns the start of tomorrow in the default time zone.
     */
    @NonNull
    public static TimeInstant startOfTomorrow() {
        // Truncating first and then adding a calendar day lands on local midnight even across
        // daylight-saving changes.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, 1);
        return TimeInstant.fromCalendar(calendar);
    }

    /**
     * Returns the current time -- which may be locked and adjusted.
     * See setLocked.
     */
    @NonNull
    public static TimeInstant now() {
        long currentMs = TimeInstant.currentMillis();
        return TimeInstant.ofMillis(currentMs);
    }

    /**
     * Returns the current time in epoch milliseconds -- which may be locked and adjusted.
     * See setLocked.
     */
    public static long currentMillis() {
        long lockedAt = TimeInstant.lockedAt.get();
        if (lockedAt == 0L) return System.currentTimeMillis();
        long offset = TimePeriod.upTimeMs();
        return lockedAt + offset;
    }

    /**
     * Returns the start of the day, adjusted by the specified number of days.
     */
    @NonNull
    public static TimeInstant startOfDayOffset(@NonNull Calendar calendarFrom, int days) {
        // Mutates the caller's Calendar, so pass a copy if it is reused.
        calendarFrom.set(Calendar.HOUR_OF_DAY, 0);
        calendarFrom.set(Calendar.MINUTE, 0);
        calendarFrom.set(Calendar.SECOND, 0);
        calendarFrom.set(Calendar.MILLISECOND, 0);
        calendarFrom.add(Calendar.DATE, days);
        return TimeInstant.fromCalendar(calendarFrom);
    }

    @NonNull
    public static TimeInstant startOfToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return TimeInstant.fromCalendar(calendar);
    }

    @NonNull
    public static TimeInstant startOfDay(@NonNull Calendar calendarFrom) {
        // Also mutates calendarFrom.
        calendarFrom.set(Calendar.HOUR_OF_DAY, 0);
        calendarFrom.set(Calendar.MINUTE, 0);
        calendarFrom.set(Calendar.SECOND, 0);
        calendarFrom.set(Calendar.MILLISECOND, 0);
        return TimeInstant.fromCalendar(calendarFrom);
    }

    @NonNull
    public static Calendar toCalendar(@NonNull TimeInstant timeInstant) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInstant.getEpochMillis());
        return calendar;
    }
    //endregion

    @NonNull
    public static TimeInstant forever() {
        // Adding any positive amount to this instant overflows to a negative time.
        return new TimeInstant(Long.MAX_VALUE);
    }

    /**
     * Creates a new instance from a Calendar.
     */
    @NonNull
    public static TimeInstant fromCalendar(@NonNull Calendar calendar) {
        return ofEpochMillis(calendar.getTimeInMillis());
    }

    /**
     * Creates a new instance from a Date.
     */
    public static TimeInstant fromDate(@NonNull Date date) {
        return ofEpochMillis(date.getTime());
    }

    /**
     * Creates a new instance from days since the epoch.
     */
    @NonNull
    public static TimeInstant fromDays(double days) {

        // 86,400,000 fits in an int. The cast truncates toward zero, so 1.5 days is 129,600,000
        // ms.
        long millis = (long) (days * (24 * 60 * 60 * 1000));
        return ofMillis(millis);
    }

    /**
     * Creates a new instance from epoch milliseconds.
     */
    @NonNull
    public static TimeInstant ofMillis(long epochMillis) {

        return new TimeInstant(epochMillis);
    }

    /**
     * Creates a new instance from epoch milliseconds.
     */
    @NonNull
    public static TimeInstant ofEpochMillis(long millis) {

        return new TimeInstant(millis);
    }

    /**
     * Creates a new instance from seconds since the epoch.
     */
    @NonNull
    public static TimeInstant fromSeconds(double seconds) {

        // The cast drops sub-millisecond parts, so 1.9999 s becomes 1999 ms.
        long ms = (long) (seconds * 1000f);
        return ofMillis(ms);
    }

    @NonNull
    public static TimeInstant ofSeconds(long seconds) {
        // Overflows silently for magnitudes beyond about 9.2e15 seconds.
        return new TimeInstant(seconds * 1000L);
    }

    /**
     * Attempts to create a new instance from text parsed with the specified format.
     */
    @Nullable
    public static TimeInstant parseWithPattern(@NonNull String pattern, @NonNull String text) {
        SimpleDateFormat fmt = new SimpleDateFormat(pattern, Locale.US);
        return TimeInstant.parseWith(fmt, text);
    }

    /**
     * Returns a {@link TimePeriod} representing the time elapsed SINCE the
     * time instant occurred.
     */
    @NonNull
    public TimePeriod elapsed() {
        return TimePeriod.fromMillis(this.elapsedMillis());
    }

    /**
     * Returns the number of days between this instant and now.
     */
    public long daysFromNow() {
        // Positive when this instant lies in an earlier local day than now.
        return this.daysBetween(TimeInstant.now());
    }

    /**
     * Returns the period of time between this and the specified timeInstant, in days.
     */
    public long daysBetween(@NonNull TimeInstant timeInstant) {
        TimeZone tz = TimeZone.getDefault();
        // Adding the zone offset as a fraction of a day turns each value into a local day number
        // before truncation. At UTC+2, 23:00 UTC on day N gives N + 0.958 + 0.083 = N + 1.04,
        // counted as local day N + 1. The result is positive when the argument is later than this.
        double hackOffset = (double) tz.getOffset(timeInstant.getEpochMillis()) / (24 * 60 * 60 * 1000L);
        double daysOther = hackOffset + timeInstant.daysSinceEpoch();
        long days1 = (long) (daysOther);

        hackOffset = (double) tz.getOffset(this.getEpochMillis()) / (24 * 60 * 60 * 1000L);
        daysOther = hackOffset + this.daysSinceEpoch();
        long days2 = (long) (daysOther);

        return days1 - days2;
    }

    public double daysSinceEpoch() {
        return ((double) this.millis / (24 * 60 * 60 * 1000L));
    }

    public int ageInYears() {
        Calendar birthDate = this.calendar();
        Calendar today = Calendar.getInstance();
        // A birth date in the future gives 0.
        if (birthDate.after(today)) {
            return 0;
        }

        int age = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);
        int todayMonth = today.get(Calendar.MONTH);
        int birthMonth = birthDate.get(Calendar.MONTH);
        // A later birth month means the birthday has not come yet this year, so one year is taken
        // off. Within the same month the day of month decides.
        if (birthMonth > todayMonth) {
            age--;
            return age;
        }

        if (birthMonth == todayMonth) {
            int todayDay = today.get(Calendar.DAY_OF_MONTH);
            int birthDay = birthDate.get(Calendar.DAY_OF_MONTH);
            if (birthDay > todayDay) {
                age--;
                return age;
            }
        }

        return age;
    }

    /**
     * Computes the number of milliseconds that have elapsed since this instant occurred (relative to the current time).
     */
    public long elapsedMillis() {
        // Goes through currentMillis, so a locked clock applies. The result is negative for
        // instants in the future.
        long now = TimeInstant.currentMillis();
        return now - this.millis;
    }

    @Deprecated
    public long getMillisDeprecated() {
        return this.millis;
    }

    /**
     * Returns the start of the day following this instant.
     */
    @NonNull
    public TimeInstant startOfNextUnit() {
        return TimeInstant.startOfDayOffset(this.calendar(), 1);
    }

    /**
     * Returns the next six-hour boundary (06:00, 12:00, 18:00 or 24:00) after this instant.
     */
    @NonNull
    public TimeInstant startOfSixHourBlock() {
        Calendar calToday = this.calendar();
        calToday.set(Calendar.MINUTE, 0);
        calToday.set(Calendar.SECOND, 0);
        calToday.set(Calendar.MILLISECOND, 0);
        Calendar calNow = this.calendar();
        // Hours 6, 12, 18 and 24 are tried in turn, and the first strictly after this instant
        // wins, so exactly 06:00 yields 12:00. Lenient Calendar rolls hour 24 over to the next
        // day's 00:00, which is also the result for any time from 18:00 on.
        for (int i = 1; i <= 4; i++) {
            calToday.set(Calendar.HOUR_OF_DAY, i * 6);
            if (calNow.before(calToday)) {
                break;
            }
        }

        return fromCalendar(calToday);
    }

    /**
     * Calculates the time zone offset in seconds for this instant. Negative for zones west of GMT.
     */
    public int offsetSeconds() {
        TimeZone tz = TimeZone.getDefault();
        // Includes daylight saving in effect at this instant.
        int offsetSeconds = tz.getOffset(this.millis) / 1000;

        return offsetSeconds;
    }

    /**
     * Returns the start of the local day containing this instant.
     */
    @NonNull
    public TimeInstant startOfDayLocal() {
        Calendar calendarLocal = this.calendar();
        calendarLocal.set(Calendar.HOUR_OF_DAY, 0);
        calendarLocal.set(Calendar.MINUTE, 0);
        calendarLocal.set(Calendar.SECOND, 0);
        calendarLocal.set(Calendar.MILLISECOND, 0);
        return TimeInstant.fromCalendar(calendarLocal);
    }

    /**
     * Returns the week of the year for this instance, based on the specified week start day.
     *
     * @param weekStart first day of the week as a Calendar day constant (Sunday=1 ... Saturday=7),
     *                  or 0 for the locale default.
     */
    public int weekOfYear(@IntRange(from = 0, to = 7) int weekStart) {
        // 0 keeps the locale's first day of week. The minimal days in the first week still come
        // from the locale either way.
        if (weekStart == 0) {
            Calendar calendar = this.calendar();
            return calendar.get(Calendar.WEEK_OF_YEAR);
        }

        Calendar calendar = TimeInstant.toCalendar(this);
        calendar.setFirstDayOfWeek(weekStart);
        return calendar.get(Calendar.WEEK_OF_YEAR);
    }

    public int year() {
        Calendar calendar = this.calendar();
        return calendar.get(Calendar.YEAR);
    }

    public boolean isInFuture() {
        return this.millis > TimeInstant.currentMillis();
    }

    @NonNull
    public TimeInstant roundToSecond() {
        double seconds = this.secondsSinceEpoch();
        // Math.round rounds halves upward, so 1500 ms becomes 2 s and -1500 ms becomes -1 s.
        return TimeInstant.ofSeconds(Math.round(seconds));
    }

    /**
     * hoursSinceEpoch The total number of hours since January 1, 1970 UTC relative to system time.
     */
    public double hoursSinceEpoch() {
        return ((double) this.millis / (60 * 60 * 1000L));
    }

    /**
     * The total number of minutes since January 1, 1970 UTC relative to system time.
     */
    public double minutesSinceEpoch() {
        return ((double) this.millis / (60 * 1000L));
    }

    //region conversion methods
    @NonNull
    public TimeInstant plusDuration(@NonNull TimePeriod timeDuration) {
        return TimeInstant.ofEpochMillis(this.millis + timeDuration.getMillisValue());
    }

    @NonNull
    public TimeInstant plusMillis(long millis) {
        return TimeInstant.ofEpochMillis(this.millis + millis);
    }

    @NonNull
    public Calendar calendar() {
        return TimeInstant.toCalendar(this);
    }

    @NonNull
    public TimeInstant minusDuration(@NonNull TimePeriod duration) {
        return TimeInstant.ofEpochMillis(this.getEpochMillis() - duration.getMillisValue());
    }

    @NonNull
    public TimeInstant minusMillis(long millis) {
        return TimeInstant.ofEpochMillis(this.getEpochMillis() - millis);
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }

        if (o == null) {
            return false;
        }

        Class<?> clazz = o.getClass();
        if (!TimeInstant.class.equals(clazz)) {
            return false;
        }

        TimeInstant that = (TimeInstant) o;
        // Only millis is compared, consistent with compareTo.
        return this.millis == that.millis;
    }

    public long getMillis() {
        return this.millis;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (this.millis ^ (this.millis >>> 32));
        return result;
    }

    /**
     * Milliseconds since January 1, 1970 UTC relative to system time.
     */
    public long getEpochMillis() {
        return this.millis;
    }

    public double asGpsSeconds() {
        return TimeInstant.toGpsSeconds(this.millis);
    }

    /**
     * The total number of seconds since January 1, 1970 UTC relative to system time.
     */
    public double secondsSinceEpoch() {
        // 1500 ms gives 1.5.
        return (double) this.millis / 1000f;
    }

    @Override
    public int compareTo(@NonNull TimeInstant timeInstant) {
        long timeInstant1 = this.millis;
        long timeInstant2 = timeInstant.millis;
        return Long.compare(timeInstant1, timeInstant2);
    }

    @NonNull
    public String formatDateTime(@Nullable Integer dateStyle,
                                 @Nullable Integer timeStyle) {

        // Both null yields an empty string. Otherwise the default locale and time zone apply.
        if (dateStyle != null && timeStyle != null) {
            return DateFormat.getDateTimeInstance(dateStyle, timeStyle).format(this.toDate());
        }
        if (dateStyle != null) {
            return DateFormat.getDateInstance(dateStyle).format(this.toDate());
        }
        if (timeStyle != null) {
            return DateFormat.getTimeInstance(timeStyle).format(this.toDate());
        }

        return "";
    }

    //endregion

    @NonNull
    public String format2(@NonNull String pattern) {
        // Uses the default locale, unlike the US-locale toString format, so month and day names
        // follow the device.
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        return dateFormat.format(new Date(this.millis));
    }

    @NonNull
    public String formatInZone(@NonNull String pattern, @NonNull TimeZone timeZone) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        dateFormat.setTimeZone(timeZone);
        return dateFormat.format(new Date(this.millis));
    }

    @NonNull
    public String formatWith(@NonNull SimpleDateFormat sdf) {
        // The given format is used without locking, so callers sharing one across threads must
        // synchronize themselves.
        return sdf.format(new Date(this.millis));
    }

    @NonNull
    @Override
    public String toString() {
        synchronized (TimeInstant.formatter) {
            return this.formatWith(TimeInstant.formatter) + " (" + this.millis + ")";
        }
    }

    public static double toGpsSeconds(long epochMs) {
        return epochMs / 1000.0 - GPS_EPOCH_SECONDS;
    }

    public static long gpsSecondsToMillis(long seconds) {
        // Adds the offset to seconds, then converts to milliseconds, so 0 gives GPS_EPOCH_SECONDS
        // * 1000.
        long delta = seconds + GPS_EPOCH_SECONDS;
        return delta * 1000L;
    }

    public static long cocoaSecondsToMillis(long seconds) {
        long delta = seconds + COCOA_EPOCH_SECONDS;
        return delta * 1000L;
    }

}
