/*
 * Shows a list of edit cards for one stored workout and applies the edits the cards collect.
 * onResume asks StdPeriodDao for the workout, then a debounced reload builds the workout details
 * and a period editor, and refreshView turns the result into the card list. Card callbacks
 * register edits on editTask's importer or store trim bounds, and acceptEdits runs that task,
 * adding a FIT trim commit and a second run for lap-splittable workouts. Listeners attached in
 * onStart and detached in onStop reload the list on workout changes and finish the host on
 * deletion, reporting result code 98 for a saved edit or revert and 99 for a deletion.
 */
package com.ralrevio.support.ui.workoutedit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;
import androidx.core.content.ContextCompat;

import app.env.NamedHandler;
import app.log.Log2;
import app.log.LogFormat;
import app.receiver.ConnectivityReceiver;
import app.units.TimePeriod;
import app.cloud.CloudId;
import app.config2.FileManager;
import app.metrics.ChartMetric;
import app.metrics.StdWorkoutDetailsDataTask;
import app.metrics.StdWorkoutDetailsResult;
import app.fit.session.FitFile;
import app.fit.session.StdFitWorkoutEditor;
import app.fit.session.StdPeriodDao;
import app.fit.session.StdPeriodDao.ChangeReceiver;
import app.fit.session.StdPeriodDao.PeriodCallback;
import app.fit.session.WorkoutTransferStateManager;
import app.fit.session.WorkoutTransferStateManager.TransferState;
import app.fit.session.WorkoutTransferStateManager.TransferStateReceiver;
import app.fit.session.WorkoutEditTask;
import app.fit.session.WorkoutEditTask.EditCallback;
import app.fit.session.WorkoutId;
import com.ralrevio.boltcompanion.R;
import app.device.DistanceUnit;

import com.ralrevio.crux.fit.CruxFitWorkoutImporterEditJobs;
import com.ralrevio.crux.workout.CruxWorkoutPeriodEditor;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.view.StdRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that lists the cards used to edit a stored workout.
 */
