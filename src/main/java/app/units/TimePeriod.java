package app.units;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.LogCounter;

import java.util.concurrent.TimeUnit;

/**
 * a "period of time" as opposed to a "moment in time". represents a "move in time",
 * a "rate of change in time", a "wait in time", etc...
 *
 * This class represents a quantity of time in milliseconds. This class is
 * immutable once created.
 *
 * Nominally this class represents a *duration* of time as opposed to a
 * *moment* of time. This is also sometimes referred to as a *period* or an
 * *interval* .
 */
public class TimePeriod {
    @NonNull
    private static final String TAG = "TimePeriod";
    /**
     * LOGGER must stay declared above the static block: static initializers run in textual order,
     * and every constant created there calls the constructor, which increments LOGGER.
     */
    @NonNull
    private static final LogCounter LOGGER = new LogCounter(TAG, 100);
    /**
     * a zero period of time
     */
    @NonNull
    public static final TimePeriod ZERO;
    /**
     * a period of time: one day
     */
    @NonNull
    public static final TimePeriod ONE_DAY;
    /**
     * a period of time: one hour
     */
    @NonNull
    public static final TimePeriod ONE_HOUR;
    /**
     * a period of time: 10 hours
     */
    @NonNull
    public static final TimePeriod TEN_HOURS;
    /**
     * a period of time: largest allowable value
     */
    @NonNull
    public static final TimePeriod MAX_VALUE;
    /**
     * a common period of time: one minute
     */
    @NonNull
    public static final TimePeriod ONE_MINUTE;
    /**
     * a common period of time: one second
     */
    @NonNull
    public static final TimePeriod ONE_SECOND;

    static {
        ZERO = TimePeriod.fromMillis(0L);
        ONE_DAY = TimePeriod.ofDays(1);
        ONE_HOUR = TimePeriod.ofHours(1);
        TEN_HOURS = TimePeriod.ofHours(10);
        MAX_VALUE = TimePeriod.fromMillis(Long.MAX_VALUE);
        ONE_MINUTE = TimePeriod.ofMinuteCount(1);
        ONE_SECOND = TimePeriod.ofSeconds(1);
    }

    // milliseconds
    private final long millis;

    private TimePeriod(final long value_) {
        LOGGER.increment();
        // The sign is always dropped, so a period is a non-negative quantity. For example, -5000
        // and 5000 give the same 5 s period.
        this.millis = Math.abs(value_);
    }

    /**
     * @param seconds_ seconds
     * @return a TimePeriod
     */
    @NonNull
    public static TimePeriod ofSeconds(final double seconds_) {
        // The cast truncates toward zero, so 1.9999 s becomes 1999 ms. A negative input such as
        // -1.5 s becomes 1500 ms once the constructor drops the sign.
        return new TimePeriod((long) (seconds_ * 1000));
    }

    /**
     * zero pad numbers < 10 to two digits
     */
    @NonNull
    private static String padTwo(final long value_) {
        // Only pads; values of 100 or more keep all their digits, so 125 gives "125".
        if (value_ < 10) {
            return "0" + value_;
        }
        return "" + value_;
    }

    /**
     * zero pad numbers < 100 to three digits
     */
    @NonNull
    private static String padThree(final long value_) {
        if (value_ < 10) {
            return "00" + value_;
        } else if (value_ < 100) {
            return "0" + value_;
        }
        return "" + value_;
    }

    /**
     * helper method to calculate the difference between two periods in time
     *
     * @param time1_ one time
     * @param time2_ another time
     * @return the time between the two parameters
     */
    public static TimePeriod subtract(@NonNull final TimePeriod time1_, @NonNull final TimePeriod time2_) {
        // Because the constructor drops the sign, argument order does not matter: subtract(2 s, 5
        // s) and subtract(5 s, 2 s) are both 3 s.
        return new TimePeriod(time1_.millis - time2_.millis);
    }

