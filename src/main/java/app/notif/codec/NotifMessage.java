package app.notif.codec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.log.Log2;
import app.packet.Packet;

/**
 * Base of the notification packets. parse() reads the one-byte op code and hands the rest of the
 * reader to the matching decoder, as NotifReqCodec and NotifEventCodec write them: 0 and 1 are
 * request parts (continued, last), 2 is the response to a request, 5 and 6 are event parts
 * (continued, last).
 */
public abstract class NotifMessage extends Packet {

    @NonNull
    private static final String TAG = "BNotifMessage";

    protected NotifMessage(int type) {
        super(type);
    }

    @Nullable
    public static NotifMessage parse(@NonNull ByteReader reader) {
        int opCode = reader.readUnsignedByte();
        switch (opCode) {
            case 2:
                return NotifReqCodec.decodeRsp(reader);
            case 5:
                return NotifEventCodec.decodeRspPart(reader, false);
            case 6:
                return NotifEventCodec.decodeRspPart(reader, true);
            default:
                Log2.errorArgs(TAG, "parse unrecognized opcode", opCode);
                return null;
        }
    }
}
