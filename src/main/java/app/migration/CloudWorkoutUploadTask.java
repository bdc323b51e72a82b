/*
 * Migration task that goes through the workouts StdPeriodDao.observeWorkouts hands back. For each
 * share site a workout is marked as shared to, it writes a CloudWorkoutUploadDao in UPLOADED
 * status holding the site id, the site's workout id, the start time and the workout and cloud ids.
 * It reports success to the manager once that callback has gone through every returned workout.
 */
package app.migration;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;

import app.log.Log2;
import app.cloud.CloudWorkoutUploadDao;
import app.migration.MigrationManager.MigrationCallback;
import app.fit.session.StdPeriodDao;

import com.ralrevio.support.share.ShareSite;
import com.ralrevio.support.share.UploadStatus;

import java.util.List;

/**
 * <p>Creates an upload record for each share site a stored workout was shared to.</p>
 */
public class CloudWorkoutUploadTask extends MigrationTask {

	private static final String TAG = "StdMigrationTask_CloudWorkoutUpload";

	@Override
	@SuppressLint("StaticFieldLeak")
	public void run(@NonNull Context context, final @NonNull MigrationCallback migrationCallback) {
		Log2.verbose(TAG, "migrate");
		Log2.verbose(TAG, ">> StdPeriodDao queryWorkouts in migrate");
		StdPeriodDao.observeWorkouts(new StdPeriodDao.ItemCallback() {
			@Override
			public void onResult(@NonNull List<StdPeriodDao> items) {
				Log2.verboseArg(TAG, "<< StdPeriodDao onComplete in migrate", items.size());
				// Counts created records for the log only; a count of zero still ends in success.
				int cloudWorkoutUploadDaoCreated = 0;
				for (StdPeriodDao workoutDao : items) {
					for (ShareSite shareSite : ShareSite.VALUES) {
						if (workoutDao.isSharedTo(shareSite)) {
							cloudWorkoutUploadDaoCreated++;
							CloudWorkoutUploadDao cloudWorkoutUploadDao = CloudWorkoutUploadDao.create(
									workoutDao.getUserCloudId(),
									workoutDao.getSummaryCloudId(),
									UploadStatus.UPLOADED.getKey(),
									shareSite.getRemoteSite().getId(),
									workoutDao.getShareSiteWorkoutId(shareSite), workoutDao.getStartTimeMs(), workoutDao.getWorkoutId());
							// succeed is called right after the loop, so nothing here waits for
							// these commits.
							cloudWorkoutUploadDao.commitAsync(-1, TAG);
						}
					}
				}
				Log2.verboseArg(TAG, "<< StdPeriodDao onComplete in migrate cloudWorkoutUploadDaoCreated=", cloudWorkoutUploadDaoCreated);
				succeed(migrationCallback);
			}
		});
	}

	@Override
	protected @NonNull String getKey() {
		// MigrationManager stores this task's status in prefs under this key, so changing the key
		// makes the task run again.
		return TAG;
	}

	@Override
	public int getPriority() {
		// Non-negative, so the manager runs it only after onStartup has set allStarted.
		return 1;
	}

	@Override
	public boolean requiresNetwork() {
		return false;
	}

}
