/*
 * Declares a track sensor contract whose timestamped readings carry an accumulated period and
 * average and current step rates as non-null units, plus an accumulated step count as a plain
 * double; listeners get each reading and a reset notice.
 */
package app.device.api;

import androidx.annotation.NonNull;

import app.units.Rate;
import app.units.TimePeriod;

public interface TrackSensor extends BaseDevice
{
    public interface TrackData extends BaseDevice.Timestamped
    {
        @NonNull
        TimePeriod getAccumPeriod();

        @NonNull
        Rate getAvgRate();

        double getAccumSteps();

        @NonNull
        Rate getStepRate();
    }

    public interface TrackListener
    {
        void onTrackData(@NonNull TrackData data);

        void onTrackReset();
    }

    void addTrackListener(@NonNull TrackListener listener);

    TrackData getTrackData();

    void removeTrackListener(@NonNull TrackListener listener);

    void resetTrack();
}
