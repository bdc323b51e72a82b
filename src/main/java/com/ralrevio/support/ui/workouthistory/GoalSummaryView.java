/*
 * Shows a horizontally paged carousel of weekly activity cards, with page dots drawn under it.
 * Callers push per-day summaries through setDailyData, and workout records plus per-category
 * totals through setWorkouts. rebuildCards then turns the ordered card configurations from
 * GoalSummaryCardFragment into Card objects. The ItemSource adapter asks each card for its view
 * type, creates the matching view, and calls bind. Cards read the shared lists and flags only when
 * they are bound, so the data must be set before the rebuild that shows it. When scrolling comes
 * to rest, the first visible position is reported to the SelectionListener.
 */
package com.ralrevio.support.ui.workouthistory;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrevio.crux._247.Crux247Utils;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxUnitsUtils;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.crux.track.CruxWorkoutTypeUtils;
import com.ralrevio.support.view.StdRecyclerView;
import com.ralrevio.support.view.StdRecyclerView.ItemHolder;

import app.log.Log2;
import app.units.Distance;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.util.DisplayUtils;
import app.cloud.DaySummaryDao;
import app.config2.ProfileSettingKey;
import app.config2.StdCfgManager;
import app.fit.session.StdFormatter;
import app.summary.DaySummaryTotals;
import com.ralrevio.boltcompanion.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * This class implements the card for history item for Goal Summary
 */
public class GoalSummaryView extends LinearLayout {

    /**
     * Log tag used by every Log2 call in this class, including those in the static decoration.
     */
    @NonNull
    private static final String TAG = "UIHistoryGoalSummaryItem";

    /**
     * Per-day summaries, replaced as a whole by setDailyData. Every card reads them when it is
     * bound, and shouldShowCard reads them when it decides whether the calories and steps cards
     * appear.
     */
    @NonNull
    private final List<DaySummaryDao> dailyData = new ArrayList<>();

    /**
     * Backing list for the adapter, where list position is the page index. initView seeds it with
     * one placeholder so the pager is never empty before data arrives, and rebuildCards clears and
     * refills it.
     */
    @NonNull
    private final List<Card> cards = new ArrayList<>();

    /**
     * Workout records used as the fallback source when the daily stats show no time. Their count
     * and categories also decide which cards rebuildCards adds.
     */
    @NonNull
    private final List<WorkoutRecord> workouts = new ArrayList<>();

    /**
     * Per-category totals handed unchanged to WorkoutsCard, which binds them into the odometer
     * view.
     */
    @NonNull
    private final List<WeeklyTotals> goals = new ArrayList<>();

    /**
     * Running totals for one CardHelper category: number of workouts, summed distance (converted
     * with metersToX helpers, so it is in meters) and summed time.
     */
    public static class WeeklyTotals {
        private final int type;

        private long count;
        private long timeSum;
        private double distanceSum;

        /**
         * Note the argument order: the distance sum comes before the time sum, unlike in add.
         */
        public WeeklyTotals(int type, long count, double distanceSum, long timeSum) {
            this.type = type;
            this.count = count;
            this.distanceSum = distanceSum;
            this.timeSum = timeSum;
        }

        /**
         * Counts one more workout. The weight argument is added to distanceSum, so callers pass
         * the workout distance in meters there.
         */
        public void add(double weight, long time) {
            this.count += 1;
            this.distanceSum += weight;
            this.timeSum += time;
        }


        public @DrawableRes
        int getIconResId() {
            return CardHelper.getIconResId(type);
        }

        public @NonNull
        String getTitle(@NonNull Context context) {
            return CardHelper.getOdometerLabel(context, type);
        }

        /**
         * Returns a (value, units) pair. Gym and other categories show the formatted duration with
         * empty units. Every other category picks a distance unit code, converts the meters to
         * that unit, rounds, and groups the digits. For example, 12,345.6 m with code 11 goes
         * through metersToKilometers to 12.35 and is shown as "12". With a code not listed in the
         * switch, 1,234.4 m stays in meters and is shown as "1,234".
         */
        @SuppressLint("SwitchIntDef")
        public @NonNull
        Pair<String, String> getValueText(@NonNull Context context) {
            final StdFormatter formatter = StdFormatter.getInstance();

            final String value;
            final String units;

            switch (type) {
                case CardHelper.TYPE_GYM:
                case CardHelper.TYPE_OTHER:
                    value = formatter.formatDurationHms(timeSum);
                    units = "";
                    break;
                default:
                    // The unit code is first chosen from the general distance rules. Swim then
                    // replaces it with the swim-specific code, so the initial value only matters
                    // for non-swim categories.
                    int odoUnitCode = formatter.getDistanceUnitCode(distanceSum, true);
                    if (type == CardHelper.TYPE_SWIM) {
                        odoUnitCode = formatter.getSwimDistanceUnitCode(distanceSum);
                    }

                    units = CruxUnitsUtils.getString(context, odoUnitCode);

                    final long odoValue;
                    // Only codes 11, 12, 21 and 46 trigger a conversion. Any other code leaves the
                    // value in meters, so a new unit code needs its own case here.
                    switch (odoUnitCode) {
                        case 11:
                            odoValue = Math.round(Distance.metersToKilometers(distanceSum));
                            break;
                        case 12:
                            odoValue = Math.round(Distance.metersToMiles(distanceSum));
                            break;
                        case 21:
                            odoValue = Math.round(Distance.metersToFeet(distanceSum));
                            break;
                        case 46:
                            odoValue = Math.round(Distance.metersToYards(distanceSum));
                            break;
                        default:
                            odoValue = Math.round(distanceSum);
                            break;
                    }

                    // The grouping pattern has no fraction digits, which is fine because odoValue
                    // is already a rounded long. The separator comes from the default locale's
                    // symbols.
                    final NumberFormat numberFormat = new DecimalFormat("#,###,###");
                    value = numberFormat.format(odoValue);
                    break;
            }

            return new Pair<>(value, units);
        }

        public long getCount() {
            return count;
        }
    }

    /**
     * Immutable summary of one workout. WeeklyTypeCard and shouldShowCard compare its type against
     * the CardHelper category constants, not against raw workout types.
     */
    public static class WorkoutRecord {
        private final int type;
        private final long duration;
        private final double distance;
        private final double calories;
        private final double elevation;
        @NonNull
        private final TimeInstant workoutDate;

        public WorkoutRecord(int type, @NonNull TimeInstant workoutDate, long duration, double distance, double calories, double elevation) {
            this.type = type;
            this.workoutDate = workoutDate;
            this.duration = duration;
            this.distance = distance;
            this.calories = calories;
            this.elevation = elevation;
        }

        public long getDuration() {
            return duration;
        }

        public double getCalories() {
            return calories;
        }

        /**
         * Returns Calendar.DAY_OF_WEEK, 1 for Sunday through 7 for Saturday, in whatever zone the
         * TimeInstant calendar uses.
         */
        public int getDayOfWeek() {
            return workoutDate.calendar().get(Calendar.DAY_OF_WEEK);
        }

