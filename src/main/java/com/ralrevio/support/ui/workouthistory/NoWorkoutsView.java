/*
 * Inflates a fixed empty-state layout and, only when the device's app id is 7, replaces the second
 * title text with an alternate string resource; otherwise the layout's own text stays.
 */
package com.ralrevio.support.ui.workouthistory;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.config2.StdDeviceIdManager;
import com.ralrevio.boltcompanion.R;

public class NoWorkoutsView extends LinearLayout {
    public NoWorkoutsView(@NonNull Context context) {
        super(context);
        init(context);
    }

    /**
     * The constructor calls this protected method, so an override in a subclass runs before that
     * subclass's own field initializers.
     */
    protected void init(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.ui_history_no_workouts, this, true);
        // app id 7 shows the Uber-specific description
        if (StdDeviceIdManager.getInstance().getAppId() == 7) {
            TextView title = findViewById(R.id.ui_hist_no_workout_title2);
            title.setText(R.string.history_empty_summary_screen_description_uber);
        }
    }
}
