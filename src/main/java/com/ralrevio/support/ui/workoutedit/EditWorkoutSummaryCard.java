/*
 * Builds the summary card for a non-swim workout. It shows the title, an optional distance line
 * and a workout-type dropdown, and passes title and type edits to SummaryListener. The distance
 * line appears only for workout types 5 and 56 when an accumulated distance exists but GPS
 * distance is zero. The type dropdown lists every workout type except pool swim and preselects the
 * workout's current type.
 */
package com.ralrevio.support.ui.workoutedit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config2.StdCfgManager;
import app.fit.session.StdFormatter;
import app.fit.session.StdPeriodDao;
import com.ralrevio.boltcompanion.R;

import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.crux.track.CruxWorkoutTypeUtils;
import com.ralrevio.support.ui.common.DropdownOption;
import com.ralrevio.support.ui.common.UIItemEditLine2;
import com.ralrevio.support.ui.common.UIItemHeaderIcon;
import com.ralrevio.support.ui.common.UIItemVerticalDropdown;
import com.ralrevio.support.ui.common.UIItemView;
import com.ralrevio.support.view.Dialogs;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class EditWorkoutSummaryCard extends EditWorkoutCard {
    @NonNull
    private final static String TAG = "UIItemEditWorkoutCardSummary";

    public interface SummaryListener {
        void setWorkoutTitle(@NonNull String workoutTitle);

        void setWorkoutType(int workoutType);
    }

    @Nullable
    private SummaryListener parentListener;

    public EditWorkoutSummaryCard(@NonNull Context context, @Nullable SummaryListener parentListener) {
        super(context);
        this.parentListener = parentListener;
    }

    /**
     * True only for types 5 and 56 when the accumulated DISTANCE is positive and DISTANCE_GPS is
     * exactly 0. A workout that has any GPS distance, or no distance at all, returns false.
     */
    private boolean isDistanceWithoutGps(@NonNull StdPeriodDao workout) {
        if (workout.getCruxWorkoutType() == 5 || workout.getCruxWorkoutType() == 56) {
            double calcDist = workout.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0);
            double gpsDist = workout.getValue(CruxDataType.DISTANCE_GPS, CruxAvgType.ACCUM, 0);
            return calcDist > 0 && gpsDist == 0;
        }
        return false;
    }

    /**
     * Fallback while no listener is set. Each call returns a new instance whose setters do
     * nothing.
     */
    @NonNull
    private SummaryListener getParentListener() {
        if (parentListener != null) {
            return parentListener;
        }

        return new SummaryListener() {

            @Override
            public void setWorkoutTitle(@NonNull String workoutTitle) {

            }

            @Override
            public void setWorkoutType(int workoutType) {

            }


        };
    }

    @Override
    @NonNull
    public String getTAG() {
        return TAG;
    }

    @Override
    @LayoutRes
    protected int getLayoutId() {
        return R.layout.ui_edit_workout_card_summary;
    }

    @Override
    @NonNull
    public WorkoutCardType getCardType() {
        return WorkoutCardType.SUMMARY;
    }

    public void setParent(@Nullable SummaryListener parentListener) {
        this.parentListener = parentListener;
    }

    @Override
    public void bindWorkout(@NonNull StdPeriodDao workout) {
        Context context = getContext();

        // CARD HEADER
        UIItemHeaderIcon headerIcon = findViewById(R.id.ew_sc_header);
        headerIcon.setTitleStyle(102, R.dimen.uii_text_large_26sp);
        headerIcon.setIconResource(R.drawable.ic_summary);
        headerIcon.setTitleText(R.string.Summary, false);

        // WORKOUT TITLE BUTTON
        UIItemEditLine2 workoutTitle = findViewById(R.id.ew_sc_workout_title);

        workoutTitle.setLine2TopSpacing(false);
        workoutTitle.setBottomPadding(0);
        workoutTitle.setEditable(false);

        String workoutTitleText = workout.getName();

        // An absent or empty name falls back to the display string for the workout type.
        if (workoutTitleText == null || workoutTitleText.isEmpty()) {
            workoutTitleText = CruxWorkoutTypeUtils.getString(context, workout.getCruxWorkoutType());
        }

        // The dialog is prefilled with this bind-time title. Submitting only forwards the new text
        // to the listener and does not change the displayed line.
        final String title = workoutTitleText;
        workoutTitle.setLine2Text(workoutTitleText, false);
        workoutTitle.setOnClickListener(new UIItemView.OnUIItemClickListener() {

            @Override
            public void onUIItemClick(@NonNull UIItemView item) {
                Dialogs.showTextInput(EditWorkoutSummaryCard.this.getContext(), 0, R.string.Workout_title, null, title, R.string.Workout_title, new Dialogs.TextInputCallback() {
                            @Override
                            public void onSubmit(@NonNull String str) {
                                getParentListener().setWorkoutTitle(str);
                            }
                        }
                );
            }
        });

        // DISTANCE
        final UIItemEditLine2 trueDistance = findViewById(R.id.ew_sc_workout_distance);

        if (isDistanceWithoutGps(workout)) {
            trueDistance.setVisibility(View.VISIBLE);
            String display = getContext().getString(R.string.Distance);
            // The unit suffix follows the app-wide metric setting for speed and distance, not the
            // workout.
            if (StdCfgManager.getInstance().isMetricSpeedDistance()) {
                display += " (km)";
            } else {
                display += " (mi)";
            }
            trueDistance.setTitleText(display, false);

            StdFormatter.UnitFormatter fmt = StdFormatter.getFormatterFor(workout.getCruxWorkoutType());
            final double distance = workout.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0);
            // The value is formatted with the bare "[v]" pattern and later parsed back with
            // Double.parseDouble to prefill the decimal dialog.
            final String distanceText = fmt.formatValueWithUnitsString(CruxDataType.DISTANCE, distance, "[v]");
            trueDistance.setLine2Text(distanceText, false);

            trueDistance.setLine2TopSpacing(false);
            trueDistance.setBottomPadding(0);
            trueDistance.setEditable(false);

            trueDistance.setOnClickListener(new UIItemView.OnUIItemClickListener() {

                @Override
                public void onUIItemClick(@NonNull UIItemView item) {
                    Dialogs.showDecimalInput(EditWorkoutSummaryCard.this.getContext(), 0, R.string.Distance, null, Double.parseDouble(distanceText), R.string.Distance, new Dialogs.DoubleCallback(){

                        @Override
                        public void onDoubleEntered(double v) {

                        }

                    });
                }

            });
        } else {
            // Workouts that fail the check hide the distance line entirely.
            trueDistance.setVisibility(View.GONE);
        }

        // WORKOUT TYPE BUTTON
        UIItemVerticalDropdown workoutType = findViewById(R.id.ew_sc_workout_type);

        List<DropdownOption> workoutTypeOptions = new ArrayList<>();
        // Stays 0 when the workout's type is not in the list, so a pool-swim workout starts on the
        // first option.
        int selectedIdx = 0;

        for (int type : CruxWorkoutType.VALUES) {
            // Pool swim is not offered as a type
            if (type != 25) {
                String typeTxt = CruxWorkoutTypeUtils.getString(context, type);
                workoutTypeOptions.add(new DropdownOption(type, typeTxt));
                if (type == workout.getCruxWorkoutType()) {
                    // The selected index is a position in the filtered list, not in
                    // CruxWorkoutType.VALUES, because skipped types shift later entries down.
                    selectedIdx = workoutTypeOptions.size() - 1;
                }
            }
        }

        workoutType.setDropdownOptions(workoutTypeOptions);
        workoutType.setDropdownSelectedIndex(selectedIdx);
        workoutType.setOnDropdownOptionSelectedListener(new UIItemView.OnDropdownOptionSelectedListener() {
            @Override
            public void onOptionSelected(@NonNull DropdownOption selectedOption) {
                // Each option's value is the int workout type, boxed when stored, so the Integer
                // cast holds for every entry.
                getParentListener().setWorkoutType((Integer) selectedOption.getValue());
            }
        });
    }
}
