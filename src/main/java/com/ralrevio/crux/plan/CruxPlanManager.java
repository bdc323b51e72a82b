/*
 * Wraps a plan run (a CruxPlanRun registered in CruxPeers under a long handle): it queries plan
 * files by scheduled day, keeps an in-memory cache of CruxPlan objects, selects one plan into the
 * run, and feeds live values in while reading interval state back out. Public methods convert Java
 * types for the snake_case helpers, most of which resolve the handle with CruxPlanRun.of. The
 * cache lives in ML, two maps guarded by synchronizing on ML and rebuilt together by
 * syncFromFsSync. getSelectedPlan and the per-plan scale methods find plans only in that cache,
 * while selectPlanSync resyncs on a miss. Values pushed back by the run arrive in
 * putCruxResponseValue and are dispatched to overridable hooks.
 */
package com.ralrevio.crux.plan;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.util.TimedAsyncTask;
import app.env.ThreadChecker;
import app.log.Log2;
import app.units.TimePeriod;
import app.units.TimeInstant;
import app.util2.Pair;
import app.util2.SafeList;
import app.util2.TypeConverter;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.plan.editor.CruxPlanIntervalEditor;
import com.ralrevio.crux.track.CruxDataType;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class CruxPlanManager extends CruxObject {

    @NonNull
    private static final String TAG = "CruxPlanManager";
    /**
     * Sentinel default handed to the run getters; a result equal to it is reported as null by the
     * Double-returning overloads, so a real reading of Double.MAX_VALUE cannot be told apart from
     * no value.
     */
    private static final double UNSETD = Double.MAX_VALUE;

    /**
     * Registers a fresh CruxPlanRun with CruxPeers and returns the long handle that the
     * constructor passes to initCppObj and the helpers later pass to CruxPlanRun.of.
     */
    private long create_cpp_obj() {
        return com.ralrevio.crux.CruxPeers.put(new CruxPlanRun());
    }

    /**
     * Releases the peer registered by create_cpp_obj; reached through onDestroyCppObj.
     */
    private void destroy_cpp_obj(long cppObj) {
        com.ralrevio.crux.CruxPeers.free(cppObj);
    }

    ///////////////////////////////////////////////////////////////////////////
    // managing plans
    ///////////////////////////////////////////////////////////////////////////

    private void register_folder(long cppObj, String path) {
        CruxPlanRun.of(cppObj).registerFolder(path);
    }

    /**
     * Writes the result into the response store under requestId rather than returning it: the
     * count under planCount and each path appended to the planPaths array, which
     * queryPlanPathsSync then reads back.
     */
    private void query_plans(long cppObj, int requestId, int startDay, int endDay) {
        java.util.List<String> paths = CruxPlanRun.of(cppObj).query(startDay, endDay);
        putCruxResponseInteger(requestId, "planCount", paths.size());
        for (String path : paths) addCruxResponseString(requestId, "planPaths", path);
    }

    ///////////////////////////////////////////////////////////////////////////
    // selecting plan
    ///////////////////////////////////////////////////////////////////////////

    private boolean select_plan(long cppObj, @NonNull String path) {
        // Loads the file into the run; the boolean is the run's acceptance, which selectPlanSync
        // maps to SUCCESS or FAILED.
        return CruxPlanRun.of(cppObj).select(path);
    }

    private boolean deselect_plan(long cppObj) {
        return CruxPlanRun.of(cppObj).deselect();
    }

    private String get_selected(long cppObj) {
        return CruxPlanRun.of(cppObj).getSelected();
    }

    /**
     * Holder whose monitor guards both cache maps; every read or write of plansByFile or plansById
     * in this class synchronizes on it.
     */
    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * The two maps index the same CruxPlan objects by file and by id and are cleared and refilled
     * together in one locked pass.
     */
    private static class MustLock {
        @NonNull
        final Map<File, CruxPlan> plansByFile = new HashMap<>();
        @NonNull
        final Map<CruxPlanId, CruxPlan> plansById = new HashMap<>();
    }

    public interface CruxPlanManagerSyncFromFsCallback {
        void onComplete();
    }

    /**
     * Outcome of selectPlanSync; PLAN_NOT_FOUND covers both a plan missing from the cache after a
     * resync and a cached plan whose file no longer exists, while FAILED means the run refused the
     * file.
     */
    public enum CruxPlanManagerSelectPlanResult {
        SUCCESS(0),
        FAILED(1),
        PLAN_NOT_FOUND(2);

        @NonNull
        public static final CruxPlanManagerSelectPlanResult VALUES[] = values();
        private final int code;

        CruxPlanManagerSelectPlanResult(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public boolean success() {
            return this == SUCCESS;
        }

        @NonNull
        public static CruxPlanManagerSelectPlanResult fromCode(int code, @NonNull CruxPlanManagerSelectPlanResult def) {
            CruxPlanManagerSelectPlanResult result = fromCode(code);
            return (result != null) ? result : def;
        }

        @Nullable
        public static CruxPlanManagerSelectPlanResult fromCode(int code) {
            for (CruxPlanManagerSelectPlanResult value : VALUES) {
                if (value.code == code) return value;
            }
            return null;
        }
    }

    public interface CruxPlanManagerSelectPlanCallback {
        void onComplete(@NonNull CruxPlanManagerSelectPlanResult result);
    }

    /**
     * The run handle is created only when checkLoadCrux succeeds; otherwise initCppObj is not
     * called here.
     */
    public CruxPlanManager() {
        if (checkLoadCrux()) {
            long cppObj = create_cpp_obj();
            initCppObj(cppObj);
        }
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }

    ///////////////////////////////////////////////////////////////////////////
    // querying plans
    ///////////////////////////////////////////////////////////////////////////

    @WorkerThread
    @NonNull
    public SafeList<String> queryPlanPathsSync(long fromEpochMs, long toEpochMs) {
        // Converts both bounds to local yyyyMMdd day numbers, runs the query synchronously, then
        // reads its response; a missing response, count or array yields an empty list, as does a
        // count of zero, and null entries in the array are dropped.
        ThreadChecker.assertNotOnMainThread();

        // A fresh id keeps this query's response apart from others collected through the same
        // response store.
        int requestId = nextRequestId();
        int fromDay = toScheduledDay(fromEpochMs);
        int toDay = toScheduledDay(toEpochMs);

        query_plans(mCppObj, requestId, fromDay, toDay);

        CruxResponse rsp = getCruxResponse(requestId);
        if (rsp == null) {
            Log2.error(TAG, "queryPlanPathsSync no cruxResponse at", requestId);
            return new SafeList<>();
        }

        Integer planCount = rsp.getInteger("planCount");
        if (planCount == null) {
            Log2.error(TAG, "queryPlanPathsSync no planCount in rsp");
            return new SafeList<>();
        }
        Log2.info(TAG, "queryPlanPathsSync planCount=", planCount);

        // Returns before the array lookup because query_plans appends no planPaths entries when
        // the list is empty.
        if (planCount == 0) {
            return new SafeList<>();
        }

        CruxResponseArray planPaths = rsp.getArray("planPaths");
        if (planPaths == null) {
            Log2.error(TAG, "queryPlanPathsSync no planPaths in rsp");
            return new SafeList<>();
        }

        SafeList<String> rslts = new SafeList<>();
        int size = planPaths.size();

        for (int i = 0; i < size; ++i) {
            String path = planPaths.getString(i);
            if (path != null) {
                rslts.add(path);
            }
        }
        return rslts;
    }

    @WorkerThread
    @NonNull
    public SafeList<CruxPlan> queryPlansSync(long fromEpochMs, long toEpochMs) {
        ThreadChecker.assertNotOnMainThread();
        // Each path becomes a CruxPlan without loading it; loading happens in syncFromFsSync.
        return createCruxPlans(queryPlanPathsSync(fromEpochMs, toEpochMs));
    }

    @NonNull
    private static SafeList<CruxPlan> createCruxPlans(@NonNull SafeList<String> planPaths) {
        // Derives the plan id from the file's location: the parent folder name must parse as an
        // integer provider and the file name without its trailing plan suffix is the provider id,
        // so /x/3/ride.plan gives provider 3 and id ride. Paths that are not existing files, lack
        // a parent or sit in a non-numeric folder are logged and skipped.
        SafeList<CruxPlan> rslts = new SafeList<>();

        for (String planPath : planPaths) {

            File file = new File(planPath);

            if (!file.isFile()) {
                Log2.error(TAG, "createCruxPlans no a file", file);
                continue;
            }

            File parentDir = file.getParentFile();
            if (parentDir == null) {
                Log2.error(TAG, "createCruxPlans no parent", file);
                continue;
            }

            Integer parentName = TypeConverter.parseInteger(parentDir.getName());
            if (parentName == null) {
                Log2.error(TAG, "createCruxPlans invalid parentName", file);
                continue;
            }

            int provider = parentName;
            String providerId = file.getName().replaceAll(".plan$", "");

            CruxPlanId id = new CruxPlanId(provider, providerId);
            CruxPlan plan = new CruxPlan(id, file);

            rslts.add(plan);
        }

        return rslts;
    }

    @WorkerThread
    @NonNull
    public CruxPlanManagerSelectPlanResult selectPlanSync(@NonNull CruxPlanId id, int scalePercent) {
        // A cache miss triggers a full resync before a second lookup; the plan is still reported
        // missing if it is absent after that or its file has gone.
        ThreadChecker.assertNotOnMainThread();

        CruxPlan plan = getPlan(id);
        if (plan == null) {
            Log2.warn(TAG, "selectPlanSync no cached plan, syncing");
            syncFromFsSync();
        }

        plan = getPlan(id);
        if (plan == null) {
            Log2.error(TAG, "selectPlanSync still no cached plan");
            return CruxPlanManagerSelectPlanResult.PLAN_NOT_FOUND;
        }

        if (!new File(plan.getPath()).isFile()) {
            Log2.error(TAG, "selectPlanSync file not found", plan);
            return CruxPlanManagerSelectPlanResult.PLAN_NOT_FOUND;
        }

        Log2.debug(TAG, "selectPlanSync", plan, scalePercent);

        // ask crux to load the plan file

        if (select_plan(mCppObj, plan.getPath())) {

            // The scale is applied only after the run accepts the file, and 100 is not sent at
            // all; a false return from set_scale_percent is ignored and the result stays SUCCESS.
            if (scalePercent != 100) {
                set_scale_percent(mCppObj, scalePercent);
            }

            return CruxPlanManagerSelectPlanResult.SUCCESS;
        } else {
            return CruxPlanManagerSelectPlanResult.FAILED;
        }
    }

    @SuppressLint("StaticFieldLeak")
    public void selectPlanAsync(@NonNull final CruxPlanId planId,
                                final int scale,
                                @NonNull final CruxPlanManagerSelectPlanCallback callback) {
        // Runs selectPlanSync on the task's background thread and hands its result to callback
        // when the task completes.
        new TimedAsyncTask<Void, Void, CruxPlanManagerSelectPlanResult>("CruxPlanManager", "selectPlanAsync") {
            @Override
            @NonNull
            protected CruxPlanManagerSelectPlanResult onBackground(@NonNull Void[] params) {
                return selectPlanSync(planId, scale);
            }

            @Override
            protected void onComplete(@Nullable CruxPlanManagerSelectPlanResult rslt, boolean cancelled) {
                callback.onComplete(rslt);
            }
        }.start();
    }

    public boolean deselectPlan() {
        return deselect_plan(mCppObj);
    }

    @Nullable
    public CruxPlan getSelectedPlan() {
        // Maps the run's selected path back to a cached plan; File equality compares path strings,
        // so the path must match the form stored during sync, and a selection absent from the
        // cache returns null after logging.
        String path = get_selected(mCppObj);
        if (path == null) return null;

        File file = new File(path);

        synchronized (ML) {
            CruxPlan rslt = ML.plansByFile.get(file);
            if (rslt == null) {
                Log2.error(TAG, "getSelectedPlan selected doesn't exist in cache", path);
            }
            return rslt;
        }
    }

    public void registerFolder(@NonNull File file) {
        // Only existing directories reach the run; anything else is logged and ignored.
        if (!file.isDirectory()) {
            Log2.error(TAG, "registerFolder not a folder", file);
            return;
        }

        String path = file.getPath();
        register_folder(mCppObj, path);
    }

    ///////////////////////////////////////////////////////////////////////////
    // cache Sync
    ///////////////////////////////////////////////////////////////////////////

    @NonNull
    public SafeList<CruxPlan> getPlans(long fromEpochMs, long toEpochMs) {
        // -1 for both bounds means no filter and, unlike any bounded query, also includes plans
        // with no scheduled start time.
        if (fromEpochMs == -1 && toEpochMs == -1) {
            return getPlans();
        }

        synchronized (ML) {
            SafeList<CruxPlan> rslt = new SafeList<>();

            for (CruxPlan plan : ML.plansByFile.values()) {
                TimeInstant dateTime = plan.getScheduledStartTime();
                if (dateTime == null) continue;

                long epochMs = dateTime.getEpochMillis();

                // A negative bound leaves that side open; the range is half-open, so with
                // from=1000 and to=2000 a plan starting at 1000 is kept and one at 2000 is not.
                boolean aboveFrom = fromEpochMs >= 0 ? (epochMs >= fromEpochMs) : true;
                boolean belowTo = toEpochMs >= 0 ? (epochMs < toEpochMs) : true;
                if (aboveFrom && belowTo) {
                    rslt.add(plan);
                }
            }

            return rslt;
        }
    }

    @NonNull
    public SafeList<CruxPlan> getPlans() {
        synchronized (ML) {
            return new SafeList<>(ML.plansByFile.values());
        }
    }

    @WorkerThread
    private boolean syncFromFsSync() {
        // Clears both maps and rebuilds them from an unbounded query while holding ML, so readers
        // synchronizing on ML wait until every plan has been queried and loaded instead of seeing
        // a half-filled cache; a repeated file or id replaces the earlier entry. It always returns
        // true.
        ThreadChecker.assertNotOnMainThread();

        long start = TimePeriod.upTimeMs();

        Log2.info(TAG, "syncFromFsSync");

        synchronized (ML) {
            ML.plansByFile.clear();
            ML.plansById.clear();

            for (CruxPlan plan : queryPlansSync(-1, -1)) {
                ML.plansByFile.put(plan.getFile(), plan);
                ML.plansById.put(plan.getCruxPlanId(), plan);
                plan.load();
            }
        }

        Log2.verbose(TAG, "syncFromFsSync took", TimePeriod.msSince(start), "ms");

        return true;
    }

    @SuppressLint("StaticFieldLeak")
    public void syncFromFsAsync(@NonNull final CruxPlanManagerSyncFromFsCallback callback) {
        new TimedAsyncTask<Void, Void, Void>("CruxPlanManager", "syncFromFsAsync") {
            @Override
            @Nullable
            protected Void onBackground(@NonNull Void[] params) {
                syncFromFsSync();
                return null;
            }

            @Override
            protected void onComplete(@Nullable Void aVoid, boolean cancelled) {
                callback.onComplete();
            }
        }.start();
    }

    @Nullable
    public CruxPlan getPlan(@NonNull File file) {
        synchronized (ML) {
            return ML.plansByFile.get(file);
        }
    }

    @Nullable
    public CruxPlan getPlan(@NonNull CruxPlanId planId) {
        synchronized (ML) {
            return ML.plansById.get(planId);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Setting Parameters
    ///////////////////////////////////////////////////////////////////////////

    public void setFtp(int ftp) {
        set_ftp(mCppObj, ftp);
    }

    /**
     * Reads the scale stored on the cached plan, not the run's current scale; -1 when the plan is
     * not cached.
     */
    public int getScalePercent(@NonNull CruxPlanId planId) {
        CruxPlan plan = getPlan(planId);
        return (plan != null) ? plan.getScalePercent() : -1;
    }

    private static final int toScheduledDay(long epochMs) {
        // Formats the instant as yyyyMMdd in the device's default time zone and parses it, so the
        // day number is year*10000 + month*100 + day of the local date; negative times and
        // unparsable text give 0.
        if (epochMs < 0) return 0;

        TimeZone tzu = TimeZone.getDefault();

        String date = TimeInstant.ofEpochMillis(epochMs).formatInZone("yyyyMMdd", tzu);

        Integer yyyyMMdd = TypeConverter.parseInteger(date);
        if (yyyyMMdd == null) {
            Log2.error(TAG, "toScheduledDay FAILED", date);
            return 0;
        } else {
            return yyyyMMdd;
        }
    }

    public void addDeltaWork(long deltaWorkJ, double deltaDistanceM) {
        add_delta_work(mCppObj, deltaWorkJ, deltaDistanceM);
    }

    private void add_delta_work(long cppObj, long deltaWorkJ, double deltaDistanceM) {
        // No plan interval runs on work (intervals end on time or distance, which set_value
        // brings), so the core keeps none of it.
    }

    public void skipToProgressSec(int progressSec) {
        // The run receives this manager along with the target second, so changes from the skip can
        // be reported back through putCruxResponseValue.
        Log2.debug(TAG, "skipToProgressSec", progressSec);
        skip_to_progress_sec(mCppObj, progressSec);
    }

    public void setActive(boolean active) {
        Log2.debug(TAG, "setActive", active);
        // Active state travels as the ACTIVE trigger with 1 for true and 0 for false.
        setValue(CruxTriggerType.ACTIVE, active ? 1 : 0);
    }

    public void setValue(@NonNull CruxTriggerType triggerType, double d) {
        set_value(mCppObj, triggerType.getCode(), d);
    }

    public double getValue(@NonNull CruxDataType dataType, double def) {
        return get_value(mCppObj, dataType.getCode(), def);
    }

    @Nullable
    public Double getValue(@NonNull CruxDataType dataType) {
        // Asks with UNSETD as default and turns that sentinel into null.
        double rslt = getValue(dataType, UNSETD);
        return (rslt != UNSETD) ? rslt : null;
    }

    public boolean setScalePercent(int scalePercent) {
        return set_scale_percent(mCppObj, scalePercent);
    }

    public void setScalePercent(@NonNull CruxPlanId planId, int scalePercent) {
        // Stores the scale on the cached plan and, only if that plan is the one currently
        // selected, pushes it to the run too; an uncached id changes nothing.
        CruxPlan plan = getPlan(planId);
        if (plan == null) {
            Log2.error(TAG, "setScalePercent no plan", planId, scalePercent);
            return;
        }

        Log2.debug(TAG, "setScalePercent", planId, scalePercent);
        plan.setScalePercent(scalePercent);

        CruxPlan selectedPlan = getSelectedPlan();
        if (selectedPlan != null) {
            if (selectedPlan.getCruxPlanId().equals(planId)) {
                Log2.debug(TAG, "setScalePercent", planId, scalePercent, "setting in current plan");
                setScalePercent(scalePercent);
            }
        }
    }

    public int getScalePercent() {
        return get_scale_percent(mCppObj);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Querying current plan
    ///////////////////////////////////////////////////////////////////////////

    public boolean isLive() {
        return is_live(mCppObj);
    }

    public int getIntervalCount() {
        // The run's count arrives as a double and is rounded, e.g. 4.0 gives 4; the -1 default
        // passes through when the run has no value.
        return toInt(getActionValueNum(CruxPlanActionType.INTERVAL_COUNT, -1));
    }

    public int getIntervalIndex() {
        return toInt(getActionValueNum(CruxPlanActionType.INTERVAL_INDEX, -1));
    }

    public double getIntervalDistanceRemainingM() {
        // Any negative value from the run is normalised to -1.
        double val = get_interval_distance_remaining_m(mCppObj);
        return (val < 0) ? -1 : val;
    }

    public long getIntervalDurationRemainingMs() {
        double val = get_interval_duration_remaining_sec(mCppObj);
        // Seconds become milliseconds with truncation, e.g. 12.5 s gives 12500 and 0.0004 s gives
        // 0; negatives become -1.
        return (val < 0) ? -1 : (long) (1000 * val);
    }

    public double getProgressSec() {
        return get_progress_sec(mCppObj);
    }

    public boolean isSelected(@NonNull CruxPlanId planId) {
        // False when nothing is selected or the selection is not in the cache.
        CruxPlan plan = getSelectedPlan();
        return (plan != null && plan.getCruxPlanId().equals(planId));
    }

    @NonNull
    public CruxPlanProgressType getCruxPlanProgressType() {
        // A missing value yields -1, which has no constant and so maps to NONE; the cast truncates
        // rather than rounds.
        int progressTypeVal = (int) getActionValueNum(CruxPlanActionType.PROGRESS_TYPE, -1);
        return CruxPlanProgressType.fromCode(progressTypeVal, CruxPlanProgressType.NONE);
    }

    private double get_value(long cppObj, int triggerType, double def) {
        return CruxPlanRun.of(cppObj).getValue(triggerType, def);
    }

    private void set_ftp(long cppObj, int ftp) {
        CruxPlanRun.of(cppObj).setFtp(ftp);
    }

    private double get_interval_distance_remaining_m(long cppObj) {
        return CruxPlanRun.of(cppObj).getIntervalDistanceRemainingM();
    }

    private double get_interval_duration_remaining_sec(long cppObj) {
        return CruxPlanRun.of(cppObj).getIntervalDurationRemainingSec();
    }

    private double get_progress_sec(long cppObj) {
        return CruxPlanRun.of(cppObj).getProgressSec();
    }

    private boolean is_live(long cppObj) {
        return CruxPlanRun.of(cppObj).isLive();
    }

    private void set_value(long cppObj, int triggerType, double d) {
        // Interval changes come back through putCruxResponseValue (-1, -2, -3).
        CruxPlanRun.of(cppObj).setValue(this, triggerType, d);
    }

    private boolean set_scale_percent(long cppObj, int pct) {
        return CruxPlanRun.of(cppObj).setScalePercent(pct);
    }

    private int get_scale_percent(long cppObj) {
        return CruxPlanRun.of(cppObj).getScalePercent();
    }

    private boolean skip_to_progress_sec(long cppObj, int skipToProgressSec) {
        return CruxPlanRun.of(cppObj).skipToProgressSec(this, skipToProgressSec);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Querying action num
    ///////////////////////////////////////////////////////////////////////////

    @Nullable
    public Double getActionValueNum(@NonNull CruxPlanActionType actionType) {
        // The sentinel default lets a missing action come back as null.
        double val = get_action_value_num(mCppObj, actionType.getCode(), UNSETD);
        return (val != UNSETD) ? val : null;
    }

    public double getActionValueNum(@NonNull CruxPlanActionType actionType, double def) {
        return get_action_value_num(mCppObj, actionType.getCode(), def);
    }

    @Nullable
    public Double getActionValueMidPoint(@NonNull CruxPlanActionType actionType) {
        // Same null convention as getActionValueNum, but reads the run's getActionValueMid.
        double val = get_action_value_num_mid(mCppObj, actionType.getCode(), UNSETD);
        return (val != UNSETD) ? val : null;
    }

    public double getActionValueMidPoint(@NonNull CruxPlanActionType actionType, double def) {
        return get_action_value_num_mid(mCppObj, actionType.getCode(), def);
    }

    private static int toInt(double d) {
        // Rounds half up to the nearest int, e.g. 2.5 gives 3 and -1.0 stays -1.
        return (int) Math.round(d);
    }

    @Nullable
    public CruxPlanActionType getPrimaryActionType() {
        // The primary action type comes from the cached plan, not the run.
        CruxPlan selectedPlan = getSelectedPlan();
        return (selectedPlan != null) ? selectedPlan.getPrimaryActionType() : null;
    }

    private double get_action_value_num(long cppObj, int triggerType, double def) {
        return CruxPlanRun.of(cppObj).getActionValueNum(triggerType, def);
    }

    private double get_action_value_num_mid(long cppObj, int triggerType, double def) {
        return CruxPlanRun.of(cppObj).getActionValueMid(triggerType, def);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Quering action str
    ///////////////////////////////////////////////////////////////////////////

    @Nullable
    public String getActionValueStr(@NonNull CruxPlanActionType actionType) {
        String val = get_action_value_str(mCppObj, actionType.getCode());
        // An empty string from the run is treated the same as null.
        return (val != null && !val.isEmpty()) ? val : null;
    }

    @Nullable
    public Double getPrimaryActionValue() {
        // Null when nothing is selected, the selection is uncached, or the run has no midpoint for
        // the plan's primary action.
        CruxPlanActionType actionType = getPrimaryActionType();
        if (actionType == null) return null;
        return getActionValueMidPoint(actionType);
    }

    private String get_action_value_str(long cppObj, int triggerType) {
        return CruxPlanRun.of(cppObj).getActionValueStr(triggerType);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Callbacks
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected int putCruxResponseValue(int dataType,
                                       @Nullable String key,
                                       @NonNull Object value) {
        // Receives values the run pushes back: negative dataType codes are handled here and
        // everything else goes to the base class. Keys are parsed as CruxPlanActionType codes;
        // entries with unknown keys, wrong value types or unknown event codes are logged and
        // dropped. It returns 0 in every case.
        Log2.verbose(TAG, "<< putCruxResponseValue", dataType, key, value);

        switch (dataType) {
            case -1: // string action value
                if (key != null && value instanceof String) {
                    CruxPlanActionType actionType = CruxPlanActionType.fromCodeStr(key);
                    if (actionType != null) {
                        onActionValue(actionType, (String) value);
                    } else {
                        Log2.error(TAG, "putCruxResponseValue invalid actionType", key);
                    }
                } else {
                    Log2.error(TAG, "putCruxResponseValue unexpected key/val", key, value);
                }
                break;

            case -2: // numeric action value
                if (key != null && value instanceof Double) {
                    CruxPlanActionType actionType = CruxPlanActionType.fromCodeStr(key);
                    if (actionType != null) {
                        onActionValue(actionType, (Double) value);
                    } else {
                        Log2.error(TAG, "putCruxResponseValue invalid actionType", key);
                    }
                } else {
                    Log2.error(TAG, "putCruxResponseValue unexpected type", key, value);
                }
                break;

            case -3: { // plan event as (eventType, value) pair

                if (value instanceof Pair) {
                    @SuppressWarnings("unchecked") Pair<Double, Double> pair = (Pair) value;

                    // Both pair members are doubles truncated to int: first is the event code,
                    // second the steps into the interval passed to onCruxPlanEvent.
                    CruxPlanEventType eventType = CruxPlanEventType.fromCode(pair.first.intValue());
                    if (eventType != null) {
                        onCruxPlanEvent(eventType, pair.second.intValue());
                    } else {
                        Log2.error(TAG, "putCruxResponseValue invalid CruxPlanEventType", key, value);
                    }
                } else {
                    Log2.error(TAG, "putCruxResponseValue unexpected type", key, value);
                }
            }
            break;

            default:
                super.putCruxResponseValue(dataType, key, value);
                break;
        }

        return 0;
    }

    /**
     * Empty hooks for subclasses; they run inside putCruxResponseValue on whatever thread delivers
     * it.
     */
    protected void onActionValue(@NonNull CruxPlanActionType actionType, @NonNull String actionValue) {
    }

    protected void onActionValue(@NonNull CruxPlanActionType actionType, double actionValue) {
    }

    protected void onCruxPlanEvent(@NonNull CruxPlanEventType cruxEventType, int stepsIntoInterval) {
    }

    public int getExplodedIntervalCount() {
        // 0 when nothing is selected or the selection is not cached.
        CruxPlan selectedPlan = getSelectedPlan();
        return (selectedPlan != null) ? selectedPlan.getExplodedIntervalCount() : 0;
    }

    @Nullable
    public CruxPlanIntervalEditor getExplodedInterval(int index) {
        // Null in the same cases, otherwise whatever the selected plan returns for index.
        CruxPlan selectedPlan = getSelectedPlan();
        return (selectedPlan != null) ? selectedPlan.getExplodedInterval(index) : null;
    }
}