    /**
     * period elapsed since the given uptime in milliseconds
     */
    public static TimePeriod sinceUptime(final long previousUpTimeMs_) {
        return fromMillis(msSince(previousUpTimeMs_));
    }

    /**
     * milliseconds elapsed since previousupTimeMs_
     *
     * @return ms since given uptime count
     */
    public static long msSince(final long previousUpTimeMs_) {
        // Both values must come from upTimeMs() so they share the same arbitrary origin.
        final long upTimeMs = upTimeMs();
        // A start later than now, such as a value read from a different clock, throws instead of
        // producing a negative elapsed time.
        if (previousUpTimeMs_ > upTimeMs) {
            throw new IllegalArgumentException("upTimeMs=" + upTimeMs + " previousUpTimeMs=" + previousUpTimeMs_);
        }
        return upTimeMs - previousUpTimeMs_;
    }

    /**
     * @return true if at least the given delay has passed since the start uptime
     */
    public static boolean hasElapsed(final long startUpTimeMs_, final long delayMs_) {
        // Inherits the IllegalArgumentException from msSince when the start lies in the future.
        return msSince(startUpTimeMs_) >= delayMs_;
    }

    /**
     * @return a monotonic time in milliseconds derived from System.nanoTime(); it does not
     * represent wall-clock time.
     */
    public static long upTimeMs() {
        // System.nanoTime() has an arbitrary origin, so only differences between two readings are
        // meaningful. The integer division truncates sub-millisecond parts.
        return System.nanoTime() / 1000000L;
    }

    public static TimePeriod differenceOf(@NonNull final TimeInstant firstInstance_, @NonNull final TimeInstant secondInstance_) {
        return TimePeriod.fromMillis(Math.abs(firstInstance_.getMillis() - secondInstance_.getMillis()));
    }

    public static TimePeriod absDifference(final long a, final long b) {
        return TimePeriod.fromMillis(Math.abs(a - b));
    }

    /**
     * @param left_ left timestamp
     * @param right_ right timestamp
     */
    public static int compare(@NonNull final TimePeriod left_, @NonNull final TimePeriod right_) {
        return Long.compare(left_.millis, right_.millis);
    }

    /**
     * replaces placeholders such as [D], [HH], [mm], [ss] or [xxx] in the template with the
     * parts of the given period
     */
    @NonNull
    public static String formatTemplate(final long millis_, @NonNull final String template_) {
        // Upper-case placeholders give totals and lower-case ones give the remainder within the
        // next larger unit. For 90061001 ms (1 d 1 h 1 min 1 s 1 ms): [D]=1, [H]=25, [h]=1,
        // [M]=1501, [m]=1, [S]=90061, [s]=1, [xxx]="001", [xx]="00", [x]="0".
        final long days = TimeUnit.MILLISECONDS.toDays(millis_);
        final long hours = TimeUnit.MILLISECONDS.toHours(millis_);
        final long hoursButAsADayFraction = TimeUnit.MILLISECONDS.toHours(millis_) % 24;
        final long minutes = TimeUnit.MILLISECONDS.toMinutes(millis_);
        final long minutesButAsAnHourFraction = TimeUnit.MILLISECONDS.toMinutes(millis_) % 60;
        final long seconds = TimeUnit.MILLISECONDS.toSeconds(millis_);
        final long secondsButAsAMinuteFraction = TimeUnit.MILLISECONDS.toSeconds(millis_) % 60;
        // The sub-second part is 0..999, so centiSeconds is 0..99 and deciSeconds is 0..9. For
        // 1234 ms: [xxx]="234", [xx]="23", [x]="2".
        final long fractionalSeconds = millis_ % 1000;
        final long centiSeconds = fractionalSeconds / 10;
        final long deciSeconds = fractionalSeconds / 100;
        // Each placeholder is closed by "]", so "[H]" never matches inside "[HH]". The inserted
        // values are digits only and cannot form a new placeholder, so the replacement order does
        // not change the result.
        return template_.
            replace("[D]", "" + days).
            replace("[HH]", padTwo(hours)).
            replace("[H]", "" + hours).
            replace("[hh]", padTwo(hoursButAsADayFraction)).
            replace("[h]", "" + hoursButAsADayFraction).
            replace("[MM]", padTwo(minutes)).
            replace("[M]", "" + minutes).
            replace("[mm]", padTwo(minutesButAsAnHourFraction)).
            replace("[m]", "" + minutesButAsAnHourFraction).
            replace("[SS]", padTwo(seconds)).
            replace("[S]", "" + seconds).
            replace("[ss]", padTwo(secondsButAsAMinuteFraction)).
            replace("[s]", "" + secondsButAsAMinuteFraction).
            replace("[xxx]", padThree(fractionalSeconds)).
            replace("[xx]", padTwo(centiSeconds)).
            replace("[x]", "" + deciSeconds);
    }

