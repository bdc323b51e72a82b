/*
 * Base type for the parameters that identify one sensor connection: its transport, its resolved
 * sensor type, its device name and the device types derived from that name. deserialize and
 * fromJson read the networkType key, and for internal sensors the sensorType key, to pick the
 * concrete subclass, whose JSON constructor chains to the one here. toJson writes those same three
 * keys back. RSSI readings live in static maps keyed by params equality, which compares only
 * class, transport and sensor type. Capabilities combine a subclass's fixed list with types
 * persisted by CapabilityStore.
 */
package app.sensor.model;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.Capability;

import app.log.Log2;
import app.log.PrefixLogger;

import app.units.TimePeriod;

import hardware.connector.DeviceConstants;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a connection to a Hardware.
 */
public abstract class ConnectionParams {

    @NonNull
    private static final String LOG_TAG = "ConnectionParams";

    @NonNull
    private static final PrefixLogger log = new PrefixLogger(LOG_TAG);

    //*********************************************************************************************
    // JSON keys
    //*********************************************************************************************

    @NonNull
    private static final String KEY_NETWORK_TYPE = "networkType";
    @NonNull
    private static final String KEY_SENSOR_TYPE = "sensorType";
    @NonNull
    private static final String KEY_DEVICE_NAME = "deviceName";

    //*********************************************************************************************
    // Deserialization
    //*********************************************************************************************

    @Nullable
    public static ConnectionParams deserialize(String serializedConnectionParams) {
        // Any parse error is logged and turned into null; errors from building the subclass are
        // already handled inside fromJson.
        try {
            JSONObject json = new JSONObject(serializedConnectionParams);
            return fromJson(json);

        } catch (JSONException e) {
            log.errorWithStackTrace("deserialize", e.getMessage());
        }
        return null;
    }

    /**
     * Returns null rather than throwing: unknown enum names, missing keys and subclass constructor
     * failures all land in the catch below.
     */
    @Nullable
    static ConnectionParams fromJson(@NonNull JSONObject json) {
        try {
            // The three ANT variants all map to AntConnectionParams; the subclass keeps the exact
            // transport from the JSON.
            DeviceConstants.Transport networkType = Enum.valueOf(DeviceConstants.Transport.class, json.getString(KEY_NETWORK_TYPE));
            switch (networkType) {
                case ANT:
                case ANT_SHIMANO:
                case ANT_PIONEER:
                    return new AntConnectionParams(json);
                case BTLE:
                    return new BtleConnectionParams(json);
                case GPS:
                    return new GpsConnectionParams(json);
                case SIM:
                    return new SimConnectionParams(json);
                case INTERNAL: {
                    // Only INTERNAL transport needs the sensor type to choose a class; a TEMP,
                    // BAROM or ACCEL sensor type selects the matching built-in sensor.
                    DeviceConstants.DeviceType sensorType = Enum.valueOf(DeviceConstants.DeviceType.class, json.getString(KEY_SENSOR_TYPE));
                    switch (sensorType) {
                        case TEMP:
                            return new TempConnectionParams(json);
                        case BAROM:
                            return new BarometerConnectionParams(json);
                        case ACCEL:
                            return new AccelConnectionParams(json);
                        default:
                            Log2.reportAssertion(sensorType);
                            return null;
                    }
                }
                default:
                    Log2.reportAssertion(networkType);
                    // throw null raises a NullPointerException, which the catch below logs before
                    // the method returns null.
                    throw null;
            }

        } catch (Exception e) {
            log.errorWithStackTrace("deserialize", e.getMessage());
        }
        return null;
    }

    //*********************************************************************************************
    // Resolving
    //*********************************************************************************************

    @NonNull
    protected static DeviceConstants.DeviceType resolveSensorType(@NonNull DeviceConstants.DeviceType sensorType, @Nullable DeviceType deviceType) {
        // A recognised deviceType overrides the passed sensorType. For example, WAHOO_MELNOMEX gives
        // FITNESS_EQUIP whatever sensorType was given. With no deviceType the input is kept.
        if (deviceType == null) return sensorType;
        switch (deviceType) {
            case WAHOO_RPM_SPEED:
                return DeviceConstants.DeviceType.BIKE_SPEED;
            case WAHOO_RPM:
                return DeviceConstants.DeviceType.BIKE_CADENCE;
            case WAHOO_MELNOMEX:
            case WAHOO_MELNOMEX_SNAP:
                return DeviceConstants.DeviceType.FITNESS_EQUIP;
            case TACX_NEO:
                return DeviceConstants.DeviceType.FITNESS_EQUIP;
            default:
                break;
        }
        return sensorType;
    }

    //*********************************************************************************************
    // rssiByParams
    //*********************************************************************************************

    public static final int NO_RSSI = 0;

    /**
     * Static, so all instances with equal keys share one entry. Because equals ignores the device
     * name, two params of the same class, transport and sensor type read and overwrite the same
     * RSSI.
     */
    @NonNull
    private static final ConcurrentHashMap<ConnectionParams, Integer> rssiByParams = new ConcurrentHashMap<>();

    /**
     * Holds the upTimeMs value from the last setRssi for each key; getRssiAge measures from it.
     */
    @NonNull
    private static final ConcurrentHashMap<ConnectionParams, Long> rssiTimes = new ConcurrentHashMap<>();

    //*********************************************************************************************
    // Instance Members
    //*********************************************************************************************

    @NonNull
    private final DeviceConstants.Transport networkType;
    @NonNull
    private final DeviceConstants.DeviceType sensorType;
    @NonNull
    private final String deviceName;
    @Nullable
    private final DeviceType deviceType;
    @NonNull
    private final DeviceType genericType;
    private boolean claimed;

