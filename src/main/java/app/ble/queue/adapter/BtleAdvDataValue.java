/*
 * Pairs an advertising data type with an untyped value. As parse creates them, FITNESS_EQUIP_TYPE
 * holds a Byte and the other two types hold a Boolean, and the solicited one may be null.
 */
package app.ble.queue.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class BtleAdvDataValue {

    @NonNull
    private final BtleAdvDataType type;

    @Nullable
    private final Object value;

    public BtleAdvDataValue(@NonNull BtleAdvDataType type, @Nullable Object value) {
        this.type = type;
        this.value = value;
    }

    @NonNull
    public BtleAdvDataType getType() {
        return type;
    }

    @Nullable
    public Object getValue() {
        return value;
    }

    @NonNull
    @Override
    public String toString() {
        return "BTLEAdvDataValue [" + type + " " + value + "]";
    }

    /**
     * Keys used in BtleAdvData's EnumMap.
     */
    public enum BtleAdvDataType {
        FITNESS_EQUIP_TYPE,
        FITNESS_EQUIP_QR_CODE_COMPATIBLE,
        FITNESS_EQUIP_SOLICITED_ADVERTISE,
    }

}
