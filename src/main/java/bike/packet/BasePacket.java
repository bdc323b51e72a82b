/*
 * Decodes the first byte of an incoming bike message and hands the rest of the reader to the
 * matching subclass parser. It also holds the flag bits, op codes and type codes that the
 * subclasses share for decoding and encoding. A type byte of 0xFD goes to the event parser and
 * 0xFE to the response parser. Each of those parsers reads more header bytes from the same reader,
 * so the reader must sit on the type byte when parse is called.
 */
package bike.packet;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.log.Log2;
import app.packet.Packet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Base of all bike packets.  All bike packets contain a type code, so this class includes a static
 * parse() method to read the type code and create the correct packet object from the reader.
 */
public abstract class BasePacket extends Packet {

    @NonNull
    private static final String TAG = "BCP_Packet";

    /**
     * Bit masks for the flags byte of a configuration payload; they combine, e.g. 0x83 is brake,
     * front gear and shifting type together.
     */
    protected static final int SHIFT_TYPE_FLAG = 0x01;
    protected static final int FRONT_GEAR_FLAG = 0x02;
    protected static final int REAR_GEAR_FLAG  = 0x04;
    protected static final int BRAKE_FLAG      = 0x80;

    protected BasePacket(int packetType) {
        super(packetType);
    }


    @Nullable
    public static BasePacket parse(@NonNull ByteReader br) throws PacketException {
        // Consumes only the type byte; the chosen sub-parser continues from the next byte.
        int typeCode = br.readUnsignedByte();
        
        switch (typeCode) {
            case TypeCodes.EVENT_PACKET_TYPE:
                return EventPacket.parseEvent(br);
            case TypeCodes.RESPONSE_PACKET_TYPE:
                return ResponsePacket.parseResponse(br);               
            default:
                // Unknown type codes are logged and yield null rather than an exception, so
                // callers must check the result.
                Log2.error(TAG, "Unexpected type code " + typeCode);
                return null;
        }
    }


    protected static class OpCodes {
        public static final int READ_CONFIG      = 0x01;
        public static final int WRITE_CONFIG     = 0x02;
        public static final int READ_HEALTH      = 0x03;

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({
                READ_CONFIG,
                WRITE_CONFIG,
                READ_HEALTH,
        })
        public @interface OpCodeDef {}
    }

    //----------------------------------------------------------------------------------------------

    protected static class TypeCodes {

        // Event packet type
        public static final int EVENT_PACKET_TYPE = 0xFD;

        // Response packet type
        public static final int RESPONSE_PACKET_TYPE = 0xFE;

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({
                EVENT_PACKET_TYPE,
                RESPONSE_PACKET_TYPE,
        })
        public @interface TypeCodeDef {}
    }
}
