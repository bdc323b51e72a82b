/*
 * Builds the request that sets the rolling resistance coefficient, and represents its reply, whose
 * only state is the response code held by CpmPacket.
 */
package device.trainer.packet;

import androidx.annotation.NonNull;

import app.ant.queue.ByteUuidUtils;

public class SetRollingResistancePacket extends CpmPacket {

    public SetRollingResistancePacket(@NonNull ResponseCode rspCode) {
        super(61, rspCode);
    }

    @NonNull
    public static byte[] encode(float crrCoef) {
        // Scales the coefficient to units of 0.0001 and truncates toward zero, so 0.5 becomes
        // 5000, then writes the value low byte first.
        int fixedCrrCoef = ByteUuidUtils.toUnsignedShort((int)(crrCoef * 10000)); // .0001

        return new byte[]{
                Opcode.TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF.getCode(),   //1 reqType
                (byte)fixedCrrCoef, (byte)(fixedCrrCoef>>8)     //2 .0001
        };
    }

    @Override
    @NonNull
    public String toString() {
        return "CPMCPWR_SetRollingResistancePacket [" +
                getResponseCode2() + "]";
    }
}
