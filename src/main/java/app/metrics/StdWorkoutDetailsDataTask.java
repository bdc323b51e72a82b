/*
 * Decodes a workout's stored FIT file on a background thread and builds a StdWorkoutDetailsResult
 * from it. The constructor works out how many records to skip between graph points from the
 * workout's duration. onBackground then runs a StdFitWorkoutDecoder whose callbacks fill this
 * task's fields: per-session line graphs, a multi-sport graph, per-lap and whole-route map paths,
 * segment times, and the decoded workout, session, lap and length periods. After decoding, summary
 * values from the stored StdPeriodDao rows are laid over the decoded periods and the result goes
 * to onDataReady. onComplete may attach share data before it hands the result to the abstract
 * onResult. Nothing here clears the fields, so each instance holds the data of a single decode.
 */
package app.metrics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.device.DistanceUnit;
import com.github.mikephil.charting.utils.Utils;

import app.config2.FileManager;
import app.fit.session.DataSnapshot;
import app.fit.session.DataTypeAvgPair;
import app.fit.session.FitFile;
import app.fit.session.StdFitWorkoutDecoder;
import app.fit.session.StdPeriod;
import app.fit.session.StdPeriodDao;
import app.fit.session.StdPeriodGen;
import app.fit.session.WorkoutId;
import app.sensor.processor.PowerMetricsProcessor;
import segments.SegmentId;
import segments.SegmentTarget;
import app.averaging.ZoneSet;
import app.log.Log2;
import app.units.TimePeriod;
import app.util.DisplayUtils;
import app.util.TimedAsyncTask;
import app.device.api.GearProvider;

import com.ralrevio.crux.fit.ICruxFitSegmentLapMesg;
import com.ralrevio.crux.fit.ICruxFitWahooSegmentLeaderboardEntryMesg;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.map.MapPath;
import com.ralrevio.support.share.StravaActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses must implement onResult to receive the finished result, and may override onDataReady
 * to use it while still on the worker thread.
 */
public abstract class StdWorkoutDetailsDataTask extends TimedAsyncTask<Void, Void, StdWorkoutDetailsResult> {

    @NonNull
    private static final String TAG = "StdWorkoutDetailsDataTask";

    /**
     * Only onComplete reads this field, to fetch share data.
     */
    @SuppressLint("StaticFieldLeak")
    @NonNull
    private final Context context;

    /**
     * The stored row for the workout being shown. It supplies the workout id, type and durations,
     * and the summary values that override the decoded workout.
     */
    @NonNull
    private final StdPeriodDao workoutInfo;

    /**
     * The number of records between graph points for the whole workout, set once in the
     * constructor. getSampleInterval never returns less than 1. The multi-sport graph samples at
     * this interval.
     */
    private final long defaultInterval;

    /**
     * One graph per session, indexed by session number. processRecord appends a graph only when a
     * sampled record's session number equals the current size.
     */
    @NonNull
    private final List<WorkoutDetailsLineGraph> graphDataList = new ArrayList<>();

    /**
     * The target number of graph points per session. It must be set before getSampleInterval runs,
     * because that method divides by it.
     */
    private int sampleCount;

    /**
     * The sampling interval for the session currently being graphed. It is replaced whenever a new
     * session graph is started.
     */
    private long nextInterval;

    @NonNull
    private final MapPath.PathBuilder routeMap = new MapPath.PathBuilder();

    /**
     * Segment efforts in the order onSegmentLapMesg accepted them. A segment that appears twice
     * adds two entries.
     */
    @NonNull
    private final List<WorkoutDataSegment> segmentLaps = new ArrayList<>();

    // Track the cycling PRs for any segments the activity passed through
    @NonNull
    private final Map<SegmentId /* uuid */, Integer /* effortTimeSec */> prMap = new HashMap<>();

    // Track the cycling KOMs for any segments the activity passed through
    @NonNull
    private final Map<SegmentId /* uuid */, Integer /* effortTimeSec */> komMap = new HashMap<>();

