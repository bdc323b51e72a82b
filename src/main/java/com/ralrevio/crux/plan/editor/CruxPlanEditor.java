/*
 * Wraps a CruxPlanData plan behind a long handle from CruxPeers, made in the constructor and
 * released in onDestroyCppObj. Each public method passes mCppObj to a private snake_case helper,
 * which looks the plan up with CruxPlanData.of. Plan values are kept per CruxPlanActionType code;
 * empty text reads back as null, and null text is written as empty. Streams are reached by index,
 * or as a list gathered through CruxObject's request/response calls, and each stream editor handed
 * out gets its own handle. explode rebuilds the exploded plan and refills mGraphPoints, which
 * getGraphPoint and getGraphPointCount read, and setScalePercent runs explode after a successful
 * change.
 */
package com.ralrevio.crux.plan.editor;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.units.TimeInstant;
import app.util2.ListWrapper;
import app.util2.SafeList;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.plan.CruxPlanData;
import com.ralrevio.crux.plan.CruxPlanActionType;
import com.ralrevio.crux.plan.CruxPlanGraphPoint;
import com.ralrevio.crux.plan.CruxPlanProgressType;

import java.util.ArrayList;
import java.util.TimeZone;

public class CruxPlanEditor extends CruxObject {

    @NonNull
    private static final String TAG = "CruxPlanEditor";

    private static final double UNSET_DOUBLE = 1.7976931348623157e+308;    // cpp DBL_MAX

    /**
     * Points of the exploded graph, in the order putCruxResponseDouble2 receives them; explode
     * clears this list and then refills it through that callback.
     */
    @NonNull
    private final SafeList<CruxPlanGraphPoint> mGraphPoints = new SafeList<>();

    public CruxPlanEditor() {
        // create_cpp_obj registers a new empty CruxPlanData, and initCppObj keeps its handle as
        // mCppObj for all later calls.
        initCppObj(create_cpp_obj());
    }

    @Nullable
    public CruxPlanStreamEditor addStream() {
        // The new stream is appended to the end of the plan's stream list; a zero handle is
        // treated as no stream and gives null.
        long streamCppObj = CruxPlanEditor.this.add_stream(mCppObj);
        if (streamCppObj == 0) return null;
        return new CruxPlanStreamEditor(streamCppObj);
    }

    public boolean deleteSteam(int idx) {
        // Removal is done by CruxPlanData.removeAt, and its boolean is returned as is.
        return CruxPlanEditor.this.delete_stream(mCppObj, idx);
    }

    public boolean explode() {
        // The helper always reports success, so the clear and refill below run on every call.
        if (!CruxPlanEditor.this.explode(mCppObj)) return false;

        // Old points must be cleared first; without this, each explode would append another copy
        // of the graph after the previous one.
        mGraphPoints.clear();

        CruxPlanEditor.this.get_exploded_graph_points(mCppObj); // Sets mGraphPoints

        return true;
    }

    @Nullable
    public Double getActionValueNum(@NonNull CruxPlanActionType type) {
        // Double.MAX_VALUE is passed as the default and mapped back to null, so a missing number
        // and a stored Double.MAX_VALUE both read as null.
        double tmp = getActionValueNum(type, Double.MAX_VALUE);
        return (tmp == Double.MAX_VALUE) ? null : tmp;
    }

    @Nullable
    public String getActionValueStr(@NonNull CruxPlanActionType type) {
        String value = CruxPlanEditor.this.get_action_value_str(mCppObj, type.getCode());
        // Null and empty text are treated alike, so a value cleared with setActionValue(type,
        // null) reads back as null.
        return TextUtils.isEmpty(value) ? null : value;
    }

    @Nullable
    public String getDescription() {
        String tmp = getActionValueStr(CruxPlanActionType.DESCRIPTION);
        if (tmp == null) return null;
        // Tags are stripped first, then literal backslash escapes become real newlines, with the
        // two-character pair replaced before the single ones. For example, the text
        // <b>Warm</b>\r\nup, written with real backslashes, becomes Warm, a newline, up. Doing \n
        // first would leave \r plus a newline, and the \r would then turn into a second newline.
        return tmp.replaceAll("<[^>]+>", "").replace("\\r\\n", "\n").replace("\\n", "\n")
                .replace("\\r", "\n");
    }

