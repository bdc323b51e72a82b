/*
 * Holds one display page's settings and ordered field codes, edits them by index or by code, and
 * writes and reads its binary form inside a stream that CruxDisplayData owns. The edit methods
 * keep addedDefns in step with defns: a code that removeAt, replaceAt or remove takes out of defns
 * also leaves addedDefns. CruxDisplayData stores copies of the pages given to add and update, so
 * copy must carry every field that encode writes.
 */
package com.ralrevio.crux.display;

import androidx.annotation.NonNull;

import com.ralrevio.crux.codecs.CruxBytes;
import com.ralrevio.crux.track.CruxDefnCategory;
import com.ralrevio.crux.track.CruxDefnType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The core's display page behind CruxDisplayPage: its id and type, the linked id and option it was
 * made with, flags, zoom level, pedal monitor graph, custom title and the ordered list of field
 * (CruxDefnType) codes. Fields put there by CruxDisplayCfg.addDefaultFields are remembered so that
 * removeAddedFields takes out only those.
 */
public final class CruxDisplayPageData {

    /** The peer that the handle names; a handle of another kind or a freed one is refused. */
    @NonNull
    public static CruxDisplayPageData of(long handle) {
        CruxDisplayPageData peer = com.ralrevio.crux.CruxPeers.get(handle, CruxDisplayPageData.class);
        if (peer == null) throw new IllegalStateException("no CruxDisplayPageData for handle " + handle);
        return peer;
    }

    public int id;
    public int type;
    public int linkedId;
    public int option;
    public boolean enabled = true;
    public int zoomLevel;
    public boolean mapShowElevationProfile;
    public int pedalGraphType;
    @NonNull public String customTitle = "";
    @NonNull public final List<Integer> defns = new ArrayList<>();
    /**
     * Codes put in by the configuration's addDefaultFields, kept in the order added, which is the
     * order encode writes them.
     */
    @NonNull public final Set<Integer> addedDefns = new LinkedHashSet<>();

    public CruxDisplayPageData(int id, int type, int linkedId, int option) {
        this.id = id;
        this.type = type;
        this.linkedId = linkedId;
        this.option = option;
    }

    /** A new page of the type holding its default fields, as many as the device shows. */
    @NonNull
    public static CruxDisplayPageData createDefault(int id, int type, int linkedId, int option, int boltType) {
        CruxDisplayPageData page = new CruxDisplayPageData(id, type, linkedId, option);
        // For a page that cannot be edited the limit is 0 and no field goes in; on device type 2 a
        // workout page keeps only its first 3 defaults, SPEED, DISTANCE and DURATION_ACTIVE, and
        // on type 3 HEARTRATE as a fourth.
        int max = CruxDisplayRules.getMaxFields(type, boltType);
        for (CruxDefnType defn : CruxDisplayRules.getDefaultDefns(type)) {
            if (page.defns.size() >= max) break;
            page.defns.add(defn.getCode());
        }
        if (type == CruxDisplayPageType.BOLTAPP_MAP) page.mapShowElevationProfile = true;
        if (type == CruxDisplayPageType.BOLTAPP_PEDAL_MONITOR) {
            page.pedalGraphType = CruxPedalMonitorGraphType.FORCE_VECTORS_POWER_LR;
        }
        return page;
    }

    @NonNull
    public CruxDisplayPageData copy() {
        // The copy gets its own lists, so editing it leaves this page's defns and addedDefns as
        // they are.
        CruxDisplayPageData c = new CruxDisplayPageData(id, type, linkedId, option);
        c.enabled = enabled;
        c.zoomLevel = zoomLevel;
        c.mapShowElevationProfile = mapShowElevationProfile;
        c.pedalGraphType = pedalGraphType;
        c.customTitle = customTitle;
        c.defns.addAll(defns);
        c.addedDefns.addAll(addedDefns);
        return c;
    }

    public boolean containsCategory(int categoryCode) {
        for (int code : defns) {
            // Codes with no CruxDefnType are skipped rather than matched.
            CruxDefnType defn = CruxDefnType.fromCode(code);
            if (defn != null && CruxDefnCategory.fromDefn(defn).getCode() == categoryCode) return true;
        }
        return false;
    }

    public boolean insert(int code, int idx) {
        if (idx < 0 || idx > defns.size()) return false;
        // Duplicates are allowed, and the new code is not recorded in addedDefns.
        defns.add(idx, code);
        return true;
    }

    public boolean removeAt(int idx) {
        if (idx < 0 || idx >= defns.size()) return false;
        // remove(int) takes out the element at idx and returns its code, which is then dropped
        // from addedDefns as well.
        addedDefns.remove(defns.remove(idx));
        return true;
    }

    public boolean replaceAt(int code, int idx) {
        if (idx < 0 || idx >= defns.size()) return false;
        // set returns the code that was there; only that old code leaves addedDefns, and the new
        // one is not recorded.
        addedDefns.remove(defns.set(idx, code));
        return true;
    }

    public boolean remove(int code) {
        addedDefns.remove(code);
        // Integer.valueOf selects remove(Object), removal by value rather than by index; only the
        // first occurrence of the code goes.
        return defns.remove(Integer.valueOf(code));
    }

    // ---------------------------------------------------------------------------------------------
    // Binary form

    public void encode(@NonNull CruxBytes.Writer w) {
        // Layout: id u16, type u8, linkedId u16, option u8, a flags byte (bit 0 enabled, bit 1
        // elevation profile), zoom u16, graph type u8, the title, then defns and addedDefns, each
        // as a u8 count and u16 codes.
        w.u16(id).u8(type).u16(linkedId).u8(option)
                .u8((enabled ? 1 : 0) | (mapShowElevationProfile ? 2 : 0))
                .u16(zoomLevel).u8(pedalGraphType).str(customTitle);
        w.u8(defns.size());
        for (int code : defns) w.u16(code);
        w.u8(addedDefns.size());
        for (int code : addedDefns) w.u16(code);
    }

    @NonNull
    public static CruxDisplayPageData decode(@NonNull CruxBytes.Reader r) {
        // Java evaluates arguments left to right, so id, type, linkedId and option come off the
        // stream in the order encode wrote them.
        CruxDisplayPageData p = new CruxDisplayPageData(r.u16(), r.u8(), r.u16(), r.u8());
        int flags = r.u8();
        p.enabled = (flags & 1) != 0;
        p.mapShowElevationProfile = (flags & 2) != 0;
        p.zoomLevel = r.s16();
        p.pedalGraphType = r.u8();
        p.customTitle = r.str();
        for (int n = r.u8(); n > 0; n--) p.defns.add(r.u16());
        // The end of the stream is not checked here; CruxDisplayData.decode does that after the
        // last page, and a DecodeException from a short stream passes up to it.
        for (int n = r.u8(); n > 0; n--) p.addedDefns.add(r.u16());
        return p;
    }
}
