// Stand-in for the ANT radio SDK's BroadcastDataMessage (not served; the phone has no ANT radio): a received broadcast data message.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

/** A received broadcast data message. */
public final class BroadcastDataMessage extends DataMessage {
    public BroadcastDataMessage(AntMessageParcel parcel) {
        super(MessageFromAntType.BROADCAST_DATA, parcel);
    }
}
