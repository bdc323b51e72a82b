/*
 * Maps the target-power status codes 0 to 3 to constants. Lookups return null, or a caller-given
 * default, for any other code.
 */
package ant.fec.packet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum TargetPowerStatus {
    AT_TARGET_POWER(0),
    TOO_LOW(1),
    TOO_HIGH(2),
    UNDETERMINED (3);

    @NonNull
    public static final TargetPowerStatus[] VALUES = TargetPowerStatus.values();

    private final int code;

    TargetPowerStatus(int code) {
        this.code = code;
    }

    @Nullable
    public static TargetPowerStatus fromCode(int code) {
        for (TargetPowerStatus item : VALUES) {
            if (item.code == code) {
                return item;
            }
        }
        return null;
    }

    @NonNull
    public static TargetPowerStatus fromCodeOrDefault(int code, @NonNull TargetPowerStatus def) {
        TargetPowerStatus item = fromCode(code);
        return item != null ? item : def;
    }

    public int getCode() {
        return code;
    }
}
