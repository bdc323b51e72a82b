/*
 * Turns measurement packets into grade readings: processPacket routes packets of type 173 to
 * onGradeMessage, which pulls the grade metric and stores it as the latest GradeData under the
 * holder's lock. It then registers the generic grade capability and hands the reading to listeners
 * on the inherited logger's queue. getState returns that latest reading, or null before any grade
 * has arrived. Listeners live in a copy-on-write set, so they can be added or removed while a
 * delivery loop runs.
 */
package app.device.helper;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.Capability;
import app.device.api.GradeSensor;
import app.device.machine.MetricsControl;
import app.log.Log2;
import app.packet.Packet;
import workout.packets.GcMeasurementPacket;
import app.units.Angle;
import java.util.concurrent.CopyOnWriteArraySet;

public class GenericGradeHelper extends CharacteristicHelper implements GradeSensor {
    @NonNull
    private static final String TAG = "GenericGradeHelper";

    /**
     * Serves as both the holder and the lock; getState and onGradeMessage both synchronize on it,
     * so reads always see a complete latest value.
     */
    @NonNull
    private final LatestGradeHolder state = new LatestGradeHolder();

    @NonNull
    private final CopyOnWriteArraySet<GradeListener> listeners = new CopyOnWriteArraySet<>();

    public GenericGradeHelper(@NonNull Host host) {
        super(host);
    }

    /**
     * The GradeData passed in is immutable, so the posted task delivers exactly this reading even
     * if newer packets replace state.latest before it runs.
     */
    private void notifyGradeListeners(@NonNull final GradeState state) {
        Log2.verbose(TAG, "notifyGradeData", state);

        // nothing to do without listeners
        if (listeners.isEmpty()) {
            return;
        }

        // deliver to the listeners asynchronously
        logger.post(new Runnable() {
            @Override
            public void run() {
                for (GradeListener listener : listeners) {
                    listener.onState(state);
                }
            }
        });
    }

    private void onGradeMessage(@NonNull GcMeasurementPacket packet) {
        Angle grade = (Angle) packet.getMetric(MetricsControl.MetricType.GRADE);

        // Packets without a grade metric are ignored: no capability is registered, the state does
        // not change and no listener is notified.
        if (grade != null) {
            synchronized (state) {
                registerCapability(Capability.CapabilityType.GenericGrade);

                state.latest = new GradeData(packet.getTimeMs(), grade);
                notifyGradeListeners(state.latest);
            }
        }
    }

    @Override
    public void removeListener(@NonNull GradeListener listener) {
        listeners.remove(listener);
    }

    @Override
    @Nullable
    public GradeState getState() {
        synchronized (state) {
            return state.latest;
        }
    }

    @Override
    public void addListener(@NonNull GradeListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    @SuppressLint("SwitchIntDef")
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
            // GC measurement packet
            case 173:
                onGradeMessage((GcMeasurementPacket) packet);
                break;
        }
    }

    /**
     * Mutable box for the latest reading; it stays null until the first grade packet arrives.
     */
    private static class LatestGradeHolder {
        @Nullable
        GradeState latest;
    }

    private static class GradeData implements GradeState {
        final long timeMs;
        @NonNull
        final Angle grade;

        GradeData(long timeMs, @NonNull Angle grade) {
            this.timeMs = timeMs;
            this.grade = grade;
        }

        @NonNull
        @Override
        public Angle getGrade() {
            return grade;
        }

        @Override
        public long getTimeMs() {
            return timeMs;
        }

        @NonNull
        @Override
        public String toString() {
            return "GradeGenericData" + " [" + getTimeMs() + " " + grade + "]";
        }
    }
}
