/*
 * Queues registered segment providers and syncs them one after another on a single background
 * task, broadcasting start and completion events that SyncEventReceiver subclasses turn into
 * callbacks. syncAllProviders and syncProvider add providers to a pending queue without duplicates
 * and then call syncPendingProviders. That method starts a task only if none is running, and the
 * task pops providers until the queue is empty. The provider list, the queue, the current provider
 * and the syncing flag live together in one SyncState object, which also serves as the lock. The
 * time of the last successful provider sync is kept in shared preferences.
 */
package segments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util2.SafeList;
import app.log.Log2;
import app.log.LogFormat;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.util.SharedPrefs;
import broadcast.BroadcastSender;

import com.ralrevio.support.managers.StdManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Synchronize Segment Providers with the local database, downloading new/updated data,
 * deleting old data, as appropriate.
 * 
 * Make sure to add SegmentProviders before calling any of the sync methods :-)
 */
public class SegmentSyncManager extends StdManager {
	
	@NonNull
	private static final String TAG = "StdSegmentSyncManager";
	
	/**
	 * Shared state guarded by synchronizing on this instance itself; every read or write of these
	 * fields in the manager happens inside synchronized (syncLock).
	 */
	private static class SyncState {
		@Nullable
		SegmentSupport currentProvider;
		@NonNull
		final List<SegmentSupport> providers = new ArrayList<>();
		@NonNull
		final SafeList<SegmentSupport> pendingQueue = new SafeList<>();
		boolean syncing = false;
	}
	
	@NonNull
	private final SyncState syncLock = new SyncState();
	
	@NonNull
	private final Context context;
	
	@NonNull
	private final SharedPrefs preferences;
	
	public SegmentSyncManager(@NonNull Context context) {
		super(context);
		this.context = context;
		this.preferences = new SharedPrefs(context, "SegmentSyncManager");
	}
	
	@Override
    protected void onStart3() {
    	// nothing
    }
    
    @Override
    protected void onStop() {
    	// nothing
    }

	@NonNull
	@Override
	protected String getLogTag() {
		return TAG;
	}

	/**
	 * Callers already hold syncLock, and Java monitors are reentrant, so the nested synchronized
	 * block here does not deadlock. It returns true whether it starts a task or finds one running.
	 */
	@SuppressLint("StaticFieldLeak")
	private boolean syncPendingProviders() {
		synchronized (syncLock) {
			if (syncLock.syncing) {
				Log2.warn(TAG, "syncPendingProviders sync already in progress");
				// No second task is started, because the running task keeps popping the queue
				// until it is empty, so providers queued now are synced by it.
				return true;
			} else {
				syncLock.syncing = true;
			}
		}

		enqueueTask(new StdManager.BackgroundTask<Void>(TAG + "-syncPendingProviders") {

			@Nullable
			@Override
			protected Void doInBackground() {
				SyncEventReceiver.sendSyncStarted(context);

				while(true) {
					SegmentSupport segmentSupport;
					synchronized (syncLock) {
						syncLock.currentProvider = syncLock.pendingQueue.popFirst();
						segmentSupport = syncLock.currentProvider;
						// Cleared under the same lock as the empty pop, so a later request
						// starts a new task.
						if (segmentSupport == null) syncLock.syncing = false;
					}

					// An empty queue ends the task.
					if (segmentSupport == null) return null;

					SegmentProviderType segmentProviderType = segmentSupport.getProviderType();

					// An unauthorised provider gets deleteAllLocal instead. For Strava this
					// deletes local segment data, and the returned count is logged.
					if (segmentSupport.isAuthorized()) {
						// Each authorised provider gets its own started/complete broadcast pair
						// around its sync, sent whether sync reports success or failure.
						SyncEventReceiver.sendProviderSyncStarted(context, segmentProviderType);

						long startMs = TimePeriod.upTimeMs();

						Log2.info(TAG, "syncPendingProviders sync", segmentProviderType);
						boolean success = segmentSupport.sync(context);
						Log2.infoOrError(TAG, success, "syncPendingProviders sync " + segmentProviderType, LogFormat.okOrFailed(success), "took", TimePeriod.msSince(startMs), "ms");

						SyncEventReceiver.sendProviderSyncComplete(context, segmentProviderType);

						if (success) {
							// The last-sync time moves forward only on success and is not kept per
							// provider, so it records the latest successful sync of any provider.
							preferences.putLong2(LAST_SYNC_TIME_MS_KEY, TimeInstant.currentMillis());
						}
					} else {
						Log2.info(TAG, "syncPendingProviders not authorized", segmentProviderType, "deleted", segmentSupport.deleteAllLocal(context), "segments");
					}
				}
			}

			@Override
			protected void onPostExecute(@Nullable Void aVoid) {
				// The syncing flag is already cleared inside doInBackground, so isSyncing can read
				// false, and a new task can start, before this completion broadcast is sent.
				SyncEventReceiver.sendSyncComplete(context);
			}

		});

		return true;
	}
	
	/**
	 * Providers are appended with no duplicate check. A provider added twice is still queued once
	 * per request, since queueing goes through addUnique.
	 */
	public void addProvider(@NonNull SegmentSupport provider) {
		Log2.info(TAG, "addProvider", provider);
		
		synchronized (syncLock) {
			syncLock.providers.add(provider);
		}
	}
	
	private static final String LAST_SYNC_TIME_MS_KEY = "lastSyncTimeMs";
	
	/**
	 * Returns -1 until some provider has synced successfully.
	 */
	public long getLastSyncTimeMs() {
		synchronized (syncLock) {
			return preferences.getLong(LAST_SYNC_TIME_MS_KEY, -1);
		}
	}
	
