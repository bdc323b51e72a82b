/*
 * Shows a weekly goal summary: a title, overall progress toward a time goal, seven per-day bars, a
 * workout count and a distance. The constructors inflate the layout and cache every child view in
 * initViews. setDayProgress totals the entries for each calendar day and scales each day against
 * the busiest one. setTotalProgress turns time over goal into a percentage. setWorkoutSummary
 * fills in the count and distance text. The setters share no state, so they can be called
 * independently and in any order.
 */
package com.ralrevio.support.ui.workouthistory;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ralrevio.boltcompanion.R;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class GoalSummaryBarView extends ConstraintLayout {

    //Constraint Views
    @Nullable
    private ProgressBar totalProgressBar;
    /**
     * These bars are ordered Monday (day1) to Sunday (day7), not in Calendar constant order.
     */
    @Nullable
    private ProgressBar day1ProgressBar, day2ProgressBar, day3ProgressBar, day4ProgressBar,
            day5ProgressBar, day6ProgressBar, day7ProgressBar;
    @Nullable
    private TextView workoutCountView;
    @Nullable
    private TextView workoutLabelView;
    @Nullable
    private TextView distanceView;
    @Nullable
    private TextView distanceUomView;
    @Nullable
    private TextView totalTimeView;
    @Nullable
    private TextView totalTimeGoalView;
    @Nullable
    private TextView titleView;

    public GoalSummaryBarView(@NonNull Context context) {
        super(context);
        initViews(context, null, 0);
    }

    public GoalSummaryBarView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs, 0);
    }

    public GoalSummaryBarView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs, defStyleAttr);
    }

    /**
     * The layout is attached to this view, so every lookup below finds its children.
     */
    private void initViews(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.ui_history_goal_summary_bar, this, true);
        totalProgressBar = findViewById(R.id.ui_hgsb_total);
        day1ProgressBar = findViewById(R.id.ui_hgsb_day1Progress);
        day2ProgressBar = findViewById(R.id.ui_hgsb_day2Progress);
        day3ProgressBar = findViewById(R.id.ui_hgsb_day3Progress);
        day4ProgressBar = findViewById(R.id.ui_hgsb_day4Progress);
        day5ProgressBar = findViewById(R.id.ui_hgsb_day5Progress);
        day6ProgressBar = findViewById(R.id.ui_hgsb_day6Progress);
        day7ProgressBar = findViewById(R.id.ui_hgsb_day7Progress);
        titleView = findViewById(R.id.ui_hgsb_title);
        totalTimeView = findViewById(R.id.ui_hgsb_total_time);
        totalTimeGoalView = findViewById(R.id.ui_hgsb_total_time_goal);
        workoutCountView = findViewById(R.id.ui_hgsb_numworkout);
        workoutLabelView = findViewById(R.id.ui_hgsb_workout);
        distanceView = findViewById(R.id.ui_hgsb_distance);
        distanceUomView = findViewById(R.id.ui_hgsb_distanceUom);
    }

    public void setTitle(@NonNull final String title) {
        titleView.setText(title);
    }

    /**
     * Example: entries Monday 30, Monday 20 and Wednesday 25 give monday 50, wednesday 25 and
     * maxDay 50, so the Monday bar shows 100, the Wednesday bar 50 and the others 0; an empty list
     * leaves every bar at 0.
     */
    public void setDayProgress(@NonNull List<GoalSummaryView.DayValue> dayList) {

        // maxDay is a double so that the later day/maxDay division is done in floating point;
        // dividing two longs would truncate every day but the largest to 0.
        double maxDay = 0;
        long sunday = 0, monday = 0, tuesday = 0, wednesday = 0, thursday = 0, friday = 0, saturday = 0;

        // First total each day and find the largest day
        for (GoalSummaryView.DayValue day : dayList) {
            // Several entries for the same day add up, and the maximum is checked after each
            // addition.
            switch (day.getDayOfWeek()) {
                case Calendar.SUNDAY: {
                    sunday += day.getValue();
                    if (sunday > maxDay) {
                        maxDay = sunday;
                    }
                    break;
                }
                case Calendar.MONDAY: {
                    monday += day.getValue();
                    if (monday > maxDay) {
                        maxDay = monday;
                    }
                    break;
                }
                case Calendar.TUESDAY: {
                    tuesday += day.getValue();
                    if (tuesday > maxDay) {
                        maxDay = tuesday;
                    }
                    break;
                }
                case Calendar.WEDNESDAY: {
                    wednesday += day.getValue();
                    if (wednesday > maxDay) {
                        maxDay = wednesday;
                    }
                    break;
                }
                case Calendar.THURSDAY: {
                    thursday += day.getValue();
                    if (thursday > maxDay) {
                        maxDay = thursday;
                    }
                    break;
                }
                case Calendar.FRIDAY: {
                    friday += day.getValue();
                    if (friday > maxDay) {
                        maxDay = friday;
                    }
                    break;
                }
                case Calendar.SATURDAY: {
                    saturday += day.getValue();
                    if (saturday > maxDay) {
                        maxDay = saturday;
                    }
                    break;
                }
                // Any value outside Calendar.SUNDAY to Calendar.SATURDAY is ignored and affects
                // neither the totals nor the maximum.
                default: {
                    break;
                }
            }
        }

        int sundayProgress = 0, mondayProgress = 0, tuesdayProgress = 0, wednesdayProgress = 0,
                thursdayProgress = 0, fridayProgress = 0, saturdayProgress = 0;

        //if the max has been set to something other than zero we can compute percentage
        if (maxDay > 0) {
            // Each day becomes a rounded percentage of the largest day; for example 1 against a
            // maximum of 3 gives 33.
            sundayProgress = (int) Math.round((sunday / maxDay) * 100.0);
            mondayProgress = (int) Math.round((monday / maxDay) * 100.0);
            tuesdayProgress = (int) Math.round((tuesday / maxDay) * 100.0);
            wednesdayProgress = (int) Math.round((wednesday / maxDay) * 100.0);
            thursdayProgress = (int) Math.round((thursday / maxDay) * 100.0);
            fridayProgress = (int) Math.round((friday / maxDay) * 100.0);
            saturdayProgress = (int) Math.round((saturday / maxDay) * 100.0);
        }

        // the first bar is Monday, the last is Sunday
        day1ProgressBar.setProgress(mondayProgress);
        day2ProgressBar.setProgress(tuesdayProgress);
        day3ProgressBar.setProgress(wednesdayProgress);
        day4ProgressBar.setProgress(thursdayProgress);
        day5ProgressBar.setProgress(fridayProgress);
        day6ProgressBar.setProgress(saturdayProgress);
        day7ProgressBar.setProgress(sundayProgress);
    }

    /**
     * Example: 45 against a goal of 60 gives 75. A total above the goal, or a negative goal, is
     * shown as full at 100. A goal of 0 with a total of 0 gives 0/0, which is NaN, and Math.round
     * turns NaN into 0.
     */
    public void setTotalProgress(double totalTime,
                                 double totalTimeGoal,
                                 @NonNull String totalTimeFormatted,
                                 @NonNull String totalTimeGoalFormatted) {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        int progress;
        // then compute the percentages
        if (totalTimeGoal < 0 || totalTime > totalTimeGoal) {
            progress = 100;
        } else {
            // The float division keeps the fraction, and Math.round on a float returns an int, so
            // no further cast is needed.
            progress = Math.round((((float) totalTime) / ((float) totalTimeGoal)) * 100);
        }

        totalProgressBar.setProgress(progress);
        totalTimeView.setText(totalTimeFormatted);
        totalTimeGoalView.setText(totalTimeGoalFormatted);
    }

    /**
     * Only a count of exactly 1 uses the singular label; 0 and every other count use the plural.
     */
    public void setWorkoutSummary(int workoutCount,
                                  @NonNull final String distance,
                                  @NonNull final String distanceUom) {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        final String workouts = workoutCount == 1 ?
                context.getString(R.string.history_workout) :
                context.getString(R.string.history_workouts);

        // Locale.US keeps the count in ASCII digits whatever the device locale is.
        workoutCountView.setText(String.format(Locale.US, "%d", workoutCount));
        distanceView.setText(distance);
        workoutLabelView.setText(workouts);
        distanceUomView.setText(distanceUom);
    }

}
