/*
 * Shows a workout loaded from a FIT file as five rows of buttons (workout, sessions, laps,
 * lengths, intervals) and lets the user select a period and edit its boundaries through a
 * CruxWorkoutPeriodEditor. onCreate finds the views and loads the editor, and onResume builds the
 * buttons. Each edit goes to the editor first, and then rebuildView recreates every button or
 * updateControls refreshes them from the editor. The selection, the cached workout start and the
 * cached duration are shared by the listeners, the buttons and updateControls. Seek bar positions
 * are seconds relative to the workout start, and the editor works in absolute seconds.
 */
package com.ralrevio.support.ui.workoutedit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import app.json.FileUtils;
import app.log.Log2;
import app.log.LogFormat;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.config2.FileManager;
import app.fit.session.FitFile;
import app.fit.session.WorkoutId;
import com.ralrevio.boltcompanion.R;

import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.crux.track.CruxWorkoutTypeUtils;
import com.ralrevio.crux.workout.CruxWorkoutPeriodEditor;
import com.ralrevio.crux.workout.CruxWorkoutPeriodEditorPeriodType;
import com.ralrevio.support.view.Dialogs;

import java.io.File;

public class UICruxWorkoutPeriodEditorTestActivity extends Activity {

    private static final String TAG = "UICruxWorkoutPeriodEditorTestActivity";

    /**
     * Step in seconds to which shifted or inserted boundaries are snapped, counted from the
     * period's own start.
     */
    private static final int GRID_DIVISION = 10;

    static {
        // Runs once when the class loads, so the level is set before any instance logs.
        Log2.setLogLevel(2);
    }

    /**
     * Holds the layout's views and the current selection. findViews must run after setContentView,
     * because every lookup depends on the inflated layout.
     */
    private class EditorViews {

        @NonNull LinearLayout workoutLayout;
        @NonNull LinearLayout sessionsLayout;
        @NonNull LinearLayout lapsLayout;
        @NonNull LinearLayout lengthsLayout;
        @NonNull LinearLayout intervalsLayout;
        /**
         * Ordered to match the period type codes 0 to 4, so a row's position equals the type of
         * the buttons it holds.
         */
        @NonNull LinearLayout[] rows;

        @NonNull View workoutTypeView;

        @NonNull TextView periodInfoView;
        @NonNull SeekBar lhsSeekBar;
        @NonNull SeekBar rhsSeekBar;

        @NonNull Switch smoothSwitch;

        @NonNull TextView filenameView;

        /**
         * Null until the first rebuildView. After that, rebuildView always leaves it pointing at a
         * live button, falling back to the workout button.
         */
        @Nullable PeriodButton selected;

        void findViews() {
            workoutLayout = findViewById(R.id.ui_cwpeta_workout);
            sessionsLayout = findViewById(R.id.ui_cwpeta_sessions);
            lapsLayout = findViewById(R.id.ui_cwpeta_laps);
            lengthsLayout = findViewById(R.id.ui_cwpeta_lengths);
            intervalsLayout = findViewById(R.id.ui_cwpeta_intervals);

            // Here views is the activity's single EditorViews, which is this instance, so these
            // are the layouts assigned just above.
            rows = new LinearLayout[] {
                    views.workoutLayout, views.sessionsLayout, views.lapsLayout, views.lengthsLayout, views.intervalsLayout
            };

            periodInfoView = findViewById(R.id.ui_cwpeta_period_info);

            lhsSeekBar = findViewById(R.id.ui_cwpeta_seek_lhs);
            lhsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The fromUser check keeps the setProgress calls in updateControls from
                    // feeding back into the editor.
                    if (!fromUser) return; // Must be a user moving the SeekBar
                    // With smoothing on, the boundary moves and the view rebuilds on every drag
                    // step; with it off, only on release in onStopTrackingTouch.
                    if (views.smoothSwitch.isChecked()) applyProgress();
                }

                @Override public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override public void onStopTrackingTouch(SeekBar seekBar) {
                    if (!views.smoothSwitch.isChecked()) applyProgress();
                }

