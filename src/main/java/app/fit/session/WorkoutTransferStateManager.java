package app.fit.session;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.SparseArray;

import androidx.annotation.AnyThread;
import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.log.LogFormat;
import app.util.SharedPrefs;
import broadcast.BroadcastSender;
import app.config2.FileManager;
import app.sensor.std.StdSensorManager;

import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Manages the state of workout transfers from the ELEMNT and to the cloud.
 * <p>
 * WorkoutTransferStateManager keeps track of workouts in terms of their transfer status
 * (INCOMPLETE/COMPLETE/FAILED) per provider type, and of the registered transfer providers.
 */
public class WorkoutTransferStateManager extends StdManager {

    @NonNull private final static String TAG = "StdWorkoutTransferStateManager";

    @SuppressLint("StaticFieldLeak")
    @Nullable private static WorkoutTransferStateManager sInstance;

    /**
     * Get the WorkoutTransferStateManager singleton.
     */
    @NonNull
    public synchronized static WorkoutTransferStateManager getInstance() {
        if (sInstance == null) {
            sInstance = StdApp.getManager(WorkoutTransferStateManager.class);
        }
        return sInstance;
    }

    /**
     * Init the singleton, creating a default instance if none is registered.
     */
    public synchronized static void init(@NonNull Context context) {
        // Prefers an instance already registered with StdApp, and creates a default one only if
        // none exists. Later getInstance calls return it.
        if (sInstance == null) {
            sInstance = StdApp.getManagerOrNull(WorkoutTransferStateManager.class);

            if (sInstance == null) {
                sInstance = new WorkoutTransferStateManager(context);
            }
        }
    }

    /**
     * State of a transfer.
     */
    public enum TransferState {
        /**
         * These codes are what SharedPrefs stores, so renumbering one makes stored states read
         * back as a different state. Broadcasts carry the enum itself as a Serializable, not the
         * code.
         */
        INCOMPLETE(0), COMPLETE(1), FAILED(2);

        @NonNull public final static TransferState[] VALUES = TransferState.values();

        @NonNull
        private static SparseArray<TransferState> BY_CODE = new SparseArray<>();

        static {
            TransferState[] els = VALUES;
            for (TransferState el : els) {
                // A duplicate code makes class initialization fail, rather than letting one state
                // silently shadow another in BY_CODE.
                if (BY_CODE.indexOfKey(el.code) >= 0) {
                    throw new AssertionError("Non unique code " + el.code);
                }
                BY_CODE.put(el.code, el);
            }
        }

        @Nullable
        public static TransferState fromCode(int code) {
            // Returns null for any code without a state, including -1.
            return BY_CODE.get(code);
        }

        private final int code;

        private TransferState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public boolean isComplete() {
            return this == COMPLETE;
        }

        public boolean isIncomplete() {
            return this == INCOMPLETE;
        }

        public boolean isFailed() {
            return this == FAILED;
        }
    }

    /**
     * Summary of a workout's transfer states for display.
     */
    public static class UiSummaryState {

        /**
         * The fields are package-private and not final, so code in this package can change a
         * summary after it is built.
         */
        @Nullable TransferState state;
        boolean showSummary;
        boolean addToSummary;
        boolean isCloudDirty;
        boolean isElemntFailed;

        public UiSummaryState(@Nullable TransferState state, boolean showSummary,
                boolean addToSummary, boolean isCloudDirty, boolean isElemntFailed) {
            this.state = state;
            this.showSummary = showSummary;
            this.addToSummary = addToSummary;
            this.isCloudDirty = isCloudDirty;
            this.isElemntFailed = isElemntFailed;
        }

        /**
         * @return The resolved state, or null if no state is set.
         */
        @Nullable
        public TransferState getState() {
            return state;
        }

        /**
         * @return True if the cloud transfer failed while the workout is available locally or
         * was transferred from the device.
         */
        public boolean isCloudDirty() {
            return isCloudDirty;
        }

