/*
 * Samples values for a fixed set of history definitions and builds a location path, both driven by
 * repeated poll calls. The definition set is static and copied into the histories map at
 * construction, and a subclass supplies current values through createValue. Each poll feeds every
 * history that is due and appends a path point when both latitude and longitude are fresh.
 */
package app.fit.session;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.map.MapPath;

import java.util.HashMap;
import java.util.Map;

import app.log.PrefixLogger;

/**
 * Tracks history of values and the location path
 */
public abstract class StdValueTracker {

    @androidx.annotation.NonNull
    private static final PrefixLogger log = new PrefixLogger("StdValueHistoryHelper");

    @androidx.annotation.NonNull
    private static final CruxDefn latDefn = CruxDefn.lastInWorkout(CruxDataType.LAT);

    @androidx.annotation.NonNull
    private static final CruxDefn lonDefn = CruxDefn.lastInWorkout(CruxDataType.LON);

    /**
     * Shared by all trackers. setDefns affects only trackers constructed afterwards, because the
     * constructor copies the keys once.
     */
    @androidx.annotation.NonNull
    private static StdValueHistoryDefn[] defns = {};

    public static void setDefns(@androidx.annotation.NonNull StdValueHistoryDefn... defns) {
        StdValueTracker.defns = defns;
    }

    // --------------------------------------------------------------------------------------------

    @androidx.annotation.NonNull
    private final Map<StdValueHistoryDefn, StdValueHistory> histories = new HashMap<>();

    @androidx.annotation.NonNull
    private final MapPath.PathBuilder mapTracker = new MapPath.PathBuilder();

    // --------------------------------------------------------------------------------------------

    public StdValueTracker() {
        for (StdValueHistoryDefn defn : defns) {
            // Keys are registered with null values and histories are created lazily in poll, so
            // getHistory returns null for a tracked defn until the first poll.
            histories.put(defn, null);
        }
    }

    // --------------------------------------------------------------------------------------------

    /**
     * @return Location or null if unknown
     */
    @androidx.annotation.Nullable
    public LatLng getLocation() {
        return mapTracker.getLastLatLng();
    }

    /**
     * @return MapPath or null
     */
    @androidx.annotation.Nullable
    public MapPath getMap() {
        return mapTracker.build();
    }

    // --------------------------------------------------------------------------------------------

    /**
     * @return history or null if not tracked
     */
    @androidx.annotation.Nullable
    public StdValueHistory getHistory(@androidx.annotation.NonNull StdValueHistoryDefn defn) {
        return histories.get(defn);
    }

    public void poll(long nowMs) {
        // --------------------------------------------------------------------------------------------
        // Update histories
        // --------------------------------------------------------------------------------------------

        for (StdValueHistoryDefn historyDefn : histories.keySet()) {
            // Putting a history for a key already in the HashMap only replaces its value and is
            // not a structural change, so iterating keySet here does not fail.
            StdValueHistory history = histories.get(historyDefn);
            if (history == null) {
                history = new StdValueHistory(historyDefn);
                histories.put(historyDefn, history);
            }

            if (history.isDue(nowMs)) {
                DataResults value = createValue(historyDefn.getDefn());
                log.verbose("onPoll feeding history", value);
                history.add(nowMs, value);
            }
        }

        // --------------------------------------------------------------------------------------------
        // Update location
        // --------------------------------------------------------------------------------------------

        DataResults.TimedValue lat = createValue(latDefn).asFresh(true);
        // asFresh(true) gives null for a status value or for a sample older than its max age, so
        // stale or missing coordinates add no point.
        DataResults.TimedValue lon = createValue(lonDefn).asFresh(true);

        if (lat != null && lon != null) {
            // The point's timestamp is taken from the latitude sample.
            mapTracker.addTimedPoint(lat.getTimeMs(), lat.getValue(), lon.getValue());
        }
    }

    /**
     * Creates the current value for the given defn.
     */
    @androidx.annotation.NonNull
    protected abstract DataResults createValue(@androidx.annotation.NonNull CruxDefn defn);
}