	/**
	 * Checks isAvailable, not just authorisation. For the Strava provider that also needs a
	 * locally stored premium or summit athlete.
	 */
	public boolean isAnyProviderAllowed() {
		synchronized (syncLock) {
			for (SegmentSupport segmentSupport : syncLock.providers) {
				if (segmentSupport.isAvailable()) {
					return true;
				}
			}
			return false;
		}
	}

	public boolean hasEnabledAuthenticatedProvider() {
		synchronized (syncLock) {
			for (SegmentSupport segmentSupport : syncLock.providers) {
				// True only for a provider where both isEnabled and isAuthorized hold.
				if (segmentSupport.isEnabled() && segmentSupport.isAuthorized()) {
					return true;
				}
			}
			return false;
		}
	}

	public boolean isSyncing() {
		synchronized (syncLock) {
			return syncLock.syncing;
		}
	}
	
	/**
	 * Every registered provider is queued and those already pending are skipped. The call always
	 * returns true, because syncPendingProviders does.
	 */
	public boolean syncAllProviders() {
		synchronized (syncLock) {
			for (SegmentSupport segmentSupport : syncLock.providers) {
				boolean added = syncLock.pendingQueue.addUnique(segmentSupport);
				if (added) {
					Log2.info(TAG, "syncAllProviders added", segmentSupport);
				} else {
					Log2.info(TAG, "syncAllProviders already added", segmentSupport);
				}
			}
			return syncPendingProviders();
		}
	}
	
	/**
	 * If no registered provider has this type, nothing is queued but syncPendingProviders still
	 * runs. An idle manager then starts a task that finds the queue empty and only sends the sync
	 * started and complete broadcasts.
	 */
	public boolean syncProvider(@NonNull SegmentProviderType segmentProviderType) {
		synchronized (syncLock) {
			for (SegmentSupport segmentSupport : syncLock.providers) {
				if (segmentSupport.getProviderType() == segmentProviderType) {
					boolean added = syncLock.pendingQueue.addUnique(segmentSupport);
					if (added) {
						Log2.info(TAG, "syncProvider added", segmentSupport);
					} else {
						Log2.info(TAG, "syncProvider already added", segmentSupport);
					}
				}
			}
			return syncPendingProviders();
		}
	}
	
	/**
	 * Sync Broadcast messages
	 */
	public static class SyncEventReceiver extends BroadcastSender {
		
		/**
		 * All four action strings share this prefix, and configureFilter registers exactly these
		 * four.
		 */
		private static final String ACTION_PREFIX            = "com.ralrevio.support.segments.sync.";
		
		private static final String ACTION_SYNC_STARTED      = ACTION_PREFIX + "SYNC_STARTED";
		private static final String ACTION_SYNC_COMPLETE     = ACTION_PREFIX + "SYNC_COMPLETE";
		
		private static final String ACTION_PROVIDER_SYNC_STARTED = ACTION_PREFIX + "PROVIDER_SYNC_STARTED";
		private static final String ACTION_PROVIDER_SYNC_COMPLETE = ACTION_PREFIX + "PROVIDER_SYNC_COMPLETE";
		
		public static void sendSyncStarted(@NonNull Context c) {
			sendIntent(c, new Intent(ACTION_SYNC_STARTED));
		}

		public static void sendSyncComplete(@NonNull Context c) {
			sendIntent(c, new Intent(ACTION_SYNC_COMPLETE));
		}
		
		public static void sendProviderSyncStarted(@NonNull Context c, @NonNull SegmentProviderType type) {
			Intent intent = new Intent(ACTION_PROVIDER_SYNC_STARTED);
			// The enum travels as a Serializable extra, and onIntentReceived casts it back from
			// getSerializableExtra under the same key.
			intent.putExtra("providerType", type);
			sendIntent(c, intent);
		}
		
		public static void sendProviderSyncComplete(@NonNull Context c, @NonNull SegmentProviderType type) {
			Intent intent = new Intent(ACTION_PROVIDER_SYNC_COMPLETE);
			intent.putExtra("providerType", type);
			sendIntent(c, intent);
		}
		
		/**
		 * Called when a sync starts.
		 */
		protected void onSyncStarted() {
			// Not implemented
		}
		
		/**
		 * Called when a sync completes.
		 */
		protected void onSyncComplete() {
			// Not implemented
		}
		
		protected void onProviderSyncStarted(@NonNull SegmentProviderType type) {
			// Not implemented
		}
		
		protected void onProviderSyncComplete(@NonNull SegmentProviderType type) {
			// Not implemented
		}
		
		/**
		 * Final, so subclasses override only the hook methods. A provider event whose type extra
		 * is missing is dropped without calling its hook, and unknown actions fall through the
		 * switch.
		 */
		@Override
		protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
			switch (action) {
			case ACTION_SYNC_STARTED: 
				onSyncStarted();
				break;
				
			case ACTION_SYNC_COMPLETE: 
				onSyncComplete();
				break;
				
			case ACTION_PROVIDER_SYNC_STARTED:
				SegmentProviderType type1 = (SegmentProviderType) intent.getSerializableExtra("providerType");
				if (null == type1) return;
				onProviderSyncStarted(type1);
				break;
				
			case ACTION_PROVIDER_SYNC_COMPLETE:
				SegmentProviderType type2 = (SegmentProviderType) intent.getSerializableExtra("providerType");
				if (null == type2) return;
				onProviderSyncComplete(type2);
				break;
			}
		}
		
		@Override
		protected final void configureFilter(@NonNull IntentFilter filter) {
			filter.addAction(ACTION_SYNC_STARTED);
			filter.addAction(ACTION_SYNC_COMPLETE);
			filter.addAction(ACTION_PROVIDER_SYNC_COMPLETE);
			filter.addAction(ACTION_PROVIDER_SYNC_STARTED);
		}
	}
}