    /**
     * example output: "3h2m1s"
     *
     * @param diffMs_ any number of ms >= 0
     * @return that number of ms in a human-readable format
     */
    public static String humanize(final long diffMs_) {
        // Units that come out as zero are left out: 3723004 ms gives "1h2m3s4ms" and 3600005 ms
        // gives "1h5ms". Zero gives "0s".
        long diffMs = Math.abs(diffMs_);
        final StringBuilder b = new StringBuilder();
        if (diffMs >= 3600000L) {
            final long remainder = diffMs / 3600000L;
            b.append(remainder);
            b.append("h");
            diffMs %= 3600000L;
        }
        if (diffMs >= 60000L) {
            final long remainder = diffMs / 60000L;
            b.append(remainder);
            b.append("m");
            diffMs %= 60000L;
        }
        if (diffMs >= 1000) {
            final long remainder = diffMs / 1000;
            b.append(remainder);
            b.append("s");
            diffMs %= 1000;
        }
        if (diffMs > 0) {
            b.append(diffMs);
            b.append("ms");
        }
        if (b.length() == 0) {
            b.append("0s");
        }
        return b.toString().trim(); // remove trailing space if there is one
    }

    @NonNull
    public static TimePeriod sum(@NonNull final TimePeriod... timePeriods) {
        // An empty argument list gives a zero period.
        long totalDurationMs = 0;
        for (final TimePeriod p : timePeriods) {
            totalDurationMs += p.getMillis();
        }
        return new TimePeriod(totalDurationMs);
    }

    /**
     * @param days_ days
     */
    @NonNull
    public static TimePeriod ofDays(final double days_) {
        // 1.5 days gives 129600000 ms. The cast truncates any fraction of a millisecond.
        return new TimePeriod((long) (days_ * 86400000));
    }

    /**
     * @param hours_ hours
     */
    @NonNull
    public static TimePeriod ofHours(final double hours_) {
        return new TimePeriod((long) (hours_ * 3600000));
    }

    @NonNull
    public static TimePeriod ofMillis(final long value_) {
        return new TimePeriod(value_);
    }

    /**
     * @param minutes_ minutes
     */
    @NonNull
    public static TimePeriod ofMinutes(final double minutes_) {
        return new TimePeriod((long) (minutes_ * 60000));
    }

    @NonNull
    public static TimePeriod ofMinuteCount(final double minutes_) {
        // Same computation as ofMinutes.
        return new TimePeriod((long) (minutes_ * 60000));
    }

    /**
     * copy into and return a new instance
     */
    @NonNull
    public static TimePeriod fromMillis(final long value_) {
        // Same as ofMillis; a negative value becomes its absolute value.
        return new TimePeriod(value_);
    }

    /**
     * @return true if the time period has a positive value.
     */
    public boolean isPositive() {
        return this.millis > 0;
    }

    public boolean isZero() {
        return this.millis == 0;
    }

    /**
     * nearest second, nearest 1000 millis
     *
     * @return a TimePeriod rounded to the nearest second
     */
    public TimePeriod roundToSeconds() {
        // Math.round rounds halves up: 1500 ms gives 2 s and 1499 ms gives 1 s.
        return ofSeconds(Math.round(toSeconds()));
    }

