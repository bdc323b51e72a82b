/*
 * Maps the numeric equipment-state codes 1 to 4 to constants and back.
 */
package ant.fec.packet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum EquipmentState {

    ASLEEP(1),
    READY(2),
    IN_USE(3),
    FINISHED_PAUSED(4);

    /**
     * The array is cached once, because values() returns a new copy on each call.
     */
    @NonNull
    public static final EquipmentState[] VALUES = EquipmentState.values();

    private final int code;

    EquipmentState(int code) {
        this.code = code;
    }

    /**
     * Does a linear scan; code 0 and any code above 4 return null.
     */
    @Nullable
    public static EquipmentState fromCode(int code) {
        for (EquipmentState item : VALUES) {
            if (item.code == code) {
                return item;
            }
        }
        return null;
    }

    @NonNull
    public static EquipmentState fromCodeOrDefault(int code, @NonNull EquipmentState def) {
        EquipmentState item = fromCode(code);
        return item != null ? item : def;
    }

    public int getCode() {
        return code;
    }
}
