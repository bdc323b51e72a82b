/*
 * Describes a trainer that runs a staged brake procedure. It reports progress as TrainerState
 * changes, brake strength, errors and snapshots to listeners, and exposes matching getters. The
 * brake is switched on or off with setBrake, which returns a boolean.
 */
package app.device.api;

import androidx.annotation.NonNull;

import app.units.Speed;
import app.units.TimePeriod;

public interface ErgTrainer {

    /**
     * A TimePeriod of 180 seconds, the same type getAngle returns, so the two can be compared
     * directly.
     */
    public static final TimePeriod  MAX_ANGLE = TimePeriod.ofSeconds(180.0);
    /**
     * A speed of 36 km/h, held as a Speed so it can be compared with getTargetSpeed.
     */
    public static final Speed       MAX_SPEED = Speed.fromKph(36.0);

    /**
     * The phases are declared as warm-up, spin up and spin down with the brake off and then on,
     * and finalizing, with READY first.
     */
    public enum TrainerState {
        READY,
        WARMING_UP,
        BRAKE_OFF_SPINUP,
        BRAKE_OFF_SPINDOWN,
        BRAKE_ON_SPINUP,
        BRAKE_ON_SPINDOWN,
        FINALIZING,
    }

    /**
     * Most step-specific errors come in groups: the request failed, the response timed out, or the
     * response reported failure. Spin up and spin down timeouts are listed separately for each
     * brake setting.
     */
    public enum ErgTrainerError {
        MELNOMEX_NOT_PROVIDING_DATA,
        ABORTED,
        CONTINUED_SPEEDUP_DURING_SPINDOWN,
        START_WARMUP_REQUEST_FAILED,
        START_BRAKE_OFF_REQUEST_FAILED,
        START_BRAKE_ON_REQUEST_FAILED,
        SET_BRAKE_STRENGTH_REQUEST_FAILED,
        READ_BRAKE_MODEL_STRENGTH_REQUEST_FAILED,
        START_WARMUP_RSP_TIMEOUT,
        START_BRAKE_OFF_RSP_TIMEOUT,
        START_BRAKE_ON_RSP_TIMEOUT,
        SET_BRAKE_STRENGTH_RSP_TIMEOUT,
        START_WARMUP_RSP_FAILED,
        START_BRAKE_OFF_RSP_FAILED,
        START_BRAKE_ON_RSP_FAILED,
        SET_BRAKE_STRENGTH_RSP_FAILED,
        READ_BRAKE_MODEL_STRENGTH_RSP_FAILED,
        BRAKE_OFF_SPINUP_TIMEOUT,
        BRAKE_ON_SPINUP_TIMEOUT,
        BRAKE_OFF_SPINDOWN_TIMEOUT,
        BRAKE_ON_SPINDOWN_TIMEOUT,
    }

    public interface ErgTrainerSnapshot {

        float getTemperature();

        int getOffset();

        float getSpindownTime();

        String getSerialNumber();

        String getFirmwareVersion();
    }

    /**
     * onSnapshot and onSnapshotUpdate receive the same snapshot type, so a handler tells them
     * apart only by which callback is invoked.
     */
    public interface ErgTrainerListener {

        void onState(@NonNull TrainerState state);

        void onStrength(double strength);

        void onError(@NonNull ErgTrainerError error);

        void onSnapshot(@NonNull ErgTrainerSnapshot snapshot);

        void onSnapshotUpdate(@NonNull ErgTrainerSnapshot snapshot);
    }

    void addListener(ErgTrainerListener l);

    void removeListener(ErgTrainerListener l);

    boolean isReady();

    boolean isBraking();

    Speed getTargetSpeed();

    TimePeriod getAngle();

    ErgTrainerSnapshot getSnapshot();

    ErgTrainerSnapshot getLastSnapshot();

    boolean setBrake(boolean braking);

    double getStrength();

    TrainerState getState();

    boolean isConnected9();
}
