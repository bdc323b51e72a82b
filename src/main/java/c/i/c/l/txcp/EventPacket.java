/*
 * Base class for event packets, plus the dispatcher that decodes them. TxcpPacket.decode has
 * already taken the 0xFD packet type byte. decodeEvent reads the next byte as an event code and
 * hands the same reader to the matching subclass constructor, which reads the rest. EventCode maps
 * codes to constants by a linear scan.
 */
package c.i.c.l.txcp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.log.PrefixLogger;
import app.packet.Packet;

public abstract class EventPacket extends TxcpPacket
{
    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger("TXCPE_Packet");



    protected EventPacket(final int type)
    {
        super(type);
    }



    @Nullable
    public static EventPacket decodeEvent(

        @NonNull final ByteReader reader)

        throws Packet.PacketException
    {
        // Example: after 0xFD, the bytes 0x65 0x07 select ActivityPart and yield an
        // ActivityPartPacket with sequence number 7.
        int eventCodeCode = reader.readUnsignedByte();
        EventCode eventCode = EventCode.fromCode(eventCodeCode);
        // Codes with no constant are logged and give null.
        if (eventCode == null)
        {
            LOG.error("create invalid event code", eventCodeCode);
            return null;
        }

        switch (eventCode)
        {
        case ActivityStarted:
            return new ActivityStartedPacket(reader);

        case ActivityEnded:
            return new ActivityEndedPacket(reader);

        case SummariesPart:
            return new SummariesPartPacket(reader);

        case ActivityPart:
            return new ActivityPartPacket(reader);

        case DumpPart:
            return new DumpPartPacket(reader);

        // Code 0x00 is a known constant that decodes to no packet and, unlike an unknown code, is
        // not logged.
        case None:
            return null;

        // Every constant has its own case, so this branch runs only for a constant added without
        // one.
        default:
            PrefixLogger.logStatic(eventCode);
            return null;
        }
    }



    public enum EventCode
    {
        None(0x00),
        ActivityStarted(0x02),
        ActivityEnded(0x03),
        SummariesPart(0x64),
        ActivityPart(0x65),
        DumpPart(0x66);



        /**
         * values() builds a new array on each call, so the array is kept once for fromCode's
         * scans.
         */
        @NonNull
        public static final EventCode[] VALUES = EventCode.values();



        private final int code;



        EventCode(final int code)
        {
            this.code = code;
        }



        @Nullable
        public static EventCode fromCode(final int code)
        {
            for (EventCode value : EventCode.VALUES)
            {
                if (value.code == code)
                {
                    return value;
                }
            }
            return null;
        }



        /**
         * Unknown codes give defaultValue instead of null.
         */
        @NonNull
        public static EventCode fromCodeOrDefault(

            final int code,
            @NonNull final EventCode defaultValue)
        {
            EventCode value = fromCode(code);
            return ((value != null) ? value : defaultValue);
        }



        public int getCode()
        {
            return this.code;
        }
    }
}
