/*
 * Base type for the cards in a workout details list, plus the static builder that decides which
 * cards appear. populateCards reads a workout summary and picks cards either from the saved,
 * ordered card configs or from a fixed summary set, reusing card instances already in the list by
 * type. Each card reaches data and sends events only through its CardHost. Subclasses render in
 * bindView and may override updateMapImage and onPeriodicUpdate, which do nothing here.
 */
package com.ralrevio.support.ui.workouthistory;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util2.SafeList;
import app.metrics.ChartMetric;
import app.metrics.StdWorkoutDetailsResult;
import app.metrics.WorkoutDetailsLineGraph;
import segments.SegmentId;
import app.fit.session.StdPeriod;
import app.fit.session.WorkoutId;

import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.map.MapPath;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a Card displayed in a Workout Details Preview list.
 */
public abstract class WorkoutDetailsCard {

    @NonNull
    private static final String TAG = "UIWorkoutDetailsCard";

    /**
     * Link between a card and the screen that holds it: it supplies workout, session, graph and
     * map data and receives user actions such as refresh, session selection and map requests.
     */
    public interface CardHost {
        @Nullable
        Context getContext();

        @androidx.annotation.DrawableRes
        int getLabelResId(int ridId);

        void onMapShown(@NonNull MapPath map, @NonNull String filename);

        /**
         * MapCard calls this on each bind with the image name built from the workout id and
         * session index, or with null when there is no workout id.
         */
        void onMapSelected(@Nullable WorkoutId workout, int session, @Nullable String image);

        void onRefresh();

        void onClickMore();

        void onWorkoutEvent(long elapsedMs, @NonNull SegmentId segmentId);

        void onSelectSession(int session);

        void onStopTracking();

        @Nullable StdWorkoutDetailsResult getWorkoutSummary();

        @Nullable
        WorkoutDetailsLineGraph getGraphData();

        void setZoom(@Nullable Float zoom);

        @Nullable StdPeriod getSession();

        @Nullable
        MapPath getMapAt(int selectedSessionIndex);

        @NonNull
        List<StdPeriod> getSessionList();

        @NonNull
        List<StdPeriod> getAllSessions();
    }

    /**
     * Shared by every card built in one populateCards pass; the data accessors below all delegate
     * to it.
     */
    @NonNull
    private final CardHost host;

    @NonNull
    private HistoryCardType cardType;

    public WorkoutDetailsCard(@NonNull CardHost host, @NonNull HistoryCardType cardType) {
        this.host = host;
        this.cardType = cardType;
    }

    /**
     * Reads the accumulated value with -1.0 as the fallback and requires it to be strictly
     * positive, so a zero total counts as no data: an accumulated 0 gives false, 90 gives true.
     */
    private static boolean hasAccumValue(@NonNull StdPeriod session, @NonNull CruxDataType type) {
        return session.getValue(type, CruxAvgType.ACCUM, -1.0) > 0.0;
    }

    /**
     * Same test on the average; it gates the ground contact time and vertical oscillation graphs.
     */
    private static boolean hasAverageValue(@NonNull StdPeriod session, @NonNull CruxDataType type) {
        return session.getValue(type, CruxAvgType.AVG, -1.0) > 0.0;
    }

    /**
     * True when either of the two accumulated values is positive.
     */
    private static boolean hasBurnBurstData(@NonNull StdPeriod session) {
        return hasAccumValue(session, CruxDataType.TIZ_HR_BURN) || hasAccumValue(session, CruxDataType.TIZ_HR_BURST);
    }

    /**
     * True when any of the five zone values TIZ_HR1 to TIZ_HR5 is positive.
     */
    private static boolean hasHeartRateZones(@NonNull StdPeriod session) {
        return hasAccumValue(session, CruxDataType.TIZ_HR1) || hasAccumValue(session, CruxDataType.TIZ_HR2)
                || hasAccumValue(session, CruxDataType.TIZ_HR3) || hasAccumValue(session, CruxDataType.TIZ_HR4)
                || hasAccumValue(session, CruxDataType.TIZ_HR5);
    }

