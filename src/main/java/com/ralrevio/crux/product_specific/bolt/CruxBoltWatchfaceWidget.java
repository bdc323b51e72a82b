/*
 * Wraps one watch-face widget addressed by a long handle; each accessor looks the widget data up
 * through CruxBoltWatchfaceData.widget and reads or writes one field, with nothing cached on the
 * Java side, so two wrappers holding the same handle see the same state. The nested type class
 * defines the widget codes, the VALUES list that the configuration keeps exactly one widget of
 * each, a membership test and a name lookup used in logging.
 */
package com.ralrevio.crux.product_specific.bolt;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxBoltWatchfaceWidget  {
    @NonNull private static final String TAG = "CruxBoltWatchfaceWidget";

    /**
     * Integer widget codes; the IntDef covers all twelve, but only the nine in VALUES count as
     * valid.
     */
    public static class CruxBoltWatchfaceWidgetType {
        // NONE, DISTANCE and NEXT are not in the list of VALUES
        public static final int NONE = 0;
        public static final int WORLD_CLOCK = 1;
        public static final int STEP_COUNT = 2;
        public static final int DISTANCE = 3;
        public static final int CALORIES = 4;
        public static final int WEEKLY_ACTIVE_TIME = 5;
        public static final int BATTERY = 6;
        public static final int WEEKLY_SWIM_DISTANCE = 7;
        public static final int WEEKLY_BIKE_DISTANCE = 8;
        public static final int WEEKLY_RUN_DISTANCE = 9;
        public static final int HR = 10;
        public static final int NEXT = 11;

        /**
         * The nine types the configuration's clean guarantees; their order is the order in which
         * missing ones are appended.
         */
        @NonNull public static final int[] VALUES = {
                CruxBoltWatchfaceWidgetType.WORLD_CLOCK,
                CruxBoltWatchfaceWidgetType.STEP_COUNT,
                CruxBoltWatchfaceWidgetType.CALORIES,
                CruxBoltWatchfaceWidgetType.WEEKLY_ACTIVE_TIME,
                CruxBoltWatchfaceWidgetType.BATTERY,
                CruxBoltWatchfaceWidgetType.WEEKLY_SWIM_DISTANCE,
                CruxBoltWatchfaceWidgetType.WEEKLY_BIKE_DISTANCE,
                CruxBoltWatchfaceWidgetType.WEEKLY_RUN_DISTANCE,
                CruxBoltWatchfaceWidgetType.HR,
        };

        /**
         * Linear scan of VALUES, so isValid(10) is true while NONE, DISTANCE and NEXT (0, 3, 11)
         * are false despite having names.
         */
        public static boolean isValid(int widgetTypeInt) {
            for (int i : CruxBoltWatchfaceWidgetType.VALUES) {
                if (i == widgetTypeInt) {
                    return true;
                }
            }
            return false;
        }

        @IntDef({NONE, WORLD_CLOCK, STEP_COUNT, DISTANCE, CALORIES, WEEKLY_ACTIVE_TIME,
                BATTERY, WEEKLY_SWIM_DISTANCE, WEEKLY_BIKE_DISTANCE, WEEKLY_RUN_DISTANCE, HR, NEXT})
        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxBoltWatchfaceWidgetTypeEnum {}

        @NonNull
        public static String toString(int widgetType) {
            // Any code outside 0 to 11, for example 12, reports an assertion and yields "ERR".
            switch (widgetType) {
                case NONE:
                    return "NONE";
                case WORLD_CLOCK:
                    return "WORLD_CLOCK";
                case STEP_COUNT:
                    return "STEP_COUNT";
                case DISTANCE:
                    return "DISTANCE";
                case CALORIES:
                    return "CALORIES";
                case WEEKLY_ACTIVE_TIME:
                    return "WEEKLY_ACTIVE_TIME";
                case BATTERY:
                    return "BATTERY";
                case WEEKLY_SWIM_DISTANCE:
                    return "WEEKLY_SWIM_DISTANCE";
                case WEEKLY_BIKE_DISTANCE:
                    return "WEEKLY_BIKE_DISTANCE";
                case WEEKLY_RUN_DISTANCE:
                    return "WEEKLY_RUN_DISTANCE";
                case HR:
                    return "HR";
                case NEXT:
                    return "NEXT";
                default:
                    Log2.reportAssertion(widgetType);
                    return "ERR";
            }
        }
    }

    /**
     * Handle fixed for the wrapper's lifetime; this class never frees it, and the configuration's
     * onDestroyCppObj releases the widget handles.
     */
    private final long mCObj;

    /**
     * Constructor.
     *
     * @param cObj pointer to the native widget
     */
    public CruxBoltWatchfaceWidget(long cObj) {
        mCObj = cObj;
    }

    public long getCObj() {
        return mCObj;
    }

    public int getTimezoneOffsetSec() {
        return get_timezone_offset_sec(mCObj);
    }

    /**
     * @return null if not set
     */
    @Nullable
    public String getTitle() {
        String title = get_title(mCObj);
        // An empty stored title is reported as null, so after setTitle("") getTitle returns null.
        if (title.isEmpty()) return null;
        return title;
    }

    @CruxBoltWatchfaceWidgetType.CruxBoltWatchfaceWidgetTypeEnum
    public int getWidgetType() {
        // Read fresh from the data object on each call.
        return get_widget_type(mCObj);
    }

    public boolean isEnabled() {
        return is_enabled(mCObj);
    }

    public void setEnabled(boolean enabled) {
        Log2.verbose(TAG, "setEnabled", enabled);
        // The boolean from set_enabled is discarded; that helper always reports success.
        set_enabled(mCObj, enabled);
    }

    public boolean setTimezoneOffsetSec(int timezoneOffsetSec) {
        Log2.verbose(TAG, "setTimezoneOffsetSec", timezoneOffsetSec);
        // False means the offset was outside the range set_timezone_offset_sec accepts and the old
        // value is kept.
        return set_timezone_offset_sec(mCObj, timezoneOffsetSec);
    }

    public boolean setTitle(@NonNull String title) {
        Log2.verbose(TAG, "setTitle", title);
        return set_title(mCObj, title);
    }

    @NonNull
    @Override
    public String toString() {
        // Prints the numeric type code, not its name.
        return "CruxBoltWatchfaceWidget [" + getWidgetType() + "]";
    }

    // PRIVATE NATIVE

    private int get_timezone_offset_sec(long cObj) {
        return CruxBoltWatchfaceData.widget(cObj).timezoneOffsetSec;
    }

    @NonNull
    private String get_title(long cObj) {
        return CruxBoltWatchfaceData.widget(cObj).title;
    }

    @CruxBoltWatchfaceWidgetType.CruxBoltWatchfaceWidgetTypeEnum
    private int get_widget_type(long cObj) {
        // The type is read from the data object; no setter for it exists in this class.
        return CruxBoltWatchfaceData.widget(cObj).type;
    }

    private boolean is_enabled(long cObj) {
        return CruxBoltWatchfaceData.widget(cObj).enabled;
    }

    private boolean set_enabled(long cObj, boolean enabled) {
        CruxBoltWatchfaceData.widget(cObj).enabled = enabled;
        return true;
    }

    private boolean set_timezone_offset_sec(long cObj, int timezoneOffsetSec) {
        // Offsets run from UTC-14 to UTC+14.
        if (Math.abs(timezoneOffsetSec) > 14 * 3600) return false;
        // 14 * 3600 is 50400, so 50400 and -50400 are accepted and 50401 is rejected.
        CruxBoltWatchfaceData.widget(cObj).timezoneOffsetSec = timezoneOffsetSec;
        return true;
    }

    private boolean set_title(long cObj, @NonNull String title) {
        CruxBoltWatchfaceData.widget(cObj).title = title;
        // Stored as given, including the empty string that getTitle reads back as null.
        return true;
    }
}