    // Track the cycling segment times for any segments the activity passed through
    @NonNull
    private final Map<SegmentId /* uuid */, Integer /* effortTimeSec */> segmentTimes = new HashMap<>();

    /**
     * One path builder per lap, indexed by lap number. onSampleReady appends one when a sample's
     * lap number equals the current size.
     */
    @NonNull
    private final List<MapPath.PathBuilder> mapPoints = new ArrayList<>();

    @NonNull
    private final List<StdPeriod> lengths = new ArrayList<>();

    @NonNull
    private final List<StdPeriod> laps = new ArrayList<>();

    /**
     * Decoded sessions, as handed to onWorkoutReady.
     */
    @NonNull
    private final List<StdPeriod> records = new ArrayList<>();

    /**
     * Counts every record passed to processRecord across all sessions and is never reset. It is
     * checked against defaultInterval.
     */
    private int multiSportCounter = 0;

    /**
     * Counts records within the current session against nextInterval. It is reset to 0 when a new
     * session graph is created.
     */
    private int graphCounter = 0;

    /**
     * When true, paused records are graphed as well, and intervals are derived from total elapsed
     * time instead of active time.
     */
    private boolean useElapsedTime = false;

    /**
     * Heart-rate zone ceilings from the decoder. getHrZoneDefs reads the first five.
     */
    @Nullable
    private int[] zoneCeils = null;

    @Nullable
    private int[] powerZoneCeils = null;

    @Nullable
    private Float averagePower;

    @Nullable
    private DistanceUnit summary;

    @Nullable
    private StdPeriodGen workout = null;

    @Nullable
    private WorkoutDetailsLineGraph multiSportData;

    /**
     * An optional preset file. When it is null, onBackground looks the file up in the FIT folder.
     */
    private FitFile stdFitFile;

    /**
     * Presetting the file lets onBackground skip the FitFile lookup.
     */
    public StdWorkoutDetailsDataTask(@NonNull String peer, @NonNull Context context, @NonNull StdPeriodDao workoutInfo, @NonNull FitFile stdFitFile) {
        this(peer, context, workoutInfo);
        this.stdFitFile = stdFitFile;
    }

    private void processRecord(@NonNull DataSnapshot sample) {
        // The post-increment tests the value before counting, so with nextInterval 4 the records
        // counted 0, 4, 8 and so on are plotted.
        if (nextInterval != 0 && graphCounter++ % nextInterval == 0) {
            int sessionNum = sample.getSessionNum();

            // A session graph is created only on a sampled record whose session number is the next
            // unseen one. That session's stored row then sets the new interval.
            if (sessionNum == graphDataList.size()) {
                graphDataList.add(new WorkoutDetailsLineGraph());
                StdPeriodDao session = StdPeriodDao.querySession(workoutInfo.getWorkoutId().getAppToken(),
                        workoutInfo.getWorkoutId().getWorkoutNum(), sessionNum)

                ;
                if (session != null) {
                    nextInterval = getSampleInterval(session);
                } else {
                    // If the session has no stored row, the whole-workout interval is used.
                    nextInterval = defaultInterval;
                }
                graphCounter = 0;
            }

            WorkoutDetailsLineGraph graphData = graphDataList.get(sessionNum);
            if (graphData != null) {
                graphData.addDataPoint(sample, true);
            }
        }

        // The multi-sport graph ignores session boundaries and takes every defaultInterval-th
        // record. It is created lazily and only for multi-sport workout types.
        if (defaultInterval != 0 && multiSportCounter++ % defaultInterval == 0) {
            if (CruxWorkoutType.isMultiSport(workoutInfo.getCruxWorkoutType())) {
                if (multiSportData == null) {
                    multiSportData = new WorkoutDetailsLineGraph();
                }
                multiSportData.addDataPoint(sample, false);
            }
        }
    }

