package com.ralrevio.support.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.fit.session.StdFormatter;
import app.fit.session.StdPeriod;
import com.ralrevio.boltcompanion.R;

import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;

/**
 * Selectable row for one swim interval or one length, showing either a next button or a checkbox.
 * Checkbox, header, details and next button are used without null checks, so the layout must
 * provide them.
 */
public class EditSwimIntervalItem extends ConstraintLayout {

    @NonNull
    private static final String TAG = "UIIntervalLayout";

    @Nullable
    private CheckBox checkBox;

    @Nullable
    private TextView header;

    @Nullable
    private TextView details;

    @Nullable
    private ImageButton nextButton;

    public EditSwimIntervalItem(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    public EditSwimIntervalItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public EditSwimIntervalItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    /**
     * Call to show the check box mode and hide the next button mode.
     */
    public void showCheckboxMode() {
        // Both controls are switched together, so only one is ever shown by this call.
        nextButton.setVisibility(GONE);
        checkBox.setVisibility(VISIBLE);
    }

    /**
     * Call to set a listener on the checkbox.
     *
     * @param listener - to response to check events
     */
    public void setCheckboxListener(CompoundButton.OnCheckedChangeListener listener) {
        checkBox.setOnCheckedChangeListener(listener);
    }

    /**
     * Call to set the checked state of the checkbox.
     *
     * @param checked - true to check the checkbox false to uncheck it
     */
    public void setChecked(boolean checked) {
        // CompoundButton calls the checked-change listener when this changes the state, so set
        // initial states before attaching a listener if no callback is wanted.
        checkBox.setChecked(checked);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // super is called first so the View's own enabled flag matches the styling. Only the
        // checkbox is disabled; the next button keeps its state.
        super.setEnabled(enabled);
        Resources resources = getResources();
        if (enabled) {
            checkBox.setEnabled(true);
            // Enabled text uses grey_1 and disabled text uses grey_3, for both header and details.
            header.setTextColor(resources.getColor(R.color.grey_1));
            details.setTextColor(resources.getColor(R.color.grey_1));
        } else {
            checkBox.setEnabled(false);
            header.setTextColor(resources.getColor(R.color.grey_3));
            details.setTextColor(resources.getColor(R.color.grey_3));
        }
    }

    protected void initView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.ui_edit_swim_interval, this, true);

        header = findViewById(R.id.ui_ewsi_header);
        details = findViewById(R.id.ui_ewsi_details);
        nextButton = findViewById(R.id.ui_ewsi_next_button);
        checkBox = findViewById(R.id.ui_ewsi_selected_checkbox);

        // The next-button chevron is set here in code on every inflation.
        Drawable drawable = context.getDrawable(R.drawable.ic_chevron_right_black_36dp);
        nextButton.setImageDrawable(drawable);
    }

    /**
     * @return Returns true if the checkbox is checked, false otherwise.
     */
    public boolean isChecked() {
        return checkBox.isChecked();
    }

    /**
     * Call this method to populate this card's views with data from StdPeriod for interval period
     *
     * @param period        - the StdPeriod associated with the interval
     * @param number        - the interval number to display
     * @param unitFormatter - interface for retrieving formatted data based on value and data type
     */
    public void bindSwimInterval(@NonNull StdPeriod period, int number, @NonNull StdFormatter.UnitFormatter unitFormatter) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        Resources resources = context.getResources();
        if (resources == null) {
            return;
        }

        // Values are read once up front. A missing value reads as 0.0, and the formatted elapsed
        // time serves both branches.
        double totalDistanceInterval = period.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0.0);
        double avgSpeed = period.getValue(CruxDataType.SPEED, CruxAvgType.AVG, 0.0);
        double totalElapsedTime = period.getValue(CruxDataType.DURATION_TOTAL, CruxAvgType.ACCUM, 0.0);
        String totalElapsedTimeString = unitFormatter.formatValueWithUnitsString(CruxDataType.DURATION_TOTAL, totalElapsedTime, "[v]");

        // A positive distance means a swim interval. Anything else is shown as a rest.
        if (totalDistanceInterval > 0) {

            // "%i" becomes "%d" because Java's Formatter would throw on "%i".
            String bxcaIntervalNumberFormat = context.getString(R.string.bxca_swimming_interval_number_format).replace("%i", "%d");
            String headerText = String.format(bxcaIntervalNumberFormat, number);
            header.setText(headerText);

            // Uses formatValueWithUnitsString, with no condensed variant, unlike the splits card.
            String totalDistanceString = unitFormatter.formatValueWithUnitsString(CruxDataType.DISTANCE, totalDistanceInterval, "[v][u]");
            String paceString = unitFormatter.formatValueWithUnitsString(CruxDataType.SPEED, avgSpeed, "[v][u]");

            details.setText(String.format("%s | %s | %s", totalDistanceString, totalElapsedTimeString, paceString));

            details.setVisibility(VISIBLE);
            nextButton.setVisibility(VISIBLE);

        } else {
            String headerText = String.format("%s %s", totalElapsedTimeString, resources.getString(R.string.rest));
            header.setText(headerText);

            details.setVisibility(GONE);
            nextButton.setVisibility(GONE);

            // Rest rows hide the next button and drop click handling, so they cannot be opened.
            nextButton.setOnClickListener(null);
            setOnClickListener(null);
        }
    }

    /**
     * Call this method to populate this card's views with data for a single swim length.
     *
     * @param period        - the StdPeriod associated with the length
     * @param number        - the length number to display
     * @param unitFormatter - interface for retrieving formatted data based on value and data type
     * @param length        - the distance to display for the length
     */
    public void bindSwimLength(@NonNull StdPeriod period, int number, @NonNull StdFormatter.UnitFormatter unitFormatter, float length) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        Resources resources = context.getResources();
        if (resources == null) {
            return;
        }

        // There is no rest branch: a length always shows details and the next button. The distance
        // shown is the caller's length value, not one read from the period.
        double totalElapsedTime = period.getValue(CruxDataType.DURATION_TOTAL, CruxAvgType.ACCUM, 0.0);
        String totalElapsedTimeString = unitFormatter.formatValueWithUnitsString(CruxDataType.DURATION_TOTAL, totalElapsedTime, "[v]");
        String totalDistanceString = unitFormatter.formatValueWithUnitsString(CruxDataType.DISTANCE, length, "[v][u]");

        String bxcaLengthNumberFormat = context.getString(R.string.bxca_swimming_length_number_format).replace("%i", "%d");
        String headerText = String.format(bxcaLengthNumberFormat, number);
        header.setText(headerText);

        // Details read "distance | time", with no pace for a single length.
        details.setText(String.format("%s | %s", totalDistanceString, totalElapsedTimeString));
        details.setVisibility(VISIBLE);
        nextButton.setVisibility(VISIBLE);
    }
}
