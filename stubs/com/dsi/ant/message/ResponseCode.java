// Stand-in for the ANT radio SDK's ResponseCode (not served; the phone has no ANT radio): the response codes of ANT channel response messages.
package com.dsi.ant.message;

/** Response codes of channel response messages, with their values in the ANT message protocol. */
public enum ResponseCode {
    RESPONSE_NO_ERROR(0x00),
    CHANNEL_IN_WRONG_STATE(0x15),
    CHANNEL_NOT_OPENED(0x16),
    CHANNEL_ID_NOT_SET(0x18),
    TRANSFER_IN_PROGRESS(0x1F),
    TRANSFER_IN_ERROR(0x21),
    INVALID_MESSAGE(0x28),
    INVALID_PARAMETER_PROVIDED(0x33),
    UNKNOWN(-1);

    private final int rawValue;

    ResponseCode(int rawValue) {
        this.rawValue = rawValue;
    }

    /** The response with the given code, UNKNOWN for any other. */
    public static ResponseCode fromRawValue(int rawValue) {
        for (ResponseCode code : values()) {
            if (code.rawValue == rawValue) {
                return code;
            }
        }
        return UNKNOWN;
    }
}
