/*
 * Wraps a sensor status record held in a CruxBoltSensorStatusData object that is registered with
 * CruxPeers, and keeps only the long handle from CruxPeers.put in mCppObj. Public accessors pass
 * that handle to private snake_case helpers. Each helper looks the data object up again through
 * CruxBoltSensorStatusData.of before reading or writing a field. The full constructor fills the
 * record from Java values, decode fills it from bytes, and encode turns it back into bytes by way
 * of response 0. An attached network status goes in and out through copy() and its own handle, and
 * onDestroyCppObj releases this record's handle.
 */
package com.ralrevio.crux.codecs.bolt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteUtils;
import app.codec.ByteWriter;
import app.log.Log2;
import hardware.connector.DeviceStatus.ConnectionState;
import app.bolt.transfer.BoltSensorManager.AntSensor;
import app.bolt.transfer.BoltSensorManager.BtSensor;
import app.sensor.model.DeviceType;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.sensor.CruxFirmwareUpgradeResult;

import java.util.ArrayList;
import java.util.List;

public class CruxBoltSensorStatus extends CruxObject {

    @NonNull
    private static final String TAG = "CruxBoltSensorStatus";

    public CruxBoltSensorStatus() {
        // create_cpp_obj registers a fresh CruxBoltSensorStatusData, and the handle must be stored
        // here before any helper runs, since every helper resolves its data through mCppObj.
        initCppObj(create_cpp_obj());
    }

    public CruxBoltSensorStatus(int sensorId,
                                @NonNull DeviceType productType,
                                @NonNull ConnectionState connectionState,
                                boolean paired,
                                boolean available,
                                int rssi,
                                @NonNull String hardwareVersion,
                                @NonNull String firmwareVersion,
                                @NonNull String serialNumber,
                                @NonNull List<AntSensor> antSensors,
                                @NonNull List<BtSensor> btSensors,
                                int batteryPercent, boolean batteryCharging) {
        // Delegating to the no-argument constructor creates the backing record first, so the set_
        // calls below already have a valid mCppObj.
        this();

        // The status starts with this one sensor id, and insertSensorId can append more later.
        insert_sensor_id(mCppObj, sensorId);
        set_product_type(mCppObj, productType.getCode());
        set_connection_state(mCppObj, connectionState.getCode());
        set_paired(mCppObj, paired);
        set_available(mCppObj, available);
        // The RSSI is stored as a positive magnitude and getRssi negates it on the way out, so -70
        // is stored as 70 and read back as -70. set_rssi caps the magnitude at 255, so -300 reads
        // back as -255.
        set_rssi(mCppObj, Math.abs(rssi));
        set_hardware_version(mCppObj, hardwareVersion);
        set_firmware_version(mCppObj, firmwareVersion);
        set_serial_number(mCppObj, serialNumber);

        for (AntSensor antSensor : antSensors) {
            int antSensorType = antSensor.getAntSensorType();
            int deviceNumber = antSensor.getDeviceNumber();
            // add_ant_connection_v2 adds each ANT sensor with a fixed network type of 1.
            add_ant_connection_v2(mCppObj, antSensorType, deviceNumber);
        }

        for (BtSensor btSensor : btSensors) {
            // The text address is parsed into bytes here, and getBBTLESensorIds turns the stored
            // bytes back into text with ByteUtils.toHexString.
            byte[] macAddress = ByteWriter.parseMacAddress(btSensor.getBtAddress());
            String advertisingName = btSensor.getAdvertisingName();
            add_btle_connection(mCppObj, macAddress, advertisingName);
        }

        setBatteryPercent(batteryPercent);
        set_battery_charging(mCppObj, batteryCharging);
    }

    /**
     * Values outside 0..100 are stored as 255, which getBatteryPercent reports as -1. For example,
     * -5 and 130 both read back as -1, while 0 and 100 are kept as they are.
     */
    private void setBatteryPercent(int value) {
        if (value >= 0 && value <= 100) {
            set_battery_percent(mCppObj, value);
        } else {
            set_battery_percent(mCppObj, 255);
        }
    }

    /**
     * Fills the backing record from the whole array and returns whatever the data object's decode
     * reports.
     */
    public boolean decode(@NonNull byte[] byteArray) {
        return decode(mCppObj, byteArray, byteArray.length);
    }

