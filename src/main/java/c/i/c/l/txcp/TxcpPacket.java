/*
 * Root of the decoded packet hierarchy and the entry point that turns a raw message into a packet.
 * decode reads a leading packet type byte: 0xFD for events and 0xFE for responses. It passes the
 * same reader on to EventPacket.decodeEvent or to Packet.decodePacket in this package, which read
 * the rest. OpCodes lists the request codes that start each request, and several request builders
 * and getRequestCode methods write the same values as literals.
 */
package c.i.c.l.txcp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.log.PrefixLogger;
import app.packet.Packet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class TxcpPacket extends Packet
{
    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger("TXCP_Packet");



    /**
     * Request op codes, each named after the packet class whose response Packet.decodePacket
     * builds for that code.
     */
    public static class OpCodes
    {
        public static final int GET_DEVICE_TIME = 0x01;
        public static final int SET_DEVICE_TIME = 0x02;
        public static final int GET_ACTIVITY_TYPE = 0x0B;
        public static final int SET_ACTIVITY_TYPE = 0x0C;
        public static final int GET_ACTIVITY_CALIBRATION = 0x15;
        public static final int SET_ACTIVITY_CALIBRATION = 0x16;
        public static final int RESET_ACTIVITY_CALIBRATION = 0x17;
        public static final int GET_CURRENT_SUMMARY = 0x1F;
        public static final int STOP_ACTIVITY = 0x20;
        public static final int ERASE_ACTIVITIES = 0x21;
        public static final int GET_SUMMARIES = 0x29;
        public static final int GET_ACTIVITY = 0x2A;
        public static final int GET_APP_CONFIG = 0x33;
        public static final int SET_APP_CONFIG = 0x34;
        public static final int RESET_APP_CONFIG = 0x35;
        public static final int VIBRATE = 0x3D;
        public static final int DUMP_ALL_STORAGE = 0x47;
        /**
         * As an int this is 252; cast to a byte it is -4, the value
         * AbortOperationPacket.getRequestCode returns.
         */
        public static final int ABORT_OPERATION = 0xFC;
        /**
         * CodeKind has SOURCE retention, so it is not kept in class files or at run time.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface CodeKind
        {
        }
    }



    protected TxcpPacket(final int type)
    {
        super(type);
    }



    @Nullable
    public static TxcpPacket decode(

        @NonNull final ByteReader reader)

        throws Packet.PacketException
    {
        // Example: a message starting with 0xFE goes to the response decoder and one starting with
        // 0xFD to the event decoder; any other first byte is logged and gives null.
        int packetTypeCode = reader.readUnsignedByte();
        PacketType packetType = PacketType.fromCode(packetTypeCode);
        if (packetType == null)
        {
            LOG.error("create invalid type code", packetTypeCode);
            return null;
        }

        switch (packetType)
        {
        case ResponsePacket:
            // The name is fully qualified because the imported app.packet.Packet would otherwise
            // be used.
            return c.i.c.l.txcp.Packet.decodePacket(reader);

        case EventPacket:
            return EventPacket.decodeEvent(reader);

        // Both constants have cases, so this branch runs only for a constant added without one.
        default:
            PrefixLogger.logStatic(packetType);
            return null;
        }
    }



    public enum PacketType
    {
        EventPacket(0xFD),
        ResponsePacket(0xFE);



        /**
         * Kept once because values() returns a new array on each call.
         */
        @NonNull
        public static final PacketType[] VALUES = PacketType.values();



        private final int code;



        PacketType(final int code)
        {
            this.code = code;
        }



        @Nullable
        public static PacketType fromCode(final int code)
        {
            for (PacketType value : PacketType.VALUES)
            {
                if (value.code == code)
                {
                    return value;
                }
            }
            return null;
        }



        public int getCode()
        {
            return this.code;
        }
    }
}
