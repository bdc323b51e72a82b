package com.ralrevio.crux.display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.codecs.CruxBytes;
import com.ralrevio.crux.track.CruxDefnType;

import java.util.ArrayList;
import java.util.List;

/**
 * The core's display configuration behind CruxDisplayCfg: the ordered pages and the id the next
 * new page gets. Its binary form (what the device's DISPLAY_CFG setting holds) is a format byte,
 * the next page id and the pages.
 */
public final class CruxDisplayData {

    /** The peer that the handle names; a handle of another kind or a freed one is refused. */
    @NonNull
    public static CruxDisplayData of(long handle) {
        CruxDisplayData peer = com.ralrevio.crux.CruxPeers.get(handle, CruxDisplayData.class);
        if (peer == null) throw new IllegalStateException("no CruxDisplayData for handle " + handle);
        return peer;
    }

    static final int FORMAT = 1;

    @NonNull
    public final List<CruxDisplayPageData> pages = new ArrayList<>();

    public int nextPageId = 1;

    /** The default configuration of a display source, for a sport. */
    @NonNull
    public static CruxDisplayData createDefault(int displaySource, int defaultSport, @Nullable CruxDisplayData limitedTo) {
        CruxDisplayData cfg = new CruxDisplayData();
        int boltType = CruxDisplayRules.getBoltType(displaySource);
        for (int type : CruxDisplayRules.getDefaultPageTypes(displaySource)) {
            // Reset to defaults keeps to the page types the old configuration had.
            if (limitedTo != null && !limitedTo.pages.isEmpty() && limitedTo.indexOfType(type) < 0) continue;
            cfg.addDefaultPage(type, boltType);
        }
        return cfg;
    }

    @NonNull
    public CruxDisplayPageData addDefaultPage(int pageType, int boltType) {
        int id = nextPageId++;
        CruxDisplayPageData page = CruxDisplayPageData.createDefault(id, pageType, id, 0, boltType);
        pages.add(page);
        return page;
    }

    public void add(@NonNull CruxDisplayPageData page) {
        pages.add(page.copy());
        if (page.id >= nextPageId) nextPageId = page.id + 1;
    }

    public int indexOfType(int pageType) {
        for (int i = 0; i < pages.size(); i++) if (pages.get(i).type == pageType) return i;
        return -1;
    }

    public int indexOfId(int id) {
        for (int i = 0; i < pages.size(); i++) if (pages.get(i).id == id) return i;
        return -1;
    }

    @Nullable
    public CruxDisplayPageData at(int index) {
        return (index >= 0 && index < pages.size()) ? pages.get(index) : null;
    }

    public boolean move(int from, int to) {
        if (at(from) == null || to < 0 || to >= pages.size()) return false;
        pages.add(to, pages.remove(from));
        return true;
    }

    /** Replaces the page that has the same id with a copy of the given one. */
    public boolean update(@NonNull CruxDisplayPageData page) {
        int i = indexOfId(page.id);
        if (i < 0) return false;
        pages.set(i, page.copy());
        return true;
    }

    /** Puts the category's field on each workout page that lacks it and has room for it. */
    public boolean addDefaultFields(int defnCategoryCode) {
        CruxDefnType defn = CruxDisplayRules.getCategoryDefaultDefn(defnCategoryCode);
        if (defn == null) return false;
        boolean added = false;
        for (CruxDisplayPageData page : pages) {
            if (!CruxDisplayRules.isWorkoutPage(page.type) || page.defns.contains(defn.getCode())) continue;
            page.defns.add(defn.getCode());
            page.addedDefns.add(defn.getCode());
            added = true;
        }
        return added;
    }

    /** Takes out the fields of the category that addDefaultFields put in. */
    public boolean removeAddedFields(int defnCategoryCode) {
        boolean removed = false;
        for (CruxDisplayPageData page : pages) {
            for (Integer code : new ArrayList<>(page.addedDefns)) {
                CruxDefnType defn = CruxDefnType.fromCode(code);
                if (defn == null || com.ralrevio.crux.track.CruxDefnCategory.fromDefn(defn).getCode() != defnCategoryCode) {
                    continue;
                }
                page.remove(code);
                removed = true;
            }
        }
        return removed;
    }

    public boolean setPageIncluded(int boltType, int pageType, boolean included) {
        int i = indexOfType(pageType);
        if (included) {
            if (i >= 0) {
                pages.get(i).enabled = true;
                return true;
            }
            if (!CruxDisplayRules.isKnown(pageType)) return false;
            addDefaultPage(pageType, boltType);
            return true;
        }
        if (i < 0) return false;
        pages.remove(i);
        return true;
    }

    // ---------------------------------------------------------------------------------------------

    @NonNull
    public byte[] encode() {
        CruxBytes.Writer w = new CruxBytes.Writer().u8(FORMAT).u16(nextPageId).u8(pages.size());
        for (CruxDisplayPageData page : pages) page.encode(w);
        return w.toByteArray();
    }

    /** Replaces this configuration with the decoded one; false, unchanged, on bad bytes. */
    public boolean decode(@NonNull byte[] data, int length) {
        try {
            CruxBytes.Reader r = new CruxBytes.Reader(data, length);
            r.expect(FORMAT);
            int next = r.u16();
            List<CruxDisplayPageData> decoded = new ArrayList<>();
            for (int n = r.u8(); n > 0; n--) decoded.add(CruxDisplayPageData.decode(r));
            r.end();
            pages.clear();
            pages.addAll(decoded);
            nextPageId = next;
            return true;
        } catch (CruxBytes.DecodeException e) {
            return false;
        }
    }
}
