package app.device;

/**
 * Profile types of message fields.
 */
public final class FieldType {

    private FieldType() {
    }

    /**
     * The profile type a field is declared with; the FIT base type is kept beside it.
     */
    public enum BaseType {
        ENUM, BYTE, UINT8, UINT16, UINT32, STRING, DATE_TIME, MESSAGE_INDEX, SWITCH, SPORT, SUB_SPORT;

        /**
         * The profile type of the same name, or null when the fork does not name it.
         */
        static BaseType fromName(String name) {
            for (BaseType type : values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
            return null;
        }
    }
}
