/*
 * Fragment that shows a swim workout's lengths as rows in one list item, for splitting or merging
 * them. In split mode a tap on a row reports its displayed number and length index to the host
 * activity, which takes it from there. In merge mode each row has a checkbox; updateCheckState
 * keeps the checked rows in one unbroken run and shows the merge action once two or more are
 * checked. onMergeSelected deletes the boundaries between the checked lengths in a period editor
 * that onCreate built from the model's current FIT file, then submits that editor through
 * model.editAsync. setLengths must be called before the rows are built, and in merge mode the
 * options menu must exist before any checkbox changes.
 */
package com.ralrevio.support.ui.workoutedit;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.log.Log2;
import app.util2.SafeList;
import app.fit.session.StdFitWorkoutEditor;
import app.fit.session.StdFormatter;
import app.fit.session.StdPeriod;
import app.fit.session.WorkoutEditTask;
import app.fit.session.WorkoutId;
import com.ralrevio.boltcompanion.R;

import com.ralrevio.crux.fit.CruxFitWorkoutImporterEditJobs;
import com.ralrevio.crux.workout.CruxWorkoutPeriodEditor;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.ui.common.EditSwimIntervalItem;
import com.ralrevio.support.view.StdRecyclerView;

import java.io.File;

/**
 * Fragment for splitting or merging the lengths of a swim workout.
 */
public class EditSwimSplitMergeLengthFragment extends StdListFragment {

    @NonNull
    private static final String TAG = "UIEditSwimSplitMergeLengthFragment";

    /**
     * Callbacks implemented by the creating activity.
     */
    public interface EditLengthCallbacks {
        @Nullable
        WorkoutId getEditContext();

        StdFitWorkoutEditor getWorkoutModel();

        void onEditFinished();

        /**
         * selectedLengthNumber is the 1-based row number shown on screen; length is the value of
         * that period's getLengthIndex.
         */
        void onLengthTapped(int selectedLengthNumber, int length);
    }

    /**
     * The three values travel in the arguments bundle and are read back in onCreate. A missing
     * viewMode falls back to MODE_MERGE and a missing pool length to 0.
     */
    @NonNull
    public static EditSwimSplitMergeLengthFragment newInstance(int viewMode, float poolLength, int currentInterval) {
        EditSwimSplitMergeLengthFragment fragment = new EditSwimSplitMergeLengthFragment();
        Bundle args = new Bundle();
        args.putInt("viewMode", viewMode);
        args.putFloat("poolLength", poolLength);
        args.putInt("currentInterval", currentInterval);
        fragment.setArguments(args);
        return fragment;
    }

    public static final int MODE_SPLIT = 0;
    public static final int MODE_MERGE = 1;
    /**
     * Either MODE_SPLIT or MODE_MERGE. Other values build the rows with neither a tap action nor
     * checkboxes, set no title and add no menu.
     */
    private int viewMode;
    private float mPoolLength;

    /**
     * Supplied by setLengths. In merge mode position i here matches row i in mItems, and
     * onMergeSelected relies on that to map a checked row to its period.
     */
    private SafeList<StdPeriod> mLengths;

    @Nullable
    private WorkoutEditTask mEditContext;

    /**
     * Holds the rows only in merge mode; it is emptied before every rebuild so its positions keep
     * matching mLengths.
     */
    private SafeList<EditSwimIntervalItem> mItems = new SafeList<>();

    /**
     * Exists only in merge mode, after onCreateOptionsMenu; it is visible only while two or more
     * rows are checked.
     */
    @Nullable
    private MenuItem mMergeMenuItem;

    /**
     * Stays null when buildFromFit fails, and then a merge shows the busy overlay but edits
     * nothing.
     */
    @Nullable
    private CruxWorkoutPeriodEditor mPeriodEditor;

    public EditSwimSplitMergeLengthFragment() {
    }

