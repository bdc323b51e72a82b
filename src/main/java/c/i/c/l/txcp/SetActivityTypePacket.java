/*
 * Builds the set-activity-type request and decodes a response that reports both the requested
 * sport mode and the mode the device actually applied. encodeRequest emits the opcode byte and
 * then the requested mode code. decode reads the requested code and then the actual code; both
 * must map to a known SportMode, or the whole response decodes to null.
 */
package c.i.c.l.txcp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.Log2;
import app.device.api.SportMode;

public class SetActivityTypePacket extends Packet {
    @NonNull private static final String TAG = "TXCPR_SetActivityTypePacket";

    @NonNull
    public static byte[] encodeRequest(@NonNull SportMode requestedActivityType) {
        Encoder encoder = new Encoder();
        encoder.writeUInt8(0x0C);
        encoder.writeUInt8(requestedActivityType.getCode());
        return encoder.toByteArray();
    }

    @Nullable
    public static SetActivityTypePacket decode(@NonNull ResponseCode rspCode, @NonNull ByteReader reader) {
        int requestedActivityTypeCode = reader.readUnsignedByte();
        SportMode requestedActivityType = SportMode.fromCode(requestedActivityTypeCode);
        if (requestedActivityType == null) {
            Log2.error(TAG, "decodeRsp invalid requestedActivityTypeCode", requestedActivityTypeCode);
            return null;
        }
        int actualActivityTypeCode = reader.readUnsignedByte();
        SportMode actualActivityType = SportMode.fromCode(actualActivityTypeCode);
        if (actualActivityType == null) {
            Log2.error(TAG, "decodeRsp invalid actualActivityTypeCode", actualActivityTypeCode);
            return null;
        }
        return new SetActivityTypePacket(rspCode, requestedActivityType, actualActivityType);
    }

    /**
     * Never null, because decode returns null before construction when either mode lookup fails.
     */
    @NonNull private final SportMode requestedActivityType;
    @NonNull private final SportMode actualActivityType;

    private SetActivityTypePacket(@NonNull ResponseCode rspCode, @NonNull SportMode requestedActivityType, @NonNull SportMode actualActivityType) {
        super(0x84, rspCode);
        this.requestedActivityType = requestedActivityType;
        this.actualActivityType = actualActivityType;
    }

    @NonNull public SportMode getActualActivityType() {
        return actualActivityType;
    }

    @NonNull public SportMode getRequestedActivityType() {
        return requestedActivityType;
    }

    @NonNull
    @Override
    public String toString() {
        return "TXCPR_SetActivityTypePacket [req=" + requestedActivityType + " act=" + actualActivityType + " " + getRspCode() + "]";
    }

}
