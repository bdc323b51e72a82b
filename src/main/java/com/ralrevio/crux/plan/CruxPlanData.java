/*
 * Holds a planned workout as a tree of header values and streams of nested intervals, reads and
 * writes it as a JSON .plan file, and flattens it into a list of leaf intervals for progress and
 * graph queries. Other code reaches plans, streams and intervals through CruxPeers handles, and
 * the static list helpers edit the lists those handles came from. explode() must run after loading
 * or editing, because getExploded, getExplodedMeasure, getPrimaryActionType, getGraphPoints and
 * the leaf half of getProgressType read only mExploded. fromJson clears that list, so these
 * queries see no leaves until explode runs again.
 */
package com.ralrevio.crux.plan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The core's planned workout: header values (name, description, scheduled day ...), a scale
 * percent and streams of intervals, each interval holding its own action values and optional
 * sub-intervals repeated REPEAT times. Streams run one after the other.
 * <p>
 * A .plan file is the JSON form of this: {"format":1, "scalePercent":100, "values":{...},
 * "streams":[{"intervals":[{"values":{...},"intervals":[...]}]}]}, where values are keyed by
 * CruxPlanActionType name and hold a number or a string.
 */
public final class CruxPlanData {

    /** The peer that the handle names; a handle of another kind or a freed one is refused. */
    @NonNull
    public static CruxPlanData of(long handle) {
        // Throwing here instead of returning null lets callers use the result without a null
        // check; stream and interval below follow the same pattern.
        CruxPlanData peer = com.ralrevio.crux.CruxPeers.get(handle, CruxPlanData.class);
        if (peer == null) throw new IllegalStateException("no CruxPlanData for handle " + handle);
        return peer;
    }

    @NonNull
    public static Stream stream(long handle) {
        Stream peer = com.ralrevio.crux.CruxPeers.get(handle, Stream.class);
        if (peer == null) throw new IllegalStateException("no plan stream for handle " + handle);
        return peer;
    }

    @NonNull
    public static Interval interval(long handle) {
        Interval peer = com.ralrevio.crux.CruxPeers.get(handle, Interval.class);
        if (peer == null) throw new IllegalStateException("no plan interval for handle " + handle);
        return peer;
    }

    /** A new handle for the item of the list at idx, 0 when idx is out of range. */
    public static long handleAt(@NonNull List<?> list, int idx) {
        // Out-of-range indexes give 0 rather than an exception, so callers must treat 0 as no
        // item.
        return (idx >= 0 && idx < list.size()) ? com.ralrevio.crux.CruxPeers.put(list.get(idx)) : 0;
    }

    /** Moves the item at from to to; false when either is out of range. */
    public static <T> boolean move(@NonNull List<T> list, int from, int to) {
        if (from < 0 || from >= list.size() || to < 0 || to >= list.size()) return false;
        // Removing first shifts later items down, and inserting at to then leaves the item at
        // index to in the final list; e.g. moving from 0 to 2 in [A,B,C] gives [B,C], then
        // [B,C,A].
        list.add(to, list.remove(from));
        return true;
    }

    /** Removes the item at idx; false when idx is out of range. */
    public static boolean removeAt(@NonNull List<?> list, int idx) {
        if (idx < 0 || idx >= list.size()) return false;
        list.remove(idx);
        return true;
    }

    @NonNull
    private static final String TAG = "CruxPlanData";

    /**
     * Written into every saved file; fromJson refuses any other value, while a file without a
     * format field is read as this one.
     */
    public static final int FORMAT = 1;

    /** An action value map: CruxPlanActionType code to Double or String. */
    public static final class Values {

        @NonNull
        final Map<Integer, Object> map = new LinkedHashMap<>();

        public double getNum(int code, double def) {
            Object o = map.get(code);
            if (o instanceof Double) return (Double) o;
            // A String value is parsed after trimming, so " 250 " reads as 250.0; an unparsable
            // string, a missing key or any other content gives def.
            if (o instanceof String) {
                try {
                    return Double.parseDouble(((String) o).trim());
                } catch (NumberFormatException e) {
                    return def;
                }
            }
            return def;
        }

        public boolean hasNum(int code) {
            // NaN as the default marks absence, so a missing or unparsable value counts as not
            // set, and so does a stored NaN.
            return !Double.isNaN(getNum(code, Double.NaN));
        }

