/*
 * Parses advertising data into a manufacturer id and a map of typed values. parse reads an
 * unsigned 16-bit manufacturer id first. Only for FITNESS_EQUIP devices does it go on to read an
 * equipment-type byte and a flags byte, from which it derives three values. Null input gives id 0
 * and an empty map. An exception while reading gives null rather than partial data. Callers read
 * results through getValue, getValueForType and hasValue.
 */
package app.ble.queue.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.log.Log2;
import app.ble.queue.adapter.BtleAdvDataValue.BtleAdvDataType;
import hardware.connector.DeviceConstants.DeviceType;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/** Data associated with a Btle Adv. */
public class BtleAdvData {

    @NonNull
    private static final String LOG_TAG = "BTLEAdvData";

    private final int manufacturerId;

    @NonNull
    private final Map<BtleAdvDataType, BtleAdvDataValue> values;

    /**
     * unmodifiableMap wraps without copying. parse keeps no other reference to the EnumMap, so the
     * contents cannot change afterwards.
     */
    private BtleAdvData(int manufacturerId, @NonNull Map<BtleAdvDataType, BtleAdvDataValue> values) {
        this.manufacturerId = manufacturerId;
        this.values = Collections.unmodifiableMap(values);
    }

    @Nullable
    public static BtleAdvData parse(@NonNull DeviceType deviceType, @Nullable byte[] advData) {
        try {

            Map<BtleAdvDataType, BtleAdvDataValue> advDataValues = new EnumMap<>(BtleAdvDataType.class);

            int manufacturerId = 0;

            if (advData != null) {

                ByteReader reader = new ByteReader(advData);
                manufacturerId = reader.readUnsignedShort();

                if (deviceType == DeviceType.FITNESS_EQUIP) {
                    // Boxed as Byte because values are stored as Object. Any bytes after the flags
                    // byte are ignored.
                    Byte equipType = (byte) reader.readUnsignedByte();
                    byte flags = (byte) reader.readUnsignedByte();

                    BtleAdvDataValue fitnessEquipType = new BtleAdvDataValue(BtleAdvDataType.FITNESS_EQUIP_TYPE, equipType);
                    Log2.verboseValue(LOG_TAG, "create", fitnessEquipType);
                    advDataValues.put(BtleAdvDataType.FITNESS_EQUIP_TYPE, fitnessEquipType);

                    // Flag examples: 0x07 gives QR true and solicited true; 0x05 gives QR true and
                    // solicited null, since bit 2 says no solicited value is present; 0x02 gives
                    // QR false and solicited false.
                    Boolean qrCodeCompatible = (flags & FLAG_QR_CODE_COMPATIBLE) > 0;

                    BtleAdvDataValue fitnessEquipQrCodeCompatible = new BtleAdvDataValue(BtleAdvDataType.FITNESS_EQUIP_QR_CODE_COMPATIBLE, qrCodeCompatible);
                    Log2.verboseValue(LOG_TAG, "create", fitnessEquipQrCodeCompatible);
                    advDataValues.put(BtleAdvDataType.FITNESS_EQUIP_QR_CODE_COMPATIBLE, fitnessEquipQrCodeCompatible);

                    // Null means the advertisement states nothing. The entry is still added, so
                    // hasValue returns true while the wrapped value is null.
                    Boolean solicitedAdv = null;
                    if ((flags & FLAG_SOLICITED_PRESENT) > 0) {
                        solicitedAdv = (flags & FLAG_SOLICITED_VALUE) > 0;
                    }
                    BtleAdvDataValue fitnessEquipSolicitedAdv = new BtleAdvDataValue(BtleAdvDataType.FITNESS_EQUIP_SOLICITED_ADVERTISE, solicitedAdv);
                    Log2.verboseValue(LOG_TAG, "create", fitnessEquipSolicitedAdv);
                    advDataValues.put(BtleAdvDataType.FITNESS_EQUIP_SOLICITED_ADVERTISE, fitnessEquipSolicitedAdv);
                }
            }

            return new BtleAdvData(manufacturerId, advDataValues);

        } catch (Exception e) {
            // Any failure while reading is reported here instead of being thrown to the caller.
            Log2.errorValue(LOG_TAG, "create Exception", e);
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Same lookup as getValueForType. Returns null for types parse did not add, such as all three
     * for non-fitness devices.
     */
    @Nullable
    public BtleAdvDataValue getValue(@NonNull BtleAdvDataType btleAdvDataType) {
        return values.get(btleAdvDataType);
    }

    @Nullable
    public BtleAdvDataValue getValueForType(@NonNull BtleAdvDataType type) {
        return values.get(type);
    }

    public int getManufacturerId() {
        return manufacturerId;
    }

    /**
     * True even when the stored value itself is null, as with an absent solicited flag.
     */
    public boolean hasValue(BtleAdvDataType type) {
        return values.containsKey(type);
    }

    /**
     * Bit masks applied to the flags byte read in parse.
     */
    private static final int FLAG_QR_CODE_COMPATIBLE = 1;

    private static final int FLAG_SOLICITED_PRESENT = 2;

    private static final int FLAG_SOLICITED_VALUE = 4;

    @NonNull
    @Override
    public String toString() {
        return "BTLEAdvData [manufacturerId=" + manufacturerId + " advDataValues=" + values.size() + "]";
    }

}
