// Stand-in for the ANT radio SDK's EventCode (not served; the phone has no ANT radio): the event codes of ANT channel event messages.
package com.dsi.ant.message;

/** Event codes of channel event messages, with their values in the ANT message protocol. */
public enum EventCode {
    RX_SEARCH_TIMEOUT(0x01),
    RX_FAIL(0x02),
    TX(0x03),
    TRANSFER_RX_FAILED(0x04),
    TRANSFER_TX_COMPLETED(0x05),
    TRANSFER_TX_FAILED(0x06),
    CHANNEL_CLOSED(0x07),
    RX_FAIL_GO_TO_SEARCH(0x08),
    CHANNEL_COLLISION(0x09),
    TRANSFER_TX_START(0x0A),
    UNKNOWN(-1);

    private final int rawValue;

    EventCode(int rawValue) {
        this.rawValue = rawValue;
    }

    /** The event with the given code, UNKNOWN for any other. */
    public static EventCode fromRawValue(int rawValue) {
        for (EventCode code : values()) {
            if (code.rawValue == rawValue) {
                return code;
            }
        }
        return UNKNOWN;
    }
}
