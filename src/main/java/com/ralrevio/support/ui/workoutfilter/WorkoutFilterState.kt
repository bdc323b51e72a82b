/*
 * Holds the current workout filter choices (workout types, devices and an optional year, month and
 * day) and turns them into rows for the filter screen and into a readable label. loadWorkouts
 * observes the current user's workouts. In onLoad it counts them per workout type and per device,
 * limited by the date filter and the other section's selection, and rebuilds the row list.
 * onResult then passes a copy of that list and the selected-workout total to the caller's
 * callback. describe joins the chosen names and date into one text.
 */
package com.ralrevio.support.ui.workoutfilter

import android.content.Context

import app.cloud.CloudId
import app.fit.session.StdPeriodDao
import com.ralrevio.boltcompanion.R

import com.ralrevio.crux.sensor.CruxWahooProductTypeApp
import com.ralrevio.crux.track.CruxWorkoutTypeUtils
import com.ralrevio.support.ui.workoutfilter.UIFilterWorkoutFragment.DateListItem
import com.ralrevio.support.ui.workoutfilter.UIFilterWorkoutFragment.FilterListItem
import com.ralrevio.support.ui.workoutfilter.UIFilterWorkoutFragment.HeaderListItem
import com.ralrevio.support.ui.workoutfilter.UIFilterWorkoutFragment.ItemListItem
import com.ralrevio.support.ui.workoutfilter.UIFilterWorkoutFragment.SimpleListItem

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

class WorkoutFilterState() {

  var workoutTypes: MutableList<Int> = ArrayList()
  var devices: MutableList<Int> = ArrayList()

  /**
   * Null means no filter at that level. Month is 1-based, and month and day only take effect when
   * year is set.
   */
  var year:Int? = null
  var month:Int? = null
  var day:Int? = null

  private var allItems = mutableListOf<FilterListItem>()
  private var filteredItems = mutableListOf<FilterListItem>()

  /**
   * Total number of workouts covered by the checked rows, reset and rebuilt on each onLoad.
   */
  private var selectedCount = 0

  fun loadWorkouts(context: Context, callback: (List<FilterListItem>,Int) -> Unit) {
    var myCloudId = CloudId.getCurrent()
    StdPeriodDao.observeUserWorkouts(myCloudId, object: StdPeriodDao.ItemCallback() {
      override fun onLoad(list: List<StdPeriodDao>) {
        allItems.clear()
        selectedCount = 0

        val workoutTypesMap = mutableMapOf<Int,Int>()
        val devicesMap = mutableMapOf<Int,Int>()

        var currentCal = Calendar.getInstance()
        // Lowered to the earliest workout year before the date checks run, so workouts outside the
        // chosen date still count. With no workouts the date row gets the current year.
        var oldestYear = currentCal.get(Calendar.YEAR)

        // Count the workouts of each workout type and device
        for (workout in list) {

          val searchCal = workout.startTime.calendar()
          val searchYear = searchCal.get(Calendar.YEAR)
          if (searchYear < oldestYear) {
            oldestYear = searchYear
          }

          if (year != null ) {
            if (searchYear != year) {
              continue
            }
            if (month != null) {
              // Calendar.MONTH is 0-based, so 1 is added before comparing with the 1-based month.
              // For example, a March start gives 2 + 1 = 3.
              val searchMonth = searchCal.get(Calendar.MONTH) + 1
              if (searchMonth != month) {
                continue
              }
            }
            if (day != null) {
              val searchDay = searchCal.get(Calendar.DAY_OF_MONTH)
              if (searchDay != day) {
                continue
              }
            }
          }

          val appToken = workout.workoutId.appToken
          val device = CruxWahooProductTypeApp.fromAppToken(appToken)
          val cruxType = workout.cruxWorkoutType

          // Type counts only include workouts on the selected devices, and device counts only
          // include the selected types; an empty selection counts everything. With devices = [X],
          // a type A workout on device Y adds nothing to A but still adds to Y.
          if (devices.isEmpty() || devices.contains(device)) {
            if (workoutTypesMap.containsKey(cruxType)) {
              workoutTypesMap[cruxType]?.let { workoutTypesMap[cruxType] = it + 1 }
            } else {
              workoutTypesMap[cruxType] = 1
            }
          }
          if (workoutTypes.isEmpty() || workoutTypes.contains(cruxType)) {
            if (devicesMap.containsKey(device)) {
              devicesMap[device]?.let { devicesMap[device] = it + 1 }
            } else {
              devicesMap[device] = 1
            }
          }
        }

        // CRUX Workout Types Header
        val section = context.getString(R.string.WORKOUT_TYPE)

        allItems.add(0, HeaderListItem(section))
        // allItems contains the workoutpTypes
        for (entry in workoutTypesMap.entries) {
          val count =  entry.value

          var checked = false
          if (workoutTypes.contains(entry.key)) {
            checked = true
            selectedCount = selectedCount + count
          }

          val name = CruxWorkoutTypeUtils.getString(context, entry.key)
          allItems.add(ItemListItem(entry.key,name, count, checked))
        }

        // Devices
        val deviceheader = context.getString(R.string.DEVICE)
        allItems.add(HeaderListItem(deviceheader))
        for (entry in devicesMap.entries) {
          val count =  entry.value
          var checked = false
          if (devices.contains(entry.key)) {
            checked = true
            // When any type is selected, the type counts already give the selected total, so
            // device counts are skipped. With type A checked at 3 and device X checked at 5, the
            // total stays 3.
            if (workoutTypes.isEmpty()) {
              selectedCount = selectedCount + count
            }
          }
          allItems.add(SimpleListItem(entry.key, count, checked))
        }

        // Date filter
        val dateHeader = context.getString(R.string.DATE)
        allItems.add(HeaderListItem(dateHeader))

        allItems.add(DateListItem(oldestYear,year, month, day))

      }

      override fun onResult(list: List<StdPeriodDao>) {
        // The rows passed on are whatever the latest onLoad built into allItems.
        filteredItems.clear()
        filteredItems.addAll(allItems)
        callback(filteredItems, selectedCount)
      }

    })
  }