    /**
     * Turns a leaderboard entry into a PR or KOM time keyed by segment. An entry with a missing
     * uuid, an unparsable uuid, a missing time or an unknown target type is logged and dropped. A
     * later entry for the same segment and type replaces the earlier one. Target types other than
     * PR and KOM are only logged.
     */
    private void onSegmentLeaderboardEntry(@NonNull ICruxFitWahooSegmentLeaderboardEntryMesg msg) {
        Log2.info(TAG, "onWahooSegmentLeaderboardEntryMesg", msg);
        String uuidString = msg.getSegmentUuid();
        if (uuidString == null) {
            Log2.error(TAG, "onWahooSegmentLeaderboardEntryMesg no uuid");
            return;
        }

        SegmentId uuid = SegmentId.parse(uuidString);
        if (uuid == null) {
            Log2.error(TAG, "onWahooSegmentLeaderboardEntryMesg invalid uuid", uuidString);
            return;
        }

        Float effortTimeSec = msg.getSegmentTime();
        if (effortTimeSec == null) {
            Log2.error(TAG, "onWahooSegmentLeaderboardEntryMesg no effortTimeSec");
            return;
        }

        int rawType = msg.getSegmentLeaderboardType();
        SegmentTarget type = SegmentTarget.fromCode(rawType);
        if (type == null) {
            Log2.error(TAG, "onWahooSegmentLeaderboardEntryMesg invalid rawType", rawType);
            return;
        }

        // The time is rounded to whole seconds, so 312.5 becomes 313.
        int effortTimeSecI = Math.round(effortTimeSec);

        switch (type) {
            case PR:
                prMap.put(uuid, effortTimeSecI);
                break;
            case KOM:
                komMap.put(uuid, effortTimeSecI);
                break;
        }

        Log2.info(TAG, "onWahooSegmentLeaderboardEntryMesg", type, effortTimeSec);
    }

    /**
     * Adds one point per swim length to the graph of that length's session: its start time, its
     * stroke count scaled by 60, and its average speed. A missing value counts as 0.
     */
    private void processSwimmingData() {

        for (int i = 0; i < lengths.size(); i++) {
            StdPeriod session = lengths.get(i);
            if (session == null) {
                Log2.warn(TAG, "processSwimmingData expected length but found null");
            } else {
                final int sessionNum = session.getSessionIndex();
                final long startMs = session.getStartTimeMs();
                final double speed = session.getValue(CruxDataType.SPEED,
                        CruxAvgType.AVG, 0);
                final double strokes = session.getValue(CruxDataType.SWIM_STROKES,
                        CruxAvgType.ACCUM_OVER_TIME, 0) * 60; // Need strokes per minute

                // The length's session index must already have a graph. This holds only if
                // processRecord sampled a record from that session.
                final WorkoutDetailsLineGraph graphData = graphDataList.get(sessionNum);
                if (graphData == null) {
                    Log2.warn(TAG, "processSwimmingData expected graphData but found null");
                } else {
                    graphData.addSwimmingData(startMs, (float) strokes, (float) speed);
                }
            }
        }
    }

    /**
     * @return list of data points as millisecond,watts. Millisecond == MA period, OR 1 for MMP.
     */
    @Nullable
    private Map<Long, Float> getAvgPowerData() {
        if (workout == null) {
            Log2.info(TAG, "getAvgPowerData workout null");
            return null;
        }

        final Double power = workout.getValue(CruxDataType.POWER, CruxAvgType.MAX);
        if (power == null) {
            Log2.info(TAG, "getAvgPowerData no power data");
            return null;
        }

        // The LinkedHashMap keeps insertion order. Key 1 holds maximum power, then comes one key
        // per POWER_PERIODS entry in list order, and the total duration key comes last. A period
        // whose moving-average milliseconds equal the total duration is overwritten by the WORK
        // value.
        final Map<Long, Float> avgPowerData = new LinkedHashMap<>();
        avgPowerData.put(1L, power.floatValue());

        for (CruxDataType dataType : PowerMetricsProcessor.POWER_PERIODS) {
            final Double periodPower = workout.getValue(dataType, CruxAvgType.MAX);
            // Stops at the first period with no value or -1, so every later period in
            // POWER_PERIODS is left out too.
            if ((periodPower == null) || (periodPower == -1.0)) {
                break;
            }
            avgPowerData.put((long) dataType.getMaPeriodMs(), periodPower.floatValue());
        }

        long totalDurationMs = workout.getDurationTotalMs();
        // Total accumulated work is stored under the workout's full duration in milliseconds, with
        // 0 used when WORK is absent.
        final double work = workout.getValue(CruxDataType.WORK, CruxAvgType.ACCUM_OVER_TIME, 0);
        avgPowerData.put(totalDurationMs, ((float) work));

        return avgPowerData;
    }

