package app.fit.session;

import androidx.annotation.NonNull;

import com.ralrevio.crux.track.CruxDataType;

/**
 * Holds the listener that receives zone samples and intervals; subclasses report through
 * getListener.
 */
public class ZoneListenerHolder {

    public interface Listener {

        /**
         * @param sensorId the id the sensor.
         * @param overZones the data type of the sample, e.g. heartrate zone, BB zone, etc.
         * @param timeMs timestamp of the reading.
         * @param percent the sample value
         */
        void onZoneSample(int sensorId, @NonNull CruxDataType overZones, long timeMs, double percent);

        /**
         * intervalMs is the span covered by this report, and timeInZoneMs is the part of it spent
         * in the zone, from 0 up to intervalMs.
         */
        void onZoneInterval(int sensorId, @NonNull CruxDataType dataType, long timeMs, long deltaMs, long intervalMs, double timeInZoneMs);

    }

    @NonNull
    private final Listener listener;

    public ZoneListenerHolder(@NonNull Listener listener) {
        this.listener = listener;
    }

    @NonNull
    protected Listener getListener() {
        return listener;
    }

}
