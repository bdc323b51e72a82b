/*
 * Turns rate/accumulation packets from a crux sensor into wheel workout samples. For each
 * bike-speed packet, it finds the wheel circumference: from the trainer-control helper in
 * millimetres, or else from the sensor's track configuration in metres. It then builds a sample
 * chained to the previous one for running totals, stores it as the latest and posts it to
 * listeners. The WheelRevs capability is registered only when the first sample is built. The
 * holder's lock guards both the chain and getSample reads.
 */
package app.crux.helpers;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.Capability;
import app.device.api.TrainerControl;
import app.device.api.WorkoutControl;
import app.device.helper.CharacteristicHelper;
import app.log.Log2;
import app.packet.Packet;
import com.app.device.packet.crux.RateAccumPacket;
import app.units.AngularSpeed;
import app.units.TimePeriod;

import com.ralrevio.crux.sensor.CruxSensor;
import com.ralrevio.crux.sensor.CruxTrackCfgType;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class WheelRevsHelper extends CruxHelperBase implements WorkoutControl {

    

    private static class WheelRevsHolder{
        @Nullable
        WheelRevsData latest;
    }

    /**
     * Immutable sample whose totals carry forward from the previous sample passed to the
     * constructor, so each one depends on the one stored before it.
     */
    private static class WheelRevsData implements WorkoutSample {

        final long timeMs;
        final double speed;
        final double deltaDistance;
        final double totalDistance;
        final long totalRevs;

        WheelRevsData(@NonNull RateAccumPacket packet, @Nullable WheelRevsData lastData,
                      float wheelCircM) {
            timeMs = packet.getTimeMs();
            // Packet value divided by the circumference in metres. A value of 5.0 with a 2.0 m
            // wheel gives 2.5, later reported as revolutions per second.
            speed = packet.getValue() / wheelCircM;

            // Speed over 1000, times the packet delta in ms. A speed of 2.5 over a 400 ms delta
            // gives 1.0.
            deltaDistance = (speed / 1000d) * packet.getDeltaMs();
            if (lastData != null) {
                // Running totals add this packet's share to the previous sample's totals, and the
                // counter grows by the packet's delta milliseconds.
                totalDistance = lastData.getValueB() + deltaDistance;
                totalRevs = lastData.getCounter() + packet.getDeltaMs();
            } else {
                // The first sample takes its total distance from the packet's double value and
                // starts the counter at the delta.
                totalDistance = packet.getDoubleValue();
                totalRevs = packet.getDeltaMs();
            }
        }

        @Override
        @NonNull
        public AngularSpeed getAngularSpeed() {
            return AngularSpeed.fromRevolutionsPerSecond((float) speed);
        }

        @Override
        @NonNull
        public TimePeriod getVector() {
            return TimePeriod.ZERO;
        }

        @Override
        public long getCounter() {
            return totalRevs;
        }

        @Override
        public long getTimeMs() {
            return timeMs;
        }

        @Override
        public double getValueA() {
            return deltaDistance;
        }

        @Override
        public double getValueB() {
            return totalDistance;
        }

        @Override
        public long getTimeA() {
            return 0;
        }

        @Override
        public long getTimeB() {
            return 0;
        }

        @NonNull
        @Override
        public TimePeriod getOffset() {
            return TimePeriod.ZERO;
        }
    }

    /**
     * Holds the head of the chain used to build the next sample, guarded by synchronizing on the
     * holder itself.
     */
    private final WheelRevsHolder wheelRevsHolder = new WheelRevsHolder();

    @NonNull
    private final CopyOnWriteArraySet<WorkoutListener> listeners = new CopyOnWriteArraySet<>();

    public WheelRevsHelper(@NonNull CruxSensor sensor, @NonNull CharacteristicHelper.Host host) {
        super(sensor, host);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    public void setWeight(@NonNull TimePeriod timeCm) {
        //Not supported
    }

    @Override
    public void addListener(@NonNull WorkoutListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull WorkoutListener listener) {
        listeners.remove(listener);
    }

    // Packets ---------------------------------------------------------------------------------------

    @SuppressLint("SwitchIntDef")
    @Override
    public void processPacket(@NonNull Packet packet) {
        // Only packets of type 320 are handled, and they are cast to RateAccumPacket; other types
        // are dropped.
        if (packet.getType() == 320) {
            onSpeedBikeEvent((RateAccumPacket) packet);
        }
    }

    private void onSpeedBikeEvent(@NonNull RateAccumPacket packet) {
        // Only the SPEED_BIKE data type produces samples; other value types fall through the
        // switch.
        switch (packet.getValueDataType()) {

            case SPEED_BIKE: {
                // Lookup, build and notify all run under the holder lock, so two packets cannot
                // both build from the same previous sample.
                synchronized (wheelRevsHolder) {
                    TrainerControl trainerHelper = (TrainerControl) getHost().findHelper(Capability.CapabilityType.Melnomex);

                    final float wheelCircM;

                    if (trainerHelper != null) {
                        // The trainer value is in millimetres, so 2096 becomes 2.096 m.
                        wheelCircM = trainerHelper.getWheelCircumference() / 1000f;
                    } else {
                        CruxSensor sensor = getSensor();
                        wheelCircM = sensor.getCruxTrackCfg().onGetValueNum(sensor.getSensorId(), CruxTrackCfgType.WHEEL_CIRC_M);
                    }

                    // A zero circumference drops the packet without registering or storing
                    // anything, so speed is never divided by zero.
                    if (wheelCircM != 0) {
                        if (wheelRevsHolder.latest == null) {
                            // The capability is registered on the first usable sample, so the host
                            // learns of wheel revolutions only once data has arrived.
                            registerCapability(Capability.CapabilityType.WheelRevs);
                        }

                        wheelRevsHolder.latest = new WheelRevsData(packet, wheelRevsHolder.latest, wheelCircM);
                        notifyWheelRevsData(wheelRevsHolder.latest);
                    }
                }
                break;
            }
        }
    }

    @Override
    @Nullable
    public WorkoutSample getSample() {
        synchronized (wheelRevsHolder) {
            return wheelRevsHolder.latest;
        }
    }

    // Listeners ------------------------------------------------------------------------------------

    void notifyWheelRevsData(@NonNull final WorkoutSample workoutSample) {
        Log2.verbose("notifyWheelRevsData", workoutSample);
        // With no listeners nothing is posted, but the sample is already stored for getSample.
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Iterates the set's snapshot at run time, so a listener removed before the post
                // runs is skipped.
                for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
                    WorkoutListener listeners = (WorkoutListener) iterator.next();
                    listeners.onSample(workoutSample);
                }
            }
        });
    }
}
