/*
 * A per-lap row inside a swim interval that shows a distance, a duration and a stroke count as
 * ready-made strings. It extends ConstraintLayout directly and has its own initView;
 * WorkoutSplitsIntervalCard creates one for each lap and fills all three setters before adding it.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ralrevio.boltcompanion.R;

public class SwimIntervalItem extends ConstraintLayout {

    /**
     * The three text fields are null until initView runs, and stay null if uii_interval lacks
     * their ids.
     */
    @Nullable
    private TextView distanceText;

    @Nullable
    private TextView durationText;

    @Nullable
    private TextView strokesText;

    public SwimIntervalItem(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    public SwimIntervalItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public SwimIntervalItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    /**
     * The text is set as given, with no formatting here; a missing view makes the call a no-op.
     */
    public void setDistance(@NonNull String distance) {
        if (distanceText != null) {
            distanceText.setText(distance);
        }
    }

    public void setDuration(@NonNull String duration) {
        if (durationText != null) {
            durationText.setText(duration);
        }
    }

    public void setStrokes(@NonNull String strokeCount) {
        if (strokesText != null) {
            strokesText.setText(strokeCount);
        }
    }

    /**
     * Inflates uii_interval into this view before looking up the three ids, so the setters take
     * effect only after construction.
     */
    protected void initView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.uiitem_interval, this, true);

        distanceText = findViewById(R.id.uii_length_distance);
        durationText = findViewById(R.id.uii_length_duration);
        strokesText = findViewById(R.id.uii_length_strokes);
    }

}
