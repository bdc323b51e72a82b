/*
 * Response packet of type 185 that may carry an FTP power and percent, with a request encoder
 * writing the opcode and then both values as 16 bits each.
 */
package device.trainer.packet;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.codec.Encoder;

public class SetModeFtpPacket extends CpmPacket {
    private final int ftpPower;
    private final int ftpPercent;

    public SetModeFtpPacket(CpmPacket.ResponseCode responseCode, ByteReader reader) {
        super(185, responseCode);
        // Both values are read together when any bytes remain. With none, both are -1 to mark them
        // absent.
        if(reader.remaining() > 0) {
            this.ftpPower   = reader.readUnsignedShort();
            this.ftpPercent = reader.readUnsignedShort();
        } else {
            this.ftpPower   = -1;
            this.ftpPercent = -1;
        }
    }

    public static byte[] encodeRequest(int ftpPower, int ftpPercent) {
        Encoder e = new Encoder();
        e.writeUInt8(Opcode.TRAINER_SET_FTP_MODE.getCode());
        // Power is written before percent, the same order the response constructor reads them.
        e.writeUInt16(ftpPower);

        e.writeUInt16(ftpPercent);

        return e.toByteArray();
    }

    public int getFtpPercent() {
        return ftpPercent;
    }

    public int getFtpPower() {
        return ftpPower;
    }

    @Override
    @NonNull
    public String toString() {
        return "CPMCPWR_SetModeFtpPacket [ftpPower=" + ftpPower + ", ftpPercent=" + ftpPercent + ", getRspCode()=" + getResponseCode2() + "]";
    }
}
