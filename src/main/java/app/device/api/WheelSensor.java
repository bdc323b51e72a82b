package app.device.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface WheelSensor extends BaseDevice {

    public interface WheelListener {

        void onState(@NonNull WheelState state);
    }

    public interface WheelState extends Timestamped {

        float getCurrentSpeed();

        float getMaxSpeed();

        float getMinSpeed();

        /**
         * Speeds are primitive floats with no null case, so validity is reported separately here.
         */
        boolean isValid();
    }

    void addWheelListener(@NonNull WheelListener l);

    void removeWheelListener(@NonNull WheelListener l);

    @Nullable
    WheelState getWheelState();
}
