/*
 * Turns heart rate samples from rate-accumulation packets into RollerState snapshots for
 * listeners. processPacket routes type 320 packets to handleHeartrateEvent. Under the state lock,
 * it converts each HEARTRATE value to beats per minute and feeds it to a RateIntegrator created on
 * the first sample. It then builds an immutable HeartrateSample from the integrator totals and
 * posts it to listeners. reset clears the integrator's totals and posts onReset; getState returns
 * the latest sample.
 */
package app.crux.helpers;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.units.Rate;
import app.units.TimePeriod;
import app.device.api.Capability.CapabilityType;
import app.device.api.RollerSensor;
import app.device.helper.RateIntegrator;
import app.packet.Packet;
import com.app.device.packet.crux.RateAccumPacket;

import com.ralrevio.crux.sensor.CruxSensor;

import java.util.concurrent.CopyOnWriteArraySet;

public class HeartrateHelper extends CruxHelperBase implements RollerSensor {

    @NonNull
    private final HeartrateState state;

    @NonNull
    private final CopyOnWriteArraySet<RollerListener> listeners;

    public HeartrateHelper(@NonNull CruxSensor cruxSensor, @NonNull Host host) {
        super(cruxSensor, host);
        state = new HeartrateState();
        listeners = new CopyOnWriteArraySet<>();
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    public void addListener(@NonNull RollerListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull RollerListener listener) {
        listeners.remove(listener);
    }

    @Nullable
    @Override
    public RollerState getState() {
        synchronized (state) {
            // Null until the first heart rate sample; reset does not clear it.
            return state.data;
        }
    }

    @Override
    public void reset() {
        synchronized (state) {
            // Null before the first sample, in which case there is nothing to reset, but listeners
            // are still told.
            if (state.calculator != null) {
                state.calculator.reset();
            }
        }

        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (RollerListener feature : listeners) {
                    feature.onReset();
                }
            }
        });
    }

    @SuppressLint("SwitchIntDef")

    @Override
    public void processPacket(@NonNull Packet pkt) {
        switch (pkt.getType()) {

            case 320:
                handleHeartrateEvent((RateAccumPacket) pkt);
                break;
        }
    }

    private void handleHeartrateEvent(@NonNull RateAccumPacket pkt) {
        // Only HEARTRATE values are used; any other value type is dropped without a sample or
        // notification.
        switch (pkt.getValueDataType()) {
            case HEARTRATE:
                synchronized (state) {
                    long tsMs = pkt.getTimeMs();
                    // The packet value is per second: 2.5 gives 150 bpm, and 1.99 gives 119.4,
                    // truncated to 119.
                    int bpm = (int) (pkt.getValue() * 60.0);

                    // The first sample seeds the integrator and registers the capability; there is
                    // no onConnected registration here, so the capability appears only after heart
                    // rate data arrives.
                    if (state.calculator == null) {
                        state.calculator =
                                new RateIntegrator(RateIntegrator.RateUnit.PER_MINUTE, bpm, tsMs);
                        registerCapability(CapabilityType.Heartrate);
                    } else {
                        state.calculator.addSample(bpm, tsMs);
                    }

                    // Integrator results are truncated to int, so fractional accumulated beats are
                    // lost before HeartrateSample widens them back to double.
                    int averageBpm = (int) state.calculator.getAvgRate();
                    int accumBeats =
                            (int) state.calculator.getAccumEvents();
                    long elapsedMs =
                            state.calculator.getElapsedMs();

                    // Argument order follows the constructor: average rate, integrator total, elapsed ms.
                    // The trailing comments name the getters that expose each one.
                    state.data = new HeartrateSample(
                            tsMs, // timeMs
                            bpm, // revolutions
                            averageBpm, // tickCount
                            accumBeats, // rollerSpeed
                            elapsedMs // angle
                    );
                    // Notification happens while the lock is held, but it only logs and posts, so
                    // listener code never runs under the lock.
                    notifyHeartrate(state.data);
                }
                break;
        }
    }

    private void notifyHeartrate(@NonNull final RollerState hrData) {
        // Logged for every sample, even when there are no listeners.
        Log2.verbose("notifyHeartrateData", hrData);

        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (RollerListener feature : listeners) {
                    feature.onState(hrData);
                }
            }
        });
    }

    private static class HeartrateState {

        @Nullable
        HeartrateSample data;

        @Nullable
        RateIntegrator calculator;
    }

    /**
     * Immutable snapshot; bpm, averageBpm, accumBeats and elapsedMs carry the data, while the Rate
     * and angle getters return fixed zero values.
     */
    private static class HeartrateSample implements RollerState {

        final long timeMs;

        final int bpm;

        final int averageBpm;

        final double accumBeats;

        final long elapsedMs;

        /**
         * accumBeats is an int widened to double.
         */
        HeartrateSample(long timeMs, int bpm, int averageBpm, int accumBeats, long elapsedMs) {
            this.timeMs = timeMs;
            this.bpm = bpm;
            this.averageBpm = averageBpm;
            this.accumBeats = accumBeats;
            this.elapsedMs = elapsedMs;
        }

        @Override
        public long getTimeMs() {
            return timeMs;
        }

        @Override
        public int getBpm() { // bpm
            return bpm;
        }

        @Override
        public int getAverageBpm() {
            return averageBpm;
        }

        @Override
        public double getAccumulatedBeats() {
            return accumBeats;
        }

        @Override
        public float getRollerDiameter() {
            // Same value as getAccumulatedBeats, cast to float.
            return (float) accumBeats;
        }

        @NonNull
        @Override
        public TimePeriod getStartAngle() {
            return TimePeriod.ZERO;
        }

        @NonNull
        @Override
        public TimePeriod getAccumulatedTime() {
            // Built from the integrator's elapsed milliseconds as captured when the sample was
            // made.
            return TimePeriod.fromMillis(elapsedMs);
        }

        @NonNull
        @Override
        public Rate getAverageHeartrate() {
            // Zero regardless of the sample; rate values are available only as ints through getBpm
            // and getAverageBpm.
            return Rate.ZERO;
        }

        @NonNull
        @Override
        public Rate getHeartrate() {
            return Rate.ZERO;
        }

        @NonNull
        @Override
        public String toString() {
            return "Heartrate.Data [" + bpm + "bpm]";
        }
    }

}
