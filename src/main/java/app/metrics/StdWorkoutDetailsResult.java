/*
 * Bundles the computed results behind a workout details view: the summary period, the sessions,
 * two lap lists (laps and allLaps), line graphs, map paths, per-segment minimum, maximum and
 * average values, zone splits and optional share data. The constructor stores each argument by
 * reference and makes one pass over the sessions to record the positions of up to two sessions of
 * one workout type. The accessors filter laps by each lap's session index, and they look up graphs
 * and lap paths by position. Bad indexes and null entries are logged and give null or an empty
 * graph rather than an exception. Only the share data can be set after construction.
 */
package app.metrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.averaging.ZoneSet;
import app.log.Log2;
import segments.SegmentId;
import app.fit.session.StdPeriod;
import app.fit.session.WorkoutId;
import app.device.DistanceUnit;

import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDataTypeProviderPeriod;
import com.ralrevio.support.map.MapPath;
import com.ralrevio.support.share.StravaActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StdWorkoutDetailsResult {

    private static final String TAG = "StdWorkoutDetailsData";

    @NonNull
    private final StdPeriod summarySession;
    @NonNull
    private final List<StdPeriod> sessions;
    @NonNull
    private final List<StdPeriod> laps;
    @NonNull
    private final List<StdPeriod> allLaps;
    @NonNull
    private final List<WorkoutDetailsLineGraph> lineGraphs;
    @Nullable
    private final WorkoutDetailsLineGraph workoutGraph;
    @Nullable
    private final MapPath workoutMapPath;
    @NonNull
    private final List<MapPath.PathBuilder> lapMapPaths;
    @NonNull
    private final List<WorkoutDataSegment> mapPaths;
    @NonNull
    private final Map<SegmentId, Integer> maxValues;
    @NonNull
    private final Map<SegmentId, Integer> minValues;
    @NonNull
    private final Map<SegmentId, Integer> averageValues;

    @Nullable
    private final ZoneSet.ZoneDef[] primarySplits;
    @Nullable
    private final ZoneSet.ZoneDef[] secondarySplits;

    /**
     * Not final, but nothing in this class reassigns it after the constructor; the same holds for
     * workoutSummary.
     */
    @Nullable
    private Float averageSpeed;
    @Nullable
    private DistanceUnit workoutSummary;

    /**
     * Stays null until setShareData is called, so getShareData can return null on a fresh result.
     */
    @Nullable
    private StravaActivity shareData;

    /**
     * -1 means no matching session was found, or the indexes were cleared because there were too
     * many matches.
     */
    private int firstSessionIndex = -1;
    private int secondSessionIndex = -1;

    StdWorkoutDetailsResult(@NonNull StdPeriod summarySession, @NonNull List<StdPeriod> laps,
                            @NonNull List<StdPeriod> allLaps, @NonNull List<StdPeriod> sessions,
                            @NonNull List<WorkoutDetailsLineGraph> lineGraphs,
                            @Nullable WorkoutDetailsLineGraph workoutGraph,
                            @Nullable MapPath workoutMapPath,
                            @NonNull List<MapPath.PathBuilder> lapMapPaths,
                            @NonNull List<WorkoutDataSegment> mapPaths,
                            @NonNull Map<SegmentId, Integer> maxValues,
                            @NonNull Map<SegmentId, Integer> minValues,
                            @NonNull Map<SegmentId, Integer> averageValues,
                            @Nullable ZoneSet.ZoneDef[] primarySplits,
                            @Nullable ZoneSet.ZoneDef[] secondarySplits,
                            @Nullable Float averageSpeed,
                            @Nullable DistanceUnit workoutSummary) {

        this.summarySession = summarySession;
        this.sessions = sessions;
        this.laps = laps;
        this.allLaps = allLaps;
        this.lineGraphs = lineGraphs;
        this.workoutGraph = workoutGraph;
        this.workoutMapPath = workoutMapPath;
        this.lapMapPaths = lapMapPaths;
        this.mapPaths = mapPaths;
        this.maxValues = maxValues;
        this.minValues = minValues;
        this.averageValues = averageValues;
        this.primarySplits = primarySplits;
        this.secondarySplits = secondarySplits;
        this.averageSpeed = averageSpeed;
        this.workoutSummary = workoutSummary;

        // Remember the first two sessions of workout type 63; more than two clears both indexes
        int count = 0;
        // Null sessions are skipped without counting. Example with types [63, 5, 63]: first
        // becomes 0 and second becomes 2. With only [63], second stays -1. With [63, 63, 63], the
        // third match resets both to -1 and ends the loop, so later sessions are not examined.
        for (int i = 0; i < sessions.size(); i++) {
            StdPeriod session = sessions.get(i);
            if (session != null && session.getCruxWorkoutType() == 63) {
                count++;
                if (count > 2) {
                    firstSessionIndex = -1;
                    secondSessionIndex = -1;
                    break;
                }
                if (firstSessionIndex == -1) {
                    firstSessionIndex = i;
                } else {
                    secondSessionIndex = i;
                }
            }
        }
    }

    /**
     * A plain map lookup, so a segment with no entry gives null rather than zero; the same applies
     * to getMaxValue and getMinValue.
     */
    @Nullable
    public Integer getAverageValue(@NonNull SegmentId id) {
        return averageValues.get(id);
    }

    @Nullable
    public Integer getMaxValue(@NonNull SegmentId id) {
        return maxValues.get(id);
    }

    @Nullable
    public Integer getMinValue(@NonNull SegmentId id) {
        return minValues.get(id);
    }

    @NonNull
    public List<WorkoutDataSegment> getMapPaths() {
        return mapPaths;
    }

    /**
     * Index -1 selects the whole-workout graph, and 0 and above select a per-item graph from
     * lineGraphs. This never returns null: a missing graph or a bad index is logged and replaced
     * by a new empty WorkoutDetailsLineGraph, so callers can't tell it apart from a real but empty
     * graph.
     */
    @NonNull
    public WorkoutDetailsLineGraph getGraphData(int index) {
        if (index == -1) {
            WorkoutDetailsLineGraph wd = workoutGraph;
            if (wd == null) {
                Log2.error(TAG, "getGraphData mGraphDataWorkout is null");
                wd = new WorkoutDetailsLineGraph();
            }
            return wd;
        }
        if (index >= 0 && index < lineGraphs.size()) {
            WorkoutDetailsLineGraph stdWorkoutDetailsDataLineGraph = lineGraphs.get(index);
            if (stdWorkoutDetailsDataLineGraph == null) {
                Log2.error(TAG, "getGraphData stdWorkoutDetailsDataLineGraph is null");
                stdWorkoutDetailsDataLineGraph = new WorkoutDetailsLineGraph();
            }
            return stdWorkoutDetailsDataLineGraph;
        }

        Log2.errorWithValue(TAG, "getGraphData index out of bounds", index);
        return new WorkoutDetailsLineGraph();
    }

    @Nullable
    public ZoneSet.ZoneDef[] getPrimarySplits() {
        return primarySplits;
    }

    /**
     * Here i is the zero-based position of a lap among the laps of this session, taken in the
     * order of the laps list (not allLaps). The matching lap's getLapIndex then selects the
     * builder in lapMapPaths.
     */
    @Nullable
    public MapPath getLapMapPath(int sessionIndex, int i) {
        if (sessionIndex < 0 || sessionIndex >= sessions.size()) {
            Log2.error(TAG, "getLapStdMapPath session index out of bounds");
            return null;
        }

        StdPeriod session = sessions.get(sessionIndex);
        if (session == null) {
            Log2.error(TAG, "getLapStdMapPath session is null");
            return null;
        }

        int count = 0;
        // Example: if the laps have session indexes [0, 1, 0, 1], then sessionIndex 1 with i = 1
        // skips the second lap (count goes to 1) and matches the fourth lap. Laps from other
        // sessions don't advance count.
        for (StdPeriod lap : laps) {
            if (lap.getSessionIndex() == sessionIndex) {
                if (i == count) {
                    int workoutIndex = lap.getLapIndex();
                    if (workoutIndex >= 0 && workoutIndex < lapMapPaths.size()) {
                        MapPath.PathBuilder pathBuilder = lapMapPaths.get(workoutIndex);

                        if (pathBuilder == null) {
                            Log2.error(TAG, "getLapStdMapPath lapMapPath null");
                            return null;
                        }

                        // Builds a new MapPath from the stored builder on each call instead of
                        // caching a result.
                        return pathBuilder.build();
                    } else {
                        Log2.errorWithValue(TAG, "getLapStdMapPath workout index out of bounds", workoutIndex);
                        return null;
                    }
                } else {
                    count++;

                }
            }
        }

        // Reached when the session has fewer than i + 1 laps, including a negative i.
        return null;
    }

    @NonNull
    public List<StdPeriod> getLaps() {
        return laps;
    }

    /**
     * With false, this returns the allLaps list itself rather than a copy. With true, it returns a
     * new list that callers can change without touching this object.
     */
    @NonNull
    public List<StdPeriod> getActiveLaps(boolean activeOnly) {
        if (!activeOnly) {
            return allLaps;
        }

        List<StdPeriod> activeLaps = new ArrayList<>();

        // Keep only laps with a positive active length index
        for (StdPeriod allLap : allLaps) {
            CruxDataTypeProviderPeriod cruxData = allLap;
            // The cast truncates toward zero, so a value of 0.9 becomes 0 and that lap is left
            // out.
            int activeIndex = (int) cruxData.getValue(CruxDataType.LENGTH_ACTIVE_INDEX, CruxAvgType.LAST, 255.0);
            boolean lapActive = activeIndex > 0;
            if (lapActive) {
                activeLaps.add(allLap);
            }

        }

        return activeLaps;
    }

    @Nullable
    public Float getAverageSpeed() {
        return averageSpeed;
    }

    @Nullable
    public DistanceUnit getWorkoutSummary() {
        return workoutSummary;
    }

    @Nullable
    public ZoneSet.ZoneDef[] getSecondarySplits() {
        return secondarySplits;
    }

    @Nullable
    public StdPeriod getSession(int sessionIndex) {
        if (sessionIndex < 0 || sessionIndex >= sessions.size()) {
            Log2.error(TAG, "getSession index out of bounds");
            return null;
        }

        return sessions.get(sessionIndex);
    }

    /**
     * Filters the laps list by session index. getSessionAllLaps below does the same over allLaps.
     * Both return a new list, which can be empty for a valid session, and null only when the index
     * is out of range or the session entry is null.
     */
    @Nullable
    public List<StdPeriod> getSessionLaps(int sessionIndex) {
        if (sessionIndex < 0 || sessionIndex >= sessions.size()) {
            Log2.error(TAG, "getSessionLaps index out of bounds");
            return null;
        }

        StdPeriod session = sessions.get(sessionIndex);
        if (session == null) {
            Log2.error(TAG, "getSessionLaps session is null");
            return null;
        }

        List<StdPeriod> sessionLaps = new ArrayList<>();
        for (StdPeriod lap : laps) {
            if (lap.getSessionIndex() == sessionIndex) {
                sessionLaps.add(lap);
            }
        }

        return sessionLaps;
    }

    @Nullable
    public List<StdPeriod> getSessionAllLaps(int sessionIndex) {
        if (sessionIndex < 0 || sessionIndex >= sessions.size()) {
            Log2.error(TAG, "getSessionLaps index out of bounds");
            return null;
        }

        StdPeriod session = sessions.get(sessionIndex);
        if (session == null) {
            Log2.error(TAG, "getSessionLaps session is null");
            return null;
        }

        List<StdPeriod> sessionLaps = new ArrayList<>();
        for (StdPeriod lap : allLaps) {
            if (lap.getSessionIndex() == sessionIndex) {
                sessionLaps.add(lap);
            }
        }

        return sessionLaps;
    }

    @NonNull
    public List<StdPeriod> getSessions() {
        return sessions;
    }

    @Nullable
    public MapPath getWorkoutMapPath() {
        return workoutMapPath;
    }

    /**
     * Taken from the summary session, not from any entry in sessions.
     */
    @NonNull
    public WorkoutId getWorkoutId() {
        return summarySession.getWorkoutId();
    }

    @Nullable
    public StravaActivity getShareData() {
        return shareData;
    }

    /**
     * -1 when no session matched or when more than two matched.
     */
    public int getFirstSessionIndex() {
        return firstSessionIndex;
    }

    /**
     * Set only when there are exactly two matching sessions; otherwise it is -1.
     */
    public int getSecondSessionIndex() {
        return secondSessionIndex;
    }

    @NonNull
    public StdPeriod getSummarySession() {
        return summarySession;
    }

    public void setShareData(@NonNull StravaActivity shareData) {
        this.shareData = shareData;
    }
}
