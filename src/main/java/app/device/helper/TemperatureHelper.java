/*
 * Publishes temperature readings, keeping at most one every five seconds. processPacket takes an
 * optional Celsius value from pressure-temperature packets and hands it to recordTemperature.
 * recordTemperature decides under the state lock whether to keep the reading, then registers the
 * capability and notifies listeners outside the lock. getState returns the last kept reading.
 */
package app.device.helper;

import app.device.api.Capability;
import app.device.api.TemperatureSensor;
import app.device.api.TimestampedValue;
import app.log.Log2;
import app.packet.Packet;
import app.units.Temperature;
import app.units.TimeInstant;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import pressure.packet.PressureTemperaturePacket;

public class TemperatureHelper extends CharacteristicHelper implements TemperatureSensor {

    @androidx.annotation.NonNull
    private static final String TAG = "TempHelper";

    /**
     * Package-private, unlike the other fields.
     */
    final Set<TemperatureListener> listeners = new CopyOnWriteArraySet<>();

    private final TemperatureHelperState state = new TemperatureHelperState();

    public TemperatureHelper(@androidx.annotation.NonNull Host host) {
        super(host);
    }

    private void notifyTemperatureData(@androidx.annotation.NonNull final TemperatureSensor.TemperatureState data) {
        Log2.verbose(TAG, "notifyTemperatureData", data);
        if (listeners.isEmpty()) {
            return;
        }

        logger.post(new Runnable() {
            @Override
            public void run() {
                for (TemperatureListener listener : listeners) {
                    listener.onState(data);
                }
            }
        });
    }

    @Override
    public TemperatureSensor.TemperatureState getState() {
        synchronized (state) {
            return state.latest;
        }
    }

    @Override
    public void addListener(@androidx.annotation.NonNull TemperatureListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(@androidx.annotation.NonNull TemperatureListener listener) {
        listeners.remove(listener);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    public void processPacket(@androidx.annotation.NonNull Packet packet) {
        switch (packet.getType()) {
            case 144:
                PressureTemperaturePacket ptp = (PressureTemperaturePacket) packet;
                Double optionalTemperature = ptp.getTemperature();
                if (null != optionalTemperature) {
                    // The timestamp passed is System.nanoTime(), a monotonic value unrelated to
                    // wall-clock milliseconds; the throttle uses a separate clock.
                    recordTemperature(optionalTemperature, System.nanoTime());
                }
                break;
        }
    }

    /**
     * Public, so callers can also record readings directly, and those readings go through the same
     * five-second throttle. Readings inside the window are dropped, not averaged or queued.
     */
    public void recordTemperature(double temperature, long timestamp) {

        // We only publish temperature samples if 5 sec has elapsed since the previous temperature sample
        TemperatureCapabilityData data = null;
        synchronized (state) {
            long now = TimeInstant.currentMillis();
            // The window is measured from the time stored with the last kept reading. If one was
            // kept at 10000 ms, a reading at 14999 ms is dropped and one at 15000 ms is kept.
            if (null == state.latest || now - state.latest.getTimeMs() >= 5 * 1000) {
                data = new TemperatureCapabilityData(
                    now,
                    Temperature.ofCelsius(temperature),
                    timestamp);
                state.latest = data;
            }
        }

        if (null != data) {
            // Runs for every kept reading, not only the first.
            registerCapability(Capability.CapabilityType.TemperatureCapability);
            notifyTemperatureData(data);
        }
    }

    /**
     * Holds the last published temperature data.
     */
    private static class TemperatureHelperState {

        /**
         * null until the first reading; getState returns it as is.
         */
        TemperatureSensor.TemperatureState latest;
    }

    private static class TemperatureCapabilityData extends TimestampedValue implements TemperatureSensor.TemperatureState {

        @androidx.annotation.NonNull
        private final Temperature temperature;
        /**
         * The caller-supplied timestamp is kept apart from the millisecond time held by the
         * superclass, which is the value that drives the throttle.
         */
        private final long timestamp;

        public TemperatureCapabilityData(long timeMs, @androidx.annotation.NonNull Temperature temperature, long timestamp) {
            super(timeMs);
            this.temperature = temperature;
            this.timestamp = timestamp;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @androidx.annotation.NonNull
        @Override
        public Temperature getTemperature() {
            return temperature;
        }

        @androidx.annotation.NonNull
        @Override
        public String toString() {
            // Only the temperature is printed; neither time appears.
            return "TemperatureCapabilityData [" + temperature + "]";
        }
    }
}
