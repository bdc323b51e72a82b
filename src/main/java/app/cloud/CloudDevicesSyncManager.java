/*
 * Keeps an in-memory table of cloud device records for paired sensors and their remote sensor
 * entries, and uploads the ones that changed. Before each sync, onPreSync walks the paired sensors
 * through updateLocalSensor and updateRemoteSensor, which create or refresh one CloudDevice per
 * DeviceKey and tag changed records with DIRTY_KEY. performSync then copies and clears the dirty
 * records under the devices lock and uploads them outside it. On success it applies the server's
 * reply through handleRegistrationResponse; on failure it re-tags the records so a later sync
 * retries them. A device info listener, attached in onStart3 and detached in onStop, requests a
 * sync whenever a sensor's device info changes.
 */
package app.cloud;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.AnyThread;
import androidx.annotation.CallSuper;
import androidx.annotation.WorkerThread;

import app.config2.StdCfgManager;
import app.device.api.DeviceInformation.InfoType;
import app.env.ThreadChecker;
import app.http.NetResult;
import app.log.Log2;
import app.sensor.processor.DeviceInfoProcessor;
import app.sensor.processor.RemoteSensor;
import app.sensor.std.SensorQuery;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorManager;
import app.units.TimePeriod;

import com.ralrevio.crux.codecs.clm.CruxClmTypeList;
import com.ralrevio.crux.data_types.CruxAppProfileType;
import com.ralrevio.crux.sensor.CruxWahooProductTypeDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudDevicesSyncManager extends CloudSyncManager {

    @NonNull
    private static final String TAG = "StdCloudDevicesSyncManager";

    /**
     * Marker kept inside each CloudDevice's own JSON to flag it for upload; performSync removes it
     * when it takes its snapshot and puts it back if the upload fails.
     */
    @NonNull
    private static final String DIRTY_KEY = "#dirty#";

    /**
     * Every access to the map inside this object happens within synchronized (devices), so this
     * instance is the lock for the whole table.
     */
    @NonNull
    private final DeviceMap devices = new DeviceMap();

    @NonNull
    private static final SensorQuery SENSOR_FILTER = new SensorQuery().requirePaired();

    @NonNull
    private final DeviceInfoProcessor.DeviceInfoReceiver deviceInfoListener = new DeviceInfoProcessor.DeviceInfoReceiver() {
        @Override
        protected void onChanged(int sensorId) {
            Log2.verbose(CloudDevicesSyncManager.this.getLogTag(), "<< StdDeviceInfoProcessor onDeviceInfoChanged");
            // A change in a sensor's device info can alter its cloud record, so a full sync is
            // requested; the sensor id only goes into the reason text.
            CloudDevicesSyncManager.this.requestSync("onDeviceInfoChanged " + sensorId);
        }
    };

    public CloudDevicesSyncManager(@NonNull Context context) {
        super(context, TAG);
    }

    /**
     * Matches each element of the server reply to a known CloudDevice by serial number, then
     * writes the returned cloud id and settings to the config manager. The whole pass runs under
     * the devices lock, so the map can't change during the search.
     */
    @AnyThread
    private void handleRegistrationResponse(@NonNull JSONArray jsonArray) {
        final StdCfgManager cfgManager = StdCfgManager.getInstance();
        final StdSensorManager stdSensorManager = StdSensorManager.getInstance();

        synchronized (devices) {

            final int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                // These defaults apply if parsing fails partway; fields read before the exception
                // keep their parsed values, so a bad clm_types entry still leaves id and serial
                // set and clmTypes partly filled.
                int cloudId = -1;
                String serialNumber = "";
                int appProfile = 0;
                int logLevel = 5;
                String release_channel = "";
                List<Integer> clmTypes = new ArrayList<>();
                try {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    cloudId = obj.optInt("id", -1);
                    serialNumber = obj.optString("serial_number", "");
                    appProfile = obj.optInt("profile", 0);
                    logLevel = obj.optInt("log_level", 5);
                    release_channel = obj.optString("release_channel", "");

                    final JSONArray clmArray = obj.optJSONArray("clm_types");
                    if (clmArray != null) {
                        final int clmLength = clmArray.length();
                        for (int ii = 0; ii < clmLength; ii++) {
                            clmTypes.add(clmArray.getInt(ii));
                        }
                    }
                } catch (Exception e) {
                    Log2.error(getLogTag(), "onCloudDeviceRegistrationRsp Exception", e);
                    e.printStackTrace();
                }

                // Linear search over every record; the first record whose stored serial_number
                // equals the reply's serial wins.
                DeviceKey matchKey = null;
                for (DeviceKey key : devices.sensors.keySet()) {
                    final CloudDevice cloudDevice = devices.sensors.get(key);
                    final String cloudSerialNumber = cloudDevice.optStringOr("serial_number", "");
                    if (cloudSerialNumber.equals(serialNumber)) {
                        matchKey = key;
                        break;
                    }
                }

                // A reply for a serial with no record is logged and skipped, and the loop goes on
                // to the next element.
                if (matchKey == null) {
                    Log2.error(getLogTag(), "onCloudDeviceRegistrationRsp unexpected serialNumber", serialNumber);
                    continue;
                }

                StdSensor stdSensor = stdSensorManager.getSensorById(matchKey.deviceId);

                // The key's second field is non-null only for remote entries, where it holds the
                // remote-only sensor id used to find the entry on its host sensor.
                if (matchKey.productType != null) {
                    // remote sensor 
                    if (stdSensor != null) {
                        final RemoteSensor remoteSensor = stdSensor.getSensorEntry(matchKey.productType);
                        if (remoteSensor != null) {
                            // Remote entries receive only a cloud id; CLM types and app settings
                            // are written for local sensors alone.
                            cfgManager.setCloudDeviceIdForSensor(null, remoteSensor.getSensorId(), cloudId);
                        }
                    }
                } else {
                    // local sensor  
                    cfgManager.setSensorEnabledClmTypes(null, matchKey.deviceId, clmTypes);
                    cfgManager.setCloudDeviceId(null, matchKey.deviceId, cloudId);

                    if (stdSensor != null) {
                        // Profile, log level, release channel and app CLM types are stored under
                        // the sensor's subtitle, so they are skipped when it has none, while the
                        // cloud id and sensor CLM types above are stored by sensor id regardless.
                        final String sensorSubId = stdSensor.getSubtitle();
                        if (sensorSubId != null) {
                            Log2.verboseDetails(getLogTag(), "onCloudDeviceRegistrationRsp updating",
                                    stdSensor, "appProfile=" + CruxAppProfileType.toString(appProfile),
                                    "logLevel=" + logLevel, "releaseChannel=" + release_channel);

                            cfgManager.setAppProfile(sensorSubId, appProfile);
                            cfgManager.setLogLevel(sensorSubId, logLevel);
                            cfgManager.setReleaseChannel(sensorSubId, release_channel);
                            cfgManager.setAppEnabledClmTypes(sensorSubId, new CruxClmTypeList(clmTypes));
                        }
                    } else {
                        Log2.error(getLogTag(), "onCloudDeviceRegistrationRsp no stdSensor", matchKey.deviceId);
                    }
                }
            }
        }
    }

    /**
     * Refreshes the record for one paired sensor and then for each of its remote entries,
     * returning true if any became dirty. It returns false without touching the table unless the
     * sensor type maps to a product type, a cloud id is current, and both serial number and
     * firmware revision are known.
     */
    private boolean updateLocalSensor(@NonNull StdSensor stdSensor) {
        final Integer productType = CruxWahooProductTypeDevice.fromProductType(stdSensor.getSensorType());
        if (productType == null) {
            Log2.verboseValue(getLogTag(), "updateLocalSensor not Wahoo", stdSensor);
            return false;
        }

        final CloudId cloudId = CloudId.getCurrent();

        if (cloudId == null) {
            Log2.verboseValue(getLogTag(), "updateLocalSensor no cloudId", stdSensor);
            return false;
        }

        final String serialNumber = stdSensor.getDeviceInfo(InfoType.SERIAL_NUMBER);
        if (serialNumber == null) {
            Log2.verboseValue(getLogTag(), "updateLocalSensor no serial number", stdSensor);
            return false;
        }

        final String firmwareRevision = stdSensor.getDeviceInfo(InfoType.FIRMWARE_REVISION);
        if (firmwareRevision == null) {
            Log2.verboseValue(getLogTag(), "updateLocalSensor no firmware revision", stdSensor);
            return false;
        }

        final int sensorId = stdSensor.getSensorId();
        // A null second field keeps the local record distinct from its own remote entries, which
        // share the same sensor id.
        final DeviceKey key = new DeviceKey(sensorId, null);

        CloudDevice device;
        synchronized (devices) {
            // Get-or-create is atomic under the lock; a new record is bound to the current cloud
            // id and the mapped product type.
            device = devices.sensors.get(key);
            if (device == null) {
                device = new CloudDevice(cloudId, productType);
                devices.sensors.put(key, device);
            }
        }

        boolean dirty = false;
        // updateFromDeviceInfo reports whether the stored fields changed; only then is the record
        // flagged, so an unchanged sensor isn't re-uploaded on every sync.
        if (device.updateFromDeviceInfo(stdSensor)) {
            Log2.verboseValue(getLogTag(), "updateLocalSensor dirty", stdSensor);
            device.put(DIRTY_KEY, Boolean.TRUE);
            dirty = true;
        } else {
            Log2.verboseValue(getLogTag(), "updateLocalSensor nothing to do", stdSensor);
        }

        // The non-short-circuit |= calls updateRemoteSensor for every entry, even once dirty is
        // already true and even when the host record itself is unchanged.
        for (RemoteSensor remoteSensor : stdSensor.getSensorEntries(true)) {
            dirty |= updateRemoteSensor(cloudId, sensorId, remoteSensor);
        }
        return dirty;
    }

    /**
     * Same get-or-update pattern as updateLocalSensor, keyed by host sensor id plus remote-only
     * id. Entries with no remote-only id, no product type mapping, or an empty serial number or
     * firmware version are skipped and return false.
     */
    private boolean updateRemoteSensor(@NonNull CloudId cloudId, int sensorId, @NonNull RemoteSensor remoteSensor) {

        final Integer remoteSensorId = remoteSensor.getRemoteOnlySensorId();
        if (remoteSensorId == null) {
            Log2.verboseValue("StdCloudDevicesSyncManager", "updateRemoteSensor remote-remote sensors not supported", remoteSensor);
            return false;
        }

        final Integer productType = CruxWahooProductTypeDevice.fromProductType(remoteSensor.getProductType());
        if (productType == null) {
            Log2.verboseValue(getLogTag(), "updateRemoteSensor not Wahoo", remoteSensor);
            return false;
        }

        if (remoteSensor.getSerialNumber().isEmpty()) {
            Log2.verboseValue(getLogTag(), "updateRemoteSensor no serial number", remoteSensor);
            return false;
        }

        if (remoteSensor.getFirmwareVersion().isEmpty()) {
            Log2.verboseValue(getLogTag(), "updateRemoteSensor no firmware version", remoteSensor);
            return false;
        }

        final DeviceKey key = new DeviceKey(sensorId, remoteSensorId);

        CloudDevice device;
        synchronized (devices) {
            device = devices.sensors.get(key);
            if (device == null) {
                device = new CloudDevice(cloudId, productType);
                devices.sensors.put(key, device);
            }
        }

        boolean dirty = false;
        if (device.updateFrom(remoteSensor)) {
            Log2.verboseValue(getLogTag(), "updateRemoteSensor dirty", remoteSensor);
            device.put(DIRTY_KEY, Boolean.TRUE);
            dirty = true;
        } else {
            Log2.verboseValue(getLogTag(), "updateRemoteSensor nothing to do", remoteSensor);
        }

        return dirty;
    }

    @Override
    protected void onStart3() {
        super.onStart3();

        final Context context = getAppContext();
        deviceInfoListener.attach(context);
    }

    @Override
    protected void onStop() {
        super.onStop();

        deviceInfoListener.detach();
    }

    @Override
    protected @CallSuper boolean onPreSync(@NonNull String reason) {
        final Collection<StdSensor> pairedSensors = StdSensorManager.getInstance().getSensorsMatching(SENSOR_FILTER);
        Log2.verboseValues(getLogTag(), "onPreSync", pairedSensors.size(), "paired sensors");
        
        boolean dirty = false;
        for (StdSensor pairedSensor : pairedSensors) {
            dirty |= updateLocalSensor(pairedSensor);
        }
        return dirty;
    }

    @Override
    protected @WorkerThread Object performSync(@NonNull String reason) {
        ThreadChecker.assertNotOnMainThread();
        Log2.verboseValue(getLogTag(), "onSync", reason);
        final long nowMs = TimePeriod.upTimeMs();

        final CloudId cloudId = CloudId.getCurrent();

        if (cloudId == null) {
            Log2.warn(getLogTag(), "onSync no cloudId");
            return null;
        }

        // only take one snapshot but dont hold the lock whilst uploading
        final List<CloudDevice> devices2send = new ArrayList<>();
        
        // The flag is cleared while the lock is still held, so a change recorded after the
        // snapshot sets the flag again and is sent by the next sync.
        synchronized (devices) {
            final int devicesSize = devices.sensors.size();
            Log2.verboseValues(getLogTag(), "onSync checking", devicesSize, "devices");

            for (DeviceKey key : devices.sensors.keySet()) {
                final CloudDevice deviceObj = devices.sensors.get(key);
                if (deviceObj.getBooleanOr(DIRTY_KEY, false)) {
                    devices2send.add(deviceObj);
                    deviceObj.removeValue(DIRTY_KEY);
                }
            }
        }

        Log2.verboseValues(getLogTag(), "onSync sending", devices2send.size(), "devices");

        final NetResult netResult = CloudDevice.uploadDevices(cloudId, devices2send);

        final boolean ok = netResult.isSuccessful();
        Log2.verboseOrError(getLogTag(), ok, "onSync send", netResult);
        // On success the reply array feeds cloud ids and settings back into config; on failure
        // each snapshotted record is flagged again for retry.
        if (ok) {
            handleRegistrationResponse(netResult.getPayloadArray());
        } else {
            for (CloudDevice device : devices2send) {
                device.put(DIRTY_KEY, Boolean.TRUE);
            }
        }

        Log2.verboseValues(getLogTag(), "onSync took", TimePeriod.msSince(nowMs), "ms");
        return null;
    }

    @SuppressWarnings("WeakerAccess")
    private static class DeviceMap {

        @NonNull
        final Map<DeviceKey, CloudDevice> sensors = new HashMap<>();
    }

    @SuppressWarnings("WeakerAccess")
    private static class DeviceKey {

        final int deviceId;
        @Nullable
        final Integer productType;

        DeviceKey(int deviceId, @Nullable Integer productType) {
            this.deviceId = deviceId;
            this.productType = productType;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if ((obj == null) || (DeviceKey.class != obj.getClass())) {
                return false;
            }
            DeviceKey other = (DeviceKey) obj;
            if (deviceId != other.deviceId) {
                return false;
            }
            if (!Objects.equals(productType, other.productType)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Combines both fields, consistent with equals; for example deviceId 4 gives 124 with
            // a null second field and 131 with 7, since an Integer hashes to its value.
            int hash = 31 * deviceId;
            return hash + (productType != null ? productType.hashCode() : 0);
        }
    }

    // 
    // Log
    //

    @Override
    protected @NonNull String getLogTag() {
        return TAG;
    }
}