        @NonNull
        public String getStr(int code) {
            Object o = map.get(code);
            if (o == null) return "";
            if (o instanceof Double) {
                double d = (Double) o;
                // Whole numbers below 1e15 in magnitude print without a decimal point, e.g. 300.0
                // gives "300" while 2.5 stays "2.5"; the bound keeps the value where the cast to
                // long is exact.
                return (d == Math.rint(d) && Math.abs(d) < 1e15) ? Long.toString((long) d) : Double.toString(d);
            }
            return (String) o;
        }

        public void setNum(int code, double value) {
            map.put(code, value);
        }

        /** An empty string clears the value. */
        public void setStr(int code, @NonNull String value) {
            if (value.isEmpty()) {
                map.remove(code);
            } else {
                map.put(code, value);
            }
        }

        public void remove(int code) {
            map.remove(code);
        }

        void putAllAbsent(@NonNull Values parent) {
            for (Map.Entry<Integer, Object> e : parent.map.entrySet()) {
                // Keys already set here win over the parent's, so a sub-interval's own target
                // overrides an inherited one.
                if (!map.containsKey(e.getKey())) map.put(e.getKey(), e.getValue());
            }
        }

        @NonNull
        Values copy() {
            Values v = new Values();
            v.map.putAll(map);
            return v;
        }

        @NonNull
        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            for (Map.Entry<Integer, Object> e : map.entrySet()) {
                CruxPlanActionType type = CruxPlanActionType.fromCode(e.getKey());
                // A code with no known CruxPlanActionType is written under its decimal code;
                // codeOf falls back to fromCodeStr when a key is not a type name.
                o.put(type != null ? type.name() : Integer.toString(e.getKey()), e.getValue());
            }
            return o;
        }

