/*
 * Wraps a watch-face configuration that lives in a peer data object reached through a long handle
 * (mCppObj); the public getters and setters forward to private helpers that look the data up by
 * handle and read or write one field. Setters that return a boolean validate first and leave the
 * field unchanged on false. decode loads bytes and then normalizes the widget list with clean,
 * while encode normalizes first and then reads the encoded bytes back from response 0. Widget
 * wrappers are built lazily from per-widget handles into mWidgets, which decode and move reset to
 * null so the next getWidgets rebuilds them.
 */
package com.ralrevio.crux.product_specific.bolt;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.util2.SafeList;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.product_specific.bolt.CruxBoltWatchfaceWidget.CruxBoltWatchfaceWidgetType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashSet;
import java.util.Set;

public class CruxBoltWatchfaceCfg extends CruxObject {
    @NonNull private static final String TAG = "CruxBoltWatchfaceCfg";

    /**
     * Layout codes for setWatchfaceType; the IntDef only lets lint check callers, and the run-time
     * check is CruxBoltWatchfaceData.isType in set_type.
     */
    public static class CruxBoltWatchfaceType {
        public static final int ANALOG_UTILITY = 0;
        public static final int ANALOG_SIMPLE = 1;
        public static final int DIGITAL_UTILITY = 2;
        public static final int DIGITAL_SIMPLE = 3;

        @IntDef({ANALOG_UTILITY, ANALOG_SIMPLE, DIGITAL_UTILITY, DIGITAL_SIMPLE})
        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxBoltWatchfaceTypeEnum {}
    }

    /**
     * Codes shared by the date, seconds and widget visibility setters, each of which returns false
     * when CruxBoltWatchfaceData.isVisibility rejects the value.
     */
    public static class CruxBoltWatchfaceVisibility {
        public static final int NEVER = 0;
        public static final int BUTTON = 1;
        public static final int ALWAYS = 2;

        @IntDef({NEVER, BUTTON, ALWAYS})
        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxBoltWatchfaceVisibilityEnum {}

    }

    /**
     * Cache of widget wrappers in native list order; null means getWidgets must rebuild it from
     * the handle.
     */
    @Nullable private SafeList<CruxBoltWatchfaceWidget> mWidgets;

    public CruxBoltWatchfaceCfg(boolean factoryDefault) {
        mWidgets = null;
        // create_cpp_obj registers a new data object with CruxPeers and returns its handle, which
        // initCppObj takes; every other method addresses the data through mCppObj.
        initCppObj(create_cpp_obj(factoryDefault));
    }

    /**
     * Remove distance and duplicate widgets, then add any missing widgetTypes.
     */
    private void clean() {
        // Types seen in the current pass; it is emptied on each removal because the scan then
        // restarts from index 0.
        Set<Integer> foundWidgetTypes = new HashSet<>();

        // A removal shifts later widgets down, so the inner loop breaks and a new pass recounts
        // from the start; passes repeat until one removes nothing, and since each pass removes at
        // most one widget this ends. Example with types [1,3,2,1]: pass one drops DISTANCE (3) at
        // index 1 leaving [1,2,1], pass two drops the second 1 at index 2 leaving [1,2], pass
        // three finds nothing.
        for (boolean repeat = true; repeat; ) {
            repeat = false;
            int widgetCnt = get_widget_count(mCppObj);
            for (int ii = 0; ii < widgetCnt; ++ii) {
                final long prefsPtr = get_widget(mCppObj, ii);
                CruxBoltWatchfaceWidget widget = new CruxBoltWatchfaceWidget(prefsPtr);
                final int widgetType = widget.getWidgetType();

                // DISTANCE is dropped even on its first appearance; it is not in VALUES, so the
                // loop below never adds it back.
                if (widgetType == CruxBoltWatchfaceWidgetType.DISTANCE) {
                    Log2.warn(TAG, "clean distance widget found at", ii);
                    removeWidgetAt(ii);
                    foundWidgetTypes.clear();
                    repeat = true;
                    break;
                } else {
                    final String widgetTypeString = CruxBoltWatchfaceWidgetType.toString(widgetType);
                    Log2.trace(TAG, "clean checking widgetType", widgetTypeString, "at", ii);
                    // The first widget of each type is kept and any later one is removed; types
                    // outside VALUES other than DISTANCE, such as NONE, are kept the same way.
                    if (foundWidgetTypes.contains(widgetType)) {
                        Log2.alert(TAG, "clean duplicate widgetType", widgetTypeString, "at", ii);
                        removeWidgetAt(ii);
                        foundWidgetTypes.clear();
                        repeat = true;
                        break;
                    } else {
                        foundWidgetTypes.add(widgetType);
                    }
                }
            }
        }

        // Add any missing widgetTypes
        for (int i : CruxBoltWatchfaceWidgetType.VALUES) {
            // After the final pass the set holds exactly the types present, so each VALUES type
            // still absent is appended once, in VALUES order; the new widget's handle is not used
            // here.
            if (!foundWidgetTypes.contains(i)) {
                Log2.warn(TAG, "clean adding missing widgetType", CruxBoltWatchfaceWidgetType.toString(i));
                add_widget_default(mCppObj, i, false);
            }
        }
    }

