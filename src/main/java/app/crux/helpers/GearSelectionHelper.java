/*
 * Tracks the front and rear gear count and current gear from instant packets, and pushes the
 * combined state to listeners. processPacket routes type 283 packets to handleGearEvent. Under the
 * state lock, handleGearEvent updates one field, stamps the packet time, and notifies only once
 * isDataValid has latched the data as valid. getState reads the same locked state and returns null
 * until then. Listener callbacks run later through the host handler.
 */
package app.crux.helpers;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.Capability.CapabilityType;
import app.device.api.GearProvider;
import app.packet.Packet;
import com.app.device.packet.crux.InstantPacket;

import com.ralrevio.crux.sensor.CruxSensor;

import java.util.concurrent.CopyOnWriteArraySet;

public class GearSelectionHelper extends CruxHelperBase implements GearProvider {

    /**
     * Index of the front side in getStatus, isSupported, setCount and setIndex; the rear is 1.
     */
    public static final int FRONT_INDEX = 0;

    /**
     * Initial current-gear values; isDataValid treats a current gear that still equals its default
     * as never updated by a packet.
     */
    private static final int REAR_GEARS_DEFAULT = 31;

    private static final int FRONT_GEARS_DEFAULT = 7;

    /**
     * Also the lock guarding every read and write of started, valid and data.
     */
    private final GearSelectionState state = new GearSelectionState();

    @NonNull
    private final CopyOnWriteArraySet<GearStateListener> listeners = new CopyOnWriteArraySet<>();

    public GearSelectionHelper(@NonNull CruxSensor cruxSensor, @NonNull Host host) {
        super(cruxSensor, host);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        // The capability is registered on connect and again by the first accepted gear packet in
        // handleGearEvent.
        registerCapability(CapabilityType.GearSelection);
    }

    @Override
    public void addListener(@NonNull GearStateListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull GearStateListener listener) {
        listeners.remove(listener);
    }

    @Nullable
    @Override
    public GearState getState() {
        synchronized (state) {
            // Null until both gears pass isDataValid; after that the live data object is returned.
            return state.valid ? state.data : null;
        }
    }

    @SuppressLint("SwitchIntDef")

    @Override
    public void processPacket(@NonNull Packet pkt) {
        switch (pkt.getType()) {
            // Only type 283 is handled; the cast assumes such packets are InstantPacket.
            case 283:
                handleGearEvent((InstantPacket) pkt);
                break;
        }
    }

    private static class GearSelectionState {

        /**
         * Set by the first gear packet so that handleGearEvent registers the capability only once.
         */
        boolean started = false;

        /**
         * Latched: once true, isDataValid no longer re-checks and it stays true.
         */
        boolean valid = false;

        @NonNull
        GearSelectionData data = new GearSelectionData();

    }

    private static class GearSelectionData implements GearState {

        long timeMs = 0L;

        /**
         * GearStatus arguments are index, current, count, as setCount and setIndex show; both
         * counts start at 0.
         */
        @Nullable
        private GearStatus front = new GearStatus(0, FRONT_GEARS_DEFAULT, 0);

        @Nullable
        private GearStatus rear = new GearStatus(1, REAR_GEARS_DEFAULT, 0);

        /**
         * The GearStatus is replaced, not mutated, and keeps its current gear; a null side or an
         * index other than 0 or 1 is ignored.
         */
        private void setCount(int index, int count) {
            switch (index) {
                case 0:
                    if (front != null) {
                        front = new GearStatus(index, front.getCurrent(), count);
                    }
                    break;
                case 1:
                    if (rear != null) {
                        rear = new GearStatus(index, rear.getCurrent(), count);
                    }
                    break;
            }
        }

        private void setIndex(int index, int now) {
            switch (index) {
                case 0:
                    if (front != null) {
                        front = new GearStatus(index, now, front.getCount());
                    }
                    break;
                case 1:
                    if (rear != null) {
                        rear = new GearStatus(index, now, rear.getCount());
                    }
                    break;
            }
        }

        private void setTimeMs(long timeMs) {
            this.timeMs = timeMs;
        }

        @Override
        @Nullable
        public GearStatus getStatus(int index) {
            switch (index) {
                case 0:
                    return front;
                case 1:
                    return rear;
            }
            return null;
        }

        @Override
        public boolean isSupported(int index) {
            switch (index) {
                case 0:
                    return (front != null) ? true : false;

                case 1:
                    return (rear != null) ? true : false;
            }
            return false;
        }

        @Override
        public long getTimeMs() {
            return timeMs;
        }

        @NonNull
        @Override
        public String toString() {
            return "MyGearSelectionData [front=" + front + ", rear=" + rear + "]";
        }

    }

    /**
     * Example: after front count 2 and front index 1 the front passes, but validity stays false
     * until the rear also has a nonzero count and a current gear other than 31.
     */
    private boolean isDataValid(@NonNull GearSelectionData myGearSelectionData) {
        synchronized (state) {
            if (!state.valid) {
                state.valid = myGearSelectionData.timeMs > 0
                        && myGearSelectionData.front != null // front is supported if front isnt null.
                        && myGearSelectionData.front.getCount() != 0 // hasnt been updated by packet
                        && myGearSelectionData.front.getCurrent() != FRONT_GEARS_DEFAULT // hasnt been updated by packet
                        && myGearSelectionData.rear != null
                        && myGearSelectionData.rear.getCount() != 0 // hasnt been updated by packet.
                        && myGearSelectionData.rear.getCurrent() != REAR_GEARS_DEFAULT; // hasnt been updated by packet.
            }
            return state.valid;
        }
    }

    private void handleGearEvent(@NonNull InstantPacket p) {
        synchronized (state) {
            // Other value types return here, leaving the timestamp, capability and notification
            // untouched.
            switch (p.getValueDataType()) {
                case GEAR_COUNT_FRONT:
                    state.data.setCount(0, (int) p.getValue());
                    break;

                case GEAR_COUNT_REAR:
                    state.data.setCount(1, (int) p.getValue());
                    break;

                case GEAR_INDEX_FRONT:
                    state.data.setIndex(0, (int) p.getValue());
                    break;

                case GEAR_INDEX_REAR:
                    state.data.setIndex(1, (int) p.getValue());
                    break;

                default:
                    return;
            }

            if (!state.started) {
                registerCapability(CapabilityType.GearSelection);
                state.started = true;
            }
            // The timestamp is set before the validity check, which requires it to be positive.
            state.data.setTimeMs(p.getTimeMs()); // update data's timestamp

            // Once valid, every accepted packet triggers a notification, even if the value did not
            // change.
            if (isDataValid(state.data)) {
                notifyGearSelection(state.data);
            }
        }
    }

    private void notifyGearSelection(@NonNull final GearSelectionData myGearSelectionData) {
        // Listeners are called on the host handler, not the packet thread; with none registered,
        // nothing is posted.
        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (GearStateListener feature : listeners) {
                    feature.onStateChanged(myGearSelectionData);
                }
            }
        });
    }

}
