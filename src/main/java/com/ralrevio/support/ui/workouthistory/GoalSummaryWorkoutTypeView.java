/*
 * Shows goal progress for one workout type in one of two modes. setWorkoutProgress sums DayValue
 * entries by weekday and scales the seven day bars relative to the busiest day. When it gets a
 * positive target it also fills the overall bar and its distance labels and shows the progress
 * group; otherwise it shows the summary items group instead. bindSummary fills that summary group
 * with duration, ascent, distance or heart rate, and workout count, choosing which items appear
 * from the workout type, but leaves group visibility to setWorkoutProgress.
 */
package com.ralrevio.support.ui.workouthistory;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxUnitsUtils;
import com.ralrevio.support.ui.workouthistory.GoalSummaryView.CardHelper;
import com.ralrevio.support.ui.workouthistory.GoalSummaryView.DayValue;

import app.util2.LocaleUtils;
import app.util2.Pair;
import app.fit.session.StdFormatter;
import com.ralrevio.boltcompanion.R;

import java.util.Calendar;
import java.util.List;

/**
 * Displays goal progress for a single workout type.
 */
public class GoalSummaryWorkoutTypeView extends ConstraintLayout {

    /**
     * Child views cached by initViews; the two Group fields switch the progress views and the
     * summary views on or off as sets.
     */
    private @Nullable ProgressBar overallProgress;
    private @Nullable ProgressBar day1Progress;
    private @Nullable ProgressBar day2Progress;
    private @Nullable ProgressBar day3Progress;
    private @Nullable ProgressBar day4Progress;
    private @Nullable ProgressBar day5Progress;
    private @Nullable ProgressBar day6Progress;
    private @Nullable ProgressBar day7Progress;
    private @Nullable TextView title;
    private @Nullable TextView summary1;
    private @Nullable TextView summary2;
    private @Nullable TextView summary2Uom;
    private @Nullable TextView summary3;
    private @Nullable TextView summary3Uom;
    private @Nullable TextView summary4;
    private @Nullable TextView summary4Uom;
    private @Nullable TextView overallProgressText;
    private @Nullable TextView overallProgressSummaryText;
    private @Nullable Group progressGroup;
    private @Nullable Group summaryItemsGroup;

    public GoalSummaryWorkoutTypeView(@NonNull Context context) {
        super(context);
        initViews(context, null, 0);
    }

    public GoalSummaryWorkoutTypeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs, 0);
    }

    public GoalSummaryWorkoutTypeView(@NonNull Context context,
                                      @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs, defStyle);
    }

    private void initViews(@NonNull Context context,
                           @Nullable AttributeSet attrs, int defStyle) {

        LayoutInflater.from(context).inflate(R.layout.ui_history_goal_summary_workouttype, this,
                                             true);

        overallProgress = findViewById(R.id.ui_hgswt_overall_progress);
        day1Progress = findViewById(R.id.ui_hgswt_day1Progress);
        day2Progress = findViewById(R.id.ui_hgswt_day2Progress);
        day3Progress = findViewById(R.id.ui_hgswt_day3Progress);
        day4Progress = findViewById(R.id.ui_hgswt_day4Progress);
        day5Progress = findViewById(R.id.ui_hgswt_day5Progress);
        day6Progress = findViewById(R.id.ui_hgswt_day6Progress);
        day7Progress = findViewById(R.id.ui_hgswt_day7Progress);
        title = findViewById(R.id.ui_hgswt_title);
        summary1 = findViewById(R.id.ui_hgswt_summ_1);
        summary2 = findViewById(R.id.ui_hgswt_summ_2);
        summary2Uom = findViewById(R.id.ui_hgswt_summ_2_uom);
        summary3 = findViewById(R.id.ui_hgswt_summ_3);
        summary3Uom = findViewById(R.id.ui_hgswt_summ_3_uom);
        summary4 = findViewById(R.id.ui_hgswt_summ_4);
        summary4Uom = findViewById(R.id.ui_hgswt_summ_4_uom);
        overallProgressText = findViewById(R.id.ui_hgswt_overall_progress_text);
        overallProgressSummaryText = findViewById(R.id.ui_hgswt_overall_progress_summary_text);
        progressGroup = findViewById(R.id.ui_hgswt_progress_group);
        summaryItemsGroup = findViewById(R.id.ui_hgswt_summary_items_group);
    }

    public void setTitle(@NonNull String title) {
        this.title.setText(title);
    }

    /**
     * The day bars are scaled against the largest day, not against targetValue: that day is drawn
     * at 100 and the others as a share of it. Monday maps to slot 1 and Sunday to slot 7.
     */
    public void setWorkoutProgress(int workoutType, @NonNull List<DayValue> dayValues,
                                    int targetValue) {
        long totalMonday = 0;
        long totalTuesday = 0;
        long totalWednesday = 0;
        long totalThursday = 0;
        long totalFriday = 0;
        long totalSaturday = 0;
        long totalSunday = 0;

        double maxTotal = 0;
        // maxTotal records the highest running total any day reaches; with non-negative values
        // that equals the largest final day total.
        for (DayValue dayValue : dayValues) {
            switch (dayValue.getDayOfWeek()) {
                case Calendar.SUNDAY:
                    totalSunday += dayValue.getValue();
                    maxTotal = totalSunday > maxTotal ? totalSunday : maxTotal;
                    break;
                case Calendar.MONDAY:
                    totalMonday += dayValue.getValue();
                    maxTotal = totalMonday > maxTotal ? totalMonday : maxTotal;
                    break;
                case Calendar.TUESDAY:
                    totalTuesday += dayValue.getValue();
                    maxTotal = totalTuesday > maxTotal ? totalTuesday : maxTotal;
                    break;
                case Calendar.WEDNESDAY:
                    totalWednesday += dayValue.getValue();
                    maxTotal = totalWednesday > maxTotal ? totalWednesday : maxTotal;
                    break;
                case Calendar.THURSDAY:
                    totalThursday += dayValue.getValue();
                    maxTotal = totalThursday > maxTotal ? totalThursday : maxTotal;
                    break;
                case Calendar.FRIDAY:
                    totalFriday += dayValue.getValue();
                    maxTotal = totalFriday > maxTotal ? totalFriday : maxTotal;
                    break;
                case Calendar.SATURDAY:
                    totalSaturday += dayValue.getValue();
                    maxTotal = totalSaturday > maxTotal ? totalSaturday : maxTotal;
                    break;
            }
        }

        int progressMonday = 0;
        int progressTuesday = 0;
        int progressWednesday = 0;
        int progressThursday = 0;
        int progressFriday = 0;
        int progressSaturday = 0;
        int progressSunday = 0;
        // Guards the division, so an empty list or all-zero values leave every bar at 0. Example:
        // Monday 2000 and Wednesday 5000 give maxTotal 5000, so Monday is 2000 / 5000 * 100 = 40
        // and Wednesday 100.
        if (maxTotal > 0) {
            progressMonday = (int) Math.round(totalMonday / maxTotal * 100);
            progressTuesday = (int) Math.round(totalTuesday / maxTotal * 100);
            progressWednesday = (int) Math.round(totalWednesday / maxTotal * 100);
            progressThursday = (int) Math.round(totalThursday / maxTotal * 100);
            progressFriday = (int) Math.round(totalFriday / maxTotal * 100);
            progressSaturday = (int) Math.round(totalSaturday / maxTotal * 100);
            progressSunday = (int) Math.round(totalSunday / maxTotal * 100);
        }

        day1Progress.setProgress(progressMonday);
        day2Progress.setProgress(progressTuesday);
        day3Progress.setProgress(progressWednesday);
        day4Progress.setProgress(progressThursday);
        day5Progress.setProgress(progressFriday);
        day6Progress.setProgress(progressSaturday);
        day7Progress.setProgress(progressSunday);

        // Only a positive target selects progress mode; 0 or a negative value shows the summary
        // items.
        boolean hasTarget = targetValue > 0;
        if (hasTarget) {
            // The week's total is the sum of all seven days, and the overall bar and labels treat
            // it as a distance.
            double totalDistance = totalTuesday + totalWednesday + totalThursday + totalFriday + totalSaturday + totalSunday + totalMonday;

            // Example: 15000 against a target of 20000 gives 75. Above target the value goes past
            // 100, and ProgressBar clamps it to its maximum.
            int targetProgress = (int) Math.round(totalDistance / (float) targetValue * 100);
            overallProgress.setProgress(targetProgress);

            // Workout type 3 picks formatter 26 and every other type picks 0; one formatter
            // renders both the current total and the goal, so the two agree in units.
            StdFormatter.UnitFormatter formatter = StdFormatter.getFormatterFor(workoutType == 3 ? 26 : 0);

            // The [v] template gives the number alone for the large label, while the [v] [u]
            // template below adds the unit to the goal text.
            String currentStr = formatter.formatValueWithUnitsString(CruxDataType.DISTANCE, totalDistance, "[v]");
            // Removes every %@ placeholder from the resource string, leaving its fixed words,
            // which are then joined to the goal text by a space.
            String nofnFormat = getContext().getString(R.string.n_of_n_format_ios).replace("%@", "");
            String ofGoalStr = formatter.formatValueWithUnitsString(CruxDataType.DISTANCE, targetValue, "[v] [u]");

            overallProgressText.setText(currentStr);
            overallProgressSummaryText.setText(String.format("%s %s", nofnFormat, ofGoalStr));
        }

        // The two groups always get opposite visibilities, so only one mode shows at a time.
        // Without a target the overall texts are left untouched and keep whatever they held
        // before.
        progressGroup.setVisibility(hasTarget ? View.VISIBLE : View.GONE);
        summaryItemsGroup.setVisibility(hasTarget ? View.GONE : View.VISIBLE);
    }

    /**
     * Values of zero or less show the -- placeholder instead of a formatted number.
     */
    public void bindSummary(int workoutType, long durationTotal, int numWorkouts, double ascent,
                             double distance, double heartRate) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        String unavailableString = "--";
        // Formatter 0 is used for every type here, unlike setWorkoutProgress, which picks one by
        // type.
        StdFormatter.UnitFormatter formatter = StdFormatter.getFormatterFor(0);

        String formattedDuration;
        if (durationTotal > 0) {
            formattedDuration = formatter.formatValueWithUnitsString(CruxDataType.DURATION_TOTAL,
                                                                     durationTotal, "[v]");
        } else {
            formattedDuration = unavailableString;
        }

        summary1.setText(formattedDuration);

        // Types 4, 6 and 3 hide both the ascent value and its unit; all other types show them.
        if (workoutType == 4 || workoutType == 6
            || workoutType == 3) {
            summary2.setVisibility(View.GONE);
            summary2Uom.setVisibility(View.GONE);
        } else {
            summary2.setVisibility(View.VISIBLE);
            summary2Uom.setVisibility(View.VISIBLE);

            // Returns the formatted value and a unit id, which CruxUnitsUtils turns into a string
            // resource id. When ascent is 0 or less the value shows -- but the unit label is still
            // set.
            Pair<String, Integer> formatElevation = formatter.formatValueAndUnitsPair(
                CruxDataType.ASCENT, ascent, "[v]");

            String formattedAscent = formatElevation.first;
            if (ascent <= 0) {
                formattedAscent = unavailableString;
            }

            summary2.setText(formattedAscent);
            summary2Uom.setText(CruxUnitsUtils.getStringId(formatElevation.second));
        }

        // Types 4 and 47 show heart rate in the third slot; all other types show distance there.
        if (workoutType == 4 || workoutType == 47) {
            String formattedHR;
            if (heartRate > 0) {
                formattedHR = formatter.formatValueWithUnitsString(CruxDataType.HEARTRATE,
                                                                   heartRate, "[v]");
            } else {
                formattedHR = unavailableString;
            }
            summary3.setText(formattedHR);
        } else {
            String formattedDistance;
            if (distance > 0) {
                formattedDistance = formatter.formatValueWithUnitsString(CruxDataType.DISTANCE,
                                                                         distance, "[v]");
            } else {
                formattedDistance = unavailableString;
            }
            summary3.setText(formattedDistance);
        }
        // The unit label comes from CardHelper.formatDistance for every type, the heart-rate
        // branch included.
        summary3Uom
            .setText(CardHelper.formatDistance(context, workoutType, distance, false));

        // The label beside the count is chosen by CardHelper, which is also given the count.
        summary4.setText(String.format(LocaleUtils.getDefaultLocale(), "%d", numWorkouts));
        summary4Uom.setText(CardHelper.getSummaryLabel(context, workoutType, numWorkouts));
    }
}
