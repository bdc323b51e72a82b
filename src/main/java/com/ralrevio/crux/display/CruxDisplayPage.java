/*
 * Wraps one display page (its id, type, enabled flag, zoom level, map and pedal-graph settings,
 * custom title and an ordered list of field definition codes) behind a long handle that CruxPeers
 * issues for a CruxDisplayPageData. Each public method goes through a private snake_case helper
 * that resolves the handle with CruxDisplayPageData.of and reads or changes that data directly.
 * Rules that depend on the page type, such as editability and field limits, come from
 * CruxDisplayPageType. fromJson rebuilds a page from a JSON object, and onDestroyCppObj frees the
 * handle through CruxPeers.
 */
package com.ralrevio.crux.display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.util2.SafeList;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxDefnCategory;
import com.ralrevio.crux.track.CruxDefnType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CruxDisplayPage extends CruxObject {
    @NonNull
    private static final String TAG = "CruxDisplayPage";

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Constructors
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public CruxDisplayPage(int pageId, int pageType, int linkedId, int option) {
        // Every accessor below reads mCppObj, so initCppObj must run in each constructor before
        // any other method is used.
        final long cppObj = create_default_cpp_obj(pageId, pageType, linkedId, option);
        initCppObj(cppObj);
    }

    protected CruxDisplayPage(long cObj) {
        // The handle passes through unchanged, so this wrapper and whoever supplied cObj refer to
        // the same page data.
        final long cppObj = create_cpp_obj_from_c_obj(cObj);
        initCppObj(cppObj);
    }

    @NonNull
    public static CruxDisplayPage fromJson(@NonNull JSONObject jsonObject) throws JSONException {
        final int pageId = jsonObject.getInt("id");
        final int pageType = jsonObject.getInt("type");
        // The page id is also passed as the linked id, and option is fixed at 0.
        final CruxDisplayPage cruxDisplayPage = new CruxDisplayPage(pageId, pageType, pageId, 0);
        // Clearing the default page's fields first makes the JSON "defns" array the exact field
        // list, in array order.
        cruxDisplayPage.removeAll();

        final int zoomLevel = jsonObject.getInt("zoomLevel");
        cruxDisplayPage.setZoomLevel(zoomLevel);

        final boolean enabled = jsonObject.getBoolean("enabled");
        cruxDisplayPage.setEnabled(enabled);

        final String title = jsonObject.getString("title");
        if (title != null) cruxDisplayPage.setCustomTitle(title);

        final JSONArray defnArray = jsonObject.getJSONArray("defns");
        if (defnArray != null) {
            for (int i = 0, length = defnArray.length(); i < length; ++i) {
                // A repeated code is not added twice: addDefn logs a warning and returns false, so
                // [a, a] yields one field. An unknown code aborts the whole parse with a
                // JSONException.
                final int defnCode = defnArray.getInt(i);
                final CruxDefnType defnType = CruxDefnType.fromCode(defnCode);
                if (defnType != null) {
                    cruxDisplayPage.addDefn(defnType);
                } else {
                    throw new JSONException("Unexpected defnCode " + defnCode);
                }
            }
        }

        return cruxDisplayPage;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // CruxObject
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    protected long getCObj() {
        // This returns the handle itself, not a copy, so callers share this page's data.
        return get_c_obj(mCppObj);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Public API
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public int getId() {
        return get_page_id(mCppObj);
    }

    public boolean canEdit() {
        // The result depends only on the current page type, as decided by CruxDisplayPageType.
        return CruxDisplayPageType.canEdit(getPageType());
    }

    public int getMaxFields(int dstLevel) {
        // dstLevel is forwarded unchanged as the device level that CruxDisplayPageType uses to
        // look up the limit.
        return CruxDisplayPageType.getMaxFields(getPageType(), dstLevel);
    }

    public boolean isEnabled() {
        return is_enabled(mCppObj);
    }

    public void setEnabled(boolean enabled) {
        Log2.info(TAG, "setEnabled", enabled);
        set_enabled(mCppObj, enabled);
    }

    public final int getPageType() {
        return get_page_type(mCppObj);
    }

    public int getZoomLevel() {
        return get_zoom_level(mCppObj);
    }

    public void setZoomLevel(int zoomLevel) {
        set_zoom_level(mCppObj, zoomLevel);
    }

    public boolean getMapShowElevationProfile() {
        return get_map_show_elevation_profile(mCppObj);
    }

    public void setMapShowElevationProfile(boolean value) {
        set_map_show_elevation_profile(mCppObj, value);
    }

    public int getCruxPedalMonitorGraphType() {
        return get_pedaling_monitor_graph_type(mCppObj);
    }

    public void setCruxPedalMonitorGraphType(int graphType) {
        set_pedaling_monitor_graph_type(mCppObj, graphType);
    }

    @NonNull
    public String getCustomTitle() {
        final String title = get_custom_title(mCppObj);
        // A null title from the data is returned as an empty string, so callers never get null.
        return title == null ? "" : title;
    }

    public void setCustomTitle(@NonNull String title) {
        set_custom_title(mCppObj, title);
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Fields (CruxDefn)
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public void removeAll() {
        remove_all_defn(mCppObj);
    }

    public boolean contains(@NonNull CruxDefnCategory category) {
        // The category match is decided by CruxDisplayPageData.containsCategory on the category's
        // code.
        return contains_defn_category(mCppObj, category.getCode());
    }

    public boolean containsDefn(@NonNull CruxDefnType defnType) {
        return contains_defn_type(mCppObj, defnType.getCode());
    }

    public int indexOfDefnType(@NonNull CruxDefnType defnType) {
        // This is a plain list lookup on the code, so it returns -1 when the type is not on the
        // page.
        return get_index_of_defn_type(mCppObj, defnType.getCode());
    }

    public boolean addDefn(@NonNull CruxDefnType defnType, int idx) {
        // Duplicates are refused before any insert, so each definition type appears on a page at
        // most once.
        if (contains_defn_type(mCppObj, defnType.getCode())) {
            Log2.warn(TAG, "addDefn", defnType, "already exists");
            return false;
        } else {
            Log2.info(TAG, "addDefn", defnType, "to index", idx);
            // What happens when idx is out of range is left to CruxDisplayPageData.insert.
            insert_defn_type(mCppObj, defnType.getCode(), idx);
            return true;
        }
    }

    public boolean addDefn(@NonNull CruxDefnType defnType) {
        if (contains_defn_type(mCppObj, defnType.getCode())) {
            Log2.warn(TAG, "addDefn", defnType, "already exists");
            return false;
        } else {
            // Appends to the end of the list, unlike the indexed overload.
            add_defn_type(mCppObj, defnType.getCode());
            Log2.info(TAG, "addDefn", defnType, "size=", getDefnCount());
            return true;
        }
    }

    public void replaceDefn(@NonNull CruxDefnType defnType, int idx) {
        // The old entry is read before replacing it so the log can name both the old and the new
        // type.
        final CruxDefnType prevDefnType = getDefn(idx);
        final boolean ok = replace_defn_type_at(mCppObj, defnType.getCode(), idx);
        // Logs at info level when the replacement succeeded and at error level otherwise, but
        // nothing is returned to the caller.
        Log2.infoOrError(TAG, ok, "replaceDefn " + prevDefnType + " with " + defnType + " at index ", idx);
    }

    public boolean removeDefn(@NonNull CruxDefnType defnType) {
        final boolean ok = remove_defn_type(mCppObj, defnType.getCode());
        Log2.info(TAG, "removeDefn", defnType, ok ? "OK" : "NOT FOUND");
        return ok;
    }

    @Nullable
    public CruxDefnType getDefn(int idx) {
        // An out-of-range index yields code -1, which is passed to CruxDefnType.fromCode like any
        // other code.
        final int defnTypeCode = get_defn_type_at(mCppObj, idx);
        return CruxDefnType.fromCode(defnTypeCode);
    }

    @Nullable
    public CruxDefnType removeDefn(int idx) {
        final CruxDefnType defn = getDefn(idx);
        // Removal happens only when the index maps to a known definition type, so an index whose
        // code fromCode cannot resolve leaves the list unchanged.
        if (defn != null) {
            remove_defn_at(mCppObj, idx);
        }
        return defn;
    }

    public int getDefnCount() {
        return get_defn_count(mCppObj);
    }

    /**
     * Return the number of defns that can be displayed with the supplied number of fields per screen
     */
    public int getDefnCountToDisplay(int fieldsPerScreen) {
        // Caps the stored count at the page type's limit: for example, 8 fields on a page type
        // allowing 6 gives 6, and 3 fields gives 3.
        return Math.min(getDefnCount(), CruxDisplayPageType.getMaxFields(getPageType(), fieldsPerScreen));
    }

    @NonNull
    public SafeList<CruxDefn> getCruxDefns() {
        final SafeList<CruxDefn> cruxDefns = new SafeList<>();
        for (CruxDefnType defnType : getCruxDefnTypes()) {
            // Built from getCruxDefnTypes, so it skips the same unresolvable codes.
            cruxDefns.add(defnType.getCruxDefn());
        }
        return cruxDefns;
    }

    @NonNull
    public SafeList<CruxDefnType> getCruxDefnTypes() {
        final SafeList<CruxDefnType> cruxDefnTypes = new SafeList<>();
        for (int i = 0, cnt = getDefnCount(); i < cnt; ++i) {
            final CruxDefnType defnType = CruxDefnType.fromCode(get_defn_type_at(mCppObj, i));
            // Codes that fromCode cannot resolve are skipped, so this list can be shorter than
            // getDefnCount and its positions can differ from the indexes used by getDefn.
            if (defnType != null) {
                cruxDefnTypes.add(defnType);
            }
        }
        return cruxDefnTypes;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // JNI Jungle
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Nullable
    private String get_custom_title(long cppObj) {
        return CruxDisplayPageData.of(cppObj).customTitle;
    }

    private void set_custom_title(long cppObj, String customTitle) {
        // A null title is stored as an empty string.
        CruxDisplayPageData.of(cppObj).customTitle = customTitle != null ? customTitle : "";
    }

    private boolean is_enabled(long cppObj) {
        return CruxDisplayPageData.of(cppObj).enabled;
    }

    private boolean set_enabled(long cppObj, boolean enabled) {
        CruxDisplayPageData.of(cppObj).enabled = enabled;
        return true;
    }

    private long create_default_cpp_obj(int pageId, int pageType, int linkedId, int option) {
        // Creates the default page data and registers it with CruxPeers; the returned long is the
        // handle every other helper resolves.
        return com.ralrevio.crux.CruxPeers.put(CruxDisplayPageData.createDefault(pageId, pageType, linkedId, option, 0));
    }

    private long create_cpp_obj_from_c_obj(long cObj) {
        // The handle is a fresh clone from CruxDisplayCfg; this wrapper takes it over.
        return cObj;
    }

    private long get_c_obj(long cppObj) {
        return cppObj;
    }

    private void destroy_cpp_obj(long cppObj) {
        // Releases the registry entry behind the handle; the shared handle from getCObj refers to
        // the same entry.
        com.ralrevio.crux.CruxPeers.free(cppObj);
    }

    private int get_page_type(long cppObj) {
        return CruxDisplayPageData.of(cppObj).type;
    }

    private int get_page_id(long cppObj) {
        return CruxDisplayPageData.of(cppObj).id;
    }

    private int get_zoom_level(long cppObj) {
        return CruxDisplayPageData.of(cppObj).zoomLevel;
    }

    private void set_zoom_level(long cppObj, int zoomLevel) {
        CruxDisplayPageData.of(cppObj).zoomLevel = zoomLevel;
    }

    private boolean get_map_show_elevation_profile(long cppObj) {
        return CruxDisplayPageData.of(cppObj).mapShowElevationProfile;
    }

    private void set_map_show_elevation_profile(long cppObj, boolean showElevationProfile) {
        CruxDisplayPageData.of(cppObj).mapShowElevationProfile = showElevationProfile;
    }

    private int get_pedaling_monitor_graph_type(long cppObj) {
        return CruxDisplayPageData.of(cppObj).pedalGraphType;
    }

    private void set_pedaling_monitor_graph_type(long cppObj, int pedalMonitorGraphType) {
        CruxDisplayPageData.of(cppObj).pedalGraphType = pedalMonitorGraphType;
    }

    private int get_defn_count(long cppObj) {
        return CruxDisplayPageData.of(cppObj).defns.size();
    }

    private int get_defn_type_at(long cppObj, int idx) {
        CruxDisplayPageData page = CruxDisplayPageData.of(cppObj);
        // Bounds are checked here so any out-of-range index, including a negative one, gives -1
        // instead of an exception.
        return (idx >= 0 && idx < page.defns.size()) ? page.defns.get(idx) : -1;
    }

    private int get_index_of_defn_type(long cppObj, int defnTypeCode) {
        return CruxDisplayPageData.of(cppObj).defns.indexOf(defnTypeCode);
    }

    private void remove_all_defn(long cppObj) {
        CruxDisplayPageData page = CruxDisplayPageData.of(cppObj);
        // Both the ordered list and addedDefns are cleared together, so removeAll leaves no trace
        // of earlier fields.
        page.defns.clear();
        page.addedDefns.clear();
    }

    private boolean contains_defn_type(long cppObj, int defnTypeCode) {
        return CruxDisplayPageData.of(cppObj).defns.contains(defnTypeCode);
    }

    private boolean contains_defn_category(long cppObj, int categoryCode) {
        return CruxDisplayPageData.of(cppObj).containsCategory(categoryCode);
    }

    private boolean add_defn_type(long cppObj, int defnTypeCode) {
        // Appends without checking for duplicates; addDefn does that check before calling this.
        return CruxDisplayPageData.of(cppObj).defns.add(defnTypeCode);
    }

    private boolean remove_defn_type(long cppObj, int defnTypeCode) {
        return CruxDisplayPageData.of(cppObj).remove(defnTypeCode);
    }

    private boolean insert_defn_type(long cppObj, int defnTypeCode, int idx) {
        return CruxDisplayPageData.of(cppObj).insert(defnTypeCode, idx);
    }

    private boolean replace_defn_type_at(long cppObj, int defnTypeCode, int idx) {
        return CruxDisplayPageData.of(cppObj).replaceAt(defnTypeCode, idx);
    }

    private boolean remove_defn_at(long cppObj, int idx) {
        return CruxDisplayPageData.of(cppObj).removeAt(idx);
    }

    private boolean is_lap_page(long cppObj) {
        return CruxDisplayPageType.isLap(CruxDisplayPageData.of(cppObj).type);
    }
}
