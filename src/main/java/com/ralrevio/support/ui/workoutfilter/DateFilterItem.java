/*
 * Builds a date picker from three spinners for year, month and day. In each spinner, position 0 is
 * "All" and the numbers follow it. initView inflates the layout, fills each backing list through
 * setupSpinner and gives all three spinners one shared SpinnerItemSelectedListener. Month and day
 * start disabled. Each selection stores selectedYear, selectedMonth or selectedDay and then calls
 * onFilterDateChanged.onDismissed. Year and month choices also trim or refill the month and day
 * lists in place, so the lists stop at today for the current year and month. setSelectedDate
 * restores a stored date from code.
 */
package com.ralrevio.support.ui.workoutfilter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.log.Log2;
import com.ralrevio.boltcompanion.R;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 *  Date Filter Item
 */
public final class DateFilterItem extends ConstraintLayout {

    /**
     * Tag for the verbose log written when a selection comes from a spinner whose id is not one of
     * the three.
     */
    private final static String TAG = "UIFilterDateItem";
    //Year values
    private List<String> yearItems = new ArrayList<String>();
    //Month values
    private List<String> monthItems = new ArrayList<String>();
    //Day values
    private List<String> dayItems = new ArrayList<String>();

    //Listener shared by the spinners
    private AdapterView.OnItemSelectedListener itemSelectedListener = new SpinnerItemSelectedListener(this);

    //UI spinner for year
    public @NotNull
    Spinner yearSpinner;
    //UI spinner for month
    public @NotNull
    Spinner monthSpinner;
    //UI spinner for day
    public @NotNull
    Spinner daySpinner;

    //Notified when the selected date changes
    private @Nullable
    WorkoutFilterDismissListener onFilterDateChanged;

    //Selected year
    private @Nullable
    Integer selectedYear;
    //Selected month
    private @Nullable
    Integer selectedMonth;
    //Selected day
    private @Nullable
    Integer selectedDay;

    //Cache of views looked up by id
    private HashMap viewCache;

    //Filter companion object
    public static final Companion Companion = new Companion(null);

    //Filter Date initial view
    private void initView(Context context) {
        // With attachToRoot true, inflate returns this view itself, so the lookups below search
        // the children just added to it.
        View view = LayoutInflater.from(context).inflate(R.layout.ui_filter_date_item, this, true);

        if (view != null) {
            View findViewById = view.findViewById(R.id.ui_fd_date_year);
            Intrinsics.checkNotNullExpressionValue(findViewById, "view.findViewById(R.id.ui_fd_date_year)");
            yearSpinner = (Spinner) findViewById;
            Spinner year = this.yearSpinner;
            if (year == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mSpinnerYear");
            }

            year.setOnItemSelectedListener(itemSelectedListener);
            // Each populate call reads its spinner field, so the spinner must be assigned before
            // the call. Here the year list runs from the current year down to 2010.
            populateYearItems(2010);
            View found = view.findViewById(R.id.ui_fd_date_month);
            Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.ui_fd_date_month)");
            monthSpinner = (Spinner) found;
            this.populateMonthItems();
            Spinner spinner = this.monthSpinner;
            if (spinner == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mSpinnerMonth");
            }

            spinner.setOnItemSelectedListener(itemSelectedListener);
            spinner = this.monthSpinner;
            if (spinner == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mSpinnerMonth");
            }

            // Month stays disabled until a year is chosen: the listener enables it, and so does
            // setSelectedDate when it gets a month.
            spinner.setEnabled(false);
            found = view.findViewById(R.id.ui_fd_date_day);
            Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.ui_fd_date_day)");
            daySpinner = (Spinner) found;
            populateDayItems();
            spinner = daySpinner;
            if (spinner == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mSpinnerDay");
            }

