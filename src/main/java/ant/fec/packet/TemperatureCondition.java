/*
 * Maps the temperature-condition codes 0 to 3 to constants.
 */
package ant.fec.packet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum TemperatureCondition {
    NOT_APPLICABLE(0),
    TOO_LOW(1),
    OK(2),
    TOO_HIGH(3);

    @NonNull
    public static final TemperatureCondition[] VALUES = TemperatureCondition.values();

    private final int code;

    TemperatureCondition(int code) {
        this.code = code;
    }

    /**
     * Every 2-bit value has a constant, so a 2-bit code always matches; codes outside 0 to 3
     * return null.
     */
    @Nullable
    public static TemperatureCondition fromCode(int code) {
        for (TemperatureCondition temperatureCondition : VALUES) {
            if (temperatureCondition.code == code) {
                return temperatureCondition;
            }
        }
        return null;
    }

    public int getCode() {
        return code;
    }
}
