/*
 * A spindown procedure is driven by start, cancel and retry, and it may pause for a serial string
 * or a brake-strength value, supplied through setSerial and setBrakeStrength. Listeners hear when
 * it starts, is processing, awaits input, fails with a SpindownError or completes, and getState
 * reports the current SpindownState.
 */
package app.device.api;

import androidx.annotation.NonNull;

public interface SpindownTask {

    void addListener(@NonNull SpindownListener listener);
    void start();
    void cancel();
    void retry();

    void setSerial(@NonNull String input);
    void setBrakeStrength(double force);

    @NonNull SpindownState getState();

    void removeListener(@NonNull SpindownListener listener);

    public interface SpindownListener {
        void onStarted();
        void onProcessing();
        void onAwaitingInput();
        void onFailed(@NonNull SpindownError error);
        void onComplete();
    }

    public enum SpindownError {
        ABORTED,
        TIMEOUT,
        BLUETOOTH_ERROR,
        PARSE_ERROR,
        INVALID_SERIAL_INPUT,
        ERROR_SETTING_SERIAL,
        SPINDOWN_UNSUCCESSFUL,
        ERROR_SETTING_BRAKE_STRENGTH,
        SPINDOWN_UNAVAILABLE,
        ERROR_REBOOTING_DEVICE
    }

    public enum SpindownState {
        READY,
        PROCESSING,
        AWAITING_SERIAL_INPUT,
        AWAITING_BRAKE_STRENGTH_INPUT,
        ADV_SPINDOWN,
        REBOOTING
    }
}
