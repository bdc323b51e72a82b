/*
 * Maps the one-byte protocol version codes to enum constants and back, so that any code other than
 * 0x00, 0x01 or 0x02 resolves to INVALID (0xFF).
 */
package app.device;

/**
 * Represents the ProtocolVersion data type.
 */
public enum ProtocolVersion {
    MINIMAL((short) 0x00),
    TRADITIONAL((short) 0x01),
    MODERN((short) 0x02),
    INVALID((short) 0xFF);

    protected short value;

    ProtocolVersion(short value) {
        this.value = value;
    }

    /**
     * Returns the first constant whose code matches, in declaration order; for example 0x02 gives
     * MODERN, and 0x05 falls through to INVALID.
     */
    public static ProtocolVersion fromValue(Short value) {
        for (ProtocolVersion protocolVersion : ProtocolVersion.values()) {
            if (value == protocolVersion.value) {
                return protocolVersion;
            }
        }
        return INVALID;
    }

    public static String nameOf(ProtocolVersion protocolVersion) {
        return protocolVersion.name();
    }

    public short getValue() {
        return value;
    }
}
