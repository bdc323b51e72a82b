/*
 * Publishes a sensor's temperature with a process-wide correction added. It samples the sensor on
 * every fifth update tick and caches the last published value, so create can answer TEMPERATURE
 * queries or report waiting until a reading exists.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.units.TimeInstant;
import app.fit.session.DataResults;
import app.device.api.TemperatureSensor;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;

public final class StdTemperatureProcessor extends BaseProcessor {

    @NonNull
    private static final String tag = "StdTemperatureProcessor";

    @NonNull
    private static final CruxDefn tempDefn = CruxDefn.instant(CruxDataType.TEMPERATURE);

    /**
     * Static, so one correction applies to every instance and a change takes effect from the next
     * sample.
     */
    private static float sTempCorrectionDegC = 0;

    @NonNull
    private final TemperatureSensor tempSensor;

    // state

    @Nullable
    private TemperatureSensor.TemperatureState lastReading;

    @Nullable
    private DataResults.TimedValue tempResult;

    public StdTemperatureProcessor(@NonNull ProcessorHost host, @NonNull TemperatureSensor tempSensor) {
        super(host);
        this.tempSensor = tempSensor;
        // Tick 0 passes the every-fifth check, so a reading available at construction is published
        // at once.
        updateTemperature(0);
    }

    private void updateTemperature(long now) {
        TemperatureSensor.TemperatureState state = tempSensor.getState();
        if (state == null) return;
        // Ticks 0, 5 and 10 sample, while ticks 1 to 4 do not; the null check comes first, so
        // having no reading also means nothing is published.
        if (now % 5 != 0) return; // only every 5th update

        final long ts = TimeInstant.currentMillis();
        final float temp = (float) state.getTemperature().getValue();
        // A reading of 20.0 with a correction of -1.5 publishes 18.5; the cached result and the
        // published value are the same number.
        final float correction = temp + sTempCorrectionDegC;
        this.tempResult = DataResults.createFresh(tempDefn, ts, correction);
        publishValue(CruxDataType.TEMPERATURE, ts, correction);
        lastReading = state;
    }

    public static void setTempCorrection(float tempCorrectionDegC) {
        Log2.info(tag, "setTempCorrectionDegC", tempCorrectionDegC);
        sTempCorrectionDegC = tempCorrectionDegC;
    }

    @Override
    public void onUpdate(long now) {
        super.onUpdate(now);
        updateTemperature(now);
    }

    @Nullable
    @Override
    @SuppressWarnings("IfCanBeSwitch")
    public DataResults create(@NonNull CruxDefn defn) {
        // Other types return null.
        if (defn.getCruxDataType() == CruxDataType.TEMPERATURE) {
            if (tempResult != null) return tempResult;
            return DataResults.createWaiting(defn);
        }
        return null;
    }

    @NonNull
    @Override
    protected String getName2() {
        return tag;
    }

}
