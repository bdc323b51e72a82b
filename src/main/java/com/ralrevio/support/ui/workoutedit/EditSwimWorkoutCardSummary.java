/*
 * Builds the summary card for a pool-swim workout, showing the workout title and a pool-size
 * picker. bindWorkout fills the header and title, then fills the pool-size controls. The preset
 * dropdown offers each size in meters and in yards, plus a final "Custom" entry. Choosing "Custom"
 * reveals a free-text field with its own unit dropdown. Every pool size sent back through
 * SwimSummaryListener.setPoolSize is in meters, with yard values converted first. The listener
 * also supplies the stored size and units used for the initial selection.
 */
package com.ralrevio.support.ui.workoutedit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.DistanceUnit;
import app.fit.session.StdFormatter;
import app.fit.session.StdPeriodDao;
import com.ralrevio.boltcompanion.R;
import app.util2.SafeList;

import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxWorkoutTypeUtils;
import com.ralrevio.support.ui.common.DropdownOption;
import com.ralrevio.support.ui.common.UIItemEditLine2;
import com.ralrevio.support.ui.common.UIItemHeaderIcon;
import com.ralrevio.support.ui.common.UIItemVerticalDropdown;
import com.ralrevio.support.ui.common.UIItemView;
import com.ralrevio.support.view.Dialogs;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class EditSwimWorkoutCardSummary extends EditWorkoutCard {

    @NonNull
    private final static String TAG = "UIItemEditSwimWorkoutCardSummary";

    /**
     * Preset sizes as display strings. They are compared as text against the formatted stored
     * size, and each one becomes two dropdown entries, so the order here fixes the dropdown
     * indices.
     */
    private final SafeList<String> poolSizes = new SafeList<String>() {{
        add("50");
        add("25");
        add("33.3");
    }};

    /**
     * Callbacks to the owner of the edited workout. getPoolSize and getUnits supply the starting
     * state, and the setters receive the user's edits.
     */
    public interface SwimSummaryListener {

        void setWorkoutTitle(@NonNull String workoutTitle);

        DistanceUnit getUnits();

        float getPoolSize();

        void setPoolSize(float poolSize);
    }

    /**
     * May be null until setParent is called, so all access goes through getParentListener.
     */
    @Nullable
    private SwimSummaryListener parentListener;

    public EditSwimWorkoutCardSummary(@NonNull Context ctx, @Nullable SwimSummaryListener parentListener) {
        super(ctx);
        this.parentListener = parentListener;
    }

    /**
     * Fills the custom-size text field and its unit dropdown from the listener's stored size and
     * units, and wires both so that any edit reports a new size.
     */
    private void setupPoolSizeEditor() {
        EditText value = findViewById(R.id.ew_sc_workout_pool_size_value);
        UIItemVerticalDropdown ratios = findViewById(R.id.ew_sc_workout_pool_size_units);
        Resources res = getResources();

        String m = res.getString(R.string.Meters);
        String y = res.getString(R.string.Yards);
        // Metric is added first and statute second, so index 0 means meters and index 1 means
        // yards, as the selection below assumes.
        DropdownOption metricOption = new DropdownOption(DistanceUnit.METRIC, m);
        DropdownOption statuteOption = new DropdownOption(DistanceUnit.STATUTE, y);

        ratios.addOption(metricOption);
        ratios.addOption(statuteOption);

        float actualpoolSize = getParentListener().getPoolSize();
        DistanceUnit units = getParentListener().getUnits();
        StdFormatter fmt = StdFormatter.getInstance();
        String poolSize;


        // Both branches format the stored size with the bare value pattern "[v]"; only the third
        // argument depends on the unit.
        if (units == DistanceUnit.STATUTE) {
            poolSize = fmt.formatValueWithUnits(CruxDataType.DISTANCE, actualpoolSize, 46, "[v]");
        } else {
            poolSize = fmt.formatValueWithUnits(CruxDataType.DISTANCE, actualpoolSize, 20, "[v]");
        }

        // The text is set before the TextWatcher is attached, so filling in the initial value does
        // not report a pool size back.
        value.setText(poolSize);
        ratios.setDropdownSelectedIndex(units == DistanceUnit.STATUTE ? 1 : 0);

        value.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A cleared field reports nothing, so the last valid size stays with the listener
                // while the user retypes.
                if (s == null || s.toString().isEmpty()) {
                    return;
                }
                String value = s.toString();

                // Uses the units currently selected in the unit dropdown
                reportPoolSize((DistanceUnit) ratios.getSelectedOption().getValue(), value);
            }
        });

        // Changing the unit re-reports the current text in the new unit. For example, "25" under
        // yards becomes about 22.85 m, and nothing is sent if the field is empty.
        ratios.setOnDropdownOptionSelectedListener(new UIItemView.OnDropdownOptionSelectedListener() {
            @Override
            public void onOptionSelected(@NonNull DropdownOption selectedOption) {

                EditText tv = findViewById(R.id.ew_sc_workout_pool_size_value);

                if (tv.getText() == null || tv.getText().toString().isEmpty()) {
                    return;
                }
                String value = tv.getText().toString();
                DistanceUnit units = (DistanceUnit) selectedOption.getValue();

                reportPoolSize(units, value);

            }
        });
    }

    /**
     * Builds the preset dropdown and preselects the entry that matches the stored size. The
     * listener is attached only after that, so the initial selection does not pass through it.
     */
    private void populatePoolSizeDropdown() {

        // Runs first so the custom field and unit dropdown are filled and wired before any preset
        // can be chosen.
        setupPoolSizeEditor();

        float actualpoolSizeValue;
        UIItemVerticalDropdown presets = findViewById(R.id.ew_sc_workout_pool_size);

        List<DropdownOption> options = new ArrayList<>();
        Resources res = getResources();
        String y = res.getString(R.string.rnnr_POOL_SIZE_in_yards);
        String m = res.getString(R.string.rnnr_POOL_SIZE_in_meters);

        // Adds two entries per preset, metric then statute, so preset i sits at index 2*i for
        // meters and 2*i+1 for yards.
        for (int i = 0, l = poolSizes.size(); i < l; ++i) {
            String pool = poolSizes.get(i);
            String metricisedPoolSizeLabel = String.format(m, pool);
            String statusisedPoolSizeLabel = String.format(y, pool);
            options.add(new DropdownOption(DistanceUnit.METRIC, metricisedPoolSizeLabel));
            options.add(new DropdownOption(DistanceUnit.STATUTE, statusisedPoolSizeLabel));
        }
        // The option value is an empty string rather than a DistanceUnit, and the handler below
        // recognizes this entry by its label.
        options.add(new DropdownOption("", "Custom"));

        presets.setDropdownOptions(options);

        actualpoolSizeValue = getParentListener().getPoolSize();
        DistanceUnit units = getParentListener().getUnits();
        StdFormatter fmt = StdFormatter.getInstance();
        String poolSize;
        if (units == DistanceUnit.STATUTE) {
            poolSize = fmt.formatValueWithUnits(CruxDataType.DISTANCE, actualpoolSizeValue, 46, "[v]");
        } else {
            poolSize = fmt.formatValueWithUnits(CruxDataType.DISTANCE, actualpoolSizeValue, 20, "[v]");
        }
        boolean isCustomValue = true;

        // Only an exact text match against a preset counts. For example, a formatted "25" with
        // statute units selects index 2*1+1 = 3, and any other text falls through to "Custom".
        for (int i = 0, l = poolSizes.size(); i < l; ++i) {
            if (poolSizes.get(i).equals(poolSize)) {
                presets.setDropdownSelectedIndex((2 * i) + (units == DistanceUnit.STATUTE ? 1 : 0));
                isCustomValue = false;
                break;
            }
        }

        // The "Custom" option is the last one
        if (isCustomValue) {
            // With three presets this is index 6, the entry added last.
            presets.setDropdownSelectedIndex(poolSizes.size() * 2);
        }


        presets.setOnDropdownOptionSelectedListener(new UIItemView.OnDropdownOptionSelectedListener() {
            @Override
            public void onOptionSelected(@NonNull DropdownOption selectedOption) {
                float value;
                EditText valueTextView = findViewById(R.id.ew_sc_workout_pool_size_value);
                UIItemVerticalDropdown ratios = findViewById(R.id.ew_sc_workout_pool_size_units);

                // "Custom" shows the free-text controls and reports whatever they already hold. It
                // then returns, so the preset path's setPoolSize call below is not reached.
                if (selectedOption.getLabel().equals("Custom")) {
                    valueTextView.setVisibility(View.VISIBLE);
                    ratios.setVisibility(View.VISIBLE);

                    if (valueTextView.getText() == null || valueTextView.getText().toString().isEmpty()) {
                        return;
                    }

                    String valueString = valueTextView.getText().toString();
                    reportPoolSize((DistanceUnit) ratios.getSelectedOption().getValue(), valueString);
                    return;

                } else {

                    valueTextView.setVisibility(View.GONE);
                    ratios.setVisibility(View.GONE);

                    // The label comes from formatting the preset string into a resource template,
                    // so stripping non-numeric characters recovers the preset number, such as
                    // 33.3, for parsing.
                    String valueString = selectedOption.getLabel().replaceAll("[^0-9?!\\\\.]", "");
                    value = Float.parseFloat(valueString);

                    // Yard presets are converted so the listener always receives meters.
                    if (selectedOption.getValue().equals(DistanceUnit.STATUTE)) {
                        value = yardsToMeters(value);
                    }
                }

                getParentListener().setPoolSize(value);
            }
        });
    }

    /**
     * Parses the entered text and reports it in meters, converting yards first. Text that is not a
     * number is ignored.
     */
    private void reportPoolSize(DistanceUnit units, String value) {
        float poolSizeV;

        try {
            if (units.equals(DistanceUnit.STATUTE)) {
                float yards = Float.parseFloat(value);
                poolSizeV = yardsToMeters(yards);
            } else {
                poolSizeV = Float.parseFloat(value);
            }
        } catch (NumberFormatException e) {
            return;
        }

        getParentListener().setPoolSize(poolSizeV);
    }

    /**
     * Divides by 1.094 yards per meter, so 25 yd gives about 22.85 m.
     */
    private float yardsToMeters(float yard) {
        return yard / 1.094f;
    }

    @NonNull
    private SwimSummaryListener getParentListener() {
        if (parentListener != null) {
            return parentListener;
        }

        // Fallback used while no listener is set. Each call returns a new no-op instance that
        // reports null units and a size of 0, and ignores both setters.
        return new SwimSummaryListener() {
            @Override
            public void setWorkoutTitle(@NonNull String workoutTitle) {

            }

            @Override
            @Nullable
            public DistanceUnit getUnits() {
                return null;
            }

            @Override
            public float getPoolSize() {
                return 0.0f;
            }

            @Override
            public void setPoolSize(float poolSize) {

            }
        };
    }

    @Override
    @NonNull
    public String getTAG() {
        return TAG;
    }

    @Override
    @LayoutRes
    protected int getLayoutId() {
        return R.layout.ui_edit_swim_workout_card_summary;
    }

    @Override
    @NonNull
    public WorkoutCardType getCardType() {
        return WorkoutCardType.SUMMARY_SWIM;
    }

    public void setParent(@Nullable SwimSummaryListener parentListener) {
        this.parentListener = parentListener;
    }

    /**
     * Fills the header and title, then builds the pool-size controls last. Calling it again adds
     * another pair of unit options to the unit dropdown.
     */
    @Override
    public void bindWorkout(@NonNull StdPeriodDao workout) {
        Context context = getContext();

        // CARD HEADER
        UIItemHeaderIcon headerIcon = findViewById(R.id.ew_sc_header);
        headerIcon.setTitleStyle(102, R.dimen.uii_text_large_26sp);
        headerIcon.setIconResource(R.drawable.ic_summary);
        headerIcon.setTitleText(R.string.Summary, false);

        UIItemEditLine2 workoutTitle = findViewById(R.id.ew_sc_workout_title);

        workoutTitle.setLine2TopSpacing(false);
        workoutTitle.setBottomPadding(0);
        workoutTitle.setEditable(false);

        String workoutTitleText = workout.getName();

        // A missing or empty name falls back to the display string for the workout type.
        if (workoutTitleText == null || workoutTitleText.isEmpty()) {
            workoutTitleText = CruxWorkoutTypeUtils.getString(context, workout.getCruxWorkoutType());
        }

        // The dialog is prefilled with the title captured at bind time. Submitting only forwards
        // the new text to the listener and does not update this line.
        final String title = workoutTitleText;
        workoutTitle.setLine2Text(workoutTitleText, false);
        workoutTitle.setOnClickListener(new UIItemView.OnUIItemClickListener() {

            @Override
            public void onUIItemClick(@NonNull UIItemView item) {
                Dialogs.showTextInput(EditSwimWorkoutCardSummary.this.getContext(), 0, R.string.Workout_title, null, title, R.string.Workout_title, new Dialogs.TextInputCallback() {
                    @Override
                    public void onSubmit(@NonNull String str) {
                        getParentListener().setWorkoutTitle(str);
                    }
                });
            }
        });

        populatePoolSizeDropdown();
    }
}
