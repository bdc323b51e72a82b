/*
 * Renders one session summary as a row with three value texts (distance, active time and average
 * speed) and one of two variants: a header with icon, title and an optional map, or a compact
 * transition image for workout type 63. The constructors inflate the layout and cache the child
 * views in init. bindSession then fills the texts, hides every optional view and shows only those
 * of the chosen variant. When a map is requested, it leaves a loading bar visible until
 * setMapBitmap is called with the rendered bitmap.
 */
package com.ralrevio.support.ui.workouthistory;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxWorkoutTypeUtils;
import com.ralrevio.support.ui.common.UIItemHeaderIcon;

import app.fit.session.StdFormatter;
import app.fit.session.StdPeriodDao;
import com.ralrevio.boltcompanion.R;

public class MultisportSessionItemView extends ConstraintLayout {

    /**
     * Cached in init from the inflated layout; the three value texts receive distance, active time
     * and speed, in that order.
     */
    @Nullable
    private TextView valueOneText;

    @Nullable
    private TextView valueTwoText;

    @Nullable
    private TextView valueThreeText;

    @Nullable
    private ProgressBar mapLoadingBar;

    @Nullable
    private AppCompatImageView mapImageView;

    @Nullable
    private UIItemHeaderIcon headerIcon;

    /**
     * Shown only in the transition variant, with an image chosen from the portrait flag and the
     * index.
     */
    @Nullable
    private AppCompatImageView transitionImageView;

    public MultisportSessionItemView(@NonNull Context context) {
        super(context);
        init(context, null, 0);
    }

    public MultisportSessionItemView(@NonNull Context context, @NonNull AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public MultisportSessionItemView(@NonNull Context context, @NonNull AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Inflating with attachToRoot true makes the layout's children children of this view, which is
     * what lets the findViewById calls below find them; attrs and defStyleAttr are not read.
     */
    private void init(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.ui_summary_item_session, this, true);

        valueOneText = findViewById(R.id.ui_smi_msw_value1);
        valueTwoText = findViewById(R.id.ui_smi_msw_value2);
        valueThreeText = findViewById(R.id.ui_smi_msw_value3);
        mapLoadingBar = findViewById(R.id.ui_smi_msw_map_loading);
        mapImageView = findViewById(R.id.ui_smi_msw_map_image);
        transitionImageView = findViewById(R.id.ui_smi_msw_transition_image);

        headerIcon = findViewById(R.id.ui_smi_msw_header);
    }

    /**
     * Second step of the map flow: bindSession with hasMap shows the image and a loading bar, and
     * this method replaces the bar with the bitmap. It does nothing if either view was not found,
     * and a later bindSession call hides the map again.
     */
    public void setMapBitmap(@NonNull Bitmap bitmap) {
        if (mapImageView == null || mapLoadingBar == null) {
            return;
        }
        mapImageView.setImageBitmap(bitmap);
        mapImageView.setVisibility(VISIBLE);
        mapLoadingBar.setVisibility(GONE);
    }

    /**
     * Fills the row from one session summary; index and portrait matter only for the transition
     * variant, and hasMap only for the header variant. Without a context it returns with nothing
     * changed.
     */
    public void bindSession(@NonNull StdPeriodDao sessionSummaryDao, boolean hasMap, int index, boolean portrait) {
        final Context context = getContext();

        if (context == null) {
            return;
        }

        final int workoutType = sessionSummaryDao.getCruxWorkoutType();
        // One formatter, chosen by workout type, decides the units of all three values.
        final StdFormatter.UnitFormatter formatter = StdFormatter.getFormatterFor(workoutType);

        {
            final double distance = sessionSummaryDao.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0.0);
            final String value = formatter.formatValueWithUnitsString(CruxDataType.DISTANCE, distance, "[v][u]");
            valueOneText.setText(value);
        }

        {
            // The active duration, 0.0 when absent, is formatted under the DURATION_TOTAL data
            // type with the "[v]" pattern, unlike the other two values, which use "[v][u]".
            final double time = sessionSummaryDao.getValue(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM, 0.0);
            final String value = formatter.formatValueWithUnitsString(CruxDataType.DURATION_TOTAL, time, "[v]");
            valueTwoText.setText(value);
        }

        {
            // Average speed is read as the distance's accumulated-over-time value, defaulting to
            // 0.0.
            final double speed = sessionSummaryDao.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME, 0.0);

            final String value;
            // workout type 63 formats its speed with the formatter of workout type 1
            if (workoutType == 63) {
                value = StdFormatter.getFormatterFor(1).formatValueWithUnitsString(CruxDataType.SPEED, speed, "[v][u]");
            } else {
                value = formatter.formatValueWithUnitsString(CruxDataType.SPEED, speed, "[v][u]");
            }
            valueThreeText.setText(value);
        }

        // Every optional view is hidden first, so a second bind never inherits visibility from an
        // earlier one; each branch below then shows only its own views.
        mapImageView.setVisibility(GONE);
        mapLoadingBar.setVisibility(GONE);
        transitionImageView.setVisibility(GONE);
        headerIcon.setVisibility(GONE);

        final int idIcon = CruxWorkoutTypeUtils.getIconId(workoutType);
        final String workoutTypeName = CruxWorkoutTypeUtils.getString(context, workoutType);

        // workout type 63 is shown as a transition item instead of a header
        if (workoutType == 63) {
            // If the resources or the parent container are missing, binding stops here with the
            // texts set and all optional views hidden.
            final Resources res = context.getResources();
            if (res == null) {
                return;
            }

            final ConstraintLayout v = findViewById(R.id.ui_smi_msw_parent);
            if (v == null) {
                return;
            }

            // Shrinks the row to the fixed transition height at full width, replacing any previous
            // layout params on the container.
            final int height = res.getDimensionPixelSize(R.dimen.ui_wl_ms_transition_height);
            final ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, height);
            v.setLayoutParams(layoutParams);

            // Copies the container's current constraints, attaches the first value text's bottom
            // to the parent's bottom, and applies the result back.
            final ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(v);
            constraintSet.connect(valueOneText.getId(), ConstraintSet.BOTTOM, R.id.ui_smi_msw_parent, ConstraintSet.BOTTOM);
            constraintSet.applyTo(v);

            // The transition image depends on orientation and on the session's position.
            final int idTransition = CruxWorkoutTypeUtils.getIconTransition(portrait, index);
            transitionImageView.setVisibility(VISIBLE);
            transitionImageView.setImageResource(idTransition);

        } else {
            headerIcon.setVisibility(VISIBLE);
            headerIcon.setTitleStyle(0,R.dimen.uii_text_std);
            final String name = sessionSummaryDao.getName();
            // TextUtils.isEmpty covers both null and "", so either case falls back to the workout
            // type's display name.
            headerIcon.setTitleText(!TextUtils.isEmpty(name) ? name : workoutTypeName, false);
            headerIcon.setIconResource(idIcon);

            // Without a map, the row ends with the map and loading views hidden; with one, both
            // stay visible until setMapBitmap hides the bar.
            if (!hasMap)
                return;

            mapImageView.setVisibility(VISIBLE);
            mapLoadingBar.setVisibility(VISIBLE);
        }
    }
}
