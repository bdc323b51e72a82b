// Stand-in for the ANT radio SDK's DataMessage (not served; the phone has no ANT radio): a received data message: channel, 8 payload bytes and optional extended data.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ExtendedData;
import com.dsi.ant.message.ipc.AntMessageParcel;

import java.util.Arrays;

/**
 * A received data message. Content: channel number (byte 0), 8 payload bytes (1-8), then, when
 * the adapter adds them, flagged extended data (from byte 9).
 */
public abstract class DataMessage {

    private static final int PAYLOAD_OFFSET = 1;
    private static final int PAYLOAD_LENGTH = 8;
    private static final int EXTENDED_OFFSET = PAYLOAD_OFFSET + PAYLOAD_LENGTH;

    private final MessageFromAntType type;
    private final byte[] content;

    DataMessage(MessageFromAntType type, AntMessageParcel parcel) {
        this.type = type;
        this.content = parcel.getMessageContent();
    }

    /** The kind of data message. */
    public MessageFromAntType getMessageType() {
        return type;
    }

    /** The 8 payload bytes. */
    public byte[] getPayload() {
        return Arrays.copyOfRange(content, PAYLOAD_OFFSET, PAYLOAD_OFFSET + PAYLOAD_LENGTH);
    }

    /** Whether extended data follows the payload. */
    public boolean hasExtendedData() {
        return content.length > EXTENDED_OFFSET && content[EXTENDED_OFFSET] != 0;
    }

    /** The extended data, or null when there is none. */
    public ExtendedData getExtendedData() {
        return hasExtendedData() ? new ExtendedData(content, EXTENDED_OFFSET) : null;
    }
}