    // Get the number of records between graph samples, at least 1
    private long getSampleInterval(@NonNull StdPeriodDao info) {

        // Duration in seconds
        long duration;

        // Durations are turned into whole seconds before dividing, using elapsed or active time to
        // match the records that processRecord receives.
        if (useElapsedTime) {
            duration = info.getDurationTotalMs() / 1000;
        } else {
            duration = info.getDurationActive() / 1000;
        }

        long interval;

        // A sample count of zero means every record is graphed.
        if (sampleCount == 0) {
            interval = 1;
        } else {
            // For example, 3600 s of active time with a sample count of 360 gives an interval of
            // 10.
            interval = duration / sampleCount;
        }

        // Short workouts, where duration is less than sampleCount, divide to 0 and are raised to
        // 1.
        return Math.max(1, interval);
    }

    @Nullable
    private ZoneSet.ZoneDef[] getHrZoneDefs() {
        // Builds five contiguous zones, the first starting at 0. At least five ceilings are
        // required and any beyond five are ignored. For example, [120,140,160,175,190] gives
        // 0–120, 120–140, 140–160, 160–175 and 175–190.
        if (zoneCeils == null) {
            return null;
        }

        final ZoneSet.ZoneDef[] zoneDefs = new ZoneSet.ZoneDef[5];

        zoneDefs[0] = new ZoneSet.ZoneDef(0, zoneCeils[0]);
        zoneDefs[1] = new ZoneSet.ZoneDef(zoneCeils[0], zoneCeils[1]);
        zoneDefs[2] = new ZoneSet.ZoneDef(zoneCeils[1], zoneCeils[2]);
        zoneDefs[3] = new ZoneSet.ZoneDef(zoneCeils[2], zoneCeils[3]);
        zoneDefs[4] = new ZoneSet.ZoneDef(zoneCeils[3], zoneCeils[4]);

        return zoneDefs;
    }

    @Nullable
    private ZoneSet.ZoneDef[] getPwrZoneDefs() {
        // Null or empty ceilings are logged as errors and give no zones.
        if (powerZoneCeils == null) {
            Log2.error(TAG, "getPwrZoneDefs, power zone ceils null");
            return null;
        } else if (powerZoneCeils.length == 0) {
            Log2.error(TAG, "getPwrZoneDefs, power zone ceils length zero");
            return null;
        }

        // Builds one zone per ceiling, each starting where the previous one ended. For example,
        // [150,200,250] gives 0–150, 150–200 and 200–250.
        final int numOfZones = powerZoneCeils.length;
        final ZoneSet.ZoneDef[] zoneDefs = new ZoneSet.ZoneDef[numOfZones];
        zoneDefs[0] = new ZoneSet.ZoneDef(0, powerZoneCeils[0]);

        for (int i = 1; i < numOfZones; i++) {
            zoneDefs[i] = new ZoneSet.ZoneDef(powerZoneCeils[i - 1], powerZoneCeils[i]);
        }

        return zoneDefs;
    }

    public @NonNull
    StdWorkoutDetailsDataTask startAsync(@NonNull Context context) {
        // Initializes the charting library's Utils with the context before the task starts, and
        // returns this so calls can be chained.
        Utils.init(context);

        super.start();
        return this;
    }

    /**
     * Called from onBackground with the finished result on the worker thread. It is not called
     * when onBackground returns null. The default does nothing.
     */
    @WorkerThread
    protected void onDataReady(@NonNull StdWorkoutDetailsResult result) {
    }