    @Nullable
    public byte[] encode() {
        // This helper call stores the bytes that the two lookups below fetch. If either lookup
        // yields null, the method logs and returns null instead of bytes.
        encode(mCppObj);
        CruxResponse cruxResponse = getCruxResponse(0);
        if (cruxResponse == null) {
            Log2.error(TAG, "encode no CruxResponse");
            return null;
        }

        CruxResponseArray cruxResponseArray = cruxResponse.getArray("");
        if (cruxResponseArray == null) {
            Log2.error(TAG, "encode no CruxResponseArray");
            return null;
        }

        return cruxResponseArray.asByteArray();
    }

    /**
     * Each returned AntSensor holds only an index and reads mCppObj on every call, so it reflects
     * the record at call time rather than a snapshot. If antAt yields null for that index, the
     * type reads as 0xFFFF and the device number as 0.
     */
    @NonNull
    public List<AntSensor> getBANTSensorIds() {
        List<AntSensor> bantSensorIds = new ArrayList<>();
        int count = get_ant_connection_count(mCppObj);

        for (int i = 0; i < count; i++) {
            final int index = i;
            bantSensorIds.add(new AntSensor() {
                @Override
                public int getAntSensorType() {
                    return get_ant_sensor_type(mCppObj, index);
                }

                @Override
                public int getDeviceNumber() {
                    return get_ant_device_num(mCppObj, index);
                }
            });
        }

        return bantSensorIds;
    }

    /**
     * As in getBANTSensorIds, each returned BtSensor reads the record by index whenever it is
     * asked. A missing entry gives a six-byte zero address and an empty name, and the empty name
     * is also logged as an error.
     */
    @NonNull
    public List<BtSensor> getBBTLESensorIds() {
        List<BtSensor> bbtleSensorIds = new ArrayList<>();
        int count = get_btle_connection_count(mCppObj);

        for (int i = 0; i < count; i++) {
            final int index = i;
            bbtleSensorIds.add(new BtSensor() {
                @NonNull
                @Override
                public String getBtAddress() {
                    return ByteUtils.toHexString(get_btle_mach_address(mCppObj, index));
                }

                @NonNull
                @Override
                public String getAdvertisingName() {
                    String value = get_btle_advertising_name(mCppObj, index);
                    if (value == null) {
                        Log2.error(TAG, "getBBTLESensorIds getAdvertisingName null value");
                        return "";
                    }
                    return value;
                }
            });
        }

        return bbtleSensorIds;
    }

    public int getBatteryPercent() {
        // Any stored value outside 0..100 is returned as -1, including the 255 that
        // setBatteryPercent writes for invalid input.
        int cVal = get_battery_percent(mCppObj);
        if (cVal >= 0 && cVal <= 100) {
            return cVal;
        }
        return -1;
    }

    @NonNull
    public ConnectionState getConnectionState() {
        // A code that ConnectionState.fromCode does not recognise is reported as DISCONNECTED
        // rather than null.
        ConnectionState connectionState = ConnectionState.fromCode(get_connection_state(mCppObj));
        if (connectionState == null) {
            return ConnectionState.DISCONNECTED;
        }
        return connectionState;
    }

    @NonNull
    public String getFirmwareVersion() {
        // A null string in the record becomes "". getHardwareVersion and getSerialNumber follow
        // the same rule.
        String firmwareVersion = get_firmware_version(mCppObj);
        if (firmwareVersion == null) {
            return "";
        }
        return firmwareVersion;
    }

    @CruxBoltUpgradeState.CruxBoltUpgradeStateEnum
    public int getFwuState() {
        // The stored int is returned without a check, so a decoded value outside
        // CruxBoltUpgradeStateEnum passes through unchanged.
        return get_fwu_state(mCppObj);
    }

    @NonNull
    public String getHardwareVersion() {
        String hardwareVersion = get_hardware_version(mCppObj);
        if (hardwareVersion == null) {
            return "";
        }
        return hardwareVersion;
    }

    @CruxFirmwareUpgradeResult.CruxFirmwareUpgradeResultEnum
    public int getLastFwuResult() {
        return get_fwu_last_result(mCppObj);
    }

