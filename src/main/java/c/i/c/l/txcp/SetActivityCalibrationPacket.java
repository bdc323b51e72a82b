/*
 * Builds the set-activity-calibration request and decodes its response. The request is the opcode,
 * the sport mode code, a one-byte value and 1 to 15 data bytes. The response carries the mode code
 * and then a value byte.
 */
package c.i.c.l.txcp;

import androidx.annotation.NonNull;
import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.PrefixLogger;
import app.device.api.SportMode;

public class SetActivityCalibrationPacket extends Packet {
    @NonNull private static final PrefixLogger LOG = new PrefixLogger("TXCPR_SetActivityCalibrationPacket");

    public static byte[] encodeRequest(SportMode activityType, int value, byte[] data) {
        // Rejects empty or over-long data before anything is encoded, so a request is at most 18
        // bytes.
        if (data.length < 1 || data.length > 15)
            throw new IllegalArgumentException("TXCPR_SetActivityCalibrationPacket.encodeRequest() data must be between 1-15 bytes long (inclusive)");
        Encoder encoder = new Encoder();
        encoder.writeUInt8(0x16);
        encoder.writeUInt8(activityType.getCode());
        encoder.writeUInt8(value);
        encoder.writeBytes(data);
        return encoder.toByteArray();
    }

    /**
     * An unknown mode code returns null and leaves the value byte unread. Both bytes are read
     * regardless of the response code.
     */
    public static SetActivityCalibrationPacket decode(ResponseCode rspCode, ByteReader reader) {
        int activityTypeCode = reader.readUnsignedByte();
        SportMode activityType = SportMode.fromCode(activityTypeCode);
        if (activityType == null) {
            LOG.error("decodeRsp invalid activityTypeCode", activityTypeCode);
            return null;
        }
        int value = reader.readUnsignedByte();
        return new SetActivityCalibrationPacket(rspCode, activityType, value);
    }

    private final SportMode activityType;
    private final int value;

    private SetActivityCalibrationPacket(ResponseCode rspCode, SportMode activityType, int value) {
        super(0x83, rspCode);
        this.activityType = activityType;
        this.value = value;
    }

    public SportMode getActivityType() {
        return activityType;
    }

    public int getValue() {
        return value;
    }

    @NonNull
    @Override
    public String toString() {
        return "TXCPR_SetActivityCalibrationPacket [" + activityType + " " + value + " " + getRspCode() + "]";
    }
}
