/*
 * Wraps a MetricsControl so callers can read its metrics by type on demand, outside the data-type
 * selection that other processors take part in.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.machine.MetricsControl;
import app.fit.session.DataResults;
import com.ralrevio.crux.track.CruxDefn;

public class StdFEMeasurementProcessor extends BaseProcessor {

    @NonNull private static final String TAG = "StdFEMeasurementProcessor";

    @NonNull private final MetricsControl source;

    public StdFEMeasurementProcessor(@NonNull ProcessorHost host, @NonNull MetricsControl source) {
        super(host);
        this.source = source;
    }

    /**
     * Fetches the control's current reader on every call; returns null when the control has no
     * reader.
     */
    @Nullable public Object getMeasurementValue(@NonNull MetricsControl.MetricType metricType) {
        MetricsControl.MetricReader reader = source.getMetricsReader();
        return reader != null ? reader.getMetric(metricType) : null;
    }

    @NonNull @Override protected String getName2() {
        return TAG;
    }

    /**
     * Always returns null, so findBestProcessor never ranks or selects this processor for any data
     * type.
     */
    @Nullable @Override public DataResults create(@NonNull CruxDefn defn) {
        return null;
    }

}