    /**
     * A null name becomes "" with no device type. deviceType must be set before resolveSensorType
     * runs, because a known name can replace the sensor type; genericType is then taken from the
     * resolved value.
     */
    protected ConnectionParams(@NonNull DeviceConstants.Transport networkType, @NonNull DeviceConstants.DeviceType sensorType, @Nullable String deviceName) {
        this.networkType = networkType;
        if (deviceName != null) {
            this.deviceName = deviceName;
            this.deviceType = DeviceType.fromDeviceName(deviceName);
        } else {
            this.deviceName = "";
            this.deviceType = null;
        }
        this.sensorType = resolveSensorType(sensorType, this.deviceType);
        this.genericType = DeviceType.fromSensorType(this.sensorType);
    }

    //*********************************************************************************************
    // JSON
    //*********************************************************************************************

    @NonNull
    protected JSONObject toJson() throws JSONException {
        // Writes the already resolved sensor type, so a round trip through the JSON constructor
        // gives back the same resolved value without resolving again.
        JSONObject json = new JSONObject();
        json.put(KEY_NETWORK_TYPE, getNetworkType().name());
        json.put(KEY_SENSOR_TYPE, getSensorType().name());
        json.put(KEY_DEVICE_NAME, getDeviceName());
        return json;
    }

    /**
     * Unlike the other constructor, the sensor type from JSON is used as stored and is not passed
     * through resolveSensorType. Any failure, including a bad enum name, is rethrown as a
     * JSONException so that fromJson handles every case the same way.
     */
    @SuppressWarnings("WeakerAccess")
    protected ConnectionParams(@NonNull JSONObject json) throws JSONException {
        try {
            networkType = Enum.valueOf(DeviceConstants.Transport.class, json.getString(KEY_NETWORK_TYPE));
            sensorType = Enum.valueOf(DeviceConstants.DeviceType.class, json.getString(KEY_SENSOR_TYPE));
            genericType = DeviceType.fromSensorType(sensorType);
            deviceName = json.getString(KEY_DEVICE_NAME);
            deviceType = DeviceType.fromDeviceName(deviceName);
        } catch (Exception e) {
            log.error("construct", e);
            e.printStackTrace();
            throw new JSONException(e.getMessage());
        }
    }

    @NonNull
    protected abstract Collection<Capability.CapabilityType> getSupportedCapabilities();

    @NonNull
    public Collection<Capability.CapabilityType> getCapabilities(@NonNull Context context) {
        // Copying keeps the subclass's collection unchanged while CapabilityStore adds persisted
        // types to the copy.
        Set<Capability.CapabilityType> set = new HashSet<>(getSupportedCapabilities());

        CapabilityStore.populateCapabilities(context, this, set);

        return set;
    }

    public abstract int getDeviceNumber();

    @Nullable
    protected final DeviceType getDeviceType() {
        return deviceType;
    }

    @NonNull
    @Override
    public String toString() {
        return getDeviceName() + " " + sensorType;
    }

    @Nullable
    public final String serialize() {
        try {
            JSONObject json = toJson();
            String ret = json.toString();
            log.info("serialize", ret);
            return ret;

        } catch (JSONException e) {
            log.errorWithStackTrace("serialize", e.getMessage());
        }

        return null;
    }

    @NonNull
    public final DeviceConstants.DeviceType getSensorType() { // resolved sensorType from deviceName && sensorType
        return sensorType;
    }

    @NonNull
    public final DeviceConstants.Transport getNetworkType() {
        return networkType;
    }

    @NonNull
    public final String getDeviceName() {
        return deviceName;
    }

    @NonNull
    public abstract String getId();

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal params hash alike; the device name and id
        // play no part.
        final int prime = 31;
        int result = 1;
        result = prime * result + networkType.hashCode();
        result = prime * result + sensorType.hashCode();
        return result;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Exact class match: params of different subclasses are never equal, even with the same
        // transport and sensor type.
        if (getClass() != obj.getClass()) return false;
        ConnectionParams other = (ConnectionParams) obj;
        if (networkType != other.networkType) return false;
        if (sensorType != other.sensorType) return false;
        return true;
    }

    public final boolean hasCapability(@NonNull Context context, @NonNull Capability.CapabilityType capabilityType) {
        return getCapabilities(context).contains(capabilityType);
    }

    public final int getRssi() {
        // With no reading stored, NO_RSSI (0) is returned, so callers cannot tell a missing
        // reading from a stored 0.
        Integer rssi = rssiByParams.get(this);
        if (rssi != null) {
            return rssi;
        } else {
            return NO_RSSI;
        }
    }

    public final long getRssiAge() {
        Long rssiAt = rssiTimes.get(this);
        // Long.MAX_VALUE for a params that has never been given a reading, so it counts as older
        // than any real age.
        return (rssiAt == null) ? Long.MAX_VALUE : TimePeriod.msSince(rssiAt);
    }

    public final boolean setRssi(int rssi) {
        log.verbose("setRssi", rssi);
        // The change check reads the old value before it is overwritten. The timestamp is
        // refreshed even when the value is unchanged, which keeps getRssiAge small for steady
        // readings.
        boolean changed = getRssi() != rssi;
        rssiByParams.put(this, rssi);
        rssiTimes.put(this, TimePeriod.upTimeMs());
        return changed;
    }

    @NonNull
    public abstract DeviceType getDeviceKind();

    @NonNull
    public DeviceType getGenericType() {
        return genericType;
    }

    public boolean isClaimed() {
        return claimed;
    }

    public boolean tryClaim() {
        // Returns true only on the first call for an instance; every later call returns false and
        // the flag stays set.
        boolean clamied = !this.claimed;
        this.claimed = true;
        return clamied;
    }

}
