/*
 * Fills the segments card of a workout's details. When the workout's share data reports segment
 * efforts, each complete effort becomes a row with its name, elapsed time, an optional PR time, a
 * rank badge and a click listener that forwards ids to the card host. When no efforts are
 * reported, it instead builds provisional rows from the workout's map paths, taking PR, KOM/QOM
 * and goal times from the detail's min, max and average values for each path's metric. The header
 * title then shows which of the two sources was used. Rows are rebuilt from scratch on every
 * bindView.
 */
package com.ralrevio.support.ui.workouthistory;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.log.Log2;
import com.ralrevio.boltcompanion.R;
import app.config2.StdCfgManager;
import app.metrics.StdWorkoutDetailsResult;
import app.metrics.WorkoutDataSegment;
import segments.SegmentId;
import app.fit.session.StdFormatter;

import com.ralrevio.support.share.StravaActivity;
import com.ralrevio.support.share.StravaSegment;
import com.ralrevio.support.share.StravaSegmentEffort;
import com.ralrevio.support.ui.common.SegmentItem;
import com.ralrevio.support.ui.common.UIItemHeaderIcon;
import com.ralrevio.support.ui.common.UIItemView;

public class SegmentsCard extends WorkoutDetailsCard {
    @NonNull
    private static final String TAG = "UIWorkoutDetailsCardSegments";

    @NonNull
    private final HistoryCardType cardType;

    public SegmentsCard(@NonNull CardHost host, @NonNull HistoryCardType cardType) {
        super(host, cardType);
        this.cardType = cardType;
    }

    /**
     * Ranks 1 to 10 map to a numbered KOM badge; any other rank, including 0, negative or above
     * 10, returns 0.
     */
    private int getStravaKomIcon(int rank) {
        switch (rank) {
            case 1:
                return R.drawable.ic_strava_kom_1;
            case 2:
                return R.drawable.ic_strava_kom_2;
            case 3:
                return R.drawable.ic_strava_kom_3;
            case 4:
                return R.drawable.ic_strava_kom_4;
            case 5:
                return R.drawable.ic_strava_kom_5;
            case 6:
                return R.drawable.ic_strava_kom_6;
            case 7:
                return R.drawable.ic_strava_kom_7;
            case 8:
                return R.drawable.ic_strava_kom_8;
            case 9:
                return R.drawable.ic_strava_kom_9;
            case 10:
                return R.drawable.ic_strava_kom_10;
        }
        return 0;
    }

    /**
     * Only ranks 1 to 3 have a PR badge; any other rank returns 0.
     */
    private int getStravaPrIcon(int rank) {
        switch (rank) {
            case 1:
                return R.drawable.ic_strava_pr_1;
            case 2:
                return R.drawable.ic_strava_pr_2;
            case 3:
                return R.drawable.ic_strava_pr_3;
        }
        return 0;
    }