        public double getDistance() {
            return distance;
        }

        public double getElevation() {
            return elevation;
        }

        public int getType() {
            return type;
        }
    }


    /**
     * One chart entry: a day of the week plus a value. The fallback paths add one entry per
     * workout, so several entries can share the same day.
     */
    public static class DayValue {
        private final int dayOfWeek;
        private final double value;

        public DayValue(int dayOfWeek, double value) {
            this.dayOfWeek = dayOfWeek;
            this.value = value;
        }

        public int getDayOfWeek() {
            return dayOfWeek;
        }

        public double getValue() {
            return value;
        }
    }

    /**
     * Java format string built in the listener constructor from an iOS-style resource by swapping
     * "%@" for "%s". The two XML constructors leave it empty.
     */
    @NonNull
    private String countFormat = "";

    /**
     * Assigned in initView. It is only null if the lookup of the layout id fails.
     */
    @Nullable
    private StdRecyclerView recyclerView;

    /**
     * Set by setDailyData. StepsGoalCard and WeeklyStepsCard compute their step progress when this
     * is true or when the subtype-5 steps sum is positive; otherwise they show 0.
     */
    private boolean stepsEnabled;

    /**
     * Set by setDailyData. Both calorie cards show 0 progress unless this is true, whatever the
     * daily data holds.
     */
    private boolean caloriesEnabled;

    /**
     * These three flags are passed to getOrderedCardCfgs, and CardTitles.isCardEnabled uses the
     * same kind of flags to enable the running, swimming and gym cards.
     */
    private boolean includeCurrentWeek;
    private boolean includePreviousWeek;
    private boolean includeAllTime;

    /**
     * Null when built from XML. It is passed on unchanged to the card configuration lookup.
     */
    @Nullable
    private final Integer typeFilter;

    /**
     * Null for the XML constructors, so the scroll listener checks it before reporting.
     */
    @Nullable
    private final SelectionListener selectionListener;

    /**
     * Called with the first visible card position each time scrolling reaches the idle state.
     */
    public interface SelectionListener {
        void onCardSelected(int position);
    }

    /**
     * Category constants 0 to 7 and per-category lookups. Each lookup reports an assertion for a
     * value it does not handle and returns the outdoor-ride (or zero) result.
     */
    public static class CardHelper {
        public static final int TYPE_OUTDOOR_RIDE = 0;
        public static final int TYPE_INDOOR_RIDE = 1;
        public static final int TYPE_RUN = 2;
        public static final int TYPE_SWIM = 3;
        public static final int TYPE_GYM = 4;
        public static final int TYPE_MULTISPORT = 5;
        public static final int TYPE_OTHER = 6;
        public static final int TYPE_TOTAL = 7;

        /**
         * Multisport shares the outdoor-ride icon. Each category passes a fixed workout-type id to
         * CruxWorkoutTypeUtils to get its icon.
         */
        public static @DrawableRes
        int getIconResId(int category) {

            switch (category) {
                case GoalSummaryView.CardHelper.TYPE_MULTISPORT:
                case GoalSummaryView.CardHelper.TYPE_OUTDOOR_RIDE:
                    return CruxWorkoutTypeUtils.getIconId(0);
                case GoalSummaryView.CardHelper.TYPE_INDOOR_RIDE:
                    return CruxWorkoutTypeUtils.getIconId(61);
                case GoalSummaryView.CardHelper.TYPE_RUN:
                    return CruxWorkoutTypeUtils.getIconId(1);
                case GoalSummaryView.CardHelper.TYPE_SWIM:
                    return CruxWorkoutTypeUtils.getIconId(26);
                case GoalSummaryView.CardHelper.TYPE_GYM:
                    return CruxWorkoutTypeUtils.getIconId(42);
                case GoalSummaryView.CardHelper.TYPE_OTHER:
                    return CruxWorkoutTypeUtils.getIconId(47);
                default:
                    Log2.reportAssertion(category);
                    return CruxWorkoutTypeUtils.getIconId(0);
            }
        }

        public static @NonNull
        String getOdometerLabel(@NonNull Context context, int category) {
            switch (category) {
                case GoalSummaryView.CardHelper.TYPE_MULTISPORT:
                case GoalSummaryView.CardHelper.TYPE_OUTDOOR_RIDE:
                    return context.getString(R.string.history_odo_outdoor_rides);
                case GoalSummaryView.CardHelper.TYPE_INDOOR_RIDE:
                    return context.getString(R.string.history_odo_indoor_rides);
                case GoalSummaryView.CardHelper.TYPE_RUN:
                    return context.getString(R.string.history_odo_runs);
                case GoalSummaryView.CardHelper.TYPE_SWIM:
                    return context.getString(R.string.history_odo_swims);
                case GoalSummaryView.CardHelper.TYPE_GYM:
                    return context.getString(R.string.history_odo_gym_workouts);
                case GoalSummaryView.CardHelper.TYPE_OTHER:
                    return context.getString(R.string.history_odo_other_workouts);
                default:
                    Log2.reportAssertion(category);
                    return context.getString(R.string.history_odo_outdoor_rides);
            }
        }

        /**
         * Singular or plural label chosen by count > 1, so a count of 0 or 1 gets the singular
         * form. All three ride categories share the ride strings, and gym and other share the
         * workout strings.
         */
        public static @NonNull
        String getSummaryLabel(@NonNull Context context, int category, int count) {
            switch (category) {
                case GoalSummaryView.CardHelper.TYPE_MULTISPORT:
                case GoalSummaryView.CardHelper.TYPE_OUTDOOR_RIDE:
                case GoalSummaryView.CardHelper.TYPE_INDOOR_RIDE:
                    return count > 1 ? context.getString(R.string.history_summary_rides) :
                            context.getString(R.string.history_summary_ride);
                case GoalSummaryView.CardHelper.TYPE_RUN:
                    return context.getString(count > 1 ?
                            R.string.history_odo_runs :
                            R.string.history_odo_run);
                case GoalSummaryView.CardHelper.TYPE_SWIM:
                    return context.getString(count > 1 ?
                            R.string.history_odo_swims :
                            R.string.history_odo_swim);
                case GoalSummaryView.CardHelper.TYPE_GYM:
                case GoalSummaryView.CardHelper.TYPE_OTHER:
                    return context.getString(count > 1 ?
                            R.string.history_workouts :
                            R.string.history_workout);
                default:
                    Log2.reportAssertion(category);
                    return context.getString(count > 1 ?
                            R.string.history_summary_rides :
                            R.string.history_summary_ride);
            }
        }

