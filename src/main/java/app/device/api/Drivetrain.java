package app.device.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.AngularSpeed;
import app.units.Power;
import app.units.TimePeriod;
import app.units.Torque;

public interface Drivetrain extends BaseDevice {

    /**
     * UNKNOWN answers false to both isCrank and isWheel.
     */
    public enum SpeedSource {
        CRANK,
        UNKNOWN,
        WHEEL;

        public boolean isCrank() {
            return this == CRANK;
        }

        public boolean isWheel() {
            return this == WHEEL;
        }
    }

    public interface DrivetrainListener {

        void onState(@NonNull DrivetrainState state);
    }

    /**
     * Crank length, wheel radius, crank power value and torque are raw doubles without units. The
     * other readings are non-null unit objects.
     */
    public interface DrivetrainState extends Timestamped {

        @NonNull
        AngularSpeed getEnergy();

        double getCrankLength();

        double getWheelRadius();

        long getTimestamp();

        @NonNull
        Torque getForce();

        @NonNull
        SpeedSource getSource();

        double getCrankPowerValue();

        @NonNull
        Torque getWheelForce();

        @NonNull
        Power getPower();

        double getTorqueNm();

        @NonNull
        TimePeriod getWheelAngle();
    }

    void addDrivetrainListener(@NonNull DrivetrainListener l);

    void removeDrivetrainListener(@NonNull DrivetrainListener l);

    /**
     * Nullable, so check the state before reading it.
     */
    @Nullable
    DrivetrainState getDrivetrainState();
}
