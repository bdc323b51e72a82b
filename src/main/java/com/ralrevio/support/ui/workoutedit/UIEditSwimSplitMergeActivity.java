package com.ralrevio.support.ui.workoutedit;

import android.app.Fragment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.fit.session.StdFitWorkoutEditor;
import app.fit.session.StdPeriod;
import app.fit.session.StdPeriodDao;
import app.fit.session.WorkoutId;
import app.log.Log2;
import app.metrics.StdWorkoutDetailsResult;
import app.util2.SafeList;

import com.ralrevio.support.ui.common.FragmentHostActivity;

/**
 * Splits or merges the lengths of a pool swim. The first page lists the intervals
 * (EditSwimSplitMergeFragment); picking one shows its lengths (EditSwimSplitMergeLengthFragment),
 * and in split mode picking a length shows where to split it (SwimSplitGraphFragment). The
 * activity keeps the workout, its details and the editor that collects the edits, so they
 * outlive the pages.
 */
public class UIEditSwimSplitMergeActivity extends FragmentHostActivity implements
        EditSwimSplitMergeFragment.WorkoutEditHost,
        EditSwimSplitMergeLengthFragment.EditLengthCallbacks,
        SwimSplitGraphFragment.GraphHost {

    @NonNull
    private static final String TAG = "UIEditSwimSplitMergeActivity";

    /**
     * The index given to launch is the view mode: EditSwimSplitMergeFragment.MODE_SPLIT or
     * MODE_MERGE.
     */
    @NonNull
    public static final WorkoutActivityLauncher LAUNCHER = new WorkoutActivityLauncher(UIEditSwimSplitMergeActivity.class);

    @Nullable
    private StdWorkoutDetailsResult data;

    @Nullable
    private StdFitWorkoutEditor editor;

    @Nullable
    private StdPeriodDao workoutDao;

    /**
     * Index of the interval whose lengths are shown.
     */
    private int intervalIndex;

    @Nullable
    private WorkoutId getWorkoutId() {
        return WorkoutActivityLauncher.getWorkoutId(getLaunchIntent());
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Nullable
    @Override
    protected Fragment createInitialFragment() {
        WorkoutId workoutId = getWorkoutId();
        if (workoutId == null) {
            Log2.error(TAG, "createInitialFragment no workout");
            return null;
        }
        return EditSwimSplitMergeFragment.newInstance(workoutId, WorkoutActivityLauncher.getIndex(getLaunchIntent()), false);
    }

    /**
     * Goes back to the previous page, which reloads the workout with the edits made so far.
     */
    private void showPreviousPage() {
        getFragments().popBackStack();
    }

    //
    // EditSwimSplitMergeFragment.WorkoutEditHost
    //

    @Override
    public void setData(@Nullable StdWorkoutDetailsResult data) {
        this.data = data;
    }

    /**
     * The edits can be saved once there are any: the editor can undo one.
     */
    @Override
    public boolean canAccept() {
        return editor != null && editor.canUndo();
    }

    @Nullable
    @Override
    public StdFitWorkoutEditor getEditor() {
        return editor;
    }

    @Nullable
    @Override
    public StdWorkoutDetailsResult getData() {
        return data;
    }

    @Nullable
    @Override
    public StdPeriodDao getWorkoutDao() {
        return workoutDao;
    }

    @Override
    public void setEditor(@NonNull StdFitWorkoutEditor stdEditor) {
        this.editor = stdEditor;
    }

    @Override
    public void onLengthSelected(int viewMode, SafeList<StdPeriod> lengths, float averageSpeed, int index) {
        intervalIndex = index;
        EditSwimSplitMergeLengthFragment fragment = EditSwimSplitMergeLengthFragment.newInstance(viewMode, averageSpeed, index);
        fragment.setLengths(lengths);
        addFragmentSlideLeft(fragment, "EditSwimSplitMergeLengthFragment", true);
    }

    @Override
    public void setWorkoutDao(@NonNull StdPeriodDao workoutDao) {
        this.workoutDao = workoutDao;
    }

    //
    // EditSwimSplitMergeLengthFragment.EditLengthCallbacks
    //

    @Nullable
    @Override
    public WorkoutId getEditContext() {
        return getWorkoutId();
    }

    @Override
    public StdFitWorkoutEditor getWorkoutModel() {
        return editor;
    }

    @Override
    public void onEditFinished() {
        showPreviousPage();
    }

    @Override
    public void onLengthTapped(int selectedLengthNumber, int length) {
        if (data == null) {
            Log2.error(TAG, "onLengthTapped no data");
            return;
        }
        addFragmentSlideLeft(SwimSplitGraphFragment.newInstance(data.getGraphData(0), selectedLengthNumber, intervalIndex),
                "SwimSplitGraphFragment", true);
    }

    //
    // SwimSplitGraphFragment.GraphHost
    //

    @Nullable
    @Override
    public WorkoutId getEditedWorkoutId() {
        return getWorkoutId();
    }

    @Nullable
    @Override
    public StdPeriodDao getEditedWorkoutDao() {
        return workoutDao;
    }

    @Override
    public StdFitWorkoutEditor getWorkoutEditor() {
        return editor;
    }

    @Override
    public void reload() {
        showPreviousPage();
    }
}
