/*
 * Encodes the wind resistance coefficient request under the TRAINER_SET_C opcode, and represents
 * the reply, which holds only a response code.
 */
package device.trainer.packet;

import androidx.annotation.NonNull;

import app.ant.queue.ByteUuidUtils;

public class SetWindResistancePacket extends CpmPacket {

    public SetWindResistancePacket(@NonNull ResponseCode rspCode) {
        super(67, rspCode);
    }

    @NonNull
    public static byte[] encode(float windCoef) {
        // Scaled to units of 0.001 and truncated, so 0.5 becomes 500, then sent as two bytes, low
        // byte first.
        int fixedWindCoef = ByteUuidUtils.toUnsignedShort((int) (windCoef * 1000));     // .001

        return new byte[]{
                Opcode.TRAINER_SET_C.getCode(),      //1 reqType
                (byte)fixedWindCoef, (byte)(fixedWindCoef>>8)     //2 .001
        };
    }

    @Override
    @NonNull
    public String toString() {
        return "CPMCPWR_SetWindResistancePacket [" +
                getResponseCode2() + "]";
    }

}
