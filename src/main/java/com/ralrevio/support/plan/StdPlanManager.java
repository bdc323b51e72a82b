/*
 * App-level wrapper around one CruxPlanManager. Each plan event and action value that the
 * CruxPlanManager reports is logged, broadcast through PlanBroadcastReceiver, and then passed to
 * an overridable hook on this manager. On each time tick it turns the running workout's cumulative
 * active time and distance into per-tick trigger deltas, and sensor WORK samples are fed in as
 * they arrive. Syncing goes through PlanSyncManager, and when a provider sync completes the plans
 * are reloaded from their folders with events. The start of each day, stored in shared
 * preferences, controls when the todaysPlans set of plans started in a session is cleared.
 * onStartup registers the plan folders before the first sync, onStart3 attaches the receivers, and
 * onStop detaches them.
 */
package com.ralrevio.support.plan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.CallSuper;
import androidx.annotation.WorkerThread;

import app.util.SharedPrefs;
import app.util.TimedAsyncTask;
import app.log.Log2;
import app.receiver.SimpleReceiver;
import app.units.TimeInstant;
import app.util2.SafeList;
import broadcast.BroadcastSender;
import app.config2.FileManager;
import app.config2.ProfileSettingKey;
import app.config2.StdCfgManager;
import app.sensor.std.StdSensorManager;
import app.fit.session.StdSessionManager;
import app.fit.session.StdSessionWorkout;
import app.fit.session.DataResults;
import app.fit.session.WorkoutId;
import app.fit.session.StdFitUtils.FitMessageSource;
import app.support.SyncManager;
import app.support.SyncProvider;

import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.crux.plan.CruxPlanActionType;
import com.ralrevio.crux.plan.CruxPlanEventType;
import com.ralrevio.crux.plan.CruxPlanId;
import com.ralrevio.crux.plan.CruxPlanManager;
import com.ralrevio.crux.plan.CruxPlanManager.CruxPlanManagerSelectPlanCallback;
import com.ralrevio.crux.plan.CruxPlanManager.CruxPlanManagerSelectPlanResult;
import com.ralrevio.crux.plan.CruxPlanManager.CruxPlanManagerSyncFromFsCallback;
import com.ralrevio.crux.plan.CruxPlanProgressType;
import com.ralrevio.crux.plan.CruxPlanProviderType;
import com.ralrevio.crux.plan.CruxTriggerType;
import com.ralrevio.crux.plan.editor.CruxPlanEditor;
import com.ralrevio.crux.plan.editor.CruxPlanIntervalEditor;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.share.ShareSiteDataStore;
import com.ralrevio.support.share.ShareSite;

import java.io.File;

public class StdPlanManager extends StdManager {

    @NonNull
    private static final String LOG_TAG = "StdPlanManager";

    /**
     * Cached singleton that getInstance fills on first use.
     */
    @SuppressLint("StaticFieldLeak")
    private static StdPlanManager sInstance = null;

    /**
     * Joins the provider type and provider id with a colon; for example, type 3 and id "abc" give
     * "3:abc". This is the member format of the todaysPlans string set, so hasTodaysPlan and the
     * session START handler depend on it matching.
     */
    @NonNull
    private static String toPlanKey(@NonNull CruxPlanId cruxPlanId) {
        return cruxPlanId.getCruxPlanProviderType() + ":" + cruxPlanId.getProviderId();
    }

