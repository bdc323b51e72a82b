/*
 * Defines a grade source whose timestamped state holds a single non-null Angle, fetched with
 * getState or delivered to registered listeners.
 */
package app.device.api;

import androidx.annotation.NonNull;

import app.units.Angle;

public interface GradeSensor extends BaseDevice {

    public interface GradeListener {

        void onState(@NonNull GradeState state);
    }

    public interface GradeState extends Timestamped {

        @NonNull
        Angle getGrade();
    }

    void addListener(@NonNull GradeSensor.GradeListener l);

    GradeState getState();

    void removeListener(@NonNull GradeSensor.GradeListener l);
}