    // Both the last latitude and the last longitude must be known
    protected static boolean hasLocation(@NonNull StdPeriod session) {
        // Only an exact -1.0, the fallback value, counts as missing, so a coordinate of 0.0 still
        // passes.
        return session.getValue(CruxDataType.LAT, CruxAvgType.LAST, -1.0) != -1.0
                && session.getValue(CruxDataType.LON, CruxAvgType.LAST, -1.0) != -1.0;
    }

    /**
     * Any one of the six power zone values being positive is enough.
     */
    private static boolean hasPowerZones(@NonNull StdPeriod session) {
        return hasAccumValue(session, CruxDataType.TIZ_PWR1) || hasAccumValue(session, CruxDataType.TIZ_PWR2)
                || hasAccumValue(session, CruxDataType.TIZ_PWR3) || hasAccumValue(session, CruxDataType.TIZ_PWR4)
                || hasAccumValue(session, CruxDataType.TIZ_PWR5) || hasAccumValue(session, CruxDataType.TIZ_PWR6);
    }

    // A non-negative minimum and a positive maximum
    private static boolean hasMinMaxValues(@NonNull StdPeriod session, @NonNull CruxDataType type) {
        // The -1.0 fallback fails both tests. For example, min 0 with max 250 passes, while max 0
        // fails even with min 0.
        return session.getValue(type, CruxAvgType.MIN, -1.0) >= 0.0 && session.getValue(type, CruxAvgType.MAX, -1.0) > 0.0;
    }

    /**
     * Checks the eight zone values TIZ_TAL_1 to TIZ_TAL_8.
     */
    private static boolean hasTravelAssistZones(@NonNull StdPeriod session) {
        return hasAccumValue(session, CruxDataType.TIZ_TAL_1) || hasAccumValue(session, CruxDataType.TIZ_TAL_2)
                || hasAccumValue(session, CruxDataType.TIZ_TAL_3) || hasAccumValue(session, CruxDataType.TIZ_TAL_4)
                || hasAccumValue(session, CruxDataType.TIZ_TAL_5) || hasAccumValue(session, CruxDataType.TIZ_TAL_6)
                || hasAccumValue(session, CruxDataType.TIZ_TAL_7) || hasAccumValue(session, CruxDataType.TIZ_TAL_8);
    }

