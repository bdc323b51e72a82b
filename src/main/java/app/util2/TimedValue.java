package app.util2;

import androidx.annotation.NonNull;

import app.units.TimePeriod;

/**
 * Wrapper class for holding an object, which records the last time that the value was changed.
 *
 * @param <T>
 */
public class TimedValue<T> {

    /** The held value, last changed at timestamp. */
    private @NonNull T value;

    /** Time of the last change of the value, in ms. */
    private long timestamp;

    public TimedValue(@NonNull T value_) {
        value = value_;
        timestamp = TimePeriod.upTimeMs();
    }

    public synchronized @NonNull T getValue() {
        return value;
    }

    public synchronized long getAge() {
        long now = TimePeriod.upTimeMs();
        return now - timestamp;
    }

    public synchronized long setValue( @NonNull T value_ ) {
        long now = TimePeriod.upTimeMs();
        // only update if new value, else just return the age of the existing value
        if (!value.equals(value_)) {
            value = value_;
            timestamp = now;
        }
        // Returns the age of the held value measured at the same instant, so it matches the
        // timestamp that was kept.
        return now - timestamp;
    }

}
