// Stand-in for the ANT radio SDK's MessageFromHostType (not served; the phone has no ANT radio): the kinds of command the host sends to the adapter.
package com.dsi.ant.message.fromhost;

/** Kinds of command that the host sends to the ANT adapter. */
public enum MessageFromHostType {
    ASSIGN_CHANNEL,
    CHANNEL_ID,
    CHANNEL_PERIOD,
    CHANNEL_RF_FREQUENCY,
    OPEN_CHANNEL,
    CLOSE_CHANNEL,
    BROADCAST_DATA,
    ACKNOWLEDGED_DATA,
    REQUEST_MESSAGE,
    OTHER,
}