    public double getExplodedDistanceM(boolean ignoreTargetInterval) {
        // Plan-wide measure for the DISTANCE_M code from getExplodedMeasure; ignoreTargetInterval
        // is passed through unchanged.
        return CruxPlanEditor.this.get_exploded_distance_m(mCppObj, ignoreTargetInterval);
    }

    public double getExplodedDurationSec(boolean ignoreTargetInterval) {
        // Same lookup as getExplodedDistanceM, but with the DURATION_SEC code.
        return CruxPlanEditor.this.get_exploded_duration_sec(mCppObj, ignoreTargetInterval);
    }

    @Nullable
    public CruxPlanIntervalEditor getExplodedInterval(int idx) {
        // The exploded interval's handle is handed to a new CruxPlanIntervalEditor, which owns it
        // from then on; zero means no interval at idx.
        long intervalPPObj = get_exploded_interval(mCppObj, idx);
        if (intervalPPObj == 0) return null;
        return new CruxPlanIntervalEditor(intervalPPObj);
    }

    public int getExplodedIntervalCount() {
        return get_exploded_interval_count(mCppObj);
    }

    @NonNull
    public CruxPlanGraphPoint getGraphPoint(int idx) {
        // A null lookup is logged and answered with a fresh (0, 0) point, so the result is never
        // null.
        CruxPlanGraphPoint pt = mGraphPoints.get(idx);
        if (pt == null) {
            Log2.error(TAG, "getGraphPoint no graph point", idx);
            return new CruxPlanGraphPoint(0, 0);
        }
        return pt;
    }

    public int getGraphPointCount() {
        return mGraphPoints.size();
    }

    /**
     * @return name, else null
     */
    @Nullable
    public String getName() {
        return getActionValueStr(CruxPlanActionType.NAME);
    }

    @NonNull
    public CruxPlanActionType getPrimaryActionType() {
        int code = CruxPlanEditor.this.get_primary_action_type(mCppObj);
        // Codes with no matching constant fall back to NONE rather than null.
        return CruxPlanActionType.fromCode(code, CruxPlanActionType.NONE);
    }

    @NonNull
    public CruxPlanProgressType getProgressType() {
        int code = CruxPlanEditor.this.get_progress_type(mCppObj);
        // Unknown codes map to NONE, as for the primary action type.
        return CruxPlanProgressType.fromCode(code, CruxPlanProgressType.NONE);
    }

    public int getScalePercent() {
        return CruxPlanEditor.this.get_scale_percent(mCppObj);
    }

    @Nullable
    public String getScheduled() {
        return getActionValueStr(CruxPlanActionType.SCHEDULED);
    }

    @Nullable
    public TimeInstant getScheduledStartTime() {
        String scheduled = getActionValueStr(CruxPlanActionType.SCHEDULED);
        if (scheduled == null) return null;
        // The text is parsed as eight digits of year, month and day in the device's default time
        // zone; when parsing fails, a warning is logged and null returned.
        TimeInstant tmp = TimeInstant.parseWithZone("yyyyMMdd", scheduled, TimeZone.getDefault());
        if (tmp == null) Log2.warn(TAG, "getScheduledStartTime invalid SCHEDULED", scheduled);
        return tmp;
    }

    @Nullable
    public CruxPlanStreamEditor getStream(int idx) {
        long streamPPObj = CruxPlanEditor.this.get_stream(mCppObj, idx);
        if (streamPPObj == 0) return null;
        return new CruxPlanStreamEditor(streamPPObj);
    }

    @NonNull
    public ListWrapper<CruxPlanStreamEditor> getStreams() {
        // A fresh request id keys this call's answer, which get_streams writes and getCruxResponse
        // then reads back.
        int requestId = nextRequestId();
        if (!CruxPlanEditor.this.get_streams(mCppObj, requestId)) {
            Log2.error(TAG, "getStreams get_streams FAILED");
            // Each failure path returns the shared EMPTY_STREAMS rather than null.
            return EMPTY_STREAMS;
        }

        CruxResponse response = getCruxResponse(requestId);
        if (response == null) {
            Log2.error(TAG, "getStreams no cruxResponse", requestId);
            return EMPTY_STREAMS;
        }

        ArrayList<Object> streamObjs = response.getArray("get_streams");
        if (streamObjs == null) {
            Log2.error(TAG, "getStreams no streams");
            return EMPTY_STREAMS;
        }

        SafeList<CruxPlanStreamEditor> streams = new SafeList<>();
        // Entries that are not Long handles are logged and skipped, so the list can be shorter
        // than the number of streams.
        for (Object o : streamObjs) {
            if (!(o instanceof Long)) {
                Log2.error(TAG, "getStreams not a long", o);
                continue;
            }
            // The new editor takes over this handle and frees it when destroyed.
            streams.add(new CruxPlanStreamEditor((Long) o));
        }
        return new ListWrapper<>(streams);
    }

