/*
 * Response packet of type 52 with no payload. Its request is just the spindown opcode, returned as
 * a single byte rather than an array.
 */
package device.trainer.packet;

import androidx.annotation.NonNull;

public class InitSpindownPacket extends CpmPacket {

    public InitSpindownPacket(@NonNull ResponseCode responseCode) {
        super(52, responseCode);
    }

    public static byte encodeRequest() {
        return Opcode.TRAINER_INIT_SPINDOWN.getCode();
    }

    @Override
    @NonNull
    public String toString() {
        return "CPMCPWR_InitSpindownPacket [" + getResponseCode2() + "]";
    }
}
