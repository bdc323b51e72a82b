/*
 * Models a sensor reached through a proxy device as a node in a tree of child sensors, holding the
 * latest status reported for it. All mutable data sits in one SensorState object, and each access
 * locks on it. Searches and collection walk the children recursively, taking each child's lock
 * while still holding the parent's. Status updates replace the stored status and, when the
 * firmware version changes, discard any earlier firmware check so checkFirmwareUpgrade can run
 * again. An upgrade found by that check goes out as a broadcast, which RemoteSensorReceiver
 * decodes and passes to subclasses.
 */
package app.sensor.processor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ralrevio.crux.codecs.bolt.CruxBoltSensorId;
import com.ralrevio.crux.codecs.bolt.CruxBoltSensorStatus;
import com.ralrevio.crux.codecs.bolt.CruxBoltWftnpStatus;

import app.ble.queue.adapter.WriteRequest;
import app.ble.queue.adapter.BluetoothAdapterFactory;
import app.bolt.transfer.BoltSensorManager;
import app.config2.StdCfgManager;
import app.firmware.FirmwareChecker;
import app.firmware.FirmwareVersion;
import app.http.NetworkUtils;
import app.log.Log2;
import app.log.LogFormat;
import app.resources.SensorResources;
import app.sensor.model.AntConnectionParams;
import app.sensor.model.BtleConnectionParams;
import app.sensor.model.ConnectionParams;
import app.sensor.model.DeviceType;
import app.sensor.std.StdSensor;
import app.units.TimePeriod;
import app.util2.LocaleUtils;
import app.util2.SafeList;
import app.util2.TypeConverter;
import broadcast.BroadcastSender;
import hardware.connector.DeviceConstants;
import hardware.connector.DeviceStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class RemoteSensor {

    /**
     * Per-instance log tag that adds the device name and proxy id, e.g. deviceName "hub" and
     * proxySensorId 3 give "StdRemoteSensor-hub-3"; a null name appears as "null".
     */
    @androidx.annotation.NonNull
    private final String tag;
    private static final String TAG = "StdRemoteSensor";

    @androidx.annotation.Nullable
    private final String deviceName;
    /**
     * Id of the proxy sensor, sent with every firmware-upgrade broadcast from this sensor.
     */
    private final int proxySensorId;
    /**
     * Product type fixed at construction and used by getDisplayName to choose short labels; it is
     * separate from the product type inside the status, which getProductType returns and which can
     * change with each status update.
     */
    @androidx.annotation.NonNull
    private final DeviceType productType;

    /**
     * The sensor current state.
     */
    private static class SensorState {
        @androidx.annotation.NonNull CruxBoltSensorStatus status;
        /**
         * Up-time in ms from the first markSeen after the last status update; null means the
         * current status has not been seen since updateStatus reset it.
         */
        @androidx.annotation.Nullable Long lastSeen = null;
        /**
         * Child sensors in insertion order; addChild refuses to add one twice.
         */
        @androidx.annotation.NonNull @SuppressLint("UseSparseArrays")
        final SafeList<RemoteSensor> remoteSensors = new SafeList<>();
        /**
         * Non-null once a firmware check has been started for the current firmware version;
         * checkFirmwareUpgrade treats it as the already-checked flag.
         */
        @androidx.annotation.Nullable FirmwareChecker firmwareUpdater;
        /**
         * Three states for the check result: null while unknown, false when up to date, true when
         * an upgrade is available.
         */
        @androidx.annotation.Nullable Boolean firmwareUpdateRequired;

        SensorState(@androidx.annotation.NonNull CruxBoltSensorStatus status) {
            this.status = status;
        }
    }

    /**
     * Holds all mutable data and is the lock that every accessor below synchronizes on.
     */
    @androidx.annotation.NonNull
    private final SensorState state;

    RemoteSensor(@androidx.annotation.Nullable String deviceName, int proxySensorId, @androidx.annotation.NonNull DeviceType productType, @androidx.annotation.NonNull CruxBoltSensorStatus status) {
        this.deviceName = deviceName;
        this.proxySensorId = proxySensorId;
        this.productType = productType;
        this.state = new SensorState(status);
        this.tag = TAG + "-" + deviceName + "-" + proxySensorId;
    }

    // =============================================================================================
    // Handle firmware upgrade request/response
    // =============================================================================================

    public static class RemoteSensorReceiver extends BroadcastSender {

        private static final String TAG_PREFIX = "StdRemoteSensor.";

        private static final String FIRMWARE_UPGRADE_ACTION = TAG_PREFIX + "FIRMWARE_UPGRADE_REQUIRED";

        /**
         * Packs the proxy id and the remote sensor id into the intent under the same extra keys
         * that onIntentReceived reads back.
         */
        private static void sendFirmwareUpgradeRequired(@androidx.annotation.NonNull Context context, int proxySensorId, @androidx.annotation.NonNull CruxBoltSensorId remoteSensorId) {
            Intent intent = new Intent(FIRMWARE_UPGRADE_ACTION);
            intent.putExtra("proxySensorId", proxySensorId);
            remoteSensorId.populateIntent(intent, "remoteSensorId");
            sendIntent(context, intent);
        }

        /**
         * A remote sensor requires a firmware upgrade.
         *
         * @param proxySensorId   the proxy sensor id
         * @param remoteSensorId  the sensor that requires the upgrade
         */
        protected void onFirmwareUpgradeRequired(int proxySensorId, @androidx.annotation.NonNull CruxBoltSensorId remoteSensorId) {}

        @Override
        protected final void onIntentReceived(@androidx.annotation.NonNull String action, @androidx.annotation.NonNull Intent intent) {
            // A missing extra yields the default -1, so any negative id is treated as absent and
            // the intent is dropped.
            int proxySensorId = intent.getIntExtra("proxySensorId", -1);
            if (proxySensorId < 0) {
                Log2.error(TAG, "onReceive no proxySensorId");
                return;
            }

            switch (action) {
                case FIRMWARE_UPGRADE_ACTION:
                    // The remote id must decode from the "remoteSensorId" extras; if it does not,
                    // nothing is delivered.
                    CruxBoltSensorId remoteSensorId = CruxBoltSensorId.fromIntent(intent, "remoteSensorId");

                    if (remoteSensorId == null) {
                        Log2.error(TAG, "onReceive no remoteSensorId in intent for proxySensorId=" + proxySensorId);
                        return;
                    }

                    // Subclasses receive the event through this hook, since onIntentReceived
                    // itself is final.
                    onFirmwareUpgradeRequired(proxySensorId, remoteSensorId);
                    break;
            }

        }

        @Override
        protected final void configureFilter(@androidx.annotation.NonNull IntentFilter filter) {
            // Only the firmware-upgrade action is registered, matching the single case handled in
            // onIntentReceived.
            filter.addAction(FIRMWARE_UPGRADE_ACTION);
        }
    }

    // =============================================================================================
    // Static helpers
    // =============================================================================================

    private static String getMiniProductTypeName(@androidx.annotation.NonNull Context context, @androidx.annotation.NonNull DeviceType productType) {
        // TICKR,TICKR RUN,TICKR X,POWER,HEARTRATE,CADENCE,SPEED,SPEED & CADENCE, BlueSC

        switch (productType) {
            // Known product types map directly to fixed short labels; any other type falls through
            // to the warning and the category lookup below.
            case WAHOO_TICKR:
                return "TICKR";
            case WAHOO_TICKR_X:
                return "TICKR X";
            case WAHOO_TICKR_RUN:
                return "TICKR RUN";
            case WAHOO_BLUESC:
                return "BlueSC";
            case WAHOO_BLUEHR:
                return "HEARTRATE";
            case WAHOO_RPM:
                return "CADENCE";
            case WAHOO_RPM_SPEED:
                return "SPEED";
        }

        Log2.warn(TAG, "getMiniProductTypeName unexpected productType " + productType);

        // Fallback by sensor category, e.g. an unlisted bike power product is shown as "POWER";
        // categories not listed end in the localized product name.
        DeviceConstants.DeviceType sensorType = productType.getSensorType();

        switch (sensorType) {
            case BIKE_POWER:
                return "POWER";
            case BIKE_SPEED_CADENCE:
                return "SPEED & CADENCE";
            case BIKE_SPEED:
                return "SPEED";
            case BIKE_CADENCE:
                return "CADENCE";
            case HEARTRATE:
                return "HEARTRATE";
        }

        return SensorResources.getProductName(context, productType);
    }

    @androidx.annotation.NonNull
    public static BtleConnectionParams createFromBle(@androidx.annotation.NonNull BoltSensorManager.BtSensor btSensor, @androidx.annotation.NonNull DeviceConstants.DeviceType deviceType) {
        // Uppercased with a fixed fallback locale so the address does not change with the device's
        // language setting.
        String btAddress = btSensor.getBtAddress().toUpperCase(LocaleUtils.FALLBACK_LOCALE);
        WriteRequest device = BluetoothAdapterFactory.getAdapter().getRemoteDevice(btAddress);
        return new BtleConnectionParams(btSensor.getAdvertisingName(), device, deviceType);
    }

    /**
     * @return true if any one of devices matches the sensor
     */
    public static boolean matchesAny(@androidx.annotation.NonNull Collection<RemoteSensor> devices, @androidx.annotation.NonNull StdSensor sensor) {
        // Stops at the first RemoteSensor whose matchesDevice accepts the sensor; an empty
        // collection gives false.
        for (RemoteSensor device : devices) {
            if (device.matchesDevice(sensor)) {
                return true;
            }
        }

        return false;
    }

    // =============================================================================================
    // Getters / Setters
    // =============================================================================================

    /**
     * The result of the firmware upgrade.
     */
    public int getLastFwuResult() {
        synchronized (state) {
            return state.status.getLastFwuResult();
        }
    }

    /**
     * The sensor product type.
     */
    @androidx.annotation.NonNull
    public DeviceType getProductType() {
        synchronized (state) {
            return state.status.getProductType();
        }
    }

    @androidx.annotation.Nullable
    public String getUpgradeName() {
        synchronized (state) {
            // Null until checkFirmwareUpgrade has created a checker for the current firmware.
            return state.firmwareUpdater == null ? null : state.firmwareUpdater.getCurrentVersionName();
        }
    }

    // =============================================================================================

    @androidx.annotation.Nullable
    public Integer getRemoteOnlySensorId() {
        synchronized (state) {
            return state.status.getRemoteOnlySensorId();
        }
    }

    @androidx.annotation.NonNull
    public CruxBoltSensorId getSensorId() {
        synchronized (state) {
            return state.status.getSensorId();
        }
    }

    public int getRssi() {
        synchronized (state) {
            return state.status.getRssi();
        }
    }

    @androidx.annotation.NonNull
    public String getSerialNumber() {
        synchronized (state) {
            return state.status.getSerialNumber();
        }
    }

    @androidx.annotation.Nullable
    public CruxBoltWftnpStatus getWftnpStatus() {
        synchronized (state) {
            return state.status.getWftnpStatus();
        }
    }

    public boolean isAvailable() {
        synchronized (state) {
            return state.status.isAvailable();
        }
    }

    public boolean isBatteryCharging() {
        synchronized (state) {
            return state.status.isBatteryCharging();
        }
    }

    public boolean isRecentlyUpdated() {
        synchronized (state) {
            // A null lastSeen, meaning not seen since the last status update, gives false.
            if (state.lastSeen == null) {
                return false;
            } else {
                // Otherwise the result is what hasElapsed reports for 10000 ms since the stored
                // up-time.
                return TimePeriod.hasElapsed(state.lastSeen, 10000L);
            }
        }
    }

    public boolean isFirmwareUpdateRequired() {
        synchronized (state) {
            // Both an unknown result (null) and false give false, so callers cannot tell a pending
            // check from an up-to-date sensor here.
            return state.firmwareUpdateRequired != null && state.firmwareUpdateRequired;
        }
    }

    public boolean isPaired() {
        synchronized (state) {
            return state.status.isPaired();
        }
    }

    // =============================================================================================
    // Helpers
    // =============================================================================================

    /**
     * @return true if the internal sensor id matches the status
     */
    public boolean matchesStatus(@androidx.annotation.NonNull CruxBoltSensorStatus status) {
        // Compares the primary sensor ids first. Only if they differ does it look for a shared ANT
        // id (same type and device number) or a Bluetooth LE id (address and advertised name,
        // case-insensitive) between the two statuses.
        if (getSensorId().equals(status.getSensorId())) {
            return true;
        }

        // Every pair of ANT ids from the other status and this one is tried, so a single common id
        // is enough for a match.
        for (BoltSensorManager.AntSensor antSensorB : status.getBANTSensorIds()) {
            for (BoltSensorManager.AntSensor antSensor : getAntSensorIds()) {
                if (antSensorB.getAntSensorType() == antSensor.getAntSensorType() &&
                        antSensorB.getDeviceNumber() == antSensor.getDeviceNumber()) {
                    Log2.verbose(tag, "matches " + antSensorB + " " + antSensor);
                    return true;
                }
            }
        }

        for (BoltSensorManager.BtSensor btSensorB : status.getBBTLESensorIds()) {
            for (BoltSensorManager.BtSensor btSensor : getBtleSensorIds()) {
                if (btSensorB.getBtAddress().equalsIgnoreCase(btSensor.getBtAddress()) &&
                        btSensorB.getAdvertisingName().equalsIgnoreCase(btSensor.getAdvertisingName())) {
                    Log2.verbose(tag, "matches " + btSensorB + " " + btSensor);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * @return true if the device represents the sensor
     */
    public boolean matchesDevice(@androidx.annotation.NonNull StdSensor sensor) {
        // Walks every connection parameter of the sensor. ANT params match by type and device
        // number, and Bluetooth LE params match by address and device name compared
        // case-insensitively; other param kinds never match.
        for (ConnectionParams connectionParams : sensor.getDeviceParams().getParams()) {
            if (connectionParams instanceof AntConnectionParams) {
                AntConnectionParams antConnectionParams = (AntConnectionParams) connectionParams;
                for (BoltSensorManager.AntSensor antSensor : getAntSensorIds()) {
                    if (antConnectionParams.getAntSensorType() == antSensor.getAntSensorType() && antConnectionParams.getDeviceNumber() == antSensor.getDeviceNumber()) {
                        Log2.verbose(tag, "matches " + antConnectionParams + " " + antSensor);
                        return true;
                    }
                }
            } else if (connectionParams instanceof BtleConnectionParams) {
                BtleConnectionParams btleConnectionParams = (BtleConnectionParams) connectionParams;
                for (BoltSensorManager.BtSensor btSensor : getBtleSensorIds()) {
                    if (btleConnectionParams.getDevice().getBtAddress().equalsIgnoreCase(btSensor.getBtAddress()) &&
                            btleConnectionParams.getDeviceName().equalsIgnoreCase(btSensor.getAdvertisingName())) {
                        Log2.verbose(tag, "matches " + btleConnectionParams + " " + btSensor);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Add all children (recursive).
     */
    public void collectChildren(@androidx.annotation.NonNull List<RemoteSensor> children, boolean onlyConnected) {
        // Depth-first, with each parent added before its descendants. With onlyConnected, an
        // unpaired child is skipped together with its whole subtree. If B is paired with unpaired
        // child C, and D is unpaired with paired child E, the result is [B]; without the flag it
        // is [B, C, D, E].
        synchronized (state) {
            for (RemoteSensor child : state.remoteSensors) {
                if (!onlyConnected) {
                    children.add(child);
                    child.collectChildren(children, false);
                } else if (child.isPaired()) {
                    children.add(child);
                    child.collectChildren(children, true);
                }
            }
        }
    }

    /**
     * Store the current up-time if not already set.
     */
    public void markSeen() {
        synchronized (state) {
            // Only the first call after a status update records the time; later calls keep it.
            if (state.lastSeen == null) {
                state.lastSeen = TimePeriod.upTimeMs();
            }
        }
    }

    /**
     * Update the sensor status.
     *
     * @return true if the sensor had been seen or its sensor id changed, otherwise false.
     */
    boolean updateStatus(@androidx.annotation.NonNull CruxBoltSensorStatus status) {
        synchronized (state) {
            // Computed before the state is replaced: true if the old status had been seen since
            // the previous update, or if the new status carries a different sensor id.
            boolean notify = state.lastSeen != null || !state.status.getSensorId().equals(status.getSensorId());

            // A changed firmware version clears the checker and its result, so the next
            // checkFirmwareUpgrade checks again.
            if (!state.status.getFirmwareVersion().equals(status.getFirmwareVersion())) {
                // FWU - reset fw checker for new firmware
                state.firmwareUpdater = null;
                state.firmwareUpdateRequired = null;
            }

            state.status = status;
            state.lastSeen = null; // mark as needing to be refreshed
            return notify;
        }
    }

    /**
     * Add a remote sensor to the children of this sensor.
     */
    public void addChild(@androidx.annotation.NonNull RemoteSensor device) {
        synchronized (state) {
            // Adding the same sensor twice is logged and ignored, so each child is kept only once.
            if (state.remoteSensors.contains(device)) {
                Log2.error(TAG, "addRemoteSensor unexpected exists", device);
                return;
            }

            state.remoteSensors.add(device);
        }
    }

    /**
     * Check if the current firmware version requires an upgrade.
     * <p/>
     * If so a firmware upgrade required broadcast is sent.
     */
    public void checkFirmwareUpgrade(@androidx.annotation.NonNull Context context) {
        synchronized (state) {
            if (state.firmwareUpdater != null) {
                return; // already checked firmware
            }

            String fwVersionString = state.status.getFirmwareVersion();
            String hwVersionString = state.status.getHardwareVersion();

            // Both versions are needed; an empty one ends the call before any checker is stored,
            // so a later call can retry.
            if (fwVersionString.isEmpty() || hwVersionString.isEmpty()) {
                Log2.info(tag, "checkIfFirmwareUpgradeRequired not enough info fw=" + fwVersionString + " hw=" + hwVersionString);
                return;
            }

            // The hardware version must parse as an integer; a result of -1, whether parsed or
            // defaulted, is rejected.
            int hwVersion = TypeConverter.parseIntOrDefault(hwVersionString, -1);
            if (hwVersion == -1) {
                Log2.error(tag, "checkIfFirmwareUpgradeRequired non integer hardwareVersion=" + hwVersionString);
                return;
            }

            // Without a network the call returns before storing a checker, which leaves the check
            // for a later call.
            if (!NetworkUtils.isOnline(context)) {
                Log2.info(tag, "checkIfFirmwareUpgradeRequired no network");
                return;
            }

            Log2.info(tag, "checkIfFirmwareUpgradeRequired checking fw=" + fwVersionString + " hw=" + hwVersion);

            final DeviceType productType = state.status.getProductType();

            // The checker is stored before the check runs, so later calls return early even if the
            // check below fails; only a firmware change seen in updateStatus clears it.
            state.firmwareUpdater = new FirmwareChecker(context, productType) {
                @Override
                protected void onUpToDate() {
                    Log2.info(tag, "checkIfFirmwareUpgradeRequired onFirmwareUpToDate");
                    // The callbacks take the state lock themselves to record the result rather
                    // than relying on the caller's lock.
                    synchronized (RemoteSensor.this.state) {
                        RemoteSensor.this.state.firmwareUpdateRequired = false;
                    }
                }

                @Override
                protected void onUpgradeAvailable(String currentVersion, String latestVersion) {
                    synchronized (RemoteSensor.this.state) {
                        Log2.info(tag, "checkIfFirmwareUpgradeRequired onFirmwareUpdateRequired", currentVersion, latestVersion);
                        RemoteSensor.this.state.firmwareUpdateRequired = true;
                    }
                    // Sent after the lock block ends, carrying this sensor's proxy id and current
                    // sensor id to RemoteSensorReceiver.
                    RemoteSensorReceiver.sendFirmwareUpgradeRequired(context, proxySensorId, RemoteSensor.this.getSensorId());
                }
            };

            // The returned flag is only logged; the up-to-date or upgrade result is recorded by
            // the callbacks above.
            boolean success = state.firmwareUpdater.checkFromHardwareVersion(fwVersionString, hwVersion);
            Log2.info(tag, "checkIfFirmwareUpgradeRequired checkFirmwareUsingDeviceInfo " + LogFormat.okOrFailed(success));
        }
    }

    @androidx.annotation.Nullable
    public StdSensor findMatch(@androidx.annotation.NonNull Collection<StdSensor> stdSensors) {
        // Returns the first sensor in iteration order that matchesDevice accepts, or null.
        for (StdSensor stdSensor : stdSensors) {
            if (matchesDevice(stdSensor)) {
                return stdSensor;
            }
        }

        return null;
    }

    @androidx.annotation.Nullable
    public RemoteSensor findById(@androidx.annotation.NonNull CruxBoltSensorId id) {
        synchronized (state) {
            // Checks this node, then searches each child's subtree in order and returns the first
            // hit; the parent's lock stays held while each child takes its own lock.
            if (getSensorId().equals(id)) {
                return this;
            }

            Iterator<RemoteSensor> iterator = state.remoteSensors.iterator();
            while (iterator.hasNext()) {
                RemoteSensor match = iterator.next().findById(id);
                if (match != null) {
                    return match;
                }
            }

            return null;
        }
    }

    @androidx.annotation.Nullable
    public RemoteSensor findByStatus(@androidx.annotation.NonNull CruxBoltSensorStatus status) {
        synchronized (state) {
            // Same walk as findById, but it uses matchesStatus, so a node can match through a
            // shared ANT or Bluetooth LE id as well as through the sensor id.
            if (matchesStatus(status)) {
                return this;
            }

            Iterator<RemoteSensor> iterator = state.remoteSensors.iterator();
            while (iterator.hasNext()) {
                RemoteSensor match = iterator.next().findByStatus(status);
                if (match != null) {
                    return match;
                }
            }

            return null;
        }
    }

    @androidx.annotation.NonNull
    public List<RemoteSensor> getAllConnected() {
        List<RemoteSensor> devices = new ArrayList<>();
        // Collects only paired descendants reached through paired parents; this sensor itself is
        // not included.
        collectChildren(devices, true);
        return devices;
    }

    public int getDeviceNumber() {
        // An ANT device number takes priority; otherwise the number is parsed from the first
        // Bluetooth LE advertised name, and with neither kind of id the result is 1.
        BoltSensorManager.AntSensor first = getFirstAntSensor();
        if (first != null) {
            return first.getDeviceNumber();
        }

        BoltSensorManager.BtSensor btleSensorId = getFirstBtleSensor();
        if (btleSensorId != null) {
            return BtleConnectionParams.parseDeviceNumber(btleSensorId.getAdvertisingName(), getProductType());
        }

        return 1;
    }

    @androidx.annotation.Nullable
    public BoltSensorManager.AntSensor getFirstAntSensor() {
        synchronized (state) {
            List<BoltSensorManager.AntSensor> antSensorIds = state.status.getBANTSensorIds();
            // Null when the status lists no ANT ids.
            return antSensorIds.size() > 0 ? antSensorIds.get(0) : null;
        }
    }

    @androidx.annotation.NonNull
    public List<BoltSensorManager.AntSensor> getAntSensorIds() {
        return getStatus().getBANTSensorIds();
    }

    @androidx.annotation.Nullable
    public BoltSensorManager.BtSensor getFirstBtleSensor() {
        synchronized (state) {
            List<BoltSensorManager.BtSensor> btSensorIds = state.status.getBBTLESensorIds();
            return btSensorIds.size() > 0 ? btSensorIds.get(0) : null;
        }
    }

    @androidx.annotation.NonNull
    public List<BoltSensorManager.BtSensor> getBtleSensorIds() {
        return getStatus().getBBTLESensorIds();
    }

    @androidx.annotation.NonNull
    public CruxBoltSensorStatus getStatus() {
        synchronized (state) {
            return state.status;
        }
    }

    public int getBatteryPercent() {
        synchronized (state) {
            return state.status.getBatteryPercent();
        }
    }

    @androidx.annotation.NonNull
    public List<RemoteSensor> getChildren() {
        synchronized (state) {
            // Returns a copy, so callers can iterate or change it without holding the lock.
            return new ArrayList<>(state.remoteSensors);
        }
    }

    @androidx.annotation.NonNull
    public DeviceStatus.ConnectionState getConnectionState() {
        synchronized (state) {
            return state.status.getConnectionState();
        }
    }

    @Override
    @androidx.annotation.NonNull
    public String toString() {
        synchronized (state) {
            return "StdRemoteSensor [" + state.status + "]";
        }
    }

    @androidx.annotation.NonNull
    public String getDisplayName(@androidx.annotation.NonNull Context context) {
        if (deviceName != null) {
            // A configured display name is used only when this sensor has a device name and a
            // remote-only id, and the stored name is non-empty.
            Integer remoteSensorId = getRemoteOnlySensorId();
            if (remoteSensorId != null) {
                StdCfgManager cfgManager = StdCfgManager.getInstance();
                String displayName = cfgManager.getDisplayName(deviceName, remoteSensorId);
                if (!displayName.isEmpty()) {
                    return displayName;
                }
            }
        }

        // The constructor's product type decides whether short labels are used, while the label
        // itself comes from the status product type.
        if (productType == DeviceType.WAHOO_ELEMNT_MINI) {
            return getMiniProductTypeName(context, getProductType());
        }

        return SensorResources.getProductName(context, getProductType());
    }

    @androidx.annotation.Nullable
    public FirmwareChecker getFirmwareUpdater() {
        synchronized (state) {
            return state.firmwareUpdater;
        }
    }

    // =============================================================================================
    // FWU
    // =============================================================================================

    @androidx.annotation.NonNull
    public String getFirmwareVersion() {
        synchronized (state) {
            return state.status.getFirmwareVersion();
        }
    }

    @androidx.annotation.NonNull
    public List<FirmwareVersion> getUpdateSteps() {
        // Always returns a new list: empty if no checker exists yet, otherwise a copy of the
        // checker's versions taken under the lock.
        List<FirmwareVersion> updateSteps = new ArrayList<>();
        synchronized (state) {
            if (state.firmwareUpdater == null) {
                return updateSteps;
            }

            updateSteps.addAll(state.firmwareUpdater.getVersions());
        }
        return updateSteps;
    }

    public int getFwuState() {
        synchronized (state) {
            return state.status.getFwuState();
        }
    }

    @androidx.annotation.NonNull
    public String getHardwareVersion() {
        synchronized (state) {
            return state.status.getHardwareVersion();
        }
    }

}
