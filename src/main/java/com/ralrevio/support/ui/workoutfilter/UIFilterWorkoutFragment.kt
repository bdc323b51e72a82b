/*
 * Shows a filter screen whose rows are FilterListItem models, and each model's view type picks the
 * row view that createViewHolder builds. onViewCreated copies saved selections from
 * WorkoutFilterPrefs into filterState. onResume and every later change call refreshView, which
 * asks filterState.loadWorkouts for new rows and a match count, then swaps the list and relabels
 * the apply button. Toggling a row through itemListener, or changing the date, updates filterState
 * and refreshes again. Apply writes filterState back to the prefs and finishes the activity, so
 * mFilterPrefs must be set in onViewCreated before either of these runs.
 */
package com.ralrevio.support.ui.workoutfilter

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.log.Log2
import com.ralrevio.boltcompanion.R
import com.ralrevio.support.managers.StdListFragment
import com.ralrevio.support.ui.common.UIButton
import com.ralrevio.support.view.StdListViewItem
import com.ralrevio.support.view.StdRecyclerView

class UIFilterWorkoutFragment : StdListFragment() {

    /**
     * Each row model binds itself into a holder, and the number from getViewType must match the
     * view that createViewHolder builds for it, or the cast in bindView fails.
     */
    abstract class FilterListItem {
        abstract fun bindView(viewHolder: StdRecyclerView.ItemHolder)
        abstract fun getViewType(): Int
    }

    class ItemListItem(
        private val itemValue: Int,
        private val workoutDesc: String,
        private val itemCount: Int,
        private val selected: Boolean = false
    ) : FilterListItem() {

        override fun bindView(viewHolder: StdRecyclerView.ItemHolder) {
            val view = viewHolder.itemView as WorkoutFilterItemView
            view.bindWorkoutType(itemValue, workoutDesc, itemCount, selected)
        }

        /**
         * Types 1 and 2 both create a WorkoutFilterItemView, so both row kinds can cast to it
         * safely.
         */
        override fun getViewType(): Int = 1
    }

    class SimpleListItem(
        private val mainValue: Int,
        private val secValue: Int,
        private val selected: Boolean = false
    ) : FilterListItem() {

        override fun bindView(viewHolder: StdRecyclerView.ItemHolder) {
            val view = viewHolder.itemView as WorkoutFilterItemView
            view.bindProduct(mainValue, secValue, selected)
        }

        override fun 	getViewType(): Int = 2
    }

    class HeaderListItem(private val workoutType: String) : FilterListItem() {

        override fun bindView(viewHolder: StdRecyclerView.ItemHolder) {
            val view = viewHolder.itemView as HeaderFilterItem
            view.setHeaderText(workoutType)
        }

        /**
         * Type 0 maps to HeaderFilterItem in createViewHolder.
         */
        override fun getViewType(): Int = 0
    }

    class DateListItem(
        private var type: Int,
        private var year: Int? = null,
        private var month: Int? = null,
        private var day: Int? = null
    ) : FilterListItem() {

        override fun bindView(viewHolder: StdRecyclerView.ItemHolder) {
            val view = viewHolder.itemView as DateFilterItem
            view.setSelectedDate(type, year, month, day)
        }

        /**
         * Type 3 maps to DateFilterItem, and creating that view also records it as dateView.
         */
        override fun getViewType(): Int = 3
    }

    override fun getPageSize(): Int = 60

    override fun getLogTag(): String = "UIFilterWorkoutFragment"