public class EditWorkoutFragment extends StdListFragment 
		implements EditWorkoutCard.CardListener {

	//- Data ---------------------------------------------------------
	
	@NonNull 
	private static final String TAG = "UIEditWorkoutFragment";
	
	/**
	 * Card types in display order, rebuilt by refreshView; the recycler's item count and view
	 * types are read from it.
	 */
	@NonNull
	private final List<WorkoutCardType> items = new ArrayList<>();
	
	/**
	 * Posts the delayed reload in reloadFitSoon; its pending messages are cleared on each call, so
	 * only the latest request runs.
	 */
	@NonNull
	private final NamedHandler reloadHandler = new NamedHandler(TAG);
	
	/**
	 * Posts the extra cloud status refresh scheduled 3 seconds after a transfer completes.
	 */
	@NonNull
	private final NamedHandler cloudHandler = new NamedHandler(TAG);
	
	/**
	 * Set only in the details task's onResult; most card callbacks and bindViewHolder do nothing
	 * while it is null.
	 */
	@Nullable 
	private StdWorkoutDetailsResult detailsData;
	
	/**
	 * Last seen transfer state for transfer type 2, read in onCreate only when a current cloud id
	 * with a positive server id exists.
	 */
	@Nullable 
	TransferState cloudSyncState = null;
	
	/**
	 * Non-null while a details load is in flight; reloadFitData refuses to start a second load
	 * until onResult clears it.
	 */
	@Nullable
	private StdWorkoutDetailsDataTask detailsTask;
	
	/**
	 * Starts as an empty object and is replaced by the result of StdPeriodDao.observeWorkout in
	 * refreshWorkout.
	 */
	@Nullable 
	private StdPeriodDao workoutDao = new StdPeriodDao();
	
	/**
	 * Built on the worker thread in onDataReady and read on the main thread by getPeriodEditor and
	 * acceptEdits.
	 */
	@Nullable 
	private CruxWorkoutPeriodEditor cruxWorkoutPeriodEditor;
	
	/**
	 * Replaced in onCreate by the id from the arguments, which may be null when the bundle holds
	 * none.
	 */
	@Nullable 
	private WorkoutId stdWorkoutId = new WorkoutId("", 0);
	
	/**
	 * On reconnect, refreshCloudSyncStatus re-queries the workout, which leads to a debounced
	 * reload.
	 */
	@NonNull 
	private final ConnectivityReceiver networkListener = new ConnectivityReceiver() {
		@Override
		protected void onConnected() {
			Log2.info(TAG, "<< NetworkIntentListener onNetworkConnected");
			refreshCloudSyncStatus("onNetworkConnected");
		}
	};
	
	/**
	 * Created in onCreate with true, and only when a workout id is present; it gathers the card
	 * edits and applies them on accept.
	 */
	@Nullable
	private WorkoutEditTask editTask;
	
	/**
	 * Created with false alongside editTask and run only by revertToOriginal.
	 */
	@Nullable
	private WorkoutEditTask revertTask;
	
	/**
	 * Absolute trim bounds in ms, set by onWorkoutTrimmed; both must be non-zero before a trim is
	 * registered.
	 */
	private long trimStartMs = 0;
	private long trimEndMs = 0;
	
	/**
	 * Ignores events for other workouts and any transfer type other than 2.
	 */
	@NonNull 
	private final TransferStateReceiver transferStateListener = new TransferStateReceiver() {
		
		@Override
		protected void onTransferStateChanged(@NonNull WorkoutId workoutId, @NonNull TransferState state, int transferType) {
			if (!workoutId.equals(stdWorkoutId)) {
				return;
			}
			Log2.info(TAG, "<< StdWorkoutTransferStateManager onTransferStateChanged", workoutId, state);
			
			switch (transferType) {
			case 2:
				switch (state) {
				case COMPLETE:
					// When a non-complete state turns COMPLETE, the status is refreshed at once by
					// the check below and again 3000 ms later.
					if (cloudSyncState != null && !cloudSyncState.isComplete()) {
						cloudHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								refreshCloudSyncStatus("cloud state changed");
							}
						}, 3000);
					}
					break;
				}
				// Stores and refreshes only on a real change, so repeated events with the same
				// state cause no reload.
				if (cloudSyncState != state) {
					cloudSyncState = state;
					refreshCloudSyncStatus("cloud state changed");
				}
				break;
			}
		}
	};
	
	/**
	 * Session and workout changes for this id trigger a debounced reload with the busy overlay
	 * shown.
	 */
	@NonNull 
	private final ChangeReceiver periodDaoListener = new ChangeReceiver() {
		
		@Override 
		protected void onSessionChanged(@NonNull WorkoutId workoutId, int sessionIndex) {
			if (!stdWorkoutId.equals(workoutId)) {
				return;
			}
			Log2.debug(TAG, "<< StdPeriodDao onSessionChanged", workoutId, sessionIndex);
			reloadFitSoon("onSessionChanged", true);
		}
		
		@Override 
		protected void onWorkoutChanged(@NonNull WorkoutId workoutId, @Nullable String key) {
			if (!stdWorkoutId.equals(workoutId)) {
				return;
			}
			Log2.debug(TAG, "<< StdPeriodDao onWorkoutChanged", workoutId);
			reloadFitSoon("onWorkoutChanged", true);
		}
		
		@Override 
		protected void onWorkoutDeleted(@NonNull WorkoutId workoutId) {
			if (!stdWorkoutId.equals(workoutId)) {
				return;
			}
			Log2.info(TAG, "<< StdPeriodDao onWorkoutDeleted", workoutId);
			// Result code 99 tells the host's caller that the workout is gone; the activity then
			// closes.
			Activity hostActivity = getHostActivity();
			hostActivity.setResult(99);
			hostActivity.finish();
		}
	};
	
	//- Lifecycle -----------------------------------------
	
	@Override
	public void onCreate(@Nullable Bundle savedState) {
		// Reads the workout id saved by newInstance; without it no edit or revert task exists.
		Log2.verbose(TAG, "onCreate");
		super.onCreate(savedState);
		
		setHasOptionsMenu(true);
		
		stdWorkoutId = WorkoutId.fromBundle(getArgumentsOrNew(), "stdWorkoutId");
		if (stdWorkoutId == null) {
			Log2.error(TAG, "onCreate no stdWorkoutId");
		} else {
			editTask = new WorkoutEditTask(stdWorkoutId, true);
			revertTask = new WorkoutEditTask(stdWorkoutId, false);
			CloudId cloudId = CloudId.getCurrent();
			// The cloud transfer state is only looked up for a current cloud id with a positive
			// server id.
			if (cloudId != null && cloudId.getServerId() > 0) {
				cloudSyncState = WorkoutTransferStateManager.getInstance().getCloudTransferState(stdWorkoutId);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log2.verbose(TAG, "onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.ui_edit_workout_fragment, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The accept item starts the save; the item is still passed on to the base class.
		if (item.getItemId() == R.id.action_accept) {
			acceptEdits();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log2.info(TAG, "onResume");
		// Reloads every time the fragment resumes, which also picks up changes made in the
		// split/merge or graph activities.
		refreshWorkout();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Activity hostActivity = getHostActivity();
		// Listeners live only between onStart and onStop; onStop detaches all three.
		periodDaoListener.attach(hostActivity);
		transferStateListener.attach(hostActivity);
		networkListener.attach(hostActivity);
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    
	    transferStateListener.detach();
	    networkListener.detach();
	    periodDaoListener.detach();
	}
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedState) {
		super.onViewCreated(view, savedState);
		View busyOverlay = view.findViewById(getBusyOverlayId());
		// The busy overlay gets a white background that covers the cards while data loads.
		busyOverlay.setBackgroundColor(ContextCompat.getColor(getHostActivity(), R.color.white));
	}
	
	
	//- CardListener --------------------------------------------------------
	@Override
	public boolean canRevert() {
		// Revert is offered only when a backup of the FIT workout exists for this id.
		return FileManager.getInstance().hasFitWorkoutBackup(stdWorkoutId);
	}

	@Override
	public void onRevert() {
		// The confirmation dialog needs a live activity; without one the revert is not offered.
		Activity activity = getLiveActivity();
		if (activity == null) {
			Log2.error(TAG, "onRevertToOriginal no activity");
			return;
		}
		
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		int title = R.string.revert_alert_title;
        
        int description = R.string.revert_alert_description;
        int no = R.string.cancel;
        int yes = R.string.edit_workout_revert_button;
        alert.setTitle(title);
        alert.setMessage(description);

        alert.setNegativeButton(no,
                new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// nothing to do here
					}
                    
                });
        // Only the positive button starts revertToOriginal; the negative button just dismisses.
        alert.setPositiveButton(yes,
                new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						revertToOriginal();
					}
                    
                });
        
        AlertDialog alertDialog = alert.create();
        if (alertDialog != null) {
        	alertDialog.show();
        }
		
	}

	
	
	@Override
	public void onDelete() {
		// Delete needs a loaded dao; the confirmation dialog then gates the markDeleted call.
		if (workoutDao == null) {
			Log2.error(TAG, "onDeleteWorkout no mWorkoutDao");
			return;
		}
		Activity activity = getHostActivity();
		Dialogs.showConfirmDialog(activity, 0, R.string.are_you_sure_del_workout, R.string.are_you_sure_del_cloud_disc, R.string.DELETE, R.string.CANCEL, new Dialogs.ButtonCallback() {
			
			@Override
			protected void onPositive() {
				// A reported deletion of this id reaches onWorkoutDeleted in periodDaoListener,
				// which sets result 99 and finishes the host.
				showBusyOverlay(1000);
				workoutDao.markDeleted(true, getLogTag());
			}
			
		});
	}
	
	@Override
	public void onWorkoutTrimmed(long startMs, long endMs) {
		if (detailsData == null || workoutDao == null) {
			Log2.verbose(TAG, "onWorkoutTrimmed no mData/mWorkoutDao");
			return;
		}
		// startMs and endMs are offsets from the workout start; with a start of 1,000,000, startMs
		// 5,000 and endMs 65,000 the bounds become 1,005,000 and 1,065,000.
		trimStartMs = workoutDao.getStartTimeMs() + startMs;
		trimEndMs = trimStartMs + (endMs-startMs);
	}

	@Override
	public void setWorkoutTitle(@NonNull String workoutTitle) {

		if (detailsData == null || workoutDao == null) {
			Log2.verbose(TAG, "onWorkoutTitleChanged no mData/mWorkoutDao");
			return;
		}
		
		// Titles longer than 243 characters are cut; a 300-character title keeps its first 243.
		if (workoutTitle.length() > 243) {
			workoutTitle = workoutTitle.substring(0,243);
		}
		
		// The name goes both to the dao, so the cards show it, and to the importer, so accept
		// saves it.
		workoutDao.setName(workoutTitle);
		editTask.getImporter().registerEdit_WorkoutName(workoutTitle);
		refreshView();
		
	}
	
	@Override
	public DistanceUnit getUnits() {
		// Falls back to METRIC when the details hold no value here.
		if (detailsData.getWorkoutSummary() == null) {
			return DistanceUnit.METRIC;
		}
		return detailsData.getWorkoutSummary();
	}
	
	@Override
	public float getPoolSize() {
		// Returns 0 when details are not loaded or the value is null; setPoolSize compares against
		// this.
		if (detailsData == null || workoutDao == null) {
			Log2.verbose(TAG, "getPoolLengthM no mData/mWorkoutDao");
			return 0;
		}
		Float poolLength = detailsData.getAverageSpeed();
		if (poolLength == null) {
			Log2.warn(TAG, "getPoolLengthM expected value for poolLengthM but found null");
			return 0;
		}
		return poolLength;
	}
	
	@Override
	public void setPoolSize(float poolSizeM) {
		// An edit is registered only when the size differs from the current value.
		if (poolSizeM != getPoolSize()) {
			editTask.getImporter().registerEdit_PoolLengthM(poolSizeM);
		}
	}

	@Override
	public boolean canSplitLaps() {
		// Workout type 25 is the one that allows lap splitting, and acceptEdits uses this check to
		// add the FIT commit pass.
		return workoutDao.getCruxWorkoutType() == 25;
	}

	@Override // EditWorkoutCard.CardListener
	public void onSplitOrMerge(int sessionIndex) {
		// Request code 98 is used for session 0 and 99 for any other; session 2 launches with 99.
		UIEditSwimSplitMergeActivity.LAUNCHER.launch(getHostActivity(), stdWorkoutId, sessionIndex, sessionIndex == 0 ? 98 : 99);

	}

	@Override
	public void setWorkoutType(int featureType) {
		if (workoutDao == null) {
			Log2.error(TAG, "onWorkoutTypeChanged no mWorkoutDao");
			return;
		}
		
		// Registers a type edit only when the chosen type differs from the stored one.
		if (workoutDao.getCruxWorkoutType() != featureType) {
			editTask.getImporter().registerEdit_WorkoutType(featureType);
		}
		
	}

	@Override
	public void onSessionSelected(int sessionIndex) {
		if (stdWorkoutId == null) {
			Log2.error(TAG, "launchTrimGraphActivity no mStdWorkoutId");
			return;
		}
		UIEditMultiSportGraphActivity.LAUNCHER.launch(getHostActivity(), stdWorkoutId, sessionIndex, 99);
	}
	
	@NonNull
	@Override
	public CruxWorkoutPeriodEditor getPeriodEditor() {
		CruxWorkoutPeriodEditor cruxWorkoutPeriodEditor_lcl = cruxWorkoutPeriodEditor;
		// A fresh editor is returned so the non-null contract holds, but it is not stored, so
		// changes to it are not seen by acceptEdits.
		if (cruxWorkoutPeriodEditor_lcl == null) {
			Log2.error(TAG, "getCruxWorkoutPeriodEditor no mCruxWorkoutPeriodEditor");
			cruxWorkoutPeriodEditor_lcl = new CruxWorkoutPeriodEditor();
		}
		return cruxWorkoutPeriodEditor_lcl;
	}
	
	/**
	 * Callback carrying a workout id, an int result and a reason string.
	 */
	public interface EditListener {
	    
	    void onEdit(@NonNull WorkoutId workoutId, int result, 
	    		@NonNull String reason);
	    
	}
	
	//- Internal ---------------------------------------------------------------------

	/** Call to recreate {@link #items} */
	@UiThread
	private void refreshView() {
		// Does nothing until both details and dao are loaded.
		if (detailsData == null || workoutDao == null) {
			Log2.error(TAG, "refreshView no mData/mWorkoutDao");
			return;
		}
		
		// The card set is taken from the dao each time, then updateListState from the base class
		// redraws the list.
		items.clear();
		items.addAll(EditWorkoutCard.getCardTypes(workoutDao));
		
		updateListState();
	}

	@UiThread
	private void refreshWorkout() {
		if (stdWorkoutId == null) {
			Log2.error(TAG, "refreshWorkout no mStdWorkoutId");
			return;
		}

		Log2.verbose(TAG, ">> StdPeriod queryWorkout in refreshWorkout");
		// Each call asks for the workout again; a null result leaves the current dao and cards
		// untouched.
		StdPeriodDao.observeWorkout(stdWorkoutId, new StdPeriodDao.PeriodCallback() {
			@Override
			public void onResult(@Nullable StdPeriodDao workoutDao_lcl_result) {
				boolean workoutDao_lcl_result_isNotNull = (workoutDao_lcl_result != null);
				Log2.verboseOrError(TAG, workoutDao_lcl_result_isNotNull, 
						"<< StdPeriodDao queryWorkout onComplete in refreshWorkout", workoutDao_lcl_result);
				
				if (!workoutDao_lcl_result_isNotNull) {
					return;
				}

				workoutDao = workoutDao_lcl_result;

				// A new dao always triggers a debounced reload with the overlay shown.
				reloadFitSoon("onCreate workout found", true);
			}
		});
	}

	/**
	 * Runs on a worker thread and returns null if the id, FIT directory, FIT file or parsing is
	 * missing or fails.
	 */
	@Nullable
	@WorkerThread
	private static CruxWorkoutPeriodEditor createPeriodEditor(@Nullable WorkoutId id) {
		Log2.verbose(TAG, "reloadCruxWorkoutPeriodEditor");

		final long busyStartMs = TimePeriod.upTimeMs();

		if (id == null) {
			Log2.error(TAG, "reloadCruxWorkoutPeriodEditor no mStdWorkoutId");
			return null;
		}

		File fitDir = FileManager.getInstance().getFitDir();

		if (fitDir == null) {
			Log2.error(TAG, "reloadCruxWorkoutPeriodEditor FS error");
			return null;
		}

		FitFile fitFile = FitFile.queryFirstByKey(fitDir, id);

		if (fitFile == null) {
			Log2.error(TAG, "reloadCruxWorkoutPeriodEditor queryFirst FAILED", id);
			return null;
		}

		File file = fitFile.getFile();
		Log2.verbose(TAG, "reloadCruxWorkoutPeriodEditor", file);

		CruxWorkoutPeriodEditor workoutEditor = new CruxWorkoutPeriodEditor();

		// The editor is returned only when buildFromFit succeeds on the found FIT file.
		if (!workoutEditor.buildFromFit(file)) {
			Log2.error(TAG, "reloadCruxWorkoutPeriodEditor buildFromFit FAILED");
			return null;
		}

		Log2.verbose(TAG, "reloadCruxWorkoutPeriodEditor took", TimePeriod.msSince(busyStartMs), "ms");

		return workoutEditor;
	}

	/**
	 * Loads workout details asynchronously; the period editor is built in onDataReady before
	 * onResult runs on the main thread.
	 */
	@SuppressLint("StaticFieldLeak")
	@UiThread
	private void reloadFitData(@NonNull final String reason, boolean showBusy) {

		Activity activity = getLiveActivity();
		if (activity == null) {
			Log2.error(TAG, "reloadFit no activity", reason);
			return;
		}
		
		// Only one load runs at a time; a call during a load is dropped rather than queued.
		if (detailsTask != null) {
			Log2.warn(TAG, "reloadFit already in progress", reason);
			return;
		}
		
		if (workoutDao == null) {
			Log2.error(TAG, "reloadFit no mWorkoutDao");
			return;
		}
		
		if (showBusy) {
			showBusyOverlay(1000);
		}
		// The task object is kept in detailsTask so overlapping calls see a load in progress.
		detailsTask = new StdWorkoutDetailsDataTask(TAG, activity, workoutDao) {
			@MainThread 
			@Override 
			protected void onResult(@Nullable StdWorkoutDetailsResult data_lcl_result) {
				Log2.verbose(TAG, "<< StdWorkoutDetailsDataTask onComplete in reloadFit");
								
				Activity liveActivity = getLiveActivity();
				if (liveActivity == null) {
					Log2.error(TAG, "reloadFit no activity");
					return;
				}

				hideBusyOverlay();
				
				detailsData = data_lcl_result;
				detailsTask = null;
				
				// If either the details or the period editor is missing, the page cannot be shown
				// and the host activity is closed.
				if (detailsData == null || cruxWorkoutPeriodEditor == null) {
					Log2.error(TAG, "reloadFit no mData/mCruxWorkoutPeriodEditor");
					liveActivity.finish();
					return;
				}
				
				refreshView();
			}
			
			@WorkerThread 
			@Override 
			protected void onDataReady(@NonNull StdWorkoutDetailsResult data_lcl_result) {
				Log2.verbose(TAG, "<< StdWorkoutDetailsDataTask onPreComplete in reloadFit");
				// Runs on the worker thread so FIT parsing stays off the main thread; it finishes
				// before onResult reads the field.
				cruxWorkoutPeriodEditor = createPeriodEditor(stdWorkoutId);
			}
		};
		
		Log2.verbose(TAG, ">> StdWorkoutDetailsDataTask start in reloadFit", reason);
		detailsTask.startAsync(activity);
	}
	
	/**
	 * Debounces reloads: three calls 200 ms apart produce one reload 1000 ms after the last.
	 */
	@UiThread
	private void reloadFitSoon(@NonNull final String reason, boolean showBusy) {
		if (showBusy) {
			showBusyOverlay(1000);
		}
		Log2.verbose(TAG, ">> Handler postDelayed in reloadFitSoon", reason);
		reloadHandler.removeCallbacksAndMessages(null);
		reloadHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Log2.verbose(TAG, "<< Handler run in reloadFitSoon", reason);
				// The overlay was already handled here, so the reload is told not to show it
				// again.
				reloadFitData(reason, false);
			}
		}, 1000);
	}

	/**
	 * Runs the same lookup as createPeriodEditor, but the editor comes from
	 * StdFitWorkoutEditor.create; the FIT file lookup only checks existence and logs.
	 */
	@Nullable
	@WorkerThread
	private static StdFitWorkoutEditor createFitWorkoutEditor(@Nullable WorkoutId id) {
		Log2.verbose(TAG, "reloadStdFitWorkoutEditor");

		final long busyStartMs = TimePeriod.upTimeMs();

		if (id == null) {
			Log2.error(TAG, "reloadStdFitWorkoutEditor no mStdWorkoutId");
			return null;
		}

		File fitDir = FileManager.getInstance().getFitDir();

		if (fitDir == null) {
			Log2.error(TAG, "reloadStdFitWorkoutEditor FS error");
			return null;
		}

		FitFile fitFile = FitFile.queryFirstByKey(fitDir, id);

		if (fitFile == null) {
			Log2.error(TAG, "reloadStdFitWorkoutEditor queryFirst FAILED", id);
			return null;
		}

		Log2.verbose(TAG, "reloadStdFitWorkoutEditor", fitFile.getFile());

		StdFitWorkoutEditor workoutEditor = StdFitWorkoutEditor.create(fitDir, id);

		if (workoutEditor == null) {
			Log2.error(TAG, "reloadStdFitWorkoutEditor buildFromFit FAILED");
			return null;

		}

		Log2.verbose(TAG, "reloadStdFitWorkoutEditor took", TimePeriod.msSince(busyStartMs), "ms");

		return workoutEditor;
	}
	
	private void revertToOriginal() {
		// The overlay is hidden in the callback once the revert result arrives.
		showBusyOverlay(1000);
		Log2.verbose(TAG, ">> StdWorkoutEditTask executeAsync in onRevertToOriginal");
		// executeAsync returning false means the revert did not start, so the error shows at once.
		if (!revertTask.executeAsync(new EditCallback() {

			@Override
			public void onComplete(boolean success) {
				Log2.verboseOrError(TAG, success, "<< StdWorkoutEditTask onEditComplete", LogFormat.okOrFailed(success), "in onRevertToOriginal");

				Activity activity = getLiveActivity();
				if (activity == null) {
					Log2.error(TAG, "onRevertToOriginal no activity");
					return;
				}

				hideBusyOverlay();

				// A successful revert closes the host with result 98, the same code used for a
				// saved edit.
				if (success) {
					activity.setResult(98);
					activity.finish();
				} else {
					showError("Failed to restore workout");
				}

			}
		})) {
			showError("Failed to restore workout");
		}
	}
	
	@NonNull
	public static EditWorkoutFragment newInstance(@NonNull WorkoutId stdWorkoutId, int 
	sessionIndex) {
		// The argument keys must match those read in onCreate and in the TRIM case of
		// createViewHolder.
		EditWorkoutFragment editWorkoutFragment = new EditWorkoutFragment();
		
		Bundle bundle = new Bundle();
		stdWorkoutId.saveToBundle(bundle, "stdWorkoutId");
		bundle.putInt("sessionIndex", sessionIndex);
		
		editWorkoutFragment.setArguments(bundle);
		
		return editWorkoutFragment;
	}
	
	@UiThread
	private void refreshCloudSyncStatus(@NonNull final String reason) {
		Log2.verbose(TAG, "refreshCloudSyncStatus", reason);

		Activity activity = getLiveActivity();
		if (activity == null) {
			Log2.error(TAG, "refreshCloudSyncStatus no activity");
			return;
		}
		
		// Cloud state changes are shown by reloading the whole workout, which in turn schedules a
		// debounced details reload.
		refreshWorkout();
		
	}

	//- StdListFragment ---------------------------------------------------------------------

	@NonNull
	@Override 
	protected String getLogTag() {
		return TAG;
	}
	
	@Override
	protected int getBackgroundColorRes() {
		return R.color.grey_5;
	}
	
	@Override
	protected int getPageSize() {
		return 0;
	}
	
	@Override
	protected int getItemCount() {
		return items.size();
	}

	@Override
	protected int getItemViewType(int position) {
		// The returned id is turned back into a card type by array index in createViewHolder.
		return items.get(position).getId();
	}
	
	@NonNull
	@Override
	protected StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
		// Each WorkoutCardType's getId() must equal its ordinal, because getItemViewType returns
		// getId() and this line maps it back by array index.
		WorkoutCardType type = WorkoutCardType.values()[viewType];
		
		// Starts as an empty View that is kept if the type matches no case.
		View view = new View(context);
		switch (type) {
		
		case SUMMARY_MULTI:
			view = new EditMultiSportCardSummary(context, this);
			break;
		case SUMMARY_SWIM:
			view = new EditSwimWorkoutCardSummary(context, this);
			break;
		case SUMMARY:
			view = new EditWorkoutSummaryCard(context, this);
			break;
		case TRIM:
			// The trim card graphs the session given in the arguments, or session 0 when none was
			// passed.
			int sessionIndex = getArgumentsOrNew().getInt("sessionIndex", 0);
			int sportType = detailsData.getSummarySession().getCruxWorkoutType();
			ChartMetric chartMetric = ChartMetric.HEARTRATE;
			// Types 25 and 26 chart speed; a workout of type 26 gets SPEED, and every other type
			// gets HEARTRATE.
			if (sportType == 25 ||
					sportType==26) {
				chartMetric = ChartMetric.SPEED;
			}
			view = new UIItemEditWorkoutCardTrim(context, this, detailsData.getGraphData(sessionIndex), chartMetric);
			break;
		case ACTIONS:
			view = new EditWorkoutActionsCard(context, this);
			break;
		}

		return new StdRecyclerView.ItemHolder(view, null);
	}
	
	@Override
	protected void bindViewHolder(@NonNull StdRecyclerView.ItemHolder holder, int position) {
		// Cards are bound only once details and dao are loaded; other content views are left as
		// they are.
		if (detailsData == null || workoutDao == null) {
			Log2.error(TAG, "onItemPopulate no mData/mWorkoutDao");
			return;
		}
		
		if (holder.getContentView() instanceof EditWorkoutCard) {
			EditWorkoutCard item = (EditWorkoutCard) holder.getContentView();
			item.bindWorkout(workoutDao);
		}
	}
	
	/**
	 * Registers the pending trim, decides whether there is anything to save, and runs editTask.
	 */
	public void acceptEdits() {
		if (workoutDao == null) {
			Log2.error(TAG, "onOptionsItemAcceptSelected no mWorkoutDao");
			return;
		}
		
		showBusyOverlay(1000);
		// Zero means no trim was made, so both bounds must be set.
		if (trimEndMs != 0 && trimStartMs != 0) {
			editTask.getImporter().registerEdit_TrimWorkout(
					trimStartMs, trimEndMs);
		}

		// Type 62 always registers the period editor and runs the task; other types close the host
		// at once when no edits were registered.
		if (workoutDao.getCruxWorkoutType() == 62) {
			if (cruxWorkoutPeriodEditor != null) {
				editTask.getImporter().registerEdit_PeriodEditor(cruxWorkoutPeriodEditor);
			} else {
				Log2.error(TAG, "onOptionsItemAcceptSelected no mCruxWorkoutPeriodEditor");
			}
		} else if (!editTask.getImporter().hasEditJobs()) {
			Log2.debug(TAG, "onOptionsItemAcceptSelected no edit jobs, get out of here");
			getHostActivity().finish();
			return;
		}
		
		Log2.verbose(TAG, ">> StdWorkoutEditTask executeAsync in onOptionsItemAcceptSelected");
		if (!editTask.executeAsync(new EditCallback() {
			
			@Override
			public void onComplete(boolean success) {
				Log2.verboseOrError(TAG, success, "<< StdWorkoutEditTask onEditComplete", LogFormat.okOrFailed(success), "in onOptionsItemAcceptSelected");

				// On success, type 25 workouts go on to applyFitEdits for the FIT commit; all
				// other cases end here with result 98 or an error.
				if (success && canSplitLaps()) {
					applyFitEdits();
				} else {
					Activity activity = getLiveActivity();
					if (activity == null) {
						Log2.error(TAG, "onOptionsItemAcceptSelected no activity");
						return;
					}
					hideBusyOverlay();
					
					if (success) {
						
						activity.setResult(98);
						activity.finish();
						
					} else {
						showError("Failed to edit workout");
					}
				}
				
			}

		})) {
			showError("Failed to edit workout");
		}
	}

	/**
	 * Applies the trim to the FIT file through a separate importer, commits it, then runs editTask
	 * a second time.
	 */
	public void applyFitEdits() {
		StdFitWorkoutEditor editor = createFitWorkoutEditor(stdWorkoutId);
		if (editor == null) {
			hideBusyOverlay();
			showError("Failed to edit workout");
			return;
		}
		// A new importer is used so only the trim reaches the FIT editor; the other card edits
		// stay on editTask.
		CruxFitWorkoutImporterEditJobs importer = new CruxFitWorkoutImporterEditJobs();
		if (trimStartMs != 0 && trimEndMs != 0) {
			importer.registerEdit_TrimWorkout(trimStartMs, trimEndMs);
		}
		editor.editSync(importer);
		editor.commitAsync(new StdFitWorkoutEditor.EditCallback() {
			@Override
			public void onResult(@Nullable File commitResult) {
				// The commit counts as successful only when it returns a file that exists as a
				// regular file.
				boolean success = (commitResult != null) && commitResult.isFile();
				Log2.verboseOrError(TAG, success, "<< StdWorkoutEditTask onEditComplete", LogFormat.okOrFailed(success), "in onOptionsItemAcceptSelected");


					Activity activity = getLiveActivity();
					if (activity == null) {
						Log2.error(TAG, "onOptionsItemAcceptSelected no activity");
						return;
					}

					if (success) {
						// After the FIT commit, editTask runs again, and only its success closes
						// the host with result 98.
						editTask.executeAsync(new EditCallback() {

							@Override
							public void onComplete(boolean success) {
								Log2.verboseOrError(TAG, success, "<< StdWorkoutEditTask onEditComplete", LogFormat
										.okOrFailed(success),
										"in onOptionsItemAcceptSelected");
								Activity activity = getLiveActivity();
								if (activity == null) {
									Log2.error(TAG, "onOptionsItemAcceptSelected no activity");
									return;
								}
								hideBusyOverlay();

								if (success) {

									activity.setResult(98);
									activity.finish();

								} else {
									showError("Failed to edit workout");
								}
							}

						});
					} else {
						showError("Failed to edit workout");
					}

			}
		});
	}

}
