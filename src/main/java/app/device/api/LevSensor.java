package app.device.api;

import androidx.annotation.NonNull;

/**
 * A light electric vehicle (e-bike) that reports an error message code.
 */
public interface LevSensor extends BaseDevice {

    interface LevErrorListener {
        @androidx.annotation.MainThread
        void onErrorMsgCodeChanged(int errorCode);
    }

    @androidx.annotation.AnyThread
    void addListener(@NonNull LevErrorListener listener);

    @androidx.annotation.AnyThread
    void removeListener(@NonNull LevErrorListener listener);

    /**
     * The current error message code, read from the device.
     */
    int getErrorMsgCode();
}