        /**
         * The checks run in order and the first match wins. Bike types split into outdoor or
         * indoor, then run, swim and gym are tested, then the exact type 65, then multisport.
         * Anything unmatched becomes TYPE_OUTDOOR_RIDE, so no input reaches the assertion paths of
         * the other lookups.
         */
        public static int toCategory(int type) {
            if (CruxWorkoutType.isBike(type)) {
                if (CruxWorkoutType.isOutdoor(type)) {
                    return TYPE_OUTDOOR_RIDE;
                } else {
                    return TYPE_INDOOR_RIDE;
                }
            } else if (CruxWorkoutType.isRun(type)) {
                return TYPE_RUN;
            } else if (CruxWorkoutType.isSwim(type)) {
                return TYPE_SWIM;
            } else if (CruxWorkoutType.isGym(type)) {
                return TYPE_GYM;
            } else if (type == 65) {
                return TYPE_OTHER;
            } else if (CruxWorkoutType.isMultiSport(type)) {
                return TYPE_MULTISPORT;
            } else {
                return TYPE_OUTDOOR_RIDE;
            }
        }

        /**
         * Returns only the unit label, never the number. Gym and other categories always get unit
         * code 15, and the rest pick a unit code based on the distance value.
         */
        public static @NonNull
        String formatDistance(@NonNull Context c, int category, double distance, boolean distanceLabel) {
            if (category != TYPE_GYM && category != TYPE_OTHER) {
                int unitCode = StdFormatter.getInstance().getDistanceUnitCode(distance, distanceLabel);
                return CruxUnitsUtils.getString(c, unitCode);
            } else {
                return CruxUnitsUtils.getString(c, 15);
            }
        }


        /**
         * Weekly distance target from the profile, read as a Long and narrowed to int. Indoor and
         * outdoor rides share the bike target. Gym, other and multisport have none. WeeklyTypeCard
         * charts distance only when this is above 0, and otherwise charts data type 1.
         */
        public static int getWeeklyDistanceTarget(int category) {
            final StdCfgManager stdCfgManager = StdCfgManager.getInstance();
            switch (category) {
                case CardHelper.TYPE_OUTDOOR_RIDE:
                case CardHelper.TYPE_INDOOR_RIDE:
                    return ((Long) stdCfgManager.getProfileValue(null, 65535, ProfileSettingKey.TARGET_WEEKLY_BIKE_DISTANCE)).intValue();
                case CardHelper.TYPE_RUN:
                    return ((Long) stdCfgManager.getProfileValue(null, 65535, ProfileSettingKey.TARGET_WEEKLY_RUN_DISTANCE)).intValue();
                case CardHelper.TYPE_SWIM:
                    return ((Long) stdCfgManager.getProfileValue(null, 65535, ProfileSettingKey.TARGET_WEEKLY_SWIM_DISTANCE)).intValue();
                case CardHelper.TYPE_GYM:
                case CardHelper.TYPE_OTHER:
                case CardHelper.TYPE_MULTISPORT:
                    return 0;
                default:
                    Log2.reportAssertion(category);
                    return 0;
            }
        }

        public static @NonNull
        String getThisWeekLabel(@NonNull Context context, int category) {
            switch (category) {
                case CardHelper.TYPE_OUTDOOR_RIDE:
                case CardHelper.TYPE_INDOOR_RIDE:
                case TYPE_MULTISPORT:
                    return context.getString(R.string.history_CYCLING_THIS_WEEK);
                case CardHelper.TYPE_RUN:
                    return context.getString(R.string.history_RUNNING_THIS_WEEK);
                case CardHelper.TYPE_SWIM:
                    return context.getString(R.string.history_SWIMMING_THIS_WEEK);
                case CardHelper.TYPE_GYM:
                    return context.getString(R.string.history_GYM_WORKOUTS_THIS_WEEK);
                case CardHelper.TYPE_OTHER:
                    return context.getString(R.string.history_OTHER_WORKOUTS_THIS_WEEK);
                default:
                    Log2.reportAssertion(category);
                    return context.getString(R.string.history_CYCLING_THIS_WEEK);
            }
        }

        /**
         * Maps a category to the subtype index passed to DaySummaryTotals. Both ride kinds share
         * index 1, and multisport shares index 4 with other. Unknown categories map to 5, the same
         * index that WeeklyGoalCard subtracts from its totals.
         */
        private static int toChartIndex(int category) {
            switch (category) {
                case CardHelper.TYPE_OUTDOOR_RIDE:
                case CardHelper.TYPE_INDOOR_RIDE:
                    return 1;
                case CardHelper.TYPE_RUN:
                    return 2;
                case CardHelper.TYPE_SWIM:
                    return 0;
                case CardHelper.TYPE_GYM:
                    return 3;
                case CardHelper.TYPE_MULTISPORT:
                case CardHelper.TYPE_OTHER:
                    return 4;
                default:
                    return 5;
            }
        }

        /**
         * Source-only marker annotation; it declares no allowed values, so it enforces nothing.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface Category {
        }
    }


    /**
     * Card kind constants 0 to 7. These are the values WorkoutFilterItem.getType returns that
     * rebuildCards switches on.
     */
    public static class CardTitles {
        public static final int TYPE_WEEKLY_TIME = 0;
        public static final int TYPE_ODOMETER = 1;
        public static final int TYPE_CYCLING = 2;
        public static final int TYPE_RUNNING = 3;
        public static final int TYPE_SWIMMING = 4;
        public static final int TYPE_GYM = 5;
        public static final int TYPE_STEPS = 6;
        public static final int TYPE_CALORIES = 7;
        public static final int TYPE_MAX = 8;

        @Retention(RetentionPolicy.SOURCE)
        public @interface CardKind {
        }

        /**
         * Short card name for a kind. An unknown kind yields an empty string rather than null.
         */
        public static @NonNull
        String getCardTitle(@NonNull Context context, @CardKind int cardType) {
            String title;
            switch (cardType) {
                case TYPE_WEEKLY_TIME:
                    title = context.getString(R.string.history_Weekly_workout_time);
                    break;
                case TYPE_ODOMETER:
                    title = context.getString(R.string.history_Odometer);
                    break;
                case TYPE_CYCLING:
                    title = context.getString(R.string.history_Weekly_cycling);
                    break;
                case TYPE_RUNNING:
                    title = context.getString(R.string.history_Weekly_running);
                    break;
                case TYPE_SWIMMING:
                    title = context.getString(R.string.history_Weekly_swimming);
                    break;
                case TYPE_GYM:
                    title = context.getString(R.string.history_Weekly_gym_workouts);
                    break;
                case TYPE_STEPS:
                    title = context.getString(R.string.watchface_widget_steps);
                    break;
                case TYPE_CALORIES:
                    title = context.getString(R.string.watchface_widget_calories_burned);
                    break;
                default:
                    title = null;
            }
            return title == null ? "" : title;
        }

