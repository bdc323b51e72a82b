/*
 * An immutable track value that pairs a CruxDataType with a value measured over an interval of
 * deltaMs. The timestamp goes only to the Packet base, with type 284. The getters expose the three
 * fields unchanged through TrackControl.TrackValue.
 */
package com.app.device.packet.crux;

import androidx.annotation.NonNull;

import app.device.api.TrackControl;
import app.packet.Packet;

import com.ralrevio.crux.track.CruxDataType;

public class DeltaPacket extends Packet implements TrackControl.TrackValue {

    @NonNull
    private final CruxDataType type;
    private final long deltaMs;
    /**
     * Returned as is by getDoubleValue. The interval is not applied to it here.
     */
    private final double deltaValue;

    public DeltaPacket(@NonNull CruxDataType type, long timestampMs, long deltaMs, double deltaValue) {
        super(284, timestampMs);
        this.type = type;
        this.deltaMs = deltaMs;
        this.deltaValue = deltaValue;
    }

    @NonNull
    @Override
    public CruxDataType getDataType() {
        return type;
    }

    /**
     * This returns the interval deltaMs, not the timestamp given to the constructor.
     */
    @Override
    public long getDeltaMs() {
        return deltaMs;
    }

    @Override
    public double getDoubleValue() {
        return deltaValue;
    }

    @NonNull
    @Override
    public String toString() {
        return "CruxDeltaPacket [" + type + " deltaMs = " + deltaMs + " deltaValue = " + deltaValue + "]";
    }

}
