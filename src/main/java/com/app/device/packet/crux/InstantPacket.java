/*
 * An immutable single sample: one CruxDataType and its value, with the timestamp held by the
 * Packet base under type 283.
 */
package com.app.device.packet.crux;

import androidx.annotation.NonNull;

import app.device.api.TrackControl;
import app.packet.Packet;

import com.ralrevio.crux.track.CruxDataType;

public class InstantPacket extends Packet implements TrackControl.TrackSample {

    @NonNull
    private final CruxDataType type;
    private final double value;

    public InstantPacket(@NonNull CruxDataType type, long timestampMs, double value) {
        // This class keeps no copy of the timestamp, so it is reachable only through the Packet
        // base.
        super(283, timestampMs);
        this.type = type;
        this.value = value;
    }

    @NonNull
    @Override
    public CruxDataType getValueDataType() {
        return type;
    }

    @Override
    public double getValue() {
        return value;
    }

    @NonNull
    @Override
    public String toString() {
        return "CruxInstantPacket [" + type + " " + value + "]";
    }

}
