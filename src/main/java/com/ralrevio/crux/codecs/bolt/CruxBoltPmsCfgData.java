package com.ralrevio.crux.codecs.bolt;

import androidx.annotation.NonNull;

import com.ralrevio.crux.codecs.CruxBytes;

import java.util.ArrayList;
import java.util.List;

/**
 * The core's multisport (PMS) configuration behind CruxBoltPmsCfg: its type, the legs (a profile id
 * and that profile's workout type each) and the two transition flags. With transition sessions on,
 * the profile id list shows a transition (CruxBoltPmsCfg.TRANSITION_PROFILE_ID) between legs.
 */
public final class CruxBoltPmsCfgData {

    /** The peer that the handle names; a handle of another kind or a freed one is refused. */
    @NonNull
    public static CruxBoltPmsCfgData of(long handle) {
        CruxBoltPmsCfgData peer = com.ralrevio.crux.CruxPeers.get(handle, CruxBoltPmsCfgData.class);
        if (peer == null) throw new IllegalStateException("no CruxBoltPmsCfgData for handle " + handle);
        return peer;
    }

    static final int FORMAT = 1;

    public int type;
    public boolean autoTransitions;
    public boolean transitionSessions;
    @NonNull public final List<int[]> legs = new ArrayList<>();

    public CruxBoltPmsCfgData(int type) {
        this.type = type;
    }

    /** The profile ids as listed: legs, with transitions between them when those are on. */
    @NonNull
    public List<Integer> profileIds() {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < legs.size(); i++) {
            if (i > 0 && transitionSessions) ids.add(CruxBoltPmsCfg.TRANSITION_PROFILE_ID);
            ids.add(legs.get(i)[0]);
        }
        return ids;
    }

    @NonNull
    public byte[] encode() {
        CruxBytes.Writer w = new CruxBytes.Writer().u8(FORMAT).u8(type).bool(autoTransitions)
                .bool(transitionSessions).u8(legs.size());
        for (int[] leg : legs) w.u16(leg[0]).u8(leg[1]);
        return w.toByteArray();
    }

    public boolean decode(@NonNull byte[] data, int length) {
        try {
            CruxBytes.Reader r = new CruxBytes.Reader(data, length);
            r.expect(FORMAT);
            int newType = r.u8();
            boolean auto = r.bool();
            boolean sessions = r.bool();
            List<int[]> newLegs = new ArrayList<>();
            for (int n = r.u8(); n > 0; n--) newLegs.add(new int[]{r.u16(), r.u8()});
            r.end();
            type = newType;
            autoTransitions = auto;
            transitionSessions = sessions;
            legs.clear();
            legs.addAll(newLegs);
            return true;
        } catch (CruxBytes.DecodeException e) {
            return false;
        }
    }
}
