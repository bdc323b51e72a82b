// Stand-in for the ANT radio SDK's BurstTransferDataMessage (not served; the phone has no ANT radio): one received packet of a burst transfer.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

/** One received packet of a burst transfer. */
public final class BurstTransferDataMessage extends DataMessage {
    public BurstTransferDataMessage(AntMessageParcel parcel) {
        super(MessageFromAntType.BURST_TRANSFER_DATA, parcel);
    }
}