    /**
     * Rebuilds allWorkoutDetailsCards in place. With isPreview set or a session selected, cards
     * follow the saved order for that session's workout type, and each type is added only when its
     * data test passes. Otherwise it builds a fixed set from fresh instances: the map when
     * location exists, the summary, and the heart rate graph when the summary session has a heart
     * rate value. The list is cleared even when the method then returns early.
     */
    public static void populateCards(@NonNull Context context, @NonNull StdWorkoutDetailsResult workoutSummary, @NonNull CardHost host,
                                     @NonNull SafeList<WorkoutDetailsCard> allWorkoutDetailsCards, @Nullable Float zoom, boolean hasLocation,
                                     boolean isPreview, int selectedSessionIndex) {

        // store existing cards by type in a lookup
        Map<HistoryCardType, WorkoutDetailsCard> oldCache = new EnumMap<>(HistoryCardType.class);
        // The lookup is keyed by type, so only the last card of a given type survives. A reused
        // card keeps the arguments it was created with, such as a MapCard's session index or a
        // graph's zoom.
        for (WorkoutDetailsCard oldCard : allWorkoutDetailsCards) {
            oldCache.put(oldCard.getCardType(), oldCard);
        }

        // rebuild the card list
        allWorkoutDetailsCards.clear();

        if (isPreview || selectedSessionIndex != -1) {
            // Every case below tests this session. With a null session the method stops and the
            // list stays empty.
            StdPeriod session = workoutSummary.getSession(selectedSessionIndex);
            if (session == null) {
                Log.e(TAG, "populateCards session null");
                return;
            }

            List<StdPeriod> laps = workoutSummary.getSessionLaps(selectedSessionIndex);
            // Decides later whether MapCard gets -1 or the selected index.
            int sessionCount = workoutSummary.getSessions().size();
            // The order of this list is the order of cards on screen; disabled entries are
            // skipped, not removed.
            List<WorkoutDetailsCardConfig> orderedCards = CardOrderFragment.loadOrderedCardConfigs(context, session.getCruxWorkoutType());

            // An empty config list only logs and then yields an empty card list.
            if (orderedCards.isEmpty()) {
                Log.e(TAG, "populateCards no orderedCardsCfgs");
            }

            for (WorkoutDetailsCardConfig cardCfg : orderedCards) {
                if (!cardCfg.isEnabled()) {
                    Log.e(TAG, "populateCards card not enabled");
                    continue;
                }

                HistoryCardType cardType = cardCfg.getCardType();

                // Graph data for the selected session, read again on each pass; every line graph
                // case and the power curve case test it.
                WorkoutDetailsLineGraph lineGraph = workoutSummary.getGraphData(selectedSessionIndex);
                // The instance from the previous list, or null, in which case the matching case
                // creates a new one.
                WorkoutDetailsCard cachedCard = oldCache.get(cardType);

                switch (cardType) {

                    case LAP:
                        // The lap card needs more than one lap and is never shown in preview.
                        if (laps != null && !isPreview && laps.size() > 1) {
                            if (cachedCard == null) {
                                cachedCard = new WorkoutDetailLapSummaryCard(host, cardType);
                            }

                            Log.d(TAG, "populateCards lap card added");
                            allWorkoutDetailsCards.add(cachedCard);
                        }
                        break;

                    case SUMMARY:
                        // Summary is the only card added without a data check.
                        if (cachedCard == null) {
                            cachedCard = new WorkoutDetailsSummaryCard(host, cardType);
                        }

                        Log.d(TAG, "populateCards summary card added");
                        allWorkoutDetailsCards.add(cachedCard);
                        break;

                    case SUMMARY_POWER:
                        // POWER_BIKE must pass the min and max test in hasMinMaxValues.
                        if (hasMinMaxValues(session, CruxDataType.POWER_BIKE)) {
                            if (cachedCard == null) {
                                cachedCard = new WorkoutDetailsCardMetricSummary(host, cardType);
                            }

                            Log.d(TAG, "populateCards summary power card added");
                            allWorkoutDetailsCards.add(cachedCard);
                        }
                        break;

                    case METRIC_ZONE_HR:
                        if (hasHeartRateZones(session)) {
                            ZoneType hrZoneType = ZoneType.TIZ_HR;
                            if (cachedCard == null) {
                                // Zone cards are built from the zone type, not from the card type.
                                cachedCard = new WorkoutDetailsCardMetricZone(host, hrZoneType);
                            }

                            Log.d(TAG, "populateCards metric zone hr card added");
                            allWorkoutDetailsCards.add(cachedCard);
                        }
                        break;

                    case METRIC_ZONE_PWR:
                        if (hasPowerZones(session)) {
                            ZoneType pwrZoneType = ZoneType.TIZ_PWR;
                            if (cachedCard == null) {
                                cachedCard = new WorkoutDetailsCardMetricZone(host, pwrZoneType);
                            }

                            Log.d(TAG, "populateCards metric zone pwr card added");
                            allWorkoutDetailsCards.add(cachedCard);
                        }
                        break;

                    case BURN_BURST:
                        if (hasBurnBurstData(session)) {
                            // The card is created with the type looked up again from the same
                            // code.
                            HistoryCardType summaryCardType = HistoryCardType.fromCode(cardType.getCode());

                            if (cachedCard == null && summaryCardType != null) {
                                cachedCard = new WorkoutDetailsCardMetricSummary(host, summaryCardType);
                            }

                            Log.d(TAG, "populateCards burn burst card added");
                            allWorkoutDetailsCards.add(cachedCard);
                        }
                        break;

                    case SEGMENTS:
                        // Requires at least one map path in the workout.
                        if (workoutSummary.getMapPaths().size() > 0) {
                            if (cachedCard == null) {
                                cachedCard = new SegmentsCard(host, cardType);
                            }

                            Log.d(TAG, "populateCards segments card added");
                            allWorkoutDetailsCards.add(cachedCard);
                        }
                        break;

                    case MAP:
                        // Needs the caller's flag, a known last latitude and longitude, and an
                        // outdoor workout type.
                        if (hasLocation && hasLocation(session) && CruxWorkoutType.isOutdoor(session.getCruxWorkoutType())) {
                            if (cachedCard == null) {
                                // Single-session workouts pass -1, as the summary branch does.
                                // With three sessions and index 2 selected the card gets 2; with
                                // one session it gets -1.
                                cachedCard = new MapCard(host, session.getWorkoutId(),
                                        sessionCount == 1 ? -1 : selectedSessionIndex);
                            }

                            allWorkoutDetailsCards.add(cachedCard);
                        }
                        Log.d(TAG, "populateCards map card added");
                        break;
                    case LINE_GRAPH_SPEED:
                        ChartMetric metric = ChartMetric.SPEED;

                        if (lineGraph.hasMetric(metric)) {
                            if (cachedCard == null) {
                                cachedCard = new WorkoutDetailsCardLineGraph(host, metric, cardType, zoom);
                            }

                            Log.d(TAG, "populateCards speed card added");
                            allWorkoutDetailsCards.add(cachedCard);
                        }

                        break;
                    case LINE_GRAPH_HEARTRATE:
                        metric = ChartMetric.HEARTRATE;

                        if (lineGraph.hasMetric(metric)) {
                            if (cachedCard == null) {
                                cachedCard = new WorkoutDetailsCardLineGraph(host, metric, cardType, zoom);
                            }

                            Log.d(TAG, "populateCards heart rate card added");
                            allWorkoutDetailsCards.add(cachedCard);
                        }

                        break;
                    case LINE_GRAPH_POWER:
                        metric = ChartMetric.POWER;

                        if (lineGraph.hasMetric(metric)) {
                            if (cachedCard == null) {
                                cachedCard = new WorkoutDetailsCardLineGraph(host, metric, cardType, zoom);
                            }

                            Log.d(TAG, "populateCards power card added");
                            allWorkoutDetailsCards.add(cachedCard);
                        }

                        break;
                    case LINE_GRAPH_CLIMBING:
                        metric = ChartMetric.CLIMBING;

                        if (lineGraph.hasMetric(metric)) {
                            if (cachedCard == null) {
                                cachedCard = new WorkoutDetailsCardLineGraph(host, metric, cardType, zoom);
                            }

                            Log.d(TAG, "populateCards climbing card added");
                            allWorkoutDetailsCards.add(cachedCard);
                        }
                        break;
                    case LINE_GRAPH_CADENCE:
                        // Running workout types get the run cadence metric; all others get the
                        // bike one.
                        metric = CruxWorkoutType.isRun(session.getCruxWorkoutType()) ? ChartMetric.CADENCE_RUN : ChartMetric.CADENCE_BIKE;

                        if (lineGraph.hasMetric(metric)) {
                            if (cachedCard == null) {
                                cachedCard = new WorkoutDetailsCardLineGraph(host, metric, cardType, zoom);
                            }

                            Log.d(TAG, "populateCards cadence card added");
                            allWorkoutDetailsCards.add(cachedCard);
                        }

                        break;
                    case LINE_GRAPH_STROKE_RATE:
                        metric = ChartMetric.STROKE_RATE;

                        if (lineGraph.hasMetric(metric)) {
                            if (cachedCard == null) {
                                cachedCard = new WorkoutDetailsCardLineGraph(host, metric, cardType, zoom);
                            }

                            Log.d(TAG, "populateCards stroke rate card added");
                            allWorkoutDetailsCards.add(cachedCard);
                        }
                        break;
                    case POWER_CURVE:
                        metric = ChartMetric.POWER;

                        // Requires both a power curve and power samples, but the card plots the
                        // power curve metric rather than power.
                        if (lineGraph.getPowerCurve() != null && lineGraph.hasMetric(metric)) {
                            if (cachedCard == null) {
                                cachedCard = new WorkoutDetailsCardLineGraph(host, ChartMetric.POWER_CURVE, cardType, zoom);
                            }

                            Log.d(TAG, "populateCards power curve card added");
                            allWorkoutDetailsCards.add(cachedCard);
                        }
                        break;
                    case LINE_GRAPH_GEAR:
                        metric = ChartMetric.GEAR;

                        if (lineGraph.hasMetric(metric)) {
                            if (cachedCard == null) {
                                cachedCard = new WorkoutDetailsCardLineGraph(host, metric, cardType, zoom);
                            }

                            Log.d(TAG, "populateCards gear card added");
                            allWorkoutDetailsCards.add(cachedCard);
                        }
                        break;
                    case LINE_GRAPH_HEMOGLOBIN:
                        metric = ChartMetric.HEMOGLOBIN_SATURATED_PERCENT;

                        if (lineGraph.hasMetric(metric)) {
                            if (cachedCard == null) {
                                cachedCard = new WorkoutDetailsCardLineGraph(host, metric, cardType, zoom);
                            }

                            Log.d(TAG, "populateCards hemoglobin card added");
                            allWorkoutDetailsCards.add(cachedCard);
                        }
                        break;
                    case LINE_GRAPH_TEMPERATURE:
                        metric = ChartMetric.TEMPERATURE;

                        if (lineGraph.hasMetric(metric)) {
                            if (cachedCard == null) {
                                cachedCard = new WorkoutDetailsCardLineGraph(host, metric, cardType, zoom);
                            }

                            Log.d(TAG, "populateCards temperature card added");
                            allWorkoutDetailsCards.add(cachedCard);
                        }
                        break;

                    case LINE_GRAPH_GROUND_CONTACT_TIME:
                        // Needs a positive session average in addition to graph samples.
                        if (hasAverageValue(session, CruxDataType.MA_GCT_MS)) {
                            metric = ChartMetric.GROUND_CONTACT_TIME;

                            if (lineGraph.hasMetric(metric)) {
                                if (cachedCard == null) {
                                    cachedCard = new WorkoutDetailsCardLineGraph(host, metric, cardType, zoom);
                                }

                                Log.d(TAG, "populateCards ground contact time card added");
                                allWorkoutDetailsCards.add(cachedCard);
                            }
                        }
                        break;

                    case LINE_GRAPH_VERTICAL_OSCILLATION:
                        if (hasAverageValue(session, CruxDataType.MA_VERT_OCS_CM)) {
                            metric = ChartMetric.VERTICAL_OSCILLATION;

                            if (lineGraph.hasMetric(metric)) {
                                if (cachedCard == null) {
                                    cachedCard = new WorkoutDetailsCardLineGraph(host, metric, cardType, zoom);
                                }

                                Log.d(TAG, "populateCards vertical oscillation card added");
                                allWorkoutDetailsCards.add(cachedCard);
                            }
                        }
                        break;

                    case LINE_GRAPH_RUNNING_SMOOTHNESS:
                        metric = ChartMetric.RUNNING_SMOOTHNESS;

                        if (lineGraph.hasMetric(metric)) {
                            if (cachedCard == null) {
                                cachedCard = new WorkoutDetailsCardLineGraph(host, metric, cardType, zoom);
                            }

                            Log.d(TAG, "populateCards running smoothness card added");
                            allWorkoutDetailsCards.add(cachedCard);
                        }
                        break;
                    case LINE_GRAPH_LEV_TRAVEL_ASSIST_MODE:
                        // Both the check and the card use LEV_TRAVEL_ASSIST_LEVEL, not a metric
                        // named after the card type.
                        if(lineGraph.hasMetric(ChartMetric.LEV_TRAVEL_ASSIST_LEVEL)) {
                            if(cachedCard == null) {
                                cachedCard = new WorkoutDetailsCardLineGraph(host, ChartMetric.LEV_TRAVEL_ASSIST_LEVEL, cardType, zoom);
                            }

                            Log.d(TAG, "populateCards travel assist level card added");
                            allWorkoutDetailsCards.add(cachedCard);
                        }
                        break;
                    case METRIC_ZONE_LEV_TRAVEL_ASSIST_MODE:
                        if (hasTravelAssistZones(session)) {
                            ZoneType zoneType = ZoneType.TIZ_TAL;
                            if (cachedCard == null) {
                                cachedCard = new WorkoutDetailsCardMetricZone(host, zoneType);
                            }

                            Log.d(TAG, "populateCards metric zone travel assist added");
                            allWorkoutDetailsCards.add(cachedCard);
                        }
                        break;
                    case SPLITS:
                        // Splits are added only for workout type code 25.
                        if(session.getCruxWorkoutType() == 25) {
                            if(cachedCard == null) {
                                cachedCard = new SplitsCard(host, cardType);
                            }

                            Log.d(TAG, "populateCards splits card added");
                            allWorkoutDetailsCards.add(cachedCard);
                        }
                        break;
                }
            }
        } else {
            // Used when neither preview nor a session is selected. These cards are always created
            // new and never taken from the cache.
            StdPeriod summarySession = workoutSummary.getSummarySession();

            // Map card
            if (hasLocation && hasLocation(summarySession)) {
                allWorkoutDetailsCards.add(new MapCard(host, summarySession.getWorkoutId(), -1));
            }

            // Workout Summary Card
            allWorkoutDetailsCards.add(new WorkoutDetailsSummaryCard(host, HistoryCardType.SUMMARY));

            // Heart rate card
            if (summarySession.getValue(CruxDataType.HEARTRATE) != null) {
                allWorkoutDetailsCards.add(new WorkoutDetailsCardLineGraph(host, ChartMetric.HEARTRATE, HistoryCardType.LINE_GRAPH_HEARTRATE, zoom));
            }
        }
    }

