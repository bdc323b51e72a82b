// Stand-in for the ANT radio SDK's AntCommandFailureReason (not served; the phone has no ANT radio): why a command failed.
package com.dsi.ant.channel;

/** Why a command to the ANT adapter failed. */
public enum AntCommandFailureReason {
    BACKGROUND_SCAN_IN_USE,
    CANCELLED,
    CHANNEL_RELEASING,
    CHANNEL_RESPONSE,
    INVALID_REQUEST,
    IO_ERROR,
    TRANSFER_FAILED,
    TRANSFER_IN_PROGRESS,
    UNKNOWN,
}