  fun describe(context: Context): String {
    return buildLabel(context)
  }

  private fun buildLabel(context: Context): String {
    var groupString = ""
    var deviceString = ""
    for ((i, str) in workoutTypes.withIndex()) {
      if (i == 0) {
        groupString = CruxWorkoutTypeUtils.getString(context, str)
      } else {
        val and = context.getString(R.string.and)
        val str1 = CruxWorkoutTypeUtils.getString(context, str)
        // Names are chained with the and string, giving for example "A and B and C".
        groupString = String.format("%s %s %s", groupString, and, str1)
      }
    }

    for ((i, str) in devices.withIndex()) {
      if (i == 0) {
        deviceString = CruxWahooProductTypeApp.getAppNiceName(str)
      } else {
        val and = context.getString(R.string.and)
        val prd = CruxWahooProductTypeApp.getAppNiceName(str)
         deviceString = String.format("%s %s %s", deviceString, and, prd)
      }
    }

    val dateCal = Calendar.getInstance()
    var dateString = ""
    if ( year != null && month != null && day != null) {
      // Calendar months are 0-based, so month 3 is set as 2.
      dateCal.set(year!!,month!! -1, day!!)
      val dateFormat = SimpleDateFormat("d MMMM yyyy", Locale.getDefault())
      dateString = dateFormat.format(dateCal.time)
    }
    else if ( year != null && month != null) {
      // Day 1 is set so that a current day such as 31 cannot roll a shorter chosen month over into
      // the next one.
      dateCal.set(Calendar.DAY_OF_MONTH,1)
      dateCal.set(Calendar.YEAR,year!!)
      dateCal.set(Calendar.MONTH,month!! -1)
      val dateFormat = SimpleDateFormat("MMMM yyyy", Locale.getDefault())
      dateString = dateFormat.format(dateCal.time)
    }
    else if (year != null ) {
      // A day without a month adds only the year, and a month or day without a year adds no date
      // text.
      dateString = "$year"
    }

    var filterString = ""
    if (groupString.isNotEmpty() && deviceString.isNotEmpty()) {
      val groupStr = context.getString(R.string.ba_fa_on)
      // %n inserts the platform line separator, which puts the devices on a second line.
      filterString = String.format("%s %s%n%s", groupString, groupStr , deviceString)
    }
    else {
      if (groupString.isNotEmpty()) {
        filterString = groupString
      }
      else if (deviceString.isNotEmpty()) {
        filterString = deviceString
      }
    }

    if (dateString.isEmpty()) {
      return filterString
    }
    else {
      if (filterString.isEmpty()) {
        return dateString
      } else {
        // When both parts are present, a lowercased resource string joins the filter text to the
        // date.
        val filteredByString = context.getString(R.string.rnnr_snd_vib_From).lowercase(Locale.getDefault())
        return String.format("%s %s %s", filterString, filteredByString, dateString)
      }
    }
  }
}
