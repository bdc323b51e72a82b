// Stand-in for the ANT radio SDK's AcknowledgedDataMessage (not served; the phone has no ANT radio): a received acknowledged data message.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

/** A received acknowledged data message. */
public final class AcknowledgedDataMessage extends DataMessage {
    public AcknowledgedDataMessage(AntMessageParcel parcel) {
        super(MessageFromAntType.ACKNOWLEDGED_DATA, parcel);
    }
}
