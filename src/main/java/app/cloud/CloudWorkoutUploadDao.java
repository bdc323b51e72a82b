/*
 * Local database row, mapped by ORMLite to its own table, that tracks the upload of one workout to
 * a share site. Its columns are the owning user, the workout summary cloud id, the share site id
 * and that site's workout id, a state string, the start time, the workout token and an error type.
 * Static helpers build QueryFilter combinations, several of them restricted to the uploaded state,
 * and run them on the shared database. Several of these helpers assert that they are off the main
 * thread. Rows are created from workout data or copied from a CloudWorkoutUpload. afterCommit
 * broadcasts an upload-changed intent, which WorkoutUploadReceiver subclasses receive through
 * onUploadChanged.
 */
package app.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

import broadcast.BroadcastSender;
import app.config2.StdDatabase.QueryFilter;
import app.config2.StdDatabaseManager;
import app.env.ThreadChecker;
import app.fit.session.WorkoutId;
import app.log.Log2;
import com.ralrevio.support.share.ShareSite;
import com.ralrevio.support.share.UploadStatus;

@DatabaseTable(tableName = "CloudWorkoutUploadDao")
public class CloudWorkoutUploadDao extends CloudObject {

    @NonNull
    private static final String TYPE_NAME = "CloudWorkoutUploadDao";

    @NonNull
    protected static final String COLUMN_STATE = "state";

    @NonNull
    protected static final String COLUMN_START_TIME = "start_time";

    @NonNull
    protected static final String COLUMN_WORKOUT_SUMMARY_ID = "workout_summary_id";

    @NonNull
    protected static final String COLUMN_SHARE_SITE_ID = "share_site_id";

    @NonNull
    protected static final String COLUMN_SHARE_SITE_WORKOUT_ID = "share_site_workout_id";

    @NonNull
    private static final String COLUMN_WORKOUT_TOKEN = "workoutToken";

    @NonNull
    private static final String COLUMN_UPLOAD_ERROR_TYPE = "upload_error_type";

    /**
     * Matches rows whose summary id is still 0; queryPendingByCloudId combines it with the
     * uploaded-state filter.
     */
    @NonNull
    private static QueryFilter SUMMARY_ID_FILTER = new QueryFilter(COLUMN_WORKOUT_SUMMARY_ID, 0);

    /**
     * Compares the state column with the key string of UploadStatus.UPLOADED.
     */
    @NonNull
    private static QueryFilter UPLOADED_STATE_FILTER = new QueryFilter(COLUMN_STATE, UploadStatus.UPLOADED.getKey());

    /**
     * Holds a status key string; getState turns a null value into an empty string.
     */
    @DatabaseField(columnName = COLUMN_STATE)
    private String state;

    @DatabaseField(columnName = COLUMN_SHARE_SITE_ID)
    private int shareSiteId;

    /**
     * Cloud id of the workout summary. A value of 0 is what SUMMARY_ID_FILTER selects, and the
     * lookups below skip ids of 0 or less.
     */
    @DatabaseField(columnName = COLUMN_WORKOUT_SUMMARY_ID)
    protected int workoutSummaryId;

    @DatabaseField(columnName = COLUMN_SHARE_SITE_WORKOUT_ID)
    @Nullable
    private String shareSiteWorkoutId;

    /**
     * Start time in milliseconds, written by create, setStartTimeMs and copyFrom.
     */
    @DatabaseField(columnName = COLUMN_START_TIME)
    protected long startTimeMs;

    @DatabaseField(columnName = COLUMN_WORKOUT_TOKEN)
    @Nullable
    private String workoutToken;

    /**
     * Neither create nor copyFrom sets this, so a new row holds 0 until setUploadErrorType is
     * called.
     */
    @DatabaseField(columnName = COLUMN_UPLOAD_ERROR_TYPE)
    private int uploadErrorType;

    /**
     * Fills every column here except the object cloud id and the upload error type. The token
     * comes from workoutId.toSummaryKey(), the value that the token fallbacks in
     * queryBySummaryOrToken and queryByShareSite compare against.
     */
    @NonNull
    public static CloudWorkoutUploadDao create(int cloudId,
                                               int workoutSummaryCloudId,
                                               @NonNull String state,
                                               int shareSiteId,
                                               @Nullable String shareSiteObjectId,
                                               long startTimeMs,
                                               @NonNull WorkoutId workoutId) {
        CloudWorkoutUploadDao cloudWorkoutUpload = new CloudWorkoutUploadDao();
        cloudWorkoutUpload.userCloudId = cloudId;
        cloudWorkoutUpload.workoutSummaryId = workoutSummaryCloudId;
        cloudWorkoutUpload.state = state;
        cloudWorkoutUpload.shareSiteId = shareSiteId;
        cloudWorkoutUpload.shareSiteWorkoutId = shareSiteObjectId;
        cloudWorkoutUpload.startTimeMs = startTimeMs;
        cloudWorkoutUpload.workoutToken = workoutId.toSummaryKey();
        return cloudWorkoutUpload;
    }

