/*
 * Encodes the wheel circumference request and represents its reply, which carries only the
 * response code.
 */
package device.trainer.packet;

import androidx.annotation.NonNull;

import app.ant.queue.ByteUuidUtils;

public class SetWheelCircumferencePacket extends CpmPacket {

    public SetWheelCircumferencePacket(@NonNull ResponseCode rspCode) {
        super(66, rspCode);
    }

    @NonNull
    public static byte[] encode(float meters) {
        // Circumference is sent in tenths of a meter and truncated, so 2.5 m gives 25.
        int fixedWheelCircumference = ByteUuidUtils.toUnsignedShort((int)(meters*10.0));   //2 x10

        // Three bytes: the opcode, then the value low byte first.
        return new byte[]{
                Opcode.TRAINER_SET_WHEEL_CIRCUMFERENCE.getCode(),             //1 reqType
                (byte)fixedWheelCircumference, (byte)(fixedWheelCircumference>>8)       //2 circumference
        };
    }

    @Override
    @NonNull
    public String toString() {
        return "CPMCPWR_SetWheelCircumferencePacket [" +
                getResponseCode2() + "]";
    }

}
