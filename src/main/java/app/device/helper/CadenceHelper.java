/*
 * Accumulates generic cadence measurements into running totals and publishes them. processPacket
 * passes packets of type 173 to processCadenceMeasurement, which reads cadence, movement count and
 * elapsed workout time. Under the lock on CadenceTotals it adds each counter's increase since the
 * previous sample to its total. It then builds an immutable CadenceData, stores it for getState
 * and posts it to the listeners.
 */
package app.device.helper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.units.Rate;
import app.units.TimePeriod;
import app.device.api.GenericCadenceSensor;
import app.device.api.Capability;
import app.device.machine.MetricsControl;
import app.packet.Packet;
import workout.packets.GcMeasurementPacket;

import android.annotation.SuppressLint;

import java.util.concurrent.CopyOnWriteArraySet;

public class CadenceHelper extends CharacteristicHelper implements GenericCadenceSensor {

    @NonNull
    private static final String TAG = "GenericCadenceHelper";
    /**
     * Shared between the packet path and getState; all access synchronises on this object.
     */
    @NonNull
    private final CadenceTotals state = new CadenceTotals();

    @NonNull
    private final CopyOnWriteArraySet<CadenceListener> listeners = new CopyOnWriteArraySet<>();

    public CadenceHelper(@NonNull Host authCallback) {
        super(authCallback);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    @SuppressLint("SwitchIntDef")
    public void processPacket(@NonNull Packet p) {
        switch (p.getType()) {
            case 173:
                processCadenceMeasurement((GcMeasurementPacket) p);
                break;
        }
    }

    @Override
    public void addListener(@NonNull CadenceListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull CadenceListener listener) {
        listeners.remove(listener);
    }

    /**
     * Null until a measurement carrying all three metrics has been processed.
     */
    @Nullable
    @Override
    public CadenceState getState() {
        synchronized(state) {
            return state.cadenceData;
        }
    }

    /**
     * A packet missing any of the three metrics is logged and leaves all totals untouched. Example
     * for movements 100, 105, 3, 7: the totals become 0, 5, 5 and 9, since 100 only sets the
     * baseline and the drop to 3 only moves it.
     */
    private void processCadenceMeasurement(@NonNull GcMeasurementPacket p) {
        Rate cadence = (Rate) p.getMetric(MetricsControl.MetricType.CADENCE);
        Integer movements = (Integer) p.getMetric(MetricsControl.MetricType.MOVEMENTS);
        TimePeriod elapsed = (TimePeriod) p.getMetric(MetricsControl.MetricType.ELAPSED_WORKOUT_TIME);
        if ((cadence == null) || (movements == null) || (elapsed == null)) {
            Log2.errorValues(TAG, "process_GCMeasurementPacket insufficient data", cadence, movements, elapsed);
        } else {
            synchronized(state) {
                // a first sample or a counter that went backwards only moves the baseline
                if ((state.lastMovements >= 0) && (movements >= state.lastMovements)) {
                    double moveDelta = (movements - state.lastMovements);
                    state.totalMovements += moveDelta;
                }
                state.lastMovements = movements;
                long elapsedMs = elapsed.getMillisValue();
                // Same rule as for movements: a first sample or an earlier elapsed time only
                // resets the baseline.
                if ((state.lastElapsed >= 0) && (elapsedMs >= state.lastElapsed)) {
                    long timeDelta = (elapsedMs - state.lastElapsed);
                    state.totalElapsed += timeDelta;
                }
                state.lastElapsed = elapsedMs;
                registerCapability(Capability.CapabilityType.GenericCadence);

                long timeMs = p.getTimeMs();
                // The movement total, a double, is narrowed to int here; the cadence itself passes
                // through from the packet unchanged.
                state.cadenceData = new CadenceData(timeMs, cadence,
                        (int) state.totalMovements, TimePeriod.fromMillis(state.totalElapsed));
                notifyCadenceData(state.cadenceData);
            }
        }
    }

    /**
     * Returns without posting when nobody listens; delivery otherwise runs later through
     * logger.post.
     */
    private void notifyCadenceData(@NonNull final CadenceState cadenceData) {
        Log2.verbose(TAG, "notifyCadenceData", cadenceData);
        if (listeners.isEmpty()) {
            return;
        }
        logger.post(new Runnable() {
            @Override
            public void run() {
                for(CadenceListener mListener : listeners) {
                    mListener.onState(cadenceData);
                }
            }
        });
    }

    /**
     * A value of -1 in the last fields marks that no previous sample exists yet.
     */
    private static class CadenceTotals {
        double lastMovements = -1;
        double totalMovements = 0;
        long lastElapsed = -1;
        long totalElapsed = 0;
        @Nullable
        CadenceState cadenceData;
    }

    private static class CadenceData implements CadenceState {

        final long timeMs;

        @NonNull
        final Rate cadence;

        final int movements;

        @NonNull
        final TimePeriod elapsed;

        @NonNull
        @Override
        public TimePeriod getAngle() {
            // Returns the accumulated elapsed total, not the elapsed value of the latest packet.
            return elapsed;
        }

        @NonNull
        @Override
        public Rate getCadence() {
            return cadence;
        }

        @Override
        public long getTimeMs() {
            return timeMs;
        }

        @Override
        public int getSampleCount() {
            // Returns the accumulated movement total.
            return movements;
        }

        private CadenceData(long timeMs, @NonNull Rate cadence, int movements, @NonNull TimePeriod elapsed) {
            this.timeMs = timeMs;
            this.cadence = cadence;
            this.movements = movements;
            this.elapsed = elapsed;
        }

        @NonNull
        @Override
        public String toString() {
            return "CadenceGenericData ["+timeMs+" "+cadence+" "+movements+" "+elapsed.getMillisValue()+"]";
        }
    }
}
