/*
 * Identifies a Bluetooth Low Energy sensor by the remote device handle it wraps, whose address
 * gives the id, the string form and the stored JSON. The device number is not stored but parsed
 * again from the device name on every call, using a rule chosen by device kind, and
 * asAntConnectionParams reuses that number to build an equivalent ANT parameter set when a mapping
 * exists. Capabilities come from the shared DeviceCapabilities table keyed by device kind.
 * Advertisement data can be replaced at any time under a lock on a dedicated holder object.
 */
package app.sensor.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ble.queue.adapter.WriteRequest;
import app.ble.queue.adapter.BtleAdvData;
import app.ble.queue.adapter.BluetoothAdapterFactory;
import app.device.api.Capability.CapabilityType;
import app.log.Log2;
import hardware.connector.DeviceConstants.Transport;
import ant.devices.AntSensorType;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connection parameters for a Bluetooth Low Energy (BTLE) sensor.
 */
public class BtleConnectionParams extends ConnectionParams
{
    @NonNull
    private static final String TAG = "BTLEConnectionParams";

    /**
     * The only key this class adds to the superclass JSON; the JSON constructor reads the address
     * back from it.
     */
    private static final String BLUETOOTH_DEVICE_KEY   = "bluetoothDevice";

    /**
     * Wraps the latest advertisement data in a final object so that object can serve as the lock
     * while the nullable field inside is replaced; the field starts out null.
     */
    private static class AdvDataHolder
    {
        @Nullable
        BtleAdvData advData;
    }

    @NonNull
    private final AdvDataHolder advDataHolder = new AdvDataHolder();

    /**
     * Remote device handle that identifies this sensor: equals, hashCode, getId, toString and
     * toJson all use it or its address.
     */
    @NonNull
    private final WriteRequest device;

    /**
     * Creates new btle connection params
     *
     * @param deviceFactory BLE device
     * @param deviceKind sensor type
     */
    public BtleConnectionParams(@NonNull WriteRequest deviceFactory, @NonNull hardware.connector.DeviceConstants.DeviceType deviceKind)
    {
        // Takes the name from the device handle itself and forwards to the three-argument
        // constructor.
        this(deviceFactory.getName(), deviceFactory, deviceKind);
    }

    /**
     * Return the device number for specific types of BTLE devices, parsed from the device name
     *
     * @param deviceName BTLEName
     * @return device number, or -1 if none could be parsed
     */
    public static int parseDeviceNumber(
            @NonNull String deviceName,
            @NonNull DeviceType deviceType
    ) {
        // -1 is the result whenever no rule matches or parsing fails, and asAntConnectionParams
        // treats it as no number.
        int deviceNumber = -1;
        try {
            // Splits on spaces and underscores; most rules use only the last token, so a name of
            // the form 'Unit_12345' yields the token '12345'.
            String[] parts = deviceName.split("[ _]");

            String lastPart = parts[parts.length - 1];
            switch (deviceType) {
                // For these four kinds the whole last token must be a decimal int: a last token of
                // 12345 gives 12345, while a token containing letters throws and ends with -1.
                case STAGES_POWER:
                case _2INPOWER:
                case POWER2MAX_NG:
                case TACX_NEO:
                    deviceNumber = Integer.parseInt(lastPart);
                    break;

                case ASSIOMA_PM_UNO:  // FALL THROUGH
                case ASSIOMA_PM_RIGHT:
                case ASSIOMA_PM_LEFT: {
                    // Uses the whole name, not the last token: every character except digits and
                    // periods is removed, so 'PM_04-12' becomes '0412' and parses as 412. A
                    // remaining period, or a digit string beyond int range, throws and gives -1.
                    deviceName = deviceName.replaceAll("[^\\d.]", "");
                    deviceNumber = Integer.parseInt(deviceName);
                }
                    break;
                case GARMIN_VECTOR_3: {
                    // The last token is split on colons and its second piece is parsed and masked
                    // to the low 16 bits, so a token '1:70000' gives 70000 & 0xffff = 4464; a
                    // token without a colon leaves -1.
                    parts = lastPart.split(":");
                    if (parts.length > 1) {
                        deviceNumber = (Integer.parseInt(parts[1])) & 0xff_ff;
                    }
                }
                    break;

                default:
                    // Expect 4 hex digits at the end
                    if (lastPart.matches("[0-9a-fA-F]{4}$")) {
                        deviceNumber = Integer.parseInt(lastPart, 16);
                    }
                    break;
            }
        }
        catch(NumberFormatException e) {
            // Parse failures are logged and swallowed, so the method returns -1 instead of
            // throwing.
            Log2.error(TAG, "parseAntDeviceNumber NumberFormatException", e);
            e.printStackTrace();
        }
        return deviceNumber;
    }

