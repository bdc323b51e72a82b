/*
 * Watches workout transfer state between onStart3 and onStop. When a transfer is complete, and
 * auto upload is enabled for the workout's app token, it looks up the workout's stored record.
 * Depending on the workout type and whether any auto-upload sites exist, it then either marks the
 * upload as pending or registers uploads to the auto sites. The record lookup is asynchronous, so
 * registration happens in a later callback rather than inside the transfer event.
 */
package com.ralrevio.boltcompanion.data;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config2.StdCfgManager;
import app.fit.session.StdPeriodDao;
import app.fit.session.WorkoutTransferStateManager;
import app.fit.session.WorkoutId;
import app.log.Log2;
import com.ralrevio.support.share.StdShareSiteUploadManager;
import com.ralrevio.support.ui.workouthistory.WorkoutDetailsFragment;

/**
 * Handles automatic sharing of completed workouts.
 */
public class ShareSiteUploadManager extends StdShareSiteUploadManager {

    @NonNull private static final String LOG_TAG = "BCShareSiteUploadManager";

    public ShareSiteUploadManager(@NonNull Context appContext) {
        super(appContext);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // LIFECYCLE
    //////////////////////////////////////////////////////////////////////////////////////

    @androidx.annotation.CallSuper
    @Override
    protected void onStart3() {
        Log2.info(LOG_TAG, "onStart");
        super.onStart3();
        // Attached after super.onStart3 and detached in onStop, so transfer events are only
        // handled while this manager is started.
        transferListener.attach(getAppContext());
    }

    @androidx.annotation.CallSuper
    @Override
    protected void onStop() {
        Log2.info(LOG_TAG, "onStop");
        super.onStop();
        transferListener.detach();
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // LISTENERS
    //////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    private final WorkoutTransferStateManager.TransferStateReceiver transferListener = new WorkoutTransferStateManager.TransferStateReceiver() {
        @Override
        protected void onTransferStateChanged(@NonNull final WorkoutId workoutId,
                                              @NonNull WorkoutTransferStateManager.TransferState transferState,
                                              int percentDone) {

            // Events whose percentDone is exactly 2 are dropped before the completion check.
            if (percentDone == 2) return;

            if (!transferState.isComplete()) return;

            // The workout's app token is the key for the per-account auto-upload setting.
            String pid = workoutId.getAppToken();
            if (!StdCfgManager.getInstance().isAutoUploadEnabled(pid)) {
                Log2.debug(LOG_TAG, "<< StdWorkoutTransferStateManager onTransferStateChanged", workoutId, "auto upload disabled");
                return;
            }

            StdPeriodDao.observeWorkout(workoutId, new StdPeriodDao.PeriodCallback() {
                @Override
                public void onResult(@Nullable StdPeriodDao result) {
                    // A workout with no stored record is skipped without logging.
                    if (result == null) return;
                    int cruxWorkoutType = result.getCruxWorkoutType();
                    // siteAuth comes from the base class. Type 62 with at least one auto site is
                    // left pending. Type 62 with no auto sites, or for example type 10 with any
                    // sites, goes to registerUploadForAutoSites.
                    if (!siteAuth.getAutoUploadSites().isEmpty() && (cruxWorkoutType == 62 || cruxWorkoutType == 25)) {
                        // Leave the upload pending for these workout types
                        WorkoutDetailsFragment.setAutoUploadPending(getAppContext(), workoutId);
                    } else {
                        Log2.debug(LOG_TAG, "<< StdWorkoutTransferStateManager onTransferStateChanged", workoutId, "register upload");
                        registerUploadForAutoSites(workoutId, false, false);
                    }
                }
            });

        }
    };
}