    @NonNull
    public DeviceType getProductType() {
        int productType = get_product_type(mCppObj);
        return DeviceType.fromCode(productType);
    }

    @Nullable
    public Integer getRemoteOnlySensorId() {
        // Builds a fresh CruxBoltSensorId from all stored ids and asks it for the remote-only id,
        // which may be null.
        return getSensorId().getRemoteOnlySensorId();
    }


    public int getRssi() {
        // Negates the stored magnitude, so a stored 70 is returned as -70 and a stored 0 as 0.
        return get_rssi(mCppObj) * -1;
    }

    @NonNull
    public CruxBoltSensorId getSensorId() {
        // Copies every stored sensor id, in insertion order, into a new array on each call. With
        // no ids, CruxBoltSensorId gets an empty array.
        int count = get_sensor_ids_count(mCppObj);
        int[] sensorIds = new int[count];
        for (int i = 0; i < count; i++) {
            sensorIds[i] = get_sensor_id(mCppObj, i);
        }
        return new CruxBoltSensorId(sensorIds);
    }

    @NonNull
    public String getSerialNumber() {
        String serialNumber = get_serial_number(mCppObj);
        if (serialNumber == null) {
            return "";
        }
        return serialNumber;
    }

    @Nullable
    public CruxBoltWftnpStatus getWftnpStatus() {
        // clone_wftnp_status registers a copy of the attached status under a new handle, and the
        // CruxBoltWftnpStatus(long) constructor takes that handle over. A handle of 0 means no
        // status is attached, which gives null.
        long wftnpStatusPtr = clone_wftnp_status(mCppObj);
        if (wftnpStatusPtr == 0L) {
            return null;
        }
        return new CruxBoltWftnpStatus(wftnpStatusPtr);
    }

    @Override
    protected void initCppObj(long cppObj) {
        mCppObj = cppObj;
    }

    public boolean insertSensorId(int sensorId) {
        // Appends to the id list, so duplicates are kept and getSensorId returns ids in the order
        // they were inserted.
        return insert_sensor_id(mCppObj, sensorId);
    }

    public boolean isAvailable() {
        return is_available(mCppObj);
    }

    public boolean isBatteryCharging() {
        return is_battery_charging(mCppObj);
    }


    public boolean isPaired() {
        return is_paired(mCppObj);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        // Releases the CruxPeers entry that create_cpp_obj registered for this record.
        destroy_cpp_obj(cppObj);
    }

    public void setFwuState(@CruxBoltUpgradeState.CruxBoltUpgradeStateEnum int fwuState) {
        set_fwu_state(mCppObj, fwuState);
    }

    public void setLastFwuResult(@CruxFirmwareUpgradeResult.CruxFirmwareUpgradeResultEnum int cruxBoltUpgradeResult) {
        set_fwu_last_result(mCppObj, cruxBoltUpgradeResult);
    }

    public void setWftnpStatus(@NonNull CruxBoltWftnpStatus wftnpStatus) {
        // Passes the wrapper's raw handle. set_wftnp_status resolves that handle and stores copy()
        // of its data in this record.
        set_wftnp_status(mCppObj, wftnpStatus.getCObj());
    }

