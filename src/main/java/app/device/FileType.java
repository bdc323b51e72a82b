package app.device;

/**
 * FIT file types. Codes come from the FIT SDK profile.
 */
public enum FileType {
    ACTIVITY(com.garmin.fit.File.ACTIVITY),
    INVALID(com.garmin.fit.File.INVALID);

    protected final short value;

    FileType(com.garmin.fit.File sdkValue) {
        this.value = sdkValue.getValue();
    }

    /**
     * Codes without a constant here give INVALID.
     */
    public static FileType fromValue(Short value) {
        for (FileType type : values()) {
            if (value != null && value == type.value) {
                return type;
            }
        }
        return INVALID;
    }
}