        /**
         * @return True if the transfer from the ELEMNT failed.
         */
        public boolean isElemntFailed() {
            return isElemntFailed;
        }

        public boolean isAddToSummary() {
            return addToSummary;
        }

        public boolean isShowSummary() {
            return showSummary;
        }

        @NonNull
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            sb.append("UISummaryState transferStateResolved ");
            sb.append(state);
            sb.append(" showSummary=");
            sb.append(showSummary);
            sb.append(" addToSummary=");
            sb.append(addToSummary);
            sb.append(" isCloudDirty=");
            sb.append(isCloudDirty);
            sb.append(" isElemntFailed=");
            sb.append(isElemntFailed);
            sb.append("]");
            return sb.toString();
        }
    }

    private static class ProviderRegistry {

        @NonNull final Set<TransferProvider> providers = new HashSet<>();
        @NonNull final Set<TransferProvider> activeProviders = new HashSet<>();
    }

    //
    // Fields
    //

    @NonNull private final ProviderRegistry providers = new ProviderRegistry();
    @NonNull private final SharedPrefs store;

    //
    // StdManager
    //

    public WorkoutTransferStateManager(@NonNull Context context) {
        super(context);

        // The prefs file is named after TAG, so renaming TAG loses every stored state.
        store = new SharedPrefs(context, TAG);
    }

    @Override
    @CallSuper
    protected void onStart3() {
    }

    @Override
    @CallSuper
    protected void onStop() {
        // Both registries are emptied on stop, so providers must register again after a restart.
        synchronized (providers) {
            providers.providers.clear();
            providers.activeProviders.clear();
        }
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    //
    // Public API
    //

    /**
     * The manager uses an object implementing TransferProvider to perform transfers.
     */
    public interface TransferProvider {

        /**
         * @return The provider type, see {@link ProviderType}.
         */
        int getProviderType();

        /**
         * @return The progress percentage of this provider for this workoutId.
         */
        int getProgressPercent(@NonNull WorkoutId workoutId);

        /**
         * @return True if this provider is currently transferring.
         */
        boolean isTransferActive(boolean hasOptionalTransfersRemaining);

        /**
         * @return True if the transfer was started.
         */
        boolean startTransfer();

        /**
         * Retry the transfer(s) (if any) of this workout.
         */
        void retryTransfer(@NonNull WorkoutId workoutId);

        @Override
        @NonNull
        String toString();
    }

    /**
     * Types of transfer providers.
     */
    public static class ProviderType {

        @Retention(RetentionPolicy.SOURCE)
        public @interface ProviderTypeDef {
        }

        public static final int TYPE_ELEMNT = 0;
        public static final int TYPE_TICKR = 1;
        public static final int TYPE_CLOUD = 2;
        public static final int TYPE_LOCAL = 3;

        @NonNull
        public static String typeName(@ProviderTypeDef int type) {
            switch (type) {
                case TYPE_ELEMNT:
                    return "ELEMNT";
                case TYPE_TICKR:
                    return "TICKRX";
                case TYPE_CLOUD:
                    return "CLOUD";
                case TYPE_LOCAL:
                    return "LOCAL";
                default:
                    // An unknown type is logged and still returns a printable name, so logging
                    // never throws.
                    Log2.unexpectedValue(type);
                    return "UNKNOWN_" + type;
            }
        }
    }

    /**
     * Remove all transfer states from the state manager.
     */
    public void clearTransferStates() {
        Log2.i(TAG, "clearTransferStates");

        // Wipes the states of every workout at once. No state-change broadcast is sent.
        store.clear2();
    }

    /**
     * Deregister an active provider previously registered with registerActiveProvider().
     */
    public void deregisterActiveProvider(@NonNull TransferProvider provider) {
        String s = ProviderType.typeName(provider.getProviderType()) + " " + provider;
        Log2.d(TAG, "deregisterActiveProvider", s);

        synchronized (providers) {
            if (providers.activeProviders.size() == 0) {
                Log2.v(TAG, "deregisterActiveProvider already zero", provider.toString());
                return;
            } else {
                // Because every active provider has the same type, this returns as soon as the
                // caller's type differs from the registered one.
                for (TransferProvider active : providers.activeProviders) {
                    if (provider.getProviderType() != active.getProviderType()) {
                        Log2.v(TAG, "deregisterActiveProvider of different types", s);
                        return;
                    }
                }
            }
            Log2.v(TAG, "deregisterActiveProvider", s);
            // Removing a provider that is not in the set still refreshes sensors and broadcasts,
            // provided the types match. Both calls run while the registry lock is held.
            providers.activeProviders.remove(provider);
            StdSensorManager.getInstance().refreshActiveSensors();

            TransferStateReceiver.sendActiveProviderDeregistered(getAppContext());
        }
    }

    /**
     * @return The type of the registered active provider OR null if there is none.
     */
    @Nullable
    public Integer getRegisteredActiveProvider() {
        Log2.i(TAG, "getRegisteredActiveProvider");

        synchronized (providers) {
            // Every active provider has the same type, so the first element the iterator yields is
            // enough. Null means no active provider is registered.
            if (providers.activeProviders.size() > 0) {
                Iterator<TransferProvider> iterator = providers.activeProviders.iterator();
                if (iterator.hasNext()) {
                    return iterator.next().getProviderType();
                }
            }
            return null;
        }
    }

    /**
     * @return The highest progress reported by any registered provider, or -1 if none.
     */
    public int getMaxProgressPercent(@NonNull WorkoutId workoutId) {
        synchronized (providers) {
            // Returns -1 when no provider is registered. The receiver drops progress broadcasts
            // carrying -1, so this value must not be forwarded as progress. Providers are called
            // while the lock is held.
            int maxProgressPercent = -1;
            for (TransferProvider provider : providers.providers) {
                int providerProgress = provider.getProgressPercent(workoutId);
                maxProgressPercent = Math.max(maxProgressPercent, providerProgress);
            }

            return maxProgressPercent;
        }
    }

    /**
     * Get the TransferState of the given provider type for the specified workout (or NULL if
     * no state is set).
     */
    @Nullable
    public TransferState getTransferState(@NonNull WorkoutId workoutId,
            @ProviderType.ProviderTypeDef int type) {
        // -1 is never a code, so fromCode returns null for a key that was never written. Null
        // means "no state set", not a failure. This builds the same key as buildStateKey.
        int code = store.getInt(buildKey(workoutId.getAppToken(), workoutId.getWorkoutNum(), type), -1);
        return TransferState.fromCode(code);
    }

    /**
     * Returns the ELEMNT state, if set, else the TICKR state.
     */
    @Nullable
    public TransferState getAnyTransferState(@NonNull WorkoutId workoutId) {
        // ELEMNT takes precedence even when not COMPLETE. An INCOMPLETE ELEMNT state hides a
        // COMPLETE TICKR state.
        TransferState transferState = getElemntTransferState(workoutId);
        if (transferState != null) {
            return transferState; // has ELEMNT transfer state
        }

        transferState = getTickrTransferState(workoutId);
        if (transferState != null) {
            return transferState; // has TICKR transfer state
        }

        return null; // has no transfer state at all
    }

    /**
     * Get the TransferState for the CLOUD transfer for the specified workout (or NULL
     * if no state is set).
     */
    @Nullable
    public TransferState getCloudTransferState(@NonNull WorkoutId workoutId) {
        return getTransferState(workoutId, ProviderType.TYPE_CLOUD);
    }

    /**
     * Get the TransferState for the ELEMNT transfer for the specified workout (or NULL
     * if no state is set).
     */
    @Nullable
    public TransferState getElemntTransferState(@NonNull WorkoutId workoutId) {
        return getTransferState(workoutId, ProviderType.TYPE_ELEMNT);
    }

    /**
     * Get the TransferState for the LOCAL transfer for the specified workout (or NULL
     * if no state is set).
     */
    @Nullable
    public TransferState getLocalTransferState(@NonNull WorkoutId workoutId) {
        return getTransferState(workoutId, ProviderType.TYPE_LOCAL);
    }

    /**
     * Get the TransferState for the TICKR transfer for the specified workout (or NULL
     * if no state is set).
     */
    @Nullable
    public TransferState getTickrTransferState(@NonNull WorkoutId workoutId) {
        return getTransferState(workoutId, ProviderType.TYPE_TICKR);
    }

    /**
     * Get the UiSummaryState for specified workout.
     * <p>
     * A set local state wins; otherwise a COMPLETE ELEMNT/TICKR state; a COMPLETE cloud state
     * always wins over both. Without either, the ELEMNT/TICKR state or else the cloud state is
     * used.
     */
    @NonNull
    public UiSummaryState getTransferSummary(@NonNull WorkoutId workoutId) {
        TransferState localState = getLocalTransferState(workoutId);
        TransferState elemntState = getElemntTransferState(workoutId);
        TransferState tickrState = getTickrTransferState(workoutId);
        TransferState transferStateResolved = elemntState != null ? elemntState : tickrState;
        TransferState cloudState = getCloudTransferState(workoutId);
        boolean isElemntFailed = elemntState == TransferState.FAILED;
        boolean isCloudDirty = isFailedResult(localState, transferStateResolved, cloudState);

        UiSummaryState state = null;

        // Any local state wins here, including INCOMPLETE or FAILED. Only a COMPLETE local state
        // sets showSummary and addToSummary.
        if (localState != null) {
            state = new UiSummaryState(localState, localState.isComplete(), localState.isComplete(),
                    isCloudDirty, isElemntFailed);
        }

        // No local state: use a COMPLETE device state
        if (state == null && transferStateResolved != null && transferStateResolved.isComplete()) {
            state = new UiSummaryState(transferStateResolved, true,
                    true, isCloudDirty, isElemntFailed);
        }
        // A COMPLETE cloud state overrides the above
        if (cloudState != null && cloudState.isComplete()) {
            state = new UiSummaryState(cloudState, true,
                    true, isCloudDirty, isElemntFailed);
        }
        // Nothing complete: fall back to the device state, else the cloud state
        if (state == null) {
            if (transferStateResolved != null) {
                state = new UiSummaryState(transferStateResolved, true, false,
                        isCloudDirty, isElemntFailed);
            } else {
                state = new UiSummaryState(cloudState, false, false,
                        isCloudDirty, isElemntFailed);
            }
        }

        return state;
    }

    /**
     * @return True if the workout has no local state, no COMPLETE cloud state, and its
     * ELEMNT/TICKR state is neither COMPLETE nor FAILED.
     */
    public boolean needsTransfer(@NonNull WorkoutId workoutId) {
        // A local state of any value, even INCOMPLETE or FAILED, means no transfer is needed.
        if (getLocalTransferState(workoutId) != null) {
            return false; // has local transfer state
        }

        if (getCloudTransferState(workoutId) == TransferState.COMPLETE) {
            return false; // has cloud COMPLETED transfer state
        }

        TransferState transferState = getAnyTransferState(workoutId);
        // A FAILED state does not ask for a transfer; only a missing or INCOMPLETE state does.
        if (transferState == TransferState.FAILED || transferState == TransferState.COMPLETE) {
            return false;
        } else {
            return true; // has NO state set or INCOMPLETE only
        }
    }

    /**
     * Returns true if the local, ELEMNT/TICKR or cloud transfer is COMPLETE.
     */
    public boolean isTransferComplete(@NonNull WorkoutId workoutId) {
        boolean b = false;
        // Checked in the order local, then ELEMNT/TICKR, then cloud. Any one COMPLETE is enough.
        if (getLocalTransferState(workoutId) == TransferState.COMPLETE) {
            b = true; // has local COMPLETED transfer state
        } else {
            if (getAnyTransferState(workoutId) == TransferState.COMPLETE) {
                b = true; // has Any COMPLETED transfer state
            } else {
                if (getCloudTransferState(workoutId) == TransferState.COMPLETE) {
                    b = true; // has cloud COMPLETED transfer state
                }
            }
        }
        return b;
    }

    public boolean isTransferFailed(@NonNull WorkoutId workoutId) {
        TransferState localState = getLocalTransferState(workoutId);
        // getAnyTransferState gives the same ELEMNT-else-TICKR state that getTransferSummary
        // passes in, so both report the same failure.
        TransferState elemntState = getAnyTransferState(workoutId);
        TransferState cloudState = getCloudTransferState(workoutId);
        return isFailedResult(localState, elemntState, cloudState);
    }

    private boolean isFailedResult(@Nullable TransferState localState,
            @Nullable TransferState elemntState, @Nullable TransferState cloudState) {
        boolean isFailedResult = false;

        // Cloud FAILED counts only when the workout exists elsewhere: a local state of any value,
        // or a COMPLETE ELEMNT/TICKR state. For example, local null, ELEMNT INCOMPLETE and cloud
        // FAILED gives false.
        if (cloudState != null && (localState != null || elemntState == TransferState.COMPLETE)
                && cloudState == TransferState.FAILED) {
            isFailedResult = true;
        }

        return isFailedResult;
    }

    /**
     * @return True if the local or ELEMNT/TICKR transfer is COMPLETE, or any cloud state is set.
     */
    public boolean isTransferStarted(@NonNull WorkoutId workoutId) {
        boolean b = false;
        if (getLocalTransferState(workoutId) == TransferState.COMPLETE) {
            b = true; // local transfer state is COMPLETE
        } else {
            if (getAnyTransferState(workoutId) == TransferState.COMPLETE) {
                b = true; // ELEMNT/TICKR transfer state is COMPLETE
            } else if (getCloudTransferState(workoutId) != null) {
                b = true; // or has any cloud transfer state
            }
        }

        return b;
    }

    /**
     * @return True if *any* registered provider reports an active transfer.
     */
    public boolean isAnyProviderActive(boolean hasOptionalTransfersRemaining) {
        synchronized (providers) {
            for (TransferProvider provider : providers.providers) {
                // Stops at the first active provider, so later providers are not asked.
                if (provider.isTransferActive(hasOptionalTransfersRemaining)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Register an *active* provider to start a transfer. Fails if an active provider of
     * another type is registered.
     */
    public boolean registerActiveProvider(@NonNull TransferProvider provider) {
        String s = ProviderType.typeName(provider.getProviderType()) + " " + provider;
        Log2.i(TAG, "registerActiveProvider", s);

        synchronized (providers) {
            int type = provider.getProviderType();
            // Invariant: all active providers share one provider type. Another provider of the
            // same type is accepted. Re-adding the same instance leaves the set unchanged but
            // still broadcasts.
            if (providers.activeProviders.size() > 0) {
                for (TransferProvider active : providers.activeProviders) {
                    if (type != active.getProviderType()) {
                        Log2.v(TAG, "registerActiveProvider", s, "FAILED, already busy with", active);
                        // Rejected without touching the set or broadcasting.
                        return false;
                    }
                }
            }

            Log2.v(TAG, "registerActiveProvider", ProviderType.typeName(type));

            providers.activeProviders.add(provider);

            TransferStateReceiver.sendActiveProviderRegistered(getAppContext());
            return true;
        }
    }

    /**
     * Register a provider.
     */
    public void registerProvider(@NonNull TransferProvider provider) {
        Log2.i(TAG, "registerProvider", provider);

        synchronized (providers) {
            providers.providers.add(provider);
        }
    }

    /**
     * Retry the transfer of the workout. If it has an ELEMNT transfer state, its file is deleted,
     * its period committed and the ELEMNT state reset to INCOMPLETE. Then every provider is asked
     * to retry.
     */
    public void retryTransfer(@NonNull WorkoutId workoutId) {
        Log2.i(TAG, "retryTransfer", workoutId);

        // Order matters here. The file is deleted and the period committed first, then the ELEMNT
        // state is reset to INCOMPLETE. Only after that are providers asked to retry, so they see
        // INCOMPLETE rather than COMPLETE or FAILED. Without an ELEMNT state, this step is skipped
        // and providers are still asked.
        if (hasElemntTransferState(workoutId)) {
            File fitDir = FileManager.getInstance().getFitDir();
            // A null FIT dir only skips the file deletion; the period commit and state reset still
            // happen.
            if (fitDir != null) {
                FitFile project = FitFile.queryFirstByKey(fitDir, workoutId);
                if (project != null) {
                    File fitFile = project.getFile();
                    boolean deleted = fitFile.delete();
                    Log2.infoOrError(TAG, deleted, "retryTransfer delete", fitFile,
                            LogFormat.okOrFailed(deleted));
                }
            }

            StdPeriodDao period = StdPeriodDao.queryWorkoutOf(workoutId);
            if (period != null) {
                period.commitNow(getLogTag());
            }

            // Goes through setTransferState, so a state-change broadcast is sent if the stored
            // ELEMNT state was not already INCOMPLETE.
            getInstance().setTransferState(workoutId,
                    TransferState.INCOMPLETE, ProviderType.TYPE_ELEMNT);
        }

        synchronized (providers) {
            for (TransferProvider provider : providers.providers) {
                provider.retryTransfer(workoutId);
            }
        }
    }

    /**
     * Broadcast that part of a transfer has completed.
     */
    public void broadcastPartComplete(@NonNull WorkoutId workoutId, boolean success,
            @NonNull String intentTag, @ProviderType.ProviderTypeDef int type) {
        TransferStateReceiver.sendTransferPartComplete(getAppContext(), workoutId, success, intentTag,
                type);
    }

    /**
     * Notify listeners of the progress percentage.
     */
    public void broadcastProgress(@NonNull WorkoutId workoutId, int progressPercent,
            @ProviderType.ProviderTypeDef int type) {
        TransferStateReceiver.sendTransferProgress(getAppContext(), workoutId, progressPercent, type);
    }

    /**
     * Set the TransferState of the given provider type for the specified workout.
     */
    @AnyThread
    public void setTransferState(@NonNull WorkoutId workoutId, @NonNull TransferState transferState,
            @ProviderType.ProviderTypeDef int type) {
        Log2.i(TAG, "setTransferState", workoutId, transferState, ProviderType.typeName(type));

        int state = transferState.getCode();
        // Only store and broadcast when the state has changed.
        if (store.getInt(buildStateKey(workoutId, type), -1) != state) {
            // The broadcast is sent only when putInt2 reports success, so a failed write changes
            // nothing and notifies no one.
            if (store.putInt2(buildStateKey(workoutId, type), state)) {
                TransferStateReceiver.sendTransferStateChanged(getAppContext(), workoutId, transferState,
                        type);
            }
        } else {
            Log2.i(TAG, "setTransferState already set");
        }
    }

    @AnyThread
    public void setTransferStateByKey(@NonNull String workoutDir, int workoutIdNumber,
            @NonNull TransferState transferState, @ProviderType.ProviderTypeDef int type) {
        setTransferState(new WorkoutId(workoutDir, workoutIdNumber), transferState, type);
    }

    /**
     * Go through and start all providers.
     *
     * @return True if any provider started a transfer.
     */
    public boolean startTransfer() {
        Log2.i(TAG, "startTransfer");

        boolean result = false;
        synchronized (providers) {
            for (TransferProvider provider : providers.providers) {
                // |= rather than || so that every provider's startTransfer runs even after one has
                // returned true.
                result |= provider.startTransfer();
            }
        }
        return result;
    }

    /**
     * Unregister a provider.
     */
    public void unregisterProvider(@NonNull TransferProvider provider) {
        Log2.i(TAG, "unregisterProvider", provider);

        synchronized (providers) {
            providers.providers.remove(provider);
        }
    }

    //
    // Internals
    //

    @NonNull
    private static String buildStateKey(@NonNull WorkoutId workoutId,
            @ProviderType.ProviderTypeDef int type) {
        return buildKey(workoutId.getAppToken(), workoutId.getWorkoutNum(), type);
    }

    /**
     * Persisted key format. An ELEMNT state has no type suffix, and other types append it. For dir
     * "d" and id 7, ELEMNT is "d-7" and CLOUD is "d-7-2". Changing this format orphans every state
     * already stored.
     */
    @NonNull
    private static String buildKey(@NonNull String workoutDir, int workoutIdNumber,
            @ProviderType.ProviderTypeDef int type) {
        if (type == ProviderType.TYPE_ELEMNT) {
            return workoutDir + "-" + workoutIdNumber;
        } else {
            return workoutDir + "-" + workoutIdNumber + "-" + type;
        }
    }

    public boolean hasElemntTransferState(@NonNull WorkoutId workoutId) {
        return getTransferState(workoutId, ProviderType.TYPE_ELEMNT) != null;
    }

    //
    // Receiver
    //

    public static class TransferStateReceiver extends BroadcastSender {

        /**
         * The action names also come from the TAG string. Senders and receivers must agree on
         * these, so renaming breaks delivery to any existing receiver.
         */
        private static final String ACTION_PREFIX =
                "StdWorkoutTransferStateManager.";

        private static final String ACTION_TRANSFER_STATE_CHANGED =
                ACTION_PREFIX + "TRANSFER_STATE_CHANGED";

        private static final String ACTION_TRANSFER_PROGRESS_CHANGED =
                ACTION_PREFIX + "TRANSFER_PROGRESS_CHANGED";

        private static final String ACTION_TRANSFER_PART_COMPLETE =
                ACTION_PREFIX + "TRANSFER_PART_COMPLETE";

        private static final String ACTION_ACTIVE_PROVIDER_REGISTERED =
                ACTION_PREFIX + "ACTIVE_PROVIDER_REGISTERED";

        private static final String ACTION_ACTIVE_PROVIDER_DEREGISTERED =
                ACTION_PREFIX + "ACTIVE_PROVIDER_DEREGISTERED";

        @AnyThread
        private static void sendTransferStateChanged(@NonNull Context context,
                @NonNull WorkoutId workoutId,
                @NonNull TransferState state, @ProviderType.ProviderTypeDef int type) {
            Intent intent = new Intent(ACTION_TRANSFER_STATE_CHANGED);
            workoutId.putInIntent(intent, "stdWorkoutId");
            intent.putExtra("state", state);
            intent.putExtra("transferProviderType", type);

            BroadcastSender.sendIntent(context, intent);
        }

        @AnyThread
        private static void sendTransferProgress(@NonNull Context context,
                @NonNull WorkoutId workoutId, int progressPercent,
                @ProviderType.ProviderTypeDef int type) {

            Intent intent = new Intent(ACTION_TRANSFER_PROGRESS_CHANGED);
            workoutId.putInIntent(intent, "stdWorkoutId");
            intent.putExtra("progressPercent", progressPercent);
            intent.putExtra("transferProviderType", type);

            BroadcastSender.sendIntent(context, intent);
        }

        @AnyThread
        private static void sendTransferPartComplete(@NonNull Context context,
                @NonNull WorkoutId workoutId, boolean success, @NonNull String intentTag,
                @ProviderType.ProviderTypeDef int type) {
            Intent intent = new Intent(ACTION_TRANSFER_PART_COMPLETE);
            workoutId.putInIntent(intent, "stdWorkoutId");
            intent.putExtra("intentTag", intentTag);
            intent.putExtra("transferProviderType", type);
            // The caller's success flag travels under "isComplete".
            intent.putExtra("isComplete", success);

            BroadcastSender.sendIntent(context, intent);
        }

        @AnyThread
        private static void sendActiveProviderRegistered(@NonNull Context context) {
            BroadcastSender.sendIntent(context, new Intent(ACTION_ACTIVE_PROVIDER_REGISTERED));
        }

        @AnyThread
        private static void sendActiveProviderDeregistered(@NonNull Context context) {
            BroadcastSender.sendIntent(context, new Intent(ACTION_ACTIVE_PROVIDER_DEREGISTERED));
        }

        @Override
        protected final void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_TRANSFER_STATE_CHANGED);
            filter.addAction(ACTION_TRANSFER_PROGRESS_CHANGED);
            filter.addAction(ACTION_TRANSFER_PART_COMPLETE);
            filter.addAction(ACTION_ACTIVE_PROVIDER_REGISTERED);
            filter.addAction(ACTION_ACTIVE_PROVIDER_DEREGISTERED);
        }

        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            // Actions not listed in configureFilter fall through with no handler.
            switch (action) {
                case ACTION_TRANSFER_STATE_CHANGED: {
                    WorkoutId workoutId = WorkoutId.fromIntent(intent, "stdWorkoutId");
                    @ProviderType.ProviderTypeDef int type = intent.getIntExtra("transferProviderType", -1);
                    TransferState transferState = (TransferState) intent.getSerializableExtra(
                            "state");

                    // -1 is the missing-extra sentinel and never a valid provider type. An intent
                    // with bad arguments is logged and dropped, not delivered.
                    if (workoutId == null || transferState == null || type == -1) {
                        Log2.e(TAG, "onReceive bad args", action);
                    } else {
                        onTransferStateChanged(workoutId, transferState, type);
                    }
                    break;
                }

                case ACTION_TRANSFER_PROGRESS_CHANGED: {
                    WorkoutId workoutId = WorkoutId.fromIntent(intent, "stdWorkoutId");
                    int pct = intent.getIntExtra("progressPercent", -1);
                    @ProviderType.ProviderTypeDef int type = intent.getIntExtra("transferProviderType", -1);

                    // A progress of -1 is treated as missing, so -1 cannot be delivered as a real
                    // value.
                    if (workoutId == null || pct == -1 || type == -1) {
                        Log2.e(TAG, "onReceive bad args", action);
                    } else {
                        onTransferProgress(workoutId, pct, type);
                    }
                    break;
                }

                case ACTION_TRANSFER_PART_COMPLETE: {
                    WorkoutId workoutId = WorkoutId.fromIntent(intent, "stdWorkoutId");
                    String intentTag = intent.getStringExtra("intentTag");
                    @ProviderType.ProviderTypeDef int type = intent.getIntExtra("transferProviderType", -1);
                    // A missing flag reads as false, which cannot be told apart from a reported
                    // failure.
                    boolean isComplete = intent.getBooleanExtra("isComplete", false);

                    if (workoutId == null || intentTag == null || type == -1) {
                        Log2.e(TAG, "onReceive bad args", action);
                    } else {
                        onTransferPartComplete(workoutId, isComplete, intentTag, type);
                    }
                    break;
                }

                case ACTION_ACTIVE_PROVIDER_REGISTERED: {
                    onActiveProviderRegistered();
                    break;
                }

                case ACTION_ACTIVE_PROVIDER_DEREGISTERED: {
                    onActiveProviderDeregistered();
                    break;
                }
            }
        }

        /**
         * The handlers do nothing by default; subclasses override only the ones they need.
         */
        @MainThread
        protected void onTransferStateChanged(@NonNull WorkoutId workoutId,
                @NonNull TransferState state, @ProviderType.ProviderTypeDef int type) {
        }

        @MainThread
        protected void onTransferProgress(@NonNull WorkoutId workoutId, int progressPercent,
                @ProviderType.ProviderTypeDef int type) {
        }

        @MainThread
        protected void onTransferPartComplete(@NonNull WorkoutId workoutId, boolean isComplete,
                @NonNull String intentTag, @ProviderType.ProviderTypeDef int type) {
        }

        @MainThread
        protected void onActiveProviderRegistered() {
        }

        @MainThread
        protected void onActiveProviderDeregistered() {
        }
    }
}
