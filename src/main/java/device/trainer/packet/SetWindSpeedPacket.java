/*
 * Encodes a wind speed request as an offset 16-bit value in thousandths of a meter per second.
 * Speeds outside plus or minus 32.768 m/s are logged and clamped. The reply holds only a response
 * code.
 */
package device.trainer.packet;

import androidx.annotation.NonNull;

import app.ant.queue.ByteUuidUtils;
import app.log.PrefixLogger;

public class SetWindSpeedPacket extends CpmPacket {

    private static final PrefixLogger log = new PrefixLogger("CPMCPWR_SetWindSpeedPacket");

    public SetWindSpeedPacket(@NonNull ResponseCode rspCode) {
        super(68, rspCode);
    }

    @NonNull
    public static byte[] encode(float windSpeedMetersPerSecond) {
        float amount = 32.768f;

        // Clamps to the range the offset encoding can carry; the error log records the original
        // value before it is replaced.
        if(windSpeedMetersPerSecond>32.768) {
            log.error("encodeRequest",windSpeedMetersPerSecond,"mps too big, using",amount);
            windSpeedMetersPerSecond = amount;
        } else if(windSpeedMetersPerSecond<-32.768) {
            log.error("encodeRequest", windSpeedMetersPerSecond, "mps too small, using", -amount);
            windSpeedMetersPerSecond = -amount;
        }

        // Adds 32.768 so negative speeds become positive, scales by 1000 and bounds the result to
        // 0..65535. So 0 m/s gives 32768, -32.768 gives 0, and +32.768 reaches 65536 before the
        // cap lowers it to 65535.
        int fixedMetersPerSecond = ByteUuidUtils.toUnsignedShort(Math.min((int)(Math.max(windSpeedMetersPerSecond+32.768f,0)*1000.0), 65535));   //2 .001

        return new byte[]{
                Opcode.TRAINER_SET_WIND_SPEED.getCode(),  //1 reqType
                (byte)fixedMetersPerSecond, (byte)(fixedMetersPerSecond>>8)      //2 fixedMetersPerSecond .001
        };
    }

    @Override
    @NonNull
    public String toString() {
        return "CPMCPWR_SetWindSpeedPacket [" +
                getResponseCode2() + "]";
    }
}
