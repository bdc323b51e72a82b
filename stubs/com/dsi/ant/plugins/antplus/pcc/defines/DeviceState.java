// Stand-in for the ANT+ plugin SDK's DeviceState (not served; the phone has no ANT radio): the state of the connection to an ANT+ device.
package com.dsi.ant.plugins.antplus.pcc.defines;

/** State of the connection to an ANT+ device. */
public enum DeviceState {
    DEAD,
    CLOSED,
    SEARCHING,
    TRACKING,
    PROCESSING_REQUEST,
    UNRECOGNIZED,
}