    @NonNull
    public HistoryCardType getCardType() {
        return cardType;
    }

    /**
     * Returns the same value as getId.
     */
    public int getCardTypeId() {
        return getCardType().getCode();
    }

    // Helper functions

    @NonNull
    public List<StdPeriod> getSessions() {
        return host.getSessionList();
    }

    @NonNull
    public List<StdPeriod> getAllSessions() {
        return host.getAllSessions();
    }

    @Nullable
    public StdPeriod getSession() {
        // Returns whatever the host reports as the current session.
        StdPeriod session = host.getSession();
        return session == null ? null : session;
    }

    @Nullable
    public StdPeriod getWorkout() {
        // Summary session of the host's workout, or null before the host has data.
        StdWorkoutDetailsResult workoutDetails = host.getWorkoutSummary();
        if (workoutDetails == null) {
            return null;
        }
        return workoutDetails.getSummarySession();
    }

    @Nullable
    public MapPath getMapFor(int index) {
        return host.getMapAt(index);
    }

    /**
     * Does nothing here; MapCard overrides it to display the snapshot.
     */
    public void updateMapImage(@NonNull String filename, @NonNull Bitmap bitmap) {

    }

    // Host implementations

    @Nullable
    public StdWorkoutDetailsResult getDataSource() {
        return host.getWorkoutSummary();
    }

    @Nullable
    public Context getContext() {
        return host.getContext();
    }

    @Nullable
    public WorkoutDetailsLineGraph getGraphData() {
        return host.getGraphData();
    }

    public int getId() {
        return getCardTypeId();
    }

    @NonNull
    public HistoryCardType getType() {
        return cardType;
    }

    @NonNull
    public CardHost getHost() {
        return host;
    }

    /**
     * Hook for periodic refreshes; does nothing unless a subclass overrides it.
     */
    public void onPeriodicUpdate(@Nullable Float zoom, boolean force) {

    }

    @NonNull
    @Override
    public String toString() {
        return "UIWorkoutDetailsCard [" + cardType + "]";
    }

    /**
     * Called with the item view to fill; force is passed through for the subclass to use.
     */
    public abstract void bindView(@NonNull View view, boolean force);
}