    @Nullable
    private static CruxBoltWatchfaceWidget findWidget(@NonNull SafeList<CruxBoltWatchfaceWidget> widgets, int widgetType) {
        for (CruxBoltWatchfaceWidget widget : widgets) {
            if (widget.getWidgetType() == widgetType) {
                return widget;
            }
        }
        return null;
    }

    private void removeWidgetAt(int ii) {
        // Changes only the native list; callers are responsible for the mWidgets cache.
        remove_widget_at(mCppObj, ii);
    }

    /**
     * Decode the CruxBoltWatchfaceCfg from bytes.
     *
     * @param cfgBytes the encoded config
     * @return true if the CruxBoltWatchfaceCfg was successfully decoded.
     */
    public boolean decode(@NonNull byte[] cfgBytes) {
        // clean runs only when decoding succeeds, but the cache is dropped either way so
        // getWidgets reads the current native list.
        final boolean rv = decode(mCppObj, cfgBytes, cfgBytes.length);
        if (rv) clean();
        mWidgets = null;
        return rv;
    }

    @Nullable
    public byte[] encode() {
        // Cleaning first means the encoded bytes carry each VALUES type once and no DISTANCE
        // widget.
        clean();
        encode(mCppObj);
        // The private encode stores the bytes as response 0 under the key "", which is read back
        // here; null is returned if either the response or its array is missing.
        CruxResponse cruxResponse = getCruxResponse(0);
        if (cruxResponse == null) {
            Log2.error(TAG, "encode no CruxResponse");
            return null;
        }
        CruxResponseArray bytes = cruxResponse.getArray("");
        if (bytes == null) {
            Log2.error(TAG, "encode no CruxResponseArray");
            return null;
        }
        return bytes.asByteArray();
    }

    public int getDisplayCount() {
        return get_display_count(mCppObj);
    }

    public int getVisibilityDate() {
        return get_date_visibility(mCppObj);
    }

    public int getVisibilitySeconds() {
        return get_seconds_visibility(mCppObj);
    }

    public int getVisibilityWidgets() {
        return get_widget_visibility(mCppObj);
    }

    public int getWatchfaceType() {
        return get_type(mCppObj);
    }

    @Nullable
    public CruxBoltWatchfaceWidget getWidget(int widgetType) {
        // Searches the cached list; a type missing from it, for example DISTANCE after decode, is
        // logged as severe and gives null.
        CruxBoltWatchfaceWidget widget = findWidget(getWidgets(), widgetType);
        if (widget != null) return widget;
        Log2.severe(TAG, "getWidget widgetType not found", widgetType);
        return null;
    }

