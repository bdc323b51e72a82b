/*
 * Shows a week of goal progress as one circular bar for the whole goal plus a small bar per
 * weekday, and each day's bar is swapped for a completion icon once that day reaches its target.
 * Every constructor inflates the layout and caches its child views through initViews, and the
 * public setters write into those cached views. setDailyProgress groups DayValue entries by
 * Calendar weekday and scales each day's sum against a daily target. setOverallProgress is
 * independent of it and works from a single actual and target pair plus ready-made label strings.
 */
package com.ralrevio.support.ui.workouthistory;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ralrevio.boltcompanion.R;

import com.ralrevio.support.ui.workouthistory.GoalSummaryView.DayValue;

import java.util.Calendar;
import java.util.List;

/**
 * Displays goal summary with a circle showing overall progress and a progress bar for each day.
 */
public class GoalSummaryCircularView extends ConstraintLayout {

    /**
     * Child views cached by initViews; the setters call them without null checks, so the inflated
     * layout must contain every id looked up there.
     */
    private @Nullable ProgressBar overallProgress;
    private @Nullable ProgressBar day1Progress;
    private @Nullable ImageView day1CompleteIcon;
    private @Nullable ProgressBar day2Progress;
    private @Nullable ImageView day2CompleteIcon;
    private @Nullable ProgressBar day3Progress;
    private @Nullable ImageView day3CompleteIcon;
    private @Nullable ProgressBar day4Progress;
    private @Nullable ImageView day4CompleteIcon;
    private @Nullable ProgressBar day5Progress;
    private @Nullable ImageView day5CompleteIcon;
    private @Nullable ProgressBar day6Progress;
    private @Nullable ImageView day6CompleteIcon;
    private @Nullable ProgressBar day7Progress;
    private @Nullable ImageView day7CompleteIcon;
    private @Nullable TextView overallActualText;
    private @Nullable TextView overallTargetText;
    private @Nullable TextView title;

    public GoalSummaryCircularView(@NonNull Context context) {
        super(context);
        initViews(context, null, 0);
    }