                void applyProgress() {
                    if (views.selected == null) return;
                    final int progressSec = views.lhsSeekBar.getProgress();
                    // Converts the relative progress back to absolute time. For example, with a
                    // start of 1000 and progress 125, the result is 1125, which shiftLhsBoundary
                    // then snaps to 1120.
                    final int newLhsBoundarySec = progressSec + workoutStartAbsTimeSec;
                    views.selected.shiftLhsBoundary(newLhsBoundarySec);
                    // shiftLhsBoundary does not redraw, so the rebuild happens here.
                    rebuildView();
                }
            });

            rhsSeekBar = findViewById(R.id.ui_cwpeta_seek_rhs);
            rhsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser) return; // Must be a user moving the SeekBar
                    if (views.smoothSwitch.isChecked()) applyProgress();
                }

                @Override public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override public void onStopTrackingTouch(SeekBar seekBar) {
                    if (!views.smoothSwitch.isChecked()) applyProgress();
                }

                void applyProgress() {
                    if (views.selected == null) return;
                    final int progressSec = views.rhsSeekBar.getProgress();
                    final int newRhsBoundarySec = progressSec + workoutStartAbsTimeSec;
                    views.selected.shiftRhsBoundary(newRhsBoundarySec);
                    rebuildView();
                }
            });

            findViewById(R.id.ui_cwpeta_select_next).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (selected == null) return;
                    LinearLayout parent = (LinearLayout) selected.getParent();
                    int selectedIndex = parent.indexOfChild(selected);
                    // Wraps within the same row. With 3 buttons, index 2 moves to 0.
                    int nextIndex = (selectedIndex + 1) % parent.getChildCount();
                    PeriodButton next = (PeriodButton) parent.getChildAt(nextIndex);
                    // Going through the button's click listener updates the selection and the
                    // controls in the same way a tap does.
                    next.callOnClick();
                }
            });

            findViewById(R.id.ui_cwpeta_select_prev).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (selected == null) return;
                    LinearLayout parent = (LinearLayout) selected.getParent();
                    int selectedIndex = parent.indexOfChild(selected);
                    int prevIndex = (selectedIndex - 1);
                    // Wraps backwards. With 3 buttons, index 0 gives -1, and adding 3 gives 2.
                    if (prevIndex < 0) prevIndex += parent.getChildCount();
                    PeriodButton prev = (PeriodButton) parent.getChildAt(prevIndex);
                    prev.callOnClick();
                }
            });

            findViewById(R.id.ui_cwpeta_split).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (selected == null) return;
                    selected.insertMidwayBoundary();
                }
            });

            findViewById(R.id.ui_cwpeta_merge).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (selected == null) return;
                    selected.deleteRhsBoundary();
                }
            });

            findViewById(R.id.ui_cwpeta_reload_fit).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    reloadFromOriginal();
                    rebuildView();
                }
            });

            findViewById(R.id.ui_cwpeta_trim_start_left).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Moves the workout start by 60 seconds and rebuilds, because every period's
                    // proportion may change.
                    final int lhsBoundarySec = editor.getWorkoutStartAbsTimeSec();
                    editor.shiftWorkoutLhsBoundary(lhsBoundarySec - 60);
                    rebuildView();
                }
            });

            findViewById(R.id.ui_cwpeta_trim_start_right).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    final int lhsBoundarySec = editor.getWorkoutStartAbsTimeSec();
                    editor.shiftWorkoutLhsBoundary(lhsBoundarySec + 60);
                    rebuildView();
                }
            });

            findViewById(R.id.ui_cwpeta_trim_end_left).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    final int rhsBoundarySec = editor.getWorkoutEndAbsTimeSec();
                    editor.shiftWorkoutRhsBoundary(rhsBoundarySec - 60);
                    rebuildView();
                }
            });

            findViewById(R.id.ui_cwpeta_trim_end_right).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    final int rhsBoundarySec = editor.getWorkoutEndAbsTimeSec();
                    editor.shiftWorkoutRhsBoundary(rhsBoundarySec + 60);
                    rebuildView();
                }
            });

            workoutTypeView = findViewById(R.id.ui_cwpeta_workout_type);
            workoutTypeView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    UICruxWorkoutPeriodEditorTestActivity activity = UICruxWorkoutPeriodEditorTestActivity.this;
                    Dialogs.DialogItem[] items = new Dialogs.DialogItem[] {
                            new Dialogs.DialogItem(0, "OPEN WATER SWIMMING"),
                            new Dialogs.DialogItem(0, "BIKING"),
                            new Dialogs.DialogItem(0, "RUNNING"),
                            new Dialogs.DialogItem(0, "TRANSITION")
                    };
                    // The chosen position maps to a workout type code for the selected button.
                    // This button is enabled only while a session is selected (see
                    // updateControls).
                    Dialogs.showAdapterListDialog(activity, 0, "Set workout type", items, new Dialogs.ChoiceCallback() {
                        @Override public void onItemSelected(int position) {
                            // Workout type codes as used by the crux library
                            switch (position) {
                                case 0:
                                    views.selected.setWorkoutType(26);
                                    break;

                                case 1:
                                    views.selected.setWorkoutType(0);
                                    break;

                                case 2:
                                    views.selected.setWorkoutType(1);
                                    break;

                                case 3:
                                    views.selected.setWorkoutType(63);
                                    break;
                            }
                        }
                    });
                }
            });

            filenameView = findViewById(R.id.ui_cwpeta_filename);

            smoothSwitch = findViewById(R.id.ui_cwpeta_smooth);
        }
    }

    /**
     * Assigned only in loadFromFile. Each reload replaces it with a fresh editor, so any earlier
     * edits are discarded.
     */
    @NonNull private CruxWorkoutPeriodEditor editor;
    @NonNull private EditorViews views = new EditorViews();
    /**
     * Workout duration and absolute start as cached by updateControls. refresh, relativeStartSec
     * and the seek bar listeners read them, so they are valid only after an updateControls call.
     */
    private int workoutDurationSec;
    private int workoutStartAbsTimeSec;

    // Rounds a time down to the grid measured from the period start
    private static int snapToGrid(int periodStartSec, int actualTimeSec) {
        final int relativeStartSec = actualTimeSec - periodStartSec;
        final int gridOffsetSec = relativeStartSec % GRID_DIVISION;
        return actualTimeSec - gridOffsetSec;
    }

    /**
     * One button per editor period. Together, type and index identify the period in every editor
     * call. rebuildView adds buttons in index order, so a button's position in its row equals its
     * index.
     */
    private class PeriodButton extends AppCompatImageButton {

        // Period type: 0 workout, 1 session, 2 lap, 3 length, 4 interval
        final int type;
        /**
         * Index within the period type. For sessions, it is also the session index passed to
         * setSessionWorkoutType.
         */
        final int index;
        int periodStartSec; // Absolute start time in seconds
        int durationSec;
        int workoutType;
        boolean active;

        PeriodButton(int type, int index) {
            super(UICruxWorkoutPeriodEditorTestActivity.this);
            this.type = type;
            this.index = index;

            // Zero width with weight 1 gives equal widths until refresh replaces the weight with
            // the period's share of the workout.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            setLayoutParams(lp);
            setBackgroundResource(R.drawable.ui_button_bg_border_transparent);
            setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Becoming the selection and calling updateControls(true) also moves both seek
                    // bars to this period's start and end.
                    views.selected = (PeriodButton)v;
                    updateControls(true);
                }
            });

            setColorFilter(ContextCompat.getColor(UICruxWorkoutPeriodEditorTestActivity.this, R.color.black), PorterDuff.Mode.SRC_IN);
        }

        void insertMidwayBoundary() {
            Log2.verbose(TAG, "insertBoundaryAtMidway");
            // For example, a start of 1000 and a duration of 125 give 1000 + 62 = 1062, which
            // snaps to 1060 before the boundary is inserted.
            final int midway = periodStartSec + durationSec / 2;
            editor.insertBoundaryAt(type, snapToGrid(periodStartSec, midway));
            rebuildView();
        }

        void shiftLhsBoundary(int newStartSec) {
            // Snapping uses the period's cached start, so the boundary stays on a 10-second grid
            // measured from this period.
            final int newAbsStartSec = snapToGrid(periodStartSec, newStartSec);
            Log2.verbose(TAG, "shiftLhsBoundary", newAbsStartSec);
            editor.shiftLhsBoundary(type, index, newAbsStartSec);
        }

        void shiftRhsBoundary(int newEndSec) {
            final int newAbsEndSec = snapToGrid(periodStartSec, newEndSec);
            Log2.verbose(TAG, "shiftRhsBoundary", newAbsEndSec);
            editor.shiftRhsBoundary(type, index, newAbsEndSec);
        }

        void deleteRhsBoundary() {
            Log2.verbose(TAG, "deleteRhsBoundary");
            editor.deleteRhsBoundary(type, index);
            rebuildView();
        }

        /**
         * Refreshes without reloading the seek bars, since the boundaries are unchanged. No
         * rebuild is needed because the number of buttons stays the same.
         */
        void setWorkoutType(int newWorkoutType) {
            editor.setSessionWorkoutType(index, newWorkoutType);
            updateControls(false);
        }

        void refresh() { // Update cached period values and button appearance
            // Reads back from the editor every time, so the cached values reflect the latest edit
            // before the weight, the description or the seek bars use them.
            periodStartSec = editor.getPeriodStartAbsTimeSec(type, index);
            durationSec = editor.getPeriodDurationSec(type, index);

            switch (type) {
                case 0:
                    workoutType = editor.getWorkoutWorkoutType();
                    setImageResource(CruxWorkoutTypeUtils.getIconId(workoutType));
                    active = true;
                    break;

                case 1:
                    workoutType = editor.getSessionWorkoutType(index);
                    setImageResource(CruxWorkoutTypeUtils.getIconId(workoutType));
                    active = true;
                    break;

                // Laps are always shown as active. Laps, lengths and intervals get no icon.
                case 2:
                    active = true;
                    break;

                case 3:
                    active = editor.isLengthActive(index);
                    break;

                case 4:
                    active = editor.isIntervalActive(index);
                    break;
            }

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();

            if (workoutDurationSec > 0) {
                // This is the period's percentage of the workout. For example, 300 s of a 1200 s
                // workout gives a weight of 25. When the duration is 0, the weight set earlier is
                // kept.
                float weightPct = (float)durationSec * 100 / workoutDurationSec;
                lp.weight = weightPct;
            }
            setLayoutParams(lp);

            // Selection wins over activity. A selected inactive period still shows yellow, and
            // only unselected inactive periods are grey.
            if (this.equals(views.selected)) {
                setBackgroundResource(R.drawable.ui_button_bg_border_yellow);
            } else if (active) {
                setBackgroundResource(R.drawable.ui_button_bg_border_transparent);
            } else {
                setBackgroundResource(R.drawable.ui_button_bg_border_grey);
            }
        }

        /**
         * Gives the offset from the workout start, in the same units as the seek bar progress.
         */
        int relativeStartSec() {
            return periodStartSec - workoutStartAbsTimeSec;
        }

        int relativeEndSec() {
            return relativeStartSec() + durationSec;
        }

        /**
         * Builds the multi-line text for the info view: type and index, then the workout type or
         * the active or idle state, then the start and duration.
         */
        @NonNull String describe() {
            String out = CruxWorkoutPeriodEditorPeriodType.toString(type) + " " + index + "\n";
            switch (type) {
                case 0:
                case 1:
                    out += CruxWorkoutType.toString(workoutType) + "\n";
                    break;

                case 2:
                    break;

                case 3:
                    if (!active) out += "IDLE\n"; else out += "ACTIVE\n";
                    break;

                case 4:
                    if (!active) out += "PAUSED\n"; else out += "ACTIVE\n";
                    break;
            }
            out += "Start: " + TimeInstant.ofSeconds(periodStartSec) + "\n";
            out += "Duration: " + TimePeriod.ofSeconds(durationSec) + " or " + durationSec + "s";
            return out;
        }
    }

    public static void start(@NonNull Activity parent, @NonNull WorkoutId workoutId) {
        Intent intent = new Intent(parent, UICruxWorkoutPeriodEditorTestActivity.class);
        // The key must match the one read in reloadFromOriginal.
        workoutId.putInIntent(intent, "stdWorkoutId");
        parent.startActivity(intent);
    }

    @Override @UiThread
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_crux_workout_period_editor_test_activity);
        views.findViews();
        // Only loads the editor. The buttons are built by rebuildView in onResume, which runs
        // after onCreate.
        reloadFromOriginal();
    }

    @Override protected void onResume() {
        super.onResume();
        rebuildView();
    }

    @UiThread
    private void reloadFromOriginal() {
        Log2.verbose(TAG, "reloadFromOriginal");
        // Without a workout id in the intent, a FIT file bundled as an asset is copied into app
        // storage and loaded instead.
        WorkoutId workoutId = WorkoutId.fromIntent(getIntent(), "stdWorkoutId");

        File fitFile;

        if (workoutId != null) {
            Log2.verbose(TAG, "reloadFromOriginal", workoutId);
            File fitDir = FileManager.getInstance().getFitDir();
            if (fitDir == null) {
                Log2.error(TAG, "reloadFromOriginal FS error");
                // Returns without loading, so the editor stays unassigned.
                finish();
                return;
            }
            FitFile stdFitFile = FitFile.queryFirstByKey(fitDir, workoutId);
            if (stdFitFile == null) {
                Log2.error(TAG, "reloadFromOriginal no stdFitFile", workoutId);
                showToast("no stdFitFile for" + workoutId);
                // Returns without loading, so the editor keeps whatever it held before. With no
                // editor yet there is nothing to edit, so the activity closes.
                if (editor == null) finish();
                return;
            }

            fitFile = stdFitFile.getFile();
        } else {
            Log2.verbose(TAG, "loadFromAssets", "2020-05-06-104733-ELEMNT_ABCD-343-0.fit");
            File fitDirFile = getFilesDir();
            fitFile = new File(fitDirFile, "2020-05-06-104733-ELEMNT_ABCD-343-0.fit");
            boolean okCopy = FileUtils.copyAssetFile(this, "2020-05-06-104733-ELEMNT_ABCD-343-0.fit", fitFile);
            // The copy result is only logged, and loadFromFile runs either way.
            Log2.verboseOrError(TAG, okCopy, "loadFromAssets copyAssetFile", LogFormat.okOrFailed(okCopy));
        }

        loadFromFile(fitFile);
    }

    @UiThread
    private void loadFromFile(@NonNull File fitFile) {
        Log2.verbose(TAG, "loadFromFile", fitFile);
        // A fresh editor is built from the file, so any edits made to the previous one are
        // dropped.
        editor = new CruxWorkoutPeriodEditor();
        editor.buildFromFit(fitFile);
        views.filenameView.setText(fitFile.getName());
    }

    @SuppressLint("SetTextI18n")
    private void rebuildView() {
        Log2.verbose(TAG, "rebuildView");

        // Old buttons are discarded below, so the selection is kept by type and index and matched
        // against the new buttons afterwards.
        PeriodButton prevSelected = views.selected;

        views.workoutLayout.removeAllViews();
        PeriodButton workoutButton = new PeriodButton(0, 0);
        views.workoutLayout.addView(workoutButton);
        // Makes the workout button the default selection, so the selection is never null even if
        // the old period no longer exists.
        views.selected = workoutButton;

        views.sessionsLayout.removeAllViews();
        final int sessionCount = editor.getSessionCount();
        Log2.verbose(TAG, "rebuildView sessionCount", sessionCount);
        for (int sessionIndex = 0; sessionIndex < sessionCount; sessionIndex++) {
            PeriodButton sessionButton = new PeriodButton(1, sessionIndex);
            views.sessionsLayout.addView(sessionButton);
        }

        views.lapsLayout.removeAllViews();
        final int lapCount = editor.getLapCount();
        Log2.verbose(TAG, "rebuildView lapCount", lapCount);
        for (int lapIndex = 0; lapIndex < lapCount; lapIndex++) {
            PeriodButton lapButton = new PeriodButton(2, lapIndex);
            views.lapsLayout.addView(lapButton);
        }

        views.lengthsLayout.removeAllViews();
        final int lengthCount = editor.getLengthCount();
        Log2.verbose(TAG, "rebuildView lengthCount", lengthCount);
        for (int lengthIndex = 0; lengthIndex < lengthCount; lengthIndex++) {
            PeriodButton lengthButton = new PeriodButton(3, lengthIndex);
            views.lengthsLayout.addView(lengthButton);
        }

        views.intervalsLayout.removeAllViews();
        final int intervalCount = editor.getIntervalCount();
        Log2.verbose(TAG, "rebuildView intervalCount", intervalCount);
        for (int intervalIndex = 0; intervalIndex < intervalCount; intervalIndex++) {
            PeriodButton intervalButton = new PeriodButton(4, intervalIndex);
            views.intervalsLayout.addView(intervalButton);
        }

        // Restore selected
        if (prevSelected != null) {
            for (LinearLayout layout : views.rows) {
                for (int i = 0; i < layout.getChildCount(); i++) {
                    PeriodButton button = (PeriodButton) layout.getChildAt(i);
                    // Matches on type and index only. If the old index is now past the end of its
                    // row, the workout button stays selected.
                    if (prevSelected.type == button.type && prevSelected.index == button.index) {
                        button.callOnClick();
                        // Ends the search of this row only. The other rows are still scanned but
                        // cannot match, since each row holds one type.
                        break;
                    }
                }
            }
        }

        // Runs even when a match was clicked above, so the buttons and seek bars always end in
        // step with the editor.
        updateControls(true);
    }

    private void updateControls(boolean bRefresh) {
        // Both cached values must be updated before the button loop, because refresh and
        // relativeStartSec read them.
        workoutStartAbsTimeSec = editor.getWorkoutStartAbsTimeSec();

        workoutDurationSec = editor.getWorkoutDurationSec();

        for (LinearLayout layout : views.rows) {
            for (int i = 0; i < layout.getChildCount(); i++) {
                PeriodButton button = (PeriodButton) layout.getChildAt(i);
                button.refresh();
            }
        }

        if (views.selected != null) {
            views.periodInfoView.setText(views.selected.describe());
            // Only sessions can have their workout type changed
            if (views.selected.type == 1) {
                views.workoutTypeView.setEnabled(true);
            } else {
                views.workoutTypeView.setEnabled(false);
            }
        } else {
            views.workoutTypeView.setEnabled(false);
        }

        // When bRefresh is false, the seek bars are left where the user put them.
        if (bRefresh) {
            // The range covers the whole workout in seconds, so progress maps directly to offsets
            // from workoutStartAbsTimeSec.
            views.lhsSeekBar.setMax(workoutDurationSec);
            final int selectedStartSec = views.selected.relativeStartSec();
            views.lhsSeekBar.setProgress(selectedStartSec);

            views.rhsSeekBar.setMax(workoutDurationSec);
            final int selectedEndSec = views.selected.relativeEndSec();
            views.rhsSeekBar.setProgress(selectedEndSec);
        }
    }

    /**
     * Shows the text formatted by LogFormat.toText as a long toast, for example the missing-file
     * message in reloadFromOriginal.
     */
    protected void showToast(@NonNull Object why) {
        Toast.makeText(this, LogFormat.toText(this, why), Toast.LENGTH_LONG).show();
    }
}
