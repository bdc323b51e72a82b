/*
 * Keeps a week summary on the Bolt up to date with the day summaries of the current week. When a
 * day summary in the current week changes, a runnable is posted to a NamedHandler with a delay,
 * replacing any one still pending, so a burst of changes leads to one push. When the delay passes,
 * the runnable enqueues a background task. That task reads the week's day summaries from the DAO,
 * decodes each one into a fresh week summary, encodes it and hands the bytes to BoltConfigManager
 * as a profile field. onStop detaches the listener and drops any pending runnable.
 */
package com.ralrevio.boltcompanion.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux._247.Crux247DaySummary;
import com.ralrevio.crux._247.Crux247Utils;
import com.ralrevio.crux._247.Crux247WeekSummary;
import com.ralrevio.support.managers.StdManager;

import app.env.NamedHandler;
import app.log.Log2;
import app.log.LogFormat;
import app.units.TimeInstant;
import app.bolt.transfer.BoltDeviceApi;
import app.cloud.CloudId;
import app.cloud.DaySummaryDao;
import app.config2.StdCfgManager;

import java.util.List;

/**
 * Listens for changes in {@link DaySummaryDao} and pushes data to Bolt.
 */
public class WeekSummaryPusher extends StdManager {

    @NonNull
    private static final String LOG_TAG = "BC247SummaryPusher";

    @NonNull
    private final DaySummaryDao.DaySummaryReceiver daySummaryListener = new DaySummaryDao.DaySummaryReceiver() {
        @Override
        protected void onChanged(int dayCode, @Nullable String masterCloudId) {
            Log2.verbose(LOG_TAG, "<< Cloud247DaySummaryDao on247DaySummaryChanged", dayCode);

            int dayCodeNow = Crux247Utils.getDayCodeNow();
            int firstDayOfWeek = StdCfgManager.getInstance().getFirstDayOfWeek();
            int daysSinceStartOfWeek = Crux247Utils.getDaysSinceStartOfWeek(dayCodeNow, firstDayOfWeek);
            // Example: dayCodeNow 100 with 3 days since the first day of the week gives
            // dayCodeStartWeek 97. A change for day 98 schedules an update; a change for day 96 is
            // only logged.
            int dayCodeStartWeek = dayCodeNow - daysSinceStartOfWeek;

            if (dayCode >= dayCodeStartWeek) {
                // Only need to update the weekSummary if dayCode within current week
                updateWeekSummarySoon("on247DaySummaryChanged", dayCodeNow, dayCodeStartWeek, getUpdateDelayMs());
            } else {
                // No need to update the weekSummary if dayCode not within current week
                Log2.verbose(LOG_TAG, "on247DaySummaryChanged dayCode not for this week", dayCode);
            }
        }
    };

    /**
     * At most one UpdateWeekSummaryRunnable is queued here at a time, since every post first
     * removes everything queued on this handler.
     */
    @NonNull
    private final NamedHandler syncHandler = new NamedHandler(getLogTag() + "-SyncHandler");

    /**
     * Carries the day codes computed when the change arrived, so the update covers the range seen
     * by the latest change, even though it runs later.
     */
    private class UpdateWeekSummaryRunnable implements Runnable {

        final WeekSummaryPusher pusher;
        final String reason;
        final int dayCodeNow;
        final int dayCodeStartWeek;

        UpdateWeekSummaryRunnable(WeekSummaryPusher pusher, String reason, int dayCodeNow, int dayCodeStartWeek) {
            this.pusher = pusher;
            this.reason = reason;
            this.dayCodeNow = dayCodeNow;
            this.dayCodeStartWeek = dayCodeStartWeek;
        }

        //
        // ENQUEUE BACKGROUND TASK
        //

        @Override
        public void run() {
            Log2.verbose(LOG_TAG, "<< HANDLER run in updateWeekSummarySoon reason=", reason);
            // The handler thread only enqueues. The DAO query and the encoding run in
            // UpdateWeekSummaryTask, on whatever thread enqueueTask runs its tasks on.
            pusher.enqueueTask(new UpdateWeekSummaryTask(this, pusher.getLogTag() + "-updateWeekSummaryNowAsync"));
        }

        class UpdateWeekSummaryTask extends BackgroundTask<Void> {

            final UpdateWeekSummaryRunnable runnable;

            UpdateWeekSummaryTask(UpdateWeekSummaryRunnable runnable, String taskName) {
                super(taskName);
                this.runnable = runnable;
            }

