/*
 * Shows one row of a settings list: a drag handle, a title, an on/off switch, an edit icon, and a
 * goal line made of a label, a value and a units text over an underline. The constructors inflate
 * the row layout into this view and cache its children, and the small setters forward to those
 * cached children. bindWidget and bindWorkoutItem each make two passes over a numeric type code.
 * The first pass shows or hides the goal line. The second fills in the texts, reading goal values
 * from the shared StdCfgManager profile and converting distances to the user's metric or imperial
 * choice.
 */
package com.ralrevio.support.ui.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ralrevio.crux.product_specific.bolt.CruxBoltWatchfaceWidget;
import com.ralrevio.support.ui.workouthistory.WorkoutFilterItem;

import app.log.Log2;
import app.units.Distance;
import app.config2.ProfileSettingKey;
import app.config2.StdCfgManager;
import com.ralrevio.boltcompanion.R;

public class DragSwitchLine2View extends ConstraintLayout {
    
    /**
     * Children cached by initViews; findViewById leaves one null when the inflated layout has no
     * view with its id, which is why the small setters below check before use.
     */
    @Nullable
    private ImageView dragIcon;
    @Nullable
    private TextView  titleView;
    @Nullable
    private SwitchCompat toggleSwitch;
    @Nullable
    private ImageView editIcon;
    @Nullable
    private TextView line1View;
    @Nullable
    private TextView valueView;
    @Nullable
    private TextView unitsView;
    @Nullable
    private View underline;
    
    /**
     * Each constructor passes its arguments to the matching ConstraintLayout constructor and then
     * calls initViews, so the child views exist before any setter or bind call.
     */
    public DragSwitchLine2View(@NonNull Context context) {
        super(context);
        initViews(context, null, 0);
    }
    
