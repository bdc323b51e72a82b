package app.fit.session;

import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxDefnValue;

import app.log.Log2;
import app.units.TimeInstant;
import app.units.TimePeriod;

/**
 * Holds a data point: either a timed value (fresh or stale) or a status.
 */
public abstract class DataResults {

    /**
     * A timed value older than this is shown as stale, unless getMaxAge picks the longer limit for
     * its defn.
     */
    private static final TimePeriod maxAgeDefault = TimePeriod.ofSeconds(10.0);

    /**
     * Limit returned for averages and temperature: a period of Long.MAX_VALUE seconds, used in
     * place of the ten-second default.
     */
    private static final TimePeriod maxAgeForever = TimePeriod.ofSeconds((double) Long.MAX_VALUE);

    // --------------------------------------------------------------------------------------------

    private enum StatusKind {
        /**
         * Each kind maps to a CruxDefnValue state in toCruxValue, back again in fromDefnValue, and
         * to a string in format. A new kind needs all three switches updated.
         */
        NO_WORKOUT, NONSENSE, NOT_SOURCED, WAITING
    }

    /**
     * Holds a value with its timestamps
     */
    public static final class TimedValue extends DataResults {
        private final long timeMs;

        private final long upTimeMs;

        private final double value;

        /**
         * Private, so timed values are made only through createFresh and createSampled.
         */
        private TimedValue(@androidx.annotation.NonNull CruxDefn defn, long timeMs, long upTimeMs, double value) {
            super(defn);

            this.timeMs = timeMs;
            this.upTimeMs = upTimeMs;
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            TimedValue that = (TimedValue) o;

            // upTimeMs takes no part in equality, and hashCode leaves it out too, so the two stay
            // consistent. Samples that differ only in up-time are equal.
            if (timeMs != that.timeMs) return false;
            // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which
            // matches the doubleToLongBits hash.
            return Double.compare(that.value, value) == 0;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            long temp;
            result = 31 * result + (int) (timeMs ^ (timeMs >>> 32));
            temp = Double.doubleToLongBits(value);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            return result;
        }

        @Override
        @androidx.annotation.NonNull
        public String format(@androidx.annotation.NonNull FormatterCallback formatter) {
            // Freshness is checked against the clock on each call, so the same unchanged object
            // can format as fresh and later as stale.
            if (isFresh()) {
                return formatter.getFreshValueString(defn, value);
            } else {
                return formatter.getStaleValueString(defn, value);
            }
        }

        @Override
        @androidx.annotation.AnyThread
        @androidx.annotation.NonNull
        public CruxDefnValue toCruxValue() {
            return new CruxDefnValue(getDefn(), timeMs, upTimeMs, value);
        }

        public long getTimeMs() {
            return timeMs;
        }

        public long getUpTimeMs() {
            return upTimeMs;
        }

        @Override
        @androidx.annotation.NonNull
        public Double getValue() {
            return value;
        }

        public boolean isFresh() {
            // Uses the limit for this value's own defn, e.g. ten seconds for a plain data type
            // that is not an average.
            return isWithinMaxAge(getMaxAge(defn).getMillisValue());
        }

        @Override
        @androidx.annotation.Nullable
        public TimedValue asFresh(boolean requireFresh) {
            if (requireFresh && !isFresh()) {
                return null;
            }

            return this;
        }

        /**
         * Age is wall-clock time in ms, and an age equal to the limit still counts as within it.
         * Example: timeMs 1000, now 11000 and maxAge 10000 give an age of 10000, which is true. A
         * timestamp ahead of the clock gives a negative age, which is also true.
         */
        public boolean isWithinMaxAge(long maxAge) {
            long nowMs = TimeInstant.currentMillis();
            long ageMillis = nowMs - timeMs;

            return ageMillis <= maxAge;
        }

        @Override
        public boolean hasValue() {
            return true;
        }

        @Override
        public boolean isUsable() {
            // True even when stale; freshness is a separate check.
            return true;
        }

        @Override
        @androidx.annotation.NonNull
        public String toString() {
            return "StdValue [" + timeMs + " " + value + ", " + defn + "]";
        }
    }

    /**
     * Represents a status without a value (no workout, not sourced, etc...)
     */
    public static final class StatusValue extends DataResults {
        @androidx.annotation.NonNull
        private final StatusKind status;

        /**
         * StatusKind is private, so code outside this class cannot name a kind and goes through
         * the create methods.
         */
        public StatusValue(@androidx.annotation.NonNull CruxDefn defn, @androidx.annotation.NonNull StatusKind status) {
            super(defn);

            this.status = status;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            StatusValue that = (StatusValue) o;

            return status == that.status;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + status.hashCode();
            return result;
        }