    @Override
    public void bindView(@NonNull View view, boolean serialize) {
        Context context = getContext();
        // Without a context or data the view is left exactly as it was.
        if (context == null) {
            Log2.error(TAG, "populateView no context");
            return;
        }

        StdWorkoutDetailsResult detail = getDataSource();
        if (detail == null) {
            Log2.error(TAG, "populateView no data");
            return;
        }

        final UIItemHeaderIcon header = view.findViewById(R.id.wd_sgmnt_title);
        // This title is always replaced further down by one of the two segment titles, depending
        // on which branch runs.
        header.setTitleText(cardType.getTitleRes(), false);
        header.setIconResource(cardType.getIconRes(false));

        LinearLayout list = view.findViewById(R.id.wd_sgmnt_list);
        // Clears rows from any earlier bind so they are not duplicated.
        list.removeAllViews();

        StdFormatter formatter = StdFormatter.getInstance();

        // Holds the effort count reported by the share data, not the number of rows added. Skipped
        // efforts still count, so the provisional rows appear only when there is no share data or
        // it reports zero efforts.
        int segmentCount = 0;

        final StravaActivity stravaActivity = detail.getShareData();
        if (stravaActivity != null) {
            Log2.info(TAG, "populateView mStravaActivity found");

            segmentCount = stravaActivity.getSegmentEffortCount();
            for (int i = 0; i < segmentCount; i++) {
                StravaSegmentEffort segment = stravaActivity.getSegmentEffort(i);

                StravaSegment stravaSegment = segment.getSegment();
                Integer elapsedTime = segment.getElapsedTime();
                String name = segment.getName();

                // An effort missing its segment, name or elapsed time is logged and gets no row.
                if (stravaSegment == null || name == null || elapsedTime == null) {
                    Log2.errorWithArgs(TAG, "populateView bad data", stravaSegment, name, elapsedTime);
                    continue;
                }

                SegmentItem segmentItem = new SegmentItem(context);

                segmentItem.setTitleText(name, false);

                int elapsedTimeS = elapsedTime;
                // Elapsed time is in seconds and is converted to milliseconds for the formatter;
                // for example, 95 s becomes 95000.
                segmentItem.setActualTime(formatter.formatDurationHms(elapsedTimeS * 1000));

                // The PR time is shown only when it is positive; a missing value defaults to 0 and
                // is hidden.
                int prTimeS = stravaSegment.getPrElapsedTimeOrDefault(0);
                if (prTimeS > 0) {
                    segmentItem.setPrTime(formatter.formatDurationHms(prTimeS * 1000));
                }

                Integer komRank = segment.getKomRank();
                Integer prRank = segment.getPrRank();

                // A KOM rank takes precedence over a PR rank; when both are null, no icon is set.
                if (komRank != null) {
                    segmentItem.setIconResource(getStravaKomIcon(komRank));
                } else if (prRank != null) {
                    segmentItem.setIconResource(getStravaPrIcon(prRank));
                }

                segmentItem.setActionIconVisible(true);

                // Passes the activity's id, which the listener stores in its segmentId field,
                // together with the segment's provider key.
                SegmentClickListener listener = new SegmentClickListener(stravaActivity.getId(), stravaSegment.getProviderKey());
                segmentItem.setOnClickListener(listener);

                Log2.infoWithArgs(TAG, "populateView adding", stravaSegment, "komRank=" + komRank, "prRank=" + prRank);

                list.addView(segmentItem);
            }
        }

        if (segmentCount == 0) {
            Log2.info(TAG, "populateView reverting to provisional");

            header.setTitleText(R.string.STRAVA_SEGMENTS_PROVISIONAL, false);

            // Provisional rows have no action icon and no click listener.
            for (WorkoutDataSegment mapPath : detail.getMapPaths()) {

                SegmentItem segmentItem = new SegmentItem(context);

                segmentItem.setActionIconVisible(false);
                segmentItem.setTitleText(mapPath.label, false);

                int index = mapPath.index;
                // The path's index is formatted as a duration in seconds; for example, 120 becomes
                // 120000 ms.
                segmentItem.setActualTime(formatter.formatDurationHms(index * 1000));

                // All three values depend only on the metric, so paths sharing a metric show the
                // same PR, KOM/QOM and goal times. Each time is shown only when its value is
                // non-null.
                Integer prValue = detail.getMinValue(mapPath.metric);
                Integer komValue = detail.getMaxValue(mapPath.metric);
                Integer bestValue = detail.getAverageValue(mapPath.metric);

                if (prValue != null) {
                    segmentItem.setPrTime(formatter.formatDurationHms(prValue * 1000));
                }

                if (komValue != null) {
                    segmentItem.setKomQomTime(formatter.formatDurationHms(komValue * 1000), StdCfgManager.getInstance().getGender());
                }

                if (bestValue != null) {
                    segmentItem.setGoalTime(formatter.formatDurationHms(bestValue * 1000));
                }

                // The first matching branch picks the icon. With best 60 and kom 80: index 50 gets
                // the custom goal icon, index 70 gets the KOM icon (70 < 80), and index 90 matches
                // no branch and gets no icon.
                if (bestValue != null && komValue != null && bestValue < komValue && index < bestValue) {
                    segmentItem.setIconResource(R.drawable.ic_strava_customgoal);
                } else if (komValue != null && index < komValue) {
                    segmentItem.setIconResource(R.drawable.ic_strava_kom_1);
                } else if (bestValue != null && index < bestValue) {
                    segmentItem.setIconResource(R.drawable.ic_strava_customgoal);
                } else if (prValue != null && index < prValue) {
                    segmentItem.setIconResource(R.drawable.ic_strava_pr_1);
                }

                list.addView(segmentItem);
            }
        } else {
            header.setTitleText(R.string.STRAVA_SEGMENTS, false);
        }
    }

    /**
     * Inner, not static, so the click can reach getHost(); each row gets its own instance holding
     * that row's ids.
     */
    private final class SegmentClickListener implements UIItemView.OnUIItemClickListener {
        final long segmentId;
        @NonNull
        final SegmentId segment;

        @Override
        public void onUIItemClick(@NonNull UIItemView view) {
            getHost().onWorkoutEvent(segmentId, segment);
        }

        private SegmentClickListener(long segmentId,
                                     @NonNull SegmentId segment) {
            this.segmentId = segmentId;
            this.segment = segment;
        }
    }

}
