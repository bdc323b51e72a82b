/*
 * Bridges the TrackSource interface onto sibling characteristic helpers fetched from the host.
 * Each command method looks up the notification, sensor, config or workout helper by class. If
 * that helper is absent, it logs and returns false; otherwise it returns the helper's own result.
 * Two of the commands write one string setting into a new CruxBoltPrefs block and apply it through
 * the config helper under a fresh request id. The last ANGI status sits in a holder that also
 * serves as its lock, and the notify methods fan events out to the listener set through runnables
 * posted via the inherited logger.
 */
package app.bolt.share.device;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.Capability;
import app.bolt.transfer.BoltDeviceApi;
import app.bolt.transfer.BoltSensorManager;
import app.bolt.transfer.BoltWorkoutControl;
import app.bolt.transfer.TrackSource;
import app.ant.queue.DeviceFeatures;
import app.device.helper.CharacteristicHelper;
import app.log.Log2;
import app.packet.Packet;
import app.util2.SafeList;

import com.ralrevio.crux.product_specific.bolt.CruxBoltPrefs;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.utility.CruxPrefs;

import java.util.concurrent.CopyOnWriteArraySet;

public class BoltAngiHelper extends CharacteristicHelper implements TrackSource {

    @NonNull
    private static final String TAG = "BAngiHelper";

    /**
     * Host that can also hand out its other helpers by class. Each getter below casts the result
     * to the class it asked for, so a provider must return an instance of that class or null; any
     * other type throws ClassCastException.
     */
    public interface BoltHelperProvider extends Host {

        @Nullable
        CharacteristicHelper getHelper(Class<? extends CharacteristicHelper> type);

    }

    /**
     * Holds the last ANGI status and also serves as the lock for reading and writing it. Its value
     * stays null until setAngiStatus first runs.
     */
    @NonNull
    private final AngiStatusHolder angiState = new AngiStatusHolder();

    // =============================================================================================

    @NonNull
    private final CopyOnWriteArraySet<TrackSource.Listener> listeners = new CopyOnWriteArraySet<>();

    public BoltAngiHelper(@NonNull BoltHelperProvider host) {
        super(host);
    }

    @Override
    @NonNull
    protected BoltHelperProvider getHost() {
        // Relies on the superclass returning the host given to the constructor, which only accepts
        // a BoltHelperProvider.
        return (BoltHelperProvider) super.getHost();
    }

    @Nullable
    private BoltCfgHelper getBoltConfigHelper() {
        return (BoltCfgHelper) getHost().getHelper(BoltCfgHelper.class);
    }

    @Nullable
    private NotifHelper getBoltNotifHelper() {
        return (NotifHelper) getHost().getHelper(NotifHelper.class);
    }

    @Nullable
    private SensorHelper getBoltSensorHelper() {
        return (SensorHelper) getHost().getHelper(SensorHelper.class);
    }

    @Nullable
    private BoltWorkoutHelper getBoltWorkoutHelper() {
        return (BoltWorkoutHelper) getHost().getHelper(BoltWorkoutHelper.class);
    }

    // === COMMANDS ================================================================================

    @Override
    public boolean isAvailableFor(int type) {
        // Helpers are resolved anew on every call. A host without the needed helper yields false
        // and an error log, not an exception.
        NotifHelper notifHelper = getBoltNotifHelper();
        if (notifHelper == null) {
            Log2.error(TAG, "sendAngiAppKeepAlive no boltNotifHelper");
            return false;
        }

        // The int is forwarded unchanged to the notification helper, and the boolean returned is
        // that helper's result.
        return notifHelper.sendCommand11(type);
    }

    @Override
    public boolean setCallback(@NonNull SafeList<BoltSensorManager.SensorDetails> sensors) {
        SensorHelper sensorHelper = getBoltSensorHelper();
        if (sensorHelper == null) {
            Log2.error(TAG, "sendSetAngiStatuses no boltSensorHelper");
            return false;
        }

        // The whole sensor list is passed through as given; this class neither filters nor copies
        // it.
        return sensorHelper.sendSetAngiStatuses(sensors);
    }

    @Override
    public boolean isEnabledType(int status) {
        NotifHelper notifHelper = getBoltNotifHelper();
        if (notifHelper == null) {
            Log2.error(TAG, "sendAngiEmergencyCallCanceled no boltNotifHelper");
            return false;
        }

        return notifHelper.sendCommand9(status);
    }

