/*
 * Builds the Google Fit upload data for one workout. The constructor reads the workout's total
 * segment once. From it, it decides which raw data streams (keyed by WorkoutDataType in streams)
 * and which summary aggregates (keyed by ActivitySummaryType in aggregates) to create, only for
 * channels the segment holds. addSample then pushes each DataSnapshot into every stream that
 * exists. getAggregates fills each stored aggregate from the workout, and the location bounding
 * box also reads the location stream chosen during loading. The remaining getters expose the name,
 * description, activity type and time span computed at construction.
 */
package com.ralrevio.support.share;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxWorkoutTypeUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import app.log.PrefixLogger;
import com.ralrevio.boltcompanion.R;
import app.config2.StdDeviceIdManager;
import app.fit.session.DataSnapshot;
import app.fit.session.StdPeriod;
import app.fit.session.Workout;
import app.fit.session.WorkoutId;

//-----------------------------------------------------------------------
// GoogleFitSession
//-----------------------------------------------------------------------

class GoogleFitSession {

    //-----------------------------------------------------------------------
    // Attributes
    //-----------------------------------------------------------------------

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger("GoogleFitSession");

    //
    // Input
    //

    @NonNull
    private Context context;

    /**
     * Source of the start time, segment and id; kept so getAggregates and the getters can read it
     * after construction.
     */
    @NonNull
    private Workout workout;

    //
    // Output
    //

    @NonNull
    private String description = "";

    /**
     * Localized label for the workout type, set once in loadWorkout.
     */
    @NonNull
    private String name = "";

    /**
     * Replaced in loadWorkout by the Google Fit activity type for the workout type, and handed to
     * every stream as it is created.
     */
    @NonNull
    private String activityType = "unknown";

    /**
     * End of the session in epoch milliseconds, derived from the start time plus the segment's
     * total duration.
     */
    private long finishTimeMs;

    //
    // Data sets
    //

    @NonNull
    private final Map<WorkoutDataType, DataPointAccumulator> streams = new EnumMap<>(WorkoutDataType.class);

    /**
     * At most one data set per summary type; a later put for the same type replaces the earlier
     * one, and EnumMap iteration returns entries in enum declaration order.
     */
    @NonNull
    private final Map<ActivitySummaryType, GoogleFitAggregateData> aggregates = new EnumMap<>(ActivitySummaryType.class);

    //-----------------------------------------------------------------------
    // Lifecycle
    //-----------------------------------------------------------------------

    public GoogleFitSession(@NonNull Context context, @NonNull Workout workout) {
        this.context = context;
        this.workout = workout;

        // Must run after both fields are assigned, because loading reads context and workout.
        loadWorkout();
    }

    private void loadWorkout() {
        StdPeriod segment = workout.getWorkoutSegment();
        // Total duration includes the whole segment, e.g. start 1,000,000 ms plus 3,600,000 ms
        // total gives 4,600,000 ms.
        finishTimeMs = workout.getStartTimeMs() + segment.getDurationTotalMs();

        activityType = CruxWorkoutTypeUtils.getGoogleFitActivityType(workout.getWorkoutType());
        name = CruxWorkoutTypeUtils.getString(context, workout.getWorkoutType());

        LOG.verbose("setWorkout mFinishTimeMs=" + finishTimeMs, "mActivityType=" + activityType, "mName=" + name);

        String appName = StdDeviceIdManager.getInstance().getAppNiceName();
        // The resource text and app name are joined directly, so any separating space must come
        // from the resource string.
        description = context.getString(R.string.session_description) + appName;

        for (WorkoutDataType dataType : WorkoutDataType.VALUES) {
            LOG.info("setWorkout dataType is ", dataType.toString());
            ActivitySummaryType aggrDataType = null;

            // The activity-segment stream is always created, whether or not the segment holds any
            // values.
            if (dataType.isActivitySegment()) {
                this.streams.put(dataType, dataType.createStream(context, activityType));

            } else {
                boolean isPrimary = dataType.isPrimaryVariant();
                // DISTANCE is read as an accumulated total and every other type as its last value;
                // the segment lookup below uses this to test whether the channel exists.
                CruxAvgType averageType = dataType.isAccumulated() ? CruxAvgType.ACCUM : CruxAvgType.LAST;

                LOG.verbose("setWorkout dataType is Primary ", isPrimary, "averageType is ", averageType.toString());
                // LOCATION_GPS is the only non-primary type, so it never gets a stream on its own
                // turn and is reached only through LOCATION's fallback below.
                if (isPrimary) {
                    // A stream is created only when the segment holds a value for this type's
                    // channel, e.g. no heart-rate value means no heart-rate stream and no
                    // heart-rate summary.
                    if (segment.getValue(dataType.getCruxType(), averageType) != null) {
                        LOG.info("setWorkout StdSample exists and added");
                        this.streams.put(dataType, dataType.createStream(context, activityType));
                        // The aggregate type is passed to setListener with the stream type;
                        // getAggregates later reads it back with getListener to find the stream
                        // backing the bounding box.
                        aggrDataType = dataType.getAggregateType();
                        if (aggrDataType != null) {
                            LOG.info("setWorkout associated Aggregate dataType exists");
                            aggrDataType.setListener(dataType);
                        }
                    } else if (dataType.getGpsVariant() != dataType) {
                        LOG.info("setWorkout secondart dataType exists");
                        if (segment.getValue(dataType.getGpsVariant().getCruxType(), averageType) != null) {
                            LOG.info("setWorkout StdSample exists and added");
                            // The stream is keyed under LOCATION_GPS, so addSample later hands
                            // LOCATION_GPS rather than LOCATION to this accumulator.
                            this.streams.put(dataType.getGpsVariant(), dataType.createStream(context, activityType));
                            aggrDataType = dataType.getGpsVariant().getAggregateType();
                            if (aggrDataType != null) {
                                LOG.info("setWorkout associated Aggregate dataType exists");
                                aggrDataType.setListener(dataType.getGpsVariant());
                            }
                        }
                    }
                    // Stays null when no stream was created, and CADENCE has no aggregate type, so
                    // an aggregate is added only alongside a stream that has one.
                    if (aggrDataType != null) {
                        LOG.info("setWorkout aggrDataType added");
                        this.aggregates.put(aggrDataType, aggrDataType.createDataSet(context));
                    }
                }
            }
        }

        // A second pass adds non-averaged summaries whose own channel exists; if the type was
        // already added above, the fresh data set replaces it.
        for (ActivitySummaryType activitySummaryType : ActivitySummaryType.ALL_VALUES) {
            if (!activitySummaryType.isAveraged()) {
                CruxAvgType averageType = activitySummaryType.getAvgType();
                // Each summary type supplies its own channel and average type, independent of the
                // stream loop.
                if (segment.getValue(activitySummaryType.getCruxTrackType(), averageType) != null) {
                    LOG.verbose("setWorkout sample added", activitySummaryType);
                    aggregates.put(activitySummaryType, activitySummaryType.createDataSet(context));
                } else {
                    LOG.verbose("setWorkout sample not added", activitySummaryType);
                }
            }
        }
    }

