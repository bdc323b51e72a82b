/*
 * Base for stored entities that mirror cloud objects: it persists the owning user's cloud id, the
 * object's own cloud id and a last-update time, and builds query filters on those three columns.
 * Saving flows from commitAsync, which queues commit on the database manager's background task,
 * into commitChanges, which stamps the update time, asks the database whether this entity is saved
 * and, if so, calls the subclass's afterCommit hook.
 */
package app.cloud;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.j256.ormlite.field.DatabaseField;

import app.config2.BaseEntity;
import app.config2.StdDatabase;
import app.config2.StdDatabaseManager;
import app.env.ThreadChecker;
import app.log.Log2;
import app.units.TimeInstant;
import app.units.TimePeriod;
import com.ralrevio.support.managers.StdManager;

public abstract class CloudObject extends BaseEntity {

    @NonNull protected static final String UPDATE_TIME_MS = "updateTimeMs";
    @NonNull protected static final String USER_CLOUD_ID = "userCloudId";
    @NonNull public static final String OBJECT_CLOUD_ID = "objectCloudId";

    @NonNull protected static StdDatabase.QueryFilter forUser(@Nullable CloudId cloudId) {
        // A null cloudId filters on user id 0 rather than failing.
        final int userId = (cloudId != null)?cloudId.getServerId():0;
        return new StdDatabase.QueryFilter(USER_CLOUD_ID, userId);
    }

    @NonNull protected static StdDatabase.QueryFilter forObjectCloudId(int cloudId) {
        return new StdDatabase.QueryFilter(OBJECT_CLOUD_ID, cloudId);
    }

    @NonNull protected static StdDatabase.QueryFilter forUpdatedAfter(long timeMs) {
        // The comparison is strictly greater than, so an object stamped exactly at timeMs is
        // excluded.
        return new StdDatabase.QueryFilter(UPDATE_TIME_MS, timeMs, StdDatabase.QueryFilter.FilterOperator.gt);
    }

    @DatabaseField(columnName = UPDATE_TIME_MS)
    protected long updateTimeMs;

    @DatabaseField(columnName = USER_CLOUD_ID)
    protected int userCloudId;

    @DatabaseField(columnName = OBJECT_CLOUD_ID)
    protected int objectCloudId;

    public int getObjectCloudId() {
        return objectCloudId;
    }

    public long getUpdateTimeMs() {
        return updateTimeMs;
    }

    public int getUserCloudId() {
        return userCloudId;
    }

    public boolean setObjectCloudId(int objectCloudId) {
        // Returns whether the id differed, so callers can tell if anything needs saving.
        boolean changed = (this.objectCloudId != objectCloudId);
        this.objectCloudId = objectCloudId;
        return changed;
    }

    protected boolean setUpdateTimeMs(long updateTimeMs) {
        // A negative time means now: commit(-1, reason) stamps the current clock, while 0 or any
        // positive value is stored as given.
        if (updateTimeMs < 0) updateTimeMs = TimeInstant.currentMillis();
        boolean changed = (this.updateTimeMs != updateTimeMs);
        this.updateTimeMs = updateTimeMs;
        return changed;
    }

    public void setUserCloudId(int userCloudId) {
        this.userCloudId = userCloudId;
    }

    @WorkerThread
    public boolean commit(long updateTime, @Nullable String reason) {
        return commitChanges(updateTime, reason, true);
    }

    @WorkerThread
    public boolean commitChanges(long updateTime, @Nullable String reason, boolean performAfterCommit) {
        // Database work blocks, so this must run off the main thread.
        ThreadChecker.assertNotOnMainThread();

        final long startMs = TimePeriod.upTimeMs();

        final StdDatabase db = StdDatabaseManager.getDatabase();

        setUpdateTimeMs(updateTime);
        boolean committed = db.isSaved(this);

        Log2.verbose(getLogTag(), "commit by", reason, "took", TimePeriod.msSince(startMs), "ms changed=" + committed);

        // afterCommit runs only when isSaved reports true and performAfterCommit is set; commit
        // always passes true.
        if (committed && performAfterCommit) {
            afterCommit(reason);
        }

        return committed;
    }

    @AnyThread
    public void commitAsync(final long updateTime, @Nullable final String reason) {
        // The task is named from the subclass log tag plus -commitAsync, and commit's boolean
        // result is dropped.
        StdDatabaseManager.getInstance().enqueueTask(new StdManager.BackgroundTask<Void>(getLogTag() + "-commitAsync") {
            @Override
            protected Void doInBackground() {
                commit(updateTime, reason);
                return null;
            }
        });
    }

    @NonNull protected abstract String getLogTag();

    /**
     * Called on the same worker thread as commitChanges, and only after isSaved reported true.
     */
    protected abstract void afterCommit(@Nullable String reason);
}
