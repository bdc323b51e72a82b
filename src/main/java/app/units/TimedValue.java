/*
 * Pairs a TimeInstant with a non-null value of any type, and the pair does not change after
 * construction. equals and hashCode both use the timestamp and the value, so two pairs match only
 * when both parts match.
 */
package app.units;

import androidx.annotation.NonNull;

import app.log.LogCounter;

/**
 * this class wraps any value with a timestamp. equality requires that both timestamp and value
 * be equivalent, per their respective equality implementations.
 */
public class TimedValue<T> {
    @NonNull
    private static final String TAG = "Timed";
    @NonNull
    private static final LogCounter LOGGER = new LogCounter(TAG, 100);
    @NonNull
    private final TimeInstant timestamp;
    @NonNull
    private final T value;

    public TimedValue(@NonNull final TimeInstant timestamp_, @NonNull final T value_) {
        // The counter is static, so it is shared by every TimedValue whatever its type parameter.
        LOGGER.increment();
        this.timestamp = timestamp_;
        this.value = value_;
    }

    @NonNull
    public TimeInstant getTimestamp() {
        return this.timestamp;
    }

    @NonNull
    public T getValue() {
        return this.value;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // Requires the exact class, so a subclass instance never equals a TimedValue; the raw cast
        // means the values are compared with value.equals whatever their type.
        if (!TimedValue.class.equals(o.getClass())) return false;
        final TimedValue other = (TimedValue) o;
        if (!this.timestamp.equals(other.timestamp)) return false;
        return this.value.equals(other.value);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Combines both hashes as (timestampHash + 31) * 31 + valueHash; a timestamp hash of 1 and
        // a value hash of 2 give 32 * 31 + 2 = 994.
        int result = (this.timestamp.hashCode() + 31) * prime;
        result += this.value.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Timed [ " + this.timestamp + " " + this.value + "]";
    }
}