    /**
     * Find the last check item index for merge mode
     */
    private int findLastCheckedIndex() {
        // Gives -1 when no row is checked, so the caller's "last + 1" becomes 0.
        int checkedIndex = -1;
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).isChecked()) {
                checkedIndex = Math.max(checkedIndex, i);
            }
        }

        return checkedIndex;
    }

    private int findFirstCheckedIndex() {
        // Gives Integer.MAX_VALUE when no row is checked.
        int checkedIndex = Integer.MAX_VALUE;
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).isChecked()) {
                checkedIndex = Math.min(checkedIndex, i);
            }
        }

        return checkedIndex;
    }

    private boolean noneChecked() {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).isChecked()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Update the checked items for merge mode. Only neighbouring items may be checked together.
     * unchecking item must be one of the following confitions.
     * <ul>
     *  <li> After the last checked item
     *  <li> Before the first checked item
     *  <li> the item in the middle of the items set and itself is unchecked
     * @param checkedIndex index of the item checked or unchecked
     */
    private void updateCheckState(int checkedIndex, boolean ischecked) {
        // At the first and last rows these neighbours fall outside the list; the checks below
        // treat a null result as having no neighbour there.
        EditSwimIntervalItem previousItem = mItems.get(checkedIndex - 1);
        EditSwimIntervalItem nextItem = mItems.get(checkedIndex + 1);
        EditSwimIntervalItem currentItem = mItems.get(checkedIndex);
        // Unchecking a row with checked rows on both sides would split the run. For example, with
        // rows 2, 3 and 4 checked, unchecking 3 puts its check back and changes nothing else.
        if (previousItem != null && nextItem != null && previousItem.isChecked() && nextItem.isChecked() && ischecked == false) {
            currentItem.setChecked(true);
            return;
        }
        // update the button status
        int count = 0;
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).isChecked()) {
                count++;
            }
        }
        // Merging needs at least two lengths, so one checked row keeps the action hidden.
        if (count > 1) {
            mMergeMenuItem.setVisible(true);
        } else {
            mMergeMenuItem.setVisible(false);
        }

        if (ischecked) {
            if (nextItem != null) {
                nextItem.setEnabled(true);
            }
            /*
             * What we want is when an item is checked, then only the next and the previous one
             * can be checked. But the rule is all the item which has been checked
             * that cannot be checked again.
             */
            for (int i = 0; i < mItems.size(); i++) {
                EditSwimIntervalItem item = mItems.get(i);
                // An unchecked row is disabled unless it is the row just checked, the row after
                // it, or the row after the last checked one. Checking row 2 alone leaves rows 2
                // and 3 enabled and disables every other unchecked row, including row 1.
                boolean isDisabled = i != checkedIndex && i != checkedIndex + 1 && i != findLastCheckedIndex() + 1;
                if (isDisabled) {
                    if (!item.isChecked()) {
                        item.setEnabled(false);
                    }
                }
                // also need to check if we can enable the next item.
                if (item.isChecked()) {
                    // After that pass, the row following any checked row is enabled again, so the
                    // run can always grow by one at its end.
                    EditSwimIntervalItem nextItemItem = mItems.get(i + 1);
                    if (nextItemItem != null && !nextItemItem.isChecked()) {
                        nextItemItem.setEnabled(true);
                    }
                }
            }
        } else {
            // With nothing checked the restrictions are lifted, and every row can start a new run.
            if (noneChecked()) {
                for (EditSwimIntervalItem item : mItems) {
                    item.setEnabled(true);
                }

                mMergeMenuItem.setVisible(false);
            } else {
                // Each row after a checked row is enabled, and each unchecked row after an
                // unchecked row is disabled. The first row is never changed here because it has no
                // row before it.
                for (int i = 0; i < mItems.size(); i++) {
                    EditSwimIntervalItem item = mItems.get(i + 1);
                    if (item == null) {
                        continue;
                    }
                    boolean isChecked = mItems.get(i).isChecked();
                    if (isChecked) {
                        // if the current item has been checked, make sure the next one is enabled.
                        item.setEnabled(true);
                    } else {
                        // if the current item isn't checked, the next one is disabled unless it is checked.
                        if (!item.isChecked()) {
                            item.setEnabled(false);
                        }
                    }
                }
                // When the unchecked row sat just before the new first checked row, it was the
                // run's head. For example, unchecking 2 from 2, 3 and 4 leaves 3 first, so row 2
                // is disabled.
                int firstIndex = findFirstCheckedIndex();
                if (firstIndex - 1 == checkedIndex) {
                    currentItem.setEnabled(false);
                }
            }
        }

    }

    /**
     * Walks the rows from last to first and skips the last checked one. For every other checked
     * length it deletes the right-hand boundary at level 3, so checked lengths 4, 5 and 6 lose the
     * boundaries after 4 and 5 and become one length ending where 6 ended.
     */
    public void onMergeSelected() {
        showBusyOverlay(1000);
        if (this.viewMode == MODE_MERGE && mPeriodEditor != null) {
            boolean isFirst = false;
            for (int i = mItems.size() - 1; i>=0; i--) {
                EditSwimIntervalItem item = mItems.get(i);
                if (item.isChecked()) {
                    if (!isFirst) {
                        isFirst = true;
                        continue;
                    }
                    StdPeriod interval = mLengths.get(i);
                    mPeriodEditor.deleteRhsBoundary(3, interval.getLengthIndex());
                }
            }
            this.getParentCallback().getEditContext();

            StdFitWorkoutEditor model = this.getParentCallback().getWorkoutModel();
            if (mPeriodEditor != null) {
                // The edited period editor is the only job registered, so the model's asynchronous
                // edit applies exactly these boundary deletions.
                CruxFitWorkoutImporterEditJobs jobs = new CruxFitWorkoutImporterEditJobs();
                jobs.registerEdit_PeriodEditor(mPeriodEditor);
                // A false return means the edit never started, so only the toast appears;
                // otherwise the host hears onEditFinished when the callback fires.
                if (!model.editAsync(jobs, new StdFitWorkoutEditor.EditCallback() {
                    @Override
                    public void onResult(@Nullable File file) {
                        getParentCallback().onEditFinished();
                    }
                })) {
                    showToast("Failed to edit workout");
                }
            }
        }
    }

    @Override @NonNull
    protected String getLogTag() {
        return TAG;
    }

    /**
     * Must be called before createViewHolder runs; without it the rows are never built and an
     * error is logged.
     */
    public void setLengths(@NonNull SafeList<StdPeriod> lengths) {
        mLengths = lengths;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log2.verbose(TAG,"onCreate");
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The title is set here and set again in onResume; an unknown mode leaves the title
        // unchanged.
        viewMode = getArgumentsOrNew().getInt("viewMode", MODE_MERGE);
        switch(viewMode) {
            case MODE_SPLIT:
                applyAppBarTitle(R.string.Split_lengths);
                break;
            case MODE_MERGE:
                applyAppBarTitle(R.string.Merge_lengths);
                break;
        }
        mPoolLength = getArgumentsOrNew().getFloat("poolLength", 0.0f);
        WorkoutId context = this.getParentCallback().getEditContext();
        mEditContext = new WorkoutEditTask(context, true);
        StdFitWorkoutEditor model = this.getParentCallback().getWorkoutModel();

        // Built from the model's current FIT file. On failure the method returns before storing
        // it, so mPeriodEditor stays null.
        CruxWorkoutPeriodEditor periodEditor = new CruxWorkoutPeriodEditor();
        boolean success = periodEditor.buildFromFit(model.getCurrentFitFile());
        if (!success) {
            Log2.error(TAG,"reloadCruxWorkoutPeriodEditor buildFromFit FAILED");
            return;
        }

        mPeriodEditor = periodEditor;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log2.verbose(TAG,"onCreateOptionsMenu");

        super.onCreateOptionsMenu(menu, inflater);

        // Only merge mode has a menu: the merge action starts hidden until updateCheckState shows
        // it, and the accept action is always hidden.
        if (viewMode == MODE_MERGE) {

            inflater.inflate(R.menu.ui_edit_lengths_merge_fragment, menu);
            mMergeMenuItem = menu.findItem(R.id.action_merge);
            mMergeMenuItem.setVisible(false);

            // tweak the {EDIT/SAVE/NEXT/...} button
            MenuItem action_button = menu.findItem(R.id.action_accept);
            action_button.setVisible(false);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The merge runs first, and the item is still passed on to the superclass afterwards.
        if (id == R.id.action_merge) {
            onMergeSelected();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        switch(viewMode) {
            case MODE_SPLIT:
                applyAppBarTitle(R.string.Split_lengths);
                break;
            case MODE_MERGE:
                applyAppBarTitle(R.string.Merge_lengths);
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View overlay = view.findViewById(getBusyOverlayId());

        // Gives the busy overlay a solid white background.
        overlay.setBackgroundColor(ContextCompat.getColor(getHostActivity(),R.color.white));
    }

    @Override protected int getPageSize() { return 0; }

    /**
     * The whole screen is one list item, and createViewHolder builds all of its rows at once.
     */
    @Override protected int getItemCount() { return 1; }

    @Override
    @NonNull
    protected StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {

        View itemView = getHostActivity().getLayoutInflater().inflate(R.layout.ui_edit_swim_split_merge_fragment,
                parent, false);

        /*
         * For each period, we should show a lap text view with summary information.
         */
        LinearLayout layout = (LinearLayout) itemView.findViewById(R.id.ew_sml_layout);

        TextView textView = (TextView) itemView.findViewById(R.id.ew_sml_text_disclaimer);
        textView.setVisibility(View.GONE);

        if (mLengths == null) {
            Log2.error(TAG,"onItemCreate no mLengths");
            return new StdRecyclerView.ItemHolder(itemView, null);
        }

        StdFormatter.UnitFormatter unitFormatter = StdFormatter.getFormatterFor(25);

        // Row numbers are 1-based for display; checkedIndex below converts back to a 0-based
        // position in mItems.
        int lengthNumber=1;

        if (viewMode == MODE_MERGE) {
            // Rebuilding in merge mode would otherwise append new rows after stale ones and shift
            // every position.
            mItems.clear();
        }
        for(final StdPeriod length : mLengths) {

            EditSwimIntervalItem b = new EditSwimIntervalItem(getHostActivity());
            b.bindSwimLength(length, lengthNumber, unitFormatter, mPoolLength);
            // The period's own length index, which the host receives in place of the row number
            // when the row is tapped.
            final int endIndex = length.getLengthIndex();
            final int displayedNumber = lengthNumber;
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // call back for entire interval selection
                    if (viewMode == MODE_SPLIT) {
                        getParentCallback().onLengthTapped(displayedNumber, endIndex);
                    }
                }
            });

            if (viewMode == MODE_MERGE) {
                b.showCheckboxMode();
                // Every length gets a row in merge mode, so lengthNumber - 1 is also this row's
                // position in mItems and mLengths.
                final int checkedIndex = lengthNumber - 1;
                b.setCheckboxListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        updateCheckState(checkedIndex, isChecked);
                    }
                });
                mItems.add(b);
            }
            layout.addView(b);
            ++lengthNumber;
        }


        return new StdRecyclerView.ItemHolder(itemView, null);
    }

    @Override
    protected void bindViewHolder(@NonNull StdRecyclerView.ItemHolder holder, final int itemNumber) {
        // There is only one item and it is fully built by createViewHolder
        if (mLengths == null) {
            Log2.error(TAG,"onItemPopulate no mLengths");
        }
    }

    @NonNull
    protected EditLengthCallbacks getParentCallback() {
        Activity activity = this.getLiveActivity();
        if (activity instanceof EditLengthCallbacks) {
            return (EditLengthCallbacks) activity;
        } else {
            Log2.error(TAG,"getParent no Parent");
            return new EditLengthCallbacks() {

                @Override
                public void onLengthTapped(int selectedLengthNumber, int length) {

                }

                @Override
                public void onEditFinished() {

                }

                @Override
                @Nullable
                public StdFitWorkoutEditor getWorkoutModel() {
                    return null;
                }

                @Override
                public WorkoutId getEditContext() {
                    return null;
                }
            };
        }
    }

    @Override
    protected int getBackgroundColorRes() { return R.color.grey_5; }
}
