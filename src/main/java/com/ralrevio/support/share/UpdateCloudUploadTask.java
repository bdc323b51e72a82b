/*
 * Records the outcome of one share-site upload in the local cloud-upload table, then queues
 * PushCloudUploadTask to sync it with the cloud. It gets or creates the record for the workout's
 * summary id, workout key and share site, fills its identity fields, and commits it before
 * queueing the push. The push is queued only when a user is logged in.
 */
package com.ralrevio.support.share;

import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.share.ShareSiteClient.UploadStatus;

import app.log.Log2;
import app.cloud.CloudId;
import app.cloud.CloudWorkoutUploadDao;
import app.config2.StdDatabaseManager;
import app.fit.session.StdPeriodDao;
import app.fit.session.WorkoutId;

class UpdateCloudUploadTask extends StdManager.BackgroundTask<Void> {
    final UploadStatus status;
    final WorkoutId currentItemWorkoutId;
    final String shareSiteWorkoutId;
    final ShareSite shareSite;
    final int summaryLockId;

    UpdateCloudUploadTask(String tag, UploadStatus status, WorkoutId currentItemWorkoutId, ShareSite shareSite, String shareSiteWorkoutId, int summaryLockId) {
        super(tag);
        this.status = status;
        this.currentItemWorkoutId = currentItemWorkoutId;
        this.shareSite = shareSite;
        this.shareSiteWorkoutId = shareSiteWorkoutId;
        this.summaryLockId = summaryLockId;
    }

    @Override
    protected Void doInBackground() {
        // SKIP_UPLOAD is returned only after a record already showed the workout as uploaded, so
        // nothing is written.
        if (status == UploadStatus.SKIP_UPLOAD) return null;// Already uploaded

        final StdPeriodDao workout = StdPeriodDao.queryWorkoutOf(currentItemWorkoutId);
        if (workout == null) {
            Log2.error("StdShareSiteUploadManager", "onUploadFinished onBackground no workout", currentItemWorkoutId);
            return null;
        }

        CloudId cloudId = CloudId.getCurrent();
        // With no logged-in user, the record is stored with user id 0.
        int cloudUserId = (cloudId != null) ? cloudId.getServerId() : 0;

        final String state;
        if (status == UploadStatus.SUCCESS) {
            state = com.ralrevio.support.share.UploadStatus.UPLOADED.getKey();
        } else {
            state = com.ralrevio.support.share.UploadStatus.NOT_UPLOADED.getKey();
        }

        // Get or create workout upload
        CloudWorkoutUploadDao workoutUpload = CloudWorkoutUploadDao.queryByShareSite(workout.getSummaryCloudId(), workout.getWorkoutKey(), shareSite);
        if (workoutUpload == null) workoutUpload = new CloudWorkoutUploadDao();

        workoutUpload.setShareSiteId(shareSite.getRemoteSite().getId());
        workoutUpload.setUserCloudId(cloudUserId);
        workoutUpload.setWorkoutToken(workout.getWorkoutKey());
        workoutUpload.setStartTimeMs(workout.getStartTimeMs());
        workoutUpload.setWorkoutSummaryId(workout.getSummaryCloudId());

        // Keep an existing uploaded state
        if (!workoutUpload.getState().equals(com.ralrevio.support.share.UploadStatus.UPLOADED.getKey())) {
            workoutUpload.setState(state);
        }

        // Keep an existing success
        if (UploadStatus.fromCode(workoutUpload.getUploadErrorType()) != UploadStatus.SUCCESS) {
            workoutUpload.setUploadErrorType(status.getCode());
        }

        if (shareSiteWorkoutId != null) {
            workoutUpload.setShareSiteWorkoutId(shareSiteWorkoutId);
        }

        workoutUpload.commit(-1, "StdShareSiteUploadManager_onUploadFinished");

        // The record stays local when no user is logged in.
        if (cloudId == null) {
            // Don't bother
            return null;
        }

        // Passed to the push task, which skips the cloud upload for deleted workouts.
        final boolean isDeleted = workout.isDeleted();

        // Push to cloud on a background thread
        StdDatabaseManager.getInstance().enqueueTask(new PushCloudUploadTask(this, "StdShareSiteUploadManager-onUploadFinished_PushCloudUpload", cloudId, isDeleted, workoutUpload));
        return null;
    }
}
