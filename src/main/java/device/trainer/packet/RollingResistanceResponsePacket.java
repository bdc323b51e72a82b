/*
 * Payload-free packet that TrainerPacket.parse returns for the TRAINER_SET_C opcode. The received
 * bytes are ignored.
 */
package device.trainer.packet;

import androidx.annotation.NonNull;

public class RollingResistanceResponsePacket extends TrainerPacket {

    public RollingResistanceResponsePacket(byte[] bytes) {
        super(73);
    }

    @Override
    @NonNull
    public String toString() {
        return "CPMCPW_SetRollingResistancePacket []";
    }
}
