/*
 * Encodes the simulation-mode request, which carries grade, rolling resistance and wind
 * coefficient in one message, and models the reply, which holds only a response code.
 */
package device.trainer.packet;

import androidx.annotation.NonNull;

import app.ant.queue.ByteUuidUtils;

public class SetSimModePacket extends CpmPacket {

    public SetSimModePacket(@NonNull ResponseCode rspCode) {
        super(62, rspCode);
    }

    @NonNull
    public static byte[] encode(float gradePct,float crrCoef, float windCoef) {
        // Each value is scaled to its own fixed-point unit and truncated: grade in 0.01 percent,
        // so 2.5 percent gives 250, rolling resistance in 0.0001 and wind coefficient in 0.001.
        int fixedGradePct = ByteUuidUtils.toUnsignedShort((int)(gradePct * 100f)); // .01%
        int fixedCrrCoef = ByteUuidUtils.toUnsignedShort((int)(crrCoef * 10000)); // .0001
        int fixedWindCoef = ByteUuidUtils.toUnsignedShort((int)(windCoef * 1000));     // .001

        // Seven bytes: the opcode, then the three values as 16-bit little-endian fields in the
        // order grade, rolling resistance, wind.
        return new byte[]{
                Opcode.TRAINER_SET_SIM_MODE.getCode(),      //1 reqType
                (byte) fixedGradePct, (byte) (fixedGradePct>>8),  //2 .01%
                (byte) fixedCrrCoef, (byte) (fixedCrrCoef>>8),    //2 .0001
                (byte) fixedWindCoef, (byte) (fixedWindCoef>>8)   //2 .001
        };
    }

    @Override
    @NonNull
    public String toString() {
        return "CPMCPWR_SetModeSimPacket [" + getResponseCode2() + "]";
    }
}