        /**
         * Heading shown at the top of each bound card. As in getCardTitle, an unknown kind gives
         * an empty string.
         */
        public static @NonNull
        String getCardHeading(@NonNull Context context, int cardType) {
            String title;

            switch (cardType) {
                case TYPE_WEEKLY_TIME:
                    title = context.getString(R.string.history_WORKOUT_TIME_THIS_WEEK);
                    break;
                case TYPE_ODOMETER:
                    title = context.getString(R.string.history_TOTAL_ODOMETER);
                    break;
                case TYPE_CYCLING:
                    title = context.getString(R.string.history_CYCLING_THIS_WEEK);
                    break;
                case TYPE_RUNNING:
                    title = context.getString(R.string.history_RUNNING_THIS_WEEK);
                    break;
                case TYPE_SWIMMING:
                    title = context.getString(R.string.history_SWIMMING_THIS_WEEK);
                    break;
                case TYPE_GYM:
                    title = context.getString(R.string.history_GYM_WORKOUTS_THIS_WEEK);
                    break;
                case TYPE_STEPS:
                    title = context.getString(R.string.watchface_widget_steps);
                    break;
                case TYPE_CALORIES:
                    title = context.getString(R.string.watchface_widget_calories_burned);
                    break;
                default:
                    title = null;
            }
            return title == null ? "" : title;
        }

        /**
         * With no filter, every kind except calories is enabled. With a filter, weekly time,
         * odometer, cycling and steps are always enabled. Running needs filter 3 or
         * includeCurrentWeek, swimming needs filter 3 or includePreviousWeek, and gym needs filter
         * 3 or includeAllTime; calories and unknown kinds are off. For example, filter 1 with only
         * includeCurrentWeek set enables running but not swimming or gym.
         */
        public static boolean isCardEnabled(@Nullable Integer typeFilter, int cardType, boolean includeCurrentWeek, boolean includePreviousWeek, boolean includeAllTime) {
            if (typeFilter == null) {
                return cardType != TYPE_CALORIES;
            }
            switch (cardType) {
                case TYPE_WEEKLY_TIME:
                case TYPE_ODOMETER:
                case TYPE_CYCLING:
                case TYPE_STEPS:
                    return true;
                case TYPE_RUNNING:
                    if (typeFilter == 3 || includeCurrentWeek) {
                        return true;
                    }
                    break;
                case TYPE_SWIMMING:
                    if (typeFilter == 3 || includePreviousWeek) {
                        return true;
                    }
                    break;
                case TYPE_GYM:
                    if (typeFilter == 3 || includeAllTime) {
                        return true;
                    }
                    break;
                default:
            }
            return false;
        }
    }

    /**
     * One carousel page. getViewType must match a case in createItem, because bind casts the
     * holder's content view to the class created for that type.
     */
    private abstract static class Card {
        abstract int getViewType();

        abstract void bind(@NonNull ItemHolder holder);
    }

    /**
     * View type 0, a GoalSummaryEmptyView titled with the weekly-time heading. rebuildCards uses
     * it when the weekly-time card is selected but there are no workouts.
     */
    private class PlaceholderCard extends Card {
        @Override
        void bind(@NonNull ItemHolder holder) {
            final Context context = getContext();
            if (context == null) {
                Log2.error(TAG, "onItemPopulate context null");
                return;
            }

            final GoalSummaryEmptyView view = (GoalSummaryEmptyView) holder.getContentView();
            view.setTitle(CardTitles.getCardHeading(context, CardTitles.TYPE_WEEKLY_TIME));
        }

        @Override
        int getViewType() {
            return 0;
        }
    }

    /**
     * Weekly active-time card (view type 1, bar view). It prefers daily stats and falls back to
     * summing the workout records.
     */
    private class WeeklyGoalCard extends Card {
        private static final int CARD_TYPE = 0;

        @Override
        void bind(@NonNull ItemHolder holder) {
            Context context = getContext();
            if (context == null) {
                Log2.error(TAG, "onItemPopulate WeeklyGoalCard context null");
                return;
            }

            GoalSummaryBarView view = (GoalSummaryBarView) holder.getContentView();
            view.setTitle(CardTitles.getCardHeading(context, CARD_TYPE));

            final List<DayValue> dayValues = new ArrayList<>();

            // Weekly distance is the data type 2 total minus its subtype-5 share. Time and workout
            // count below are derived the same way, so subtype 5 is left out of every figure on
            // this card.
            double weeklyDistanceFromDailyStats = DaySummaryTotals.sumDays(dailyData, 2, false) -
                    DaySummaryTotals.sumDays(dailyData, 2, false, 5);

            int numberOfWorkouts;
            long weeklyTimeFromDailyStats = (long) DaySummaryTotals.sumDays(dailyData, 1, false) -
                    (long) DaySummaryTotals.sumDays(dailyData, 1, false, 5);

            long weeklyTime;
            double weeklyDistance;

            // Daily stats are used only when their net time is positive. Otherwise every figure,
            // including the bars, comes from the workouts list, so the two sources are never
            // mixed.
            if (weeklyTimeFromDailyStats > 0) {
                weeklyTime = weeklyTimeFromDailyStats;
                weeklyDistance = weeklyDistanceFromDailyStats;

                // Bars take data type 1 over subtypes 0 to 4, which keeps subtype 5 out of the
                // bars as it is kept out of the totals.
                dayValues.addAll(toDayValues(dailyData, 1, 0, 1, 2, 3, 4));

                numberOfWorkouts = (int) DaySummaryTotals.sumDays(dailyData, 0, false) -
                        (int) DaySummaryTotals.sumDays(dailyData, 0, false, 5);
            } else {

                weeklyTime = 0;
                weeklyDistance = 0;

                // No daily data: fall back to workout data
                for (WorkoutRecord w : workouts) {
                    weeklyDistance += w.getDistance();
                    weeklyTime += w.getDuration();
                    dayValues.add(new DayValue(w.getDayOfWeek(), w.getDuration()));
                }
                numberOfWorkouts = workouts.size();
            }

            // The profile target is scaled by 60,000 before it is compared with weeklyTime and
            // formatted with [H]. For example, 150 becomes 9,000,000. A value of 0 keeps the plain
            // "this week" label.
            int goalTime = ((Integer) StdCfgManager.getInstance().getProfileValue(null, 65535, ProfileSettingKey.TARGET_WEEKLY_ACTIVE_TIME)).intValue();
            goalTime *= 60000;

            String weeklyTimeString = TimePeriod.formatTemplate(weeklyTime, "[H]:[mm]");

            String goalLabelString = context.getString(R.string.history_this_week);
            if (goalTime > 0) {
                String goalHoursString = TimePeriod.formatTemplate(goalTime, "[H]");
                String hoursAbbreviatedString = context.getString(R.string.hours_abbreviated);
                // countFormat plus " %s" takes two arguments: the goal hours fill countFormat's
                // placeholder and the hours abbreviation fills the trailing %s.
                goalLabelString = String.format(countFormat + " %s", goalHoursString, hoursAbbreviatedString);
            }

            StdFormatter.UnitFormatter odoFormatter = StdFormatter.getFormatterFor(0);

            view.setTotalProgress(weeklyTime, goalTime, weeklyTimeString, goalLabelString);
            view.setWorkoutSummary(numberOfWorkouts,
                    odoFormatter.formatValueWithUnitsString(CruxDataType.DISTANCE, weeklyDistance, "[v]"),
                    odoFormatter.getUnitsString(CruxDataType.DISTANCE, false));
            view.setDayProgress(dayValues);
        }