        @Override
        @androidx.annotation.NonNull
        public String format(@androidx.annotation.NonNull FormatterCallback formatter) {
            // NONSENSE never goes through the formatter. It shows "Er", and so does any unlisted
            // kind, which also reports an assertion.
            switch (status) {
                case NONSENSE:
                    return "Er";
                case NOT_SOURCED:
                    return formatter.getNotSourcedValueString(getDefn());
                case NO_WORKOUT:
                    return formatter.getNoWorkoutValueString(getDefn());
                case WAITING:
                    return formatter.getWaitingValueString(getDefn());
                default:
                    Log2.reportAssertion(status);
                    return "Er";
            }
        }

        @Override
        @androidx.annotation.AnyThread
        @androidx.annotation.NonNull
        public CruxDefnValue toCruxValue() {
            final int state;

            // CruxDefnValue states: 2 no workout, 3 nonsense, 4 not sourced, 5 waiting
            switch (status) {
                case NONSENSE:
                    state = 3;
                    break;
                case NO_WORKOUT:
                    state = 2;
                    break;
                case WAITING:
                    state = 5;
                    break;
                // An unlisted kind is written as not sourced rather than failing.
                case NOT_SOURCED:
                default:
                    state = 4;
                    break;
            }

            // Status states carry no time or value. fromDefnValue turns states 2 to 5 back into
            // the same kinds.
            return new CruxDefnValue(defn, state);
        }

        @Override
        public long getTimeMs() {
            return -1;
        }

        @Override
        public long getUpTimeMs() {
            return -1;
        }

        @Override
        @androidx.annotation.Nullable
        public Double getValue() {
            return null;
        }

        @Override
        public boolean isFresh() {
            return false;
        }

        @Override
        public boolean isWithinMaxAge(long maxAge) {
            // A status is never within any age, so isExpired is always true for it.
            return false;
        }

        @Override
        public boolean hasValue() {
            return false;
        }

        @Override
        public boolean isUsable() {
            return false;
        }

        @Override
        @androidx.annotation.NonNull
        public String toString() {
            return "StdValue [" + status + " " + defn + "]";
        }

        @Override
        @androidx.annotation.Nullable
        public TimedValue asFresh(boolean requireFresh) {
            return null;
        }
    }

    // --------------------------------------------------------------------------------------------

    /**
     * Creates a {@link DataResults} for a {@link CruxDefn}.
     */
    public interface StdValueFactory {
        @androidx.annotation.AnyThread
        DataResults create(@androidx.annotation.NonNull CruxDefn defn);
    }

    /**
     * Formats {@link DataResults} values for display.
     */
    public interface FormatterCallback {
        @androidx.annotation.NonNull
        String getFreshValueString(@androidx.annotation.NonNull CruxDefn defn, double value);

        @androidx.annotation.NonNull
        String getNotSourcedValueString(@androidx.annotation.NonNull CruxDefn defn);

        @androidx.annotation.NonNull
        String getNoWorkoutValueString(@androidx.annotation.NonNull CruxDefn defn);

        @androidx.annotation.NonNull
        String getStaleValueString(@androidx.annotation.NonNull CruxDefn defn, double value);

        @androidx.annotation.NonNull
        String getWaitingValueString(@androidx.annotation.NonNull CruxDefn defn);
    }

    // --------------------------------------------------------------------------------------------

    @androidx.annotation.NonNull
    protected final CruxDefn defn;

    protected DataResults(@androidx.annotation.NonNull CruxDefn defn) {
        this.defn = defn;
    }

    /**
     * Returns a value from the passed in CruxDefnValue
     */
    @androidx.annotation.NonNull
    public static DataResults fromDefnValue(@androidx.annotation.NonNull CruxDefnValue cruxDefnValue) {
        // CruxDefnValue states: 1 value, 2 no workout, 3 nonsense, 4 not sourced, 5 waiting
        switch (cruxDefnValue.getState()) {
            // Each status state rebuilds the matching StatusValue. Unknown states fall through to
            // not sourced below.
            case 2:
                return createNoWorkout(cruxDefnValue.getCruxDefn());
            case 3:
                return createNonsense(cruxDefnValue.getCruxDefn());
            case 4:
                return createNotSourced(cruxDefnValue.getCruxDefn());
            case 5:
                return createWaiting(cruxDefnValue.getCruxDefn());
            // A value state with a null value becomes not sourced instead of throwing, just like
            // an unknown state.
            case 1: {
                Double value = cruxDefnValue.getValue();
                if (value != null) {
                    // Keeps the recorded up-time, so a TimedValue round-tripped through
                    // toCruxValue keeps its time, up-time and value.
                    return createSampled(cruxDefnValue.getCruxDefn(),
                            cruxDefnValue.getTimeMs(),
                            cruxDefnValue.getUpTimeMs(),
                            value);
                } else {
                    return createNotSourced(cruxDefnValue.getCruxDefn());
                }
            }
            default:
                return createNotSourced(cruxDefnValue.getCruxDefn());
        }
    }

    /**
     * Creates a TimedValue with the given time and the current up-time.
     */
    public static TimedValue createFresh(@androidx.annotation.NonNull CruxDefn defn, long timeMs, double value) {
        // Up-time is stamped now, while timeMs comes from the caller. Use createSampled when both
        // were recorded together.
        return new TimedValue(defn, timeMs, TimePeriod.upTimeMs(), value);
    }