            //
            // BACKGROUND THREAD
            //

            @Nullable
            @Override
            protected Void doInBackground() {
                runnable.pusher.updateWeekSummaryNowSync(runnable.dayCodeNow, runnable.dayCodeStartWeek);
                return null;
            }
        }
    }

    //
    // BACKGROUND THREAD
    //

    @androidx.annotation.WorkerThread
    final void updateWeekSummaryNowSync(int dayCodeNow, int dayCodeStartWeek) {
        // The week summary is rebuilt from all of the week's stored day summaries, not patched
        // with the one that changed, so each push carries the whole week.
        CloudId masterCloudId = CloudId.getCurrent();
        int firstDayOfWeek = StdCfgManager.getInstance().getFirstDayOfWeek();

        Crux247WeekSummary crux247WeekSummary = new Crux247WeekSummary(dayCodeNow, firstDayOfWeek);

        List<DaySummaryDao> daySummaryDaos = DaySummaryDao.queryDayCodeRange(masterCloudId, dayCodeStartWeek, dayCodeNow);

        // A null query result ends the update with nothing sent to the Bolt.
        if (daySummaryDaos == null) {
            Log2.debug(LOG_TAG, "updateWeekSummaryNowSync no day summaries to send for range", dayCodeStartWeek, dayCodeNow);
            return;
        }

        for (DaySummaryDao daySummaryDao : daySummaryDaos) {
            byte[] daySummaryDaoBytes = daySummaryDao.getRawData();

            // A row without raw bytes, or one that fails to decode, is skipped, and the week
            // summary is still sent with the remaining days.
            if (daySummaryDaoBytes == null) {
                Log2.error(LOG_TAG, "updateWeekSummaryNowSync no daySummaryDaoBytes");
                continue;
            }

            Crux247DaySummary crux247DaySummary = Crux247DaySummary.decode(daySummaryDaoBytes);

            if (crux247DaySummary == null) {
                Log2.error(LOG_TAG, "updateWeekSummaryNowSync no crux247DaySummary");
                continue;
            }

            // The result is only logged, so a day that is not taken is simply left out of the
            // push.
            boolean added = crux247WeekSummary.addDaySummary(crux247DaySummary);
            Log2.verboseOrError(LOG_TAG, added, "updateWeekSummaryNowSync", LogFormat.okOrFailed(added), crux247DaySummary);
        }

        Log2.verbose(LOG_TAG, "updateWeekSummaryNowSync completed dayCodeNow=", dayCodeNow);

        byte[] crux247WeekSummaryBytes = crux247WeekSummary.encode();

        // The encoded bytes are stored with the current epoch time in milliseconds as their
        // timestamp.
        BoltConfigManager.getInstance().setCompValue(BoltDeviceApi.ProfileField._247_WEEK_SUMMARY, crux247WeekSummaryBytes, TimeInstant.now().getEpochMillis());
    }

    /**
     * Post a runnable to push the week summary after a period of stillness.
     * <p/>
     * The {@link UpdateWeekSummaryRunnable} will create a {@link UpdateWeekSummaryRunnable.UpdateWeekSummaryTask task}
     * form the background executor to _actually_ update the week summary.
     */
    @androidx.annotation.AnyThread
    private void updateWeekSummarySoon(
            @NonNull String reason,
            int dayCodeNow,
            int dayCodeStartWeek,
            int delayMs) {
        Log2.verbose(LOG_TAG, ">> HANDLER postDelayed in updateWeekSummarySoon reason=", reason);
        // Clearing the queue before posting restarts the delay on each change. Example: changes 3
        // s apart keep pushing it back, so the push runs 10 s after the last change.
        syncHandler.removeCallbacksAndMessages(null);
        syncHandler.postDelayed(new UpdateWeekSummaryRunnable(this, reason, dayCodeNow, dayCodeStartWeek), delayMs);
    }

    //
    // StdManager
    //

    public WeekSummaryPusher(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onStart3() {
        daySummaryListener.attach(getAppContext());
    }

    @Override
    protected void onStop() {
        daySummaryListener.detach();
        // Clearing the handler keeps a queued runnable from running after stop; a task already
        // enqueued is not touched here.
        syncHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Delay in milliseconds between the last change and the push; subclasses can override it.
     */
    protected int getUpdateDelayMs() {
        return 10000; // 10s
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }
}