    @Nullable
    @Override
    protected final StdWorkoutDetailsResult onBackground(@NonNull Void[] params) {
        final long ms = TimePeriod.upTimeMs();

        // With no FIT folder there is nothing to decode, so the result is null.
        final File fitFolder = FileManager.getInstance().getFitDir();
        if (fitFolder == null) {
            Log2.error(TAG, "onBackground getFitFolder returned null");
            return null;
        }

        // A file given to the constructor takes priority over the first file that
        // FitFile.queryFirstFor matches.
        final FitFile stdFitFile;
        if (this.stdFitFile == null) {
            stdFitFile = FitFile.queryFirstFor(fitFolder, workoutInfo);
        } else {
            stdFitFile = this.stdFitFile;
        }

        if (stdFitFile == null) {
            Log2.error(TAG, "onBackground no stdFitFile");
            return null;
        }

        // Before decoding, nextInterval is set from session 0's stored row. If that row is
        // missing, the constructor's whole-workout interval stays.
        final StdPeriodDao session = StdPeriodDao.querySession(workoutInfo.getWorkoutId().getAppToken(), workoutInfo.getWorkoutId().getWorkoutNum(), 0
        );
        if (session != null) {
            nextInterval = getSampleInterval(session);
        }

        final File fitFile = stdFitFile.getFile();
        // The anonymous decoder's callbacks write directly into this task's fields.
        final StdFitWorkoutDecoder decoder = new StdFitWorkoutDecoder(fitFile) {

            @Override
            protected void onSegmentLeaderboardEntry(@NonNull ICruxFitWahooSegmentLeaderboardEntryMesg mesg) {
                StdWorkoutDetailsDataTask.this.onSegmentLeaderboardEntry(mesg);
            }

            @Override
            protected void onWorkoutReady(@Nullable StdPeriod workoutInfo,
                                          @NonNull List<StdPeriod> sessions,
                                          @NonNull List<StdPeriod> laps,
                                          @NonNull List<StdPeriod> lengths,
                                          @NonNull String notes,
                                          @Nullable int[] hrZoneCeilsBpm,
                                          @Nullable int[] powerZoneCeilsW,
                                          @Nullable int[] cadenceZoneCeilsRpm,
                                          int firstActiveSessionNum,
                                          int lastActiveSessionNum,
                                          @Nullable Float averagePower,
                                          @Nullable DistanceUnit summary) {
                super.onWorkoutReady(workoutInfo,
                        sessions,
                        laps,
                        lengths,
                        notes,
                        hrZoneCeilsBpm,
                        powerZoneCeilsW,
                        cadenceZoneCeilsRpm,
                        firstActiveSessionNum,
                        lastActiveSessionNum, averagePower, summary);
                // workout must be set before the graph loop below, because getAvgPowerData reads
                // it. The decoded period is cast to StdPeriodGen, which override also needs.
                StdWorkoutDetailsDataTask.this.workout = (StdPeriodGen) workoutInfo;
                StdWorkoutDetailsDataTask.this.records.addAll(sessions);
                StdWorkoutDetailsDataTask.this.laps.addAll(laps);
                StdWorkoutDetailsDataTask.this.lengths.addAll(lengths);
                Log2.verbose(TAG, "Total number of lengths: " + lengths.size());

                // Each session graph created during decoding is finished with the same power
                // summary and active-session range.
                for (WorkoutDetailsLineGraph graphData : graphDataList) {
                    graphData.onDecodeComplete(getAvgPowerData(), firstActiveSessionNum, lastActiveSessionNum);
                }
                StdWorkoutDetailsDataTask.this.zoneCeils = hrZoneCeilsBpm;
                StdWorkoutDetailsDataTask.this.powerZoneCeils = powerZoneCeilsW;
                StdWorkoutDetailsDataTask.this.averagePower = averagePower;
                StdWorkoutDetailsDataTask.this.summary = summary;
                // Swim lengths are added only after the graphs have been finished.
                if (!StdWorkoutDetailsDataTask.this.lengths.isEmpty()) {
                    processSwimmingData();
                }
            }

            // Adds the gear change to the graph data of the last session
            @Override
            protected void onGearChanged(long gearMs, @NonNull GearProvider.GearStatus status) {
                Log2.verbose(TAG, "onGearStatus", gearMs, status);
                // A gear change goes to the most recently created session graph.
                WorkoutDetailsLineGraph graphData = graphDataList.get(graphDataList.size() - 1);
                if (graphData != null) {
                    graphData.addGearChange(gearMs, status);
                }
            }

            @Override
            protected void onSampleReady(int sampleNum, @NonNull DataSnapshot snapshot) {
                // Map paths include paused samples. A sample is added only when it has both
                // latitude and longitude, and then it goes into both its lap path and the whole
                // route.
                final int lapNum = snapshot.getLapNum();

                if (lapNum == mapPoints.size()) {
                    mapPoints.add(new MapPath.PathBuilder());
                }
                Double latitude = snapshot.getValue(CruxDataType.LAT);
                Double longitude = snapshot.getValue(CruxDataType.LON);
                if (latitude != null && longitude != null) {
                    MapPath.PathBuilder pb = mapPoints.get(lapNum);
                    if (pb != null) {
                        pb.addPoint(latitude, longitude);
                    }
                    routeMap.addPoint(latitude, longitude);
                }
                // With active time in use, paused samples stay on the map but are left out of the
                // graphs.
                if (useElapsedTime) {
                    processRecord(snapshot);
                } else if (snapshot.isActive()) {
                    processRecord(snapshot);
                }
            }

            @Override
            protected void onSegmentLap(@NonNull ICruxFitSegmentLapMesg mesg) {
                onSegmentLapMesg(mesg);
            }
        };
        // Makes the decoded periods carry the stored workout's id.
        decoder.setStdWorkoutIdOverride(workoutInfo.getWorkoutId());
        decoder.decode();

        // The checks from here on rely on the decoder having delivered onWorkoutReady with a
        // workout.
        if (workout == null) {
            Log2.error(TAG, "onBackground no workout");
            return null;
        }

        // The stored rows hold the summary values that the import or the recording computed;
        // they override the decoded workout, sessions and laps
        override(workoutInfo, workout);
        WorkoutId id = workoutInfo.getWorkoutId();
        // Each decoded session is matched to its stored row by session index. A session without a
        // row keeps its decoded values.
        for (StdPeriod sessionPeriod : records) {
            override(StdPeriodDao.querySession(id.getAppToken(), id.getWorkoutNum(), sessionPeriod.getSessionIndex()), sessionPeriod);
        }
        // Stored lap rows are matched to decoded laps by lap index, and a row overrides every
        // decoded lap that shares its index.
        for (StdPeriodDao lapRow : StdPeriodDao.queryLaps(id.getAppToken(), id.getWorkoutNum())) {
            for (StdPeriod lap : laps) {
                if (lap.getLapIndex() == lapRow.getLapIndex()) override(lapRow, lap);
            }
        }
        // The route is built from every positioned sample across all laps.
        final MapPath mapPath = routeMap.build();

        Log2.info(TAG, "onBackground took", TimePeriod.msSince(ms), "ms");

        StdWorkoutDetailsResult workoutDetailsResult = new StdWorkoutDetailsResult(
                workout,
                laps,
                lengths,
                records,
                graphDataList,
                multiSportData,
                mapPath,
                mapPoints,
                segmentLaps,
                komMap,
                prMap,
                segmentTimes,
                getHrZoneDefs(),
                getPwrZoneDefs(),
                averagePower,
                summary);

        onDataReady(workoutDetailsResult);

        return workoutDetailsResult;
    }