        @Override
        int getViewType() {
            return 1;
        }
    }

    /**
     * Per-category weekly card (view type 3). type is a CardHelper category, which picks the
     * target, the chart subtype and which workouts count in the fallback path.
     */
    private class WeeklyTypeCard extends Card {

        private final int type;

        WeeklyTypeCard(int type) {
            this.type = type;
        }

        @Override
        void bind(@NonNull ItemHolder holder) {

            Context context = getContext();
            if (context == null) {
                Log2.error(TAG, "onItemPopulate WeeklyWorkoutTypeCard context null");
                return;
            }

            GoalSummaryWorkoutTypeView view = (GoalSummaryWorkoutTypeView) holder.getContentView();
            view.setTitle(CardHelper.getThisWeekLabel(context, type));

            double weeklyDistance;

            long weeklyTime;
            double weeklyKCalories;
            double weeklyAverageElevation;
            int numberOfWorkouts;
            final int goalDistance = CardHelper.getWeeklyDistanceTarget(type);
            final int chartType = CardHelper.toChartIndex(type);

            // The bars show distance (data type 2) when the category has a distance target, and
            // data type 1 otherwise. Both are filtered to this category's chart subtype.
            List<DayValue> dayValues = toDayValues(dailyData, goalDistance > 0 ? 2 : 1, chartType);
            weeklyTime = (long) DaySummaryTotals.sumDays(dailyData, 1, false, chartType);

            // Daily stats are used only when there is at least one day entry and the category's
            // time is positive. Otherwise the fallback below rebuilds everything from workouts.
            if (dayValues.size() > 0 && weeklyTime > 0) {
                weeklyDistance = DaySummaryTotals.sumDays(dailyData, 2, false, chartType);

                // Calories stay 0 on the daily path. The elevation figure passed on here is the
                // data type 5 sum for the subtype, not a per-workout average.
                weeklyKCalories = 0;
                weeklyAverageElevation = DaySummaryTotals.sumDays(dailyData, 5, false, chartType);
                numberOfWorkouts = (int) DaySummaryTotals.sumDays(dailyData, 0, false, chartType);
            } else {
                // weeklyTime is not reset here, so workout durations are added to the value
                // already read from the daily stats.
                dayValues.clear();
                // No daily data: fall back to workout data
                weeklyDistance = 0;
                weeklyKCalories = 0;
                weeklyAverageElevation = 0;

                int emptyEntries = 0;

                for (WorkoutRecord w : workouts) {
                    final int workoutType = w.getType();

                    // Only workouts whose category equals this card's category count. For the
                    // cycling card, built with TYPE_OUTDOOR_RIDE, that means only outdoor rides.
                    if (workoutType == type) {
                        dayValues.add(new DayValue(w.getDayOfWeek(),
                                goalDistance > 0 ? w.getDistance() :
                                        w.getDuration()));

                        weeklyTime += w.getDuration();
                        weeklyKCalories += w.getCalories();
                        weeklyDistance += w.getDistance();
                        // Workouts with zero elevation are left out of the average's divisor. For
                        // example, elevations 0, 100 and 300 sum to 400 over 3 − 1 = 2 workouts,
                        // giving 200. If every workout reads 0, the result is 0 instead of a
                        // division by zero.
                        if (w.getElevation() == 0)
                            emptyEntries++;
                        weeklyAverageElevation += w.getElevation();
                    }
                }
                numberOfWorkouts = dayValues.size();
                weeklyAverageElevation = numberOfWorkouts > emptyEntries ?
                        weeklyAverageElevation / (numberOfWorkouts - emptyEntries) : 0;
            }

            view.setWorkoutProgress(type, dayValues, goalDistance);
            view.bindSummary(type, weeklyTime, numberOfWorkouts, weeklyKCalories, weeklyDistance, weeklyAverageElevation);
        }

        @Override
        int getViewType() {
            return 3;
        }
    }

    /**
     * Odometer card (view type 2). It binds the per-category totals from setWorkouts without
     * computing anything.
     */
    private class WorkoutsCard extends Card {

        @Override
        void bind(@NonNull ItemHolder holder) {
            final GoalSummaryOdoView view = (GoalSummaryOdoView) holder.getContentView();
            view.bindGoals(goals);
        }

        @Override
        int getViewType() {
            return 2;
        }
    }

    /**
     * Steps card used when the daily steps target is above 0 (view type 4, circular view). It
     * shows total progress against the target plus one entry per day.
     */
    private class StepsGoalCard extends Card {

        private static final int CARD_TYPE = 6;

        @Override
        void bind(@NonNull ItemHolder holder) {
            final Context context = getContext();
            if (context == null) {
                Log2.error(TAG, "onItemPopulate WeeklyStepsGoalCard context null");
                return;
            }

            final int target = ((Long) StdCfgManager.getInstance().getProfileValue(null, 65535, ProfileSettingKey.TARGET_DAILY_STEPS)).intValue();
            final int progress;
            // Progress is the data type 4 total with the true flag, shown only when steps are
            // enabled or subtype 5 already holds steps. Otherwise the ring shows 0 while the
            // per-day entries below still come from the data.
            if (stepsEnabled || DaySummaryTotals.sumDays(dailyData, 4, true, 5) > 0) {
                progress = (int) DaySummaryTotals.sumDays(dailyData, 4, true);
            } else {
                progress = 0;
            }

            GoalSummaryCircularView view = (GoalSummaryCircularView) holder.getContentView();
            view.setTitle(CardTitles.getCardHeading(context, CARD_TYPE));
            view.setOverallProgress(progress, target,
                    String.format(Locale.US, "%,d", progress),
                    String.format(countFormat, String.format(Locale.US, "%,d", target)));

            final List<DayValue> dailyProgress = toDayValues(dailyData, 4);

            view.setDailyProgress(dailyProgress, target);
        }

        @Override
        int getViewType() {
            return 4;
        }
    }

    /**
     * Steps card used when there is no daily steps target (view type 6, bar view). The -1 goal and
     * the lowercased "today" label replace the goal text.
     */
    private class WeeklyStepsCard extends Card {

        private static final int CARD_TYPE = 6;