    /**
     * Sets only the owning user's server id; all other columns keep their Java defaults until set.
     */
    @NonNull
    public static CloudWorkoutUploadDao createFromCloudId(@NonNull CloudId cloudId) {
        CloudWorkoutUploadDao cloudWorkoutUpload = new CloudWorkoutUploadDao();
        cloudWorkoutUpload.userCloudId = cloudId.getServerId();
        return cloudWorkoutUpload;
    }

    @Nullable
    @WorkerThread
    public static CloudWorkoutUploadDao queryById(int workoutUploadId) {
        ThreadChecker.assertNotOnMainThread();
        return StdDatabaseManager.getDatabase().queryById(CloudWorkoutUploadDao.class, workoutUploadId);
    }

    /**
     * @param summaryCloudId query by summary cloud id if summaryCloudId > 0.
     * @param workoutToken   query by workout token if nothing was found by summary cloud id.
     */
    @Nullable
    @WorkerThread
    public static List<CloudWorkoutUploadDao> queryBySummaryOrToken(int summaryCloudId,
                                                                    @Nullable String workoutToken,
                                                                    boolean all) {
        // When all is true, null replaces the uploaded-state filter in both queries below.
        QueryFilter uploadedFilter = all ? null : UPLOADED_STATE_FILTER;

        List<CloudWorkoutUploadDao> list = null;

        // Summary ids of 0 or below skip the summary lookup. For example, summaryCloudId 0 with a
        // non-null token goes straight to the token query.
        if (summaryCloudId > 0) {
            QueryFilter summaryIdFilter = new QueryFilter(COLUMN_WORKOUT_SUMMARY_ID, summaryCloudId);
            list = StdDatabaseManager.getDatabase().query(CloudWorkoutUploadDao.class, null, summaryIdFilter, uploadedFilter);
        }

        // The token lookup runs only while list is still null. A non-null result from the summary
        // query, even an empty one, is returned without trying the token.
        if ((list == null) && (workoutToken != null)) {
            QueryFilter workoutTokenFilter = new QueryFilter(COLUMN_WORKOUT_TOKEN, workoutToken);
            list = StdDatabaseManager.getDatabase().query(CloudWorkoutUploadDao.class, null, workoutTokenFilter, uploadedFilter);
        }

        return list;
    }

    @WorkerThread
    @NonNull
    public static List<CloudWorkoutUploadDao> queryByCloudIdAndStartTime(@NonNull CloudId cloudId, long startTimeMs) {
        ThreadChecker.assertNotOnMainThread();
        // Returns this user's rows that pass the forUpdatedAfter filter built from startTimeMs and
        // are in the uploaded state.
        QueryFilter userIdFilter = CloudObject.forUser(cloudId);
        QueryFilter startTimeFilter = CloudObject.forUpdatedAfter(startTimeMs);
        return StdDatabaseManager.getDatabase().query(CloudWorkoutUploadDao.class, null, userIdFilter, startTimeFilter, UPLOADED_STATE_FILTER);
    }

    @AnyThread
    public static void setUserCloudIdOne(@NonNull WorkoutUploadQueryBuilder callback) {
        // The result goes to callback through the manager's queryList instead of being returned.
        // It covers rows whose userCloudId is 1 or more, in any state.
        QueryFilter filter = new QueryFilter("userCloudId", 1, QueryFilter.FilterOperator.ge);
        StdDatabaseManager.getInstance().queryList(CloudWorkoutUploadDao.class, TYPE_NAME, callback, null, filter);
    }

    @Nullable
    @WorkerThread
    public static CloudWorkoutUploadDao queryByWorkoutUploadCloudId(int workoutUploadCloudId, boolean includeIncomplete) {
        ThreadChecker.assertNotOnMainThread();
        // Non-positive ids are logged and answered with null without a database query.
        if (workoutUploadCloudId <= 0) {
            Log2.error(TYPE_NAME, "queryCloudId invalid workoutUploadCloudId", workoutUploadCloudId);
            return null;
        }
        QueryFilter objectIdFilter = CloudObject.forObjectCloudId(workoutUploadCloudId);
        QueryFilter uploadedFilter = includeIncomplete ? null : UPLOADED_STATE_FILTER;
        // queryForFirst yields at most one row, even if several share the object cloud id.
        return StdDatabaseManager.getDatabase().queryForFirst(CloudWorkoutUploadDao.class, null, objectIdFilter, uploadedFilter);
    }