    /**
     * Copies each non-null stored value, for every data type and average pair in ALL_PAIRS, onto
     * the period as an override. Values the row lacks keep their decoded figures. Nothing happens
     * when the row is null or the period is not a StdPeriodGen.
     */
    private static void override(@Nullable StdPeriodDao row, @NonNull StdPeriod period) {
        if (row == null || !(period instanceof StdPeriodGen)) return;
        for (DataTypeAvgPair pair : DataTypeAvgPair.ALL_PAIRS) {
            Double value = row.getValue(pair.dataType, pair.avgType);
            if (value != null) {
                ((StdPeriodGen) period).putOverride(pair.dataType, pair.avgType, value);
            }
        }
    }

    @Override
    protected final void onComplete(@Nullable StdWorkoutDetailsResult result, boolean cancelled) {
        // Share data is fetched only for results that have map paths. Null results and results
        // without paths go straight to onResult.
        if ((result != null) && (result.getMapPaths().size() > 0)) {
            Log2.info(TAG, ">> StravaActivity fetchAsync in onComplete");
            StravaActivity.fetchFromCloudAsync(context, workoutInfo, null, Long.MAX_VALUE, new StravaActivity.Callback() {
                @Override
                public void onResult(@Nullable StravaActivity stravaActivity) {
                    Log2.info(TAG, "<< StravaActivity onComplete in onComplete", stravaActivity);
                    // If the fetch yields nothing, the result is still delivered, just without
                    // share data.
                    if (stravaActivity != null) {
                        result.setShareData(stravaActivity);
                    }

                    StdWorkoutDetailsDataTask.this.onResult(result);
                }
            });
        } else {
            onResult(result);
        }
    }

