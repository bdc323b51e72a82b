// Stand-in for the ANT+ plugin SDK's BatteryStatus (not served; the phone has no ANT radio): the battery status field of the ANT+ common battery page.
package com.dsi.ant.plugins.antplus.pcc.defines;

/** Battery status, with its 3-bit value in the ANT+ common battery status page. */
public enum BatteryStatus {
    NEW(1),
    GOOD(2),
    OK(3),
    LOW(4),
    CRITICAL(5),
    INVALID(7),
    UNRECOGNIZED(-1);

    private final int intValue;

    BatteryStatus(int intValue) {
        this.intValue = intValue;
    }

    /** The status with the given value, UNRECOGNIZED for any other. */
    public static BatteryStatus getValueFromInt(int intValue) {
        for (BatteryStatus status : values()) {
            if (status.intValue == intValue) {
                return status;
            }
        }
        return UNRECOGNIZED;
    }
}