            // The day spinner gets the shared listener here and starts disabled; setSelectedDate
            // detaches and reattaches it while resizing the day list.
            spinner.setOnItemSelectedListener(itemSelectedListener);
            // Day stays disabled until a month is chosen, or until setSelectedDate gets a month or
            // a day.
            spinner.setEnabled(false);
        }
    }

    /**
     * Adds "All" and then 1 to 31, 32 entries in all, so a day's position equals its number.
     * updateDayItems trims the tail later to the real month length.
     */
    private void populateDayItems() {
        dayItems.add(getContext().getString(R.string.All));
        int day = 1;
        while (day <= 31) {
            dayItems.add(String.valueOf(day));
            ++day;
        }

        List items = dayItems;
        Spinner spinner = daySpinner;
        if (spinner == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSpinnerDay");
        }

        setupSpinner(items, spinner);
    }

    /**
     * Adds "All" and then 1 to 12, so a month's position equals its number, which setSelectedDate
     * relies on.
     */
    private void populateMonthItems() {

        //Populating Months
        monthItems.add(getContext().getString(R.string.All));
        int month = 1;
        while (month <= 12) {
            monthItems.add(String.valueOf(month));
            ++month;
        }

        List items = monthItems;
        Spinner spinner = monthSpinner;
        if (spinner == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSpinnerMonth");
        }

        this.setupSpinner(items, spinner);
    }

    /**
     * Adds "All" and then years from the current year down to and including the given year. With
     * 2010 and a current year 15 later, yearValue is 16 and 16 year strings are added. A year
     * after the current one makes yearValue zero or less, so only "All" is added and the loop is
     * skipped.
     */
    private void populateYearItems(int year) {

        //Populating Years
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        yearItems.add(this.getContext().getString(R.string.All));
        int yearValue = currentYear + 1 - year;
        if (yearValue > 0) {
            yearValue = currentYear;

            while (true) {
                yearItems.add(String.valueOf(yearValue));
                if (yearValue == year) {
                    break;
                }

                --yearValue;
            }
        }

        List items = yearItems;
        Spinner spinner = yearSpinner;
        if (spinner == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSpinnerYear");
        }

        this.setupSpinner(items, spinner);
    }

    /**
     * Resizes dayItems in place so its last entry is the number of selectable days. That is
     * today's day of the month when the selection is the current month of the current year, and
     * the month's real length otherwise. Returns unchanged when the year or month is null. The
     * caller must notify the day adapter afterwards.
     */
    private void updateDayItems() {

        //Updating the days
        int dayCount;
        Calendar instance = Calendar.getInstance();
        Integer selmonth = selectedMonth;
        Integer selyear = selectedYear;
        if ((selmonth != null) && (selmonth == instance.get(Calendar.MONTH) + 1)
                && (selyear != null) && (selyear == instance.get(Calendar.YEAR))) {
            //Current month of the current year: days up to today
            dayCount = instance.get(Calendar.DATE);
        } else {
            if (selyear == null) {
                return;
            }
            instance.set(Calendar.YEAR, selyear);
            if (selmonth == null) {
                return;
            }
            // Day is set to 1 before the month so the lenient Calendar cannot roll over. Otherwise
            // a calendar on day 31 set to month 2 would resolve into month 3.
            instance.set(Calendar.DAY_OF_MONTH, 1);
            instance.set(Calendar.MONTH, selmonth - 1);
            // For month 2 of a leap year this gives 29, and for month 4 it gives 30.
            dayCount = instance.getActualMaximum(Calendar.DAY_OF_MONTH);
        }

        // Grows or shrinks the tail one entry at a time until the last number equals dayCount. A
        // list ending at 31 with a dayCount of 28 drops 31, 30 and 29.
        int lastDay = Integer.parseInt(CollectionsKt.last(dayItems));
        while (dayCount != lastDay) {
            if (dayCount < lastDay) {
                --lastDay;
                CollectionsKt.removeLast(dayItems);
            } else {
                ++lastDay;
                dayItems.add(String.valueOf(lastDay));
            }
        }
    }

    /**
     * For the current year, removes trailing months until the last entry is the current month. For
     * any other year, it rebuilds "All" and 1 to 12. The list changes in place, and the listener
     * notifies the month adapter after calling this.
     */
    private void updateMonthItems(boolean isCurrentYear) {

        //Updating months
        Calendar instance;
        int currentMonth;
        int month;
        if (isCurrentYear) {
            instance = Calendar.getInstance();
            currentMonth = instance.get(Calendar.MONTH) + 1;
            // A list ending at 12 in month 5 drops 12 down to 6 and keeps "All" plus 1 to 5.
            month = Integer.parseInt(CollectionsKt.last(monthItems));

            while (currentMonth != month) {
                --month;
                CollectionsKt.removeLast(monthItems);
            }
        } else {
            monthItems.clear();
            monthItems.add(getContext().getString(R.string.All));
            month = 1;

            while (month <= 12) {
                monthItems.add(String.valueOf(month));
                ++month;
            }
        }
    }

    //Update the day
    public static final void refreshDayItems(DateFilterItem dateFilterItem) {
        // Lets the listener run the day resize on the given item. The caller then calls
        // notifyDataSetChanged on the day adapter.
        dateFilterItem.updateDayItems();
    }

    private void setupSpinner(List<String> list, Spinner spinner) {
        // The update methods change these same list objects in place and then notify the adapter,
        // rather than building a new one.
        ArrayAdapter adapter = new ArrayAdapter(this.getContext(), android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    //Set spinner values
    public final void setSelectedDate(int filterYear, @Nullable Integer year, @Nullable Integer month, @Nullable Integer day) {
        // The selection is stored first because updateMonthItems and updateDayItems below read
        // these fields.
        this.selectedYear = year;
        this.selectedMonth = month;
        this.selectedDay = day;
        // Removes filterYear minus the last year entries from the end. A list ending at 2010 with
        // a filterYear of 2015 drops 2010 through 2014, so 2015 becomes the oldest year.
        for (int i = Integer.parseInt(CollectionsKt.last(yearItems)); i < filterYear; i++) {
            CollectionsKt.removeLast(yearItems);
        }

        if (year != null) {
            // Years follow "All" in descending order, so the position is found by the year's text
            // rather than computed.
            yearSpinner.setSelection(yearItems.indexOf(String.valueOf(year.intValue())));
            int currentYear = Calendar.getInstance().get(Calendar.YEAR);
            // When the restored year is this year, the month list is cut at the current month.
            this.updateMonthItems(year == currentYear);
        }

        if (month != null) {
            // Position equals the month number because "All" sits at 0.
            monthSpinner.setSelection(month);
            monthSpinner.setEnabled(true);
            // The day listener is detached while the day list is resized and attached again
            // afterwards.
            daySpinner.setOnItemSelectedListener(null);
            // Uses the year and month stored above to fit dayItems to that month.
            this.updateDayItems();
            daySpinner.setEnabled(true);
            daySpinner.setOnItemSelectedListener(itemSelectedListener);
        }

        if (day != null) {
            // Position equals the day number for the same reason as the month.
            daySpinner.setSelection(day);
            daySpinner.setEnabled(true);
        }

    }

    /**
     * Every constructor runs initView, so the spinners are assigned once construction ends.
     */
    public DateFilterItem(@NotNull Context context) {
        super(context);
        this.initView(context);
    }

    @NotNull
    public final Spinner getMSpinnerDay() {
        Spinner spinner = this.daySpinner;
        if (spinner == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSpinnerDay");
        }

        return spinner;
    }

    @NotNull
    public final Spinner getMSpinnerMonth() {
        Spinner spinner = this.monthSpinner;
        if (spinner == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSpinnerMonth");
        }

        return spinner;
    }

    @NotNull
    public final Spinner getMSpinnerYear() {
        Spinner spinner = this.yearSpinner;
        if (spinner == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSpinnerYear");
        }

        return spinner;
    }

    @Nullable
    public final WorkoutFilterDismissListener getOnFilterDateChanged() {
        return this.onFilterDateChanged;
    }

    @Nullable
    public final Integer getSelectedDay() {
        return this.selectedDay;
    }

    @Nullable
    public final Integer getSelectedMonth() {
        return this.selectedMonth;
    }

    @Nullable
    public final Integer getSelectedYear() {
        return this.selectedYear;
    }

    /**
     * Replaces only the reference; the listener and adapter set in initView stay on the spinner
     * that was there before.
     */
    public final void setMSpinnerDay(@NotNull Spinner spinner) {
        this.daySpinner = spinner;
    }

    public final void setMSpinnerMonth(@NotNull Spinner spinner) {
        this.monthSpinner = spinner;
    }

    public final void setMSpinnerYear(@NotNull Spinner spinner) {
        this.yearSpinner = spinner;
    }

    /**
     * This listener is called after every handled selection event, whichever spinner it came from.
     */
    public final void setOnFilterDateChanged(@Nullable WorkoutFilterDismissListener dismissListener) {
        this.onFilterDateChanged = dismissListener;
    }

    /**
     * Stores the value without moving any spinner. The selection setters below behave the same
     * way.
     */
    public final void setSelectedDay(@Nullable Integer integer) {
        this.selectedDay = integer;
    }

    public final void setSelectedMonth(@Nullable Integer integer) {
        this.selectedMonth = integer;
    }

    public final void setSelectedYear(@Nullable Integer integer) {
        this.selectedYear = integer;
    }

    public DateFilterItem(@NotNull Context context, @Nullable AttributeSet attributeSet) {
        super(context, attributeSet);
        this.initView(context);
    }

    public DateFilterItem(@NotNull Context context, @Nullable AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.initView(context);
    }


    /**
     * Empties the cached lookups so the next findCachedViewById searches the view tree again.
     */
    public void clearViewCache() {
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }

    }

    /**
     * Creates the map on first use, then returns the cached view for the id, or looks it up and
     * stores it. A null result is stored as well, but get still returns null for it, so that id is
     * looked up again on every call.
     */
    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View cached = (View) viewCache.get(id);
        View view = cached;
        if (cached == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    /**
     * Routes each selection by the spinner's view id, and one instance serves all three spinners.
     * It reads and writes the item through the explicit dateFilterItem reference.
     */
    public final class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {
        final @NotNull
        DateFilterItem dateFilterItem;

        SpinnerItemSelectedListener(DateFilterItem item) {
            this.dateFilterItem = item;
        }

        @Override
        public void onItemSelected(@Nullable AdapterView<?> adapterView, @Nullable View v, int position, long rowId) {

            // A null parent skips everything, including the change notification.
            if (adapterView != null) {
                Object selectedItem;
                int parentId = adapterView.getId();
                if (parentId == R.id.ui_fd_date_year) {
                    // Position 0 is "All", which clears selectedYear.
                    if (position <= 0) {
                        dateFilterItem.setSelectedYear(null);
                    } else {
                        // The label text is parsed rather than using the position, because year
                        // positions do not map to year numbers.
                        selectedItem = dateFilterItem.getMSpinnerYear().getSelectedItem();
                        if (selectedItem != null) {
                            dateFilterItem.setSelectedYear(Integer.parseInt(selectedItem.toString()));
                        }

                        // Picking a year enables the month spinner and recomputes the month items.
                        Integer year = dateFilterItem.getSelectedYear();
                        // When the chosen year is this year, months are trimmed to the current
                        // one; for any other year all 12 are restored.
                        dateFilterItem.updateMonthItems(year != null && year == Calendar.getInstance().get(Calendar.YEAR));
                        ((ArrayAdapter) dateFilterItem.getMSpinnerMonth().getAdapter()).notifyDataSetChanged();
                        dateFilterItem.getMSpinnerMonth().setEnabled(true);
                    }
                } else if (parentId == R.id.ui_fd_date_month) {

                    // Positions above 0 are numbers, so the selected label parses to the month.
                    if (position > 0) {
                        selectedItem = dateFilterItem.getMSpinnerMonth().getSelectedItem();
                        if (selectedItem != null) {
                            dateFilterItem.setSelectedMonth(Integer.parseInt(selectedItem.toString()));
                        }

                        // Resizes the days for the new month before the adapter is told the data
                        // changed.
                        refreshDayItems(dateFilterItem);
                        ((ArrayAdapter) dateFilterItem.getMSpinnerDay().getAdapter()).notifyDataSetChanged();
                        Integer day = dateFilterItem.getSelectedDay();
                        // A stored day past the new list is cleared. After a switch to a 30-day
                        // month, the list has size 31, so day 31 resets the spinner to "All" while
                        // day 30 is kept.
                        if (day != null && day >= dateFilterItem.dayItems.size()) {
                            dateFilterItem.setSelectedDay(null);
                            dateFilterItem.getMSpinnerDay().setSelection(0);
                        }
                        dateFilterItem.getMSpinnerDay().setEnabled(true);
                    } else {
                        // Choosing "All" for the month clears the month and the day and disables
                        // the day spinner.
                        dateFilterItem.setSelectedMonth(null);
                        dateFilterItem.setSelectedDay(null);
                        dateFilterItem.getMSpinnerDay().setSelection(0);
                        dateFilterItem.getMSpinnerDay().setEnabled(false);
                    }
                } else if (parentId == R.id.ui_fd_date_day) {

                    // Position 0 is "All" and clears the day; any other position parses its label.
                    if (position > 0) {
                        selectedItem = dateFilterItem.getMSpinnerDay().getSelectedItem();
                        if (selectedItem != null) {
                            dateFilterItem.setSelectedDay(Integer.parseInt(selectedItem.toString()));
                        }
                    } else {
                        dateFilterItem.setSelectedDay(null);
                    }
                } else {
                    // Logs only; the notification below still runs.
                    Log2.verbose(TAG, "OnItemSelected. No parent");
                }

                // Every path reaches this, including an unknown spinner id.
                WorkoutFilterDismissListener onFilterDateChanged = dateFilterItem.getOnFilterDateChanged();
                if (onFilterDateChanged != null) {
                    onFilterDateChanged.onDismissed();
                }
            }

        }

        @Override
        public void onNothingSelected(@Nullable AdapterView<?> adapterView) {
        }
    }

    /**
     * Holds no members; the static Companion field builds it through the constructor that takes
     * the marker.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
