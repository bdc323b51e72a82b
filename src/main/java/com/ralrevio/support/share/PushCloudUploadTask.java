/*
 * Follows UpdateCloudUploadTask and reads its status and summaryLockId. After a failed upload it
 * releases any remote upload lock that was held. After a successful upload of a workout that is
 * not deleted, it pushes the local upload record to the cloud, then copies the server's record
 * back into the local one and commits it.
 */
package com.ralrevio.support.share;

import androidx.annotation.Nullable;

import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.share.ShareSiteClient.UploadStatus;

import app.log.Log2;
import app.cloud.CloudId;
import app.cloud.CloudWorkoutUpload;
import app.cloud.CloudWorkoutUploadDao;
import app.cloud.CloudWorkoutUploadLock;

class PushCloudUploadTask extends StdManager.BackgroundTask<CloudWorkoutUpload> {
    final UpdateCloudUploadTask updateTask;
    final CloudId cloudId;
    final boolean isDeleted;
    final CloudWorkoutUploadDao workoutUpload;

    PushCloudUploadTask(UpdateCloudUploadTask updateTask, String tag, CloudId cloudId, boolean isDeleted, CloudWorkoutUploadDao workoutUpload) {
        super(tag);
        this.updateTask = updateTask;
        this.cloudId = cloudId;
        this.isDeleted = isDeleted;
        this.workoutUpload = workoutUpload;
    }

    @Nullable
    @Override
    protected CloudWorkoutUpload doInBackground() {
        // The lock id stays -1 when no lock was granted, so only a held lock is deleted here.
        if (updateTask.status != UploadStatus.SUCCESS) {
            if (updateTask.summaryLockId >= 0)
                CloudWorkoutUploadLock.deleteLock(cloudId, updateTask.summaryLockId);
            return null;
        }
        if (isDeleted) {
            // Don't bother
            return null;
        }
        return CloudWorkoutUpload.uploadWorkout(cloudId, workoutUpload);
    }

    @Override
    protected void onPostExecute(@Nullable CloudWorkoutUpload remoteWorkoutUpload) {
        if (remoteWorkoutUpload != null) {
            // The server's copy overwrites the local fields and is committed under the server id.
            workoutUpload.copyFrom(remoteWorkoutUpload);
            workoutUpload.commitAsync(remoteWorkoutUpload.getId(), "StdShareSiteUploadManager_onUploadFinished_PushCloudUpload");
        } else {
            // A null result is an error only when an upload was attempted; the failure and deleted
            // paths return null without uploading.
            if ((updateTask.status == UploadStatus.SUCCESS) && (!isDeleted)) {
                Log2.error("StdShareSiteUploadManager", "onComplete no remoteWorkoutUpload FAILED");
            }
        }
    }
}
