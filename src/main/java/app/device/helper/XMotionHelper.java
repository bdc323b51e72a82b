/*
 * Decodes counting-mode motion events from MAM packets into orientation samples and delivers them
 * to listeners. processPacket filters by packet type and activity. updateXMotion then feeds the
 * raw wrapping counters into a timestamp filter and value accumulators held in XMotionState,
 * builds an XMotionData when any of them reports a change, registers the XMotion capability and
 * posts the sample to listeners. getSample returns that last sample, and reset clears the state so
 * the next packet starts fresh. State reads and writes are guarded by the state2 lock.
 */
package app.device.helper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.device.api.Capability;
import app.device.api.OrientationSensor;
import app.device.api.SportMode;
import app.device.api.TimestampedValue;
import app.ant.queue.CodedValueAccumulator;
import app.ant.queue.WrapCounterTimestamp;
import app.packet.Packet;
import app.mam.MamPacket;
import app.mam.MamXCountInfo;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Parses data from an XMotion sensor and provides it to a Host
 */
public class XMotionHelper extends CharacteristicHelper implements OrientationSensor {
    private static final String TAG3 = "XMotion_Helper";

    /**
     * Device sensor state
     */
    private final XMotionState state2;
    /**
     * Device data listeners
     */
    private final CopyOnWriteArraySet<OrientationListener> listeners;

    public XMotionHelper(@NonNull Host host) {
        super(host);
        this.listeners = new CopyOnWriteArraySet<>();
        this.state2 = new XMotionState();
    }

