package app.device.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface WheelSensor extends BaseDevice {

    public interface WheelListener {

        void onState(@NonNull WheelState state);
    }

    public interface WheelState extends Timestamped {

        float getCombinedPercent();

        float getRightPercent();

        float getLeftPercent();

        /**
         * Percentages are primitive floats with no null case, so whether the reading is combined is reported separately here.
         */
        boolean isCombined();
    }

    void addWheelListener(@NonNull WheelListener l);

    void removeWheelListener(@NonNull WheelListener l);

    @Nullable
    WheelState getWheelState();
}