    @WorkerThread
    @NonNull
    public static List<CloudWorkoutUploadDao> queryPendingByCloudId(@NonNull CloudId cloudId) {
        ThreadChecker.assertNotOnMainThread();
        QueryFilter cloudIdFilter = CloudObject.forUser(cloudId);
        // Pending here means this user's rows that are in the uploaded state and whose summary id
        // is still 0.
        return StdDatabaseManager.getDatabase().query(CloudWorkoutUploadDao.class, null, cloudIdFilter, SUMMARY_ID_FILTER, UPLOADED_STATE_FILTER);
    }

    public static void setUserCloudIdZero(@NonNull WorkoutUploadQueryBuilder callback) {
        // Same callback route as setUserCloudIdOne, but limited to rows with userCloudId exactly 0
        // that are in the uploaded state.
        QueryFilter filter = new QueryFilter("userCloudId", 0);
        StdDatabaseManager.getInstance().queryList(CloudWorkoutUploadDao.class, TYPE_NAME, callback, null, filter, UPLOADED_STATE_FILTER);
    }

    @Nullable
    @WorkerThread
    public static CloudWorkoutUploadDao queryByShareSite(int workoutSummaryCloudId,
                                                         @Nullable String workoutToken,
                                                         @NonNull ShareSite shareSite) {
        // The site's byte id is widened to int for the column filter; a negative byte stays
        // negative after the cast.
        byte remoteSiteCode = shareSite.getRemoteSite().getId();
        QueryFilter shareSiteIdFilter = new QueryFilter(COLUMN_SHARE_SITE_ID, (int) remoteSiteCode);

        CloudWorkoutUploadDao workoutUpload = null;

        // The summary id takes precedence. The token lookup runs only when the id is not positive
        // or nothing was found, and both lookups are narrowed to the same share site.
        if (workoutSummaryCloudId > 0) {
            QueryFilter summaryIdFilter = new QueryFilter(COLUMN_WORKOUT_SUMMARY_ID, workoutSummaryCloudId);
            workoutUpload = StdDatabaseManager.getDatabase().queryForFirst(CloudWorkoutUploadDao.class, null, summaryIdFilter, shareSiteIdFilter);
        }
        if ((workoutUpload == null) && (workoutToken != null)) {
            QueryFilter workoutTokenFilter = new QueryFilter(COLUMN_WORKOUT_TOKEN, workoutToken);
            workoutUpload = StdDatabaseManager.getDatabase().queryForFirst(CloudWorkoutUploadDao.class, null, workoutTokenFilter, shareSiteIdFilter);
        }

        return workoutUpload;
    }

    @Nullable
    @WorkerThread
    public static List<CloudWorkoutUploadDao> queryBySummaryCloudId(int workoutSummaryCloudId, boolean includeIncomplete) {
        ThreadChecker.assertNotOnMainThread();

        // Returns null rather than an empty list for an invalid id, so callers have to handle both
        // outcomes.
        if (workoutSummaryCloudId <= 0) {
            Log2.error(TYPE_NAME, "query invalid summaryCloudId", workoutSummaryCloudId);
            return null;
        }

        QueryFilter summaryIdFilter = new QueryFilter(COLUMN_WORKOUT_SUMMARY_ID, workoutSummaryCloudId);
        QueryFilter uploadedFilter = includeIncomplete ? null : UPLOADED_STATE_FILTER;
        return StdDatabaseManager.getDatabase().query(CloudWorkoutUploadDao.class, null, summaryIdFilter, uploadedFilter);
    }

    public int getShareSiteId() {
        return shareSiteId;
    }

    /**
     * A null column comes back as an empty string here, as it does in getState.
     */
    @NonNull
    public String getShareSiteWorkoutId() {
        String shareSiteWorkoutId = this.shareSiteWorkoutId;
        return (shareSiteWorkoutId != null) ? shareSiteWorkoutId : "";
    }

    @NonNull
    public String getState() {
        String state = this.state;
        return (state != null) ? state : "";
    }

    public int getWorkoutSummaryId() {
        return workoutSummaryId;
    }

    public int getUploadErrorType() {
        return uploadErrorType;
    }

    @Nullable
    public String getWorkoutToken() {
        return workoutToken;
    }

    public void setShareSiteId(int shareSiteId) {
        this.shareSiteId = shareSiteId;
    }

    public void setWorkoutSummaryId(int workoutSummaryId) {
        this.workoutSummaryId = workoutSummaryId;
    }

    public void setShareSiteWorkoutId(@Nullable String shareSiteWorkoutId) {
        this.shareSiteWorkoutId = shareSiteWorkoutId;
    }

    public void setStartTimeMs(long startTimeMs) {
        this.startTimeMs = startTimeMs;
    }

    public void setState(@NonNull String state) {
        this.state = state;
    }

