/*
 * Groups the connection params that belong to one physical device, under a string id used for
 * equality. merge adds params that share a device number with a member. getPreferredParams chooses
 * which members to connect with, steered by static preference flags set through the public
 * setters. The query methods combine members' transports, sensor types, device kinds, capabilities
 * and RSSI into values for the whole device. A set round-trips through JSON as its id plus an
 * array of each member's JSON.
 */
package app.sensor.model;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.Capability;

import app.log.Log2;
import app.log.PrefixLogger;

import hardware.connector.DeviceConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A set of ConnectionParams that belong to the same device.
 */
public class ConnectionParamsSet {

    @NonNull
    private static final String TAG = "ConnectionParamsSet";

    @NonNull
    private static final PrefixLogger log = new PrefixLogger(TAG);

    /**
     * Compared with an ANT member's transmission type in getDeviceType.
     */
    private static final int ANT_SPECIAL_ID = 165;

    //*********************************************************************************************
    // Preferences
    //*********************************************************************************************

    @NonNull
    private static final AtomicBoolean preferAntMelnomex = new AtomicBoolean(false);

    /**
     * Static flag shared by all sets; getPreferredParams reads it when it meets a BTLE Melnomex
     * member.
     */
    public static void setPreferAntMelnomex(boolean preferAntMelnomex) {
        ConnectionParamsSet.preferAntMelnomex.set(preferAntMelnomex);
    }

    public static void setPrioritizeBluetoothWahoo(boolean flag) {
        Log2.log(TAG, "setForcePrioritizeBluetoothWahoo", flag);
        ConnectionParamsSet.prioritizeBluetoothWahoo.set(flag);
    }

    @NonNull
    private static final AtomicBoolean preferAntTickrRun = new AtomicBoolean(false);

    /**
     * Static flag shared by all sets; getPreferredParams reads it when it meets a BTLE TICKR RUN
     * member.
     */
    public static void setPreferAntTickrRun(boolean preferAntTickrRun) {
        ConnectionParamsSet.preferAntTickrRun.set(preferAntTickrRun);
    }

    /**
     * If prioritizeBluetoothWahoo, BTLE params of legacy compatible Wahoo devices are preferred.
     */
    @NonNull
    private static final AtomicBoolean prioritizeBluetoothWahoo = new AtomicBoolean(false);

    //*********************************************************************************************
    // Resolving
    //*********************************************************************************************

    /**
     * @return AntConnectionParams if preferAnt and connectionParams represents a resolvable ANT+ Sensor.
     */
    @NonNull
    private static ConnectionParams resolveAntParams(@NonNull ConnectionParams uncompressedParams, boolean preferAnt) {
        // With preferAnt false the input is returned unchanged. With it true, a BTLE params is
        // swapped for its ANT equivalent only when asAntConnectionParams returns one; anything
        // else is returned as given.
        if (!preferAnt) return uncompressedParams;

        if (uncompressedParams instanceof BtleConnectionParams) {
            // Attempt to resolve the ANT+ equivalent
            BtleConnectionParams btleParams = (BtleConnectionParams) uncompressedParams;
            AntConnectionParams antParams = btleParams.asAntConnectionParams();
            if (antParams != null) {
                log.debug("resolveAntCp manufacturing", antParams, "from", btleParams);
                return antParams;
            }
        }

        return uncompressedParams;
    }

    //*********************************************************************************************
    // Deserialization
    //*********************************************************************************************