    @NonNull
    public SafeList<CruxBoltWatchfaceWidget> getWidgets() {
        // Built once from the handles; the returned list is the cache itself, so callers share it
        // until decode or move drops it.
        if (mWidgets == null) {
            mWidgets = new SafeList<>();
            int widgetCnt = get_widget_count(mCppObj);
            Log2.verbose(TAG, "getWidgets", widgetCnt);
            for (int ii = 0; ii < widgetCnt; ++ii) {
                final long prefsPtr = get_widget(mCppObj, ii);
                CruxBoltWatchfaceWidget widget = new CruxBoltWatchfaceWidget(prefsPtr);
                mWidgets.add(widget);
                final String widgetTypeString = CruxBoltWatchfaceWidgetType.toString(widget.getWidgetType());
                Log2.debug(TAG, "getWidgets", ii, widgetTypeString);
            }
        }
        return mWidgets;
    }

    public boolean isNotifBadgeVisible() {
        return is_notif_badge_visible(mCppObj);
    }

    public void move(int from, int to) {
        // Reorders the native list, then drops the cache so wrappers are rebuilt in the new order.
        move(mCppObj, from, to);
        mWidgets = null;
    }

    @Override
    protected void onDestroyCppObj(long objPtr) {
        // Releases the widget handles held by the data object before freeing the configuration
        // handle.
        destroy_cpp_obj(objPtr);
    }

    public boolean setDisplayCount(int displayCount) {
        // Returns false and keeps the old count for values outside 1 to 4.
        return set_display_count(mCppObj, displayCount);
    }

    public void setNotifBadgeVisible(boolean visible) {
        set_notif_badge_visible(mCppObj, visible);
    }

    public boolean setVisibilityDate(@CruxBoltWatchfaceVisibility.CruxBoltWatchfaceVisibilityEnum int visibility) {
        return set_date_visibility(mCppObj, visibility);
    }

    public boolean setVisibilitySeconds(@CruxBoltWatchfaceVisibility.CruxBoltWatchfaceVisibilityEnum int visibility) {
        return set_seconds_visibility(mCppObj, visibility);
    }

    public boolean setVisibilityWidgets(@CruxBoltWatchfaceVisibility.CruxBoltWatchfaceVisibilityEnum int visibility) {
        return set_widget_visibility(mCppObj, visibility);
    }

    public boolean setWatchfaceType(@CruxBoltWatchfaceType.CruxBoltWatchfaceTypeEnum int watchfaceType) {
        return set_type(mCppObj, watchfaceType);
    }

    public void setWidgetsPerPage(int widgetsPerPage) {
        // No range check here; the value is stored as given.
        set_widgets_per_page(mCppObj, widgetsPerPage);
    }


    // PRIVATE NATIVE

    private long add_widget_default(long objPtr, int widgetType, boolean factoryDefault) {
        // Appends a default widget of the given type to the data object and returns that widget's
        // handle.
        return CruxBoltWatchfaceData.of(objPtr).addDefault(widgetType, factoryDefault).handle();
    }

    private long create_cpp_obj(boolean factoryDefault) {
        return com.ralrevio.crux.CruxPeers.put(new CruxBoltWatchfaceData(factoryDefault));
    }

    private boolean decode(long objPtr, @NonNull byte[] cfgBytes, int len) {
        return CruxBoltWatchfaceData.of(objPtr).decode(cfgBytes, len);
    }

    private void destroy_cpp_obj(long objPtr) {
        CruxBoltWatchfaceData.of(objPtr).releaseAll();
        com.ralrevio.crux.CruxPeers.free(objPtr);
    }

    private void encode(long objPtr) {
        // encode() reads the bytes back from response 0 under "".
        com.ralrevio.crux.codecs.CruxBytes.respond(this, 0, "", CruxBoltWatchfaceData.of(objPtr).encode());
    }

    private int get_date_visibility(long objPtr) {
        return CruxBoltWatchfaceData.of(objPtr).dateVisibility;
    }

