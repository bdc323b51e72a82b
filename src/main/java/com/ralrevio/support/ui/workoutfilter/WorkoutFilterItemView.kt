/*
 * Shows one row of the workout filter list: either a workout type with its icon, or a product with
 * its product image, plus a count and a checkbox. Each constructor inflates the row layout into
 * this view and wires up the checkbox. A bind call then fills the row and records which kind of
 * row it is. A checkbox click reports that kind, the new checked state and the bound type to
 * onFilterItemChangedListener.
 */
package com.ralrevio.support.ui.workoutfilter

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import com.ralrevio.boltcompanion.R
import app.ui.dialog.ProductAssets

import com.ralrevio.crux.sensor.CruxWahooProductTypeApp
import com.ralrevio.crux.track.CruxWorkoutTypeUtils

class WorkoutFilterItemView :ConstraintLayout {

    constructor(context: Context) : super(context) {
        initViews(context)
    }

    constructor(context: android.content.Context, attrs: AttributeSet?) : super(context, attrs){
        initViews(context)
    }

    constructor(context: android.content.Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
      initViews(context)
    }


    lateinit var workoutImage: AppCompatImageView
    lateinit var productImage: AppCompatImageView
    lateinit var workoutTypeText: TextView
    lateinit var workoutCountText: TextView
    lateinit var workoutCheckBox: AppCompatCheckBox
    /**
     * Set to 0 by bindWorkoutType and to 1 by bindProduct, and passed first to onFilterChanged so
     * the listener can tell the two row kinds apart.
     */
    private var itemKind = 0
    /**
     * Holds the workout type or product type from the last bind call, and stays 0 until a bind
     * call runs.
     */
    private var productType = 0

    var onFilterItemChangedListener: WorkoutFilterChangeListener? = null

    private fun initViews(context: Context) {
      // With a root and attachToRoot true, inflate returns this view itself, so the lookups below
      // search the inflated children.
      val rowView = LayoutInflater.from(context).inflate(R.layout.ui_filter_workout_item, this,true)
      if (rowView != null) {
        workoutImage = rowView.findViewById<AppCompatImageView>(R.id.ui_fw_icon)!!
        workoutTypeText = rowView.findViewById<TextView>(R.id.ui_fw_title)!!
        workoutCountText = rowView.findViewById<TextView>(R.id.ui_fw_count)!!
        productImage = rowView.findViewById<AppCompatImageView>(R.id.ui_fw_product_icon)!!
        workoutCheckBox = rowView.findViewById<AppCompatCheckBox>(R.id.ui_fw_checked)!!
        workoutCheckBox.setOnClickListener {
          val cb: AppCompatCheckBox = it as AppCompatCheckBox
          // The click listener runs after the checkbox has toggled, so isChecked is already the
          // new state. The bind calls set isChecked directly and do not reach the listener.
          onFilterItemChangedListener?.onFilterChanged(itemKind,cb.isChecked, productType)
        }
      }
    }

    fun bindWorkoutType(workoutType: Int, descriptionText: String, count: Int, checked: Boolean = false) {
      workoutTypeText.text = descriptionText
      workoutCountText.text = count.toString()
      productImage.visibility = View.GONE
      val icon = CruxWorkoutTypeUtils.getIconId(workoutType)
      workoutImage.setImageResource(icon)
      itemKind = 0
      productType = workoutType
      workoutCheckBox.isChecked = checked
    }

    fun bindProduct(productTypeApp: Int, count: Int, checked: Boolean = false) {
      workoutCountText.text = count.toString()
      val prdName = CruxWahooProductTypeApp.getAppNiceName(productTypeApp)
      workoutTypeText.text = prdName
      val asset = ProductAssets.getProductAsset(productTypeApp)
      productImage.setImageResource(asset)

      productImage.setImageResource(ProductAssets.getProductAsset(productTypeApp))
      workoutImage.visibility = View.GONE
      itemKind = 1
      productType = productTypeApp

      workoutCheckBox.isChecked = checked
    }
}