    @Nullable
    public static ConnectionParamsSet deserialize(@NonNull String serializedConnectionParams) {
        // Errors are printed and null is returned; one invalid member makes the whole set fail.
        log.debug("deserialize", serializedConnectionParams);

        try {
            JSONObject json = new JSONObject(serializedConnectionParams);
            return new ConnectionParamsSet(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    //*********************************************************************************************
    // Merging
    //*********************************************************************************************

    @NonNull
    private static List<ConnectionParams> singleParamList(@NonNull ConnectionParams uncompressedParams) {
        // An immutable one-element list, so callers cannot add to the returned preference.
        return Collections.singletonList(uncompressedParams);
    }

    /**
     * NOT_MERGED means the params were left out; ALREADY_MERGED means an equal params was already
     * a member.
     */
    public enum MergeResult {
        NEWLY_MERGED,
        NOT_MERGED,
        ALREADY_MERGED;

        public boolean isMerged() {
            return this == NEWLY_MERGED || this == ALREADY_MERGED;
        }

        public boolean isNewlyMerged() {
            return this == NEWLY_MERGED;
        }
    }

    /**
     * Membership follows ConnectionParams.equals, so the set holds at most one params per class,
     * transport and sensor type. Iteration works on a snapshot, so merge can add while other
     * threads iterate.
     */
    @NonNull
    private final CopyOnWriteArraySet<ConnectionParams> params = new CopyOnWriteArraySet<>();

    @NonNull
    private final String id;

    /**
     * Lets the set id differ from its first member's id; the other constructor takes the member's
     * own id.
     */
    public ConnectionParamsSet(@NonNull String id, @NonNull ConnectionParams connectionParams) {
        this.id = id;
        this.params.add(connectionParams);
    }

    public ConnectionParamsSet(@NonNull ConnectionParams connectionParams) {
        this.id = connectionParams.getId();
        this.params.add(connectionParams);
    }

    //*********************************************************************************************
    // JSON
    //*********************************************************************************************

    @SuppressWarnings("ConstantConditions")
    private ConnectionParamsSet(@NonNull JSONObject json) throws JSONException {
        // Each child goes through ConnectionParams.fromJson, and a null result aborts the whole
        // set with a JSONException instead of keeping a partial set.
        id = json.getString("id");

        JSONArray arr = json.getJSONArray("connectionParams");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject child = arr.getJSONObject(i);
            ConnectionParams cp = ConnectionParams.fromJson(child);
            if (cp == null) {
                throw new JSONException("Invalid ConnectionParams");
            } else {
                params.add(cp);
            }
        }
    }

    @Nullable
    public String toJsonString() {
        // Returns null after printing the error if any member fails to serialize.
        try {
            JSONObject json = toJson();
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @NonNull
    protected JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);

        JSONArray arr = new JSONArray();
        for (ConnectionParams cp : this.params) {
            arr.put(cp.toJson());
        }
        json.put("connectionParams", arr);

        return json;
    }

    //*********************************************************************************************
    // Lookup Helpers
    //*********************************************************************************************

    public boolean hasAntId(int antId) {
        // Compares each ANT member's ANT sensor type with the given number; members on other
        // transports are skipped.
        for (ConnectionParams cp : params) {
            if (cp instanceof AntConnectionParams) {
                AntConnectionParams antCp = (AntConnectionParams) cp;
                if (antCp.getAntSensorType() == antId) return true;
            }
        }
        return false;
    }

    public boolean containsParams(@NonNull ConnectionParams cp) {
        return params.contains(cp);
    }

    public boolean hasDeviceName(@NonNull String deviceName) {
        for (ConnectionParams cp : params) {
            // Matches the given string against each member's getId, not its device name.
            if (cp.getId().equals(deviceName)) return true;
        }
        return false;
    }

    public boolean hasDeviceNumber(int deviceNumber) {
        // -1 marks params without a device number, so it never matches, even when -1 is passed in.
        for (ConnectionParams cp : params) {
            int cpDevNum = cp.getDeviceNumber();
            if (cpDevNum != -1 && cpDevNum == deviceNumber) return true;
        }
        return false;
    }

    public boolean hasBtAddress(@NonNull String btAddress) {
        // BTLE addresses are compared ignoring case, so "aa:bb" matches "AA:BB".
        for (ConnectionParams cp : params) {
            if (cp instanceof BtleConnectionParams) {
                BtleConnectionParams btleParams = (BtleConnectionParams) cp;
                if (btAddress.equalsIgnoreCase(btleParams.getDevice().getBtAddress())) return true;
            }
        }
        return false;
    }

    //-----------------------------------------------------------------------------------------
    // Core
    //-----------------------------------------------------------------------------------------

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public Collection<Capability.CapabilityType> getSupportedCapabilities() {
        // Union of every member's fixed capabilities, without those persisted by CapabilityStore.
        Set<Capability.CapabilityType> set = new HashSet<>();
        for (ConnectionParams cp : params) {
            set.addAll(cp.getSupportedCapabilities());
        }
        return set;
    }

    @NonNull
    public Collection<Capability.CapabilityType> getCapabilities(@NonNull Context context) {
        // Union of every member's full capabilities, each including the types persisted for that
        // member.
        Set<Capability.CapabilityType> set = new HashSet<>();
        for (ConnectionParams cp : params) {
            set.addAll(cp.getCapabilities(context));
        }
        return set;
    }

    @NonNull
    public Set<ConnectionParams> getParams() {
        // Returns the live backing set, not a copy, so changes made through it change this
        // device's members.
        return params;
    }

    @NonNull
    public String getDisplayName() {
        // Starts from the first member's name, and each BTLE member replaces it, so the last BTLE
        // member in iteration order decides. An empty set makes iterator().next() throw
        // NoSuchElementException.
        String displayName = params.iterator().next().getDeviceName();
        for (ConnectionParams cp : params) {
            DeviceConstants.Transport networkType = cp.getNetworkType();
            if (networkType.isBtle())
                displayName = cp.getDeviceName();
        }
        return displayName;
    }

    @NonNull
    public Collection<ConnectionParams> getPreferredParams(boolean preferAnt) {
        // Prefer BTLE MELNOMEX over ANT MELNOMEX
        // unless the user prefers ANT
        ConnectionParams firstCp = params.iterator().next();
        ConnectionParams firstBtleCp = null;
        List<ConnectionParams> anyAntParams = new ArrayList<>();

        for (ConnectionParams cp : params) {
            DeviceConstants.Transport transport = cp.getNetworkType();
            DeviceType deviceKind = cp.getDeviceKind();

            boolean isAnyAnt = transport.isAnyAnt();
            boolean isBtle = transport.isBtle();

            if (isBtle && firstBtleCp == null) firstBtleCp = cp;

            if (isAnyAnt) {
                anyAntParams.add(cp);
            }

            // This branch catches every BTLE member when preferAnt is false, so the Wahoo,
            // Melnomex and TICKR rules below only apply when preferAnt is true.
            if (isBtle && !preferAnt) { // always prefer BTLE unless preferAnt
                return singleParamList(cp);
            } else if (isBtle && prioritizeBluetoothWahoo.get() && deviceKind.isLegacyCompatible()) {
                log.debug("getPreferredConnectionParams using BTLE WAHOO DEVICES");
                return singleParamList(cp);
            } else if (isBtle && deviceKind.isMelnomex(true)) {
                // Force ANT_MELNOMEX over BTLE_MELNOMEX?
                if (preferAntMelnomex.get()) {
                    log.debug("getPreferredConnectionParams using ANT+ MELNOMEX");
                    return singleParamList(resolveAntParams(cp, true));
                } else {
                    log.debug("getPreferredConnectionParams using BTLE MELNOMEX");
                    return singleParamList(cp);
                }
            } else if (isBtle && deviceKind == DeviceType.WAHOO_TICKR_RUN) {
                // Force ANT_TICKR_RUN over BTLE_TICKR_RUN?
                if (preferAntTickrRun.get()) {
                    log.debug("getPreferredConnectionParams using ANT+ TICKR RUN");
                    return singleParamList(resolveAntParams(cp, true));
                } else {
                    log.debug("getPreferredConnectionParams using BTLE TICKR RUN");
                    return singleParamList(cp);
                }
            } else if (isBtle && (deviceKind == DeviceType.WAHOO_TICKR_X || deviceKind == DeviceType.WAHOO_TICKR_FIT)) {
                log.debug("getPreferredConnectionParams using BTLE", deviceKind);
                return singleParamList(cp);
            } else if (isBtle && (deviceKind == DeviceType.WAHOO_POWER_PEDALS_LEFT || deviceKind == DeviceType.WAHOO_POWER_PEDALS_RIGHT)) {
                log.debug("getPreferredConnectionParams using BTLE", deviceKind);
                return singleParamList(cp);
            } else if (deviceKind == DeviceType.GENERIC_MUSCLE_OXYGEN) {
                log.debug("getPreferredConnectionParams using MOXY");
                return singleParamList(cp);
            }
        }

        // Only ANT members met before any early return are collected, so reaching here means the
        // loop finished and the list holds every ANT member. Example: preferAnt true with a
        // generic ANT member and a generic BTLE member returns just the ANT member.
        int nAnt = anyAntParams.size();
        if (nAnt > 0) {
            // For all other ANT devices
            // prefer all ANT over single BTLE
            if (firstBtleCp != null) {
                log.debug("getPreferredConnectionParams BTLE + ANT, using all ANT", nAnt);
            } else {
                log.debug("getPreferredConnectionParams No-BTLE + ANT, using all ANT", nAnt);
            }
            return anyAntParams;
        }

        if (firstBtleCp != null) {
            // With no ANT member, the BTLE one may still become ANT: resolveAntParams makes an ANT
            // equivalent when preferAnt is true and one can be built.
            ConnectionParams btleParams = resolveAntParams(firstBtleCp, preferAnt);
            log.debug("getPreferredConnectionParams BTLE + No-ANT, using BTLE resolved to", btleParams, "preferAnt=" + preferAnt);
            return singleParamList(btleParams);
        }

        log.warn("getPreferredConnectionParams No-BTLE + No-ANT, using", firstCp);
        // Reached only when there is neither a BTLE nor an ANT member, for example built-in, GPS
        // or SIM params.
        return singleParamList(firstCp);
    }

    /**
     * Starts from the first params' kind and, while that is still generic, takes each later kind.
     * Muscle oxygen and fitness equipment only give way to a non-generic kind. Any LEV sensor
     * returns GENERIC_LEV at once. Generic fitness equipment plus an ANT params whose transmission
     * type equals ANT_SPECIAL_ID becomes WAHOO_MELNOMEX. That ANT params is only noticed while the
     * kind is still generic.
     */
    @NonNull
    public DeviceType getDeviceType() {
        // Example: first kind GENERIC_FITNESS_EQUIPMENT, then an ANT member with transmission type
        // 165 whose kind is also generic. The kind stays generic, the special flag is set, and the
        // final line returns WAHOO_MELNOMEX.
        DeviceType devType = params.iterator().next().getDeviceKind();
        boolean hasSpecialAnt = false;
        for (ConnectionParams cp : params) {
            if (devType.isGeneric()) {
                DeviceType cpDevType = cp.getDeviceKind();
                if (cp instanceof AntConnectionParams && ((AntConnectionParams) cp).getTransmissionType() == ANT_SPECIAL_ID) {
                    hasSpecialAnt = true;
                }
                if (devType == DeviceType.GENERIC_MUSCLE_OXYGEN || devType == DeviceType.GENERIC_FITNESS_EQUIPMENT) {
                    if (!cpDevType.isGeneric()) {
                        devType = cpDevType;
                    }
                } else {
                    devType = cpDevType;
                }
            }
            // Checked for every member, whether or not the kind has already left generic.
            if (cp.getSensorType() == DeviceConstants.DeviceType.LEV) {
                return (devType = DeviceType.GENERIC_LEV);
            }
        }
        return (devType == DeviceType.GENERIC_FITNESS_EQUIPMENT && hasSpecialAnt) ? DeviceType.WAHOO_MELNOMEX : devType;
    }

    public int getMaxRssi() {
        // Members with no reading (NO_RSSI) are treated as Integer.MIN_VALUE so they never beat
        // real negative readings. Example: readings -70, none and -55 give -55; with no readings
        // at all, NO_RSSI is returned.
        int maxRssi = Integer.MIN_VALUE;
        for (ConnectionParams cp : params) {
            int rssi = cp.getRssi();
            rssi = rssi == ConnectionParams.NO_RSSI ? Integer.MIN_VALUE : rssi;
            maxRssi = Math.max(rssi, maxRssi);
        }
        return maxRssi == Integer.MIN_VALUE ? ConnectionParams.NO_RSSI : maxRssi;
    }

    @NonNull
    public DeviceConstants.DeviceType getSensorType() { // resolved sensorType from paired devices
        // The first MUSCLE_OXYGEN, LEV or FITNESS_EQUIP member decides at once. Otherwise the
        // first member's type is taken and each BTLE member overrides it; for example ANT
        // BIKE_SPEED then BTLE BIKE_CADENCE gives BIKE_CADENCE. With no members the loop never
        // runs and null is returned.
        DeviceConstants.DeviceType sensorType = null;
        for (ConnectionParams cp : params) {
            if (cp.getSensorType() == DeviceConstants.DeviceType.MUSCLE_OXYGEN) {
                return DeviceConstants.DeviceType.MUSCLE_OXYGEN;
            } else if (cp.getSensorType() == DeviceConstants.DeviceType.LEV) {
                return DeviceConstants.DeviceType.LEV;
            } else if (cp.getSensorType() == DeviceConstants.DeviceType.FITNESS_EQUIP) {
                return DeviceConstants.DeviceType.FITNESS_EQUIP;
            } else if (sensorType == null || cp.getNetworkType().isBtle()) {
                sensorType = cp.getSensorType();
            }
        }
        return sensorType;
    }

    public boolean isBuiltInOnly() {
        // True only when every member is internal or GPS; an empty set also gives true.
        for (ConnectionParams cp : params) {
            DeviceConstants.Transport transport = cp.getNetworkType();
            if (transport.isInternal() || transport == DeviceConstants.Transport.GPS) continue;
            return false;
        }
        return true;
    }

    public boolean hasSpecialNetwork() {
        for (ConnectionParams cp : params) {
            if (cp.getNetworkType().isSim()) return true;
        }
        return false;
    }

    @NonNull
    public MergeResult merge(@NonNull ConnectionParams newParams) {
        // contains uses ConnectionParams equality, so a params with the same class, transport and
        // sensor type counts as already merged whatever its device number.
        if (params.contains(newParams)) {
            return MergeResult.ALREADY_MERGED;
        }

        int newParamsDevNum = newParams.getDeviceNumber();
        // A device number of -1 can never link the params to a member, so the set is left
        // unchanged.
        if (newParamsDevNum == -1) {
            // I am not related to any devices
            return MergeResult.NOT_MERGED;
        }

        for (ConnectionParams existingParam : params) {
            int devNum = existingParam.getDeviceNumber();
            // Example: existing ANT member with device number 1234, new BTLE params with 1234; the
            // numbers match, so the BTLE params joins this set.
            if (devNum != -1 && newParamsDevNum == devNum) {
                // Same device number, so both belong to the same device
                params.add(newParams);
                return MergeResult.NEWLY_MERGED;
            }
        }

        return MergeResult.NOT_MERGED;
    }

    //*********************************************************************************************
    // Equality
    //*********************************************************************************************

    @Override
    public int hashCode() {
        // Built from id alone, matching equals, so sets with the same id but different members
        // hash and compare equal.
        final int prime = 31;
        int result = 1;
        result = prime * result + id.hashCode();
        return result;
    }

    @Override
    public boolean equals(@Nullable Object obj) { // compares id only
        if (this == obj) return true;
        if (obj == null) return false;
        // Exact class check: a subclass instance never equals a ConnectionParamsSet.
        if (!ConnectionParamsSet.class.equals(obj.getClass())) return false;

        final ConnectionParamsSet other = (ConnectionParamsSet) obj;
        if (!id.equals(other.id)) return false;

        return true;
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (ConnectionParams cp : params) {
            sb.append(cp);
            sb.append(" ");
        }
        // The trailing space from the loop is trimmed before wrapping.
        return "CpSet [" + sb.toString().trim() + "]";
    }

    public int getDeviceNumber() {
        // Returns the first non-negative device number in iteration order, or -1 when no member
        // has one.
        for (ConnectionParams cp : params) {
            int cpDevNum = cp.getDeviceNumber();
            if (cpDevNum >= 0) return cpDevNum;
        }
        return -1;
    }
}