        @Override
        void bind(@NonNull ItemHolder holder) {
            final Context context = getContext();
            if (context == null) {
                Log2.error(TAG, "onItemPopulate WeeklyStepsCard context null");
                return;
            }

            final int progress;
            // watchMode means steps are disabled and subtype 5 holds no steps. In that case the
            // total is 0, but the daily bars are still filled from the data.
            final boolean watchMode = !stepsEnabled && !(DaySummaryTotals.sumDays(dailyData, 4, true, 5) > 0);
            if (watchMode) {
                progress = 0;
            } else {
                progress = (int) DaySummaryTotals.sumDays(dailyData, 4, true);
            }

            GoalSummaryBarView view = (GoalSummaryBarView) holder.getContentView();
            view.setTitle(CardTitles.getCardHeading(context, CARD_TYPE));
            view.setTotalProgress(progress, -1, String.format(Locale.US, "%,d", progress), context.getString(R.string.TODAY).toLowerCase());

            final List<DayValue> dailyProgress = toDayValues(dailyData, 4);

            view.setDayProgress(dailyProgress);
        }

        @Override
        int getViewType() {
            return 6;
        }
    }

    /**
     * Calorie card used when the daily calorie target is above 0 (view type 5, circular view).
     * Progress is the data type 3 total with the true flag, shown only if calories are enabled.
     */
    private class CaloriesGoalCard extends Card {
        private static final int CARD_TYPE = 7;

        @Override
        void bind(@NonNull ItemHolder holder) {
            final Context context = getContext();
            if (context == null) {
                Log2.error(TAG, "onItemPopulate WeeklyStepsGoalCard context null");
                return;
            }

            final int progress;
            if (caloriesEnabled) {
                progress = (int) DaySummaryTotals.sumDays(dailyData, 3, true);
            } else {
                progress = 0;
            }

            // This profile value is read as an Integer, while the steps target is read as a Long.
            final int target = ((Integer) StdCfgManager.getInstance().getProfileValue(null, 65535, ProfileSettingKey.TARGET_DAILY_CALORIES)).intValue();

            GoalSummaryCircularView view = (GoalSummaryCircularView) holder.getContentView();
            view.setTitle(CardTitles.getCardHeading(context, CARD_TYPE));

            final List<DayValue> dailyProgress = toDayValues(dailyData, 3);

            view.setDailyProgress(dailyProgress, target);
            view.setOverallProgress(progress, target,
                    String.format(Locale.US, "%,d", progress),
                    String.format(countFormat, String.format(Locale.US, "%,d", target)));

        }

        @Override
        int getViewType() {
            return 5;
        }
    }

    /**
     * Calorie card used when there is no daily calorie target (view type 7, bar view), laid out
     * like WeeklyStepsCard over data type 3.
     */
    private class WeeklyCaloriesCard extends Card {
        private static final int CARD_TYPE = 7;

        @Override
        void bind(@NonNull ItemHolder holder) {
            final Context context = getContext();
            if (context == null) {
                Log2.error(TAG, "onItemPopulate WeeklyCaloriesBurnedCard context null");
                return;
            }

            GoalSummaryBarView view = (GoalSummaryBarView) holder.getContentView();
            view.setTitle(CardTitles.getCardHeading(context, CARD_TYPE));

            final int progress;
            if (caloriesEnabled) {
                progress = (int) DaySummaryTotals.sumDays(dailyData, 3, true);
            } else {
                progress = 0;
            }

            view.setTotalProgress(progress, -1, String.format(Locale.US, "%,d", progress), context.getString(R.string.TODAY).toLowerCase());

            List<DayValue> dailyProgress = toDayValues(dailyData, 3);

            view.setDayProgress(dailyProgress);
        }

        @Override
        int getViewType() {
            return 7;
        }
    }

    /**
     * Reserves a 30 dp strip below every page and draws the page-indicator dots in it, with the
     * current page's dot drawn over the grey ones.
     */
    private static class CardSpacingDecoration extends RecyclerView.ItemDecoration {

        private final int dotRowHeight;
        private final float dotDiameter;
        private final float dotGap;
        private final int activeColor;
        private final int inactiveColor;
        @NonNull
        private final Paint paint = new Paint();
        @NonNull
        private final Interpolator interpolator = new AccelerateDecelerateInterpolator();

        public CardSpacingDecoration(@NonNull Context context) {
            super();

            dotRowHeight = DisplayUtils.dpToPx(context, 30);
            dotDiameter = DisplayUtils.dpToPx(context, 16);
            dotGap = DisplayUtils.dpToPx(context, 2);

            activeColor = ContextCompat.getColor(context, R.color.wahoo_blue);
            inactiveColor = ContextCompat.getColor(context, R.color.grey_3);

            // Style is FILL, so the stroke width and cap do not affect the filled circles drawn
            // here.
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(DisplayUtils.dpToPx(context, 1));
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
        }

        /**
         * Besides adding the bottom inset that makes room for the dots, this sets each item's
         * background to white every time offsets are measured.
         */
        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View itemView, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.getItemOffsets(outRect, itemView, parent, state);
            outRect.bottom = dotRowHeight;

            final Context context = itemView.getContext();
            if (context != null) {
                final Resources resources = context.getResources();
                if (resources != null) {
                    itemView.setBackgroundColor(resources.getColor(R.color.white));
                }
            }
        }

        /**
         * The dot row's width is n × diameter + (n − 1) × gap, and the row is centered. For
         * example, 4 dots of 16 dp with 2 dp gaps span 70 dp. The row sits vertically in the
         * middle of the reserved strip.
         */
        @Override
        public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.onDrawOver(c, parent, state);

            final RecyclerView.Adapter mAdapter = parent.getAdapter();
            if (mAdapter == null) {
                Log2.error(TAG, "onDrawOver mAdapter is null");
                return;
            }
            final LinearLayoutManager orientationlayoutManager = (LinearLayoutManager) parent.getLayoutManager();
            if (orientationlayoutManager == null) {
                Log2.error(TAG, "onDrawOver layoutManager is null");
                return;
            }

            final int numberOfDots = mAdapter.getItemCount();

            float groupWidth = (numberOfDots * dotDiameter) + (Math.max(0, numberOfDots - 1) * dotGap);
            float positionX = (parent.getWidth() - groupWidth) / 2;
            float positionY = parent.getHeight() - (dotRowHeight / 2f);

            // With a single page no grey dots are drawn, but the active dot is still drawn.
            if (numberOfDots > 1) {
                drawInactiveDots(c, positionX, positionY, numberOfDots);
            }

            final int activeDot = orientationlayoutManager.findFirstVisibleItemPosition();
            if (activeDot == RecyclerView.NO_POSITION) {
                Log2.info(TAG, "onDrawOver no position");
                return;
            }
            final View activeChild = orientationlayoutManager.findViewByPosition(activeDot);
            if (activeChild == null) {
                Log2.info(TAG, "onDrawOver no activeChild");
                return;
            }

            // offset is how far the first visible page has scrolled out: 0 when it is aligned,
            // approaching 1 as it leaves. It is eased by the accelerate-decelerate curve before
            // drawing.
            final int width = activeChild.getWidth();
            final int scrolled = activeChild.getLeft() * -1;
            final float offset = (float) scrolled / width;

            drawActiveDot(c, positionX, positionY, activeDot, interpolator.getInterpolation(offset));
        }

