/*
 * Defines a drivetrain source whose timestamped state reports power, torque, angular speed and
 * accumulated values. Each reading is tagged with whether it came from the crank, the wheel or an
 * unknown source. The state is fetched with a nullable getter or pushed to listeners.
 */
package app.device.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.AngularSpeed;
import app.units.Power;
import app.units.TimePeriod;
import app.units.Torque;

public interface Drivetrain extends BaseDevice {

    /**
     * Classifies the source of a reading. isCrank and isWheel are each true for exactly one
     * constant, and both are false for UNKNOWN, so callers need an extra branch for that case.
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
     * Accumulated torque, angular velocity, power watts and torque Nm are raw doubles without units. The
     * other readings are non-null unit objects.
     */
    public interface DrivetrainState extends Timestamped {

        @NonNull
        AngularSpeed getAngularSpeed();

        double getAccumulatedTorqueNm();

        double getAngularVelocity();

        long getAccumulatedTimeMs();

        @NonNull
        Torque getAccumulatedTorque();

        /**
         * The source is never null; when it is not known, it is reported as UNKNOWN rather than
         * null.
         */
        @NonNull
        SpeedSource getSource();

        double getPowerWatts();

        @NonNull
        Torque getTorque();

        @NonNull
        Power getPower();

        double getTorqueNm();

        @NonNull
        TimePeriod getAccumulatedTime();
    }

    void addDrivetrainListener(@NonNull DrivetrainListener l);

    void removeDrivetrainListener(@NonNull DrivetrainListener l);

    @Nullable
    DrivetrainState getDrivetrainState();
}
