/*
 * A screen for splitting or merging the lengths of a swim workout while it is being edited, shown
 * in one of two modes fixed by its arguments. Showing the screen or getting a change event asks
 * the workout store for the workout, then starts a debounced background load that builds the
 * workout details and the period editors. Its result goes to the host activity, and the lengths
 * are drawn as a vertical list of rows. The host activity owns the shared state (data, store
 * object and file editor), and this fragment reads and writes it through WorkoutEditHost. Tapping
 * a length hands its periods back to the host, the undo button reverts the last edit, and
 * accepting commits the editor and finishes the activity.
 */
package com.ralrevio.support.ui.workoutedit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;
import androidx.core.content.ContextCompat;

import app.env.NamedHandler;
import app.log.Log2;
import app.units.TimePeriod;
import app.util2.SafeList;
import app.config2.FileManager;
import app.fit.session.FitFile;
import app.fit.session.StdFitWorkoutEditor;
import app.fit.session.StdFormatter;
import app.fit.session.StdPeriod;
import app.fit.session.StdPeriodDao;
import app.fit.session.WorkoutId;
import app.metrics.StdWorkoutDetailsDataTask;
import app.metrics.StdWorkoutDetailsResult;
import com.ralrevio.boltcompanion.R;

import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.workout.CruxWorkoutPeriodEditor;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.ui.common.EditSwimIntervalItem;
import com.ralrevio.support.ui.common.UIButton;
import com.ralrevio.support.view.StdRecyclerView;

import java.io.File;
import java.util.List;

/**
 * Lets the user split or merge the lengths of a swim workout during post-activity edit.
 */
public class EditSwimSplitMergeFragment extends StdListFragment {
    @NonNull
    private static final String TAG = "UIEditSwimSplitMergeFragment";

    /**
     * The two values stored in the "viewMode" argument; the mode picks the app bar title and is
     * passed back to the host on each length tap.
     */
    public static final int MODE_SPLIT = 0;
    public static final int MODE_MERGE = 1;