        /**
         * Each dot's radius is one sixth of the pitch; for example, an 18 dp pitch gives a 3 dp
         * radius. Only an offset of exactly 0 places the dot at its own index. Any other offset
         * shifts it right by one diameter, not in proportion to the offset.
         */
        private void drawActiveDot(@NonNull Canvas c, float posX, float posY, int index, float offset) {
            paint.setColor(activeColor);
            float pitch = dotDiameter + dotGap;
            if (offset == 0.0f) {
                c.drawCircle(posX + (index * pitch), posY, pitch / 6, paint);
            } else {
                c.drawCircle(posX + (index * pitch) + dotDiameter, posY, pitch / 6, paint);
            }
        }

        /**
         * Draws dotCount grey dots starting at posX, stepping by one pitch each time. posX is a
         * local copy, so the caller's value is unchanged.
         */
        private void drawInactiveDots(@NonNull Canvas c, float posX, float posY, int dotCount) {
            paint.setColor(inactiveColor);
            float pitch = dotDiameter + dotGap;
            for (int i = 0; i < dotCount; i++) {
                c.drawCircle(posX, posY, pitch / 6, paint);
                posX += pitch;
            }
        }
    }

    /**
     * Adapter over the cards list. Move, remove, swap and recycle do nothing, so only initView and
     * rebuildCards change what is shown.
     */
    @NonNull
    private final StdRecyclerView.ItemSource cardAdapter = new StdRecyclerView.ItemSource() {
        @Override
        public int getItemCount() {
            return cards.size();
        }

        @Override
        public void bindItem(@NonNull ItemHolder holder, int position) {
            final Card card = cards.get(position);
            // A position outside the list throws inside cards.get before this check. The check
            // only catches a null entry.
            if (card == null) {
                Log2.errorWithValue(TAG, "populateStdRecyclerViewHolder no item", position);
                return;
            }

            card.bind(holder);
        }

        @Override
        public void moveItem(int fromPosition, int toPosition) {
        }

        @Override
        public void removeItem(int position) {
        }

        @Override
        public void swapItems(int i, int i1) {
        }

        @Override
        public void recycleItem(@NonNull ItemHolder itemHolder) {

        }

        // View types 0 to 7 map to the card views: 1, 6 and 7 share the bar view, and 4 and 5
        // share the circular view. The circular view uses MATCH_PARENT (-1) for its height, while
        // the others wrap content (-2). An unknown type reports an assertion and gets an empty
        // view with default layout params.
        @NonNull
        @Override
        public ItemHolder createItem(@NonNull Context context, @NonNull ViewGroup viewGroup, int itemType) {
            switch (itemType) {
                case 0:
                    final GoalSummaryEmptyView emptyView = new GoalSummaryEmptyView(context);
                    emptyView.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                    return new ItemHolder(emptyView, null);
                case 1:
                case 6:
                case 7:
                    final GoalSummaryBarView view = new GoalSummaryBarView(context);
                    view.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                    return new ItemHolder(view, null);
                case 2:
                    final GoalSummaryOdoView view2 = new GoalSummaryOdoView(context);
                    view2.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                    return new ItemHolder(view2, null);
                case 3:
                    final GoalSummaryWorkoutTypeView view3 = new GoalSummaryWorkoutTypeView(context);
                    view3.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                    return new ItemHolder(view3, null);
                case 4:
                case 5:
                    final GoalSummaryCircularView view5 = new GoalSummaryCircularView(context);
                    view5.setLayoutParams(new RecyclerView.LayoutParams(-1, -1));
                    return new ItemHolder(view5, null);
                default:
                    Log2.reportAssertion(itemType);
                    return new ItemHolder(new GoalSummaryEmptyView(context), null);
            }
        }

        // Delegates to the card so the view type and the bind-time cast stay consistent. A null
        // entry maps to type 0.
        @Override
        public int getItemType(int position) {
            final Card card = cards.get(position);
            if (card == null) {
                Log2.errorWithValue(TAG, "getStdRecyclerItemViewType no item", position);
                return 0;
            }

            return card.getViewType();
        }
    };

    /**
     * The odometer card always appears, and weekly time needs at least one workout. Calories and
     * steps appear only if their daily totals (false flag) are positive. The per-type cards need
     * at least one workout in a matching category, where cycling matches outdoor or indoor rides.
     * Any other kind returns false.
     */
    @SuppressLint("SwitchIntDef")
    private boolean shouldShowCard(int cardType) {
        if (cardType == CardTitles.TYPE_ODOMETER) {
            return true;
        } else if (cardType == CardTitles.TYPE_WEEKLY_TIME) {
            return workouts.size() > 0;
        } else if (cardType == CardTitles.TYPE_CALORIES) {
            int calories = (int) DaySummaryTotals.sumDays(dailyData, 3, false);
            return calories > 0;
        } else if (cardType == CardTitles.TYPE_STEPS) {
            int steps = (int) DaySummaryTotals.sumDays(dailyData, 4, false);
            return steps > 0;
        } else {
            for (WorkoutRecord workout : workouts) {
                int workoutType = workout.getType();

                switch (cardType) {
                    case CardTitles.TYPE_CYCLING:
                        if (workoutType == GoalSummaryView.CardHelper.TYPE_OUTDOOR_RIDE ||
                                workoutType == GoalSummaryView.CardHelper.TYPE_INDOOR_RIDE) {
                            return true;
                        }
                        break;
                    case CardTitles.TYPE_RUNNING:
                        if (workoutType == GoalSummaryView.CardHelper.TYPE_RUN) {
                            return true;
                        }
                        break;
                    case CardTitles.TYPE_SWIMMING:
                        if (workoutType == GoalSummaryView.CardHelper.TYPE_SWIM) {
                            return true;
                        }
                        break;
                    case CardTitles.TYPE_GYM:
                        if (workoutType == GoalSummaryView.CardHelper.TYPE_GYM) {
                            return true;
                        }
                        break;
                }
            }
        }

        return false;
    }

    /**
     * The order here matters: the view is inflated, the recycler is found and wired to the
     * adapter, the placeholder is seeded, and only then are the horizontal layout manager,
     * decoration, scroll listener and snap helper attached.
     */
    protected void initView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.ui_history_goal_summary, this, true);

        recyclerView = (StdRecyclerView) findViewById(R.id.ui_hgs_recycle_view);
        recyclerView.init(false, 0, cardAdapter);

        cards.clear();
        cards.add(new PlaceholderCard());

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new CardSpacingDecoration(context));
        // Only the idle state triggers a report; dragging and settling do nothing. The value
        // reported is the first visible position, which is -1 when nothing is laid out.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                    case RecyclerView.SCROLL_STATE_IDLE:
                    case RecyclerView.SCROLL_STATE_SETTLING: {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                            if (selectionListener != null) {
                                int selectedCard = getLastSelectedCard();
                                selectionListener.onCardSelected(selectedCard);
                            }
                        }
                        break;
                    }
                }
            }
        });

        // Snapping stops each fling on a single page, which keeps the first visible position equal
        // to the page the user sees.
        final PagerSnapHelper pagerSnapHelper = new PagerSnapHelper();
        pagerSnapHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * The final fields and countFormat are set before initView, so they are in place before any
     * card is built or bound.
     */
    public GoalSummaryView(@NonNull Context context, @Nullable Integer typeFilter, @NonNull SelectionListener listener) {
        super(context);

        this.typeFilter = typeFilter;
        this.selectionListener = listener;
        this.countFormat = context.getString(R.string.n_of_n_format_ios).replace("%@", "%s");

        initView(context, null, 0);
    }

    /**
     * Builds one DayValue per summary, in list order, with the weekday taken from the summary's
     * day code. With no subtypes given, an empty varargs array is passed to sumValues.
     */
    private static @NonNull
    List<DayValue> toDayValues(@NonNull List<DaySummaryDao> summaries, int dataType, int... subTypes) {
        final List<DayValue> dayValues = new ArrayList<>();

        for (DaySummaryDao s : summaries) {
            final Calendar calendar = Crux247Utils.getCalendarFromDayCode(s.getDayCode());
            final int day = calendar.get(Calendar.DAY_OF_WEEK);
            final double value = DaySummaryTotals.sumValues(s, dataType, subTypes);
            dayValues.add(new DayValue(day, value));
        }

        return dayValues;
    }

    /**
     * Rebuilds the page list from the ordered, selected card configurations. A selected
     * weekly-time card with no workouts becomes a placeholder. Other kinds are added only if
     * shouldShowCard allows them. Steps and calories pick the goal or the plain variant from
     * whether the profile target is above 0.
     */
    private void rebuildCards() {
        final Context context = this.getContext();
        if (context == null) {
            Log2.error(TAG, "refreshView context is null");
            return;
        }

        this.cards.clear();

        // The ordering and selection come from GoalSummaryCardFragment, so page order follows that
        // configuration and not the CardTitles constants.
        List<WorkoutFilterItem> cardCfgs = GoalSummaryCardFragment.getOrderedCardCfgs(context, typeFilter, includeCurrentWeek, includePreviousWeek, includeAllTime);
        for (WorkoutFilterItem cardCfg : cardCfgs) {
            if (!cardCfg.isSelected())
                continue;

            int cardType = cardCfg.getType();

            // Check if only a placeholder should be displayed
            if (cardType == 0 && workouts.size() == 0) {
                this.cards.add(new PlaceholderCard());
                continue;
            }

            if (shouldShowCard(cardType)) {
                switch (cardType) {
                    case CardTitles.TYPE_WEEKLY_TIME:
                        cards.add(new WeeklyGoalCard());
                        break;
                    case CardTitles.TYPE_ODOMETER:
                        cards.add(new WorkoutsCard());
                        break;
                    case CardTitles.TYPE_CYCLING:
                        cards.add(new WeeklyTypeCard(CardHelper.TYPE_OUTDOOR_RIDE));
                        break;
                    case CardTitles.TYPE_RUNNING:
                        cards.add(new WeeklyTypeCard(CardHelper.TYPE_RUN));
                        break;
                    case CardTitles.TYPE_SWIMMING:
                        cards.add(new WeeklyTypeCard(CardHelper.TYPE_SWIM));
                        break;
                    case CardTitles.TYPE_GYM:
                        cards.add(new WeeklyTypeCard(CardHelper.TYPE_GYM));
                        break;
                    case CardTitles.TYPE_STEPS:
                        int stepsGoal = ((Long) StdCfgManager.getInstance().getProfileValue(null, 65535, ProfileSettingKey.TARGET_DAILY_STEPS)).intValue();
                        cards.add(stepsGoal > 0 ? new StepsGoalCard() : new WeeklyStepsCard());
                        break;
                    case CardTitles.TYPE_CALORIES:
                        int kcalGoal = ((Integer) StdCfgManager.getInstance().getProfileValue(null, 65535, ProfileSettingKey.TARGET_DAILY_CALORIES)).intValue();
                        cards.add(kcalGoal > 0 ? new CaloriesGoalCard() : new WeeklyCaloriesCard());
                        break;
                    default:
                        Log2.reportAssertion(cardType);
                        break;
                }
            }
        }

        // Views are rebound from the new list. Old Card objects are dropped, and each bind reads
        // the current shared data.
        recyclerView.notifyDataChanged();
    }

    /**
     * Copies the list and stores the flags. Passing false for callRebuildCards leaves the current
     * cards in place until the next rebuild, such as the one setWorkouts always runs.
     */
    public void setDailyData(@NonNull List<DaySummaryDao> dailyData, boolean stepsEnabled, boolean caloriesEnabled, boolean callRebuildCards) {
        this.dailyData.clear();
        this.dailyData.addAll(dailyData);

        this.stepsEnabled = stepsEnabled;
        this.caloriesEnabled = caloriesEnabled;

        if (callRebuildCards) {
            rebuildCards();
        }
    }

    /**
     * Copies workouts and goals, stores the three include flags, and always rebuilds the cards, so
     * daily data should be set before this call to appear right away.
     */
    public void setWorkouts(@NonNull List<WorkoutRecord> workouts, boolean includeCurrentWeek, boolean includePreviousWeek, boolean includeAllTime, @NonNull List<WeeklyTotals> goals) {
        this.workouts.clear();
        this.workouts.addAll(workouts);

        this.includeCurrentWeek = includeCurrentWeek;
        this.includePreviousWeek = includePreviousWeek;
        this.includeAllTime = includeAllTime;

        this.goals.clear();
        this.goals.addAll(goals);

        rebuildCards();
    }

    /**
     * Jumps without animation to the given page. Out-of-range indices map to 0, including those
     * past the end; for example, index 7 with 5 cards goes to 0. Nothing happens with no cards or
     * no layout manager.
     */
    public void setSelectedCard(int index) {

        if (recyclerView == null)
            return;

        final LinearLayoutManager orientationlayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (orientationlayoutManager == null)
            return;

        if (cards.size() == 0)
            return;

        if (index < 0)
            index = 0;
        if (index >= cards.size())
            index = 0;

        orientationlayoutManager.scrollToPosition(index);
    }

    /**
     * Returns 0 when there is no recycler or layout manager, and otherwise the first visible
     * position, which may be RecyclerView.NO_POSITION (-1).
     */
    public int getLastSelectedCard() {
        if (recyclerView == null) {
            return 0;
        }

        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return 0;
        }

        return layoutManager.findFirstVisibleItemPosition();
    }

    /**
     * Inflation constructors have no type filter and no listener, so scroll changes are not
     * reported and countFormat stays empty.
     */
    public GoalSummaryView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        this.typeFilter = null;
        this.selectionListener = null;

        initView(context, attrs, 0);
    }

    public GoalSummaryView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.typeFilter = null;
        this.selectionListener = null;

        initView(context, attrs, defStyle);
    }
}
