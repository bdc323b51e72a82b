/*
 * Base type for the analytics events. It holds a fixed type code and name plus a map of string
 * properties that subclasses and callers fill through putProperty, each value stored as its
 * toString. isReportable lets a subclass decide whether an event counts and add last properties,
 * and toBundle copies the properties into an Android Bundle. Static helpers turn numbers into
 * range labels and the device maker into a short label for use as property values.
 */
package app.analytics.events;

import android.os.Build;
import android.os.Bundle;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.units.TimePeriod;
import app.util2.LocaleUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"WeakerAccess", "unused"})
public class StdAnalyticsEvent {

    // The two type codes an event carries. The constructor takes a plain int and does not check it
    // against these.
    public static class Codes {
        public static final int CODE_ZERO = 0;

        public static final int CODE_ONE = 1;

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({CODE_ZERO,
                CODE_ONE,
        })
        public @interface CodeAnnotation {}
    }

    private final int eventType;

    @NonNull
    private final String eventName;

    // Keyed by property name, so putting the same key again replaces the earlier value. Because it
    // is a HashMap, iteration order is unspecified.
    @NonNull
    private final Map<String, String> properties = new HashMap<>();

    public StdAnalyticsEvent(int eventType, @NonNull String eventName) {
        this.eventType = eventType;
        this.eventName = eventName;
    }

    // Shortcut for a plain event with the CODE_ONE type and no properties.
    @NonNull
    public static StdAnalyticsEvent create(@NonNull String eventName) {
        return new StdAnalyticsEvent(Codes.CODE_ONE, eventName);
    }

    @NonNull
    public static StdAnalyticsEvent createWith(@NonNull String eventName, @NonNull String key, @NonNull Object val) {
        return StdAnalyticsEvent.create(eventName).putProperty(key, val);
    }

    // Always true here. A subclass can override it, as CloudRequestStatsEvent does to hold back
    // events and add a property at this point.
    @androidx.annotation.AnyThread
    public boolean isReportable() {
        return true;
    }

    // Stores value.toString() rather than the object, so later changes to the object are not seen.
    // Returns this so that calls can be chained, as createWith does.
    @NonNull
    public StdAnalyticsEvent putProperty(@NonNull String key, @NonNull Object value) {
        properties.put(key, value.toString());
        return this;
    }

    @NonNull
    public String getEventName() {
        return eventName;
    }

    public int getEventType() {
        return eventType;
    }

    // Returns the live map, not a copy, so changes made through it alter this event.
    @NonNull
    public Map<String, String> getProperties() {
        return properties;
    }

    @Nullable
    public String getProperty(@NonNull String key) {
        return properties.get(key);
    }

    // Copies every property as a string extra, in the map's iteration order.
    @NonNull
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        for (String key : properties.keySet())
            bundle.putString(key, properties.get(key));
        return bundle;
    }

    @Override
    @NonNull
    public String toString() {
        return "StdAnalyticsEvent [" + eventName + "]";
    }

    // Labels the boundary interval that contains the value
    @NonNull
    public static String bucketLabel(double value, @NonNull long[] boundaries) {
        // An empty array, or a value below the first boundary, is reported through Log2 and
        // labelled "Error" instead of being bucketed.
        if (boundaries.length == 0) {
            Log2.reportAssertion("empty boundaries");
            return "Error";
        } else {
            if (value < boundaries[0]) {
                Log2.reportAssertion("invalid boundaries[0]");
                return "Error";
            }
        }

        long l = 0, h = 0;

        for (int i = 1; i < boundaries.length; i++) {
            l = boundaries[i - 1];
            h = boundaries[i];

            // Intervals are half-open, [l, h), and an interval one wide is labelled by its single
            // value. With the boundaries {0, 1, 2, 5, ...}, 0.4 gives "0", 1.7 gives "1" and 3.7
            // gives "2-5".
            if ((l <= value) && (value < h)) {
                if (l == h - 1) {
                    return "" + l;
                } else {
                    return l + "-" + h;
                }
            }
        }

        // Reached when no interval matched. With those boundaries, any value of 1000 or more ends
        // up here and gives "1000+".
        return h + "+";
    }

    // Same bucketing as bucketLabel, with the bounds humanized as time periods
    public static String rangeLabel(long val, @NonNull long[] boundaries) {
        // Unlike bucketLabel, it takes a long, prints both bounds even for an interval one wide,
        // and passes each bound through TimePeriod.humanize.
        if (boundaries.length == 0) {
            Log2.reportAssertion("empty boundaries");
            return "Error";
        } else {
            if (val < boundaries[0]) {
                Log2.reportAssertion("invalid boundaries[0]");
                return "Error";
            }
        }

        long l = 0, h = 0;

        for (int i = 1; i < boundaries.length; i++) {
            l = boundaries[i - 1];
            h = boundaries[i];
            if ((l <= val) && (val < h)) {
                return TimePeriod.humanize(l) + "-" + TimePeriod.humanize(h);
            }
        }

        return TimePeriod.humanize(h) + "+";
    }

    // Lower-cases Build.MANUFACTURER and returns the first listed label it contains as a
    // substring, so the order of checks decides which label wins. For example, "HMD Global" gives
    // "hmd_global", and a null or unlisted name gives "other".
    @NonNull
    public static String manufacturerBucket() {
        String manufacturerName = Build.MANUFACTURER;

        if (manufacturerName == null)
            return "other";

        manufacturerName = manufacturerName.toLowerCase(LocaleUtils.FALLBACK_LOCALE);

        if (manufacturerName.contains("samsung"))
            return "samsung";

        if (manufacturerName.contains("huawei"))
            return "huawei";

        if (manufacturerName.contains("google"))
            return "google";

        if (manufacturerName.contains("xiaomi"))
            return "xiaomi";

        if (manufacturerName.contains("motorola"))
            return "motorola";

        if (manufacturerName.contains("oneplus"))
            return "oneplus";

        if (manufacturerName.contains("lge"))
            return "lge";

        if (manufacturerName.contains("sony"))
            return "sony";

        if (manufacturerName.contains("hmd global"))
            return "hmd_global";

        if (manufacturerName.contains("oppo"))
            return "oppo";

        if (manufacturerName.contains("asus"))
            return "asus";

        if (manufacturerName.contains("htc"))
            return "htc";

        if (manufacturerName.contains("lenovo"))
            return "lenovo";

        return "other";
    }
}
