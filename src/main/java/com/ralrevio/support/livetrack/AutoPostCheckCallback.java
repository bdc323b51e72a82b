/*
 * Decides, once a workout's period data arrives, whether to auto-post a live-track link for it.
 * Missing data parks the workout in the manager's pending slot for a later retry. A completed
 * transfer clears that slot. A workout number already recorded as sent is skipped. Otherwise it
 * asks the manager for a share URL and passes the period data on to SendAutoPostCallback.
 */
package com.ralrevio.support.livetrack;

import androidx.annotation.Nullable;

import app.log.Log2;
import app.units.TimeInstant;
import app.fit.session.StdPeriodDao;
import app.fit.session.WorkoutId;
import app.fit.session.WorkoutTransferStateManager;

class AutoPostCheckCallback extends StdPeriodDao.PeriodCallback {

    final LiveTrackLinksManager manager;
    final WorkoutId workoutId;

    AutoPostCheckCallback(LiveTrackLinksManager manager, WorkoutId workoutId) {
        this.manager = manager;
        this.workoutId = workoutId;
    }

    @Override
    public void onResult(@Nullable StdPeriodDao stdPeriodDao) {
        // With no period data yet, the workout is parked under the state lock; the manager's time
        // tick later feeds it back into checkSendAutoPosts.
        if (stdPeriodDao == null) {
            Log2.warn("StdLiveTrackLinksManager", "checkSendAutoPosts no stdPeriodDao, check later", workoutId);
            synchronized (manager.state) {
                manager.state.pendingWorkout = workoutId;
            }
            return;
        }

        if (WorkoutTransferStateManager.getInstance().isTransferComplete(workoutId)) {
            synchronized (manager.state) {
                manager.state.pendingWorkout = null;
            }
            return;
        }

        // Check last sent...
        String sentKey = "lastWorkoutNumSent-" + workoutId.getAppToken();
        // The stored number is kept per app token and defaults to -1 when none is saved. For
        // example, a stored 7 with workout number 7 returns below.
        int lastWorkoutNumSent = manager.store.getInt(sentKey, -1);

        if (workoutId.getWorkoutNum() == lastWorkoutNumSent) {
            Log2.verbose("StdLiveTrackLinksManager", "checkSendAutoPosts already sent", workoutId);
            return;
        }

        // The lookup matches only cached links whose expiry equals this instant.
        TimeInstant expiresAt = TimeInstant.now();

        Log2.verbose("StdLiveTrackLinksManager", ">> checkCreateShareUrl in checkSendAutoPosts");
        manager.checkCreateShareUrl(expiresAt, new SendAutoPostCallback(this, stdPeriodDao));
    }
}