    @Override
    public int getDeviceNumber()
    {
        // Not cached: the name is parsed again on each call using the kind from getDeviceKind, so
        // a change of name or kind changes the result.
        return parseDeviceNumber(getDeviceName2(), getDeviceKind());
    }

    @Override
    public boolean equals(@Nullable Object o)
    {
        if (this == o) {
            return true;
        }

        // Superclass fields are compared first, then the exact runtime class, then the wrapped
        // device handles.
        if (!super.equals(o)) {
            return false;
        }

        if (!BtleConnectionParams.class.equals(o.getClass())) {
            return false;
        }

        final BtleConnectionParams that = (BtleConnectionParams)o;

        if (!device.equals(that.device)) {
            return false;
        }

        return true;
    }

    /**
     * Capabilities
     *
     * @return list of capabilities
     */
    @NonNull
    @Override
    protected Collection<CapabilityType> getSupportedCapabilities()
    {
        return DeviceCapabilities.getCapabilities(getDeviceKind());
    }

    @Override
    @NonNull
    public String getId()
    {
        // The id depends only on the device address, not on the name or kind.
        return "BTLE-" + device.getBtAddress();
    }

    @Override
    public int hashCode()
    {
        // Combines the superclass hash with the device handle's hash, matching the fields equals
        // compares.
        return (super.hashCode()*31) + device.hashCode();
    }

    @Override
    @NonNull
    public DeviceType getDeviceKind()
    {
        // Prefers the device type held by the superclass and falls back to getGenericType when
        // that is null.
        DeviceType rv = getDeviceType();

        if (rv == null) {
            rv = getGenericType();
        }
        return rv;
    }

    @Override
    @NonNull
    public String toString()
    {
        return "BTLEConnectionParams [" + super.toString() + " " + device.getBtAddress() + "]";
    }

    @NonNull
    @Override
    protected JSONObject toJson()
            throws JSONException
    {
        final JSONObject json = super.toJson();

        // Only the address is stored; the JSON constructor rebuilds the device handle from it.
        json.put(BLUETOOTH_DEVICE_KEY, device.getBtAddress());

        return json;
    }

    /**
     * Returns the ANT connection params for this device.
     *
     * @return the ANT connection params, or null if none can be derived
     */
    @Nullable
    public AntConnectionParams asAntConnectionParams()
    {
        AntConnectionParams rv = null;
        // A -1 from parseDeviceNumber means no usable number, so the method returns null without
        // looking up a sensor type.
        final int deviceNumber = this.getDeviceNumber();

        if (deviceNumber != -1) {
            // The ANT sensor type is looked up from getSensorType, while the device number was
            // parsed using getDeviceKind.
            final hardware.connector.DeviceConstants.DeviceType deviceConstantType = getSensorType();

            Log2.debug(TAG, "asANTConnectionParams", this, deviceConstantType);
            final int antSensorType = AntSensorType.fromDeviceType(deviceConstantType);
            // 65535 marks a sensor type with no ANT counterpart. Transmission type
            // is always 0 here.
            if (antSensorType != 65535) {
                rv = new AntConnectionParams(antSensorType, deviceNumber, 0);
            }
        }
        return rv;
    }

    @NonNull
    public WriteRequest getDevice()
    {
        return device;
    }

    /**
     * Returns the device's name.
     *
     * @return the device's name.
     */
    @NonNull
    public String getDeviceName2()
    {
        return this.getDeviceName();
    }

    /**
     * Update stored Advertisement Data
     */
    public void setAdvertisingData(@NonNull BtleAdvData advData)
    {
        Log2.debug(TAG, "setAdvData", advData);
        // Replacement happens while holding the holder's monitor, so code that locks the same
        // holder sees either the old data or the new data.
        synchronized (advDataHolder) {
            advDataHolder.advData = advData;
        }
    }

    public BtleConnectionParams(
            @Nullable String deviceName,
            @NonNull WriteRequest device,
            @NonNull hardware.connector.DeviceConstants.DeviceType deviceType
    ) {
        // The transport is always BTLE here; deviceName may be null and is passed straight to the
        // superclass.
        super(Transport.BTLE, deviceType, deviceName);
        this.device = device;
    }

    protected BtleConnectionParams(@NonNull JSONObject json)
            throws JSONException
    {
        super(json);

        final String bluetoothDeviceAddress = json.getString(BLUETOOTH_DEVICE_KEY);

        // The device handle is rebuilt from the stored address through the adapter that
        // BluetoothAdapterFactory returns; a missing address key makes getString throw
        // JSONException before this point.
        device = BluetoothAdapterFactory.getAdapter().getRemoteDevice(bluetoothDeviceAddress);
    }

}
