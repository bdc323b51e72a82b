package com.ralrevio.crux.data_types;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.codecs.CruxBytes;

import java.util.ArrayList;
import java.util.List;

/**
 * The core's gear (cog set) of one side of the drive train behind CruxElvaRexCfg: front or rear and
 * the tooth count of each cog, 0 while unknown. Encoded as a format byte, the side, a cog count and
 * one tooth count byte per cog.
 */
public final class CruxElvaRexCfgData {

    /** The peer that the handle names; a handle of another kind or a freed one is refused. */
    @NonNull
    public static CruxElvaRexCfgData of(long handle) {
        CruxElvaRexCfgData peer = com.ralrevio.crux.CruxPeers.get(handle, CruxElvaRexCfgData.class);
        if (peer == null) throw new IllegalStateException("no CruxElvaRexCfgData for handle " + handle);
        return peer;
    }

    static final int FORMAT = 1;

    /** More cogs than any drive train has. */
    public static final int MAX_COGS = 16;

    public boolean front;
    @NonNull public final List<Integer> teeth = new ArrayList<>();

    public CruxElvaRexCfgData(boolean front, int cogCount) {
        this.front = front;
        for (int i = 0; i < Math.min(Math.max(cogCount, 0), MAX_COGS); i++) teeth.add(0);
    }

    @NonNull
    public CruxElvaRexCfgData copy() {
        CruxElvaRexCfgData c = new CruxElvaRexCfgData(front, 0);
        c.teeth.addAll(teeth);
        return c;
    }

    public boolean addCog() {
        if (teeth.size() >= MAX_COGS) return false;
        teeth.add(0);
        return true;
    }

    public boolean removeCog() {
        if (teeth.isEmpty()) return false;
        teeth.remove(teeth.size() - 1);
        return true;
    }

    /** Tooth counts run 0 (unknown) to 255. */
    public boolean setTeeth(int cogIndex, int toothCount) {
        if (cogIndex < 0 || cogIndex >= teeth.size() || toothCount < 0 || toothCount > 255) return false;
        teeth.set(cogIndex, toothCount);
        return true;
    }

    public int getTeeth(int cogIndex) {
        return (cogIndex >= 0 && cogIndex < teeth.size()) ? teeth.get(cogIndex) : 0;
    }

    @NonNull
    public byte[] encode() {
        CruxBytes.Writer w = new CruxBytes.Writer().u8(FORMAT).bool(front).u8(teeth.size());
        for (int t : teeth) w.u8(t);
        return w.toByteArray();
    }

    /** Null when the bytes are no gear configuration of the given side. */
    @Nullable
    public static CruxElvaRexCfgData decode(@NonNull byte[] data, int length, boolean front) {
        try {
            CruxBytes.Reader r = new CruxBytes.Reader(data, length);
            r.expect(FORMAT);
            if (r.bool() != front) return null;
            int n = r.u8();
            if (n > MAX_COGS) return null;
            CruxElvaRexCfgData d = new CruxElvaRexCfgData(front, 0);
            for (int i = 0; i < n; i++) d.teeth.add(r.u8());
            r.end();
            return d;
        } catch (CruxBytes.DecodeException e) {
            return null;
        }
    }
}