    public boolean load(@NonNull String filename) {
        // Both load and save return CruxPlanData's result unchanged.
        return CruxPlanEditor.this.load(mCppObj, filename);
    }

    public boolean moveStream(int from, int to) {
        Log2.verbose(TAG, "moveStream", from, to);
        // The move is done by CruxPlanData.move on the stream list, and its result is returned.
        return CruxPlanEditor.this.move_stream(mCppObj, from, to);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        CruxPlanEditor.this.destroy_cpp_obj(cppObj);
    }

    @Override   // For get_exploded_graph_points
    public int putCruxResponseDouble2(int requestId, @Nullable String key, double value1, double value2) {
        // Only request id 0 is accepted, the id get_exploded_graph_points uses; any other id is
        // logged and dropped.
        if (requestId != 0) {
            Log2.error(TAG, "putCruxResponseDouble2 unexpected requestId", requestId);
            return 0;
        }
        // Each accepted pair becomes one graph point appended in arrival order; the return value
        // is 0 on every path.
        if (key != null && key.equals("get_exploded_graph_points")) {
            CruxPlanGraphPoint graphPoint = new CruxPlanGraphPoint(value1, value2);
            mGraphPoints.add(graphPoint);
            return 0;
        } else {
            Log2.error(TAG, "putCruxResponseDouble2 unexpected key", key);
            return 0;
        }
    }

    public boolean save(@NonNull String filename) {
        return CruxPlanEditor.this.save(mCppObj, filename);
    }

    public boolean setActionValue(@NonNull CruxPlanActionType type, double value) {
        // The helper stores the number and always returns true.
        return CruxPlanEditor.this.set_action_value_num(mCppObj, type.getCode(), value);
    }

    public boolean setDescription(@Nullable String value) {
        // A null description is stored as empty text, which makes getDescription return null.
        return setActionValue(CruxPlanActionType.DESCRIPTION, value);
    }

    public boolean setName(@Nullable String value) {
        // Null clears the name the same way.
        return setActionValue(CruxPlanActionType.NAME, value);
    }

    public boolean setScalePercent(int scalePercent) {
        // On success, the plan is exploded again so that the exploded intervals and graph points
        // are rebuilt after the change; explode's own result is not reported.
        if (!CruxPlanEditor.this.set_scale_percent(mCppObj, scalePercent)) return false;
        explode();
        return true;
    }

    public boolean setScheduled(@Nullable String value) {
        // Text other than empty or exactly eight digits is refused and false is returned; null
        // clears the schedule.
        return setActionValue(CruxPlanActionType.SCHEDULED, value);
    }

    //**********************************************************************************************
    // INTERNAL
    //**********************************************************************************************

    public boolean setActionValue(@NonNull CruxPlanActionType type, @Nullable String value) {
        // Null becomes empty text, since the helper needs a non-null string and the readers treat
        // empty as unset.
        if (value == null) value = "";
        return CruxPlanEditor.this.set_action_value_str(mCppObj, type.getCode(), value);
    }

    public double getActionValueNum(@NonNull CruxPlanActionType type, double defaultValue) {
        // defaultValue goes to the stored values lookup unchanged; the one-argument overload
        // passes Double.MAX_VALUE here.
        return CruxPlanEditor.this.get_action_value_num(mCppObj, type.getCode(), defaultValue);
    }

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

    /**********************************************************************************************/
    /* NATIVE */
    /**********************************************************************************************/

    private long add_stream(long cppObj) {
        // The stream is added to the plan before its handle is taken, so the plan keeps it
        // whatever the caller does with the editor.
        CruxPlanData.Stream stream = new CruxPlanData.Stream();
        CruxPlanData.of(cppObj).streams.add(stream);
        return com.ralrevio.crux.CruxPeers.put(stream);
    }

    private long create_cpp_obj() {
        // The handle for a new empty plan, which becomes this editor's mCppObj.
        return com.ralrevio.crux.CruxPeers.put(new CruxPlanData());
    }