    private int get_display_count(long objPtr) {
        return CruxBoltWatchfaceData.of(objPtr).displayCount;
    }

    private int get_seconds_visibility(long objPtr) {
        return CruxBoltWatchfaceData.of(objPtr).secondsVisibility;
    }

    private int get_type(long objPtr) {
        return CruxBoltWatchfaceData.of(objPtr).type;
    }

    private long get_widget(long objPtr, int index) {
        // The widget keeps its handle while the configuration holds it.
        CruxBoltWatchfaceData.Widget widget = CruxBoltWatchfaceData.of(objPtr).at(index);
        // An index with no widget yields handle 0, which getWidgets and clean would still wrap.
        return widget != null ? widget.handle() : 0;
    }

    private int get_widget_count(long objPtr) {
        // The count clean and getWidgets loop over is the size of the data object's widget list.
        return CruxBoltWatchfaceData.of(objPtr).widgets.size();
    }

    private int get_widget_visibility(long objPtr) {
        return CruxBoltWatchfaceData.of(objPtr).widgetVisibility;
    }

    private boolean is_notif_badge_visible(long objPtr) {
        return CruxBoltWatchfaceData.of(objPtr).notifBadgeVisible;
    }

    private void move(long objPtr, int from, int to) {
        CruxBoltWatchfaceData.of(objPtr).move(from, to);
    }

    private void remove_widget_at(long objPtr, int index) {
        CruxBoltWatchfaceData.of(objPtr).removeAt(index);
    }

    private boolean set_date_visibility(long objPtr, @CruxBoltWatchfaceVisibility.CruxBoltWatchfaceVisibilityEnum int visibility) {
        // The visibility setters differ only in which field they write after the same isVisibility
        // check.
        if (!CruxBoltWatchfaceData.isVisibility(visibility)) return false;
        CruxBoltWatchfaceData.of(objPtr).dateVisibility = visibility;
        return true;
    }

    private boolean set_display_count(long objPtr, int displayCount) {
        // One to four displays.
        if (displayCount < 1 || displayCount > 4) return false;
        // Reached only for 1 to 4; for example 0 or 5 returns false first.
        CruxBoltWatchfaceData.of(objPtr).displayCount = displayCount;
        return true;
    }

    private void set_notif_badge_visible(long objPtr, boolean visible) {
        CruxBoltWatchfaceData.of(objPtr).notifBadgeVisible = visible;
    }

    private boolean set_seconds_visibility(long objPtr, @CruxBoltWatchfaceVisibility.CruxBoltWatchfaceVisibilityEnum int visibility) {
        if (!CruxBoltWatchfaceData.isVisibility(visibility)) return false;
        CruxBoltWatchfaceData.of(objPtr).secondsVisibility = visibility;
        return true;
    }

    private boolean set_type(long objPtr, @CruxBoltWatchfaceType.CruxBoltWatchfaceTypeEnum int watchfaceType) {
        // Unknown watch-face codes are rejected without touching the stored type.
        if (!CruxBoltWatchfaceData.isType(watchfaceType)) return false;
        CruxBoltWatchfaceData.of(objPtr).type = watchfaceType;
        return true;
    }

    private boolean set_widget_visibility(long objPtr, @CruxBoltWatchfaceVisibility.CruxBoltWatchfaceVisibilityEnum int visibility) {
        if (!CruxBoltWatchfaceData.isVisibility(visibility)) return false;
        CruxBoltWatchfaceData.of(objPtr).widgetVisibility = visibility;
        return true;
    }

    private void set_widgets_per_page(long objPtr, int widgetsPerPage) {
        // Stored without validation, unlike the other setters.
        CruxBoltWatchfaceData.of(objPtr).widgetsPerPage = widgetsPerPage;
    }

    // CruxObject

    @NonNull
    @Override
    protected String TAG() {
        // Gives the shared CruxObject code this class's log tag.
        return TAG;
    }
}