        void fromJson(@Nullable JSONObject o) throws JSONException {
            // Clears first, so a missing or null values object leaves the map empty rather than
            // keeping old entries.
            map.clear();
            if (o == null) return;
            Iterator<String> keys = o.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Integer code = codeOf(key);
                if (code == null) {
                    // An unknown key is skipped with a warning instead of failing, so the rest of
                    // the file still loads.
                    Log2.warn(TAG, "fromJson unknown action type", key);
                    continue;
                }
                Object value = o.get(key);
                // JSON numbers become Double and anything else, such as booleans or nested
                // objects, is kept as its string form, which getNum still tries to parse.
                if (value instanceof Number) {
                    map.put(code, ((Number) value).doubleValue());
                } else {
                    map.put(code, String.valueOf(value));
                }
            }
        }

        @Nullable
        private static Integer codeOf(@NonNull String key) {
            try {
                return CruxPlanActionType.valueOf(key).getCode();
            } catch (IllegalArgumentException e) {
                CruxPlanActionType type = CruxPlanActionType.fromCodeStr(key);
                return type != null ? type.getCode() : null;
            }
        }
    }

    public static final class Interval {

        @NonNull
        public final Values values = new Values();

        @NonNull
        public final List<Interval> intervals = new ArrayList<>();

        public int getRepeat() {
            // REPEAT is rounded and floored at 1, so a missing, zero, negative or unparsable
            // REPEAT runs once; 2.6 gives 3.
            return Math.max(1, (int) Math.round(values.getNum(CruxPlanActionType.REPEAT.getCode(), 1)));
        }

        /**
         * The time (or distance) this interval runs for. A leaf gives its own DURATION_SEC (or
         * DISTANCE_M) or -1 when it has none; a parent gives the sum over its sub-intervals times
         * REPEAT, where a sub-interval with none makes the whole -1 unless ignoreTargetInterval,
         * which counts it as 0.
         */
        public double getMeasure(int code, boolean ignoreTargetInterval) {
            if (intervals.isEmpty()) {
                double v = values.getNum(code, -1);
                // E.g. a leaf with DURATION_SEC 60 and REPEAT 3 measures 180; a negative stored
                // value counts as none.
                return v >= 0 ? v * getRepeat() : -1;
            }
            double sum = sumOf(intervals, code, ignoreTargetInterval);
            // E.g. sub-intervals of 60 and 30 under REPEAT 4 give (60 + 30) * 4 = 360.
            return sum >= 0 ? sum * getRepeat() : -1;
        }

        @NonNull
        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject().put("values", values.toJson());
            // Omitted for a leaf; Interval.fromJson reads a missing array as no sub-intervals.
            if (!intervals.isEmpty()) o.put("intervals", toJsonArray(intervals));
            return o;
        }

        @NonNull
        static Interval fromJson(@NonNull JSONObject o) throws JSONException {
            Interval i = new Interval();
            i.values.fromJson(o.optJSONObject("values"));
            JSONArray arr = o.optJSONArray("intervals");
            // Recurses for nested levels; a non-object element makes getJSONObject throw, which
            // aborts the whole load.
            for (int k = 0; arr != null && k < arr.length(); k++) {
                i.intervals.add(fromJson(arr.getJSONObject(k)));
            }
            return i;
        }
    }

    public static final class Stream {
        @NonNull
        public final List<Interval> intervals = new ArrayList<>();
    }

    /**
     * Without ignoreTargetInterval the first interval lacking a measure returns -1 at once; with
     * it, such intervals add nothing. An empty list sums to 0.
     */
    static double sumOf(@NonNull List<Interval> intervals, int code, boolean ignoreTargetInterval) {
        double sum = 0;
        for (Interval i : intervals) {
            double v = i.getMeasure(code, ignoreTargetInterval);
            if (v < 0) {
                if (!ignoreTargetInterval) return -1;
            } else {
                sum += v;
            }
        }
        return sum;
    }

    @NonNull
    private static JSONArray toJsonArray(@NonNull List<Interval> intervals) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Interval i : intervals) arr.put(i.toJson());
        return arr;
    }

    // ---------------------------------------------------------------------------------------------
    // Fields

    @NonNull
    public final Values values = new Values();

    @NonNull
    public final List<Stream> streams = new ArrayList<>();

    /**
     * 100 leaves values unscaled; explode multiplies scalable Double values by this over 100.
     */
    private int mScalePercent = 100;

    /** Leaf intervals in run order, REPEATs unrolled, parent values inherited, values scaled. */
    @NonNull
    private final List<Interval> mExploded = new ArrayList<>();

    public int getScalePercent() {
        return mScalePercent;
    }

    /** Refuses percentages outside 1..1000. */
    public boolean setScalePercent(int scalePercent) {
        if (scalePercent < 1 || scalePercent > 1000) return false;
        mScalePercent = scalePercent;
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // Files

    @NonNull
    public JSONObject toJson() throws JSONException {
        // Only header values, scale and streams are written; the exploded leaves are derived and
        // rebuilt by explode.
        JSONObject o = new JSONObject().put("format", FORMAT).put("scalePercent", mScalePercent)
                .put("values", values.toJson());
        JSONArray arr = new JSONArray();
        for (Stream s : streams) arr.put(new JSONObject().put("intervals", toJsonArray(s.intervals)));
        return o.put("streams", arr);
    }

    public void fromJson(@NonNull JSONObject o) throws JSONException {
        if (o.optInt("format", FORMAT) != FORMAT) throw new JSONException("unknown plan format");
        // Streams are parsed into a separate list and swapped in only after every interval has
        // been read, so a JSONException in any of them leaves streams untouched.
        List<Stream> newStreams = new ArrayList<>();
        JSONArray arr = o.optJSONArray("streams");
        for (int k = 0; arr != null && k < arr.length(); k++) {
            Stream s = new Stream();
            JSONArray ints = arr.getJSONObject(k).optJSONArray("intervals");
            for (int j = 0; ints != null && j < ints.length(); j++) {
                s.intervals.add(Interval.fromJson(ints.getJSONObject(j)));
            }
            newStreams.add(s);
        }
        values.fromJson(o.optJSONObject("values"));
        mScalePercent = o.optInt("scalePercent", 100);
        streams.clear();
        streams.addAll(newStreams);
        // Drops the leaves of the previous plan so they are not reported for the new one; explode
        // must be called again.
        mExploded.clear();
    }

    /** Reads a .plan file; false, with this plan unchanged, when it is missing or not a plan. */
    public boolean load(@NonNull String path) {
        try {
            fromJson(new JSONObject(readText(new File(path))));
            return true;
        } catch (IOException | JSONException e) {
            // Both read and parse failures are logged and turned into false, so callers only see
            // the boolean.
            Log2.error(TAG, "load FAILED", path, e);
            return false;
        }
    }

    public boolean save(@NonNull String path) {
        try {
            // Indented by two spaces; writeText creates a missing parent directory first.
            writeText(new File(path), toJson().toString(2));
            return true;
        } catch (IOException | JSONException e) {
            Log2.error(TAG, "save FAILED", path, e);
            return false;
        }
    }

    @NonNull
    static String readText(@NonNull File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Loops until read returns -1 at end of stream, reusing the 8 KB buffer for each
            // chunk.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    static void writeText(@NonNull File file, @NonNull String text) throws IOException {
        File parent = file.getParentFile();
        // Directories are made only when missing, and a failed mkdirs is reported as an
        // IOException instead of failing later on open.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("mkdirs failed " + parent);
        }
        // FileOutputStream replaces any existing file rather than appending to it.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Exploding

    public void explode() {
        // Leaves are built into a new list and copied into mExploded only at the end; each leaf is
        // a fresh Interval over copied values, so scaling never touches the streams' own values.
        List<Interval> out = new ArrayList<>();
        for (Stream s : streams) {
            for (Interval i : s.intervals) explode(i, null, out);
        }
        for (Interval leaf : out) {
            for (Map.Entry<Integer, Object> e : leaf.values.map.entrySet()) {
                CruxPlanActionType type = CruxPlanActionType.fromCode(e.getKey());
                // Only Double values of scalable types change, and string values stay as written;
                // e.g. a scalable value of 200 at scalePercent 90 becomes 200 * 90 / 100 = 180.
                if (type != null && type.isScalable() && e.getValue() instanceof Double) {
                    e.setValue((Double) e.getValue() * mScalePercent / 100.0);
                }
            }
        }
        mExploded.clear();
        mExploded.addAll(out);
    }

    private static void explode(@NonNull Interval interval, @Nullable Values inherited, @NonNull List<Interval> out) {
        Values merged = interval.values.copy();
        // REPEAT is dropped so children don't inherit it and a leaf doesn't carry it, where
        // getMeasure would multiply the already unrolled leaf again.
        merged.map.remove(CruxPlanActionType.REPEAT.getCode());
        if (inherited != null) merged.putAllAbsent(inherited);
        int repeat = interval.getRepeat();
        // Each repetition emits the leaf again or walks every sub-interval again, so REPEAT 3 over
        // sub-intervals A and B yields A, B, A, B, A, B.
        for (int r = 0; r < repeat; r++) {
            if (interval.intervals.isEmpty()) {
                Interval leaf = new Interval();
                leaf.values.map.putAll(merged.map);
                out.add(leaf);
            } else {
                Values forSubs = merged.copy();
                // A parent's duration or distance covers its whole block, so it is removed before
                // passing down; otherwise a sub-interval with no length of its own would inherit
                // the parent's.
                forSubs.map.remove(CruxPlanActionType.DURATION_SEC.getCode());
                forSubs.map.remove(CruxPlanActionType.DISTANCE_M.getCode());
                for (Interval sub : interval.intervals) explode(sub, forSubs, out);
            }
        }
    }

    @NonNull
    public List<Interval> getExploded() {
        // The live list is returned, not a copy, so its contents change on the next explode or
        // fromJson.
        return mExploded;
    }

    public double getExplodedMeasure(int code, boolean ignoreTargetInterval) {
        // REPEAT is already unrolled and removed on the leaves, so this simply sums them, e.g.
        // leaves of 60, 60 and 30 give 150.
        return sumOf(mExploded, code, ignoreTargetInterval);
    }

    /** DURATION or DISTANCE when every interval ends that way, MIXED when both occur. */
    @NonNull
    public CruxPlanProgressType getProgressType() {
        // A header PROGRESS_TYPE other than NONE wins over what the leaves show; the stored number
        // is truncated to an int before lookup.
        double set = values.getNum(CruxPlanActionType.PROGRESS_TYPE.getCode(), -1);
        CruxPlanProgressType given = CruxPlanProgressType.fromCode((int) set);
        if (given != null && given != CruxPlanProgressType.NONE) return given;
        boolean byTime = false;
        boolean byDistance = false;
        for (Interval leaf : mExploded) {
            // A leaf with both measures counts only as timed, because duration is checked first.
            if (leaf.values.getNum(CruxPlanActionType.DURATION_SEC.getCode(), -1) >= 0) {
                byTime = true;
            } else if (leaf.values.getNum(CruxPlanActionType.DISTANCE_M.getCode(), -1) >= 0) {
                byDistance = true;
            }
        }
        if (byTime && byDistance) return CruxPlanProgressType.MIXED;
        if (byDistance) return CruxPlanProgressType.DISTANCE;
        if (byTime) return CruxPlanProgressType.DURATION;
        return CruxPlanProgressType.NONE;
    }

    /** Graphable action types in the order one is picked as the primary one. */
    @NonNull
    private static final CruxPlanActionType[] PRIMARY_ORDER = {
            CruxPlanActionType.PWR_LO, CruxPlanActionType.PWR_HI,
            CruxPlanActionType.PERCENT_FTP_LO, CruxPlanActionType.PERCENT_FTP_HI,
            CruxPlanActionType.ERG, CruxPlanActionType.LEVEL,
            CruxPlanActionType.HR_LO, CruxPlanActionType.HR_HI,
            CruxPlanActionType.CAD_LO, CruxPlanActionType.CAD_HI,
            CruxPlanActionType.SPD_LO, CruxPlanActionType.SPD_HI,
            CruxPlanActionType.RPE_LO, CruxPlanActionType.RPE_HI,
    };

    /** The graphable action type set on the most intervals (earlier in PRIMARY_ORDER on a tie). */
    @NonNull
    public CruxPlanActionType getPrimaryActionType() {
        CruxPlanActionType best = CruxPlanActionType.NONE;
        int bestCount = 0;
        for (CruxPlanActionType type : PRIMARY_ORDER) {
            int count = 0;
            for (Interval leaf : mExploded) {
                if (leaf.values.hasNum(type.getCode())) count++;
            }
            // Strictly greater, so a later type needs more leaves to displace an earlier one; when
            // no type is set on any leaf, NONE is returned.
            if (count > bestCount) {
                best = type;
                bestCount = count;
            }
        }
        return best;
    }

    /** The middle of the type's lo/hi pair on the leaf, or the one that is set; def if neither. */
    public static double midPoint(@NonNull Values v, @NonNull CruxPlanActionType type, double def) {
        CruxPlanActionType[] loHi = type.getLoHi();
        // A type without a lo/hi pair is read directly; with a pair, lo 200 and hi 250 give 225.
        if (loHi == null) return v.getNum(type.getCode(), def);
        boolean hasLo = v.hasNum(loHi[0].getCode());
        boolean hasHi = v.hasNum(loHi[1].getCode());
        if (hasLo && hasHi) return (v.getNum(loHi[0].getCode(), 0) + v.getNum(loHi[1].getCode(), 0)) / 2;
        if (hasLo) return v.getNum(loHi[0].getCode(), def);
        if (hasHi) return v.getNum(loHi[1].getCode(), def);
        return def;
    }

    /**
     * Two points per exploded interval, at its start and its end, with the primary action's
     * middle value. Progress runs in seconds, or in metres for a distance plan; an interval with
     * neither measure takes no room.
     */
    @NonNull
    public List<double[]> getGraphPoints() {
        List<double[]> points = new ArrayList<>();
        CruxPlanActionType primary = getPrimaryActionType();
        if (primary.isNone()) return points;
        // Progress is measured in metres when the progress type reports distance, and in seconds
        // otherwise.
        int code = getProgressType().isDistance() ? CruxPlanActionType.DISTANCE_M.getCode()
                : CruxPlanActionType.DURATION_SEC.getCode();
        double progress = 0;
        for (Interval leaf : mExploded) {
            // A leaf without the chosen measure gets length 0, so its two points share one x and
            // draw only a vertical step.
            double length = Math.max(0, leaf.values.getNum(code, 0));
            double value = midPoint(leaf.values, primary, 0);
            points.add(new double[]{progress, value});
            progress += length;
            // Neighbouring leaves share an x at their boundary, giving a step graph; e.g. leaves
            // of 60 at 200 then 30 at 300 give (0,200), (60,200), (60,300), (90,300).
            points.add(new double[]{progress, value});
        }
        return points;
    }
}
