package app.device.api;

import androidx.annotation.NonNull;

public interface SerialControl extends BaseDevice {

    interface SerialListener {
        @androidx.annotation.e0
        void onSuccess();
        @androidx.annotation.e0
        void onFailure();
    }

    @androidx.annotation.d_2
    void addListener(@NonNull SerialListener listener);

    @androidx.annotation.d_2
    void removeListener(@NonNull SerialListener listener);

    /**
     * mode is a raw int; this interface declares no set of allowed values.
     */
    void setMode(int mode);
    void reset();
}
