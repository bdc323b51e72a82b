// Stand-in for the ANT+ plugin SDK's state-update callback types under the name ChannelStateTracker gives them (not served; the phone has no ANT radio).
package com.dsi.ant.plugins.antplus.pcc;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.math.BigDecimal;
import java.util.EnumSet;

/** Callback types of a device's state updates. */
public final class ConfigLauncher {

    /** Receives a device's state update with its data and the receiver that sent it. */
    public interface UpdateListener {
        void onStateUpdate(long estTimestamp, EnumSet<EventFlag> eventFlags, int deviceState, long reportedCount,
                           BigDecimal data, Receiver sender);
    }

    /** The source of a state update. */
    public interface Receiver {
    }

    private ConfigLauncher() {
    }
}
