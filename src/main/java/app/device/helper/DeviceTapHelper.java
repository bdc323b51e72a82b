/*
 * Counts tap events that devices report as a wrapping 8-bit counter and publishes the accumulated
 * total for each ModeKind. processPacket recognises two packet types and records both as
 * ModeKind.DOUBLE. recordTap keeps one accumulator and one latest data object per kind in a shared
 * state guarded by that state's lock. setMode resets one kind's count and tells listeners the mode
 * changed. getModeData returns the latest total for a kind, or null.
 */
package app.device.helper;

import app.ant.queue.CodedValueAccumulator;
import app.ant.txmac.TxMacPacket;
import app.device.api.Capability;
import app.device.api.ProtocolMode;
import app.device.api.TimestampedValue;
import app.log.Log2;
import app.mam.MamPacket;
import app.packet.Packet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class DeviceTapHelper extends CharacteristicHelper implements ProtocolMode {

    private static final String TAG = "DT_Helper";

    private final CopyOnWriteArraySet<ModeListener> listeners = new CopyOnWriteArraySet<>();
    private final DeviceTapState state = new DeviceTapState();

    public DeviceTapHelper(@androidx.annotation.NonNull Host host) {
        super(host);
    }

    private void notifyDeviceTapData(@androidx.annotation.NonNull final ModeData data) {
        Log2.verbose(TAG, "notifyDeviceTapData", data);
        if (listeners.isEmpty()) {
            return;
        }

        logger.post(new Runnable() {
            @Override
            public void run() {
                for (ModeListener listener : listeners) {
                    listener.onModeData(data);
                }
            }
        });
    }

    /**
     * The first counter seen for a kind only becomes the baseline. Nothing is published until a
     * later packet makes accumulate return true.
     */
    private void recordTap(@androidx.annotation.NonNull ModeKind type, long tapCounter, long now) {

        synchronized (state) {
            CodedValueAccumulator existing = state.accumulatorByType.get(type);
            if (null == existing) {
                // Create a new accumulator for the given type; the tap counter wraps at 255
                CodedValueAccumulator accum = new CodedValueAccumulator(tapCounter, now, 0xFFL);

                state.accumulatorByType.put(type, accum);
                // Runs each time a kind gets its first accumulator, not just once for the helper.
                registerCapability(Capability.CapabilityType.DeviceTap);
            }
            else {
                // Accumulate the wrapping tap counter for the given type
                if (existing.accumulate(tapCounter, now)) {
                    // Replaces the previous data for this kind, so listeners and getModeData see
                    // the running total rather than the per-packet increment.
                    DeviceTapData newData = new DeviceTapData(now, type, existing.getAccumulated());
                    state.dataByType.put(type, newData);
                    notifyDeviceTapData(newData);
                }
            }
        }
    }

    @Override
    public void addModeListener(@androidx.annotation.NonNull ModeListener listener) {
        listeners.add(listener);
    }

    /**
     * Resets the accumulator and drops the stored data, so getModeData returns null until a later
     * tap is accumulated. Listeners get onModeChanged even when no accumulator existed for the
     * kind.
     */
    @Override
    public void setMode(@androidx.annotation.NonNull final ModeKind kind) {
        Log2.info(TAG, "resetDeviceTapData", kind);

        synchronized (state) {
            CodedValueAccumulator accum = state.accumulatorByType.get(kind);
            if (null != accum) {
                accum.reset();
                state.dataByType.remove(kind);
            }
            else {
                Log2.warn(TAG, "resetDeviceTapData", kind, "accumulator not found");
            }
        }

        // Reached after the lock is released, so posting to listeners never holds the state lock.
        if (listeners.isEmpty()) {
            return;
        }

        logger.post(new Runnable() {
            @Override
            public void run() {
                for (ModeListener listener : listeners) {
                    listener.onModeChanged(kind);
                }
            }
        });
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    public void removeModeListener(@androidx.annotation.NonNull ModeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void processPacket(@androidx.annotation.NonNull Packet packet) {

        // If this packet has tap data returned from device, store it in the state accumulatorByType
        switch (packet.getType()) {

            case 102:
                MamPacket mpkt = (MamPacket) packet;
                if (mpkt.isTapPresent()) {
                    // Both packet types feed the same kind, so their counters share one
                    // accumulator if a device sends both.
                    recordTap(ModeKind.DOUBLE, mpkt.getTapDetectEventCounter(), mpkt.getTimeMs());
                }
                break;

            case 103:
                TxMacPacket txMac = (TxMacPacket) packet;
                if (txMac.hasTapCount()) {
                    recordTap(ModeKind.DOUBLE, txMac.getTapCount(), txMac.getTimeMs());
                }
                break;
        }
    }

    /**
     * Returns null for a kind never seen, or for one reset since its last accepted tap.
     */
    @Override
    public ModeData getModeData(@androidx.annotation.NonNull ModeKind kind) {
       synchronized (state) {
           return state.dataByType.get(kind);
       }
    }

    /**
     * Captures state for overall device tap handling.
     */
    private static class DeviceTapState {

        /**
         * Both maps are read and written only under the state object's lock. dataByType holds only
         * kinds that have published at least once.
         */
        final Map<ModeKind, ModeData> dataByType = new HashMap<>();
        final Map<ModeKind, CodedValueAccumulator> accumulatorByType = new HashMap<>();
    }

    /**
     * Last number of accumulated tap events reported by the device for a given {@link ModeKind}.
     */
    private static class DeviceTapData extends TimestampedValue implements ModeData {

        @androidx.annotation.NonNull
        private final ModeKind tapType;
        private final long accumulatedTaps;

        public DeviceTapData(long time, @androidx.annotation.NonNull ModeKind type, long accumulated) {
            super(time);
            tapType = type;
            accumulatedTaps = accumulated;
        }

        @androidx.annotation.NonNull
        @Override
        public ModeKind getMode() {
            return tapType;
        }

        @Override
        public long getAccumulatedTaps() {
            return accumulatedTaps;
        }

        @androidx.annotation.NonNull
        @Override
        public String toString() {
            return "DeviceTapData [tapType=" + tapType + ", accumulatedTaps=" + accumulatedTaps + "]";
        }
    }
}
