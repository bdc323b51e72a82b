/*
 * Runs one-time migration tasks one at a time and records each result in SharedPrefs under the
 * task's key, so finished tasks are not run again. initMigrations builds the list from
 * populateTasks, drops tasks already done or out of retries, and sorts the rest by priority.
 * checkStartMigration then starts a chain in which each task's callback persists its result and
 * starts the next runnable task. The shared MigrationState, guarded by synchronizing on it, holds
 * the pending tasks, the running flag and whether onStartup has happened. onStartup, network
 * reconnection and broadcast actions restart the chain.
 */
package app.migration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.http.NetworkUtils;
import app.log.Log2;
import app.receiver.ConnectivityReceiver;
import app.receiver.SimpleReceiver;
import app.util.SharedPrefs;
import app.util2.SafeList;
import app.analytics.events.StdAnalyticsManager;
import app.analytics.events.StdMigrationManagerEvent;
import broadcast.BroadcastSender;

import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

import java.util.Comparator;
import java.util.Iterator;

public abstract class MigrationManager extends StdManager {

	private static final String TAG = "StdMigrationManager";

	@SuppressLint("StaticFieldLeak")
	private static MigrationManager instance = null;

	/**
	 * Lazily fetched from StdApp on the first call; synchronized so concurrent callers get the
	 * same instance.
	 */
	public static synchronized @NonNull MigrationManager getInstance() {
		if (instance == null) {
			instance = StdApp.getManager(MigrationManager.class);
		}
		return instance;
	}

	// //////////////////////////////////////////////////////////////////////////////////////////
	// MigrationManager
	// //////////////////////////////////////////////////////////////////////////////////////////

	public abstract static class TaskCompleteReceiver extends BroadcastSender {

		private static final String PREFIX = TAG + '.';

		private static final String ACTION_TASK_COMPLETE = PREFIX + "MIGRATION_TASK_COMPLETE";

		/**
		 * startNextTask calls this only after persisting the result, so receivers already see the
		 * new status.
		 */
		private static synchronized void sendTaskComplete(@NonNull Context context, @NonNull String migrationTaskKey) {
			final Intent intent = new Intent(ACTION_TASK_COMPLETE);
			intent.putExtra("migrationTaskKey", migrationTaskKey);
			BroadcastSender.sendIntent(context, intent);
		}

		@Override
		protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
			switch (action) {
				case ACTION_TASK_COMPLETE:
					final String migrationTaskKey = intent.getStringExtra("migrationTaskKey");
					if (migrationTaskKey == null) {
						Log2.error(TAG, "onReceive no migrationTaskKey");
					} else {
						onTaskKeyComplete(migrationTaskKey);
					}
					break;
			}
		}

		@Override
		protected final void configureFilter(@NonNull IntentFilter intentFilter) {
			intentFilter.addAction(ACTION_TASK_COMPLETE);
		}

