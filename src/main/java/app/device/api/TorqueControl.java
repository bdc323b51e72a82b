/*
 * A torque source pushes timestamped TorqueSample readings to listeners and exposes a current
 * sample through getTorqueSample, which may be null. setTorqueWeight takes a TimePeriod, and
 * DEFAULT_WEIGHT holds three seconds.
 */
package app.device.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.AngularSpeed;
import app.units.TimePeriod;

public interface TorqueControl {

    /**
     * Interface fields are implicitly public, static and final, so this value is shared by every
     * implementation.
     */
    static final @NonNull TimePeriod DEFAULT_WEIGHT = TimePeriod.ofSeconds(3.0);

    static interface TorqueSample extends BaseDevice.Timestamped {
        long getTimeA();
        long getTimeB();
        double getValueA();
        double getValueB();
        long getCounter();
        @NonNull
        TimePeriod getOffset();
        @NonNull
        TimePeriod getVector();

        @NonNull
        AngularSpeed getAngularSpeed();
    }


    static interface TorqueListener {
        void onSample(@NonNull TorqueSample sample);
    }

    void addListener(@NonNull TorqueListener listener);
    void removeListener(@NonNull TorqueListener listener);

    void setTorqueWeight(@NonNull TimePeriod value);

    @Nullable TorqueSample getTorqueSample();
}
