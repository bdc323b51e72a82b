/*
 * Persists the workout filter selection in the shared preferences named FILTER_PREFS, with each
 * property reading or writing its own key on every access.
 */
package com.ralrevio.support.ui.workoutfilter

import android.content.Context

import app.util.SharedPrefs

import java.util.ArrayList

class WorkoutFilterPrefs(
  context: Context
) : SharedPrefs(context, "FILTER_PREFS") {

  private val workoutTypesKey = "WORKOUT_TYPES"
  private val devicesKey = "DEVICES"

  private val filterStringKey = "FILTER_STRING"

  private val yearKey = "YEAR_FILTER"
  private val monthKey = "MONTH_FILTER"
  private val dayKey = "DAY_FILTER"


  /**
   * Both int lists come back empty when nothing has been stored under their key.
   */
  var workoutTypes: ArrayList<Int> 
    get() = getIntListOrEmpty(workoutTypesKey) as ArrayList<Int>
    set(value) { putIntList(workoutTypesKey, value) }

  var devices: ArrayList<Int>
    get() = getIntListOrEmpty(devicesKey) as ArrayList<Int>
    set(value) { putIntList(devicesKey, value) }

  var filterString: String
    get() = getString(filterStringKey, "")
    set(value) { putString(filterStringKey, value) }

  /**
   * Year, month and day each read -1 when their key has never been written.
   */
  var year: Int
    get() = getInt(yearKey, -1)
    set(value) { putInt(yearKey, value) }

  var month: Int
    get() = getInt(monthKey, -1)
    set(value) { putInt(monthKey, value) }

  var day: Int
    get() = getInt(dayKey, -1)
    set(value) { putInt(dayKey, value) }
}
