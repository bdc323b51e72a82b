/*
 * Wraps one status value and splits it into an equipment state and a lap-toggle flag.
 */
package ant.fec.packet;

import androidx.annotation.NonNull;
import app.codec.ByteUtils;

public class StateInfo {

    @NonNull
    private final EquipmentState state;

    private final boolean lapToggle;

    public StateInfo(int value) {
        // The low 3 bits give the state; 0 and codes 5 to 7 fall back to READY. Bit 3 is the lap
        // toggle. Example: 0x0B gives IN_USE with the lap toggle set.
        state = EquipmentState.fromCodeOrDefault(value & 0x07, EquipmentState.READY);
        lapToggle = ByteUtils.hasFlag(value, 0x08);
    }

    @NonNull
    public EquipmentState getState() {
        return state;
    }

    public boolean isLapToggle() {
        return lapToggle;
    }

    @Override
    public String toString() {
        return "FECStateInfo ["
                + state
                + " lapToggle=" + lapToggle
                + "]";
    }
}
