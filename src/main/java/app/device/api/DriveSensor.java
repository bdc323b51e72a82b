/*
 * Defines a source of timestamped drive readings holding minimum and maximum extremes of angle,
 * torque and force magnitude. Callers fetch them with a nullable getter or receive them through
 * listeners.
 */
package app.device.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.Angle;
import app.units.Force;
import app.units.Torque;

public interface DriveSensor extends BaseDevice {

    public interface DriveListener {

        void onState(@NonNull DriveState state);
    }

    /**
     * Every extreme getter is nullable, so a state may hold any subset of the six minimum and
     * maximum readings, and each one must be checked on its own.
     */
    public interface DriveState extends Timestamped {

        @Nullable
        Angle getExtremeAngleMagnitudeMin();

        @Nullable
        Torque getExtremeTorqueMagnitudeMin();

        @Nullable
        Force getExtremeForceMagnitudeMin();

        @Nullable
        Force getExtremeForceMagnitudeMax();

        @Nullable
        Torque getExtremeTorqueMagnitudeMax();

        @Nullable
        Angle getExtremeAngleMagnitudeMax();
    }

    void addDriveListener(@NonNull DriveListener l);

    void removeDriveListener(@NonNull DriveListener l);

    @Nullable
    DriveState getDriveState();
}
