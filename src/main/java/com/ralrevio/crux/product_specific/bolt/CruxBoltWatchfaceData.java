/*
 * Keeps watch face settings and an ordered widget list, and converts them to and from bytes.
 * Construction adds one widget per type, in the order of CruxBoltWatchfaceWidgetType.VALUES. Each
 * widget registers a CruxPeers handle only when one is asked for, and the handle is freed when the
 * widget is removed or replaced by decode. Only Widget's handle methods synchronize; the
 * configuration's own methods do not.
 */
package com.ralrevio.crux.product_specific.bolt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxPeers;
import com.ralrevio.crux.codecs.CruxBytes;
import com.ralrevio.crux.product_specific.bolt.CruxBoltWatchfaceCfg.CruxBoltWatchfaceType;
import com.ralrevio.crux.product_specific.bolt.CruxBoltWatchfaceCfg.CruxBoltWatchfaceVisibility;
import com.ralrevio.crux.product_specific.bolt.CruxBoltWatchfaceWidget.CruxBoltWatchfaceWidgetType;

import java.util.ArrayList;
import java.util.List;

/**
 * The core's watch face configuration behind CruxBoltWatchfaceCfg: face type, what is shown
 * (date, seconds, widgets, notification badge), how many displays and widgets per page, and the
 * ordered widgets. Widgets are named by a stable handle while the configuration holds them, as
 * CruxBoltWatchfaceWidget keeps one without owning it.
 */
public final class CruxBoltWatchfaceData {

    /** The peer that the handle names; a handle of another kind or a freed one is refused. */
    @NonNull
    public static CruxBoltWatchfaceData of(long handle) {
        CruxBoltWatchfaceData peer = com.ralrevio.crux.CruxPeers.get(handle, CruxBoltWatchfaceData.class);
        if (peer == null) throw new IllegalStateException("no CruxBoltWatchfaceData for handle " + handle);
        return peer;
    }

    @NonNull
    public static Widget widget(long handle) {
        // Widget handles are kept apart from configuration handles; a handle of another kind is
        // refused.
        Widget peer = com.ralrevio.crux.CruxPeers.get(handle, Widget.class);
        if (peer == null) throw new IllegalStateException("no watch face widget for handle " + handle);
        return peer;
    }

    /**
     * Written as the first byte and required by decode.
     */
    static final int FORMAT = 1;

    public static final class Widget {
        public int type;
        public boolean enabled;
        public int timezoneOffsetSec;
        @NonNull public String title = "";
        /**
         * 0 means no handle is registered.
         */
        private long mHandle;

        Widget(int type, boolean enabled) {
            this.type = type;
            this.enabled = enabled;
        }

        synchronized long handle() {
            // Registered on first request; later calls return the same handle until release.
            if (mHandle == 0) mHandle = CruxPeers.put(this);
            return mHandle;
        }

        synchronized void release() {
            // Zeroing the handle makes a second release do nothing and lets a later handle()
            // register afresh.
            if (mHandle != 0) CruxPeers.free(mHandle);
            mHandle = 0;
        }
    }

    public int type = CruxBoltWatchfaceType.DIGITAL_UTILITY;
    public int dateVisibility = CruxBoltWatchfaceVisibility.ALWAYS;
    public int secondsVisibility = CruxBoltWatchfaceVisibility.BUTTON;
    public int widgetVisibility = CruxBoltWatchfaceVisibility.ALWAYS;
    public boolean notifBadgeVisible = true;
    public int displayCount = 1;
    /**
     * Also caps how many widgets a factory default enables.
     */
    public int widgetsPerPage = 2;

    @NonNull
    public final List<Widget> widgets = new ArrayList<>();

    /** Every widget type; a factory default enables the first ones that fit on the first page. */
    public CruxBoltWatchfaceData(boolean factoryDefault) {
        // With factoryDefault true and two widgets per page, the first two types come out enabled
        // and the rest disabled.
        for (int t : CruxBoltWatchfaceWidgetType.VALUES) addDefault(t, factoryDefault);
    }

