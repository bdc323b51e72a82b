/*
 * Event sent when an activity ends. It is decoded from an unsigned 32-bit seconds-since-epoch
 * time, a download reason code and a save status code, in that order.
 */
package c.i.c.l.txcp;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.units.TimeInstant;
import app.device.api.ActivityDownload.DownloadReason;
import app.device.api.ActivityDownload.SaveStatus;
import app.packet.Packet;

public class ActivityEndedPacket extends EventPacket
{
    @NonNull
    private final DownloadReason reason;
    @NonNull
    private final SaveStatus state;
    @NonNull
    private final TimeInstant time;



    public ActivityEndedPacket(

        @NonNull final ByteReader reader)

        throws Packet.PacketException
    {
        super(139);
        // All three fields are read before validation, so the reader has moved past them even when
        // the constructor throws.
        long secondsSinceEpoch = reader.readUnsignedInt32();
        DownloadReason downloadReason = DownloadReason.fromCode(reader.readUnsignedByte());
        SaveStatus saveStatus = SaveStatus.fromCode(reader.readUnsignedByte());
        // Either code without a matching enum value rejects the packet. The message shows both
        // lookups, with null for the one that failed.
        if ((downloadReason == null) || (saveStatus == null))
        {
            throw new Packet.PacketException(downloadReason + " " + saveStatus);
        }
        this.time = TimeInstant.ofSeconds(secondsSinceEpoch);
        this.reason = downloadReason;
        this.state = saveStatus;
    }



    @NonNull
    public DownloadReason getReason()
    {
        return this.reason;
    }



    @NonNull
    public SaveStatus getState()
    {
        return this.state;
    }



    @NonNull
    public TimeInstant getTime()
    {
        return this.time;
    }



    @Override
    @NonNull
    public String toString()
    {
        return "TXCPE_ActivityEndedPacket [time=" + this.time + " reason=" + this.reason + " state=" + this.state + "]";
    }
}