    /**
     * Packs the workout id, mode and lengths flag into the arguments bundle so they survive
     * re-creation; onCreate reads back the id and the mode.
     */
    @NonNull
    public static EditSwimSplitMergeFragment newInstance(@NonNull WorkoutId stdWorkoutId, int viewMode, boolean isShowingLengths) {
        EditSwimSplitMergeFragment fragment = new EditSwimSplitMergeFragment();
        Bundle args = new Bundle();
        stdWorkoutId.saveToBundle(args, "stdWorkoutId");
        args.putInt("viewMode", viewMode);
        args.putBoolean("isShowingLengths", isShowingLengths);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Read from the arguments in onCreate; if the key is absent it falls back to MODE_MERGE.
     */
    private int viewMode;
    /**
     * Set in refreshView to the display number of the last length with positive distance.
     */
    private int selectedIndex;

    /**
     * Contract the host activity must implement, since it owns the editor, the details result and
     * the store object shared with the other edit screens.
     */
    public interface WorkoutEditHost {
        void setData(@Nullable StdWorkoutDetailsResult data);

        boolean canAccept();

        @Nullable
        StdFitWorkoutEditor getEditor();

        @Nullable
        StdWorkoutDetailsResult getData();

        @Nullable
        StdPeriodDao getWorkoutDao();

        void setEditor(@NonNull StdFitWorkoutEditor stdEditor);

        /**
         * Receives the mode, the active periods that share the tapped lap's index, the workout
         * average speed and the tapped length's display number.
         */
        void onLengthSelected(int viewMode, SafeList<StdPeriod> holder, float averageSpeed, int index);

        void setWorkoutDao(@NonNull StdPeriodDao workoutDao);
    }

    /**
     * Debounces reloads: reloadFitSoon clears any pending message before posting, so a burst of
     * change events yields one reload.
     */
    @NonNull
    private final NamedHandler handler = new NamedHandler("UIEditWorkoutFragment");

    /**
     * Non-null while a details load is in flight; reloadFit refuses to start a second one, and
     * onResult clears it.
     */
    @Nullable
    private StdWorkoutDetailsDataTask dataTask;

    /**
     * Set by createViewHolder when the single list row is inflated; refreshView fills it with one
     * row per length.
     */
    @Nullable
    LinearLayout lengthsLayout;
    @Nullable
    UIButton undoButton;

    /**
     * Built on the worker thread each time details load; onResult finishes the activity if it is
     * still null.
     */
    @Nullable
    private CruxWorkoutPeriodEditor cruxEditor;
    /**
     * Taken from the host in reloadFit, or created in onDataReady when the host has none;
     * refreshView uses it to decide whether undo is offered.
     */
    @Nullable
    private StdFitWorkoutEditor stdEditor;

    /**
     * Replaced in onCreate by the id from the arguments; the change listener compares events
     * against it.
     */
    @Nullable
    private WorkoutId stdWorkoutId = new WorkoutId("", 0);

    //------------------------------------------------------------------------------------------
    // StdListFragment
    //------------------------------------------------------------------------------------------

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The id must come first, because without it none of the loads can find the workout, so
        // the mode and title are skipped too.
        Log2.verbose(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        stdWorkoutId = WorkoutId.fromBundle(getArgumentsOrNew(), "stdWorkoutId");
        if (stdWorkoutId == null) {
            Log2.error(TAG, "onCreate no stdWorkoutId");
            return;
        }
        // Title is also reapplied in onResume so it is restored when the screen comes back to the
        // front.
        viewMode = getArgumentsOrNew().getInt("viewMode", MODE_MERGE);
        switch (viewMode) {
            case MODE_SPLIT:
                applyAppBarTitle(R.string.Split_lengths);
                break;
            case MODE_MERGE:
                applyAppBarTitle(R.string.Merge_lengths);
                break;
            default:
                break;
        }

    }

    /**
     * The accept action is shown only when the host allows accepting; in merge mode building the
     * menu also triggers a workout refresh.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log2.verbose(TAG, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.ui_edit_workout_fragment, menu);
        MenuItem acceptItem = menu.findItem(R.id.action_accept);
        if (getParent().canAccept()) {
            acceptItem.setVisible(true);
            if (viewMode == MODE_MERGE) {
                refreshWorkout();
            }
        } else {
            acceptItem.setVisible(false);
        }
    }

    /**
     * Accept commits the edits and then falls through to the default handling; the home arrow acts
     * as a back press and consumes the event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_accept) {
            saveWorkout();
        } else if (item.getItemId() == android.R.id.home) { // Back
            getHostActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each return to the screen reapplies the title and re-queries the workout, which leads to a
     * delayed details reload.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log2.info(TAG, "onResume");
        switch (viewMode) {
            case MODE_SPLIT:
                applyAppBarTitle(R.string.Split_lengths);
                break;
            case MODE_MERGE:
                applyAppBarTitle(R.string.Merge_lengths);
                break;
            default:
                break;
        }
        refreshWorkout();
    }

    //------------------------------------------------------------------------------------------
    // LifeCycle
    //------------------------------------------------------------------------------------------

    @Override
    public void onStart() {
        // Change events are received only between start and stop, so events that arrive while the
        // screen is stopped cause no reloads.
        super.onStart();
        Activity activity = getHostActivity();
        stdPeriodListener.attach(activity);
    }

    @Override
    public void onStop() {
        super.onStop();
        stdPeriodListener.detach();
    }

    /**
     * The busy overlay is given a white background and shown straight away so the empty list is
     * covered until the first load finishes.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(getBusyOverlayId()).setBackgroundColor(ContextCompat.getColor(getHostActivity(),
                R.color.white));
        showBusyOverlay(2000);
    }

    /**
     * Falls back to a stub host whose canAccept is false and whose getters return null, so callers
     * that check for null editor or store bail out instead of casting.
     */
    @NonNull
    protected WorkoutEditHost getParent() {
        Activity activity = getLiveActivity();
        if (activity instanceof WorkoutEditHost) {
            return (WorkoutEditHost) activity;
        } else {
            Log2.error(TAG, "getParent no Parent");
            return new WorkoutEditHost() {
                @Override
                public void setData(@Nullable StdWorkoutDetailsResult data) {

                }

                @Override
                public boolean canAccept() {
                    return false;
                }

                @Override
                public StdFitWorkoutEditor getEditor() {
                    return null;
                }

                @Override
                public StdWorkoutDetailsResult getData() {
                    return null;
                }

                @Override
                public StdPeriodDao getWorkoutDao() {
                    return null;
                }

                @Override
                public void setEditor(@NonNull StdFitWorkoutEditor editor) {

                }

                @Override
                public void onLengthSelected(int mode, SafeList<StdPeriod> laps, float averageSpeed, int index) {

                }

                @Override
                public void setWorkoutDao(@NonNull StdPeriodDao workoutDao) {

                }
            };
        }
    }

    //------------------------------------------------------------------------------------------
    // StdPeriod LISTENER
    //------------------------------------------------------------------------------------------

    @NonNull
    private final StdPeriodDao.ChangeReceiver stdPeriodListener = new StdPeriodDao.ChangeReceiver() {

        // Events for other workouts are ignored; a change to this workout's session or fields
        // schedules a debounced reload with the busy overlay.
        @Override
        protected void onSessionChanged(@NonNull WorkoutId stdWorkoutId, int lapIdx) {
            if (!EditSwimSplitMergeFragment.this.stdWorkoutId.equals(stdWorkoutId)) return;

            Log2.debug(TAG, "<< StdPeriodDao onSessionChanged", stdWorkoutId, lapIdx);
            reloadFitSoon("onSessionChanged", true);
        }

        @Override
        protected void onWorkoutChanged(@NonNull WorkoutId stdWorkoutId, @Nullable String fieldName) {
            if (!EditSwimSplitMergeFragment.this.stdWorkoutId.equals(stdWorkoutId)) return;

            Log2.debug(TAG, "<< StdPeriodDao onWorkoutChanged", stdWorkoutId);
            reloadFitSoon("onWorkoutChanged", true);
        }

        // If this workout is deleted, the activity is closed with result code 99, which differs
        // from the 98 used after saving.
        @Override
        protected void onWorkoutDeleted(@NonNull WorkoutId stdWorkoutId) {
            if (!EditSwimSplitMergeFragment.this.stdWorkoutId.equals(stdWorkoutId)) return;

            Log2.info(TAG, "<< StdPeriodDao onWorkoutDeleted", stdWorkoutId);

            Activity activity = getHostActivity();
            activity.setResult(99);
            activity.finish();
        }
    };

    //------------------------------------------------------------------------------------------
    // Utils
    //------------------------------------------------------------------------------------------

    @UiThread
    private void refreshView() {
        // Rebuilds the lengths list from the host's details result: one row per lap of session 0,
        // each bound with a display number and a formatter chosen by the workout type.
        final StdWorkoutDetailsResult data = getParent().getData();
        StdPeriodDao workoutDao = getParent().getWorkoutDao();
        Float averageSpeed = data.getAverageSpeed();
        if (workoutDao == null) {
            Log2.error(TAG, "refreshView no workoutDao");
            return;
        }
        int lapIndex = 1;
        StdFormatter.UnitFormatter unitFormatter = StdFormatter.getFormatterFor(workoutDao.getCruxWorkoutType());
        final List<StdPeriod> lapPeriods = data.getSessionLaps(0);

        lengthsLayout.removeAllViews();

        for (final StdPeriod lapPeriod : lapPeriods) {
            EditSwimIntervalItem swimLengthView = new EditSwimIntervalItem(getHostActivity());
            final SafeList<StdPeriod> holder = new SafeList<>();
            // For each lap the active periods are scanned again and those with the same lap index
            // are gathered, so a tap hands the host every period of that lap.
            List<StdPeriod> laps = data.getActiveLaps(true);
            // Collect the periods that belong to this lap
            for (StdPeriod l : laps) {
                if (l.getLapIndex() == lapPeriod.getLapIndex()) {
                    holder.add(l);
                }
            }
            swimLengthView.bindSwimInterval(lapPeriod, lapIndex, unitFormatter);
            double distance = lapPeriod.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0.0);
            // Only laps with positive distance get a tap handler and advance the number. Example:
            // distances 25, 0, 25 are bound as 1, 2, 2, and only the first and last rows respond,
            // with index 1 and 2.
            if (distance > 0) {
                selectedIndex = lapIndex;
                final int index = lapIndex;
                lapIndex++;
                swimLengthView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getParent().onLengthSelected(viewMode, holder, averageSpeed, index);
                    }
                });
            }
            lengthsLayout.addView(swimLengthView);
        }
        // Undo is offered only while the editor has edits to revert; after each undo the workout
        // is re-queried, and the button hides itself once nothing is left to undo.
        if (stdEditor.canUndo()) {
            undoButton.setVisibility(View.VISIBLE);
            undoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stdEditor.undo();
                    refreshWorkout();
                    if (!stdEditor.canUndo()) {
                        v.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            undoButton.setVisibility(View.GONE);
        }
        // Lets the list base class refresh its state after the rows change.
        updateListState();
    }

    //------------------------------------------------------------------------------------------
    // Work
    //------------------------------------------------------------------------------------------
    @UiThread
    private void refreshWorkout() {
        // Asks the store for the current workout; when it arrives it is given to the host and a
        // debounced details reload follows, while a null result stops the chain.
        if (stdWorkoutId == null) {
            Log2.error(TAG, "refreshWorkout no mStdWorkoutId");
            return;
        }
        Log2.verbose(TAG, ">> StdPeriod queryWorkout in refreshWorkout");
        StdPeriodDao.observeWorkout(stdWorkoutId, new StdPeriodDao.PeriodCallback() {

            @Override
            public void onResult(@Nullable StdPeriodDao workoutDao) {
                boolean gotWorkout = workoutDao != null;
                Log2.verboseOrError(TAG, gotWorkout, "<< StdPeriodDao queryWorkout onComplete in refreshWorkout", workoutDao);
                if (!gotWorkout) {
                    return;
                }
                getParent().setWorkoutDao(workoutDao);
                reloadFitSoon("onCreate workout found", true);
            }
        });
    }

    /**
     * Loads the workout details on a background task; it stops early when there is no live
     * activity, a load is already running, or the host has no store object.
     */
    @SuppressLint("StaticFieldLeak")
    @UiThread
    private void reloadFit(final @NonNull String reason, boolean showBusy) {
        Activity activity = getLiveActivity();
        if (activity == null) {
            Log2.error(TAG, "reloadFit no activity", reason);
            return;
        }

        if (dataTask != null) {
            Log2.warn(TAG, "reloadFit already in progress", reason);
            return;
        }

        final StdPeriodDao workoutDao = getParent().getWorkoutDao();
        if (workoutDao == null) {
            Log2.error(TAG, "reloadFit no workoutDao");
            return;
        }

        // reloadFitSoon passes false here because it has already shown the overlay before the
        // delay.
        if (showBusy) {
            showBusyOverlay(1000);
        }
        stdEditor = getParent().getEditor();
        // With an accept-capable host and an existing editor, the details are read from the
        // editor's current file, found next to the workout's stored file, so the list reflects
        // edits not yet committed.
        if (getParent().canAccept() && stdEditor != null) {
            final File fitFolder = FileManager.getInstance().getFitDir();
            if (fitFolder == null) {
                Log2.error(TAG, "onBackground getFitFolder returned null");
                return;
            }
            FitFile workoutFitFile = FitFile.queryFirstFor(fitFolder, getParent().getWorkoutDao());
            FitFile stdFitFile = FitFile.fromFileIn(workoutFitFile.getFile(), stdEditor.getCurrentFitFile());

            Log2.verbose(TAG, "<< reloadFit stdFitFile original file: " + workoutFitFile.getFileName());
            Log2.verbose(TAG, "<< reloadFit stdFitFile modified file: " + stdEditor.getCurrentFitFile());

            dataTask = new StdWorkoutDetailsDataTask(TAG, activity, workoutDao, stdFitFile) {

                @Override
                @WorkerThread
                protected void onDataReady(@NonNull StdWorkoutDetailsResult data) {
                    Log2.verbose(TAG, "<< StdWorkoutDetailsDataTask onPreComplete in reloadFit");
                    // Runs on the worker thread: the period editor is rebuilt every load, while
                    // the file editor is created only when the host holds none, so earlier edits
                    // and undo history carry over.
                    EditSwimSplitMergeFragment.this.cruxEditor = loadCruxEditor(stdWorkoutId);
                    if (getParent().getEditor() == null) {
                        stdEditor = loadStdFitEditor(stdWorkoutId);
                        getParent().setEditor(stdEditor);
                    }
                }

                @MainThread
                @Override
                protected void onResult(@Nullable StdWorkoutDetailsResult data) {
                    Log2.verbose(TAG, "<< StdWorkoutDetailsDataTask onComplete in reloadFit");

                    // The activity may have gone during the background work, so it is checked
                    // again before touching the views.
                    final Activity activity = getLiveActivity();
                    if (activity == null) {
                        Log2.error(TAG, "reloadFit no activity");
                        return;
                    }

                    hideBusyOverlay();

                    // The result is stored on the host even when null; a missing result or period
                    // editor closes the activity instead of drawing a partial list.
                    getParent().setData(data);
                    dataTask = null;

                    if ((data == null) || (cruxEditor == null)) {
                        Log2.error(TAG, "reloadFit no mData/mCruxWorkoutPeriodEditor");
                        activity.finish();
                    } else {
                        refreshView();
                    }
                }

            };

        } else {
            // Without an accept-capable host or an editor, the details come from the store object
            // alone.
            dataTask = new StdWorkoutDetailsDataTask(TAG, activity, workoutDao) {

                @WorkerThread
                @Override
                protected void onDataReady(@NonNull StdWorkoutDetailsResult data) {
                    Log2.verbose(TAG, "<< StdWorkoutDetailsDataTask onPreComplete in reloadFit");
                    EditSwimSplitMergeFragment.this.cruxEditor = loadCruxEditor(stdWorkoutId);
                    if (getParent().getEditor() == null) {
                        stdEditor = loadStdFitEditor(stdWorkoutId);
                        getParent().setEditor(stdEditor);
                    }
                }

                @MainThread
                @Override
                protected void onResult(@Nullable StdWorkoutDetailsResult data) {
                    Log2.verbose(TAG, "<< StdWorkoutDetailsDataTask onComplete in reloadFit");

                    final Activity activity = getLiveActivity();
                    if (activity == null) {
                        Log2.error(TAG, "reloadFit no activity");
                        return;
                    }

                    hideBusyOverlay();

                    getParent().setData(data);
                    dataTask = null;

                    if ((data == null) || (cruxEditor == null)) {
                        Log2.error(TAG, "reloadFit no mData/mCruxWorkoutPeriodEditor");
                        activity.finish();
                    } else {
                        refreshView();
                    }
                }
            };
        }

        Log2.verbose(TAG, ">> StdWorkoutDetailsDataTask start in reloadFit", reason);
        // The task is started against the activity; its callbacks clear dataTask when they deliver
        // a result.
        dataTask.startAsync(activity);
    }

    /**
     * Shows the overlay at once, cancels any reload still waiting, and runs reloadFit after one
     * second, so rapid triggers collapse into one load.
     */
    @UiThread
    private void reloadFitSoon(final @NonNull String reason, boolean showBusy) {
        if (showBusy) {
            showBusyOverlay(1000);
        }
        Log2.verbose(TAG, ">> Handler postDelayed in reloadFitSoon", reason);
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log2.verbose(TAG, "<< Handler run in reloadFitSoon", reason);
                reloadFit(reason, false);
            }
        }, 1000L);
    }

    /**
     * Builds a period editor from the workout's file in the app's fit folder; it returns null if
     * the id, folder or file is missing or the file cannot be parsed, and logs the time taken.
     */
    @Nullable
    @WorkerThread
    private static CruxWorkoutPeriodEditor loadCruxEditor(final @Nullable WorkoutId stdWorkoutId) {
        Log2.verbose(TAG, "reloadCruxWorkoutPeriodEditor");
        final long nStarted = TimePeriod.upTimeMs();

        if (stdWorkoutId == null) {
            Log2.error(TAG, "reloadCruxWorkoutPeriodEditor no mStdWorkoutId");
            return null;
        }

        final File fitFolder = FileManager.getInstance().getFitDir();
        if (fitFolder == null) {
            Log2.error(TAG, "reloadCruxWorkoutPeriodEditor FS error");
            return null;
        }

        final FitFile fitFile = FitFile.queryFirstByKey(fitFolder, stdWorkoutId);
        if (fitFile == null) {
            Log2.error(TAG, "reloadCruxWorkoutPeriodEditor queryFirst FAILED", stdWorkoutId);
            return null;
        }

        final File fitFilePath = fitFile.getFile();
        Log2.verbose(TAG, "reloadCruxWorkoutPeriodEditor", fitFilePath);

        final CruxWorkoutPeriodEditor cruxEditor = new CruxWorkoutPeriodEditor();
        boolean built = cruxEditor.buildFromFit(fitFilePath);
        if (!built) {
            Log2.error(TAG, "reloadCruxWorkoutPeriodEditor buildFromFit FAILED");
            return null;
        }

        Log2.verbose(TAG, "reloadCruxWorkoutPeriodEditor took", TimePeriod.msSince(nStarted), "ms");
        return cruxEditor;
    }

    /**
     * The list holds a single row: the whole split/merge layout, whose lengths container and undo
     * button are kept in fields for refreshView.
     */
    @Override
    @NonNull
    protected StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        View rootView = getHostActivity().getLayoutInflater().inflate(R.layout.ui_edit_swim_split_merge_fragment, parent, false);
        lengthsLayout = rootView.findViewById(R.id.ew_sml_layout);
        undoButton = rootView.findViewById(R.id.ew_sml_button_undo);
        return new StdRecyclerView.ItemHolder(rootView, null);
    }

    /**
     * Nothing is bound per row here, since refreshView fills the layout directly; this only logs
     * when the host has no data or store object yet.
     */
    @Override
    protected void bindViewHolder(@NonNull StdRecyclerView.ItemHolder item, int position) {
        final StdWorkoutDetailsResult data = getParent().getData();
        final StdPeriodDao workoutDao = getParent().getWorkoutDao();

        if ((data == null) || (workoutDao == null)) {
            Log2.error(TAG, "onItemPopulate no data/workoutDao");
        }
    }

    /**
     * Returns zero, as the list has no pages to load.
     */
    @Override
    protected int getPageSize() {
        return 0;
    }

    /**
     * Always one row, the layout created in createViewHolder.
     */
    @Override
    protected int getItemCount() {
        return 1;
    }

    @Override
    protected int getBackgroundColorRes() {
        return R.color.grey_5;
    }

    /**
     * Creates the file editor for the workout; the file lookup only checks that a file exists and
     * logs its path, and the editor itself is created from the folder and the id. Each failure
     * returns null.
     */
    @Nullable
    @WorkerThread
    private static StdFitWorkoutEditor loadStdFitEditor(final @Nullable WorkoutId stdWorkoutId) {
        Log2.verbose(TAG, "reloadStdFitWorkoutEditor");
        final long nStarted = TimePeriod.upTimeMs();

        if (stdWorkoutId == null) {
            Log2.error(TAG, "reloadStdFitWorkoutEditor no mStdWorkoutId");
            return null;
        }

        final File fitFolder = FileManager.getInstance().getFitDir();
        if (fitFolder == null) {
            Log2.error(TAG, "reloadStdFitWorkoutEditor FS error");
            return null;
        }

        final FitFile fitFile = FitFile.queryFirstByKey(fitFolder, stdWorkoutId);
        if (fitFile == null) {
            Log2.error(TAG, "reloadStdFitWorkoutEditor queryFirst FAILED", stdWorkoutId);
            return null;
        }

        final File fitFilePath = fitFile.getFile();
        Log2.verbose(TAG, "reloadStdFitWorkoutEditor", fitFilePath);

        final StdFitWorkoutEditor stdEditor = StdFitWorkoutEditor.create(fitFolder, stdWorkoutId);
        if (stdEditor == null) {
            Log2.error(TAG, "reloadStdFitWorkoutEditor buildFromFit FAILED");
            return null;
        }

        Log2.verbose(TAG, "reloadStdFitWorkoutEditor took", TimePeriod.msSince(nStarted), "ms");
        return stdEditor;
    }


    /**
     * Commits the host's editor in the background and, when it reports back, finishes the activity
     * with result code 98; without an editor nothing is saved.
     */
    public void saveWorkout() {
        final StdFitWorkoutEditor editor = getParent().getEditor();
        if (editor == null) {
            Log2.error(TAG, "saveWorkout no editor");
            return;
        }
        showBusyOverlay(1000);
        editor.commitAsync(new StdFitWorkoutEditor.EditCallback() {
            @Override
            public void onResult(@Nullable File stdFitFile) {
                Activity activity = getHostActivity();
                activity.setResult(98);
                activity.finish();
            }
        });
    }
}
