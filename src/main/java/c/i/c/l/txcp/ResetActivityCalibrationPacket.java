/*
 * Builds the reset-activity-calibration request and decodes its response, which echoes one sport
 * mode byte. encodeRequest writes the opcode byte followed by the mode code; decode reads the mode
 * code back and rejects any code SportMode does not know.
 */
package c.i.c.l.txcp;

import androidx.annotation.NonNull;
import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.PrefixLogger;
import app.device.api.SportMode;

public class ResetActivityCalibrationPacket extends Packet {
    @NonNull private static final PrefixLogger LOG = new PrefixLogger("TXCPR_ResetActivityCalibrationPacket");

    public static byte[] encodeRequest(SportMode activityType) {
        Encoder encoder = new Encoder();
        encoder.writeUInt8(0x17);
        encoder.writeUInt8(activityType.getCode());
        return encoder.toByteArray();
    }

    /**
     * Returns null rather than throwing for an unknown mode code, which makes Packet.decodePacket
     * return null too. The mode byte is read whatever the response code is.
     */
    public static ResetActivityCalibrationPacket decode(ResponseCode rspCode, ByteReader reader) {
        int activityTypeCode = reader.readUnsignedByte();
        SportMode activityType = SportMode.fromCode(activityTypeCode);
        if (activityType == null) {
            LOG.error("decodeRsp invalid activityTypeCode", activityTypeCode);
            return null;
        }
        return new ResetActivityCalibrationPacket(rspCode, activityType);
    }

    private final SportMode activityType;

    private ResetActivityCalibrationPacket(ResponseCode rspCode, SportMode activityType) {
        super(0x81, rspCode);
        this.activityType = activityType;
    }

    public SportMode getActivityType() {
        return activityType;
    }

    @NonNull
    @Override
    public String toString() {
        return "TXCPR_ResetActivityCalibrationPacket [" + activityType + " " + getRspCode() + "]";
    }

}