    /**
     * Creates a TimedValue with the given timestamps.
     */
    public static TimedValue createSampled(@androidx.annotation.NonNull CruxDefn defn, long timeMs, long upTimeMs, double value) {
        return new TimedValue(defn, timeMs, upTimeMs, value);
    }

    /**
     * Creates a StatusValue that indicates there is no workout.
     */
    public static StatusValue createNoWorkout(@androidx.annotation.NonNull CruxDefn defn) {
        return new StatusValue(defn, StatusKind.NO_WORKOUT);
    }

    /**
     * Creates a StatusValue that indicates a nonsense value.
     */
    public static StatusValue createNonsense(@androidx.annotation.NonNull CruxDefn defn) {
        return new StatusValue(defn, StatusKind.NONSENSE);
    }

    /**
     * Creates a StatusValue that indicates there is no data sourced for the given value here.
     */
    @androidx.annotation.AnyThread
    public static StatusValue createNotSourced(@androidx.annotation.NonNull CruxDefn defn) {
        return new StatusValue(defn, StatusKind.NOT_SOURCED);
    }

    /**
     * Creates a StatusValue that indicates we are waiting for a value.
     */
    public static StatusValue createWaiting(@androidx.annotation.NonNull CruxDefn defn) {
        return new StatusValue(defn, StatusKind.WAITING);
    }

    // --------------------------------------------------------------------------------------------

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass check keeps a TimedValue and a StatusValue for the same defn unequal.
        // Subclasses compare their own fields on top of this.
        if (o == null || getClass() != o.getClass()) return false;

        DataResults that = (DataResults) o;

        return defn.equals(that.defn);
    }

    @Override
    public int hashCode() {
        return defn.hashCode();
    }

    // --------------------------------------------------------------------------------------------

    /**
     * Returns this data point as a timed value
     *
     * @return null if there is no value, or if <b>requireFresh</b> is true and the value is not fresh
     */
    @androidx.annotation.Nullable
    public abstract TimedValue asFresh(boolean requireFresh);

    /**
     * Returns a string representation of the value for display.
     */
    @androidx.annotation.NonNull
    public abstract String format(@androidx.annotation.NonNull FormatterCallback formatter);

    /**
     * Returns the value as a {@link CruxDefnValue}.
     */
    @androidx.annotation.AnyThread
    @androidx.annotation.NonNull
    public abstract CruxDefnValue toCruxValue();

    /**
     * Returns the time in milliseconds that this sample was recorded at, or -1 if there is none.
     */
    public abstract long getTimeMs();

    /**
     * Returns the uptime in milliseconds that this sample was recorded at, or -1 if there is none.
     */
    public abstract long getUpTimeMs();

    /**
     * Returns the value of this object, or null if there is none.
     * <p>
     * {@link DataResults#format(FormatterCallback)} for decorated formatting
     */
    @androidx.annotation.AnyThread
    @androidx.annotation.Nullable
    public abstract Double getValue();

    /**
     * Returns <code>true</code> if the value is "fresh",<br>
     * i.e. its <b>maxAge</b> has not been exceeded
     */
    public abstract boolean isFresh();

    /**
     * Returns the max age the data point is allowed to have before showing it as stale data
     */
    @androidx.annotation.NonNull
    public TimePeriod getMaxAge(@androidx.annotation.NonNull CruxDefn defn) {
        // Checks the passed defn, not this object's field. Any average type gets the forever limit
        // whatever its data type.
        if (defn.getCruxAvgType() != null) {
            return maxAgeForever; // Averages go forever
        }

        switch (defn.getCruxDataType()) {
            case TEMPERATURE:
                return maxAgeForever;

            default:
                return maxAgeDefault;
        }
    }

    /**
     * Returns <code>true</code> if there is a value and it is within the maxAge given.
     */
    public abstract boolean isWithinMaxAge(long maxAge);

    /**
     * Returns <code>true</code> if there is a value.
     */
    public abstract boolean hasValue();

    /**
     * Returns <code>true</code> if the value is has some form of valid value.
     */
    public abstract boolean isUsable();

    /**
     * Returns a description for debugging
     */
    @Override
    @androidx.annotation.NonNull
    public abstract String toString();

    @androidx.annotation.NonNull
    public CruxDefn getDefn() {
        return defn;
    }

    /**
     * Computes the value, given a default value in case the value is not available
     */
    public double valueOrDefault(double def) {
        Double value = getValue();
        // Status values always give def. Timed values give their value even when stale.
        return value != null ? value : def;
    }

    /**
     * Returns <code>true</code> if there is no value or it has exceeded the given maxAge.
     */
    public final boolean isExpired(@androidx.annotation.NonNull TimePeriod maxAge) {
        // Example: a timed value 12000 ms old with a 10 s maxAge is expired. A status value always
        // is.
        return !isWithinMaxAge(maxAge.getMillisValue());
    }
}
