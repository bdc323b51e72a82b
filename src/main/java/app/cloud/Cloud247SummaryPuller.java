/*
 * Keeps local 24/7 day summaries in step with the cloud. Every tenth delayed tick it compares the
 * time since the last sync for the current cloud id against an adaptive poll period, and requests
 * a sync once that period has run out. A sync fetches the last seven days of summaries, writes
 * each one into a local day-summary record and hands it to GoogleFitClient247; if the pull returns
 * false, it builds a provisional summary for today instead. The poll period is shared under a lock
 * by the tick, the sync and requestSyncSoon. It starts at one hour, drops to ten seconds on
 * requestSyncSoon, and doubles after each unchanged pull up to one hour.
 */
package app.cloud;

import android.annotation.SuppressLint;
import android.content.Context;

import com.ralrevio.crux._247.Crux247DaySummary;
import com.ralrevio.crux._247.Crux247Utils;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.share.GoogleFitClient247;

import app.log.Log2;
import app.summary.DaySummaryBuilder;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.util2.MathUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

/**
 * Periodically pulls 24/7 daySummary data from the CLOUD.
 */
public class Cloud247SummaryPuller extends CloudSyncManager {
    @NonNull
    private static final String logTag = "StdCloud247SummaryPuller";

    @Override
    @NonNull
    protected String getLogTag() {
        return logTag;
    }

    /**
     * Looks up the instance registered with StdApp the first time and caches it in the static
     * field for later calls.
     */
    @NonNull
    public static Cloud247SummaryPuller getInstance() {
        if (instance == null)
            instance = StdApp.getManager(Cloud247SummaryPuller.class);
        return instance;
    }

    @SuppressLint("StaticFieldLeak")
    private static Cloud247SummaryPuller instance;


    /**
     * Starting value, reset value and upper bound of the adaptive poll period.
     */
    private static final long defaultSyncPeriod = TimeUnit.HOURS.toMillis(1);

    /**
     * Holds the current poll period. The PollState object is also the lock, so the tick, the sync
     * and requestSyncSoon never read and write the period at the same time.
     */
    private static class PollState {
        long periodMillis = defaultSyncPeriod;
    }

    @NonNull
    private final PollState pollState = new PollState();

    public Cloud247SummaryPuller(@NonNull Context context) {
        super(context, logTag);
    }

    @Override
    protected void onDelayedEvent(long tickCount) {
        super.onDelayedEvent(tickCount);

        // Only every tenth tick does the poll check: ticks 10, 20 and 30 go on, while ticks 11 to
        // 19 return here.
        if (tickCount % 10 != 0)
            return;

        // Skipped while a sync is scheduled or running, so a poll never stacks another request on
        // top of one already in progress.
        if (!isSyncScheduled() && !isSyncing()) { // periodically wake up the sync to see if it needs to be done
            synchronized (pollState) {
                CloudId cloudId = CloudId.getCurrent();
                long lastSyncTimeMs = getLastSyncTimeMs(cloudId);
                // Milliseconds left until the period ends. With a one-hour period, a last sync 50
                // minutes ago leaves 10 minutes and only logs. A last sync 70 minutes ago gives
                // minus 10 minutes and requests a sync.
                long nextSyncMs = lastSyncTimeMs + pollState.periodMillis - TimeInstant.currentMillis();
                TimePeriod timeTillNextSync = TimePeriod.fromMillis(nextSyncMs);
                TimePeriod syncPeriod = TimePeriod.fromMillis(pollState.periodMillis);
                if (nextSyncMs > 0) {
                    Log2.verbose(logTag, "onPollBg timeTillNextSync=" + timeTillNextSync, "syncPeriod=" + syncPeriod);
                } else {
                    Log2.verbose(logTag, "onPollBg timeout reached", syncPeriod);
                    // A delay of zero asks for the sync right away.
                    requestSyncAfter("onPollBg " + syncPeriod, 0);
                }
            }
        }
    }

    @Override
    @WorkerThread
    protected Object performSync(@NonNull String reason) {
        Log2.verbose(logTag, "onSync", reason);

        if (pullOfficialSummaries()) {
            Log2.verbose(logTag, "onSync pullOfficialDaySummariesFromCloud OK");
        } else {
            Log2.verbose(logTag, "onSync pullOfficialDaySummariesFromCloud FAILED, create provisional");
            createProvisionalSummary();
        }

        return null;
    }

    /**
     * Requests a sync and resets the polling period to 10 seconds.
     *
     * @param sync reason
     */
    public void requestSyncSoon(@NonNull String sync) {
        Log2.debug(logTag, "syncSoonWithEaseBackRetry reason=" + sync);
        requestSync("syncSoonWithEaseBackRetry-" + sync);

        // Shortening the period after requesting the sync makes later polls retry quickly. Each
        // unchanged pull then doubles the period (10 s, 20 s, 40 s, ...) back up to one hour.
        synchronized (pollState) {
            pollState.periodMillis = TimeUnit.SECONDS.toMillis(10);
        }
    }

