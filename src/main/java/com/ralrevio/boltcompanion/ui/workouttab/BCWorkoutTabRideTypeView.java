/*
 * Presents an indoor/outdoor choice as two radio buttons and reports it as a single outdoor flag.
 * setupViews inflates the layout and wires a click handler on each button, and both handlers
 * report outdoor=true when the outdoor choice is selected. setOutdoor checks the buttons directly,
 * which does not trigger the click handlers, so setting the value in code sends no callback.
 */
package com.ralrevio.boltcompanion.ui.workouttab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ralrevio.boltcompanion.R;

public class BCWorkoutTabRideTypeView extends ConstraintLayout {

    @Nullable
    private AppCompatRadioButton indoorButton;
    @Nullable
    private AppCompatRadioButton outdoorButton;
    @Nullable
    private RadioGroup rideTypeGroup;
    private RideTypeListener listener;

    public BCWorkoutTabRideTypeView(@NonNull Context context) {
        super(context);
        setupViews(context);
    }

    private void setupViews(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.bc_workout_tab_ridetype_view, this, true);

        indoorButton = findViewById(R.id.bc_wtfrt_button_indoor);
        outdoorButton = findViewById(R.id.bc_wtfrt_button_outdoor);

        outdoorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // A checked outdoor button means an outdoor ride.
                    listener.onRideTypeChanged(outdoorButton.isChecked());
                }
            }
        });

        indoorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The indoor handler reports the negation, so a checked indoor button yields
                    // outdoor=false.
                    listener.onRideTypeChanged(indoorButton.isChecked() == false);
                }
            }
        });
    }

    /**
     * Both buttons are set explicitly, one as the inverse of the other, so exactly one is checked
     * after the call.
     */
    public void setOutdoor(boolean outdoor) {
        outdoorButton.setChecked(outdoor);
        indoorButton.setChecked(outdoor == false);
    }

    /**
     * A null argument is ignored, so once a listener is set it cannot be removed through this
     * method.
     */
    public void setOnCheckedChangeListener(@Nullable RideTypeListener listener) {
        if (listener != null) {
            this.listener = listener;
        }
    }

    public interface RideTypeListener {
        void onRideTypeChanged(boolean outdoor);
    }


    public BCWorkoutTabRideTypeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }

    public BCWorkoutTabRideTypeView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews(context);
    }
}