    @NonNull
    public Widget addDefault(int widgetType, boolean factoryDefault) {
        int enabledCount = 0;
        for (Widget w : widgets) if (w.enabled) enabledCount++;
        // Counts widgets already enabled, so later calls also enable only while fewer than
        // widgetsPerPage are on.
        Widget w = new Widget(widgetType, factoryDefault && enabledCount < widgetsPerPage);
        widgets.add(w);
        return w;
    }

    @Nullable
    public Widget at(int index) {
        // Out-of-range indexes give null, which removeAt and move use to do nothing.
        return (index >= 0 && index < widgets.size()) ? widgets.get(index) : null;
    }

    public void removeAt(int index) {
        Widget w = at(index);
        if (w == null) return;
        // The widget leaves the list before its handle is freed.
        widgets.remove(index);
        w.release();
    }

    public void move(int from, int to) {
        // The target is checked against the size before removal. Example: with three widgets,
        // move(0, 2) puts the first one last.
        if (at(from) == null || to < 0 || to >= widgets.size()) return;
        widgets.add(to, widgets.remove(from));
    }

    public void releaseAll() {
        // Frees the handles but keeps the widgets in the list.
        for (Widget w : widgets) w.release();
    }

    static boolean isVisibility(int v) {
        // The check relies on the visibility constants running from NEVER to ALWAYS.
        return v >= CruxBoltWatchfaceVisibility.NEVER && v <= CruxBoltWatchfaceVisibility.ALWAYS;
    }

    static boolean isType(int t) {
        // The check relies on the face type constants running from ANALOG_UTILITY to
        // DIGITAL_SIMPLE.
        return t >= CruxBoltWatchfaceType.ANALOG_UTILITY && t <= CruxBoltWatchfaceType.DIGITAL_SIMPLE;
    }

    // ---------------------------------------------------------------------------------------------

    @NonNull
    public byte[] encode() {
        // The settings go in a fixed order with the widget count as one byte, followed by each
        // widget's type, enabled flag, offset and title.
        CruxBytes.Writer w = new CruxBytes.Writer().u8(FORMAT).u8(type).u8(dateVisibility)
                .u8(secondsVisibility).u8(widgetVisibility).bool(notifBadgeVisible).u8(displayCount)
                .u8(widgetsPerPage).u8(widgets.size());
        for (Widget widget : widgets) {
            w.u8(widget.type).bool(widget.enabled).u32(widget.timezoneOffsetSec).str(widget.title);
        }
        return w.toByteArray();
    }

    /** Replaces this configuration with the decoded one; false, unchanged, on bad bytes. */
    public boolean decode(@NonNull byte[] data, int length) {
        try {
            CruxBytes.Reader r = new CruxBytes.Reader(data, length);
            r.expect(FORMAT);
            int newType = r.u8();
            int date = r.u8();
            int seconds = r.u8();
            int widgetVis = r.u8();
            boolean badge = r.bool();
            int displays = r.u8();
            int perPage = r.u8();
            List<Widget> list = new ArrayList<>();
            for (int n = r.u8(); n > 0; n--) {
                // Java evaluates arguments left to right, so the type byte is read before the
                // enabled flag, matching encode.
                Widget widget = new Widget(r.u8(), r.bool());
                widget.timezoneOffsetSec = r.s32();
                widget.title = r.str();
                list.add(widget);
            }
            r.end();
            // Only the face type and the three visibilities are range-checked, after the full read
            // and before any change.
            if (!isType(newType) || !isVisibility(date) || !isVisibility(seconds) || !isVisibility(widgetVis)) {
                return false;
            }
            // The old widgets' handles are freed before the list is replaced; the decoded widgets
            // have none until asked.
            releaseAll();
            type = newType;
            dateVisibility = date;
            secondsVisibility = seconds;
            widgetVisibility = widgetVis;
            notifBadgeVisible = badge;
            displayCount = displays;
            widgetsPerPage = perPage;
            widgets.clear();
            widgets.addAll(list);
            return true;
        } catch (CruxBytes.DecodeException e) {
            return false;
        }
    }
}