    @WorkerThread
    private boolean pullOfficialSummaries() {
        Context context = getAppContext();

        Log2.verbose(logTag, "pullOfficialDaySummariesFromCloud");

        CloudId cloudId = CloudId.getCurrent();
        if (cloudId == null) {
            Log2.verbose(logTag, "pullOfficialDaySummariesFromCloud no cloudId");
            return false;
        }

        TimeInstant now = TimeInstant.now();
        // Captured before the fetch, so the stored sync time and every record's commit time mark
        // the start of this pull.
        long syncTimeUpdateTo = now.getEpochMillis();

        // The fetch window reaches seven days back from now.
        TimeInstant startFrom = now.minusDuration(TimePeriod.ofDays(7.0));
        final List<Cloud247Summary> summaries = Cloud247Summary.fetchAll(cloudId, startFrom.getEpochMillis());

        if (summaries.isEmpty()) {
            Log2.verbose(logTag, "pullOfficialDaySummariesFromCloud failed to fetch any daySummaries from CLOUD");
            return false;
        }

        Log2.verbose(logTag, "pullOfficialDaySummariesFromCloud", summaries.size(), "daySummaries");

        boolean changed = false;

        for (Cloud247Summary summary : summaries) {
            int cloudId2 = summary.getId();
            int ownerVersion = summary.getOwnerVersion();

            // Matches the local record by the summary's cloud-side id. When none exists, a new
            // record is made for the summary's day code.
            DaySummaryDao dao = DaySummaryDao.queryByCloudId(cloudId2);

            if (dao == null) {
                Log2.verbose(logTag, "pullOfficialDaySummariesFromCloud creating dao for", summary);
                dao = new DaySummaryDao(summary.getDayCode());

            } else {
                Log2.verbose(logTag, "pullOfficialDaySummariesFromCloud updating dao for", summary);
            }

            // Day seconds are floored to a multiple of 10 before and after the update, so small
            // shifts inside one step are not counted as a change. For example, 3601 to 3609 both
            // floor to 3600 and count as no change, while 3609 to 3611 becomes 3600 to 3610 and
            // counts.
            int daySecondsPre = MathUtils.floorToMultiple(dao.getDaySeconds(), 10);


            dao.updateFrom(summary, cloudId2, ownerVersion);
            dao.commit(syncTimeUpdateTo, logTag);

            int daySecondsPost = MathUtils.floorToMultiple(dao.getDaySeconds(), 10);

            if (daySecondsPre != daySecondsPost) {
                changed = true;
                Log2.verbose(logTag, "pullOfficialDaySummariesFromCloud change detected", dao, "daySecondsPre=", daySecondsPre);
            }

            // Every fetched summary is passed on, whether or not it changed.
            new GoogleFitClient247().insertSummaryData(context, dao);
        }

        setLastSyncTimeMs(cloudId, syncTimeUpdateTo);

        synchronized (pollState) {
            if (changed) {
                Log2.debug(logTag, "pullOfficialDaySummariesFromCloud changed, go back to 1h polling");
                pollState.periodMillis = defaultSyncPeriod;
            } else {
                // Doubles with a one-hour cap. For example, 10 s becomes 20 s, then 40 s, and 2560
                // s becomes 3600 s rather than 5120 s.
                pollState.periodMillis = Math.min(defaultSyncPeriod, pollState.periodMillis * 2);
                Log2.debug(logTag, "pullOfficialDaySummariesFromCloud no change, check again in",
                        TimePeriod.fromMillis(pollState.periodMillis));
            }
        }

        return true;
    }

    @WorkerThread
    private void createProvisionalSummary() {
        long ms = TimePeriod.upTimeMs();

        Log2.verbose(logTag, "createProvisionalDaySummary");

        int dayCodeNow = Crux247Utils.getDayCodeNow();
        CloudId cloudId = CloudId.getCurrent();

        Crux247DaySummary daySummary = DaySummaryBuilder.createProvisionalDaySummary(dayCodeNow, cloudId);

        if (daySummary == null) {
            Log2.debug(logTag, "createProvisionalDaySummary no daySummary created");
            return;
        }

        DaySummaryDao dao = DaySummaryDao.queryByDayCode(dayCodeNow, cloudId);

        if (dao == null) {
            dao = new DaySummaryDao(dayCodeNow);
        }

        dao.updateFrom(daySummary, -1, cloudId != null ? cloudId.getServerId() : 0);

        dao.commit(-1L, logTag);

        Log2.verbose(logTag, "createProvisionalDaySummary took", TimePeriod.msSince(ms), "ms");
    }
}
