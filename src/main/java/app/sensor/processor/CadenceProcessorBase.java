/*
 * Base for cadence processors that exposes the smoothing base's per-minute value as the cadence
 * value.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class CadenceProcessorBase extends SmoothedProcessor {

    public CadenceProcessorBase(@NonNull SmoothedProcessor.ConnectableProcessorHost host) {
        super(host);
    }

    @Nullable
    public Double getValue() {
        return getLastPerMinute();
    }

}
