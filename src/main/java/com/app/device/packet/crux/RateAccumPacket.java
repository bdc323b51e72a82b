/*
 * Carries two typed values taken at one timestamp, and a shared interval. getValueDataType and
 * getValue return typeA with rateA; getDataType and getDoubleValue return typeB with rateB;
 * getDeltaMs applies to the packet as a whole. The Packet base holds the timestamp under type 320.
 */
package com.app.device.packet.crux;

import androidx.annotation.NonNull;

import app.device.api.TrackControl;
import app.packet.Packet;

import com.ralrevio.crux.track.CruxDataType;

public class RateAccumPacket extends Packet implements TrackControl.TrackSampleValue {

    @NonNull
    private final CruxDataType typeA;
    @NonNull
    private final CruxDataType typeB;
    private final double rateA;
    private final double rateB;
    private final long deltaMs;

    /**
     * Unlike the other track packets, the timestamp comes first here. The A and B arguments must
     * stay paired, or getters will report a value under the wrong type.
     */
    public RateAccumPacket(long timestampMs, @NonNull CruxDataType typeA, @NonNull CruxDataType typeB, double rateA, double rateB, long deltaMs) {
        super(320, timestampMs);
        this.typeA = typeA;
        this.typeB = typeB;
        this.rateA = rateA;
        this.rateB = rateB;
        this.deltaMs = deltaMs;
    }

    @NonNull
    @Override
    public CruxDataType getValueDataType() {
        return typeA;
    }

    @NonNull
    @Override
    public CruxDataType getDataType() {
        return typeB;
    }

    @Override
    public long getDeltaMs() {
        return deltaMs;
    }

    @Override
    public double getDoubleValue() {
        // getDoubleValue returns the B rate and getValue the A rate, which keeps each value with
        // its matching type getter.
        return rateB;
    }

    @Override
    public double getValue() {
        return rateA;
    }

    @NonNull
    @Override
    public String toString() {
        return "CruxRateAccumPacket [" + typeA + "=" + rateA + " " + typeB + "=" + rateB + "]";
    }

}
