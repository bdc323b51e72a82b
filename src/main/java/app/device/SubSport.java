package app.device;

import java.util.HashMap;
import java.util.Map;

/**
 * Sub sports of the FIT profile. There is one instance a code, so instances compare with ==; the codes
 * and names are those of the FIT SDK.
 */
public final class SubSport {

    private static final Map<Short, SubSport> BY_VALUE = new HashMap<>();

    public static final SubSport GENERIC = fromValue(com.garmin.fit.SubSport.GENERIC.getValue());
    public static final SubSport INVALID = fromValue(com.garmin.fit.SubSport.INVALID.getValue());

    protected final short value;

    private SubSport(short value) {
        this.value = value;
    }

    /**
     * Codes the FIT profile does not name give INVALID.
     */
    public static synchronized SubSport fromValue(Short value) {
        com.garmin.fit.SubSport sdkValue = com.garmin.fit.SubSport.getByValue(value);
        short code = (sdkValue != null) ? sdkValue.getValue() : com.garmin.fit.SubSport.INVALID.getValue();
        SubSport result = BY_VALUE.get(code);
        if (result == null) {
            result = new SubSport(code);
            BY_VALUE.put(code, result);
        }
        return result;
    }

    public short getValue() {
        return value;
    }

    @Override
    public String toString() {
        return com.garmin.fit.SubSport.getByValue(value).name();
    }
}
