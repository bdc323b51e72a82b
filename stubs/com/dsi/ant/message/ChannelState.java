// Stand-in for the ANT radio SDK's ChannelState (not served; the phone has no ANT radio): a channel's state as its status message reports it.
package com.dsi.ant.message;

/** A channel's state, from bits 0-1 of its status. */
public enum ChannelState {
    UNASSIGNED,
    ASSIGNED,
    SEARCHING,
    TRACKING;

    /** The state in bits 0-1 of a channel status byte. */
    public static ChannelState fromStatusByte(int status) {
        return values()[status & 0x03];
    }
}
