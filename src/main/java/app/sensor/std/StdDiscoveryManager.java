/*
 * Tracks which clients want device discovery and keeps the hardware connector's per-transport
 * scanning in line with that. Each client maps to the uptime at which it last called
 * startDiscovery. On every time tick, expired clients are dropped and refreshTargetState starts or
 * stops each transport: a transport runs only while a client exists, the transport is enabled, and
 * its start delay has passed. Devices reported by the connector are checked against an optional
 * static SensorQuery and then registered with or removed from StdSensorManager. All mutable
 * discovery state is guarded by the discoveryState lock, and the receivers are only active between
 * onStart3 and onStop.
 */
package app.sensor.std;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ant.queue.DeviceFeatures;
import app.discovery.DiscoveryResult;
import app.discovery.DiscoveryResult.DiscoveryStatus;
import app.log.Log2;
import app.log.LogFormat;
import app.log.PrefixLogger;
import app.receiver.SimpleReceiver;
import app.sensor.model.ConnectionParams;
import app.units.TimePeriod;
import app.util.SharedPrefs;
import broadcast.BroadcastSender;
import hardware.connector.DeviceConstants.Transport;
import hardware.connector.DeviceStatus;

import com.ralrevio.support.managers.HardwareConnectorManager;
import com.ralrevio.support.managers.HardwareConnectorManager.HardwareConnectorReceiver;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StdDiscoveryManager extends StdManager {

    @NonNull
    private static final String TAG = "StdDiscoveryManager";

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger(TAG);

    static {
        // Runs once when the class loads, so the feature is already enabled before any instance is
        // created.
        DeviceFeatures.enableFeature("d50cf831-acf6-4762-bcb9-497e9e8de369");
    }

    /**
     * Filled in by getInstance on its first call; the manager holds a Context, which is what the
     * static-field-leak lint check flags.
     */
    @SuppressLint("StaticFieldLeak")
    private static StdDiscoveryManager instance;

    /**
     * The number of seconds discovery keeps running after the last client stops. The default of 0
     * means stopDiscovery never adds DELAYED_STOP.
     */
    private static int delayStopSeconds = 0;

    @NonNull
    public static final DelayProvider DELAYED_STOP = new DelayProvider() {
        @Override
        public Long getDelaySeconds() {
            return delayStopSeconds * 1000L;
        }

        @Override
        public String toString() {
            return TAG + "-DelayedStop";
        }
    };

    @NonNull
    private final SharedPrefs prefs;

    @NonNull
    private final SimpleReceiver discoveryReceiver = new SimpleReceiver() {

        static final String PREFIX = "com.ralrevio.support.stdsensors.StdDiscoveryManager.";

        static final String ACTION_ENABLE_BTLE = PREFIX + "ENABLE_BTLE";
        static final String ACTION_ENABLE_ANT = PREFIX + "ENABLE_ANT";
        static final String ACTION_ENABLE_SIM = PREFIX + "ENABLE_SIM";
        static final String ACTION_ENABLE_ALL_SENSORS = PREFIX + "ENABLE_ALL_SENSORS";

        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent data) {
            LOG.warn("onReceive", action);
            switch (action) {
                case ACTION_ENABLE_BTLE: {
                    int enabled = data.getIntExtra("enable", 1);
                    setNetworkTypeEnabled(Transport.BTLE, enabled == 1);
                    break;
                }
                case ACTION_ENABLE_ANT: {
                    int enabled = data.getIntExtra("enable", 1);
                    setNetworkTypeEnabled(Transport.ANT, enabled == 1);
                    // One ANT action switches all three ANT transports together so that they stay
                    // in step.
                    setNetworkTypeEnabled(Transport.ANT_PIONEER, enabled == 1);
                    setNetworkTypeEnabled(Transport.ANT_SHIMANO, enabled == 1);
                    break;
                }
                case ACTION_ENABLE_SIM: {
                    int enabled = data.getIntExtra("enable", 1);
                    setNetworkTypeEnabled(Transport.SIM, enabled == 1);
                    break;
                }
                case ACTION_ENABLE_ALL_SENSORS: {
                    // Clearing the static filter makes canBeDiscovered accept every device until
                    // setDiscoveryFilter sets a new one.
                    discoveryFilter = null;
                    break;
                }
            }
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_ENABLE_BTLE);
            filter.addAction(ACTION_ENABLE_ANT);
            filter.addAction(ACTION_ENABLE_SIM);
            filter.addAction(ACTION_ENABLE_ALL_SENSORS);
        }
    };

    /**
     * Keep track of which clients have requested the scanner be on for discovery
     * Automatically remove clients once their delay has elapsed since their last call to startDiscovery
     */
    private static class DiscoveryState {

        /**
         * Maps each client to the uptime in ms of its latest startDiscovery, or of the moment
         * DELAYED_STOP was added. When the map is empty, the next refresh stops every running
         * transport.
         */
        @NonNull
        final Map<DelayProvider, Long> discoveredClients = new HashMap<>();

        /**
         * Holds the last known status per transport, as returned by getDiscoveryStates. An entry
         * is set on each start attempt or when a transport is disabled, and removed when that
         * transport is stopped.
         */
        @NonNull
        final Map<Transport, DiscoveryStatus> networkStates = new EnumMap<>(Transport.class);

        /**
         * Uptime at which the start delay began, or -1 if it has not begun
         */
        long startDelayTime = -1;

        /**
         * True if the start delay is enabled, false otherwise
         */
        boolean startDelayEnabled = true;
    }

    @NonNull
    private final DiscoveryState discoveryState = new DiscoveryState();

    @Nullable
    private static SensorQuery discoveryFilter = null;

    @NonNull
    private final HardwareConnectorReceiver hardwareListener = new HardwareConnectorReceiver() {

        @Override
        protected void onDeviceDiscovered(@NonNull String name) {
            // The HardwareConnectorManager has notified the device has been discovered, pass it onto the StdSensorManager

            ConnectionParams cp = HardwareConnectorManager.getInstance().findDiscoveredDevice(name);

            // The name could not be resolved to connection params, so nothing is registered or
            // removed.
            if (cp == null) {
                LOG.error("<< HardwareConnectorManager onDeviceDiscovered cp not found for", name);
                return;
            }

            synchronized (discoveryState) {

                // There should always be at least one discoveryState.discoveredClients (or we wouldn't be scanning)
                if (discoveryState.discoveredClients.isEmpty()) {
                    LOG.error("<< HardwareConnectorManager onDeviceDiscovered unexpected discovery result", cp);
                    return;
                }

                // A device that fails the filter is actively unregistered, so a sensor registered
                // earlier under that name is dropped.
                if (canBeDiscovered(cp)) {
                    LOG.info("<< HardwareConnectorManager onDeviceDiscovered", cp);
                    StdSensorManager.getInstance().registerSensor(cp);
                } else {
                    LOG.warn("<< HardwareConnectorManager onDeviceDiscovered discovery disallowed un-registering", cp);
                    StdSensorManager.getInstance().unregisterSensor(name);
                }
            }
        }

        @Override
        protected void onDeviceLost(@NonNull String name) {
            // The HardwareConnectorManager has notified that the device has been lost, remove it from the StdSensorManager
            LOG.info("<< HardwareConnectorManager onDiscoveredDeviceLost", name);
            // Lost devices are unregistered without taking the lock and without checking the
            // filter.
            StdSensorManager.getInstance().unregisterSensor(name);
        }

    };

    public StdDiscoveryManager(@NonNull Context context) {
        super(context);
        // These prefs hold the per-transport enabled flags used by isNetworkTypeEnabled and
        // setNetworkTypeEnabled.
        prefs = new SharedPrefs(context, "BDiscoveryManager");
    }

    /**
     * The elapsed uptime is compared against the value from getDelaySeconds as milliseconds. For
     * example, a client added at 5000 with 30000 is removed on the first check at uptime 35000 or
     * later. Clients whose delay is null stay until stopDiscovery.
     */
    private void removeExpiredClients() {
        synchronized (discoveryState) {
            long upTimeMs = TimePeriod.upTimeMs();

            Iterator<Map.Entry<DelayProvider, Long>> iterator = discoveryState.discoveredClients.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<DelayProvider, Long> e = iterator.next();
                DelayProvider client = e.getKey();
                long startTime = e.getValue();

                Long delaySeconds = client.getDelaySeconds();

                if (delaySeconds != null && upTimeMs - startTime >= delaySeconds) {
                    LOG.info("onPoll wakeLock expired", client);
                    // Removing through the iterator lets entries be dropped in the middle of the
                    // loop without a ConcurrentModificationException.
                    iterator.remove();
                }
            }
        }
    }

    @NonNull
    public static synchronized StdDiscoveryManager getInstance() {
        if (instance == null) {
            instance = StdApp.getManager(StdDiscoveryManager.class);
        }
        return instance;
    }

    /**
     * Nothing changes while the hardware connector is not available. Otherwise a transport runs
     * only when a client exists, the transport is enabled, and its start delay has passed.
     */
    private void refreshTargetState() {
        HardwareConnectorManager hw = HardwareConnectorManager.getInstance();

        if (!hw.isConnectorAvailable()) {
            LOG.error("refreshTargetState HardwareConnector not initialized");
            return;
        }

        // Captured before the loop so that the broadcast at the end fires only when the overall
        // discovering flag actually changed.
        boolean initialHardwareConnectorManagerDiscoveryState = hw.isDiscovering();

        synchronized (discoveryState) {

            for (Transport transport : Transport.VALUES) {
                boolean typeStarted = hw.isNetworkTypeDiscovering(transport);

                // Always stop scanning if there are no discoveryState.discoveredClients

                boolean targetState = false;

                if (!discoveryState.discoveredClients.isEmpty()) {
                    if (isNetworkTypeEnabled(transport)) {
                        // The first refresh that finds a client and an enabled transport starts
                        // one delay clock shared by all transports. It is reset only when a
                        // transport is stopped. For example, if the clock starts at 1000, BTLE
                        // with a 0 delay starts on that same refresh, while ANT with 10000 waits
                        // until TimePeriod.hasElapsed reports 10000 ms, around uptime 11000.
                        if (discoveryState.startDelayTime == -1) {
                            discoveryState.startDelayTime = TimePeriod.upTimeMs();
                        }

                        if (!TimePeriod.hasElapsed(discoveryState.startDelayTime, getStartDelay(transport))) {
                            LOG.verbose("refreshTargetState", transport, "delaying the discovery start");
                        } else {
                            targetState = true;
                        }
                    } else {
                        // For a disabled transport, the reason is recorded: ready hardware is
                        // reported as NOT_ENABLED because only the setting is off. Any other
                        // hardware state leaves the previous entry in place.
                        DeviceStatus.HardwareState hardwareState = hw.getHardwareState(transport);
                        switch (hardwareState) {

                            case HARDWARE_NOT_SUPPORTED:
                                discoveryState.networkStates.put(transport, DiscoveryStatus.HARDWARE_NOT_SUPPORTED);
                                break;

                            case HARDWARE_READY:
                            case HARDWARE_NOT_ENABLED:
                                discoveryState.networkStates.put(transport, DiscoveryStatus.HARDWARE_NOT_ENABLED);
                                break;
                        }
                    }
                }

                // Only mismatches lead to action: start a transport when it is wanted but idle,
                // stop it when it is running but unwanted; matching states change nothing.
                if (!typeStarted && targetState) {
                    // Want to start discovery...

                    LOG.info("refreshTargetState startDiscovery", transport);

                    DiscoveryResult result = hw.startDiscoveryForTypes(transport);
                    DiscoveryStatus status = result.getCallback(transport);

                    discoveryState.networkStates.put(transport, status);

                    // HARDWARE_NOT_SUPPORTED is treated as ok here only to decide whether to log
                    // at info or warn level.
                    boolean ok = status.isOk() || status == DiscoveryStatus.HARDWARE_NOT_SUPPORTED;
                    LOG.infoOrWarn(ok, "refreshTargetState startDiscovery", transport, status);

                } else if (typeStarted && !targetState) {
                    // Want to stop discovery...

                    LOG.info("refreshTargetState stopDiscovery", transport);

                    hw.stopDiscoveryForType(transport);

                    discoveryState.networkStates.remove(transport);

                    StdSensorManager ser = StdSensorManager.getInstance();
                    // Stopping any one transport marks every sensor unavailable and cleans up, not
                    // only the sensors on that transport.
                    ser.setAllUnavailable();
                    ser.cleanupSensors();
                    // With the clock reset, the next start waits the full start delay again.
                    discoveryState.startDelayTime = -1;
                }
            }
        }

        boolean finalHardwareConnectorManagerDiscoveryState = hw.isDiscovering();
        if (initialHardwareConnectorManagerDiscoveryState != finalHardwareConnectorManagerDiscoveryState) {
            DiscoveryBroadcastReceiver.sendChangedBroadcast(getAppContext(), finalHardwareConnectorManagerDiscoveryState);
        }
    }

    public static class DiscoveryBroadcastReceiver extends BroadcastSender {
        private static final String ACTION_CHANGED = "com.ralrevio.support.stdsensors.StdDiscoveryManager.CHANGED";

        /**
         * Called only from refreshTargetState; the extra carries the connector's discovering flag
         * as it stands after the changes.
         */
        private static void sendChangedBroadcast(@NonNull Context context, boolean isDiscovering) {
            Intent changed = new Intent(ACTION_CHANGED);
            changed.putExtra("isDiscovering", isDiscovering);
            sendIntent(context, changed);
        }

        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent data) {
            if (action.equals(ACTION_CHANGED)) {
                onDiscoveringChanged(data.getBooleanExtra("isDiscovering", false));
            }
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_CHANGED);
        }

        /**
         * An empty hook for subclasses; it receives false when the extra is missing.
         */
        protected void onDiscoveringChanged(boolean isDiscovering) {
        }
    }

    /**
     * Used by the next stopDiscovery call, and because DELAYED_STOP reads it on every check, it
     * also changes a delayed stop that is already pending.
     */
    public static void setDelayStopSeconds(int seconds) {
        delayStopSeconds = seconds;
    }

    public static void setDiscoveryFilter(@Nullable SensorQuery discoveryFilter) {
        StdDiscoveryManager.discoveryFilter = discoveryFilter;
    }

    @Override
    public void onTimeTick(long sysTimeMs) {
        synchronized (discoveryState) {
            removeExpiredClients();
            refreshTargetState();

            // The client list is logged only on ticks whose time is a multiple of 10.
            if (sysTimeMs % 10 == 0) {
                LOG.verbose("onPoll", LogFormat.toDisplayString(discoveryState.discoveredClients.keySet()));
            }
        }
    }

    @androidx.annotation.CallSuper
    @Override
    protected void onStart3() {
        LOG.info("onStart");
        Context appContext = getAppContext();
        discoveryReceiver.attach(appContext);
        hardwareListener.attach(appContext);
    }

    @androidx.annotation.CallSuper
    @Override
    protected void onStop() {
        LOG.info("onStop");
        discoveryReceiver.detach();
        hardwareListener.detach();
        // refreshTargetState is not called here, so the connector is stopped directly, but only
        // when it is available; the delay clock is left as it is.
        synchronized (discoveryState) {
            discoveryState.discoveredClients.clear();
            discoveryState.networkStates.clear();
        }
        HardwareConnectorManager hw = HardwareConnectorManager.getInstance();
        if (hw.isConnectorAvailable()) {
            hw.stopDiscovery();
        }
    }

    protected boolean canBeDiscovered(@NonNull ConnectionParams cp) {
        // The static filter is read once into a local, so the null check and the match both use
        // the same query.
        SensorQuery filter = discoveryFilter;
        if ((filter != null) && !filter.matchesRecord(cp)) {
            LOG.verbose("canBeDiscovered fails discovery filter", cp);
            return false;
        }

        return true;
    }

    /**
     * @return an {@link DiscoveryResult}
     */
    @NonNull
    public DiscoveryResult getDiscoveryStates() {

        synchronized (discoveryState) {
            DiscoveryResult discoveryResult = new DiscoveryResult(discoveryState.networkStates);

            return discoveryResult;
        }
    }

    /**
     * @return the discovery state for the specified transport type
     */
    @Nullable
    public DiscoveryStatus getDiscoveryState(@NonNull Transport transport) {
        synchronized (discoveryState) {
            return discoveryState.networkStates.get(transport);
        }
    }

    /**
     * @return the start delay (in millis) for the network type, or 0 if disabled
     */
    protected int getStartDelay(@NonNull Transport transport) {
        synchronized (discoveryState) {
            // Only the flag is read under the lock; the switch below needs no shared state.
            if (!discoveryState.startDelayEnabled) {
                return 0;
            }
        }

        // ANT-family transports wait 10000 ms and the others start at once. A transport not listed
        // here raises an assertion report and gets Integer.MAX_VALUE ms.
        switch (transport) {
            case ANT:
            case ANT_SHIMANO:
            case ANT_PIONEER:
                return 10000;

            case BTLE:
            case GPS:
            case SIM:
            case INTERNAL:
                return 0;

            default:
                Log2.reportAssertion(transport);
                return Integer.MAX_VALUE;
        }
    }

    public boolean isAntEnabled() {
        return isNetworkTypeEnabled(Transport.ANT);
    }

    public boolean isDiscoveryActive() {
        return HardwareConnectorManager.getInstance().isDiscovering();
    }

    public boolean isNetworkTypeDiscovering(@NonNull Transport transport) {
        return HardwareConnectorManager.getInstance().isNetworkTypeDiscovering(transport);
    }

    public boolean isClientRegistered(DelayProvider client) {
        synchronized (discoveryState) {
            return discoveryState.discoveredClients.containsKey(client);
        }
    }

    public boolean isNetworkTypeEnabled(@NonNull Transport transport) {
        // The checks run in order. Any ANT transport is off when feature 17 is enabled or when the
        // base ANT hardware is not ready, even for the Pioneer and Shimano variants. Shimano also
        // needs feature 19, and only after that is the saved preference read.
        boolean isAnyAnt = transport.isAnyAnt();

        // Check associated features enabled
        if (isAnyAnt) {
            if (DeviceFeatures.isFeatureEnabled(17)) {
                return false;
            } else if (!HardwareConnectorManager.getInstance().getHardwareState(Transport.ANT).isReady()) {
                return false;
            }
        }

        if (transport.isAntShimano() && !DeviceFeatures.isFeatureEnabled(19)) {
            return false;
        }

        boolean isBtle = transport.isBtle();

        // Example: with no saved value, BTLE returns true and SIM returns false. The key is
        // "enabled-" followed by the transport code.
        if (isAnyAnt || isBtle) {
            // ANT and BTLE are enabled by default
            return prefs.getBoolean("enabled-" + transport.getCode(), true);
        } else {
            // other network types are disabled by default
            return prefs.getBoolean("enabled-" + transport.getCode(), false);
        }
    }

    public void setNetworkTypeEnabled(@NonNull Transport transport, boolean enabled) {
        // A refresh is triggered only when putBoolean2 returns true.
        if (prefs.putBoolean2("enabled-" + transport.getCode(), enabled)) {
            LOG.error("setNetworkTypeEnabled", transport, enabled);
            refreshTargetState();
        }
    }

    /**
     * This only affects later refreshes through getStartDelay; transports that have already
     * started keep running.
     */
    public void setStartDelayEnabled(boolean enabled) {
        Log2.verbose(TAG, "setNetworkTypeStartDelayEnabled", enabled);
        synchronized (discoveryState) {
            discoveryState.startDelayEnabled = enabled;
        }
    }

    /**
     * Registering the same client again only renews its timestamp, which restarts its expiry
     * window. Removing DELAYED_STOP means any new client cancels a pending delayed stop.
     */
    public void startDiscovery(@NonNull DelayProvider client) {
        synchronized (discoveryState) {
            LOG.info("startDiscovery", client, "registered");
            discoveryState.discoveredClients.put(client, TimePeriod.upTimeMs());
            discoveryState.discoveredClients.remove(DELAYED_STOP); // cancel any pending delay stop
            refreshTargetState();
        }
    }

    public void stopDiscovery(@NonNull DelayProvider client) {
        // The delay is read once before locking. When the last client leaves and the delay is
        // positive, DELAYED_STOP keeps the map non-empty, so discovery continues until it expires;
        // otherwise the refresh stops every transport at once. Unknown clients change nothing and
        // trigger no refresh.
        final int theDelayStopSeconds = delayStopSeconds;

        synchronized (discoveryState) {
            if (discoveryState.discoveredClients.remove(client) != null) {
                LOG.info("stopDiscovery", client);
                if (discoveryState.discoveredClients.isEmpty() && theDelayStopSeconds > 0) {
                    LOG.info("stopDiscovery adding DELAYED_STOP");
                    discoveryState.discoveredClients.put(DELAYED_STOP, TimePeriod.upTimeMs());
                }
                refreshTargetState();
            } else {
                LOG.info("stopDiscovery", client, "unknown client");
            }
        }
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }
}
