/*
 * Declares a trainer whose spin down is reported through main-thread listener callbacks for start,
 * state change, snapshot and error. Current and target speeds are also exposed, both nullable.
 */
package app.device.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.Speed;

/**
 * Does not extend BaseDevice. A spin down is started and stopped directly, and isSpinDownInProgress() tells
 * whether one is in progress.
 */
public interface Trainer {

    /**
     * Mirrors ErgTrainerSnapshot, except that here the serial number and firmware version are
     * declared nullable.
     */
    public interface TrainerSnapshot {

        float getTemperature();

        int getOffset();

        float getSpindownTime();

        @Nullable String getSerialNumber();

        @Nullable String getFirmwareVersion();
    }

    enum TrainerError {
        CONTINUED_SPEEDUP_DURING_SPINDOWN,
        BLUETOOTH_CONNECTIVITY_ERROR,
        CONNECTION_ERROR,
        WAIT_TARGET_SPEED_TIMEOUT,
        SPIN_UP_TIMEOUT,
        SPIN_DOWN_TIMEOUT,
    }

    public interface TrainerSnapshotListener {

        /**
         * Every callback is annotated for the main thread.
         */
        @androidx.annotation.MainThread void onStarted();

        @androidx.annotation.MainThread void onSpindownStateChanged();

        @androidx.annotation.MainThread void onSnapshot(@NonNull TrainerSnapshot snapshot);

        @androidx.annotation.MainThread void onError(@NonNull TrainerError error);
    }

    boolean isSpinDownInProgress();

    /**
     * The start and stop requests return only a boolean; failures during a running spin down
     * arrive through onError as TrainerError values.
     */
    boolean sendStopSpinDown();

    void addListener(@NonNull TrainerSnapshotListener l);

    void removeListener(@NonNull TrainerSnapshotListener l);

    @Nullable TrainerSnapshot getSnapshot();

    boolean sendStartSpinDown();

    @Nullable Speed getCurrentSpeed();

    @Nullable Speed getTargetSpeed();
}
