/*
 * Migration task that walks the upload records passed to onLoad and finds each record's workout
 * through its cloud summary token. Where the two user cloud ids differ, it rewrites the record's
 * id to the workout's. It logs how many records it corrected. If any changed, it sends the count
 * and the ids involved to analytics as a non-error report. Success is reported from onResult.
 */
package app.migration;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;

import app.log.Log2;
import app.analytics.events.StdAnalyticsManager;
import app.cloud.CloudWorkoutUploadDao;
import app.migration.MigrationManager.MigrationCallback;
import app.fit.session.StdPeriodDao;
import app.fit.session.WorkoutId;

import java.util.HashSet;
import java.util.List;

/**
 * Fixes the wrong userCloudId on workout uploads. One time task.
 */
public class CloudWorkoutUploadV2Task extends MigrationTask {

	private static final String TAG = "StdMigrationTask_CloudWorkoutUploadV2";

	@Override
	@SuppressLint("StaticFieldLeak")
	public void run(@NonNull Context context, final @NonNull MigrationCallback migrationCallback) {
		Log2.verbose(TAG, "migrate");

		CloudWorkoutUploadDao.setUserCloudIdOne(new CloudWorkoutUploadDao.WorkoutUploadQueryBuilder() {

			@Override
			public void onLoad(@NonNull List<CloudWorkoutUploadDao> daos) {
				int total = 0;
				int count = 0;
				final HashSet<Integer> corrections = new HashSet<>();
				for (CloudWorkoutUploadDao cloudUploadDao : daos) {
					total++;

					// A record is skipped, not failed, when its token, the WorkoutId or the
					// workout is missing; total still counts it.
					if (cloudUploadDao.getWorkoutToken() == null) continue;

					// WorkoutId may be null
					final WorkoutId wid = WorkoutId.fromCloudSummaryToken(cloudUploadDao.getWorkoutToken());
					if (wid == null) continue;

					// StdPeriodDao may not exist
					final StdPeriodDao workoutDao = StdPeriodDao.queryWorkoutOf(wid);
					if (workoutDao == null) continue;

					final int cloudUploadDaoUserCloudId = cloudUploadDao.getUserCloudId();
					final int workoutDaoUserCloudId = workoutDao.getUserCloudId();

					if (workoutDaoUserCloudId != cloudUploadDaoUserCloudId) {
						count++;
						// Both the old and the new id go into a set, so each distinct id appears
						// once in the report however many records carry it.
						corrections.add(cloudUploadDaoUserCloudId);
						corrections.add(workoutDaoUserCloudId);
						cloudUploadDao.setUserCloudId(workoutDaoUserCloudId);
						// Nothing in this task waits for these commits.
						cloudUploadDao.commitAsync(-1, null);
					}
				}
				Log2.verboseArgs(TAG, "migrate cloudWorkoutUploadDaosCorrected ", count, "of", total);

				// Reported only when something changed; HashSet iteration leaves the order of the
				// listed ids unspecified.
				if (count > 0) {
					final StringBuilder sb = new StringBuilder();
					sb.append("= CloudWorkoutUploadV2Migration =\n\n");
					sb.append("cloudWorkoutUploadDaosCorrected:: ").append(count).append("\n");
					for (Integer cloudId : corrections) {
						sb.append("cloudId::").append(cloudId).append("\n");
					}
					StdAnalyticsManager.trackErrorWithReason("NOT-ERROR-cloudWorkoutUploadDaosCorrected", sb.toString());
				}
			}

			@Override
			public void onResult(@NonNull List<CloudWorkoutUploadDao> daos) {
				succeed(migrationCallback);
			}
		});
	}

	@Override
	protected @NonNull String getKey() {
		return TAG;
	}

	@Override
	public int getPriority() {
		// Sorts after priority 1 tasks in the same manager list and, being non-negative, waits for
		// onStartup.
		return 2;
	}

	@Override
	public boolean requiresNetwork() {
		return false;
	}

}