    @NonNull
    @Override
    public String toString() {
        // Reads the ids and product type fresh from the record on every call.
        return "CruxBoltSensorStatus [" + getSensorId() + " " + getProductType() + "]";
    }

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }

    private boolean add_ant_connection(long cppObj, int antDeviceType, int deviceNumber, int networkType) {
        return CruxBoltSensorStatusData.of(cppObj).addAnt(CruxBoltAntTypes.sensorType(antDeviceType), deviceNumber, networkType);
    }

    private boolean add_ant_connection_v2(long cppObj, int antSensorType, int deviceNumber) {
        // The sensor type goes in unchanged here, whereas add_ant_connection first converts an
        // ANT+ device type with CruxBoltAntTypes.sensorType.
        return CruxBoltSensorStatusData.of(cppObj).addAnt(antSensorType, deviceNumber, 1);
    }

    private boolean add_btle_connection(long cppObj, byte[] macAddress, String advertisingName) {
        return CruxBoltSensorStatusData.of(cppObj).addBtle(macAddress, advertisingName);
    }

    private long clone_wftnp_status(long cppObj) {
        CruxBoltWftnpStatusData wftnp = CruxBoltSensorStatusData.of(cppObj).wftnp;
        // Returns 0 when no status is attached. Otherwise the copy is registered in CruxPeers and
        // the caller receives its handle to manage.
        return wftnp != null ? com.ralrevio.crux.CruxPeers.put(wftnp.copy()) : 0L;
    }

    private long create_cpp_obj() {
        // Every helper later passes the returned handle to CruxBoltSensorStatusData.of.
        return com.ralrevio.crux.CruxPeers.put(new CruxBoltSensorStatusData());
    }

    private boolean decode(long cppObj, byte[] byteArray, int length) {
        // decode(byte[]) always supplies the full array length here.
        return CruxBoltSensorStatusData.of(cppObj).decode(byteArray, length);
    }

    private void destroy_cpp_obj(long cppObj) {
        com.ralrevio.crux.CruxPeers.free(cppObj);
    }

    private boolean encode(long cppObj) {
        // encode() reads the bytes back from response 0 under "".
        com.ralrevio.crux.codecs.CruxBytes.respond(this, 0, "", CruxBoltSensorStatusData.of(cppObj).encode());
        return true;
    }

    private int get_ant_connection_count(long cppObj) {
        return CruxBoltSensorStatusData.of(cppObj).ant.size();
    }

    private int get_ant_device_num(long cppObj, int index) {
        CruxBoltSensorStatusData.Ant ant = CruxBoltSensorStatusData.of(cppObj).antAt(index);
        return ant != null ? ant.deviceNumber : 0;
    }

    private int get_ant_device_type(long cppObj, int index) {
        CruxBoltSensorStatusData.Ant ant = CruxBoltSensorStatusData.of(cppObj).antAt(index);
        // The stored sensor type is mapped back to an ANT+ device type through CruxBoltAntTypes,
        // and a missing entry gives 0.
        return ant != null ? CruxBoltAntTypes.antPlusDeviceType(ant.sensorType) : 0;
    }

    private int get_ant_network_type(long cppObj, int index) {
        CruxBoltSensorStatusData.Ant ant = CruxBoltSensorStatusData.of(cppObj).antAt(index);
        return ant != null ? ant.networkType : 0;
    }

    private int get_ant_plus_device_type(long cppObj, int index) {
        CruxBoltSensorStatusData.Ant ant = CruxBoltSensorStatusData.of(cppObj).antAt(index);
        return ant != null ? CruxBoltAntTypes.antPlusDeviceType(ant.sensorType) : 0;
    }

    private int get_ant_sensor_type(long cppObj, int index) {
        CruxBoltSensorStatusData.Ant ant = CruxBoltSensorStatusData.of(cppObj).antAt(index);
        // A missing entry reports 0xFFFF as its sensor type, unlike the 0 the other ANT getters
        // return.
        return ant != null ? ant.sensorType : 0xFFFF;
    }

    private int get_battery_percent(long cppObj) {
        return CruxBoltSensorStatusData.of(cppObj).batteryPercent;
    }

    private String get_btle_advertising_name(long cppObj, int index) {
        CruxBoltSensorStatusData.Btle btle = CruxBoltSensorStatusData.of(cppObj).btleAt(index);
        return btle != null ? btle.name : null;
    }

    private int get_btle_connection_count(long cppObj) {
        return CruxBoltSensorStatusData.of(cppObj).btle.size();
    }

    private byte[] get_btle_mach_address(long cppObj, int index) {
        CruxBoltSensorStatusData.Btle btle = CruxBoltSensorStatusData.of(cppObj).btleAt(index);
        // The stored address is cloned, so callers cannot change the record through the returned
        // array. A missing entry yields six zero bytes.
        return btle != null ? btle.address.clone() : new byte[6];
    }

    private int get_connection_state(long cppObj) {
        return CruxBoltSensorStatusData.of(cppObj).connectionState;
    }

    private String get_firmware_version(long cppObj) {
        return CruxBoltSensorStatusData.of(cppObj).firmwareVersion;
    }

    private int get_fwu_last_result(long cppObj) {
        return CruxBoltSensorStatusData.of(cppObj).fwuLastResult;
    }

    private int get_fwu_state(long cppObj) {
        return CruxBoltSensorStatusData.of(cppObj).fwuState;
    }

    private String get_hardware_version(long cppObj) {
        return CruxBoltSensorStatusData.of(cppObj).hardwareVersion;
    }

    private int get_product_type(long cppObj) {
        return CruxBoltSensorStatusData.of(cppObj).productType;
    }

    private int get_rssi(long cppObj) {
        return CruxBoltSensorStatusData.of(cppObj).rssi;
    }

    private int get_sensor_id(long cppObj, int index) {
        java.util.List<Integer> ids = CruxBoltSensorStatusData.of(cppObj).sensorIds;
        // An out-of-range index gives 0 instead of throwing.
        return (index >= 0 && index < ids.size()) ? ids.get(index) : 0;
    }

    private int get_sensor_ids_count(long cppObj) {
        return CruxBoltSensorStatusData.of(cppObj).sensorIds.size();
    }

    private String get_serial_number(long cppObj) {
        return CruxBoltSensorStatusData.of(cppObj).serialNumber;
    }

    private boolean insert_sensor_id(long cppObj, int sensorId) {
        return CruxBoltSensorStatusData.of(cppObj).sensorIds.add(sensorId);
    }

    private boolean is_available(long cppObj) {
        return CruxBoltSensorStatusData.of(cppObj).available;
    }

    private boolean is_battery_charging(long cppObj) {
        return CruxBoltSensorStatusData.of(cppObj).batteryCharging;
    }

    private boolean is_paired(long cppObj) {
        return CruxBoltSensorStatusData.of(cppObj).paired;
    }

    private void set_available(long cppObj, boolean available) {
        CruxBoltSensorStatusData.of(cppObj).available = available;
    }

    private void set_battery_charging(long cppObj, boolean is_charging) {
        CruxBoltSensorStatusData.of(cppObj).batteryCharging = is_charging;
    }

    private void set_battery_percent(long cppObj, int percent) {
        // Masking keeps the low 8 bits, so 255 stays 255. setBatteryPercent only passes 0..100 or
        // 255.
        CruxBoltSensorStatusData.of(cppObj).batteryPercent = percent & 0xFF;
    }

    private void set_connection_state(long cppObj, int connectionState) {
        CruxBoltSensorStatusData.of(cppObj).connectionState = connectionState;
    }

    private void set_firmware_version(long cppObj, String firmwareVersion) {
        // Null becomes "", so this setter never stores null.
        CruxBoltSensorStatusData.of(cppObj).firmwareVersion = firmwareVersion != null ? firmwareVersion : "";
    }

    private void set_fwu_last_result(long cppObj, int value) {
        CruxBoltSensorStatusData.of(cppObj).fwuLastResult = value;
    }

    private void set_fwu_state(long cppObj, int value) {
        CruxBoltSensorStatusData.of(cppObj).fwuState = value;
    }

    private void set_hardware_version(long cppObj, String hardwareVersion) {
        CruxBoltSensorStatusData.of(cppObj).hardwareVersion = hardwareVersion != null ? hardwareVersion : "";
    }

    private void set_paired(long cppObj, boolean paired) {
        CruxBoltSensorStatusData.of(cppObj).paired = paired;
    }

    private void set_product_type(long cppObj, int productType) {
        CruxBoltSensorStatusData.of(cppObj).productType = productType;
    }

    private void set_rssi(long cppObj, int rssi) {
        // Caps the value at 255 but sets no lower bound. The constructor passes Math.abs of the
        // RSSI.
        CruxBoltSensorStatusData.of(cppObj).rssi = Math.min(rssi, 0xFF);
    }

    private void set_serial_number(long cppObj, String serialNumber) {
        CruxBoltSensorStatusData.of(cppObj).serialNumber = serialNumber != null ? serialNumber : "";
    }

    private void set_wftnp_status(long cppObj, long wftnpStatusPtr) {
        // Resolves the handle that CruxBoltWftnpStatus.getCObj returned and stores copy() of that
        // data.
        CruxBoltSensorStatusData.of(cppObj).wftnp = CruxBoltWftnpStatusData.of(wftnpStatusPtr).copy();
    }
}
