/*
 * Response packet of type 59 with no payload, plus a request encoder that turns a grade into a
 * 16-bit value.
 */
package device.trainer.packet;

import androidx.annotation.NonNull;

import app.ant.queue.ByteUuidUtils;

public class SetGradePacket extends CpmPacket {

    public SetGradePacket(@NonNull ResponseCode responseCode) {
        super(59, responseCode);
    }

    @NonNull
    public static byte[] encodeRequest(float grade)
    {
        // A grade from -1 to +1 maps onto 0..65535, with 0 at 32768. For example, 0.05 gives
        // 34406, sent low byte first.
        int offset = Math.min((int)((grade + 1.0F) * (65536/2)), 65535);
        offset = ByteUuidUtils.toUnsignedShort(offset);
        byte c = Opcode.TRAINER_SET_GRADE.getCode();
        return new byte[] { c, (byte) offset, (byte) (offset >> 8)};
    }

    @Override
    @NonNull
    public String toString() {
        return "CPMCPWR_SetGradePacket [" + getResponseCode2() + "]";
    }

}
