/*
 * Abstract base that only passes its host up to BaseProcessor and adds nothing else.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;

public abstract class BaseSensorProcessor extends BaseProcessor {
    public BaseSensorProcessor(@NonNull ProcessorHost host) {
        super(host);
    }
}
