/*
 * Holds one running speed and cadence reading, with a presence flag beside each value so callers
 * can tell a missing field from a zero. It can be built empty and filled through chained setters,
 * built from nullable boxed values, or decoded from a byte array whose first byte says which
 * optional fields follow. Each setter stores its value and sets the matching flag. The setters and
 * getters are synchronized on the instance, while the constructors and toString are not.
 */
package c.i.c.l.rscm;

import androidx.annotation.NonNull;

import app.codec.ByteUtils;
import app.packet.Packet;

public class RscmPacket extends Packet
{
    private boolean hasCadence;
    private boolean hasTotalDistance;
    private boolean hasDuration;
    private boolean hasSpeed;
    private boolean hasStrideLength;
    private boolean hasRunning;
    private long duration;
    private double speedMps;
    private int cadenceRpm;
    private double strideLengthMeters;
    private boolean running;
    private long totalDistance; // In 0.1m

    /**
     * 32-bit masks: setDuration(0x100000005L) stores 5, and -1 becomes 0xFFFFFFFF.
     */
    public static final long MAX_DURATION = 0xFFFFFFFFL;
    public static final long MAX_TOTAL_DISTANCE = 0xFFFFFFFFL;



    /**
     * Every flag starts false and every value at Java's default of zero or false.
     */
    public RscmPacket()
    {
        super(95);
        this.hasCadence = false;
        this.hasTotalDistance = false;
        this.hasDuration = false;
        this.hasSpeed = false;
        this.hasStrideLength = false;
        this.hasRunning = false;
    }



    /**
     * Each null argument leaves its flag false and its value zero or false. Duration is never set
     * here, so isDurationSet stays false.
     */
    public RscmPacket(Integer cadenceRpm, Integer totalDistance_m, Float speedMps, Float strideLengthMeters, Boolean isRunning)
    {
        super(95);

        if (cadenceRpm != null)
        {
            this.hasCadence = true;
            this.cadenceRpm = cadenceRpm;
        }
        else
        {
            this.hasCadence = false;
        }

        if (totalDistance_m != null)
        {
            this.hasTotalDistance = true;
            // Metres are scaled into the field's 0.1 m unit, so 42 becomes 420.
            this.totalDistance = (totalDistance_m * 10);
        }
        else
        {
            this.hasTotalDistance = false;
            this.totalDistance = 0;
        }

        if (speedMps != null)
        {
            this.hasSpeed = true;
            this.speedMps = speedMps;
        }
        else
        {
            this.hasSpeed = false;
            this.speedMps = 0.0;
        }

        if (strideLengthMeters != null)
        {
            this.hasStrideLength = true;
            this.strideLengthMeters = strideLengthMeters;
        }
        else
        {
            this.hasStrideLength = false;
            this.strideLengthMeters = 0.0;
        }

        if (isRunning != null)
        {
            this.hasRunning = true;
            this.running = isRunning;
        }
        else
        {
            this.hasRunning = false;
            this.running = false;
        }
    }



    public synchronized boolean isDurationSet()
    {
        return (hasDuration);
    }



    public synchronized boolean isCadenceSet()
    {
        return (hasCadence);
    }



    public synchronized boolean isRunningSet()
    {
        return (hasRunning);
    }



    public synchronized boolean isSpeedSet()
    {
        return (hasSpeed);
    }



    public synchronized boolean isStrideLengthSet()
    {
        return (hasStrideLength);
    }



    public synchronized boolean isTotalDistanceSet()
    {
        return (hasTotalDistance);
    }



    public synchronized boolean isRunning()
    {
        return (running);
    }



    /**
     * Only the low 32 bits are kept, through MAX_DURATION.
     */
    public synchronized RscmPacket setDuration(long duration)
    {
        this.duration = duration & MAX_DURATION;
        this.hasDuration = true;
        return (this);
    }



    public synchronized RscmPacket setCadenceRpm(int cadenceRpm)
    {
        this.cadenceRpm = cadenceRpm;
        this.hasCadence = true;
        return (this);
    }



    public synchronized RscmPacket setRunning(boolean running)
    {
        this.running = running;
        this.hasRunning = true;
        return (this);
    }



    public synchronized RscmPacket setSpeedMps(double speedMps)
    {
        this.speedMps = speedMps;
        this.hasSpeed = true;
        return (this);
    }



    public synchronized RscmPacket setStrideLengthMeters(double strideLengthMeters)
    {
        this.strideLengthMeters = strideLengthMeters;
        this.hasStrideLength = true;
        return (this);
    }



    /**
     * The argument is stored as given apart from the 32-bit mask, with none of the times-ten
     * scaling the boxed constructor applies.
     */
    public synchronized RscmPacket setTotalDistance(long totalDistance_10Meters)
    {
        this.totalDistance = totalDistance_10Meters & MAX_TOTAL_DISTANCE;
        this.hasTotalDistance = true;
        return (this);
    }



    public synchronized long getTotalDistance()
    {
        return (totalDistance);
    }



    public synchronized double getSpeedMps()
    {
        return (speedMps);
    }



    public synchronized long getDuration()
    {
        return (duration);
    }



    @Override
    public @NonNull String toString()
    {
        return ("RSCM_Packet [hasStrideLength=" + hasStrideLength + ", hasTotalDistance="
            + hasTotalDistance + ", cadenceRpm=" + cadenceRpm + ", speedMps=" + speedMps
            + ", strideLengthMeters=" + strideLengthMeters + ", isRunning=" + running
            + ", totalDistance_1_10m=" + totalDistance + "]");
    }



    public synchronized int getCadenceRpm()
    {
        return (cadenceRpm);
    }



    public synchronized double getStrideLengthMeters()
    {
        return (strideLengthMeters);
    }



    /**
     * The array must hold at least four bytes, plus two more when bit 0 of the flags is set and
     * four more when bit 1 is; a shorter array throws ArrayIndexOutOfBoundsException. Duration is
     * never read here, so isDurationSet stays false.
     */
    public RscmPacket(final byte[] data)
    {
        super(95);
        int pos = 0;

        int flags = ByteUtils.unsignedByte(data[pos ++]);
        this.hasStrideLength = (flags & 0x01) > 0;
        this.hasTotalDistance = (flags & 0x02) > 0;
        // Running comes from bit 2. Speed, cadence and running are always present in this layout,
        // so their flags are set unconditionally.
        this.running = (flags & 0x04) > 0;
        this.hasRunning = true;

        // Speed is 1/256 m/s
        this.speedMps = ByteUtils.unsignedShortLE(data[pos++], data[pos++]) / 256.0;
        // Java evaluates the two data[pos++] arguments left to right, so the first byte is the low
        // one: bytes 0x00, 0x03 give 768, which is 3.0 m/s.
        this.hasSpeed = true;

        this.cadenceRpm = ByteUtils.unsignedByte(data[pos++]);
        this.hasCadence = true;

        // Stride is present only when bit 0 is set; otherwise it keeps 0.0. A raw 150 gives 1.5 m.
        if (this.hasStrideLength)
        {
            // StrideLength is 1/100 m
            this.strideLengthMeters =
                ByteUtils.unsignedShortLE(data[pos++], data[pos++]) / 100.0;
        }

        // Distance is read only when bit 1 is set, as four bytes least significant first, and is
        // stored without scaling; otherwise it keeps 0.
        if (this.hasTotalDistance)
        {
            this.totalDistance = ByteUtils.unsignedInt32LE(
                data[pos++], data[pos++], data[pos++], data[pos++]);
        }
    }
}
