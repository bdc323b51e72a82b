/*
 * Shows one week's totals as four texts. The week label and the workout count are displayed as
 * given, while total time and total distance are formatted with the formatter for workout type 0.
 * The constructors inflate the layout and cache the text views in init. After that, setSummary can
 * be called at any time and overwrites all four texts on each call.
 */
package com.ralrevio.support.ui.workouthistory;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ralrevio.crux.track.CruxDataType;

import app.fit.session.StdFormatter;
import com.ralrevio.boltcompanion.R;

public class WeekSummaryView extends ConstraintLayout {

    @Nullable
    private TextView weekText;

    @Nullable
    private TextView workoutsText;

    @Nullable
    private TextView timeText;

    @Nullable
    private TextView distanceText;

    public WeekSummaryView(@NonNull Context context) {
        super(context);
        init(context, null, 0);
    }

    public WeekSummaryView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public WeekSummaryView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Inflates into this view and caches the four text views; attrs and defStyleAttr are not read.
     */
    private void init(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.ui_history_week_summary, this, true);
        weekText = findViewById(R.id.ui_hwws_week);
        workoutsText = findViewById(R.id.ui_hwws_workouts);
        timeText = findViewById(R.id.ui_hwws_time);
        distanceText = findViewById(R.id.ui_hwws_distance);
    }

    /**
     * Callers pre-format the week label and the workout count; only time and distance go through
     * the formatter.
     */
    public void setSummary(@NonNull String week, @NonNull String workouts, long totalTimeInSec, double totalDistance) {
        weekText.setText(week);
        workoutsText.setText(workouts);

        // formatter for workout type 0
        final StdFormatter.UnitFormatter formatter = StdFormatter.getFormatterFor(0);

        final String timing = formatter.formatValueWithUnitsString(CruxDataType.DURATION_TOTAL, totalTimeInSec, "[v]");
        timeText.setText(timing);

        // Distance uses the "[v][u]" pattern, unlike the "[v]" pattern used for time above.
        final String dist = formatter.formatValueWithUnitsString(CruxDataType.DISTANCE, totalDistance, "[v][u]");
        distanceText.setText(dist);
    }
}
