/*
 * Shows one row of a session summary: an icon, a single first metric, and second and third metrics
 * that each have a value and a unit. The constructors inflate the row layout and cache its six
 * child views. setValues writes all six together. If any lookup failed, setValues logs an error
 * and writes nothing, so this call never leaves the row half filled.
 */
package com.ralrevio.support.ui.workouthistory;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.log.Log2;
import com.ralrevio.boltcompanion.R;

@SuppressWarnings("WeakerAccess")
public class SessionSummaryItemView extends ConstraintLayout {

    /**
     * Tag passed to every Log2 call in this view.
     */
    @NonNull
    private static final String TAG = "UIWorkoutDetailsSessionSummaryItem";

    //Constraint Views
    @Nullable
    private ImageView iconView;
    @Nullable
    private TextView metric1View;
    @Nullable
    private TextView metric2ValueView;
    @Nullable
    private TextView metric2UomView;
    @Nullable
    private TextView metric3ValueView;
    @Nullable
    private TextView metric3UomView;

    public SessionSummaryItemView(@NonNull Context context) {
        super(context);
        initViews(context, null, 0);
    }

    public SessionSummaryItemView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs, 0);
    }

    public SessionSummaryItemView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs, defStyleAttr);
    }

    /**
     * The layout is attached to this view so the six lookups below can find its children; attrs
     * and defStyleAttr are accepted but not read here.
     */
    private void initViews(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.ui_workout_detail_session_summary_item, this, true);
        iconView = findViewById(R.id.ui_wd_session_icon);
        metric1View = findViewById(R.id.ui_wd_session_metric1);
        metric2ValueView = findViewById(R.id.ui_wd_session_metric2_value);
        metric2UomView = findViewById(R.id.ui_wd_session_metric2_uom);
        metric3ValueView = findViewById(R.id.ui_wd_session_metric3_value);
        metric3UomView = findViewById(R.id.ui_wd_session_metric3_uom);
    }

    /**
     * iconId must be a drawable resource id, and each string goes into its own TextView without
     * any formatting.
     */
    public void setValues(@DrawableRes int iconId,
                          @NonNull final String metric1,
                          @NonNull final String metric2Value,
                          @NonNull final String metric2Uom,
                          @NonNull final String metric3Value,
                          @NonNull final String metric3Uom) {

        // If any of the six views is null the whole update is skipped, so a row never shows new
        // and stale values side by side.
        if (iconView == null || metric1View == null || metric2ValueView == null ||
                metric2UomView == null || metric3ValueView == null || metric3UomView == null) {
            Log2.error(TAG, "setValues one or more UI elements were null");
            return;
        }
        iconView.setImageResource(iconId);
        metric1View.setText(metric1);
        metric2ValueView.setText(metric2Value);
        metric2UomView.setText(metric2Uom);
        metric3ValueView.setText(metric3Value);
        metric3UomView.setText(metric3Uom);
    }

}