    /**
     * Adds a listener that will be notified of changes to XMotion
     */
    @Override
    public void addListener(OrientationListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    public void reset() {
        Log2.info(TAG3, "resetXMotionData");

        // Nulling lastSample is what makes the next updateXMotion take its first-time branch and
        // rebuild the timestamp filter and motion accumulator. The optional-field accumulators are
        // rebuilt lazily when their fields next appear.
        synchronized (state2) {
            this.state2.macFilter = null;
            this.state2.lastSample = null;
            this.state2.motionAccumulator = null;
            this.state2.dualAccumulator = null;
            this.state2.leftAccumulator = null;
            this.state2.rightAccumulator = null;
            this.state2.lastXMotionData = null;
        }

        // Queued after the lock is released, so by then getSample already returns null unless a
        // new packet has arrived.
        notifyXMotionDataReset();
    }

    /**
     * Notify the listener of a new sample.  This is run on the SDK notification Thread.
     */
    private void notifyXMotionData(@NonNull final OrientationSample sample) {
        Log2.verboseValue(TAG3, "notifyXMotionData", sample);

        // Returning early when empty avoids posting an empty Runnable. The sample itself is
        // immutable, so the posted Runnable can read it after the lock is released.
        if (listeners.isEmpty()) {
            return;
        }

        logger.post(new Runnable() {
            @Override
            public void run() {
                for (OrientationListener listener : listeners) {
                    listener.onSample(sample);
                }
            }
        });
    }

    /**
     * Notify the listener of a reset.  This is run on the SDK notification Thread.
     */
    private void notifyXMotionDataReset() {
        Log2.verbose(TAG3, "notifyXMotionDataReset");

        if (listeners.isEmpty()) {
            return;
        }

        logger.post(new Runnable() {
            @Override
            public void run() {
                for (OrientationListener listener : listeners) {
                    listener.onReset();
                }
            }
        });
    }

    @Override
    public void removeListener(OrientationListener listener) {
        listeners.remove(listener);
    }

    @Override
    @Nullable
    public OrientationSample getSample() {
        synchronized (state2) {
            return state2.lastXMotionData;
        }

    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Only packets of type 103 are cast to MamPacket, and any other type returns before the
        // cast. After that, only X_COUNTING activity reaches the decoder.
        if (packet.getType() != 103) {
            return;
        }

        MamPacket pkt = (MamPacket) packet;
        if (pkt.getActivityType() != SportMode.X_COUNTING) {
            return;
        }

        updateXMotion(pkt);
    }

    /**
     * Decoder for X-Motion  (Counting) MAM events.
     */
    private void updateXMotion(@NonNull MamPacket packet) {
        long time2 = packet.getTimeMs();

        // Every X_COUNTING packet must carry MamXCountInfo, since any other info type would throw
        // ClassCastException here.
        MamXCountInfo accv = (MamXCountInfo) packet.getActivityInfo();

        synchronized (state2) {
            boolean ok = false;
            // A null lastSample marks the first packet, or the first after reset. The filter and
            // accumulator are seeded from this packet, and ok is forced true so this first packet
            // always produces a published sample.
            if (state2.lastSample == null) {
                // first time init
                state2.macFilter = new WrapCounterTimestamp(64000, 1024, "TXMAC_Helper");
                state2.macFilter.update(packet.getLastMotionEventTime(), time2);

                state2.motionAccumulator = new CodedValueAccumulator(packet.getMotionCount(), time2, packet
                        .getMotionCountMax());
                ok = true;
            } else {
                final WrapCounterTimestamp lastCrankTimestamp = state2.macFilter;
                final CodedValueAccumulator motionAccumulator = state2.motionAccumulator;

                // The |= operator evaluates its right side every time, so both updates run even
                // when the first reports a change and neither the filter nor the accumulator skips
                // a packet. ok ends true if either one advanced.
                ok |= lastCrankTimestamp.update(packet.getLastMotionEventTime(), time2);
                ok |= motionAccumulator.accumulate(packet.getMotionCount(), time2);
            }

            TimePeriod movingTime = null;

            // Each optional field has its own accumulator, created when the field first appears
            // with 0xFFFF as its maximum coded value. If the field is absent from this packet, the
            // matching TimePeriod stays null.
            if (accv.hasMovingTime()) {
                int count = accv.getAccumMovingTime();
                if (state2.dualAccumulator == null) {
                    state2.dualAccumulator = new CodedValueAccumulator(count, time2, (long)
                            0xFFFF);
                    ok = true;
                } else {
                    ok |= state2.dualAccumulator.accumulate(count, time2);
                }

                // The accumulated count is divided by 1024.0 to give seconds; for example, 3072
                // accumulated counts give a 3.0 second period.
                movingTime = TimePeriod.ofSeconds(state2.dualAccumulator.getAccumulated() / 1024.0);
            }

            TimePeriod corrPosTime = null;
            if (accv.hasCorrectPosTime()) {
                int count = accv.getAccumCorrectPosTime();
                if (state2.leftAccumulator == null) {
                    state2.leftAccumulator = new CodedValueAccumulator(count, time2, (long)
                            0xFFFF);
                    ok = true;
                } else {
                    ok |= state2.leftAccumulator.accumulate(count, time2);
                }

                corrPosTime = TimePeriod.ofSeconds(state2.leftAccumulator.getAccumulated() / 1024.0);
            }

            TimePeriod incorrPosTime = null;
            if (accv.hasIncorrectPosTime()) {
                int count = accv.getAccumIncorrectPosTime();
                if (state2.rightAccumulator == null) {
                    state2.rightAccumulator = new CodedValueAccumulator(count, time2, (long)
                            0xFFFF);
                    ok = true;
                } else {
                    ok |= state2.rightAccumulator.accumulate(count, time2);
                }

                incorrPosTime = TimePeriod.ofSeconds(state2.rightAccumulator.getAccumulated() /
                        1024.0);
            }

            // Stored even when nothing changed, so the next packet goes through the accumulate
            // branch rather than re-seeding.
            state2.lastSample = packet;

            // When no filter or accumulator reported a change, lastXMotionData keeps the previous
            // sample, and no notification or capability registration happens.
            if (ok) {
                long motionCount = state2.motionAccumulator.getAccumulated();
                // Device time comes from the wrap-corrected filter, not from the packet receive
                // time in time2, which becomes the sample's own timestamp.
                TimeInstant deviceTime = TimeInstant.ofEpochMillis(state2.macFilter
                        .getCurrentTimeMs());
                Orientation deviceOrientation = accv.getDeviceOrientation();

                // A new immutable object replaces the old one, so a reference already returned by
                // getSample or handed to a listener never changes.
                state2.lastXMotionData = new XMotionData(
                        time2,
                        motionCount,
                        deviceTime,
                        movingTime,
                        corrPosTime,
                        incorrPosTime,
                        deviceOrientation
                );

                registerCapability(Capability.CapabilityType.XMotion);
                // The notification is queued while still holding state2; the listeners themselves
                // run from the posted Runnable.
                notifyXMotionData(state2.lastXMotionData);
            }
        }
    }

    /**
     * Maintains any mutable state needed by this helper.
     */
    private static class XMotionState {
        /**
         * lastSample doubles as the initialised flag. The three optional-field accumulators are
         * independent and may stay null for a whole session if their field never appears.
         */
        WrapCounterTimestamp macFilter;
        MamPacket lastSample;
        CodedValueAccumulator motionAccumulator;
        CodedValueAccumulator dualAccumulator;
        CodedValueAccumulator leftAccumulator;
        CodedValueAccumulator rightAccumulator;
        OrientationSample lastXMotionData;
    }

    /**
     * Implementation of the timestamped value returned in the callback
     */
    private static class XMotionData extends TimestampedValue implements OrientationSample {
        @NonNull
        private final TimePeriod accumCorrectPosTime;
        @NonNull
        private final TimePeriod accumIncorrectPosTime;
        private final long accumMotionCount;
        @NonNull
        private final TimePeriod accumMovingTime;
        @NonNull
        private final Orientation deviceOrientation;
        @NonNull
        private final TimeInstant lastMotionDeviceTime;

        public XMotionData(
                long timeMs,
                long motionCount,
                @NonNull TimeInstant motionTimestamp,
                @NonNull TimePeriod movingTime,
                @NonNull TimePeriod accumCorrectPosTime,
                @NonNull TimePeriod accumIncorrectPosTime,
                @NonNull Orientation deviceOrientation) {
            super(timeMs);

            this.accumCorrectPosTime = accumCorrectPosTime;
            this.accumIncorrectPosTime = accumIncorrectPosTime;
            this.accumMotionCount = motionCount;
            this.accumMovingTime = movingTime;
            this.deviceOrientation = deviceOrientation;
            this.lastMotionDeviceTime = motionTimestamp;
        }

        @Override
        @NonNull
        public String toString() {
            // Lists every field, followed by the receive timestamp inherited from
            // TimestampedValue.
            return "XMotionData [accumCorrectPosTime=" + accumCorrectPosTime
                    + " accumIncorrectPosTime=" + accumIncorrectPosTime
                    + " accumMotionCount=" + accumMotionCount
                    + " accumMovingTime=" + accumMovingTime
                    + " deviceOrientation=" + deviceOrientation
                    + " lastMotionDeviceTime=" + lastMotionDeviceTime
                    + " " + getTimeMs()
                    + "]";
        }

        @NonNull
        @Override
        public TimePeriod getAccumCorrectPosTime() {
            return accumCorrectPosTime;
        }

        @NonNull
        @Override
        public TimePeriod getAccumIncorrectPosTime() {
            return accumIncorrectPosTime;
        }

        @NonNull
        @Override
        public TimePeriod getAccumMovingTime() {
            return accumMovingTime;
        }

        @NonNull
        @Override
        public Orientation getDeviceOrientation() {
            return deviceOrientation;
        }

        @NonNull
        @Override
        public TimeInstant getLastMotionDeviceTime() {
            return lastMotionDeviceTime;
        }

        @Override
        public long getAccumMotionCount() {
            return accumMotionCount;
        }
    }
}