    public GoalSummaryCircularView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs, 0);
    }

    public GoalSummaryCircularView(@NonNull Context context,
                                   @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs, defStyle);
    }

    /**
     * Inflates with attachToRoot true, so the layout's children become children of this
     * ConstraintLayout and findViewById on this view reaches them; attrs and defStyle are accepted
     * but not read.
     */
    private void initViews(@NonNull Context context,
                           @Nullable AttributeSet attrs, int defStyle) {

        LayoutInflater.from(context).inflate(R.layout.ui_history_goal_summary_circular, this, true);

        overallProgress = findViewById(R.id.ui_hgsc_overall_progress);
        day1Progress = findViewById(R.id.ui_hgsc_day1Progress);
        day2Progress = findViewById(R.id.ui_hgsc_day2Progress);
        day3Progress = findViewById(R.id.ui_hgsc_day3Progress);
        day4Progress = findViewById(R.id.ui_hgsc_day4Progress);
        day5Progress = findViewById(R.id.ui_hgsc_day5Progress);
        day6Progress = findViewById(R.id.ui_hgsc_day6Progress);
        day7Progress = findViewById(R.id.ui_hgsc_day7Progress);
        title = findViewById(R.id.ui_hgsc_title);
        overallActualText = findViewById(R.id.ui_hgsc_overall_actual);
        overallTargetText = findViewById(R.id.ui_hgsc_overall_target);

        day1CompleteIcon = findViewById(R.id.ui_hgsc_day1Progress_complete);
        day2CompleteIcon = findViewById(R.id.ui_hgsc_day2Progress_complete);
        day3CompleteIcon = findViewById(R.id.ui_hgsc_day3Progress_complete);
        day4CompleteIcon = findViewById(R.id.ui_hgsc_day4Progress_complete);
        day5CompleteIcon = findViewById(R.id.ui_hgsc_day5Progress_complete);
        day6CompleteIcon = findViewById(R.id.ui_hgsc_day6Progress_complete);
        day7CompleteIcon = findViewById(R.id.ui_hgsc_day7Progress_complete);
    }

    public void setTitle(@NonNull String title) {
        this.title.setText(title);
    }

    /**
     * Sums each weekday's values, turns each sum into a percentage of dailyTarget, and sets the
     * seven bars and icons from it. Slot 1 is always Monday and slot 7 Sunday, whatever the
     * device's first day of week.
     */
    public void setDailyProgress(@NonNull List<DayValue> list, int dailyTarget) {
        double mondayTotal = 0;
        double tuesdayTotal = 0;
        double wednesdayTotal = 0;
        double thursdayTotal = 0;
        double fridayTotal = 0;
        double saturdayTotal = 0;
        double sundayTotal = 0;

        // Entries whose day number matches none of the seven Calendar constants are dropped;
        // several entries on the same weekday add together.
        for (DayValue dayValue : list) {
            switch (dayValue.getDayOfWeek()) {
                case Calendar.SUNDAY:
                    sundayTotal += dayValue.getValue();
                    break;
                case Calendar.MONDAY:
                    mondayTotal += dayValue.getValue();
                    break;
                case Calendar.TUESDAY:
                    tuesdayTotal += dayValue.getValue();
                    break;
                case Calendar.WEDNESDAY:
                    wednesdayTotal += dayValue.getValue();
                    break;
                case Calendar.THURSDAY:
                    thursdayTotal += dayValue.getValue();
                    break;
                case Calendar.FRIDAY:
                    fridayTotal += dayValue.getValue();
                    break;
                case Calendar.SATURDAY:
                    saturdayTotal += dayValue.getValue();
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
        // A negative target leaves every day at 0. Example: a Tuesday total of 7500 against 10000
        // gives 7500 / 10000 * 100 = 75. With a target of 0 the double division gives infinity for
        // a positive total, which Math.round turns into Integer.MAX_VALUE, and NaN for a zero
        // total, which rounds to 0.
        if (dailyTarget > -1) {
            progressMonday = Math.round((float) (mondayTotal / dailyTarget * 100));
            progressTuesday = Math.round((float) (tuesdayTotal / dailyTarget * 100));
            progressWednesday = Math.round((float) (wednesdayTotal / dailyTarget * 100));
            progressThursday = Math.round((float) (thursdayTotal / dailyTarget * 100));
            progressFriday = Math.round((float) (fridayTotal / dailyTarget * 100));
            progressSaturday = Math.round((float) (saturdayTotal / dailyTarget * 100));
            progressSunday = Math.round((float) (sundayTotal / dailyTarget * 100));
        }

        day1Progress.setProgress(progressMonday);
        day2Progress.setProgress(progressTuesday);
        day3Progress.setProgress(progressWednesday);
        day4Progress.setProgress(progressThursday);
        day5Progress.setProgress(progressFriday);
        day6Progress.setProgress(progressSaturday);
        day7Progress.setProgress(progressSunday);

        // At 100 percent or more the bar becomes INVISIBLE rather than GONE, so it keeps its space
        // in the layout while the matching icon is shown instead.
        day1Progress.setVisibility(progressMonday >= 100 ? View.INVISIBLE : View.VISIBLE);
        day2Progress.setVisibility(progressTuesday >= 100 ? View.INVISIBLE : View.VISIBLE);
        day3Progress.setVisibility(progressWednesday >= 100 ? View.INVISIBLE : View.VISIBLE);
        day4Progress.setVisibility(progressThursday >= 100 ? View.INVISIBLE : View.VISIBLE);
        day5Progress.setVisibility(progressFriday >= 100 ? View.INVISIBLE : View.VISIBLE);
        day6Progress.setVisibility(progressSaturday >= 100 ? View.INVISIBLE : View.VISIBLE);
        // Uses the opposite comparison from the six lines above, but gives the same visibility for
        // every value.
        day7Progress.setVisibility(progressSunday < 100 ? View.VISIBLE : View.INVISIBLE);

        // Icons use GONE when hidden, unlike the bars, so for each day exactly one of bar or icon
        // is visible.
        day1CompleteIcon.setVisibility(progressMonday >= 100 ? View.VISIBLE : View.GONE);
        day2CompleteIcon.setVisibility(progressTuesday >= 100 ? View.VISIBLE : View.GONE);
        day3CompleteIcon.setVisibility(progressWednesday >= 100 ? View.VISIBLE : View.GONE);
        day4CompleteIcon.setVisibility(progressThursday >= 100 ? View.VISIBLE : View.GONE);
        day5CompleteIcon.setVisibility(progressFriday >= 100 ? View.VISIBLE : View.GONE);
        day6CompleteIcon.setVisibility(progressSaturday >= 100 ? View.VISIBLE : View.GONE);
        day7CompleteIcon.setVisibility(progressSunday >= 100 ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the circular bar from actual against target; the two label strings are shown as given
     * and are not derived from the numbers.
     */
    public void setOverallProgress(long actual, int target, @NonNull String actualText,
                                    @NonNull String targetText) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // Starts at 100, so an actual above target or a negative target shows a full circle.
        // Example: actual 3 and target 4 gives 3f / 4 * 100 = 75; the cast applies to actual
        // before dividing, so the division is in float. A target of 0 with actual 0 gives NaN,
        // which Math.round returns as 0.
        int progress = 100;
        if ((target >= 0) && (actual <= target)) {
            progress = Math.round((float) actual / target * 100);
        }

        overallProgress.setProgress(progress);

        overallActualText.setText(actualText);
        overallTargetText.setText(targetText);
    }
}