    public void setUploadErrorType(int uploadErrorType) {
        this.uploadErrorType = uploadErrorType;
    }

    public void setWorkoutToken(@Nullable String workoutToken) {
        this.workoutToken = workoutToken;
    }

    /**
     * Overwrites the cloud-side columns from the server object, with userCloudId taking
     * getOwnerVersion(). workoutToken and uploadErrorType keep their current values.
     */
    public void copyFrom(@NonNull CloudWorkoutUpload cloudWorkoutUpload) {
        setObjectCloudId(cloudWorkoutUpload.getId());
        this.userCloudId = cloudWorkoutUpload.getOwnerVersion();
        this.workoutSummaryId = cloudWorkoutUpload.getWorkoutSummaryId();
        this.state = cloudWorkoutUpload.getState();
        this.shareSiteId = cloudWorkoutUpload.getShareSiteId();
        this.shareSiteWorkoutId = cloudWorkoutUpload.getShareSiteWorkoutId();
        this.startTimeMs = cloudWorkoutUpload.getStartTime();
    }

    public long getStartTimeMs() {
        return startTimeMs;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints the local row id and the object cloud id side by side, and leaves out the start
        // time and error type.
        return "CloudWorkoutUploadDao"
                + "[id=" + id
                + ":" + objectCloudId
                + " userClId=" + userCloudId
                + " mSummaryCloudId=" + workoutSummaryId
                + " mShareSiteId=" + shareSiteId
                + " mShareSiteWorkoutId=" + shareSiteWorkoutId
                + " mState=" + state
                + " mWorkoutToken=" + workoutToken
                + "]";
    }

    @Override
    protected void afterCommit(@Nullable String action) {
        // Broadcasts the row's token and summary id on an upload-changed intent. The action
        // argument is not forwarded, and a null token is sent as a null extra.
        Context context = StdDatabaseManager.getDatabase().getContext();
        WorkoutUploadReceiver.sendUploadChanged(context,
                workoutToken,
                workoutSummaryId);
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TYPE_NAME;
    }

    /**
     * Fixes the manager's list callback to this row type; it is the callback type that the two
     * userCloudId queries accept.
     */
    public static class WorkoutUploadQueryBuilder extends StdDatabaseManager.ListCallback<CloudWorkoutUploadDao> {
    }

    /**
     * Single-row counterpart of the list callback above, typed to this row.
     */
    public static class WorkoutUploadQuery extends StdDatabaseManager.SingleCallback<CloudWorkoutUploadDao> {
    }

    /**
     * Sends and receives the upload-changed broadcast; subclasses override onUploadChanged to
     * react.
     */
    public static class WorkoutUploadReceiver extends BroadcastSender {

        private static final String ACTION_PREFIX = "CloudWorkoutUploadDao.";

        private static final String UPLOAD_CHANGED_EXTRA_SUMMARY_ID = "cloudSummaryId";

        private static final String UPLOAD_CHANGED_EXTRA_WORKOUT_TOKEN = "cloudWorkoutToken";

        private static final String ACTION_UPLOAD_CHANGED = ACTION_PREFIX + "UPLOAD_CHANGED";

        /**
         * @param workoutToken may be null
         */
        private static void sendUploadChanged(@NonNull Context ctx, @Nullable String workoutToken, int workoutSummaryId) {
            // Private, so within this file only afterCommit sends the intent.
            Intent intent = new Intent(ACTION_UPLOAD_CHANGED);

            intent.putExtra(UPLOAD_CHANGED_EXTRA_WORKOUT_TOKEN, workoutToken);
            intent.putExtra(UPLOAD_CHANGED_EXTRA_SUMMARY_ID, workoutSummaryId);

            BroadcastSender.sendIntent(ctx, intent);
        }

        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            // Both extras are read before the action is checked; a missing summary id falls back
            // to 0.
            String workoutToken = intent.getStringExtra(UPLOAD_CHANGED_EXTRA_WORKOUT_TOKEN);
            int workoutSummaryId = intent.getIntExtra(UPLOAD_CHANGED_EXTRA_SUMMARY_ID, 0);

            // Any other action that reaches here is ignored.
            switch (action) {
                case ACTION_UPLOAD_CHANGED:
                    onUploadChanged(workoutToken, workoutSummaryId);
                    break;
            }
        }

        @Override
        protected final void configureFilter(@NonNull IntentFilter mFilter) {
            // Registers the single action that onIntentReceived dispatches. Both methods are
            // final, so subclasses cannot widen the filter or the dispatch.
            mFilter.addAction(ACTION_UPLOAD_CHANGED);
        }

        /**
         * @param workoutToken     may be null
         * @param workoutSummaryId 0 when not sent
         */
        @MainThread
        protected void onUploadChanged(@Nullable String workoutToken, int workoutSummaryId) {
        }

    }
}