    public TimePeriod addMillis(final long value_) {
        // A negative argument can pass below zero, and the sign is then dropped: 1000 ms plus
        // -3000 gives 2000 ms, not zero.
        return fromMillis(this.millis + value_);
    }

    @NonNull
    public TimePeriod add(@NonNull final TimePeriod value_) {
        return fromMillis(this.millis + value_.millis);
    }

    public double toDays() {
        return this.millis / 86400000.0;
    }

    public double toHours() {
        return this.millis / 3600000.0;
    }

    public long getMillis() {
        return this.millis;
    }

    public double toMinutes() {
        return this.millis / (60.0 * 1000.0);
    }

    public double toMinutesExact() {
        // Same result as toMinutes.
        return this.millis / (60.0 * 1000.0);
    }

    /**
     * @return millisecond value
     */
    public long getMillisValue() {
        return this.millis;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // Requires the exact class, so an instance of a subclass never equals a TimePeriod.
        if (!TimePeriod.class.equals(o.getClass())) return false;
        final TimePeriod other = (TimePeriod) o;
        return this.millis == other.millis;
    }

    public double toSeconds() {
        return this.millis / 1000.0;
    }

    public double toMicros() {
        return this.millis * 1000.0;
    }

    public int compareTo(@NonNull final TimePeriod other_) {
        // Orders by milliseconds, so it gives 0 exactly when equals is true.
        return compare(this, other_);
    }

    /**
     * @param template_ template
     */
    @NonNull
    public String format(@NonNull final String template_) {
        return formatTemplate(getMillis(), template_);
    }

    /**
     * thresholded conditional for 'adaptive' period formatting when perhaps
     * a more specific period template may not be necessary.
     * "less than one minute, more than one minute"
     *
     * @param moreThanOneMinuteTemplate_ this period it >= ONE_MINUTE
     * @param lessThanOneMinuteTemplate_ this period is < ONE_MINUTE
     */
    public String formatAdaptive(@NonNull final String moreThanOneMinuteTemplate_, @NonNull final String lessThanOneMinuteTemplate_) {
        // Exactly one minute counts as "more than one minute".
        if (compareTo(ONE_MINUTE) >= 0) {
            return format(moreThanOneMinuteTemplate_);
        } else {
            return format(lessThanOneMinuteTemplate_);
        }
    }

    /**
     * formats according most appropriate template, with a min of 1 minute
     * @return best fit formatted string
     */
    @NonNull
    public String formatBestFit(
        @Nullable final String aboveOneDayTemplate_,
        @Nullable final String aboveTenHoursTemplate_,
        @Nullable final String aboveOneHourTemplate_,
        @Nullable final String defaultTemplate_,
        @NonNull final String aboveOneMinuteTemplate_
    ) {

        // Every threshold is inclusive, and a null template skips its tier. The last template is
        // used below one minute, or when every applicable tier was skipped.
        if (aboveOneDayTemplate_ != null && compareTo(ONE_DAY) >= 0) {

            return format(aboveOneDayTemplate_);
        } else if (aboveTenHoursTemplate_ != null && compareTo(TEN_HOURS) >= 0) {
            return format(aboveTenHoursTemplate_);
        } else if (aboveOneHourTemplate_ != null && compareTo(ONE_HOUR) >= 0) {
            return format(aboveOneHourTemplate_);
        } else if (defaultTemplate_ != null && compareTo(ONE_MINUTE) >= 0) {
            return format(defaultTemplate_);
        }
        return format(aboveOneMinuteTemplate_);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the high and low 32 bits, like Long.hashCode, so equal periods hash alike.
        result = prime * result + (int) (this.millis ^ (this.millis >>> 32));
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        // Uses the same compact form as humanize, for example "1h2m3s".
        return humanize(this.millis);
    }
}
