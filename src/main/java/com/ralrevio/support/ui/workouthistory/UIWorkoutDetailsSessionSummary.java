/*
 * Builds a stacked summary of a workout's sessions, one SessionSummaryItemView per StdPeriod, each
 * showing an icon, total duration, total distance and an average speed. populateView clears the
 * container and rebuilds it on every call, so it can simply be called again when the list changes.
 * The icon comes from the workout type, except for type 63, which asks the caller's
 * SessionIconProvider by list index. The speed field and its formatter are also chosen by workout
 * type. Null entries are skipped, but they still take up an index for the icon provider and the
 * margins.
 */
package com.ralrevio.support.ui.workouthistory;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.fit.session.StdFormatter;
import app.fit.session.StdPeriod;
import app.log.Log2;
import com.ralrevio.boltcompanion.R;
import app.util.DisplayUtils;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxWorkoutTypeUtils;

import java.util.List;

public class UIWorkoutDetailsSessionSummary extends ConstraintLayout {

    /**
     * Supplied by the caller of populateView. The index passed is the session's position in the
     * list, counting any null entries.
     */
    protected interface SessionIconProvider {
        @DrawableRes
        int getIconId(int index);
    }

    @NonNull
    private static final String TAG = "UIWorkoutDetailsSessionSummary";

    /**
     * Holds the summary rows; found once in initView and emptied at the start of each
     * populateView.
     */
    @Nullable
    private LinearLayout itemContainer;

    public UIWorkoutDetailsSessionSummary(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    public UIWorkoutDetailsSessionSummary(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public UIWorkoutDetailsSessionSummary(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    private void initView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.ui_workout_detail_sessions_summary, this, true);

        itemContainer = (LinearLayout) findViewById(R.id.ui_wd_session_summary_llayout);
    }

    public void populateView(@NonNull List<StdPeriod> sessions, @NonNull SessionIconProvider sessionIconProvider) {
        Context context = getContext();
        if (context == null) {
            Log2.error(TAG, "populateView context is null");
            return;
        }

        itemContainer.removeAllViews();

        // 10dp converted to pixels for the screen's density; used as the spacing between rows.
        int topMargin = DisplayUtils.dpToPx(context, 10);
        for (int index = 0; index < sessions.size(); index++) {
            StdPeriod dao = sessions.get(index);
            if (dao == null) {
                Log2.error(TAG, "populateView session was null");
                continue;
            }

            final int wt = dao.getCruxWorkoutType();
            final StdFormatter.UnitFormatter formatter = StdFormatter.getFormatterFor(wt);

            int iconId = CruxWorkoutTypeUtils.getIconId(wt);

            // Workout type 63 takes its icon from the provider
            if (wt == 63) {
                iconId = sessionIconProvider.getIconId(index);
            }

            final CruxDataType durationDataType = CruxDataType.DURATION_TOTAL;
            double durationAsDouble = dao.getValue(durationDataType, CruxAvgType.ACCUM, 0f);
            String duration = formatter.formatValueWithUnitsString(durationDataType, durationAsDouble, "[v]");

            final CruxDataType distanceDataType = CruxDataType.DISTANCE;
            double distanceAsDouble = dao.getValue(distanceDataType, CruxAvgType.ACCUM, 0f);
            String distance = formatter.formatValueWithUnitsString(distanceDataType, distanceAsDouble, "[v]");
            String distanceUnits = formatter.getUnitsString(distanceDataType, false);

            String averageSpeed;
            String averageSpeedUnits;

            // Types 25 and 26 share a SPEED_SWIM reading formatted by the type-25 formatter, so
            // both show the same units whatever their own formatter is.
            if ((wt == 25) || (wt == 26)) {
                StdFormatter.UnitFormatter formatterForSwim = StdFormatter.getFormatterFor(25);
                final CruxDataType speedSwimDataType = CruxDataType.SPEED_SWIM;
                double secPer100m = dao.getValue(speedSwimDataType, CruxAvgType.AVG, 0f);
                averageSpeed = formatterForSwim.formatValueWithUnitsString(speedSwimDataType, secPer100m, "[v]");
                averageSpeedUnits = formatterForSwim.getUnitsString(speedSwimDataType, false);
            } else if (wt == 0) {
                // Type 0 reads SPEED_BIKE and formats it with the type-0 formatter.
                StdFormatter.UnitFormatter formatterForBikeOutdoor = StdFormatter.getFormatterFor(0);
                final CruxDataType speedDataType = CruxDataType.SPEED_BIKE;
                double speedAsDouble = dao.getValue(speedDataType, CruxAvgType.AVG, 0f);
                averageSpeed = formatterForBikeOutdoor.formatValueWithUnitsString(speedDataType, speedAsDouble, "[v]");
                averageSpeedUnits = formatterForBikeOutdoor.getUnitsString(speedDataType, false);
            } else if ((wt == 1) || (wt == 63)) {
                // Speed is ave pace for Running
                StdFormatter.UnitFormatter formatterForRunIndoor = StdFormatter.getFormatterFor(1);
                // Types 1 and 63 both read SPEED and format it with the type-1 formatter, so
                // type-63 sessions show the same units as type 1.
                final CruxDataType speedDataType = CruxDataType.SPEED;
                double speedAsDouble = dao.getValue(speedDataType, CruxAvgType.AVG, 0f);
                averageSpeed = formatterForRunIndoor.formatValueWithUnitsString(speedDataType, speedAsDouble, "[v]");
                averageSpeedUnits = formatterForRunIndoor.getUnitsString(speedDataType, false);
            } else {
                // calc ave speed from distance / duration for other activities
                double speedAsDouble = dao.getValue(distanceDataType, CruxAvgType.ACCUM_OVER_TIME, 0f);
                // Unlike the branches above, this result is formatted as SPEED by the session's
                // own formatter.
                averageSpeed = formatter.formatValueWithUnitsString(CruxDataType.SPEED, speedAsDouble, "[v]");
                averageSpeedUnits = formatter.getUnitsString(CruxDataType.SPEED, false);
            }

            final SessionSummaryItemView cals = new SessionSummaryItemView(context);
            ViewGroup.MarginLayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            // Index 0 gets no top margin so the list starts flush; later rows get 10dp above, and
            // every row gets 10dp below. If the first entry is null, the first visible row still
            // gets a top margin.
            params.topMargin = index == 0 ? 0 : topMargin;
            params.bottomMargin = topMargin;
            cals.setLayoutParams(params);

            cals.setValues(iconId,
                    duration,
                    distance, distanceUnits,
                    averageSpeed, averageSpeedUnits);
            itemContainer.addView(cals);
        }
    }

}
