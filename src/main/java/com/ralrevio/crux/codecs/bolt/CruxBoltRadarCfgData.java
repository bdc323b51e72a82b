package com.ralrevio.crux.codecs.bolt;

import androidx.annotation.NonNull;

import com.ralrevio.crux.codecs.CruxBytes;

/**
 * The core's radar alert settings behind CruxBoltRadarCfg, encoded as a format byte and one byte of
 * flags: alerts, sounds, on screen, top LEDs, left LEDs (bits 0 to 4). New settings have every
 * alert on.
 */
public final class CruxBoltRadarCfgData {

    /** The peer that the handle names; a handle of another kind or a freed one is refused. */
    @NonNull
    public static CruxBoltRadarCfgData of(long handle) {
        CruxBoltRadarCfgData peer = com.ralrevio.crux.CruxPeers.get(handle, CruxBoltRadarCfgData.class);
        if (peer == null) throw new IllegalStateException("no CruxBoltRadarCfgData for handle " + handle);
        return peer;
    }

    static final int FORMAT = 1;

    public boolean alerts = true;
    public boolean sounds = true;
    public boolean onScreen = true;
    public boolean topLeds = true;
    public boolean leftLeds = true;

    @NonNull
    public byte[] encode() {
        int flags = (alerts ? 1 : 0) | (sounds ? 2 : 0) | (onScreen ? 4 : 0) | (topLeds ? 8 : 0) | (leftLeds ? 16 : 0);
        return new CruxBytes.Writer().u8(FORMAT).u8(flags).toByteArray();
    }

    public boolean decode(@NonNull byte[] data, int length) {
        try {
            CruxBytes.Reader r = new CruxBytes.Reader(data, length);
            r.expect(FORMAT);
            int flags = r.u8();
            r.end();
            if ((flags & ~0x1F) != 0) return false;
            alerts = (flags & 1) != 0;
            sounds = (flags & 2) != 0;
            onScreen = (flags & 4) != 0;
            topLeds = (flags & 8) != 0;
            leftLeds = (flags & 16) != 0;
            return true;
        } catch (CruxBytes.DecodeException e) {
            return false;
        }
    }
}
