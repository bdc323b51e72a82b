/*
 * Declares a cancellable asynchronous device operation. Registered OperationListener objects
 * receive start, settings-read, per-sample speed, finish, result and cancel callbacks, while
 * polling methods expose progress, the first, last and current speed samples and several
 * OperationResult snapshots.
 */
package app.device.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.Speed;

public interface AsyncOperation extends BaseDevice
{
    enum OperationResult
    {
        BUSY,
        CONNECTION_ERROR,
        DEVICE_ERROR,
        SUCCESS,
        TIMEOUT,
        USER_CANCELLED;

        /**
         * Only SUCCESS reports true; BUSY, TIMEOUT, USER_CANCELLED and the error values all count
         * as failures.
         */
        public boolean isSuccess()
        {
            return this == SUCCESS;
        }
    }

    interface OperationListener
    {
        void onStarted(boolean locked);
        void onSettingsRead(@NonNull ActivityControl.SensorData sensorData);
        /**
         * Any of the three speeds may be null, so a listener must check each before use.
         */
        void onSamples(int i, @Nullable Speed wheel, @Nullable Speed crankRev, @Nullable Speed distanceRev);
        void onFinished(boolean cancelled, @Nullable ActivityControl.SensorData data);
        void onResult(@NonNull OperationResult result);
        void onCancelled();

    }

    void addListener(OperationListener listener);

    void cancel();

    Speed getFirstSample();

    Speed getLastSample();

    int getProgress();

    OperationResult getState();

    OperationResult getLastState();

    boolean isRunning();

    void removeListener(OperationListener listener);

    OperationResult stateFor(SpeedProvider speedProvider);

    OperationResult currentState();

    Speed getSample();

    OperationResult finalState();
}
