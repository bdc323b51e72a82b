/*
 * Holds a display configuration: an ordered list of pages kept in a CruxDisplayData peer that
 * CruxPeers addresses through the long handle mCppObj. It offers lookup, editing, default setup,
 * and byte or JSON serialization. The private snake_case helpers at the end do the work, each
 * resolving the handle with CruxDisplayData.of. Page getters return CruxDisplayPage wrappers
 * around fresh copies of peer pages, so changes to a returned page reach the configuration only
 * through updatePage. Lookups by id and by type are memoized in two maps that the editing calls
 * clear.
 */
package com.ralrevio.crux.display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.Encoder;
import app.log.Log2;
import app.util2.ListWrapper;
import app.util2.SafeList;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.track.CruxDefnCategory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CruxDisplayCfg extends CruxObject {

    @NonNull
    private static final String TAG = "CruxDisplayCfg";

    // -------------------------------------------------------------------------------------------

    CruxDisplayCfg(int displaySource,
                   int defaultSport,
                   @Nullable CruxDisplayCfg limitedTo) {

        // Without the loaded library, no peer is created. A null limitedTo becomes handle 0, which
        // create_default_from_other turns back into no limit.
        if (CruxObject.checkLoadCrux()) {
            long limitedToCppObj = limitedTo != null ? limitedTo.mCppObj : 0L;
            long cppObj = create_default_from_other(displaySource, defaultSport, limitedToCppObj);
            initCppObj(cppObj);
        }
    }

    /**
     * Creates an empty peer; copy and fromJson fill such an object afterwards.
     */
    public CruxDisplayCfg() {
        long cppObj = create_cpp_obj();
        initCppObj(cppObj);
    }

    // -------------------------------------------------------------------------------------------

    /**
     * mCachedPagesById is used to speed up getPageWithId() assuming page ids are unique.
     */
    @NonNull
    private final Map<Integer, CruxDisplayPage> mCachedPagesById = new Hashtable<>();

    /**
     * mCachedPagesByType is used to speed up getPageWithType() assuming page types are unique.
     */
    @NonNull
    private final Map<Integer, CruxDisplayPage> mCachedPagesByType = new Hashtable<>();

    public int indexOf(int pageType) {
        return get_index_of_page_type(mCppObj, pageType);
    }

    @Nullable
    public CruxDisplayPage getPageAtIndex(int index) {
        // Not cached: each call clones the page again and wraps a new handle. A handle of 0 means
        // at() found no page at that index.
        long cPage = clone_page_at_c_obj(mCppObj, index);
        if (cPage == 0) {
            return null;
        }
        return new CruxDisplayPage(cPage);
    }

    @Nullable
    public CruxDisplayPage getPageWithId(int id) {
        // A cache hit returns the same page object on every call, so callers share it. The caches
        // are cleared only by removePage, movePage, updatePage, addDefaultFields, removeAddedFields
        // and decode.
        CruxDisplayPage cached = mCachedPagesById.get(id);
        if (cached != null) {
            return cached;
        }

        // A miss stores nothing, so a later call retries the lookup. Pages from the id cache and
        // the type cache are separate copies, even when they describe the same page.
        long cPage = clone_page_c_obj(mCppObj, id);
        if (cPage == 0) {
            return null;
        }
        CruxDisplayPage page = new CruxDisplayPage(cPage);
        mCachedPagesById.put(id, page);
        return page;
    }

    @Nullable
    public CruxDisplayPage getPageWithType(int pageType) {
        CruxDisplayPage cached = mCachedPagesByType.get(pageType);
        if (cached != null) {
            return cached;
        }

        // Only the page that indexOfType picks for a type is ever returned or cached.
        long cPage = clone_page_with_type_c_obj(mCppObj, pageType);
        if (cPage == 0) {
            return null;
        }
        CruxDisplayPage page = new CruxDisplayPage(cPage);
        mCachedPagesByType.put(pageType, page);
        return page;
    }

    public boolean removePage(int index) {
        // The caches are cleared even when nothing was removed, so a removed page can no longer
        // come back from getPageWithId or getPageWithType.
        boolean res = remove_page_at(mCppObj, index);
        clearCachedPages();
        return res;
    }

    public boolean removePage(@NonNull CruxDisplayPage page) {
        // Removal matches by id, so any copy of the page works.
        boolean res = remove_page_with_id(mCppObj, page.getId());
        clearCachedPages();
        return res;
    }

    private void clearCachedPages() {
        mCachedPagesById.clear();
        mCachedPagesByType.clear();
    }

    public boolean setPageIncluded(int sport, int deviceType, int pageType, boolean included) {
        // Only deviceType and pageType reach the peer; sport is dropped in set_page_included, and
        // the cached pages are not cleared here.
        return set_page_included(mCppObj, sport, deviceType, pageType, included);
    }

    public boolean movePage(int fromIndex, int toIndex) {
        boolean res = move_page(mCppObj, fromIndex, toIndex);
        clearCachedPages();
        return res;
    }

    public boolean updatePage(@NonNull CruxDisplayPage page) {
        // Writes the caller's page copy back into the peer. After that, cached copies would be
        // stale, hence the clear.
        boolean res = update_page(mCppObj, page.getCObj());
        clearCachedPages();
        return res;
    }

    public boolean addDefaultFields(int sportBsc, @NonNull CruxDefnCategory defnCategory) {
        // sportBsc is dropped in add_default_fields; only the category code affects which fields
        // are added.
        boolean res = add_default_fields(mCppObj, sportBsc, defnCategory.getCode());
        clearCachedPages();
        return res;
    }

    public boolean removeAddedFields(int sportBsc, @NonNull CruxDefnCategory defnCategory) {
        boolean res = remove_added_fields(mCppObj, sportBsc, defnCategory.getCode());
        clearCachedPages();
        return res;
    }

    @NonNull
    public CruxDisplayPage addDefaultPage(int pageType,
                                          int location,
                                          int defaultSport) {
        // The returned page wraps a copy of the new page, and the caches are left as they are.
        long cCruxDisplayPage = add_default_page(mCppObj, pageType, location, defaultSport);
        CruxDisplayPage page = new CruxDisplayPage(cCruxDisplayPage);
        Log2.info(TAG, "addDefaultPage", pageType, page);
        return page;
    }

    // -------------------------------------------------------------------------------------------
    // SERIALIZATION
    // -------------------------------------------------------------------------------------------

    @Nullable
    public CruxDisplayCfg copy() {
        // Round-trips through bytes into a new peer, so the copy shares no page objects with this
        // one. The result is null when the library is not loaded or either step fails.
        byte[] data = encode();
        if (data == null) {
            Log2.error(TAG(), "CruxDisplayCfg copy encode failed");
            return null;
        }
        CruxDisplayCfg res = new CruxDisplayCfg();
        if (res.decode(data)) {
            return res;
        }
        Log2.reportAssertion("CruxDisplayCfg copy failed");
        return null;
    }

    @Nullable
    public byte[] encode() {
        // Returns null without touching the peer when the library is not loaded.
        if (!CruxObject.checkLoadCrux()) {
            return null;
        }
        encode(mCppObj);
        CruxResponse cruxResponse = getCruxResponse(0);
        // A missing response and a missing array under the empty key each log their own error and
        // yield null.
        if (cruxResponse == null) {
            Log2.error(TAG, "encode no CruxResponse");
            return null;
        }

        CruxResponseArray cruxResponseArray = cruxResponse.getArray("");
        if (cruxResponseArray == null) {
            Log2.error(TAG, "encode no CruxResponseArray");
            return null;
        }

        return cruxResponseArray.asByteArray();
    }

    public boolean decode(@NonNull byte[] data) {
        // The whole array is handed over with its length, and the caches are cleared whatever the
        // result.
        boolean res = decode(mCppObj, data, data.length);
        clearCachedPages();
        return res;
    }

    public void encode(@NonNull Encoder encoder) {
        // When encoding fails, nothing is written, so the encoder gets no bytes for this
        // configuration.
        byte[] data = encode();
        if (data != null) {
            encoder.writeBytes(data);
        }
    }

    @NonNull
    public static CruxDisplayCfg fromJson(@NonNull JSONObject obj) throws JSONException {
        // getInt and getJSONArray throw JSONException when nextPageId or pages is missing or has
        // the wrong type. Pages are appended in array order through add_page_v2.
        CruxDisplayCfg res = new CruxDisplayCfg();

        res.set_next_page_id(res.mCppObj, obj.getInt("nextPageId"));

        JSONArray arr = obj.getJSONArray("pages");
        for (int i = 0, len = arr.length(); i < len; i++) {
            JSONObject pageObj = arr.getJSONObject(i);
            if (pageObj == null) {
                Log2.errorPair(TAG, "fromJson no page at", i);
                continue;
            }
            CruxDisplayPage page = CruxDisplayPage.fromJson(pageObj);
            res.add_page_v2(res.mCppObj, page.getCObj());
        }

        // An empty pages array, as in {"nextPageId":1,"pages":[]}, ends in this exception.
        if (res.getPageCount() == 0) {
            throw new JSONException("CruxDisplayCfg.fromJson no pages");
        }

        return res;
    }

    @NonNull
    public static CruxDisplayCfg fromJson(@NonNull String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        CruxDisplayCfg cfg = fromJson(obj);
        // Unlike the JSONObject overload, this string overload also ensures that a page of type 15
        // exists. If none does, it adds a default one with location 0 and sport 0.
        if (cfg.getPageWithType(15) == null) {
            cfg.addDefaultPage(15, 0, 0);
        }
        return cfg;
    }

    // -------------------------------------------------------------------------------------------

    @NonNull
    public SafeList<CruxDisplayPage> getPages() {
        // Builds fresh copies on each call rather than reading the caches. Indexes whose clone
        // handle is 0 are skipped, so the list can be shorter than the count.
        SafeList<CruxDisplayPage> list = new SafeList<>();
        int cnt = get_page_count(mCppObj);
        for (int i = 0; i < cnt; i++) {
            long cPage = clone_page_at_c_obj(mCppObj, i);
            if (cPage != 0) {
                list.add(new CruxDisplayPage(cPage));
            }
        }
        return list;
    }

    public int getPageCount() {
        return get_page_count(mCppObj);
    }

    @NonNull
    public Collection<CruxDisplayPage> getPagesWithType(@NonNull int... types) {
        // A HashSet drops repeats and order: getPagesWithType(3, 3) returns the same cached page
        // once. Types with no page are logged and skipped.
        Collection<CruxDisplayPage> list = new HashSet<>();
        for (int type : types) {
            CruxDisplayPage page = getPageWithType(type);
            if (page != null) {
                list.add(page);
                continue;
            }
            Log2.warnOrError(TAG, "getDisplayPages page", type, "null");
        }

        return list;
    }

    @NonNull
    public ListWrapper<CruxDisplayPage> getPages(boolean showMelnomex,
                                                 boolean showLaps,
                                                 boolean showClimbs,
                                                 boolean showMap,
                                                 boolean showSegments,
                                                 boolean showPlannedWorkouts,
                                                 boolean showPedalMonitor,
                                                 boolean showMultisport) {
        // Pages keep their configuration order. Each show flag that is false drops its kind of
        // page, and disabled pages are always left out; a page is kept only if it passes every
        // check.
        ArrayList<CruxDisplayPage> pages = new SafeList<>();

        for (CruxDisplayPage page : getPages()) {
            final int type = page.getPageType();
            if (!showMelnomex && CruxDisplayPageType.isMelnomex(type)) continue;
            if (!showLaps && CruxDisplayPageType.isLap(type)) continue;
            if (!showClimbs && CruxDisplayPageType.isClimb(type)) continue;
            if (!showSegments && CruxDisplayPageType.isSegment(type)) continue;
            if (!showMap && CruxDisplayPageType.isMap(type)) continue;
            if (!showPlannedWorkouts && CruxDisplayPageType.isPlannedWorkout(type)) continue;
            if (!showPedalMonitor && CruxDisplayPageType.isElemntPedalMonitor(type)) continue;
            if (!showMultisport && CruxDisplayPageType.isMutltisport(type)) continue;
            if (!page.isEnabled()) continue;
            pages.add(page);
        }

        return new ListWrapper<>(pages);
    }

    // -------------------------------------------------------------------------------------------

    public static CruxDisplayCfg getDefault(int displaySource, int defaultSport) {
        return new CruxDisplayCfg(displaySource, defaultSport, null);
    }

    public static CruxDisplayCfg getDefault(int displaySource, int defaultSport, @NonNull CruxDisplayCfg limitedTo) {
        return new CruxDisplayCfg(displaySource, defaultSport, limitedTo);
    }

    @NonNull
    public static CruxDisplayCfg getDefaultForBoltAppType(int deviceBoltAppType) {
        // Maps each bolt app type to its display source
        switch (deviceBoltAppType) {
            // For example, app type 2 gets the defaults for display source 4. An unknown type
            // reports an assertion and falls back to source 0.
            case 0:
                return getDefault(0, 0);
            case 1:
                return getDefault(1, 0);
            case 2:
                return getDefault(4, 0);
            case 3:
                return getDefault(5, 0);
            default:
                Log2.reportAssertion(deviceBoltAppType);
                return getDefault(0, 0);
        }
    }

    // -------------------------------------------------------------------------------------------

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

    // -------------------------------------------------------------------------------------------

    @NonNull
    @Override
    public String toString() {
        // Reads the page count from the peer on every call.
        return "CruxDisplayCfg [pages=" + getPageCount() + "]";
    }

    public void log(@NonNull String desc, @NonNull String tag) {
        // Returns at once unless debug logging is on, so the page clones below cost nothing
        // otherwise.
        if (!Log2.isDebugEnabled())
            return;

        Log2.debugTriple(tag, "==========", desc, "==========");
        final int pageCount = getPageCount();
        Log2.debugPair(tag, "Page Count:", pageCount);
        for (int i = 0; i < pageCount; i++) {
            CruxDisplayPage page = getPageAtIndex(i);
            String title = page.getCustomTitle();
            // Blank or whitespace-only titles print as <NoTitle>.
            if (title.trim().isEmpty()) title = "<NoTitle>";

            Log2.debugQuad(tag, "  ", title, "id=", page.getId());
            Log2.debugPair(tag, "  ", page.getPageType());

            final int defnCount = page.getDefnCount();
            Log2.debugPair(tag, "    Defn Count:", defnCount);
            Log2.debugPair(tag, "    Enabled   :", page.isEnabled());
            for (int j = 0; j < defnCount; j++) {
                Log2.debugPair(tag, "    ", page.getDefn(j));
            }
        }
        Log2.debug(tag, "=========================================");
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        // Frees the peer handle; pages already handed out hold their own copies under separate
        // handles.
        destroy_cpp_obj(cppObj);
    }

    private long create_default_from_other(int displaySource, int defaultSport, long limitedObjTo) {
        CruxDisplayData limited = limitedObjTo != 0 ? CruxDisplayData.of(limitedObjTo) : null;
        return com.ralrevio.crux.CruxPeers.put(CruxDisplayData.createDefault(displaySource, defaultSport, limited));
    }

    private long create_cpp_obj() {
        return com.ralrevio.crux.CruxPeers.put(new CruxDisplayData());
    }

    private void destroy_cpp_obj(long objCpp) {
        com.ralrevio.crux.CruxPeers.free(objCpp);
    }

    private long clone_page_at_c_obj(long objCpp, int index) {
        CruxDisplayPageData page = CruxDisplayData.of(objCpp).at(index);
        // Each clone is a copy stored under a new handle, so the peer's own page object never
        // leaves this class.
        return page != null ? com.ralrevio.crux.CruxPeers.put(page.copy()) : 0;
    }

    private long clone_page_c_obj(long objCpp, int id) {
        CruxDisplayData cfg = CruxDisplayData.of(objCpp);
        // The id is resolved to an index first, and at() decides the result for an id that is
        // absent.
        CruxDisplayPageData page = cfg.at(cfg.indexOfId(id));
        return page != null ? com.ralrevio.crux.CruxPeers.put(page.copy()) : 0;
    }

    private long clone_page_with_type_c_obj(long objCpp, int pageType) {
        CruxDisplayData cfg = CruxDisplayData.of(objCpp);
        CruxDisplayPageData page = cfg.at(cfg.indexOfType(pageType));
        return page != null ? com.ralrevio.crux.CruxPeers.put(page.copy()) : 0;
    }

    private int get_page_count(long objCpp) {
        return CruxDisplayData.of(objCpp).pages.size();
    }

    private int get_index_of_page_type(long objCpp, int pageType) {
        return CruxDisplayData.of(objCpp).indexOfType(pageType);
    }

    private boolean remove_page_with_id(long objCpp, int id) {
        CruxDisplayData cfg = CruxDisplayData.of(objCpp);
        int index = cfg.indexOfId(id);
        // A negative index means no page has that id, and the method returns false without
        // touching the list.
        return index >= 0 && cfg.pages.remove(index) != null;
    }

    private boolean remove_page_at(long objCpp, int index) {
        CruxDisplayData cfg = CruxDisplayData.of(objCpp);
        // at() is checked first, so an index with no page returns false instead of reaching
        // remove.
        return cfg.at(index) != null && cfg.pages.remove(index) != null;
    }

    private boolean move_page(long objCpp, int fromIndex, int toIndex) {
        return CruxDisplayData.of(objCpp).move(fromIndex, toIndex);
    }

    private boolean update_page(long objCpp, long pageCpp) {
        return CruxDisplayData.of(objCpp).update(CruxDisplayPageData.of(pageCpp));
    }

    private boolean add_default_fields(long objCpp, int sportBsc, int defnCategoryFlags) {
        return CruxDisplayData.of(objCpp).addDefaultFields(defnCategoryFlags);
    }

    private boolean remove_added_fields(long objCpp, int sportBsc, int defnCategoryFlags) {
        return CruxDisplayData.of(objCpp).removeAddedFields(defnCategoryFlags);
    }

    private long add_default_page(long objCpp, int pageType, int location, int defaultSport) {
        // The new page's fields are sized for the device type given as location.
        return com.ralrevio.crux.CruxPeers.put(CruxDisplayData.of(objCpp).addDefaultPage(pageType, location).copy());
    }

    private boolean set_page_included(long objCpp, int sportBsc, int sourceType, int pageType, boolean included) {
        return CruxDisplayData.of(objCpp).setPageIncluded(sourceType, pageType, included);
    }

    private void encode(long objCpp) {
        // encode() reads the bytes back from response 0 under "".
        com.ralrevio.crux.codecs.CruxBytes.respond(this, 0, "", CruxDisplayData.of(objCpp).encode());
    }

    private boolean decode(long objCpp, byte[] data, int length) {
        return CruxDisplayData.of(objCpp).decode(data, length);
    }

    private boolean add_page_v2(long objCpp, long pageCpp) {
        CruxDisplayData.of(objCpp).add(CruxDisplayPageData.of(pageCpp));
        // Always reports success; fromJson ignores the result.
        return true;
    }

    private void set_next_page_id(long objCpp, int id) {
        // Writes the id counter directly; fromJson sets it before any page is added.
        CruxDisplayData.of(objCpp).nextPageId = id;
    }
}
