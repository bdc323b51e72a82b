package app.device;

import java.util.HashMap;
import java.util.Map;

/**
 * Sports of the FIT profile. There is one instance a code, so instances compare with ==; the codes
 * and names are those of the FIT SDK.
 */
public final class Sport {

    private static final Map<Short, Sport> BY_VALUE = new HashMap<>();

    public static final Sport CYCLING = fromValue(com.garmin.fit.Sport.CYCLING.getValue());
    public static final Sport INVALID = fromValue(com.garmin.fit.Sport.INVALID.getValue());

    protected final short value;

    private Sport(short value) {
        this.value = value;
    }

    /**
     * Codes the FIT profile does not name give INVALID.
     */
    public static synchronized Sport fromValue(Short value) {
        com.garmin.fit.Sport sdkValue = com.garmin.fit.Sport.getByValue(value);
        short code = (sdkValue != null) ? sdkValue.getValue() : com.garmin.fit.Sport.INVALID.getValue();
        Sport result = BY_VALUE.get(code);
        if (result == null) {
            result = new Sport(code);
            BY_VALUE.put(code, result);
        }
        return result;
    }

    public short getValue() {
        return value;
    }

    @Override
    public String toString() {
        return com.garmin.fit.Sport.getByValue(value).name();
    }
}
