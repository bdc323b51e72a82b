/*
 * Parses one activity summary record from a reader and exposes it as an
 * ActivityDownload.Activity2. Every format starts with a start time in seconds, a duration in
 * seconds, two skipped bytes and a sport code. Current-session format 1 and session-summary format
 * 0 then add an average heart rate byte and a motion count, while current-session format 0 stops
 * there. The two factories map a format number to a SummaryKind, and return null for formats they
 * do not know or when parsing throws. The Activity2 getters return these fields under other names.
 */
package c.i.c.l.txcp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.log.PrefixLogger;
import app.units.Rate;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.device.api.ActivityDownload;
import app.device.api.SportMode;
import app.packet.Packet;

public class TxcpSummary implements ActivityDownload.Activity2
{
    @Nullable
    private final Rate avgHeartrate;
    @NonNull
    private final SportMode activityType;
    @NonNull
    private final TimePeriod duration;
    /**
     * -1 when the format has no motion count.
     */
    private final int motionCount;
    @NonNull
    private final TimeInstant startTime;



    /**
     * Selects which layout the constructor reads; the factories choose it from the format number.
     */
    private enum SummaryKind
    {
        SESSION_SUMMARY_0,
        CURRENT_SESSION_0,
        CURRENT_SESSION_1
    }



    /**
     * Fields are read in record order, so the reader must be positioned at the start time.
     */
    private TxcpSummary(

        @NonNull final SummaryKind kind,
        @NonNull final ByteReader reader)

        throws Packet.PacketException
    {
        this.startTime = TimeInstant.ofSeconds(reader.readUnsignedInt32());
        this.duration = TimePeriod.ofSeconds(reader.readUnsignedInt24());

        reader.readUnsignedShort(); // Skipped field

        SportMode sportMode = SportMode.fromCode(reader.readUnsignedByte());
        // Unknown activity types fall back to running
        this.activityType = sportMode != null ? sportMode : SportMode.RUNNING;

        switch (kind)
        {
        case CURRENT_SESSION_0:
            // Format 0 ends after the sport code: there is no heart rate, and -1 marks the missing
            // motion count that getId returns.
            this.avgHeartrate = null;
            this.motionCount = -1;
            break;

        case CURRENT_SESSION_1:
        case SESSION_SUMMARY_0:
            // Heart rate is one unsigned byte taken as a per-minute rate, so 142 gives 142 per
            // minute.
            this.avgHeartrate = Rate.fromPerMinute(reader.readUnsignedByte());
            this.motionCount = reader.readUnsignedInt24();
            break;

        default:
            // This really can't happen because of the switch statement, but the compiler wants
            // a default case
            throw new Packet.PacketException("Unexpected enum constant " + kind);
        }
    }



    @Nullable
    public static TxcpSummary ofCurrentSession(

        final int format,
        @NonNull final ByteReader reader)
    {
        // Only formats 0 and 1 are known. Any other format gives null with no log entry, unlike in
        // ofSessionSummary.
        switch (format)
        {
        case 0:
            try
            {
                return new TxcpSummary(SummaryKind.CURRENT_SESSION_0, reader);
            }
            catch (Packet.PacketException e)
            {
                // Parse errors are printed and turned into null, so callers need only a null
                // check.
                e.printStackTrace();
                return null;
            }
        case 1:
            try
            {
                return new TxcpSummary(SummaryKind.CURRENT_SESSION_1, reader);
            }
            catch (Packet.PacketException e)
            {
                e.printStackTrace();
                return null;
            }
        default:
            return null;
        }
    }



    @Nullable
    public static TxcpSummary ofSessionSummary(

        final int format,
        @NonNull final ByteReader reader)
    {
        // Session summaries exist only in format 0; any other format is logged and gives null.
        if (format != 0)
        {
            PrefixLogger.logStatic("Unexpected session summary format " + format);
            return null;
        }
        try
        {
            return new TxcpSummary(SummaryKind.SESSION_SUMMARY_0, reader);
        }
        catch (Packet.PacketException e)
        {
            e.printStackTrace();
            return null;
        }
    }



    /**
     * Returns the sport code read from the record.
     */
    @NonNull
    @Override
    public SportMode getSummary()
    {
        return this.activityType;
    }



    @NonNull
    @Override
    public TimePeriod getDuration()
    {
        return this.duration;
    }



    /**
     * Returns the average heart rate, which is null for current-session format 0.
     */
    @Nullable
    @Override
    public Rate getStart()
    {
        return this.avgHeartrate;
    }



    /**
     * Returns the record's start time, which GetActivityPacket.buildRequest sends to ask for the
     * activity.
     */
    @NonNull
    @Override
    public TimeInstant getEnd()
    {
        return this.startTime;
    }



    @Override
    public String toString()
    {
        return "TXCP_Summary [activityType=" + this.activityType + ", startTime="
            + this.startTime + ", duration=" + this.duration + ", avgHeartrate="
            + this.avgHeartrate + ", motionCount=" + this.motionCount + "]";
    }



    /**
     * Returns the motion count, which is -1 for current-session format 0.
     */
    @Override
    public int getId()
    {
        return this.motionCount;
    }
}