    private boolean delete_stream(long cppObj, int idx) {
        return CruxPlanData.removeAt(CruxPlanData.of(cppObj).streams, idx);
    }

    private void destroy_cpp_obj(long cppObj) {
        com.ralrevio.crux.CruxPeers.free(cppObj);
    }

    private boolean explode(long cppObj) {
        CruxPlanData.of(cppObj).explode();
        return true;
    }

    private double get_action_value_num(long cppObj, int type, double defaultValue) {
        return CruxPlanData.of(cppObj).values.getNum(type, defaultValue);
    }

    private String get_action_value_str(long cppObj, int type) {
        return CruxPlanData.of(cppObj).values.getStr(type);
    }

    private double get_exploded_distance_m(long cppObj, boolean ignoreTargetInterval) {
        return CruxPlanData.of(cppObj).getExplodedMeasure(CruxPlanActionType.DISTANCE_M.getCode(), ignoreTargetInterval);
    }

    private double get_exploded_duration_sec(long cppObj, boolean ignoreTargetInterval) {
        return CruxPlanData.of(cppObj).getExplodedMeasure(CruxPlanActionType.DURATION_SEC.getCode(), ignoreTargetInterval);
    }

    private void get_exploded_graph_points(long cppObj) {
        // Each point comes back through putCruxResponseDouble2 under request 0.
        for (double[] p : CruxPlanData.of(cppObj).getGraphPoints()) putCruxResponseDouble2(0, "get_exploded_graph_points", p[0], p[1]);
    }

    private long get_exploded_interval(long cppObj, int idx) {
        // CruxPlanData.handleAt gives the handle for the exploded interval at idx;
        // getExplodedInterval turns zero into null.
        return CruxPlanData.handleAt(CruxPlanData.of(cppObj).getExploded(), idx);
    }

    private int get_exploded_interval_count(long cppObj) {
        return CruxPlanData.of(cppObj).getExploded().size();
    }

    private int get_primary_action_type(long cppObj) {
        return CruxPlanData.of(cppObj).getPrimaryActionType().getCode();
    }

    private int get_progress_type(long cppObj) {
        return CruxPlanData.of(cppObj).getProgressType().getCode();
    }

    private int get_scale_percent(long cppObj) {
        return CruxPlanData.of(cppObj).getScalePercent();
    }

    private long get_stream(long cppObj, int idx) {
        return CruxPlanData.handleAt(CruxPlanData.of(cppObj).streams, idx);
    }

    private boolean get_streams(long cppObj, int requestId) {
        CruxPlanData plan = CruxPlanData.of(cppObj);
        // One handle per stream, in list order, is added under the key getStreams reads.
        for (int i = 0; i < plan.streams.size(); i++) addCruxResponseLong(requestId, "get_streams", CruxPlanData.handleAt(plan.streams, i));
        // With no streams, an empty array is still put under the key, so the answer carries the
        // key even then.
        if (plan.streams.isEmpty()) putCruxResponseValue(requestId, "get_streams", new CruxResponseArray() { });
        return true;
    }

    private boolean load(long cppObj, @NonNull String filename) {
        return CruxPlanData.of(cppObj).load(filename);
    }

    private boolean move_stream(long cppObj, int from, int to) {
        return CruxPlanData.move(CruxPlanData.of(cppObj).streams, from, to);
    }

    private boolean save(long cppObj, @NonNull String filename) {
        return CruxPlanData.of(cppObj).save(filename);
    }

    private boolean set_action_value_num(long cppObj, int type, double value) {
        CruxPlanData.of(cppObj).values.setNum(type, value);
        return true;
    }

    private boolean set_action_value_str(long cppObj, int type, @NonNull String value) {
        // The schedule is the day as yyyyMMdd, the form getScheduledStartTime reads; other text is
        // refused.
        if (type == CruxPlanActionType.SCHEDULED.getCode() && !value.isEmpty() && !value.matches("\\d{8}")) return false;
        CruxPlanData.of(cppObj).values.setStr(type, value);
        return true;
    }

    private boolean set_scale_percent(long cppObj, int scalePercent) {
        // CruxPlanData decides which percentages are accepted; a false here makes setScalePercent
        // skip explode.
        return CruxPlanData.of(cppObj).setScalePercent(scalePercent);
    }

    /**
     * Shared empty result for every failure path of getStreams.
     */
    @NonNull
    private static final ListWrapper<CruxPlanStreamEditor> EMPTY_STREAMS = new ListWrapper<>();
}
