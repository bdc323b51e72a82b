// Stand-in for the ANT radio SDK's ChannelResponseMessage (not served; the phone has no ANT radio): the adapter's response to a command; content is channel, command id, response code.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ResponseCode;
import com.dsi.ant.message.ipc.AntMessageParcel;

/** The adapter's response to a command. Content: channel number, id of the command, response code. */
public final class ChannelResponseMessage {

    private final ResponseCode responseCode;

    public ChannelResponseMessage(AntMessageParcel parcel) {
        byte[] content = parcel.getMessageContent();
        responseCode = ResponseCode.fromRawValue(content[2] & 0xFF);
    }

    /** The response. */
    public ResponseCode getResponseCode() {
        return responseCode;
    }
}