		protected void onTaskKeyComplete(@NonNull String migrationTaskKey) {
		}
	}

	/** Status of a task, persisted by its code */
	public enum MigrationStatus {

		SUCCESS(0),

		FAILED_RETRY(1),

		FAILED_GIVE_UP(2),

		/** Tasks that return this are not reported to analytics */
		SKIP(3);

		@NonNull
		public static final MigrationStatus[] VALUES = values();

		/**
		 * These codes are what gets persisted, so existing codes must not change, and -1 must stay
		 * unused because getMigrationStatus reads it as never run.
		 */
		private final int code;

		MigrationStatus(int code) {
			this.code = code;
		}

		@Nullable
		public static MigrationStatus fromCode(int code) {
			// Returns null for a code that no status has, which initMigrations then treats as
			// never run.
			for (MigrationStatus migrationStatus : VALUES) {
				if (migrationStatus.code == code) {
					return migrationStatus;
				}
			}
			return null;
		}

		public static boolean shouldRecord(@NonNull MigrationStatus migrationStatus) {
			switch (migrationStatus) {
				case SUCCESS:
				case FAILED_RETRY:
				case FAILED_GIVE_UP:
					return true;
				case SKIP:
					return false;
				// Reached only if a status is added without a case here; it is reported and
				// counted as recordable.
				default:
					Log2.reportAssertion(migrationStatus);
					return true;
			}
		}

		@NonNull
		public static String label(@NonNull MigrationStatus migrationStatus) {
			switch (migrationStatus) {
				case SUCCESS:
					return "SUCCESS";
				case FAILED_RETRY:
					return "FAILED_RETRY";
				case FAILED_GIVE_UP:
					return "FAILED_GIVE_UP";
				case SKIP:
					return "SKIP";
				default:
					Log2.reportAssertion(migrationStatus);
					return "UNKNOWN_" + migrationStatus;
			}
		}

		public int getCode() {
			return code;
		}

		@Override
		@NonNull
		public String toString() {
			return label(this);
		}

	}

	/** Passed into {@link MigrationTask#run(Context, MigrationCallback)} */
	public interface MigrationCallback {
		void onComplete(@NonNull MigrationTask migrationTask, @NonNull MigrationStatus migrationStatus);
	}

	private final static class MigrationState {
		/**
		 * Tasks still to run, in priority order once initMigrations has sorted them.
		 */
		final @NonNull SafeList<MigrationTask> tasks = new SafeList<>();
		/**
		 * True from checkStartMigration until startNextTask finds nothing runnable; it keeps a
		 * second chain from starting.
		 */
		boolean running;
		/**
		 * Set by onStartup and cleared by onStop; until it is set, only negative-priority tasks
		 * run.
		 */
		boolean allStarted;
	}

	private final @NonNull MigrationState state = new MigrationState();
	protected final @NonNull SharedPrefs prefs;

	private final @NonNull ConnectivityReceiver networkListener = new ConnectivityReceiver() {
		@Override
		protected void onConnected() {
			Log2.info(TAG, "<< NetworkIntentListener onNetworkConnected");
			// Tasks that were skipped for lack of network get another chance here.
			checkStartMigration();
		}
	};

	private final @NonNull SimpleReceiver actionReceiver = new SimpleReceiver() {

		private static final String PREFIX = "com.ralrevio.support.migration.StdMigrationManager.";

		private static final String ACTION_MIGRATE_ALL = PREFIX + "MIGRATE_ALL";

		private static final String ACTION_CLEAR_PARSE_USER_ID = PREFIX + "CLEAR_PARSE_USER_ID";

		private static final String ACTION_RERUN = PREFIX + "RERUN";

		@Override
		protected void configureFilter(@NonNull IntentFilter intentFilter) {
			intentFilter.addAction(ACTION_MIGRATE_ALL);
			intentFilter.addAction(ACTION_CLEAR_PARSE_USER_ID);
			intentFilter.addAction(ACTION_RERUN);
		}

		@Override
		protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
			Log2.warnArg(TAG, "onReceive", action);

			switch (action) {
				case ACTION_MIGRATE_ALL:
					// Refused while a chain runs, so the list is not rebuilt under a running task.
					if (isBusy()) {
						Log2.error(TAG, "onReceive cannot MIGRATE_ALL, busy");
					} else {
						// Calls clear2 on this manager's prefs, which hold statuses and retry
						// counts, then rebuilds the list and starts it.
						prefs.clear2();
						initMigrations();
						checkStartMigration();
					}
					break;
				case ACTION_RERUN:
					final String key = intent.getStringExtra("key");
					if (key == null) {
						Log2.error(TAG, "onReceive invalid key");
					} else {
						// Reruns a single task by key; unlike MIGRATE_ALL, this path does not
						// check isBusy.
						rerunMigrations(key);
					}
					break;
			}
		}
	};

	public MigrationManager(@NonNull Context context) {
		super(context);
		// prefs must be assigned before initMigrations, which reads statuses from it. As a result,
		// populateTasks runs inside this constructor, before any subclass field initializers.
		this.prefs = createPrefs(context);
		initMigrations();
	}

	@Override
	public void onStartup() {
		Log2.info(TAG, "onAllStarted");
		super.onStartup();
		synchronized (state) {
			// With allStarted set, non-negative tasks become runnable. If a chain is already
			// running, they are picked up when its current task completes.
			state.allStarted = true;
			checkStartMigration();
		}
	}

	@androidx.annotation.CallSuper
	@Override
	protected void onStart3() {
		Log2.info(TAG, "onStart");
		final Context context = getAppContext();
		networkListener.attach(context);
		actionReceiver.attach(context);

		checkStartMigration();

		// Still running means some task started here had not called back when run returned;
		// negative-priority tasks are expected to finish synchronously.
		if (isBusy()) {
			Log2.reportAssertion("A task with negative priority has started an async task");
		}
	}

	@androidx.annotation.CallSuper
	@Override
	protected void onStop() {
		Log2.info(TAG, "onStop");
		networkListener.detach();
		actionReceiver.detach();

		// Clears the task list; a later start finds nothing to run until initMigrations runs
		// again.
		synchronized (state) {
			state.allStarted = false;
			state.running = false;
			state.tasks.clear();
		}
	}

	private void checkStartMigration() {
		synchronized (state) {
			if (state.running) {
				Log2.info(TAG, "checkStartMigration already running");
			} else {
				state.running = true;
				startNextTask(null, null);
			}
		}
	}

	private void startNextTask(@Nullable MigrationTask lastTask, @Nullable MigrationStatus lastStatus) {
		Log2.infoArgs(TAG, "checkStartNextMigrationTask", lastTask, lastStatus);

		synchronized (state) {
			// lastTask is set only from a task's callback, which also passes a non-null status.
			if (lastTask != null) {
				state.tasks.remove(lastTask);

				final String key = lastTask.getKey();
				// The result is persisted before the next task is picked. FAILED_RETRY also raises
				// the counter that initMigrations compares with getMaxRetries.
				this.prefs.putInt2(key, lastStatus.getCode());

				if (lastStatus == MigrationStatus.FAILED_RETRY) {
					final String rk = retryKey(lastTask);
					int retry = this.prefs.getInt(rk, 0);
					this.prefs.putInt2(rk, retry + 1);
				}

				TaskCompleteReceiver.sendTaskComplete(getAppContext(), key);
			}

			final Context context = getAppContext();
			final boolean isOnline = NetworkUtils.isOnline(context);

			MigrationTask nextTask = null;

			// Takes the first runnable task in priority order. Tasks skipped for priority or
			// network stay in the list, so a later task can run ahead of them.
			for (MigrationTask task : state.tasks) {
				if (state.allStarted || task.getPriority() < 0) {
					if (task.requiresNetwork() && !isOnline) {
						Log2.infoArg(TAG, "checkStartNextMigrationTask skipping (network)", task);
					} else {
						nextTask = task;
						break;
					}
				} else {
					Log2.infoArg(TAG, "checkStartNextMigrationTask skipping (priority)", task);
				}
			}

			// Nothing runnable ends the chain; remaining counts the tasks still waiting for
			// startup or network.
			if (nextTask == null) {
				int remaining = state.tasks.size();
				Log2.infoArgs(TAG, "checkStartNextMigrationTask no task can be run", remaining, "tasks remaining");
				state.running = false;
				onNoTasksRemaining(remaining);
			} else {
				Log2.infoArg(TAG, ">> StdMigrationTask migrate in checkStartNextMigrationTask", nextTask);
				// run is called while holding the state lock. A task that calls back synchronously
				// re-enters startNextTask on the same thread, so a chain of synchronous tasks
				// nests on the stack.
				nextTask.run(context, new MigrationCallback() {
					@Override
					public void onComplete(@NonNull MigrationTask migrationTask, @NonNull MigrationStatus migrationStatus) {
						Log2.infoArg(TAG, "<< StdMigrationTask migrate onComplete in checkStartNextMigrationTask", migrationTask);
						// The next task starts before this task's event is tracked, so for a chain
						// of synchronous tasks the events are tracked in reverse order.
						startNextTask(migrationTask, migrationStatus);
						if (MigrationStatus.shouldRecord(migrationStatus)) {
							StdAnalyticsManager.trackEvent(new StdMigrationManagerEvent(
									migrationTask.getKey(),
									migrationStatus));
						}
					}
				});
				// Called after run returns, so for a task that finished synchronously it comes
				// after the tasks started from that task's callback.
				onTaskStarted(nextTask);
			}
		}
	}

	public boolean isBusy() {
		synchronized (state) {
			return state.running;
		}
	}

	/** Optional. Called at the start of the next task */
	protected void onTaskStarted(@NonNull MigrationTask nextTask) {
	}

	/** Called when no further task can be run, with the number of tasks left */
	protected void onNoTasksRemaining(int remaining) {
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Migrations
	// ///////////////////////////////////////////////////////////////////////////

	private static @NonNull SharedPrefs createPrefs(@NonNull Context context) {
		return new SharedPrefs(context, TAG);
	}

	@NonNull
	private static String retryKey(@NonNull MigrationTask task) {
		// rerunMigrations leaves this counter in place, so a rerun task keeps its earlier retry
		// count.
		return task.getKey() + "-retry";
	}

	/** Store all the tasks in this collection */
	protected abstract void populateTasks(@NonNull SafeList<MigrationTask> tasks);

	/** Pull all stored tasks, filter out already run ones and sort */
	private void initMigrations() {
		synchronized (state) {
			state.tasks.clear();
			populateTasks(state.tasks);

			for (Iterator<MigrationTask> it = state.tasks.iterator(); it.hasNext(); ) {
				final MigrationTask task = it.next();
				final String key = task.getKey();
				final MigrationStatus status = getMigrationStatus(key);

				if (status == null) {
					// Task has not been run
					continue;
				}

				Log2.infoArgs(TAG, "initMigration", task, status);

				switch (status) {
					case SUCCESS:
					case FAILED_GIVE_UP:
						// Remove task if it has succeeded or fully failed
						it.remove();
						break;
					// startNextTask removed this task from the list after its FAILED_RETRY, so it
					// runs again only when this method next rebuilds the list.
					case FAILED_RETRY:
						final int maxRetries = task.getMaxRetries();
						int retries = this.prefs.getInt(retryKey(task), 0);
						// Example with getMaxRetries 2: counts of 1 and 2 keep the task, and a
						// count of 3 gives up, allowing three runs in all. With 0, the first
						// FAILED_RETRY gives up.
						if (maxRetries == 0 || retries > maxRetries) {
							Log2.warnArgs(TAG, "initMigration no more retries ", key, retries, maxRetries);
							// Persisting FAILED_GIVE_UP makes later rebuilds drop the task without
							// reading the counter.
							this.prefs.putInt2(key, MigrationStatus.FAILED_GIVE_UP.getCode());
							it.remove();
						}
						break;
				}
			}

			// Sorted by priority
			state.tasks.sortKeepDups(new Comparator<MigrationTask>() {
				@Override
				public int compare(@NonNull MigrationTask o1, @NonNull MigrationTask o2) {
					// Ascending, so negative priorities come first.
					return o1.getPriority() - o2.getPriority();
				}
			});
		}
	}

	/** Getter for task status */
	public @Nullable MigrationStatus getMigrationStatus(@NonNull String key) {
		// -1 stands for no stored status.
		final int code = prefs.getInt(key, -1);
		return code == -1 ? null : MigrationStatus.fromCode(code);
	}

	/** Call to retry a migration or set of migrations */
	public void rerunMigrations(@NonNull String... keys) {
		for (String key : keys) {
			// Only the status keys are removed. If a chain is running, checkStartMigration returns
			// early and the rebuilt list is used when the current task completes.
			prefs.remove2(key);
		}
		initMigrations();
		checkStartMigration();
	}

}