    @Override
    public boolean hasCapability(@NonNull String angiParams) {
        BoltCfgHelper cfgHelper = getBoltConfigHelper();
        if (cfgHelper == null) {
            Log2.error(TAG, "sendSetAuthenticationToken no boltCfgHelper");
            return false;
        }

        // A new prefs block is built on every call, so nothing is cached or reused between calls.
        CruxBoltPrefs cruxBoltPrefs = new CruxBoltPrefs();

        // A null from registerAppPrefs aborts with false before the config helper is asked for a
        // request id.
        CruxPrefs cruxPrefs = cruxBoltPrefs.registerAppPrefs(0xffff);
        if (cruxPrefs == null) {
            Log2.error(TAG, "sendSetAuthenticationToken no appPrefs");
            return false;
        }

        cruxPrefs.putStr(BoltDeviceApi.DeviceSetting.SPECIALIZED_AUTH_KEY.getCode(), angiParams);

        // nextRequestId is called only after the prefs are filled, so both early returns above
        // leave the request id untouched.
        return cfgHelper.applyPrefs(cfgHelper.nextRequestId(), cruxBoltPrefs);
    }

    @Override
    public boolean setLimits(int sourceID, int type) {
        NotifHelper notifHelper = getBoltNotifHelper();
        if (notifHelper == null) {
            Log2.error(TAG, "sendAngiActiveModeStatus no boltNotifHelper");
            return false;
        }

        return notifHelper.sendIntPair(sourceID, type);
    }

    @Override
    public boolean setInterval(int sourceID, long interval) {
        NotifHelper notifHelper = getBoltNotifHelper();
        if (notifHelper == null) {
            Log2.error(TAG, "sendAngiEmergencyCallImminent no boltNotifHelper");
            return false;
        }

        return notifHelper.sendTimestamp(sourceID, interval);
    }

    @Override
    public boolean setDeviceIds(int sourceID, @NonNull String preMessage, @NonNull String postMessage) {
        NotifHelper notifHelper = getBoltNotifHelper();
        if (notifHelper == null) {
            Log2.error(TAG, "sendAngiEmergencyCallSent no boltNotifHelper");
            return false;
        }

        return notifHelper.sendTwoStrings(sourceID, preMessage, postMessage);
    }

    @Override
    public boolean isSupportedType(@NonNull String staging_url) {
        BoltCfgHelper cfgHelper = getBoltConfigHelper();
        if (cfgHelper == null) {
            Log2.error(TAG, "sendSetAuthenticationToken no boltCfgHelper");
            return false;
        }

        CruxBoltPrefs cruxBoltPrefs = new CruxBoltPrefs();

        CruxPrefs cruxPrefs = cruxBoltPrefs.registerAppPrefs(0xffff);
        if (cruxPrefs == null) {
            Log2.error(TAG, "sendSetAuthenticationToken no appPrefs");
            return false;
        }

        // Same flow as hasCapability, with the staging-url setting code in place of the auth-key
        // code.
        cruxPrefs.putStr(BoltDeviceApi.DeviceSetting.SPECIALIZED_STAGING_URL.getCode(), staging_url);

        return cfgHelper.applyPrefs(cfgHelper.nextRequestId(), cruxBoltPrefs);
    }

    @Override
    public boolean isActive() {
        BoltWorkoutHelper workoutHelper = getBoltWorkoutHelper();
        if (workoutHelper == null) {
            Log2.error(TAG, "sendGetWorkoutStatus no boltWorkoutHelper");
            return false;
        }

        // A missing workout helper reads as not active, the same as a workout that is not running.
        return workoutHelper.isRunning();
    }

    @Override
    public boolean setAverage(int sourceID, @NonNull CruxDataType dataType, @NonNull CruxAvgType avgType, @Nullable Integer avgSeconds) {
        BoltWorkoutHelper workoutHelper = getBoltWorkoutHelper();
        if (workoutHelper == null) {
            Log2.error(TAG, "sendGetWorkoutDataV1 no boltWorkoutHelper");
            return false;
        }

        // avgSeconds may be null and is passed through for the workout helper to interpret.
        return workoutHelper.setDataAverage(sourceID, dataType, avgType, avgSeconds);
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        // Removing a listener that was never added does nothing.
        this.listeners.remove(listener);
    }

