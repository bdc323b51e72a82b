/*
 * A workout data source passes timestamped WorkoutSample readings to listeners and exposes a
 * current sample through getSample, which may be null. setWeight takes a TimePeriod, and
 * DEFAULT_VALUE holds three seconds.
 */
package app.device.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.AngularSpeed;
import app.units.TimePeriod;

public interface WorkoutControl extends BaseDevice {
    static final @NonNull TimePeriod DEFAULT_VALUE = TimePeriod.ofSeconds(3.0);

    /**
     * These members match TorqueSample's in shape, but the two are separate types, so neither can
     * stand in for the other.
     */
    public interface WorkoutSample extends Timestamped {
        long getTimeA();
        long getTimeB();
        double getValueA();
        double getValueB();
        long getCounter();
        @NonNull TimePeriod getOffset();
        @NonNull TimePeriod getVector();

        @NonNull AngularSpeed getAngularSpeed();
    }

    static interface WorkoutListener {
        void onSample(@NonNull WorkoutSample sample);
    }

    void addListener(@NonNull WorkoutListener listener);
    void removeListener(@NonNull WorkoutListener listener);

    void setWeight(@NonNull TimePeriod value);

    @Nullable WorkoutSample getSample();
}