    //-----------------------------------------------------------------------
    // Public API
    //-----------------------------------------------------------------------

    public void addSample(@NonNull DataSnapshot dataSnapshot) {
        LOG.info("addStdSample");
        // Walks every type but only acts on those given a stream in loadWorkout.
        for (WorkoutDataType dataType : WorkoutDataType.VALUES) {
            LOG.info("addStdSample dataType", dataType);
            DataPointAccumulator snapshot = streams.get(dataType);

            if (snapshot != null) {
                // Active snapshots go to every existing stream.
                if (dataSnapshot.isActive()) {
                    snapshot.addDataPoint(dataSnapshot, dataType);
                } else if (dataType.isActivitySegment() | dataType.isAccumulated()) {
                    snapshot.addDataPoint(dataSnapshot, dataType);
                }
            }
        }
    }

    @NonNull
    public List<GoogleFitAggregateData> getAggregates() {
        // Each call runs addPoint again for every stored aggregate before returning them.
        LOG.info("getAggregateDataPoints");
        ActivitySummaryType[] activitySummaryTypes = ActivitySummaryType.ALL_VALUES;

        for (ActivitySummaryType summaryType : activitySummaryTypes) {
            GoogleFitAggregateData data = aggregates.get(summaryType);

            if (data != null) {
                DataPointAccumulator dataStream = null;

                // Only the bounding box gets a stream; every other summary type passes null.
                if (summaryType == ActivitySummaryType.LOCATION_BOUND_BOX) {
                    WorkoutDataType listener = summaryType.getListener();
                    // The key is the stream type recorded through setListener in loadWorkout:
                    // LOCATION or LOCATION_GPS, depending on which location channel the segment
                    // held.
                    dataStream = streams.get(listener);
                }

                data.addPoint(workout, summaryType, dataStream);
            }
        }

        // Returns a copy, so callers cannot change the session's own map.
        return new ArrayList<>(aggregates.values());
    }


    @NonNull
    public String getDescription() {
        return description;
    }

    @NonNull
    public String getActivityType() {
        return activityType;
    }

    @NonNull
    public List<DataPointAccumulator> getStreams() {
        // A copy in WorkoutDataType declaration order, so the activity-segment stream, when
        // present, comes first.
        return new ArrayList<>(streams.values());
    }

    public long getFinishTimeMs() {
        return finishTimeMs;
    }

    @NonNull
    public String getName() {
        return name;
    }

    public long getStartTimeMs() {
        // Read from the workout each time rather than stored.
        return workout.getStartTimeMs();
    }

    @NonNull
    public WorkoutId getWorkoutSummary() {
        // Returns the workout's StdWorkoutId.
        return workout.getStdWorkoutId();
    }
}