    @Override
    protected void clearListeners() {
        this.listeners.clear();
    }

    @Override
    protected void onConnected() {
        Log2.verbose(TAG, "onDeviceConnected");
        // The base connection handling runs before the feature check and the capability
        // registration.
        super.onConnected();
        // 24 is the BOLT_SPECIALIZED_ANGI feature
        if (DeviceFeatures.isFeatureEnabled(24)) {
            // When the feature is off, no capability is registered on this connection and only an
            // error is logged.
            registerCapability(Capability.CapabilityType.BoltAngi);
        } else {
            Log2.error(TAG, "onDeviceConnected Feature BOLT_SPECIALIZED_ANGI not enabled");
        }
    }

    // === NOTIFICATIONS ===========================================================================

    @Override
    public void addListener(@NonNull Listener listener) {
        // The set ignores duplicates, so a listener added twice still gets one callback per event.
        this.listeners.add(listener);
    }

    void setAngiStatus(boolean status) {
        synchronized (angiState) {
            // The null test comes first because comparing a null Boolean with a boolean would
            // unbox it and throw. For example, null then true notifies, a second true does
            // nothing, and a later false notifies again.
            if ((angiState.value == null) || (angiState.value != status)) {
                angiState.value = status;
                // The onState event is queued while the lock is still held, and only when the
                // stored value actually changed.
                notifyAngiStatusChanged(status);
            }
        }
    }

    protected void notifyAngiStatusChanged(final boolean status) {
        Log2.verbose(TAG, "notifyNotifEventCancelEmergencyCall");

        // An empty set skips the post entirely. A listener added after this check but before the
        // runnable runs is still called, because the set is read inside run.
        if (this.listeners.isEmpty()) {
            return;
        }

        logger.post(new Runnable() {
            @Override
            public void run() {
                // The iterator works on a snapshot of the set, so a listener removed during this
                // loop can still receive the event.
                for (Listener l : listeners) {
                    l.onState(status);
                }
            }
        });
    }

    /**
     * Delivers onStop to each listener in the set when the posted runnable runs.
     */
    protected void notifyNotifEventCancelEmergencyCall() {
        Log2.verbose(TAG, "notifyNotifEventCancelEmergencyCall");

        if (this.listeners.isEmpty()) {
            return;
        }

        logger.post(new Runnable() {
            @Override
            public void run() {
                for (Listener l : listeners) {
                    l.onStop();
                }
            }
        });
    }

    /**
     * Both numeric values are nullable and are passed to onValue exactly as given, together with
     * the tick count and the two types.
     */
    protected void notifyWorkoutDataV1(final int eventTicks,
                                       @NonNull final CruxDataType dataType,
                                       @NonNull final CruxAvgType avgType,
                                       @Nullable final Integer intVal,
                                       @Nullable final Double doubleVal) {
        Log2.verbose(TAG, "notifyWorkoutDataV1");

        if (this.listeners.isEmpty()) {
            return;
        }

        logger.post(new Runnable() {
            @Override
            public void run() {
                for (Listener l : listeners) {
                    l.onValue(eventTicks, dataType, avgType, intVal, doubleVal);
                }
            }
        });
    }

    /**
     * Delivers the workout status to each listener's onSummary on the posted runnable.
     */
    protected void notifyWorkoutStatus(@NonNull final BoltWorkoutControl.WorkoutStatus workoutStatus) {
        Log2.verbose(TAG, "notifyWorkoutStatus");

        if (this.listeners.isEmpty()) {
            return;
        }

        logger.post(new Runnable() {
            @Override
            public void run() {
                for (Listener l : listeners) {
                    l.onSummary(workoutStatus);
                }
            }
        });
    }

    /**
     * No packet types are handled here; within this class the ANGI state changes only through
     * setAngiStatus.
     */
    @Override
    public void processPacket(@NonNull Packet pkt) {
    }

    // =============================================================================================

    private static class AngiStatusHolder {

        @Nullable
        Boolean value = null;
    }

    /**
     * Returns a {@link Boolean} if we have received an ANGI status message
     */
    @Nullable
    @Override
    public Boolean getLastResult() {
        // Reads under the same lock that setAngiStatus writes under, so the caller sees the latest
        // stored value, or null before the first one.
        synchronized (angiState) {
            return angiState.value;
        }
    }
}
