package com.ralrevio.support.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import app.log.Log2;
import app.fit.session.StdFormatter;
import app.fit.session.StdPeriod;
import com.ralrevio.boltcompanion.R;

import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;

import java.util.List;

/**
 * A view to represent a collapsible interval card in a swim workout
 * <p>
 * Call {@link #bindInterval(StdPeriod, List, int, StdFormatter.UnitFormatter, float, boolean)} to set the {@link StdPeriod}
 * and associated swim lengths that make up the interval as well as the number of the interval.
 * <p>
 * To change the state of the interval card, call {@link #setExpandedState(boolean)}
 */
public class WorkoutSplitsIntervalCard extends ConstraintLayout implements View.OnClickListener {

    @NonNull
    private static final String TAG = "UIIntervalLayout";

    public interface OnExpandStateListener {
        /**
         * Called when the expanded state is changed
         *
         * @param expanded True if now expanded, false if collapsed.
         */
        void onExpandStateChanged(boolean expanded);
    }

    @Nullable
    private OnExpandStateListener listener;

    @Nullable
    private TextView header;

    @Nullable
    private TextView details;

    @Nullable
    private ImageButton expandToggle;

    @Nullable
    private Group lapsGroup;

    @Nullable
    private LinearLayout lapsLayout;

    public WorkoutSplitsIntervalCard(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    public WorkoutSplitsIntervalCard(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public WorkoutSplitsIntervalCard(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    /**
     * Inflates the layout into this card and makes both the toggle and the whole card call
     * onClick, so a tap anywhere on a swim interval expands or collapses it. The layout must
     * provide the toggle, because it is used straight away.
     */
    protected void initView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.ui_workout_detail_card_splits_interval, this, true);

        header = findViewById(R.id.ui_wdcspi_header);
        details = findViewById(R.id.ui_wdcspi_details);
        lapsGroup = findViewById(R.id.ui_wdcspi_laps_group);
        lapsLayout = findViewById(R.id.ui_wdcspi_laps_layout);
        expandToggle = findViewById(R.id.ui_wdcspi_expand_toggle);

        expandToggle.setOnClickListener(this);
        setOnClickListener(this);
    }

    /**
     * Call this method to populate this card's views with data from StdPeriod for interval period, the laps that make up this interval and their respective index
     *
     * @param period        - the StdPeriod associated with the interval
     * @param laps          - a List of StdPeriods that represent the laps that make up the interval
     * @param number        - the interval number to display
     * @param unitFormatter - interface for retrieving formatted data based on value and data type
     * @param lapDistance   - the distance of each lap
     * @param condensedNumbers if true selects the shorter formats for distance and pace
     */
    public void bindInterval(@NonNull StdPeriod period, @NonNull List<StdPeriod> laps, int number, @NonNull StdFormatter.UnitFormatter unitFormatter, float lapDistance, boolean condensedNumbers) {
        // Without a context or resources the card is left unbound rather than half-filled.
        Context context = getContext();
        if (context == null) {
            return;
        }

        Resources resources = context.getResources();
        if (resources == null) {
            return;
        }

        // A missing distance reads as 0.0, so a period with no distance is shown as a rest, not as
        // an interval.
        double totalDistanceInterval = period.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0.0);

        if (totalDistanceInterval > 0) {
            // Java's Formatter has no "%i" conversion and would throw, so the resource pattern's
            // "%i" is turned into "%d" before the interval number is formatted.
            String bxcaIntervalNumberFormat = context.getString(R.string.bxca_swimming_interval_number_format).replace("%i", "%d");
            String headerText = String.format(bxcaIntervalNumberFormat, number);
            header.setText(headerText);

            // condensedNumbers picks the shorter of two format codes for distance, and for pace
            // below.
            String totalDistanceString = unitFormatter.formatValue(CruxDataType.DISTANCE, totalDistanceInterval, condensedNumbers ? 20 : 46, "[v][u]");

            // Swim intervals show active swim time, while the rest branch shows total duration.
            // Both are formatted with the DURATION_TOTAL formatter.
            double totalElapsedTime = period.getValue(CruxDataType.DURATION_SWIM_ACTIVE, CruxAvgType.ACCUM, 0.0);
            String totalElapsedTimeString = unitFormatter.formatValueWithUnitsString(CruxDataType.DURATION_TOTAL, totalElapsedTime, "[v]");

            double avgSpeed = period.getValue(CruxDataType.SPEED, CruxAvgType.AVG, 0.0);
            String paceString = unitFormatter.formatValue(CruxDataType.SPEED, avgSpeed, condensedNumbers ? 44 : 45, "[v][u]");

            // Details read "distance | time | pace".
            details.setText(String.format("%s | %s | %s", totalDistanceString, totalElapsedTimeString, paceString));

            // Earlier rows are removed from lapsLayout before this bind's rows are appended.
            lapsLayout.removeAllViews();

            // An empty lap list returns once details are made visible, before the toggle is, so
            // the toggle's visibility stays as the layout or an earlier bind left it.
            if (laps.isEmpty()) {
                details.setVisibility(VISIBLE);
                lapsGroup.setVisibility(GONE);
                return;
            }

            // Each row shows the running distance at the end of that lap. For example, a
            // lapDistance of 25 gives rows of 25, 50 and 75.
            float length = lapDistance;

            for (StdPeriod lap : laps) {
                SwimIntervalItem swimIntervalItem = new SwimIntervalItem(context);


                swimIntervalItem.setDistance(unitFormatter.formatValue(CruxDataType.DISTANCE, length, condensedNumbers ? 20 : 46, "[v][u]"));
                length += lapDistance;

                double lapElapsedTime = lap.getValue(CruxDataType.DURATION_SWIM_ACTIVE, CruxAvgType.ACCUM, 0.0);
                swimIntervalItem.setDuration(unitFormatter.formatValueWithUnitsString(CruxDataType.DURATION_TOTAL, lapElapsedTime, "[v]"));

                // Stroke counts are truncated to whole numbers before formatting.
                int strokesLap = (int) lap.getValue(CruxDataType.SWIM_STROKES, CruxAvgType.ACCUM, 0.0);
                swimIntervalItem.setStrokes(unitFormatter.formatValueWithUnitsString(CruxDataType.SWIM_STROKES, strokesLap, "[v] [u]"));

                lapsLayout.addView(swimIntervalItem);
            }

            details.setVisibility(VISIBLE);
            expandToggle.setVisibility(VISIBLE);
            expandToggle.setOnClickListener(this);
            setOnClickListener(this);

            // A bound interval always starts collapsed. The toggle icon is not changed here.
            lapsGroup.setVisibility(GONE);
        } else {
            // Rest header is the total duration followed by the localized rest label.
            double totalElapsedTime = period.getValue(CruxDataType.DURATION_TOTAL, CruxAvgType.ACCUM, 0.0);
            String totalElapsedTimeString = unitFormatter.formatValueWithUnitsString(CruxDataType.DURATION_TOTAL, totalElapsedTime, "[v]");

            String headerText = String.format("%s %s", totalElapsedTimeString, resources.getString(R.string.rest));
            header.setText(headerText);

            details.setVisibility(GONE);
            expandToggle.setVisibility(GONE);
            lapsGroup.setVisibility(GONE);

            // Clearing both listeners makes a rest card ignore taps, so it can never be expanded.
            expandToggle.setOnClickListener(null);
            setOnClickListener(null);
        }
    }

