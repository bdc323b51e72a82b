/*
 * Maps equipment-type codes to constants. The codes are 0x10 and 0x13 to 0x19. Lookups return
 * null, or a caller-given default, for unlisted codes.
 */
package ant.fec.packet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum EquipmentType {
    GENERAL(0x10),
    TREADMILL(0x13),
    ELLIPTICAL(0x14),
    STATIONARY_BIKE(0x15),
    ROWER(0x16),
    CLIMBER(0x17),
    NORDIC_SKIER(0x18),
    TRAINER(0x19);

    @NonNull
    public static final EquipmentType[] VALUES = EquipmentType.values();

    private final int code;

    EquipmentType(int code) {
        this.code = code;
    }

    /**
     * 0x11, 0x12 and any other unlisted code return null. GeneralDataPacket treats that null as an
     * error.
     */
    @Nullable
    public static EquipmentType fromCode(int code) {
        for (EquipmentType equipmentType : VALUES) {
            if (equipmentType.code == code) {
                return equipmentType;
            }
        }

        return null;
    }

    /**
     * Never returns null; unknown codes yield def.
     */
    @NonNull
    public static EquipmentType fromCodeOrDefault(int code, @NonNull EquipmentType def) {
        EquipmentType equipmentType = fromCode(code);
        return equipmentType != null ? equipmentType : def;
    }

    public int getCode() {
        return code;
    }

    /**
     * True only for TRAINER (0x19).
     */
    public boolean isTrainer() {
        return this == TRAINER;
    }
}
