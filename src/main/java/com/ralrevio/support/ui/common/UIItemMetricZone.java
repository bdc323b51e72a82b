package com.ralrevio.support.ui.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;

/**
 * Displays a metric name, time-in-zone value, percent-in-zone progress bar and zone range
 */
public class UIItemMetricZone extends UIItemView {

    @Nullable
    private TextView titleView;
    @Nullable
    private TextView rangeView;
    @Nullable
    private TextView timeInZoneView;
    @Nullable
    private TextView percentView;
    @Nullable
    private ProgressBar progressBar;

    public UIItemMetricZone(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    @Override
    protected void initLayout(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.uiitem_metric_zone, this, true);

        rangeView = findViewById(R.id.uii_mz_range);
        titleView = findViewById(R.id.uii_mz_title);
        timeInZoneView = findViewById(R.id.uii_mz_tiz);
        percentView = findViewById(R.id.uii_mz_tiz_percent);
        progressBar = findViewById(R.id.uii_mz_progress_bar);
    }

    @Nullable
    @Override
    protected TextView getTitleTextView() {
        return titleView;
    }

    /**
     * Hides the range TextView
     */
    public void hideRange() {
        // INVISIBLE keeps the range's space, so the rest of the row does not shift.
        if (rangeView != null) {
            rangeView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets the progress bar to a white background with the given color as progress.
     *
     * @param color      color of the progress
     * @param percentage progress value
     */
    public void setProgressColorAndValue(@ColorInt int color, int percentage) {
        // A new drawable is built on every call. Nothing happens when the layout has no progress
        // bar.
        if (progressBar != null) {
            ColorDrawable progress1 = new ColorDrawable(Color.WHITE);
            ColorDrawable progress2 = new ColorDrawable(Color.WHITE);

            ColorDrawable progress3 = new ColorDrawable(color);
            // Scales only horizontally (height scale -1 leaves the height as is) and anchors left.
            // ProgressBar sets this layer's level from progress/max on a 0 to 10000 scale. With
            // max 100, a percentage of 40 gives level 4000 and colors the left 40% of the bar.
            ScaleDrawable progress3Scaled = new ScaleDrawable(progress3, Gravity.LEFT, 1.0f, -1);
            Drawable[] progressDrawables = new Drawable[]{progress1, progress2, progress3Scaled};
            LayerDrawable progress = new LayerDrawable(progressDrawables);
            // ProgressBar finds its layers by these ids; without them the progress level would not
            // reach the colored layer. Background and secondary progress are both white, so only
            // the colored layer stands out.
            progress.setId(0, android.R.id.background);
            progress.setId(1, android.R.id.secondaryProgress);
            progress.setId(2, android.R.id.progress);

            progressBar.setProgressDrawable(progress);
            // ProgressBar clamps the value to its min and max, so an out-of-range percentage shows
            // as an empty or full bar.
            progressBar.setProgress(percentage);
        }
    }

    /**
     * Set text to show percent in time in zone
     *
     * @param percent String to show
     */
    public void setPercent(@NonNull String percent) {
        updateText(percentView, percent, false);
    }

    /**
     * Set text of range; "-" is shown when null
     *
     * @param range String to show
     */
    public void setRange(@Nullable String range) {
        if (range == null)
            range = "-";
        updateText(rangeView, range, false);
    }

    /**
     * Set text to show time in zone
     *
     * @param time String to show
     */
    public void setTime(@NonNull String time) {
        updateText(timeInZoneView, time, false);
    }

    public UIItemMetricZone(@NonNull Context context,
                            @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public UIItemMetricZone(@NonNull Context context,
                            @Nullable AttributeSet attrs,
                            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }
}
