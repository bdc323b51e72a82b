/*
 * Payload-free packet that TrainerPacket.parse returns for the TRAINER_SET_GRADE opcode. The
 * received bytes are ignored.
 */
package device.trainer.packet;

import androidx.annotation.NonNull;

public class SetGradeResponsePacket extends TrainerPacket {

    public SetGradeResponsePacket(byte[] bytes) {
        super(72);
    }

    @Override
    @NonNull
    public String toString() {
        return "CPMCPW_SetGradePacket []";
    }
}
