package app.migration;

import android.content.Context;

import androidx.annotation.NonNull;

import app.migration.MigrationManager.MigrationCallback;
import app.migration.MigrationManager.MigrationStatus;

public abstract class MigrationTask {

	/**
	 * Each call stores the status and starts the next task, so a run must finish exactly once.
	 */
	protected void finish(@NonNull MigrationCallback migrationCallback, @NonNull MigrationStatus migrationStatus) {
		migrationCallback.onComplete(this, migrationStatus);
	}

	protected void fail(@NonNull MigrationCallback migrationCallback) {
		finish(migrationCallback, MigrationStatus.FAILED_GIVE_UP);
	}

	protected void retry(@NonNull MigrationCallback migrationCallback) {
		finish(migrationCallback, MigrationStatus.FAILED_RETRY);
	}

	protected void skip(@NonNull MigrationCallback migrationCallback) {
		finish(migrationCallback, MigrationStatus.SKIP);
	}

	protected void succeed(@NonNull MigrationCallback migrationCallback) {
		finish(migrationCallback, MigrationStatus.SUCCESS);
	}

	/**
	 * Unique key (persisted)
	 */
	protected abstract @NonNull String getKey();

	/**
	 * Tasks run in ascending order; negative priorities may run before all managers have started
	 */
	public abstract int getPriority();

	/**
	 * If true, migration task will not run unless online
	 */
	public abstract boolean requiresNetwork();

	/**
	 * Retries allowed after a FAILED_RETRY result, 0 means none
	 */
	public int getMaxRetries() {
		// With 0, the first FAILED_RETRY becomes FAILED_GIVE_UP on the next load. With n, the task
		// runs at most n + 1 times.
		return 0;
	}

	/**
	 * Runs the task and reports its result through the callback
	 */
	public abstract void run(@NonNull Context context, @NonNull MigrationCallback migrationCallback);

	@Override
	public @NonNull String toString() {
		// The key doubles as the label in logs.
		return getKey();
	}

}
