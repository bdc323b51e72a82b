/*
 * Builds a mixed, grouped list of plans for one of four sort types. buildPlanList fetches plans
 * from the StdPlanManager singleton and sorts them with a per-type comparator. It then interleaves
 * header Pairs, each a title string and a drawable id, with CruxPlan items in a single Object
 * list. The schedule sort groups by PlanLabels.getScheduleGroupResId, while the other three hand
 * grouping to addGroupedPlans. getTitleResId and getDisplayMode map the same constants to a label
 * and a mode number.
 */
package com.ralrevio.support.plan;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import app.log.Log2;
import app.util2.SafeList;
import app.util2.Pair;
import app.units.TimeInstant;
import app.units.TimePeriod;
import com.ralrevio.boltcompanion.R;

import com.ralrevio.crux.plan.CruxPlan;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Comparator;

public class PlanSortOrder {

    /**
     * getTitleResId and getDisplayMode log any other value as unexpected; buildPlanList just
     * returns an empty list for it.
     */
    public static final int SORT_SCHEDULE = 0;
    public static final int SORT_AZ = 1;
    public static final int SORT_CREATED = 2;
    public static final int SORT_DURATION = 3;

    @StringRes
    public static int getTitleResId(int sortType) {
        switch (sortType) {
            case SORT_SCHEDULE:
                return R.string.SCHEDULE;
            case SORT_AZ:
                return R.string.AZ;
            case SORT_CREATED:
                return R.string.CREATED;
            case SORT_DURATION:
                return R.string.DURATION;
            default:
                Log2.unexpectedValue(sortType);
                // Unknown types fall back to the DURATION title.
                return R.string.DURATION;
        }
    }

    public static int getDisplayMode(int sortType) {
        switch (sortType) {
            case SORT_SCHEDULE:
                // SORT_AZ and SORT_CREATED share mode 3, while duration and unknown types get 0.
                return 1;
            case SORT_AZ:
            case SORT_CREATED:
                return 3;
            case SORT_DURATION:
                return 0;
            default:
                Log2.unexpectedValue(sortType);
                return 0;
        }
    }

    /**
     * Builds the sorted plan list, with a header item before each group.
     */
    @NonNull
    public static SafeList<Object> buildPlanList(@NonNull Context context, int sortType) {
        final SafeList<Object> items = new SafeList<>();
        switch (sortType) {
            case SORT_SCHEDULE: {
                // Plans starting before yesterday are left out; -1 is passed as the second
                // argument of getPlansInRange.
                final TimeInstant startOfYesterday = TimeInstant.startOfToday().minusDuration(TimePeriod.ONE_DAY);
                final SafeList<CruxPlan> plans = StdPlanManager.getInstance().getPlansInRange(startOfYesterday.getEpochMillis(), -1L);
                plans.sortKeepDups(new Comparator<CruxPlan>() {
                    @Override
                    public int compare(@NonNull CruxPlan plan, @NonNull CruxPlan other) {
                        final TimeInstant startTime = plan.getScheduledStartTime();
                        final TimeInstant otherStartTime = other.getScheduledStartTime();
                        // An unscheduled plan compares as Long.MAX_VALUE, so it sorts after every
                        // scheduled one.
                        return Long.compare(startTime != null ? startTime.getEpochMillis() : Long.MAX_VALUE,
                                otherStartTime != null ? otherStartTime.getEpochMillis() : Long.MAX_VALUE);
                    }
                });
                for (CruxPlan plan : plans) {
                    // With plans in ascending start order, each plan lands right after its group's
                    // header or the previous plan of that group. For example, plans at offsets 0
                    // and -3 plus an unscheduled one give a TODAY header, plan, THIS_WEEK header,
                    // plan, NOT_SCHEDULED header, plan.
                    final String title = context.getString(PlanLabels.getScheduleGroupResId(plan.getScheduledStartTime()));
                    final Pair header = new Pair<>(title, R.drawable.ic_pw_calendar_grey);
                    // Skipped when items already contains an equal Pair, so later plans of a group
                    // reuse the header added first.
                    if (!items.contains(header)) {
                        items.add(header);
                    }
                    items.add(plan);
                }
                break;
            }
            case SORT_AZ: {
                final SafeList<CruxPlan> plans = StdPlanManager.getInstance().getPlans();
                plans.sortKeepDups(new Comparator<CruxPlan>() {
                    @Override
                    public int compare(@NonNull CruxPlan plan, @NonNull CruxPlan other) {
                        // Case-insensitive by lower-casing both names with the default locale;
                        // getNameNonNull spares a null check.
                        return plan.getNameNonNull().toLowerCase().compareTo(other.getNameNonNull().toLowerCase());
                    }
                });
                addGroupedPlans(context, items, plans);
                break;
            }
            case SORT_CREATED: {
                final SafeList<CruxPlan> plans = StdPlanManager.getInstance().getPlans();
                // Orders by scheduled start time in the same way as the schedule sort, with
                // unscheduled plans last.
                plans.sortKeepDups(new Comparator<CruxPlan>() {
                    @Override
                    public int compare(@NonNull CruxPlan plan, @NonNull CruxPlan other) {
                        final TimeInstant startTime = plan.getScheduledStartTime();
                        final TimeInstant otherStartTime = other.getScheduledStartTime();
                        return Long.compare(startTime != null ? startTime.getEpochMillis() : Long.MAX_VALUE,
                                otherStartTime != null ? otherStartTime.getEpochMillis() : Long.MAX_VALUE);
                    }
                });
                addGroupedPlans(context, items, plans);
                break;
            }
            case SORT_DURATION: {
                final SafeList<CruxPlan> plans = StdPlanManager.getInstance().getPlans();
                plans.sortKeepDups(new Comparator<CruxPlan>() {
                    @Override
                    public int compare(@NonNull CruxPlan plan, @NonNull CruxPlan other) {
                        // Shortest duration first; getDurationMs is called with true for both
                        // plans.
                        return Long.compare(plan.getDurationMs(true), other.getDurationMs(true));
                    }
                });
                addGroupedPlans(context, items, plans);
                break;
            }
        }
        return items;
    }

    /**
     * Adds the test plans (provider type 0) first, then the unscheduled plans of other providers.
     */
    private static void addGroupedPlans(@NonNull Context context, @NonNull SafeList<Object> items, @NonNull SafeList<CruxPlan> plans) {
        for (CruxPlan plan : plans) {
            // First pass: every provider-0 plan, scheduled or not, goes under a single TESTS
            // header in the sorted order.
            if (plan.getCruxPlanProviderType() == 0) {
                final String title = context.getString(R.string.TESTS);
                final Pair header = new Pair<>(title, R.drawable.ic_pw_tests_black);
                if (!items.contains(header)) {
                    items.add(header);
                }
                items.add(plan);
            }
        }
        for (CruxPlan plan : plans) {
            // Second pass: unscheduled plans of any other provider go under ALL_PLANS. Provider-0
            // plans are excluded so none is listed twice. Scheduled plans of other providers are
            // added by neither pass.
            if (plan.getScheduledStartTime() == null && plan.getCruxPlanProviderType() != 0) {
                final String title = context.getString(R.string.ALL_PLANS);
                final Pair header = new Pair<>(title, R.drawable.ic_pw_allworkouts_black);
                if (!items.contains(header)) {
                    items.add(header);
                }
                items.add(plan);
            }
        }
    }

    /**
     * SOURCE retention keeps this marker out of compiled classes; it only labels sort-type ints in
     * source.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SortType {}
}
