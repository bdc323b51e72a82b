/*
 * Tracks whether a sensor with a MelnomexProcessor is in use, through a three-state machine (off,
 * waiting for speed, on). Each update() call polls getStatus(), which ranks the paired sensors,
 * and hands that status, a running update count and the workout flag to the current state's
 * handleEvent. Handlers switch states through setState, which resets the count and calls the
 * subclass's onPresenceChanged when the active flag flips. A presence override set from outside
 * takes precedence over the machine. All mutable data lives in one StateHolder that also serves as
 * the lock.
 */
package app.melnomex;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.fit.session.StdSessionManager;
import app.fit.session.DataResults;
import app.log.PrefixLogger;
import app.sensor.processor.MelnomexProcessor;
import app.sensor.std.SensorQuery;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorManager;

import com.ralrevio.crux.track.CruxDefn;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class MelnomexDetector {

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger("StdMelnomexDetector");

    @NonNull
    private static final SensorQuery FILTER = new SensorQuery().requirePairedToDefaultProfile();

    /**
     * Single holder for the current state, update count and override; every read or write of them
     * synchronizes on this object.
     */
    @NonNull
    private final StateHolder state = new StateHolder();

    private class StateHolder {
        /**
         * Updates since the last state change; WaitSpeedState compares it with TIMEOUT_SECONDS, so
         * its timeout is measured in update calls.
         */
        long eventCount = 0;

        @NonNull
        State state = new OffState();

        /**
         * Null lets the state machine decide. True or false forces isConnected, and true also
         * makes getStatus report sending speed. Any non-null value stops setState from calling
         * onPresenceChanged.
         */
        @Nullable
        Boolean presenceOverride = null;
    }

    static class Events {

        @Retention(RetentionPolicy.SOURCE)
        @interface EventRetention {
        }

        static final int EVENT_UPDATE = 0;

        @NonNull
        @EventRetention
        static String eventName(int event) {
            switch (event) {
                case EVENT_UPDATE:
                    return "update";
                default:
                    PrefixLogger.unexpected(event);
                    return "ERR";
            }
        }
    }

    /**
     * The handlers match these codes as raw literals 0 to 3, so the numbers must stay as they are.
     */
    public static class MelnomexStatus {

        @Retention(RetentionPolicy.SOURCE)
        @interface StatusRetention {}

        static final int STATUS_ABSENT = 0;
        static final int STATUS_CONNECTED = 1;
        static final int STATUS_PAIRED = 2;
        static final int STATUS_SENDING_SPEED = 3;

        @NonNull
        public static String statusName(@StatusRetention int status) {
            switch (status) {
                case STATUS_ABSENT:
                    return "ABSENT";
                case STATUS_CONNECTED:
                    return "CONNECTED";
                case STATUS_PAIRED:
                    return "PAIRED";
                case STATUS_SENDING_SPEED:
                    return "SENDING_SPEED";
                default:
                    PrefixLogger.unexpected(status);
                    return "";
            }
        }
    }

    /**
     * The holder already starts in OffState, and both states are inactive, so this call fires no
     * onPresenceChanged; it only sets the log prefix and zeroes the count.
     */
    protected MelnomexDetector() {
        setState(new OffState());
    }

    /** Detector state */
    private abstract class State {

        /**
         * data holds, in order, the long update count, the int status and the boolean workout
         * flag. The method returns true when the event was handled (setState always returns true)
         * and false for unexpected input.
         */
        abstract boolean handleEvent(int event, @NonNull Object... data);

        abstract boolean isActive();

        @NonNull
        public abstract String toString();
    }

    /** NO MELNOMEX seen */
    private class OffState extends State {

        /**
         * Only status 3 leaves this state, going straight to OnState; statuses 0 to 2 keep it off.
         */
        @Override
        boolean handleEvent(int event, @NonNull Object... data) {
            switch (event) {
                case Events.EVENT_UPDATE:
                    int melnomexStatus = (int) data[1];
                    switch (melnomexStatus) {
                        case 0:
                        case 1:
                        case 2:
                            return true;
                        case 3:
                            LOG.i("handleEvent", event, "melnomex sending speed");
                            return setState(new OnState());
                        default:
                            PrefixLogger.unexpected(melnomexStatus);
                            return false;
                    }
                default:
                    PrefixLogger.unexpected(event);
                    return false;
            }
        }

        @Override
        boolean isActive() {
            return false;
        }

        @NonNull
        @Override
        public String toString() {
            return "OFF";
        }
    }

    /** MELNOMEX found but not sending speed; stays active until the timeout expires */
    private class WaitSpeedState extends State {

        private static final int TIMEOUT_SECONDS = 60;

        @Override
        boolean handleEvent(int event, @NonNull Object... data) {
            switch (event) {
                case Events.EVENT_UPDATE:
                    long updateCount = (long) data[0];
                    int melnomexStatus = (int) data[1];
                    boolean isWorkoutInProgress = (boolean) data[2];
                    switch (melnomexStatus) {
                        case 0: {
                            LOG.i("handleEvent", Events.eventName(event), "no kickrs paired");
                            return setState(new OffState());
                        }
                        case 1:
                        case 2: {
                            // The count is zeroed on entry and incremented before handling, so the
                            // first update gives 59 remaining, logging at 55, 50 down to 5. At
                            // update 60 the state drops to OffState, unless a workout is running,
                            // which keeps it waiting for as long as the workout lasts.
                            long remaining = TIMEOUT_SECONDS - updateCount;
                            if (remaining > 0) {
                                if (remaining % 5 == 0) {
                                    LOG.i("handleEvent", Events.eventName(event), "no kickrs sending speed, waiting", remaining);
                                }
                                return true;
                            } else if (isWorkoutInProgress) {
                                LOG.i("handleEvent", Events.eventName(event), "no kickrs sending speed, but workout in progress");
                                return true;
                            } else {
                                LOG.i("handleEvent", Events.eventName(event), "no kickrs sending speed TIMEOUT");
                                return setState(new OffState());
                            }
                        }

                        case 3:
                            LOG.i("handleEvent", Events.eventName(event), "melnomex sending speed");
                            return setState(new OnState());
                        default:
                            PrefixLogger.unexpected(MelnomexStatus.statusName(melnomexStatus));
                    }
                    // Falls through to report the event as unexpected too
                default:
                    PrefixLogger.unexpected(Events.eventName(event));
                    return false;
            }
        }

        @Override
        boolean isActive() {
            return true;
        }

        @NonNull
        @Override
        public String toString() {
            return "WAIT-SPD";
        }
    }

    /** MELNOMEX found and sending speed data */
    private class OnState extends State {

        /**
         * Losing speed while paired or connected goes to WaitSpeedState rather than OffState, so
         * presence stays active during the grace period.
         */
        @Override
        boolean handleEvent(int event, @NonNull Object... data) {
            switch (event) {
                case Events.EVENT_UPDATE:
                    int melnomexStatus = (int) data[1];
                    switch (melnomexStatus) {
                        case 0: {
                            LOG.i("handleEvent", Events.eventName(event), "no kickrs paired");
                            return setState(new OffState());
                        }
                        case 1:
                        case 2: {
                            LOG.i("handleEvent", Events.eventName(event), "no kickrs sending speed");
                            return setState(new WaitSpeedState());
                        }
                        case 3:
                            return true;
                        default:
                            PrefixLogger.unexpected(MelnomexStatus.statusName(melnomexStatus));
                    }
                    // Falls through to report the event as unexpected too
                default:
                    PrefixLogger.unexpected(Events.eventName(event));
                    return false;
            }
        }

        @Override
        boolean isActive() {
            return true;
        }

        @NonNull
        @Override
        public String toString() {
            return "ON";
        }
    }

    /**
     * @return the connectivity status of the MELNOMEX
     */
    public @MelnomexStatus.StatusRetention
    int getStatus() {

        // Only a true override short-circuits; a false one still runs the scan. The lock is
        // released before the sensor scan, which runs unsynchronized.
        synchronized (state) {
            if (state.presenceOverride != null && state.presenceOverride) {
                return MelnomexStatus.STATUS_SENDING_SPEED;
            }
        }

        // Internal ranking: 0 absent, 1 paired, 2 connected, 3 sending speed
        int rank = 0;

        // Only sensors paired to the default profile are scanned. The rank only ever rises, and
        // the loop stops at the first sensor found sending.
        for (StdSensor stdSensor : StdSensorManager.getInstance().getSensorsMatching(FILTER)) {
            MelnomexProcessor melnomexProcessor = stdSensor.getProcessor(MelnomexProcessor.class);

            if (melnomexProcessor == null) {
                continue; // Not a MELNOMEX
            }

            rank = Math.max(rank, 1);

            if (!stdSensor.isConnectedState()) {
                continue; // Not connected
            }

            rank = Math.max(rank, 2);

            // Fresh speed above 0 or fresh power above 20 watts each count as sending, so a sensor
            // reporting power alone qualifies.
            boolean sendingSpeed = false;

            DataResults speed = stdSensor.create(CruxDefn.SPEED);
            if (speed != null && speed.isFresh()) {
                Double kph = speed.getValue();
                if (kph != null && kph > 0) {
                    sendingSpeed = true;
                }
            }

            DataResults power = stdSensor.create(CruxDefn.POWER);
            if (power != null && power.isFresh()) {
                Double watts = power.getValue();
                if (watts != null && watts > 20) {
                    sendingSpeed = true;
                }
            }

            if (sendingSpeed) {
                rank = Math.max(rank, 3);
                break;
            }

        }

        // Rank 1 maps to STATUS_PAIRED (2) and rank 2 to STATUS_CONNECTED (1); the state handlers
        // treat both codes alike.
        switch (rank) {
            case 0:
                return MelnomexStatus.STATUS_ABSENT;
            case 1:
                return MelnomexStatus.STATUS_PAIRED;
            case 2:
                return MelnomexStatus.STATUS_CONNECTED;
            case 3:
                return MelnomexStatus.STATUS_SENDING_SPEED;
            default:
                PrefixLogger.unexpected(rank);
                return MelnomexStatus.STATUS_ABSENT;
        }
    }

    /**
     * An override wins either way; otherwise both WaitSpeedState and OnState count as connected.
     */
    public boolean isConnected() {
        synchronized (state) {
            if (state.presenceOverride != null) {
                return state.presenceOverride;
            }
            return state.state.isActive();
        }
    }

    /**
     * Only this method assigns the override, and always a non-null value, so after the first call
     * setState no longer fires onPresenceChanged. This method calls it itself, outside the lock,
     * even when the value is unchanged.
     */
    public void setPresenceOverride(boolean onBool) {
        LOG.w("setPresenceOverride", onBool);
        synchronized (state) {
            state.presenceOverride = onBool;
        }
        onPresenceChanged(onBool);
    }

    void update() {
        notifyState(getStatus(), StdSessionManager.getInstance().hasWorkout());
    }

    /**
     * The count is incremented before dispatch, so a freshly entered state sees 1 on its first
     * update.
     */
    void notifyState(int status, boolean isWorkoutInProgress) {
        synchronized (state) {
            state.eventCount++;
            state.state.handleEvent(Events.EVENT_UPDATE, state.eventCount, status, isWorkoutInProgress);
        }
    }

    /** setState */
    private boolean setState(@NonNull State newState) {
        // changed compares only the active flag: Off to WaitSpeed or to On counts, while On to
        // WaitSpeed does not. Here onPresenceChanged runs while the lock is held. LOG is static,
        // so the prefix is shared by every instance.
        synchronized (state) {
            boolean changed = state.state.isActive() != newState.isActive();
            LOG.i("setState", state.state, "to", newState);
            this.state.state = newState;
            LOG.setPrefix(newState.toString());
            state.eventCount = 0;

            if (changed && state.presenceOverride == null) {
                LOG.i("setState MELNOMEX mode changed to", newState.isActive());
                onPresenceChanged(newState.isActive());
            }
        }

        // Handlers return this value directly, so a transition always reports the event as
        // handled.
        return true;
    }

    /**
     * Called under the state lock from setState, but without it from setPresenceOverride, so
     * implementations must cope with both.
     */
    protected abstract void onPresenceChanged(boolean isPresent);

}
