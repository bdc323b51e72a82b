/*
 * Shows each interval (session) of a workout as an expandable WorkoutSplitsIntervalCard that holds
 * the active laps belonging to it. bindView rebuilds these child cards and registers this card as
 * each child's expand-state listener. onExpandStateChanged keeps a running count of expanded
 * children and uses it to set the header's title to Collapse All or Expand All. The header's click
 * action uses the same count to expand every child when none is expanded and to collapse all of
 * them otherwise.
 */
package com.ralrevio.support.ui.workouthistory;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import app.device.DistanceUnit;
import app.fit.session.StdFormatter;
import app.fit.session.StdPeriod;
import app.config2.StdCfgManager;
import app.log.Log2;
import app.metrics.StdWorkoutDetailsResult;
import com.ralrevio.boltcompanion.R;
import app.util2.SafeList;

import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.support.ui.common.UIItemHeaderIcon;
import com.ralrevio.support.ui.common.WorkoutSplitsIntervalCard;

import java.util.List;

public class SplitsCard extends WorkoutDetailsCard implements WorkoutSplitsIntervalCard.OnExpandStateListener {

    private static final String TAG = "UIWorkoutDetailsCardSplits";

    @NonNull
    private final HistoryCardType cardType;

    @NonNull
    private final SafeList<WorkoutSplitsIntervalCard> intervalViews = new SafeList<>();

    @StringRes
    private final int collapseAllTitle = R.string.bxca_Collapse_All;
    @StringRes
    private final int expandAllTitle   = R.string.bxca_Expand_All;

    /**
     * Number of children currently reported as expanded; each reported change adds or subtracts
     * one, and bindView resets it to 0 along with the children.
     */
    private int expandedCount;

    @Nullable
    private UIItemHeaderIcon headerItem;

    public SplitsCard(@NonNull CardHost host, @NonNull HistoryCardType cardType) {
        super(host, cardType);
        this.cardType = cardType;
    }

    @Override
    public void onExpandStateChanged(boolean isNowExpanded) {
    	if (isNowExpanded) {
    		expandedCount++;
    	} else {
    		expandedCount--;
    	}
    	
    	if (headerItem == null) {
    		Log2.warn(TAG, "onExpandedStateChanged expected UIItemHeaderIcon for mHeaderItem but found null");
    		return;
    	}

		// For example, with two cards expanded, collapsing one leaves 1 and keeps Collapse All;
		// only reaching 0 switches back to Expand All.
		if (expandedCount > 0) {
            headerItem.setExpandAllTitle(collapseAllTitle);
		} else {
            headerItem.setExpandAllTitle(expandAllTitle);
		}
    }

    @Override
    public void bindView(@NonNull View view, boolean serialize) {
    	Context context = getContext();
        if (context == null) {
            Log2.error(TAG, "populateView context is null");
            return;
        }

        StdPeriod stdPeriod = getSession();
        if (stdPeriod == null) {
            Log2.error(TAG, "populateView no stdPeriod");
            return;
        }

        StdWorkoutDetailsResult detail = getDataSource();
        if (detail == null) {
            Log2.error(TAG, "populateView no data");
            return;
        }

        LinearLayout layout = view.findViewById(R.id.wd_splitc_layout);

        headerItem = view.findViewById(R.id.wd_splitc_header);
        headerItem.setTitleText(cardType.getTitleRes(), false);
        headerItem.setIconResource(cardType.getIconRes(false));
        headerItem.setCollapseListener(true, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // For example, with one of three cards expanded, a click collapses all three.
                boolean expandAll = expandedCount == 0;
                for (WorkoutSplitsIntervalCard cd : intervalViews) {
                    cd.setExpandedState(expandAll);
                }
            }
        });

        // The views, the child list, the count and the title are reset together before new
        // children are made, so no stale count carries over.
        layout.removeAllViews();
        intervalViews.clear();
        expandedCount = 0;
        headerItem.setExpandAllTitle(expandAllTitle);

        Float avgSpeedKph = detail.getAverageSpeed();
        if (avgSpeedKph == null) {
            // A missing average speed is passed on as 0.
            avgSpeedKph = 0f;
        }

        // Use the configured setting unless the workout has its own units
        boolean showCalories = StdCfgManager.getInstance().isMetricSpeedDistance();

        // A unit recorded with the workout overrides the configured setting: any unit other than
        // STATUTE gives true.
        DistanceUnit workoutUnits = detail.getWorkoutSummary();
        if (workoutUnits != null) {
            showCalories = workoutUnits != DistanceUnit.STATUTE;
        }

        StdFormatter.UnitFormatter unitFormatter = StdFormatter.getFormatterFor(stdPeriod.getCruxWorkoutType());

        List<StdPeriod> lapList = getSessions();
        // Laps are matched to intervals by session index; for example, laps with indexes 0, 0 and
        // 1 give the first interval two laps and the second one.
        List<StdPeriod> laps    = detail.getActiveLaps(true);

        // The number passed to each interval. It advances only after an interval with positive
        // distance, so distances 5, 0 and 3 give the numbers 1, 2 and 2.
        int lapCount = 1;

        for (StdPeriod intervalPeriod : lapList) {
            WorkoutSplitsIntervalCard cd = new WorkoutSplitsIntervalCard(context);
            cd.setUIIntervalLayoutListener(this);

            SafeList<StdPeriod> intervalLaps = new SafeList<>();

            for (StdPeriod lap : laps) {
                if (lap.getSessionIndex() == intervalPeriod.getSessionIndex()) {
                    intervalLaps.add(lap);
                }
            }

            cd.bindInterval(intervalPeriod, intervalLaps, lapCount, unitFormatter, avgSpeedKph, showCalories);

            layout.addView(cd);
            double dist = intervalPeriod.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0.0);
            if (dist > 0) {
                lapCount++;
            }
            
            // Kept so the header's click action can change every child's expanded state.
            intervalViews.add(cd);
        }
    }

}