    public DragSwitchLine2View(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs, 0);
    }
    
    public DragSwitchLine2View(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs, defStyleAttr);
    }
    
    private void initViews(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching to this view makes the layout's views its own children; without that, the
        // findViewById calls below would search an empty view and every field would stay null.
        inflater.inflate(R.layout.ui_drag_switch_line2, this, true); // attach to this
        
        this.dragIcon = findViewById(R.id.ui_dsl2_drag);
        this.titleView = findViewById(R.id.ui_dsl2_title);
        this.toggleSwitch = findViewById(R.id.ui_dsl2_switch);
        this.editIcon = findViewById(R.id.ui_dsl2_edit);
        this.line1View = findViewById(R.id.ui_dsl2_line1a);
        this.valueView = findViewById(R.id.ui_dsl2_value);
        this.unitsView = findViewById(R.id.ui_dsl2_units);
        this.underline = findViewById(R.id.ui_dsl2_underline);
    }
    
    @Nullable
    public ImageView getDragIcon() {
        // Returns the cached handle view, or null if the layout has none, so callers must check.
        return dragIcon;
    }
    
    public void setEditOnClickListener(@NonNull OnClickListener ocl) {
        // Only the edit icon gets the click listener, not the whole row; the call does nothing if
        // the icon is missing.
        if (editIcon != null) editIcon.setOnClickListener(ocl);
    }
    
    public void setOnCheckChangedListener(@Nullable CompoundButton.OnCheckedChangeListener ocl) {
        // Passing null detaches the current listener; bindWidget later replaces whatever is set
        // here with its own listener argument.
        if (toggleSwitch != null) toggleSwitch.setOnCheckedChangeListener(ocl);
    }
    
    public void setTitle(@NonNull String title) {
        if (titleView != null) titleView.setText(title);
    }
    
    /**
     * Binds a watch face widget row. bboWidget0 supplies the type and the enabled state, and
     * bboWidget1 is read only for type 1, where its title becomes the value text. Index 0 gets a
     * disabled, unchecked switch, while any other index shows bboWidget0's enabled state. Numbers
     * are joined to an empty string for display, hence the suppressed SetTextI18n warning.
     */
    @SuppressLint("SetTextI18n")
    public void bindWidget(@NonNull CruxBoltWatchfaceWidget bboWidget0, @Nullable CruxBoltWatchfaceWidget bboWidget1, @NonNull CompoundButton.OnCheckedChangeListener onCheckedChangeListener, int index) {
        
        if (index == 0) {
            // The listener is removed before setEnabled and setChecked and reattached afterwards,
            // so this programmatic change of checked state does not reach onCheckedChangeListener;
            // only later user taps do.
            toggleSwitch.setOnCheckedChangeListener(null);
            toggleSwitch.setEnabled(false);
            toggleSwitch.setChecked(false);
            toggleSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
        } else {
            toggleSwitch.setOnCheckedChangeListener(null);
            toggleSwitch.setEnabled(true);
            toggleSwitch.setChecked(bboWidget0.isEnabled());
            toggleSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
        }
        
        final int widgetType = bboWidget0.getWidgetType();
        
        // Types not listed here, such as 3, leave each view's visibility as it was, so a view
        // bound again keeps the layout of its previous type.
        switch (widgetType) {
        case 1: // world clock
            line1View.setVisibility(View.VISIBLE);
            valueView.setVisibility(View.VISIBLE);
            unitsView.setVisibility(View.GONE);
            underline.setVisibility(View.GONE);
            editIcon.setVisibility(View.VISIBLE);
            break;
        case 2: // steps
        case 4: // calories
        case 5: // workout time
        case 8: // weekly cycling distance
        case 9: // weekly run distance
        case 7: // weekly swimming distance
            line1View.setVisibility(View.VISIBLE);
            valueView.setVisibility(View.VISIBLE);
            unitsView.setVisibility(View.VISIBLE);
            underline.setVisibility(View.VISIBLE);
            editIcon.setVisibility(View.GONE);
            break;
        case 6: // battery
        case 10: // heart rate
            line1View.setVisibility(View.GONE);
            valueView.setVisibility(View.GONE);
            unitsView.setVisibility(View.GONE);
            underline.setVisibility(View.GONE);
            editIcon.setVisibility(View.GONE);
            break;
        }
        
        // Read once per bind: when isMetric is true the km or meters texts and values are used,
        // otherwise miles or yards.
        StdCfgManager cfgManager = StdCfgManager.getInstance();
        final boolean isMetric = cfgManager.isMetricSpeedDistance();
        
        switch (widgetType) {
        case 6: // battery
            titleView.setText(R.string.watchface_widget_battery_status);
            break;
        case 10: // heart rate
            titleView.setText(R.string.Heart_rate);
            break;
        case 2: // steps
            titleView.setText(R.string.watchface_widget_steps);
            unitsView.setText(R.string.watchface_widget_steps_per_day);
            line1View.setText(R.string.watchface_widget_goal);
            // The steps goal comes back as a boxed Long and is narrowed to int, then shown
            // unconverted, so a goal of 10000 displays as 10000.
            int targetSteps = ((Long) cfgManager.getProfileValue(null, 65535, ProfileSettingKey.TARGET_DAILY_STEPS)).intValue();
            valueView.setText("" + targetSteps);
            break;
        case 1: // world clock
            titleView.setText(R.string.watchface_widget_world_clock);
            line1View.setText(R.string.watchface_widget_city);
            // With no second widget the city text is cleared, so a city from a previous binding
            // does not remain.
            if (bboWidget1 == null) {
                valueView.setText("");
            } else {
                valueView.setText(bboWidget1.getTitle());
            }
            break;
        case 4: // calories
            titleView.setText(R.string.workout_calories);
            unitsView.setText(R.string.watchface_widget_calories_per_day);
            line1View.setText(R.string.watchface_widget_goal);
            int targetCalories = (int) cfgManager.getProfileValue(null, 65535, ProfileSettingKey.TARGET_DAILY_CALORIES);
            valueView.setText("" + targetCalories);
            break;
        case 7: // weekly swimming distance
            titleView.setText(R.string.watchface_widget_weekly_swimming_distance);
            unitsView.setText(isMetric ? R.string.watchface_widget_meters_per_week : R.string.watchface_widget_yards_per_week);
            line1View.setText(R.string.watchface_widget_goal);
            long targetSwimDistance = (long) cfgManager.getProfileValue(null, 65535, ProfileSettingKey.TARGET_WEEKLY_SWIM_DISTANCE);
            // Only the imperial case converts; metric shows the stored meters as they are. For
            // example, 1000 m becomes Math.round(about 1093.6) = 1094 yards.
            if (!isMetric) targetSwimDistance = Math.round(Distance.metersToYards(targetSwimDistance));
            valueView.setText("" + targetSwimDistance);
            break;
        case 8: // weekly cycling distance
            titleView.setText(R.string.watchface_widget_weekly_cycling_distance);
            unitsView.setText(isMetric ? R.string.watchface_widget_km_per_week : R.string.watchface_widget_mi_per_week);
            line1View.setText(R.string.watchface_widget_goal);
            long targetBikeDistance = (long) cfgManager.getProfileValue(null, 65535, ProfileSettingKey.TARGET_WEEKLY_BIKE_DISTANCE);
            // The stored goal is in meters and is rounded to whole units, so 50000 m shows as 50
            // km when metric, or about 31.07 miles rounded to 31 when imperial.
            targetBikeDistance = isMetric ? Math.round(Distance.metersToKilometers(targetBikeDistance)) : Math.round(Distance.metersToMiles(targetBikeDistance));
            valueView.setText("" + targetBikeDistance);
            break;
        case 9: // weekly run distance
            titleView.setText(R.string.watchface_widget_weekly_run_distance);
            unitsView.setText(isMetric ? R.string.watchface_widget_km_per_week : R.string.watchface_widget_mi_per_week);
            line1View.setText(R.string.watchface_widget_goal);
            long targetRunDistance = (long) cfgManager.getProfileValue(null, 65535, ProfileSettingKey.TARGET_WEEKLY_RUN_DISTANCE);
            targetRunDistance = isMetric ? Math.round(Distance.metersToKilometers(targetRunDistance)) :Math.round(Distance.metersToMiles(targetRunDistance));
            valueView.setText("" + targetRunDistance);
            break;
        case 5: // workout time
            titleView.setText(R.string.watchface_widget_workout_time);
            unitsView.setText(R.string.watchface_widget_hours_per_week);
            line1View.setText(R.string.watchface_widget_goal);
            int targetMinutes = (int) cfgManager.getProfileValue(null, 65535, ProfileSettingKey.TARGET_WEEKLY_ACTIVE_TIME);
            // The goal is stored in minutes and shown in whole hours, rounded half up: 150 minutes
            // is 2.5 and shows 3, and 80 minutes is about 1.33 and shows 1.
            valueView.setText("" + Math.round(targetMinutes / 60.0));
            break;
        default:
            // Any type without text handling, such as 3, is reported with its code and leaves the
            // texts unchanged.
            Log2.reportAssertion(widgetType);
            break;
        }
    }
    
    /**
     * Binds a workout filter row. The edit icon is hidden and the switch is shown, checked from
     * item.isSelected() and enabled from the enabled argument. The item's type code then picks
     * which parts show and which goal is filled in.
     */
    @SuppressLint("SetTextI18n")
    public void bindWorkoutItem(@NonNull WorkoutFilterItem item, boolean enabled) {
        
        editIcon.setVisibility(View.GONE);
        toggleSwitch.setVisibility(View.VISIBLE);
        // No listener is detached here, so one set through setOnCheckChangedListener is notified
        // if this call changes the checked state.
        toggleSwitch.setChecked(item.isSelected());
        toggleSwitch.setEnabled(enabled);
        
        final int type = item.getType();
        
        switch (type) {
        case 0: // workout time
        case 2: // cycling distance
        case 3: // run distance
        case 4: // swimming distance
        case 6: // steps
        case 7: // calories
            line1View.setVisibility(View.VISIBLE);
            valueView.setVisibility(View.VISIBLE);
            unitsView.setVisibility(View.VISIBLE);
            underline.setVisibility(View.VISIBLE);
            break;
        // Type 1 also hides the switch, leaving only the title; since it has no case in the text
        // switch below, the title keeps whatever text it already had.
        case 1:
            toggleSwitch.setVisibility(View.GONE);
            line1View.setVisibility(View.GONE);
            valueView.setVisibility(View.GONE);
            unitsView.setVisibility(View.GONE);
            underline.setVisibility(View.GONE);
            break;
        // Type 5 keeps the switch but hides the goal line, then falls into the empty default; like
        // type 1, it gets no texts below.
        case 5:
            line1View.setVisibility(View.GONE);
            valueView.setVisibility(View.GONE);
            unitsView.setVisibility(View.GONE);
            underline.setVisibility(View.GONE);
        default:
            break;
        }
        
        final StdCfgManager cfgManager = StdCfgManager.getInstance();
        // Holds the metric flag, the same value bindWidget calls isMetric; true selects km and
        // meters, false selects miles and yards.
        final boolean isProfileOK = cfgManager.isMetricSpeedDistance();
        
        switch (type) {
        case 2: // cycling distance
            titleView.setText(R.string.watchface_widget_weekly_cycling_distance);
            unitsView.setText(isProfileOK ? R.string.watchface_widget_km_per_week : R.string.watchface_widget_mi_per_week);
            line1View.setText(R.string.watchface_widget_goal);
            long targetBikeDistance = (long) cfgManager.getProfileValue(null, 65535, ProfileSettingKey.TARGET_WEEKLY_BIKE_DISTANCE);
            // Same conversion as bindWidget: stored meters are rounded to km or miles, so 20000 m
            // shows 20 when metric, or about 12.43 miles rounded to 12.
            targetBikeDistance = isProfileOK ? Math.round(Distance.metersToKilometers(targetBikeDistance)) : Math.round(Distance.metersToMiles(targetBikeDistance));
            valueView.setText("" + targetBikeDistance);
            break;
        case 3: // run distance
            titleView.setText(R.string.watchface_widget_weekly_run_distance);
            unitsView.setText(isProfileOK ? R.string.watchface_widget_km_per_week : R.string.watchface_widget_mi_per_week);
            line1View.setText(R.string.watchface_widget_goal);
            long targetRunDistance = (long) cfgManager.getProfileValue(null, 65535, ProfileSettingKey.TARGET_WEEKLY_RUN_DISTANCE);
            targetRunDistance = isProfileOK ? Math.round(Distance.metersToKilometers(targetRunDistance)) : Math.round(Distance.metersToMiles(targetRunDistance));
            valueView.setText("" + targetRunDistance);
            break;
        case 4: // swimming distance
            titleView.setText(R.string.watchface_widget_weekly_swimming_distance);
            unitsView.setText(isProfileOK ? R.string.watchface_widget_meters_per_week : R.string.watchface_widget_yards_per_week);
            line1View.setText(R.string.watchface_widget_goal);
            long targetSwimDistance = (long) cfgManager.getProfileValue(null, 65535, ProfileSettingKey.TARGET_WEEKLY_SWIM_DISTANCE);
            if (!isProfileOK) targetSwimDistance = Math.round(Distance.metersToYards(targetSwimDistance));
            valueView.setText("" + targetSwimDistance);
            break;
        case 6: // steps
            titleView.setText(R.string.watchface_widget_steps);
            unitsView.setText(R.string.watchface_widget_steps_per_day);
            line1View.setText(R.string.watchface_widget_goal);
            int targetSteps = ((Long) cfgManager.getProfileValue(null, 65535, ProfileSettingKey.TARGET_DAILY_STEPS)).intValue();
            valueView.setText("" + targetSteps);
            break;
        case 7: // calories
            titleView.setText(R.string.workout_calories);
            unitsView.setText(R.string.watchface_widget_calories_per_day);
            line1View.setText(R.string.watchface_widget_goal);
            int targetCalories = (int) cfgManager.getProfileValue(null, 65535, ProfileSettingKey.TARGET_DAILY_CALORIES);
            valueView.setText("" + targetCalories);
            break;
        case 0: // workout time
            titleView.setText(R.string.watchface_widget_workout_time);
            unitsView.setText(R.string.watchface_widget_hours_per_week);
            line1View.setText(R.string.watchface_widget_goal);
            int targetMinutes = (int) cfgManager.getProfileValue(null, 65535, ProfileSettingKey.TARGET_WEEKLY_ACTIVE_TIME);
            // Minutes are shown as rounded hours, so 45 minutes gives 0.75 and shows 1, while 20
            // minutes gives about 0.33 and shows 0.
            valueView.setText("" + Math.round(targetMinutes / 60.0));
            break;
        // Types 1 and 5 and any unknown code end here without a report, unlike the default in
        // bindWidget.
        default:
            break;
        }
    }

}
