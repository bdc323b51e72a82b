// Stand-in for the ANT+ plugin SDK's EventFlag (not served; the phone has no ANT radio): flags that come with each event from the plugin service.
package com.dsi.ant.plugins.antplus.pcc.defines;

import java.util.EnumSet;

/** Flags that come with each event from the plugin service. */
public enum EventFlag {
    UNRECOGNIZED_FLAG_PRESENT(0x01);

    private final long bit;

    EventFlag(long bit) {
        this.bit = bit;
    }

    /** The flags set in bits; bits that no flag names add UNRECOGNIZED_FLAG_PRESENT. */
    public static EnumSet<EventFlag> parseFlags(long bits) {
        EnumSet<EventFlag> flags = EnumSet.noneOf(EventFlag.class);
        long rest = bits;
        for (EventFlag flag : values()) {
            if ((bits & flag.bit) != 0) {
                flags.add(flag);
                rest &= ~flag.bit;
            }
        }
        if (rest != 0) {
            flags.add(UNRECOGNIZED_FLAG_PRESENT);
        }
        return flags;
    }
}
