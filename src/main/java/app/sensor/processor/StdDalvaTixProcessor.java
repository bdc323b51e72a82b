/*
 * Forwards every reading from a SensorSource to the sensor manager as a record, wrapped so that
 * encoding waits until the record is obtained. No data values are served through create.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.EventBase;

import app.device.api.sensor.SensorSource;
import app.fit.session.StdFitUtils;
import app.fit.session.DataResults;

import com.ralrevio.crux.track.CruxDefn;

public class StdDalvaTixProcessor extends BaseProcessor {

    private final static String NAME = "StdDalvaTixProcessor";

    @NonNull
    private final SensorSource antSource;

    public StdDalvaTixProcessor(@NonNull ProcessorHost host, @NonNull SensorSource antSource) {
        super(host);
        this.antSource = antSource;
        // listener is a field initialized before this body runs, so a non-null listener is
        // registered.
        antSource.addListener(listener);
    }

    @NonNull
    @Override
    protected String getName2() {
        return NAME;
    }

    @Nullable
    @Override
    public DataResults create(@NonNull CruxDefn defn) {
        return null;
    }

    //  app.device.api.sensor.SensorSource.Listener

    private final SensorSource.Listener listener = new SensorSource.Listener() {

        @Override
        public void onReading(@NonNull SensorSource.SensorReading reading) {
            // publishRecord skips the preferred-source check, so each reading is forwarded.
            publishRecord(new DalvaTixDataAdapter(reading));
        }

    };

    private static class DalvaTixDataAdapter implements StdFitUtils.FitMessageSource {

        @NonNull
        private final SensorSource.SensorReading reading;

        public DalvaTixDataAdapter(@NonNull SensorSource.SensorReading reading) {
            this.reading = reading;
        }

        @Nullable
        @Override
        public EventBase obtain() {
            // encodeRawData is called each time obtain runs, not when the reading arrives.
            return StdFitUtils.encodeRawData(reading);
        }

    }

}
