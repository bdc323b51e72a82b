package com.ralrevio.crux.codecs.clm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.codecs.CruxBytes;

import java.util.ArrayList;
import java.util.List;

/**
 * The core's list of enabled log message (CLM) types behind CruxClmTypeList, each type once, in the
 * order added. Encoded as a u16 count and the u16 types.
 */
public final class CruxClmTypeListData {

    /** The peer that the handle names; a handle of another kind or a freed one is refused. */
    @NonNull
    public static CruxClmTypeListData of(long handle) {
        CruxClmTypeListData peer = com.ralrevio.crux.CruxPeers.get(handle, CruxClmTypeListData.class);
        if (peer == null) throw new IllegalStateException("no CruxClmTypeListData for handle " + handle);
        return peer;
    }

    @NonNull
    public final List<Integer> types = new ArrayList<>();

    /** False when the type is already listed or does not fit in 16 bits. */
    public boolean add(int type) {
        if (type < 0 || type > 0xFFFF || types.contains(type)) return false;
        types.add(type);
        return true;
    }

    @NonNull
    public byte[] encode() {
        CruxBytes.Writer w = new CruxBytes.Writer().u16(types.size());
        for (int t : types) w.u16(t);
        return w.toByteArray();
    }

    public boolean decode(@NonNull byte[] data, int length) {
        try {
            CruxBytes.Reader r = new CruxBytes.Reader(data, length);
            List<Integer> list = new ArrayList<>();
            for (int n = r.u16(); n > 0; n--) list.add(r.u16());
            r.end();
            types.clear();
            types.addAll(list);
            return true;
        } catch (CruxBytes.DecodeException e) {
            return false;
        }
    }

    /** The space-separated upper-case hex of the first count bytes, after "CLM:". */
    @Nullable
    public static String hexLine(@NonNull byte[] data, int count) {
        if (count < 0 || count > data.length) return null;
        StringBuilder sb = new StringBuilder("CLM:");
        for (int i = 0; i < count; i++) {
            if (i > 0) sb.append(' ');
            sb.append(String.format("%02X", data[i]));
        }
        return sb.toString();
    }
}
