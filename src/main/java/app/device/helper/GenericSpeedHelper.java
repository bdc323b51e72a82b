/*
 * Produces speed, cumulative distance and elapsed time from two sources, FEC general-data packets
 * (235) and GC measurement packets (173), as SpeedData snapshots. Both handlers update one shared
 * State under its lock, keep the latest snapshot for getState, register the GenericSpeed
 * capability and post the snapshot to listeners. The FEC path accumulates a distance counter that
 * wraps at 256 and derives time through a CodedTimeAccumulator. The GC path sums increases of
 * values that are already cumulative meters and milliseconds.
 */
package app.device.helper;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ant.queue.CodedTimeAccumulator;
import app.device.api.Capability.CapabilityType;
import app.device.api.GenericSpeedSensor;
import app.device.api.GenericSpeedSensor.SpeedListener;
import app.device.api.GenericSpeedSensor.SpeedState;
import app.device.machine.MetricsControl;
import app.log.Log2;
import app.packet.Packet;
import app.units.Distance;
import app.units.Speed;
import app.units.TimePeriod;
import ant.fec.packet.GeneralDataPacket;
import workout.packets.GcMeasurementPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class GenericSpeedHelper extends CharacteristicHelper implements GenericSpeedSensor {
    @NonNull
    private static final String TAG = "GenericSpeedHelper";

    /**
     * Immutable snapshot; getWheelAngle hands back the elapsed time and getAcceleration the
     * cumulative distance, so those accessors carry time and distance.
     */
    private static class SpeedData implements SpeedState {
        final long timeMs;
        @NonNull final Speed speed;
        @NonNull final Distance distance;
        @NonNull final TimePeriod elapsedTime;

        @NonNull
        @Override
        public TimePeriod getWheelAngle() {
            return elapsedTime;
        }

        @NonNull
        @Override
        public Distance getAcceleration() {
            return distance;
        }

        @NonNull
        @Override
        public Speed getSpeed() {
            return speed;
        }

        @Override
        public long getTimeMs() {
            return timeMs;
        }

        private SpeedData(long timeMs, @NonNull Speed speed, @NonNull Distance distance,
                          @NonNull TimePeriod elapsedTime) {
            this.timeMs = timeMs;
            this.speed = speed;
            this.distance = distance;
            this.elapsedTime = elapsedTime;
        }

        @NonNull
        @Override
        public String toString() {
            return "SpeedCapabilityData [" + this.timeMs + " " + this.speed + " " + this.distance +
                    " " + this.elapsedTime.getMillisValue() + "]";
        }
    }

    private static class State {

        /**
         * -1 means no earlier sample; the field is shared by both handlers, so it holds the raw
         * value from whichever packet type came last.
         */
        double lastDistance = -1.0; // meters
        double totalDistance = 0.0; // meters

        long lastElapsedTime = -1; // ms
        long totalElapsedTime = 0; // ms

        @Nullable
        SpeedState lastData;

        /**
         * Created lazily on the first FEC packet and used only by that path.
         */
        @Nullable
        CodedTimeAccumulator filter;
    }

    @NonNull
    private final State state = new State();

    @NonNull
    private final CopyOnWriteArraySet<SpeedListener> listeners
            = new CopyOnWriteArraySet<>();

    public GenericSpeedHelper(@NonNull Host host) {
        super(host);
    }

    /**
     * Delivery is posted through logger rather than run inline; the early return avoids posting
     * when nobody listens.
     */
    private void notifySpeedData(@NonNull final SpeedState state) {
        Log2.verbose(TAG, "notifySpeedData", state);
        if (listeners.isEmpty()) {
            return;
        }
        logger.post(new Runnable() {
            @Override
            public void run() {
                for (SpeedListener l : listeners) {
                    l.onState(state);
                }
            }
        });
    }

    private void handleFecPacket(@NonNull GeneralDataPacket p) {
        long timeMs = p.getTimeMs();
        int currentDistance = p.getDistance();
        Double currentSpeed = p.getSpeed();
        double deltaDistance;

        SpeedData s;
        synchronized (this.state) {
            if (this.state.filter == null) {
                this.state.filter =
                        new CodedTimeAccumulator(64000,
                                4, TAG);
            }
            // The packet's elapsed-time field is fed in with the local timestamp; the accumulator
            // then supplies the running total and the last step in milliseconds.
            this.state.filter.addSample(p.getElapsedTime(), timeMs);
            long elapsedTimeTotalMs = state.filter.getTotalMs();
            if (this.state.lastDistance >= 0) {
                deltaDistance = currentDistance - this.state.lastDistance;
                // A negative step means the counter wrapped: last 250 and current 4 give -246, and
                // adding 256 gives 10 meters.
                if (deltaDistance < 0) {
                    // at rollover the 256 magnitude range rolled over
                    deltaDistance += 256;
                    if (deltaDistance < 0) {
                        // this should never occur, but to be sure
                        Log2.error(TAG, "processFECGeneralDataPacket expected deltaDistM after rollover", deltaDistance);
                        deltaDistance = 0.0;
                    }
                }
                this.state.totalDistance += deltaDistance;
            } else { // first sample we just set initial last distance value
                // The first sample only sets the baseline, so totalDistance starts from zero
                // whatever the counter's starting value.
                deltaDistance = 0.0;
            }
            this.state.lastDistance = currentDistance;

            // Without a reported speed, speed is derived from this packet's distance step: 10 m
            // over a 2500 ms step gives 10 * 1000 / 2500 = 4.0 m/s, and a zero or negative step
            // gives 0.
            if (currentSpeed == null) {
                long deltaTimeMs = this.state.filter.getLastDeltaMs();
                if (deltaTimeMs > 0) {
                    currentSpeed = deltaDistance * 1000.0 / deltaTimeMs;
                } else {
                    currentSpeed = 0.0;
                }
            }

            Speed speed = Speed.fromMps(currentSpeed);
            Distance distance = Distance.fromMeters(this.state.totalDistance);
            TimePeriod elapsedTime = TimePeriod.fromMillis(elapsedTimeTotalMs);
            s = new SpeedData(timeMs, speed, distance, elapsedTime);
            this.state.lastData = s;
        } // synchronized

        // Registration runs on every packet, outside the lock.
        registerCapability(CapabilityType.GenericSpeed);

        notifySpeedData(s);
    }

    private void handleGcPacket(@NonNull GcMeasurementPacket p) {
        final Speed speed = (Speed) p.getMetric(MetricsControl.MetricType.SPEED);
        final Distance distance = (Distance) p.getMetric(MetricsControl.MetricType.HORIZONTAL_DISTANCE);
        final TimePeriod elapsedWorkoutTime = (TimePeriod) p.getMetric(MetricsControl.MetricType.ELAPSED_WORKOUT_TIME);

        // A packet missing any of the three metrics is dropped before State is touched.
        if ((speed == null) || (distance == null) || (elapsedWorkoutTime == null)) {
            Log2.error(TAG, "processGCMeasurementPacket insufficient data", speed, distance,
                    elapsedWorkoutTime);
            return;
        }
        final long timeMs = p.getTimeMs();

        final double horizontalMeters = distance.getValue();
        final long elapsedTime = elapsedWorkoutTime.getMillisValue();

        final SpeedData s;
        synchronized (this.state) {
            // Only increases are added; a drop, such as 500 m followed by 20 m, adds nothing but
            // moves the baseline to 20, so a following 30 m reading adds 10.
            if ((this.state.lastDistance >= 0) &&
                    (horizontalMeters >= this.state.lastDistance)) {
                double deltaDistance = horizontalMeters - this.state.lastDistance;
                this.state.totalDistance += deltaDistance;
            }
            this.state.lastDistance = horizontalMeters;

            // Elapsed time follows the same rule, so the first sample and any decrease only reset
            // the baseline.
            if ((this.state.lastElapsedTime >= 0) && (elapsedTime >= this.state.lastElapsedTime)) {
                long deltaTime = elapsedTime - this.state.lastElapsedTime;
                this.state.totalElapsedTime += deltaTime;
            }
            this.state.lastElapsedTime = elapsedTime;


            // Speed is passed through from the packet; only distance and time are the helper's own
            // totals.
            s = new SpeedData(timeMs, speed, Distance.fromMeters(this.state.totalDistance),
                    TimePeriod.fromMillis(this.state.totalElapsedTime));
            this.state.lastData = s;
        } // synchronized

        registerCapability(CapabilityType.GenericSpeed);

        notifySpeedData(s);
    }

    // Implement SpeedSensor

    @Override
    public void addListener(@NonNull SpeedListener l) {
        listeners.add(l);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    @Nullable
    public SpeedState getState() {
        // Null until the first accepted packet from either source.
        synchronized (this.state) {
            return state.lastData;
        }
    }

    @Override
    public void removeListener(@NonNull SpeedListener l) {
        listeners.remove(l);
    }

    // Implement CharacteristicHelper

    @SuppressLint("SwitchIntDef")
    @Override
    public void processPacket(@NonNull Packet p) {
        // Only types 173 and 235 are handled; each cast relies on its type number matching the
        // packet class.
        switch (p.getType()) {
            case 173:
                handleGcPacket((GcMeasurementPacket)p);
                break;
            case 235:
                handleFecPacket((GeneralDataPacket)p);
            default:
        }
    }

}
