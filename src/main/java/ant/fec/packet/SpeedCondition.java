/*
 * Maps the speed-condition codes 0 to 2 to constants. CalibrationInProgressPacket decodes bits 6-7
 * of its condition byte through fromCode.
 */
package ant.fec.packet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum SpeedCondition {
    NOT_APPLICABLE(0),
    TOO_LOW(1),
    OK(2);

    @NonNull
    public static final SpeedCondition[] VALUES = SpeedCondition.values();

    private final int code;

    SpeedCondition(int code) {
        this.code = code;
    }

    /**
     * Code 3, the remaining 2-bit value, has no constant and returns null.
     */
    @Nullable
    public static SpeedCondition fromCode(int code) {
        for (SpeedCondition speedCondition : VALUES) {
            if (speedCondition.code == code) {
                return speedCondition;
            }
        }
        return null;
    }

    public int getCode() {
        return code;
    }
}
