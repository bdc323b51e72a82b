package com.ralrevio.crux.data_types;

import androidx.annotation.NonNull;

/**
 * The core's record of one vehicle a bike radar sees (CruxBikeRadarTarget): threat level, side,
 * range in metres and closing speed in metres a second.
 */
public final class CruxBikeRadarTargetData {

    /** The peer that the handle names; a handle of another kind or a freed one is refused. */
    @NonNull
    public static CruxBikeRadarTargetData of(long handle) {
        CruxBikeRadarTargetData peer = com.ralrevio.crux.CruxPeers.get(handle, CruxBikeRadarTargetData.class);
        if (peer == null) throw new IllegalStateException("no CruxBikeRadarTargetData for handle " + handle);
        return peer;
    }

    public final int threatLevel;
    public final int side;
    public final float rangeM;
    public final float relSpeedMps;

    public CruxBikeRadarTargetData(int threatLevel, int side, float rangeM, float relSpeedMps) {
        this.threatLevel = threatLevel;
        this.side = side;
        this.rangeM = rangeM;
        this.relSpeedMps = relSpeedMps;
    }

    @NonNull
    public CruxBikeRadarTargetData copy() {
        return new CruxBikeRadarTargetData(threatLevel, side, rangeM, relSpeedMps);
    }
}