    @NonNull
    public static StdPlanManager getInstance() {
        // The manager comes from StdApp's registry on the first call; later calls return the
        // cached instance.
        if (sInstance == null) {
            sInstance = StdApp.getManager(StdPlanManager.class);
        }
        return sInstance;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // CALLBACKs
    //
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////

    protected void onSelectedPlanChanged() {

    }

    /**
     * These empty hooks are meant for subclasses. Each runs on this manager directly, right after
     * the matching broadcast is sent.
     */
    protected void onPlansLoaded() {

    }

    /**
     * Runs only when syncFromFiles is called with sendEvents true, which
     * PlanSyncManager.onSyncComplete does after a provider sync.
     */
    protected void onSyncEvents() {

    }

    protected void onActionValueNum(@NonNull CruxPlanActionType type, double value) {

    }

    protected void onActionValueStr(@NonNull CruxPlanActionType type, @NonNull String value) {

    }

    /**
     * Called from onTimeTick only while a plan is selected and the plan manager reports a
     * non-negative progress.
     */
    protected void onIntervalProgress(@NonNull CruxPlan cruxPlan, double progressSec, int intervalIndex) {

    }

    protected void onPlanEvent(@NonNull CruxPlanEventType eventType, int intervalIndex) {

    }

    /**
     * Receives the plan events that StdPlanManager broadcasts.
     */
    public static class PlanBroadcastReceiver extends BroadcastSender {

        /**
         * All six action names share this prefix, and configureFilter registers exactly these six.
         */
        private static final String PREFIX = "StdPlanManager.";
        private static final String ACTION_PLANS_LIST_LOADED = PREFIX + "PLANS_LIST_LOADED";
        private static final String ACTION_PLANS_SYNC_COMPLETE = PREFIX + "PLANS_SYNC_COMPLETE";
        private static final String ACTION_SELECTED_PLAN_CHANGED = PREFIX + "SELECTED_PLAN_CHANGED";
        private static final String ACTION_VALUE_STR = PREFIX + "ACTION_VALUE_STR";
        private static final String ACTION_VALUE_NUM = PREFIX + "ACTION_VALUE_NUM";
        private static final String ACTION_EVENT = PREFIX + "EVENT";

        /**
         * The enum travels as a Serializable extra. The keys "actionType" and "actionValue" must
         * match the keys read in onIntentReceived.
         */
        private static void sendActionValueNum(
                @NonNull Context context, @NonNull CruxPlanActionType type, double value) {
            Intent intent = new Intent(ACTION_VALUE_NUM);
            intent.putExtra("actionType", type);
            intent.putExtra("actionValue", value);
            sendIntent(context, intent);
        }

        private static void sendActionValueStr(
                @NonNull Context context, @NonNull CruxPlanActionType type, @NonNull String value) {
            Intent intent = new Intent(ACTION_VALUE_STR);
            intent.putExtra("actionType", type);
            intent.putExtra("actionValue", value);
            sendIntent(context, intent);
        }

        private static void sendPlanEvent(
                @NonNull Context context, CruxPlanEventType type, int intervalIndex) {
            Intent intent = new Intent(ACTION_EVENT);
            intent.putExtra("eventType", type);
            // The interval index is carried under "arg", which onIntentReceived reads with a
            // default of 0.
            intent.putExtra("arg", intervalIndex);
            sendIntent(context, intent);
        }

        private static void sendPlansLoaded(@NonNull Context context) {
            sendIntent(context, new Intent(ACTION_PLANS_LIST_LOADED));
        }

        private static void sendPlansSyncComplete(@NonNull Context context) {
            sendIntent(context, new Intent(ACTION_PLANS_SYNC_COMPLETE));
        }

        private static void sendSelectedPlanChanged(@NonNull Context context) {
            sendIntent(context, new Intent(ACTION_SELECTED_PLAN_CHANGED));
        }

        /**
         * Declared final so that subclasses react only through the hooks below. An intent that
         * lacks its enum extra is dropped without calling any hook.
         */
        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            switch (action) {
                case ACTION_PLANS_LIST_LOADED:
                    onPlansLoaded();
                    break;
                case ACTION_VALUE_STR: {
                    CruxPlanActionType type =
                            (CruxPlanActionType) intent.getSerializableExtra("actionType");
                    String value = intent.getStringExtra("actionValue");
                    // A string action value needs both the type and the value to be present.
                    if (type == null || value == null) break;
                    onActionValueStr(type, value);
                }
                break;
                case ACTION_VALUE_NUM: {
                    CruxPlanActionType type =
                            (CruxPlanActionType) intent.getSerializableExtra("actionType");
                    // A missing numeric value reads as 0 and is still delivered, provided the type
                    // is present.
                    double value = intent.getDoubleExtra("actionValue", 0);
                    if (type == null) break;
                    onActionValueNum(type, value);
                }
                break;
                case ACTION_SELECTED_PLAN_CHANGED:
                    onSelectedPlanChanged();
                    break;
                case ACTION_PLANS_SYNC_COMPLETE:
                    onPlansSyncComplete();
                    break;
                // This is the last case, so execution leaves the switch without a break.
                case ACTION_EVENT: {
                    CruxPlanEventType type =
                            (CruxPlanEventType) intent.getSerializableExtra("eventType");
                    int value = intent.getIntExtra("arg", 0);
                    if (type == null) break;
                    onPlanEvent(type, value);
                }
            }
        }

        /**
         * A new action must be added both here and to the switch in onIntentReceived, or it will
         * never be received or never handled.
         */
        @Override
        protected final void configureFilter(@NonNull IntentFilter intentFilter) {
            intentFilter.addAction(ACTION_PLANS_LIST_LOADED);
            intentFilter.addAction(ACTION_PLANS_SYNC_COMPLETE);
            intentFilter.addAction(ACTION_SELECTED_PLAN_CHANGED);
            intentFilter.addAction(ACTION_VALUE_STR);
            intentFilter.addAction(ACTION_VALUE_NUM);
            intentFilter.addAction(ACTION_EVENT);
        }

        /**
         * These receiver-side hooks do nothing by default and are called on whatever thread
         * delivers the broadcast.
         */
        protected void onPlansLoaded() {

        }

        protected void onPlansSyncComplete() {

        }

        protected void onSelectedPlanChanged() {

        }

        protected void onActionValueNum(@NonNull CruxPlanActionType type, double value) {

        }

        protected void onActionValueStr(@NonNull CruxPlanActionType type, @NonNull String value) {

        }

        protected void onPlanEvent(@NonNull CruxPlanEventType eventType, int intervalIndex) {

        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // MEMBERs
    //
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    private final SharedPrefs mSharedPrefs;
    @NonNull
    private final CruxPlanManager mCruxPlanManager;
    @NonNull
    private final PlanSyncManager mSyncManager;

    /**
     * Preferences are kept under the name "StdPlanManager", separate from other managers.
     */
    public StdPlanManager(@NonNull Context context) {
        super(context);
        mSharedPrefs = new SharedPrefs(context, "StdPlanManager");
        // The value stored is the start of today in epoch millis, so every launch on the same day
        // writes the same number. todaysPlans is cleared only when putLong2 returns true.
        if (mSharedPrefs.putLong2("launchDate", TimeInstant.startOfToday().getEpochMillis())) {
            mSharedPrefs.remove2("todaysPlans"); // First launch today - reset todaysPlans
        }
        // Each override logs the callback, broadcasts it with the application context, and then
        // calls this manager's hook. Both in-process subclasses and registered receivers therefore
        // see every plan event and action value.
        mCruxPlanManager = new CruxPlanManager() {
            @Override
            protected void onCruxPlanEvent(
                    @NonNull CruxPlanEventType eventType, int intervalOffset) {
                Log2.v(LOG_TAG, "<< CruxPlanManager onCruxPlanEvent", eventType, intervalOffset);
                PlanBroadcastReceiver.sendPlanEvent(getAppContext(), eventType, intervalOffset);
                StdPlanManager.this.onPlanEvent(eventType, intervalOffset);
            }

            @Override
            protected void onActionValue(@NonNull CruxPlanActionType key, double value) {
                Log2.v(LOG_TAG, "<< CruxPlanManager onActionValue", key, value);
                PlanBroadcastReceiver.sendActionValueNum(getAppContext(), key, value);
                StdPlanManager.this.onActionValueNum(key, value);
            }

            @Override
            protected void onActionValue(@NonNull CruxPlanActionType key, @NonNull String s) {
                Log2.v(LOG_TAG, "<< CruxPlanManager onActionValue", key, s);
                PlanBroadcastReceiver.sendActionValueStr(getAppContext(), key, s);
                StdPlanManager.this.onActionValueStr(key, s);
            }
        };
        // PlanSyncManager is an inner class, so its onSyncComplete can call syncFromFiles on this
        // manager.
        mSyncManager = new PlanSyncManager(context);
    }

    @NonNull
    public SyncManager getSyncManager() {
        return mSyncManager;
    }

    /**
     * Null flags are passed through to SyncManager unchanged. Their meaning is decided there.
     */
    public void syncAllProviders(@Nullable Boolean onlyNetwork, @Nullable Boolean onlyFullSync) {
        Log2.i(LOG_TAG, "syncAllProvidersAsync");
        mSyncManager.syncAllProviders(onlyNetwork, onlyFullSync);
    }

    public boolean isSyncing() {
        return mSyncManager.isSyncInProgress();
    }

    public boolean hasTodaysPlan(@NonNull CruxPlanId cruxPlanId) {
        return mSharedPrefs.containsInStringSet("todaysPlans", toPlanKey(cruxPlanId));
    }

    public boolean isPlanLive() {
        return mCruxPlanManager.isLive();
    }

    /**
     * Returns null when there is no primary action, no current interval (negative index) or no
     * editor for it. It returns false on the last interval, where no next editor exists. Otherwise
     * it compares the two intervals, reading a missing value as -Double.MAX_VALUE. For example,
     * current 200 and next 250 give true. A next interval with no value gives false. Two intervals
     * that both lack a value compare equal and give true.
     */
    @Nullable
    public Boolean isPrimaryActionRising() {
        CruxPlanActionType primaryActionType = getPrimaryActionType();
        if (primaryActionType == null) return null;

        int intervalIndex = getIntervalIndex();
        if (intervalIndex < 0) return null;

        CruxPlanIntervalEditor currIntervalEditor = getIntervalEditor(intervalIndex);
        if (currIntervalEditor == null) return null;

        CruxPlanIntervalEditor nextIntervalEditor = getIntervalEditor(intervalIndex + 1);
        if (nextIntervalEditor == null) return false;

        double nextActionValNum =
                nextIntervalEditor.getActionValueNum(primaryActionType, -Double.MAX_VALUE);
        double prevActionValNum =
                currIntervalEditor.getActionValueNum(primaryActionType, -Double.MAX_VALUE);
        return nextActionValNum >= prevActionValNum;
    }

    public boolean hasSelectedPlan() {
        return getSelectedPlan() != null;
    }

    public boolean isPlanSelected(@NonNull CruxPlanId cruxPlanId) {
        return mCruxPlanManager.isSelected(cruxPlanId);
    }

    /**
     * FTP from the profile config is pushed to the plan manager before the folders are registered
     * and before the first sync starts.
     */
    @Override
    public void onStartup() {
        super.onStartup();

        mCruxPlanManager.setFtp(StdCfgManager.getInstance().getPowerFtp());

        FileManager fileManager = FileManager.getInstance();

        // Each provider type's directory is registered with the plan manager. A null directory is
        // logged and that type is skipped, so nothing is registered for it.
        for (int provider : CruxPlanProviderType.VALUES) {
            File file = fileManager.getPlanTypeDir(provider);
            if (file == null) {
                Log2.e(LOG_TAG, "onAllStarted FE error", provider);
            } else {
                mCruxPlanManager.registerFolder(file);
            }
        }

        // At startup the providers matching onlyNetwork false and onlyFullSync true sync. When that
        // completes, onSyncComplete reloads from files with events.
        syncAllProviders(false, true);

        // Work samples start flowing here, and onStop removes this listener again.
        StdSensorManager.getInstance().addDataListener(mDataListener);
    }

    /**
     * The plan triggers take deltas, not totals, so each tick sends the change since the last
     * tick. When no workout is running, both baselines go back to -1, so the next workout starts
     * from a delta of 0.
     */
    @Override
    public void onTimeTick(long timeMs) {
        super.onTimeTick(timeMs);

        StdSessionWorkout sessionWorkout = StdSessionManager.getInstance().getWorkout();

        if (sessionWorkout == null) {
            mPrevDurationSec = -1;
            mPrevDistanceM = -1;
            return;
        }

        final double durationSec = sessionWorkout.getActiveTimeMs() / 1000d;
        // On the first tick, the baseline is set to the current value. For example, an active time
        // of 65 s gives a delta of 0, and the next tick at 66 s gives a delta of 1.
        if (mPrevDurationSec < 0) mPrevDurationSec = durationSec;
        double deltaDurationSec = durationSec - mPrevDurationSec;
        // A drop in active time is logged and clamped to 0, so the trigger never receives a
        // negative duration.
        if (deltaDurationSec < 0) {
            Log2.e(LOG_TAG, "onPoll negative deltaDurationSec=" + deltaDurationSec);
            deltaDurationSec = 0;
        }
        mCruxPlanManager.setValue(CruxTriggerType.DELTA_DURATION_SEC, deltaDurationSec);
        mPrevDurationSec = durationSec;

        // A distance delta is sent only when the workout reports accumulated distance. Ticks
        // without it leave the distance baseline unchanged.
        Double distanceObj = sessionWorkout.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM);
        if (distanceObj != null) {
            double distanceM = distanceObj;
            if (mPrevDistanceM < 0) mPrevDistanceM = distanceM;
            double deltaDistanceM = distanceM - mPrevDistanceM;
            if (deltaDistanceM < 0) {
                Log2.e(LOG_TAG, "onPoll negative deltaDistanceM=" + deltaDistanceM);
                deltaDistanceM = 0;
            }
            mCruxPlanManager.setValue(CruxTriggerType.DELTA_DISTANCE_M, deltaDistanceM);
            mPrevDistanceM = distanceM;
        }

        CruxPlan cruxPlan = mCruxPlanManager.getSelectedPlan();

        if (cruxPlan != null) {
            double progressSec = mCruxPlanManager.getProgressSec();
            if (progressSec >= 0) {
                onIntervalProgress(cruxPlan, progressSec, mCruxPlanManager.getIntervalIndex());
            }
        }
    }

    /**
     * Attaches the four receivers that onStop detaches. The sensor data listener is added in
     * onStartup, not here.
     */
    @Override
    @CallSuper
    protected void onStart3() {
        Context context = getAppContext();
        mShareListener.attach(context);
        mSessionListener.attach(context);
        mCfgChangeReceiver.attach(context);
        mSyncReceiver.attach(context);
    }

    @Override
    @CallSuper
    protected void onStop() {
        StdSensorManager.getInstance().removeDataListener(mDataListener);
        mShareListener.detach();
        mSessionListener.detach();
        mCfgChangeReceiver.detach();
        mSyncReceiver.detach();
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // REQUESTs
    //
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////

    @SuppressLint("StaticFieldLeak")
    public void savePlanAsync(@NonNull final CruxPlanEditor editor, @NonNull final String planName) {
        // editor.save runs off the main thread. On success the plans are reloaded from files
        // without sync events, so only the plans-loaded hook and broadcast fire.
        new TimedAsyncTask<Void, Void, Boolean>(LOG_TAG, "savePlanAsync") {
            @NonNull
            @Override
            protected Boolean onBackground(@NonNull Void[] voids) {
                return editor.save(planName);
            }

            @Override
            protected void onComplete(@Nullable Boolean result, boolean cancelled) {
                // A null result, such as from a cancelled task, is treated the same as a failed
                // save.
                if (result != null && result) {
                    syncFromFiles(false);
                }
            }
        }.start();
    }

    public void selectPlanAsync(
            @NonNull CruxPlan cruxPlan, int scalePercent,
            @NonNull final CruxPlanManagerSelectPlanCallback onCompleteCallback) {
        Log2.i(LOG_TAG, "selectPlanAsync", cruxPlan, scalePercent);
        selectPlanByIdAsync(cruxPlan.getCruxPlanId(), scalePercent, onCompleteCallback);
    }

    /**
     * Wraps the caller's callback. On success the selected-plan hook and broadcast fire before the
     * caller's callback. The caller is called for both success and failure, with the original
     * result.
     */
    public void selectPlanByIdAsync(
            @NonNull final CruxPlanId cruxPlanId, final int scalePercent,
            @NonNull final CruxPlanManagerSelectPlanCallback onCompleteCallback) {
        Log2.d(LOG_TAG, ">> CruxPlanManager selectPlanAsync in selectPlanAsync", cruxPlanId, scalePercent);
        mCruxPlanManager.selectPlanAsync(
                cruxPlanId, scalePercent, new CruxPlanManagerSelectPlanCallback() {
                    @Override
                    public void onComplete(@NonNull CruxPlanManagerSelectPlanResult result) {
                        boolean success = result.success();
                        Log2.iOrE(LOG_TAG, success, "<< CruxPlanManager selectPlanAsync in selectPlanAsync", result);
                        if (success) {
                            onSelectedPlanChanged();
                            PlanBroadcastReceiver.sendSelectedPlanChanged(getAppContext());
                        }
                        onCompleteCallback.onComplete(result);
                    }
                });
    }

    public void setActive(boolean isActive) {
        Log2.d(LOG_TAG, "setActive", isActive);
        mCruxPlanManager.setActive(isActive);
    }

    public void setPlanScalePercent(@NonNull CruxPlanId cruxPlanId, int scalePercent) {
        mCruxPlanManager.setScalePercent(cruxPlanId, scalePercent);
    }

    /**
     * Unlike setPlanScalePercent, this applies to the current plan and returns the plan manager's
     * boolean result.
     */
    public boolean setScalePercent(int scalePercent) {
        return mCruxPlanManager.setScalePercent(scalePercent);
    }

    public void setTriggerValue(@NonNull CruxTriggerType type, double val) {
        mCruxPlanManager.setValue(type, val);
    }

    /**
     * Passes whole seconds to the plan manager.
     */
    public void skipToProgress(int progressSec) {
        Log2.d(LOG_TAG, "skipToProgressSec", progressSec);
        mCruxPlanManager.skipToProgressSec(progressSec);
    }

    /**
     * The context string is used only for logging. Listeners are notified only when the plan
     * manager reports a successful deselect.
     */
    public boolean deselectPlan(@NonNull String context) {
        Log2.d(LOG_TAG, "deselectPlan", context);
        boolean success = mCruxPlanManager.deselectPlan();
        if (success) {
            onSelectedPlanChanged();
            PlanBroadcastReceiver.sendSelectedPlanChanged(getAppContext());
        }
        return success;
    }

    /**
     * When the asynchronous reload finishes, the plans-loaded hook and broadcast always fire. The
     * sync-events hook and the sync-complete broadcast fire only when sendEvents is true, which is
     * the case after a provider sync but not after savePlanAsync.
     */
    public void syncFromFiles(final boolean sendEvents) {
        Log2.v(LOG_TAG, ">> CruxPlanManager syncFromFsAsync in syncFromFsAsync sendEvents=" + sendEvents);
        mCruxPlanManager.syncFromFsAsync(new CruxPlanManagerSyncFromFsCallback() {
            @Override
            public void onComplete() {
                Log2.v(LOG_TAG, "<< CruxPlanManager syncFromFsAsync in syncFromFsAsync");
                onPlansLoaded();
                PlanBroadcastReceiver.sendPlansLoaded(getAppContext());
                if (sendEvents) {
                    onSyncEvents();
                    PlanBroadcastReceiver.sendPlansSyncComplete(getAppContext());
                }
            }
        });
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // GETTERs
    //
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////

    // CruxPlan

    @NonNull
    public SafeList<CruxPlan> getPlans() {
        return mCruxPlanManager.getPlans();
    }

    @NonNull
    public SafeList<CruxPlan> getPlansInRange(long fromMs, long toMs) {
        return mCruxPlanManager.getPlans(fromMs, toMs);
    }

    @Nullable
    public CruxPlan getSelectedPlan() {
        return mCruxPlanManager.getSelectedPlan();
    }

    @Nullable
    public CruxPlan getPlan(@NonNull CruxPlanId cruxPlanId) {
        return mCruxPlanManager.getPlan(cruxPlanId);
    }

    @Nullable
    public CruxPlan getPlanFromFile(@NonNull File file) {
        return mCruxPlanManager.getPlan(file);
    }

    @NonNull
    public CruxPlanProgressType getProgressType() {
        return mCruxPlanManager.getCruxPlanProgressType();
    }

    public double getProgressSec() {
        return mCruxPlanManager.getProgressSec();
    }

    public int getScalePercent() {
        return mCruxPlanManager.getScalePercent();
    }

    public int getScalePercentFor(@NonNull CruxPlanId cruxPlanId) {
        return mCruxPlanManager.getScalePercent(cruxPlanId);
    }

    @Nullable
    public CruxPlanActionType getPrimaryActionType() {
        return mCruxPlanManager.getPrimaryActionType();
    }

    @Nullable
    public Double getPrimaryActionValue() {
        return mCruxPlanManager.getPrimaryActionValue();
    }

    @Nullable
    public Double getActionMidPoint(@NonNull CruxPlanActionType actionType) {
        return mCruxPlanManager.getActionValueMidPoint(actionType);
    }

    public double getActionNum(@NonNull CruxPlanActionType actionType, double defVal) {
        return mCruxPlanManager.getActionValueNum(actionType, defVal);
    }

    @Nullable
    public String getActionStr(@NonNull CruxPlanActionType actionType) {
        return mCruxPlanManager.getActionValueStr(actionType);
    }

    /**
     * When the plan manager has no value for the data type, the result is marked not sourced.
     * Otherwise it is a fresh result stamped with the current time.
     */
    @NonNull
    public DataResults getDataValueFor(@NonNull CruxDefn defn) {
        Double value = mCruxPlanManager.getValue(defn.getCruxDataType());
        return value == null ?
                DataResults.createNotSourced(defn) :
                DataResults.createFresh(defn, TimeInstant.currentMillis(), value);
    }

    @Nullable
    public CruxPlanIntervalEditor getIntervalEditor(int intervalOffset) {
        return mCruxPlanManager.getExplodedInterval(intervalOffset);
    }

    public int getIntervalCount() {
        return mCruxPlanManager.getIntervalCount();
    }

    public int getIntervalIndex() {
        return mCruxPlanManager.getIntervalIndex();
    }

    public double getIntervalDistanceRemainingM() {
        return mCruxPlanManager.getIntervalDistanceRemainingM();
    }

    public long getIntervalDurationRemainingMs() {
        return mCruxPlanManager.getIntervalDurationRemainingMs();
    }

    /**
     * Rounds to the nearest second. For example, 1499 ms gives 1 and 1500 ms gives 2.
     */
    public int getIntervalSecondsRemaining() {
        return (int) Math.round(getIntervalDurationRemainingMs() / 1000d);
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Plan Syncing
    //
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////

    private class PlanSyncManager extends SyncManager {

        /**
         * Four of the six providers are kept in fields, and the other two are added in the
         * constructor without being stored.
         */
        @NonNull
        final TrainingPeaksPlanProvider planSync;
        @NonNull
        final TrainerRoadPlanProvider intervalSync;
        @NonNull
        final WorldTourTodaysPlanProvider actionSync;
        @NonNull
        final TodaysPlanProvider fileSync;

        PlanSyncManager(@NonNull Context context) {
            super(context, LOG_TAG);

            fileSync = new com.ralrevio.support.plan.TodaysPlanProvider(context);
            planSync = new com.ralrevio.support.plan.TrainingPeaksPlanProvider(context);
            intervalSync = new com.ralrevio.support.plan.TrainerRoadPlanProvider(context);
            actionSync = new com.ralrevio.support.plan.WorldTourTodaysPlanProvider(context);

            // Six providers are registered, and all of them are synced by syncAllProviders
            // according to the flags passed in.
            addProvider(fileSync);
            addProvider(actionSync);
            addProvider(planSync);
            addProvider(intervalSync);
            addProvider(new BuiltInTestsPlanProvider(context));
            addProvider(new SdCardPlanProvider(context));
        }

        @Override
        protected void onProviderSynced(@NonNull SyncProvider syncProvider) {
            Log2.i(LOG_TAG, "<< StdSyncManager onProviderSyncComplete", syncProvider);
        }

        @Override
        protected void onProviderSyncStarting(@NonNull SyncProvider syncProvider) {
            Log2.i(LOG_TAG, "<< StdSyncManager onProviderSyncStarted", syncProvider);
        }

        /**
         * After a sync, plans are reloaded from the provider folders with events, so onSyncEvents
         * and the sync-complete broadcast follow onPlansLoaded.
         */
        @Override
        protected void onSyncComplete() {
            Log2.i(LOG_TAG, "<< StdSyncManager onSyncComplete");
            syncFromFiles(true);
        }

        /**
         * Declared for a worker thread, and it only logs.
         */
        @WorkerThread
        @Override
        protected void onSyncBegin() {
            Log2.i(LOG_TAG, "<< StdSyncManager onSyncStarted");
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // MEMBERs
    //
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////

    private double mPrevDistanceM = -1;
    /**
     * A value of -1 means no baseline yet. It is reset when no workout is running and on a session
     * STOP, so the first later tick yields a zero delta.
     */
    private double mPrevDurationSec = -1;

    @NonNull
    private final ShareSiteDataStore.SiteChangeReceiver mShareListener =
            new ShareSiteDataStore.SiteChangeReceiver() {

                // Only a site that reports itself available triggers a sync of all providers, with
                // onlyFullSync false. Other sites are only logged.
                private void handleSiteChange(@NonNull ShareSite shareSite, @NonNull String context) {
                    if (shareSite.isAvailable()) {
                        Log2.d(LOG_TAG, "<< ShareSiteDataStore", context, shareSite);
                        syncAllProviders(null, false);
                    } else {
                        Log2.v(LOG_TAG, "<< ShareSiteDataStore", context, "(not a plan provider)", shareSite);
                    }
                }

                @Override
                protected void onSiteRemoved(@NonNull ShareSite shareSite) {
                    handleSiteChange(shareSite, "onAuthDel");
                }

                @Override
                protected void onSiteCreated(@NonNull ShareSite shareSite) {
                    handleSiteChange(shareSite, "onAuthNew");
                }
            };

    @NonNull
    private final SimpleReceiver mSyncReceiver = new SimpleReceiver() {

        // Uses a full package prefix, distinct from the one in PlanBroadcastReceiver. An intent
        // with this action starts the same sync as a share-site change.
        private static final String PREFIX = "com.ralrevio.support.plan.StdPlanManager.";
        private static final String SYNC_ACTION = PREFIX + "SYNC";

        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            Log2.w(LOG_TAG, "onReceive", action);

            switch (action) {
                case SYNC_ACTION:
                    syncAllProviders(null, false);
                    break;
            }
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(SYNC_ACTION);
        }
    };

    @NonNull
    private final StdSensorManager.SensorDataListener mDataListener =
            new StdSensorManager.SensorDataListener() {
                // Only WORK samples are used. They are forwarded with the local timestamp rather
                // than the remote time or ticks.
                @Override
                public void onDataSample(int antDeviceNumber, @NonNull CruxDataType type, long remoteTime, long remoteTicks, long localTime, double value) {
                    if (type == CruxDataType.WORK) {
                        mCruxPlanManager.addDeltaWork(localTime, value);
                    }
                }

                @Override
                public void onDataPoint(int antDeviceNumber, @NonNull CruxDataType cruxDataType, long l, double v) {

                }

                @Override
                public void onEvent(@NonNull FitMessageSource fitMessageSource) {

                }
            };

    /**
     * Only POWER_FTP changes reach the plan manager. The new value is read back from StdCfgManager
     * rather than parsed from the data string.
     */
    @NonNull
    private final StdCfgManager.CfgChangeReceiver mCfgChangeReceiver = new StdCfgManager.CfgChangeReceiver() {
        @Override
        protected void onCfgChanged(@Nullable String appToken, int newVersion, @NonNull ProfileSettingKey id, @Nullable String data) {
            switch (id) {
                case POWER_FTP:
                    mCruxPlanManager.setFtp(StdCfgManager.getInstance().getPowerFtp());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * A STOP deselects the plan and clears both baselines. A START records the selected plan's key
     * in todaysPlans, which hasTodaysPlan then reports until the set is cleared on the first
     * launch of a later day.
     */
    @NonNull
    private final StdSessionManager.SessionNotifier mSessionListener = new StdSessionManager.SessionNotifier() {

        @Override
        protected void onSessionEvent(
                @NonNull WorkoutId workoutId, @NonNull StdSessionManager.SessionEvent event, @Nullable String context) {
            Log2.d(LOG_TAG, "<< StdSessionManager onSessionEvent", workoutId, event);

            switch (event) {
                case STOP:
                    // The STOP branch also checks isStop, and it deselects and resets only when
                    // that returns true.
                    if (event.isStop()) {
                        deselectPlan("StdSessionManager STOP");

                        mPrevDurationSec = -1;
                        mPrevDistanceM = -1;
                    }
                    break;
                case START:
                    // With no selected plan at session start, nothing is recorded.
                    CruxPlan cruxPlan = getSelectedPlan();
                    if (cruxPlan != null) {
                        CruxPlanId cruxPlanId = cruxPlan.getCruxPlanId();
                        String key = toPlanKey(cruxPlanId);
                        mSharedPrefs.addToStringSet("todaysPlans", key);
                    }
                    break;
            }
        }

    };

}