    @Override
    public void onClick(View v) {
        // isShown is also false while the card or any ancestor is hidden or detached, so in that
        // case a click always requests expansion.
        setExpandedState(!lapsGroup.isShown());
    }

    /**
     * Call this method to set whether or not the individual swim lengths within the interval selected should be shown or hidden
     *
     * @param expanded boolean to show or hide details
     */
    public void setExpandedState(boolean expanded) {
        // Guards against a layout without these views. The call is logged and ignored.
        if (lapsGroup == null || expandToggle == null) {
            Log2.warn(TAG, "setExpandedState attempted to set expanded state but mGroup and mExpandToggle are null");
            return;
        }

        // Requests that match the current state return early, so the listener only hears real
        // changes.
        if ((lapsGroup.getVisibility() == VISIBLE) == expanded) {
            return;
        }

        lapsGroup.setVisibility(expanded ? VISIBLE : GONE);
        // Chevron up marks the expanded state and chevron down the collapsed one.
        Drawable drawable = getContext().getDrawable(expanded ? R.drawable.ic_chevron_up : R.drawable.ic_chevron_down);
        expandToggle.setImageDrawable(drawable);
        if (listener != null) {
            listener.onExpandStateChanged(expanded);
        }
    }

    /**
     * Holds a single listener. A new one replaces the old, and null stops callbacks.
     */
    public void setUIIntervalLayoutListener(OnExpandStateListener listener) {
        this.listener = listener;
    }
}