    @MainThread
    protected abstract void onResult(@Nullable StdWorkoutDetailsResult result);

    /**
     * sampleCount has to be set before getSampleInterval runs. nextInterval starts at the
     * whole-workout value until session rows refine it.
     */
    public StdWorkoutDetailsDataTask(@NonNull String peer, @NonNull Context context, @NonNull StdPeriodDao workoutInfo) {
        super(peer, TAG);
        this.context = context;
        this.workoutInfo = workoutInfo;
        if (workoutInfo.getCruxWorkoutType() == 25) {
            // One graph sample per active second for this workout type
            sampleCount = (int) (workoutInfo.getDurationActive() / 1000);
        } else {
            // One point per three pixels of screen width. For example, 1080 px gives 360 samples,
            // and an hour of active time then gives an interval of 10.
            sampleCount = DisplayUtils.getScreenWidth(context) / 3;
        }
        defaultInterval = getSampleInterval(workoutInfo);
        nextInterval = defaultInterval;
    }

    /**
     * Accepts a segment effort only when it has a parsable uuid, a non-empty name, a timer time
     * and a start time. Otherwise it logs and drops the message.
     */
    private void onSegmentLapMesg(@NonNull ICruxFitSegmentLapMesg msg) {
        Log2.info(TAG, "onSegmentLapMesg", msg);
        String uuidString = msg.getUuid();

        if (uuidString == null) {
            Log2.error(TAG, "onSegmentLapMesg no uuid");
            return;
        }

        SegmentId uuid = SegmentId.parse(uuidString);
        if (uuid == null) {
            Log2.error(TAG, "onSegmentLapMesg invalid uuid", uuidString);
            return;
        }

        String name = msg.getName();
        if (TextUtils.isEmpty(name)) {
            Log2.error(TAG, "onSegmentLapMesg no name", name, uuidString);
            return;
        }

        Float timeSec = msg.getTotalTimerTime();
        if (timeSec == null) {
            Log2.error(TAG, "onSegmentLapMesg no timeSec", name, uuidString);
            return;
        }

        Long startTimeMs = msg.getStartTimeMs();
        if (startTimeMs == null) {
            Log2.error(TAG, "onSegmentLapMesg no startTimeMs", name, uuidString);
            return;
        }

        // The rounded time is both stored in the segment entry and mapped by uuid. If a segment is
        // ridden again, segmentLaps gains another entry while segmentTimes keeps only the latest
        // time.
        int timeSecI = Math.round(timeSec);

        WorkoutDataSegment workoutDataSegment = new WorkoutDataSegment(uuid, name, startTimeMs, timeSecI);
        segmentLaps.add(workoutDataSegment);
        segmentTimes.put(uuid, timeSecI);
    }

}