    override fun onCreate(savedInstanceState: Bundle?) {
        Log2.v(TAG, "onCreate")
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Passing false keeps the date just restored from prefs. With true and no date row bound
        // yet, the null dateView would reset year, month and day to null.
        refreshView("onResume", false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val act = activityNonNull
        mFilterPrefs = WorkoutFilterPrefs(act)
        applyButton = view.findViewById(R.id.ui_uif_apply_button)
        applyButton?.setOnClickListener {
            // These casts need filterState's lists to be ArrayList instances at runtime.
            mFilterPrefs.workoutTypes = filterState.workoutTypes as ArrayList<Int>
            mFilterPrefs.devices = filterState.devices as ArrayList<Int>
            mFilterPrefs.filterString = filterState.describe(activityNonNull)
            // A null date part is stored as -1, the sentinel that onViewCreated turns back into
            // null.
            mFilterPrefs.year = filterState.year ?: -1
            mFilterPrefs.month = filterState.month ?: -1
            mFilterPrefs.day = filterState.day ?: -1
            activity.finish()
        }

        //Restore the filter preferences
        for(workoutType in mFilterPrefs.workoutTypes) {
            // The contains check stops duplicate ids when filterState already holds values, since
            // that field lives as long as the fragment and can outlast a recreated view.
            if(!filterState.workoutTypes.contains(workoutType)) {
                filterState.workoutTypes.add(workoutType)
            }
        }

        for(device in mFilterPrefs.devices) {
            if(!filterState.devices.contains(device)) {
                filterState.devices.add(device)
            }
        }
        // Reverses the -1 sentinel, so a stored month of -1 becomes null, meaning no month filter.
        filterState.year = if (mFilterPrefs.year != -1) mFilterPrefs.year else null
        filterState.month = if (mFilterPrefs.month != -1) mFilterPrefs.month else null
        filterState.day = if (mFilterPrefs.day != -1) mFilterPrefs.day else null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getLayoutId(): Int = R.layout.ui_filter_fragment

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].getViewType()

    /**
     * Builds one row view per view type, each filling the width and wrapping its height.
     */
    override fun createViewHolder(context: Context, parent: ViewGroup, viewType: Int): StdRecyclerView.ItemHolder {
        val itemView: ViewGroup
        when(viewType) {
            0 -> { //Header
                val headerView = HeaderFilterItem(context)
                headerView.layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
                )
                itemView = headerView
            }
            1,2 -> {
                val view = WorkoutFilterItemView(context)
                view.layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
                )
                // Every workout-type and product row shares itemListener, so any toggle updates
                // filterState and refreshes the list.
                view.onFilterItemChangedListener = itemListener
                itemView = view
            }
            3 -> {
                val view = DateFilterItem(context)
                // Only the most recently created date view is kept, and refreshView reads the
                // selected date from it.
                dateView = view
                view.layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
                )

                // Uses the default syncDate of true, so the new date is copied into filterState
                // before loading.
                view.setOnFilterDateChanged {
                    refreshView("Date Changed")
                }
                itemView = view
            }
            else -> {
                // An unknown type is logged and gets a plain StdListViewItem, so creating the
                // holder still returns a view.
                Log2.assertion(viewType)
                itemView = StdListViewItem(context)
            }
        }

        return StdRecyclerView.ItemHolder(itemView, null)
    }

    override fun bindViewHolder(viewHolder: StdRecyclerView.ItemHolder, position: Int) {
        items[position].bindView(viewHolder)
    }

    override fun getDividerDrawableRes(): Int {
        return R.drawable.uiitem_divider
    }

    /**
     * Optionally pulls the date from dateView, then reloads rows and a count from filterState. The
     * callback replaces all items, refreshes the list and menu, and sets the apply button.
     */
    private fun refreshView(reason: String, syncDate: Boolean = true) {
        Log2.verbose(TAG, "refreshView: ", reason)
        if (syncDate) {
            filterState.year = dateView?.selectedYear
            filterState.month = dateView?.selectedMonth
            filterState.day = dateView?.selectedDay
        }

        val activity = activityNonNull

        filterState.loadWorkouts(activity) { newItems, count ->
            Log2.v(TAG, "<< applyFilter complete in refreshItems")
            // The load can finish after the fragment has left its activity; in that case the
            // results are dropped.
            val act = liveActivity
            if (act == null) {
                Log2.e(TAG, "refreshItems no activity")
                return@loadWorkouts
            }

            items.clear()
            items.addAll(newItems)
            updateListState()
            act.invalidateOptionsMenu()
            // With no matches, apply is hidden and the saved device, type and description prefs
            // are cleared. The saved date prefs stay unchanged.
            if (count == 0) {
                applyButton?.visibility = View.GONE
                mFilterPrefs.devices = arrayListOf() //Clear filter preferences
                mFilterPrefs.workoutTypes = arrayListOf() //Clear filter preferences
                mFilterPrefs.filterString = ""
            } else {
                applyButton?.visibility = View.VISIBLE
                val str: String
                // Picks the singular or plural resource. %i is rewritten to %d because
                // String.format does not accept %i; a count of 3 uses Apply_x_Results with 3 put
                // in its place.
                if (count == 1) {
                    str = String.format(
                        act.getString(R.string.Apply_x_Result).replace("%i","%d"),
                        count
                    )
                } else {
                    str = String.format(
                        act.getString(R.string.Apply_x_Results).replace("%i","%d"),
                        count
                    )
                }
                applyButton?.text = str
            }
        }
    }

    private lateinit var mFilterPrefs: WorkoutFilterPrefs
    private var applyButton: UIButton? = null

    /**
     * Row models in display order, replaced as a whole on each refresh.
     */
    private var items = mutableListOf<FilterListItem>()

    private var dateView: DateFilterItem? = null

    /**
     * Holds the current selection, which the listener, refreshView and the apply click all read or
     * change.
     */
    private var filterState = WorkoutFilterState()

    private var itemListener = object : WorkoutFilterChangeListener {
        // Type 0 toggles a workout-type id and type 1 a device id. Other types change nothing but
        // still trigger a refresh. remove drops only the first matching id.
        override fun onFilterChanged(type: Int, selected: Boolean, id: Int) {
            val str = "Type $type, selected $selected, id $id"
            println(str)
            when(type) {
                0 -> {
                    if(selected) {
                        filterState.workoutTypes.add(id)
                    } else {
                        filterState.workoutTypes.remove(id)
                    }
                }
                1 -> {
                    if(selected) {
                        filterState.devices.add(id)
                    } else {
                        filterState.devices.remove(id)
                    }
                }
            }
            refreshView("filter changed")
        }
    }

    companion object {
        private const val TAG = "UIFilterWorkoutFragment"
    }
}
