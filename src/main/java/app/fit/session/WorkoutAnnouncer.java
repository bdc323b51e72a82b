/*
 * Speaks workout events and periodic summaries through the text-to-speech manager. Session events
 * arrive through a listener that is attached in onStart3 and detached in onStop. Start, stop,
 * pause, resume and lap events each trigger a spoken line. On start, it also registers a fresh
 * averaging summary with the current workout for time-based or distance-based announcements, but
 * only if the matching config getter returns a value. Each delayed event runs
 * checkWorkoutAnnouncements, which compares active time and distance against the next thresholds
 * stored in the shared AnnounceState. When a threshold is crossed, it speaks averages built by the
 * text formatters. Every read or write of AnnounceState happens inside synchronized blocks on that
 * object.
 */
package app.fit.session;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.managers.StdManager;

import com.ralrevio.boltcompanion.R;
import app.audio.TextToSpeechManager;
import app.config2.StdCfgManager;
import app.log.Log2;
import app.log.PrefixLogger;
import app.units.Distance;
import app.units.Power;
import app.units.Rate;
import app.units.Speed;
import app.units.TimePeriod;
import app.util2.SafeList;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WorkoutAnnouncer extends StdManager {

    @NonNull
    private static final String TAG = "StdWorkoutAnnouncer";

    /**
     * These mode values are passed to shouldAnnounce so that a subclass can decide per event
     * whether to speak.
     */
    public static final int MODE_START = 0;
    public static final int MODE_PAUSE = 1;
    public static final int MODE_STOP = 2;
    public static final int MODE_RESUME = 3;

    /**
     * Source-retention marker that documents which ints are valid modes. It has no effect at run
     * time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AnnouncerRetention {
    }

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger(TAG);

    /**
     * Holds the announcers, the next thresholds and the last announcement time. Every access locks
     * this object, because session callbacks and delayed events both touch it.
     */
    @NonNull
    private final AnnounceState state = new AnnounceState();

    @NonNull
    private final StdSessionManager.SessionNotifier sessionListener = new StdSessionManager.SessionNotifier() {
        @Override
        protected void onSessionEvent(@NonNull WorkoutId workoutId, @NonNull StdSessionManager.SessionEvent sessionEvent, @Nullable String filePathName) {
            LOG.verbose("<< StdSessionManager onSessionEvent", workoutId, sessionEvent, filePathName);

            switch (sessionEvent) {
                case START:
                    onStart2();
                    break;
                case STOP:
                    onStop2();
                    break;
                case LAP:
                    onLap();
                    break;
                case PAUSE_AUTO:
                case PAUSE_USER:
                    onPause();
                    break;
                case RESUME_AUTO:
                case RESUME_USER:
                    onResume();
                    break;
                // Other session events are ignored by the announcer.
                default:
                    break;
            }
        }
    };

    public WorkoutAnnouncer(@NonNull Context context) {
        super(context);
    }

    //*********************************************************************************************
    // Tracking
    //*********************************************************************************************

    @Override
    protected void onDelayedEvent(long timeMs) {
        checkWorkoutAnnouncements();
    }

    //*********************************************************************************************
    // Start/Stop
    //*********************************************************************************************

    @androidx.annotation.CallSuper
    @Override
    protected void onStart3() {
        Context context = getAppContext();

        // Attaching here and detaching in onStop keeps the callbacks tied to this manager's
        // started lifetime.
        sessionListener.attach(context);
    }

    @androidx.annotation.CallSuper
    @Override
    protected void onStop() {
        sessionListener.detach();
    }

    //*********************************************************************************************
    // Callbacks
    //*********************************************************************************************

    private void onStart2() {
        // Configs are read at start, so a config change during a workout takes effect only at the
        // next start.
        if (shouldAnnounce(MODE_START)) {
            TextToSpeechManager.getInstance().speak(getLocalizedString(getAppContext(), R.string.announce_workout_started), true);
        }

        // The base getters return null, so interval announcers exist only when a subclass supplies
        // a config.
        if (getDistanceConfig() != null) {
            registerDistanceAnnouncer();
        }

        if (getTimeConfig() != null) {
            registerTimeAnnouncer();
        }
    }

    private void onStop2() {
        if (shouldAnnounce(MODE_STOP)) {
            TextToSpeechManager.getInstance().speak(getLocalizedString(getAppContext(), R.string.announce_workout_complete), true);
        }

        // Nulling both announcers makes checkWorkoutAnnouncements return early. Resetting the
        // thresholds to -1 makes the next workout's first check set fresh thresholds instead of
        // reusing old ones.
        synchronized (state) {
            state.distanceAnnouncer = null;
            state.timeAnnouncer = null;
            state.nextTimeMs = -1;
            state.nextDistM = -1;
        }
    }

    private void onPause() {
        if (shouldAnnounce(MODE_PAUSE)) {
            TextToSpeechManager.getInstance().speak(getLocalizedString(getAppContext(), R.string.announce_workout_paused), true);
        }

        synchronized (state) {
            // One timestamp is shared by both timers, so they pause at the same instant.
            // TimedSummary.elapsedMs then excludes the paused span from their averages.
            long timeMs = TimePeriod.upTimeMs();

            if (state.timeAnnouncer != null) {
                state.timeAnnouncer.activeTimer.pauseAt(timeMs);
            }

            if (state.distanceAnnouncer != null) {
                state.distanceAnnouncer.activeTimer.pauseAt(timeMs);
            }
        }
    }

    private void onResume() {
        if (shouldAnnounce(MODE_RESUME)) {
            TextToSpeechManager.getInstance().speak(getLocalizedString(getAppContext(), R.string.announce_workout_resumed), true);
        }

        synchronized (state) {
            // Mirrors onPause, so that active time resumes counting for both summaries from the
            // same instant.
            long timeMs = TimePeriod.upTimeMs();

            if (state.timeAnnouncer != null) {
                state.timeAnnouncer.activeTimer.resumeAt(timeMs);
            }

            if (state.distanceAnnouncer != null) {
                state.distanceAnnouncer.activeTimer.resumeAt(timeMs);
            }
        }
    }

    private void onLap() {
        // The base class always enables lap announcements. A subclass can override isLapEnabled to
        // turn them off.
        if (isLapEnabled()) {
            announceLap();
        }
    }

    //*********************************************************************************************
    // Announcer Config
    //*********************************************************************************************

    public enum TimeAnnounceConfig {
        /**
         * SINCE variants speak averages for the last interval only, because the summary is
         * replaced after each announcement. WHOLE variants keep one summary for the whole workout.
         */
        ONE_MIN_SINCE, FIVE_MIN_SINCE, TEN_MIN_SINCE,
        ONE_MIN_WHOLE, FIVE_MIN_WHOLE, TEN_MIN_WHOLE;

        /**
         * Returns the interval in minutes. checkWorkoutAnnouncements turns it into milliseconds,
         * for example FIVE_MIN_* gives 5 * 60000 = 300000 ms.
         */
        public int getDurationMin() {
            switch (this) {
                case ONE_MIN_SINCE:
                case ONE_MIN_WHOLE:
                    return 1;
                case FIVE_MIN_WHOLE:
                case FIVE_MIN_SINCE:
                    return 5;
                case TEN_MIN_SINCE:
                case TEN_MIN_WHOLE:
                    return 10;
            }

            Log2.error(TAG, "getDurationMin invalid time cfg");
            return Integer.MAX_VALUE;
        }

        /**
         * All WHOLE variants share one intro string, and each SINCE variant has its own.
         */
        @StringRes
        public int getIntroStringId() {
            switch (this) {
                case ONE_MIN_SINCE:
                    return R.string.announce_ONE_MIN_SINCE;
                case ONE_MIN_WHOLE:
                case FIVE_MIN_WHOLE:
                case TEN_MIN_WHOLE:
                    return R.string.announce_WHOLE;
                case FIVE_MIN_SINCE:
                    return R.string.announce_FIVE_MIN_SINCE;
                case TEN_MIN_SINCE:
                    return R.string.announce_TEN_MIN_SINCE;
            }

            Log2.error(TAG, "getIntroStringId invalid time cfg");
            return 0;
        }

        /**
         * True only for the three SINCE variants. This selects whether checkWorkoutAnnouncements
         * re-registers the time summary after speaking.
         */
        public boolean isSinceLast() {
            switch (this) {
                case ONE_MIN_SINCE:
                case FIVE_MIN_SINCE:
                case TEN_MIN_SINCE:
                    return true;
                case ONE_MIN_WHOLE:
                case FIVE_MIN_WHOLE:
                case TEN_MIN_WHOLE:
                    break;
                default:
                    Log2.error(TAG, "isSinceLast invalid time cfg");
                    break;
            }
            return false;
        }
    }

    public enum DistAnnounceConfig {
        HALF_KM_SINCE, ONE_KM_SINCE, FIVE_KM_SINCE,
        HALF_KM_WHOLE, ONE_KM_WHOLE, FIVE_KM_WHOLE,
        HALF_MILE_SINCE, ONE_MILE_SINCE, FIVE_MILE_SINCE,
        HALF_MILE_WHOLE, ONE_MILE_WHOLE, FIVE_MILE_WHOLE;

        /**
         * Returns the interval in whole meters. Mile values are converted and then truncated by
         * the int cast, so the threshold is at most one meter below the exact conversion.
         */
        public int getDistanceM() {
            switch (this) {
                case HALF_KM_WHOLE:
                case HALF_KM_SINCE:
                    return 500;
                case ONE_KM_WHOLE:
                case ONE_KM_SINCE:
                    return 1000;
                case FIVE_KM_WHOLE:
                case FIVE_KM_SINCE:
                    return 5000;
                case HALF_MILE_WHOLE:
                case HALF_MILE_SINCE:
                    return (int) Distance.milesToMeters(0.5);
                case ONE_MILE_WHOLE:
                case ONE_MILE_SINCE:
                    return (int) Distance.milesToMeters(1);
                case FIVE_MILE_WHOLE:
                case FIVE_MILE_SINCE:
                    return (int) Distance.milesToMeters(5);
            }

            Log2.error(TAG, "getDistanceM invalid dist cfg");
            return Integer.MAX_VALUE;
        }

        @StringRes
        public int getIntroStringId() {
            switch (this) {
                case HALF_KM_SINCE:
                    return R.string.announce_HALF_KM_SINCE;
                case HALF_KM_WHOLE:
                case ONE_KM_WHOLE:
                case FIVE_KM_WHOLE:
                case HALF_MILE_WHOLE:
                case ONE_MILE_WHOLE:
                case FIVE_MILE_WHOLE:
                    return R.string.announce_WHOLE;
                case ONE_KM_SINCE:
                    return R.string.announce_ONE_KM_SINCE;
                case FIVE_KM_SINCE:
                    return R.string.announce_FIVE_KM_SINCE;
                case HALF_MILE_SINCE:
                    return R.string.announce_HALF_MILE_SINCE;
                case ONE_MILE_SINCE:
                    return R.string.announce_ONE_MILE_SINCE;
                case FIVE_MILE_SINCE:
                    return R.string.announce_FIVE_MILE_SINCE;
            }

            Log2.error(TAG, "getIntroStringId invalid dist cfg");
            return 0;
        }

        /**
         * True only for the six SINCE variants. This controls whether the distance summary is
         * replaced after each distance announcement.
         */
        public boolean isSinceLast() {
            switch (this) {
                case HALF_KM_SINCE:
                case ONE_KM_SINCE:
                case FIVE_KM_SINCE:
                case HALF_MILE_SINCE:
                case ONE_MILE_SINCE:
                case FIVE_MILE_SINCE:
                    return true;
                case HALF_KM_WHOLE:
                case ONE_KM_WHOLE:
                case FIVE_KM_WHOLE:
                case HALF_MILE_WHOLE:
                case ONE_MILE_WHOLE:
                case FIVE_MILE_WHOLE:
                    break;
                default:
                    Log2.error(TAG, "isSinceLast invalid dist cfg");
                    break;
            }

            return false;
        }
    }

    //*********************************************************************************************
    // Distance Announcer
    //*********************************************************************************************

    private void registerDistanceAnnouncer() {
        StdSessionWorkout workout = StdSessionManager.getInstance().getWorkout();

        // Without a live workout, nothing is registered, and the distance checks stay inactive
        // until a later registration succeeds.
        if (workout == null) {
            LOG.error("registerDistAvgMinMaxSet no workout");
            return;
        }

        synchronized (state) {
            // The old summary is removed before the new one is added, so the workout never holds
            // two distance summaries from this class.
            if (state.distanceAnnouncer != null) {
                workout.removeCustomAvgMinMaxSet(state.distanceAnnouncer);
            }

            // A new TimedSummary starts with empty averages and a new active timer. This is how
            // SINCE configs limit their averages to the interval since the previous announcement.
            state.distanceAnnouncer = new TimedSummary(workout.getConfig(), "distAvgMinMaxSet");
            workout.addCustomAvgMinMaxSet(state.distanceAnnouncer);
        }
    }

    //*********************************************************************************************
    // Time Announcer
    //*********************************************************************************************

    private void registerTimeAnnouncer() {
        StdSessionWorkout workout = StdSessionManager.getInstance().getWorkout();

        if (workout == null) {
            LOG.error("registerTimeAvgMinMaxSet no workout");
            return;
        }

        synchronized (state) {
            // Same replace-then-add step as the distance announcer, so that one time summary at
            // most is attached to the workout.
            if (state.timeAnnouncer != null) {
                workout.removeCustomAvgMinMaxSet(state.timeAnnouncer);
            }

            state.timeAnnouncer = new TimedSummary(workout.getConfig(), "timeAvgMinMaxSet");
            workout.addCustomAvgMinMaxSet(state.timeAnnouncer);
        }
    }

    //*********************************************************************************************
    // Text-To-Speech
    //*********************************************************************************************

    @NonNull
    protected static String speedText(@NonNull Speed speedValue) {
        StdCfgManager cfgManager = StdCfgManager.getInstance();
        // Speed is formatted in whole units of the configured system, for example "Speed, 25
        // kilometers per hour".
        return "Speed, " + (cfgManager.isMetricSpeedDistance() ? speedValue.format("[KPH0] kilometers per hour") : speedValue.format("[MPH0] miles per hour"));
    }

    @NonNull
    private static String paceOrSpeedTextFromMps(double speedMps) {
        return paceOrSpeedText(Speed.fromMetersPerSecond(speedMps));
    }

    @NonNull
    protected static String paceOrSpeedText(@NonNull Speed speedValue) {
        StdCfgManager cfgManager = StdCfgManager.getInstance();
        // The workout type is read from config on each call, so run workouts speak pace and all
        // others speak speed.
        int workoutType = cfgManager.getWorkoutType(null, null);

        return CruxWorkoutType.isRun(workoutType) ? paceText(speedValue) : speedText(speedValue);
    }

    @NonNull
    protected static String paceText(@NonNull Speed speedValue) {
        String strPace = "";
        StdCfgManager cfgManager = StdCfgManager.getInstance();
        boolean isMetric = cfgManager.isMetricSpeedDistance();

        if (isMetric) {
            // If the pace period comes back null, strPace stays empty and only "Pace, " is spoken.
            TimePeriod pacePeriod = speedValue.paceDurationPerKilometer();
            if (pacePeriod != null)
                strPace = pacePeriod.format("[M] minutes [s] seconds per kilometer");
        } else {
            TimePeriod pacePeriod = speedValue.paceDurationPerMile();
            if (pacePeriod != null)
                strPace = pacePeriod.format("[M] minutes [s] seconds per mile");
        }

        // The replacements drop zero parts and make single units singular. For example, "Pace, 5
        // minutes 0 seconds per kilometer" loses " 0 seconds", and "Pace, 1 minutes 30 seconds per
        // mile" becomes "Pace, 1 minute 30 seconds per mile". The patterns start with a space, so
        // "11 minutes" and "10 seconds" are left as they are.
        return ("Pace, " + strPace)
                .replace(" 0 minutes", " ")
                .replace(" 0 seconds", " ")
                .replace(" 1 minutes", " 1 minute")
                .replace(" 1 seconds", " 1 second");
    }

    @NonNull
    private static String cadenceText(double cadenceRps) {
        return cadenceFormat(Rate.of(cadenceRps));
    }

    @NonNull
    private static String heartrateText(double heartrateBps) {
        return heartrateFormat(Rate.of(heartrateBps));
    }

    @NonNull
    private static String powerText(double powerWatts) {
        return powerFormat(Power.fromWatts(powerWatts));
    }

    @NonNull
    protected static String timeText(long timeMsL) {
        return timeFormat(TimePeriod.fromMillis(timeMsL));
    }

    @NonNull
    private static String distanceText(double distanceM) {
        return distanceFormat(Distance.fromMeters(distanceM));
    }

    @NonNull
    protected static String getCadenceText(@NonNull DataResults cadence) {
        return cadenceText(cadence.getValue());
    }

    @NonNull
    protected static String getHeartrateText(@NonNull DataResults heartrate) {
        return heartrateText(heartrate.getValue());
    }

    @NonNull
    protected static String getPowerText(@NonNull DataResults power) {
        return powerText(power.getValue());
    }

    @NonNull
    protected static String getTimeText(@NonNull DataResults timeMsValue) {
        // The duration value is narrowed to a long before formatting, so any fractional
        // milliseconds are dropped.
        return timeText(timeMsValue.getValue().longValue());
    }

    @NonNull
    protected static String getDistanceText(@NonNull DataResults distanceValue) {
        return distanceText(distanceValue.getValue());
    }

    @SuppressLint("DefaultLocale")
    @NonNull
    protected static String cadenceFormat(@NonNull Rate cadence) {
        StdCfgManager cfgManager = StdCfgManager.getInstance();
        int workoutType = cfgManager.getWorkoutType(null, null);

        // perMinute is cast to int, which truncates, so a rate of 89.9 per minute is spoken as 89.
        return CruxWorkoutType.isRun(workoutType) ?
                String.format("Running cadence, %d steps per minute", (int) cadence.perMinute()) :
                String.format("Cadence, %d crank revs per minute", (int) cadence.perMinute());
    }

    @SuppressLint("DefaultLocale")
    @NonNull
    protected static String heartrateFormat(@NonNull Rate heartrate) {
        return String.format("Heartrate, %d BPM", (int) heartrate.perMinute());
    }

    @SuppressLint("DefaultLocale")
    @NonNull
    protected static String powerFormat(@NonNull Power power) {
        return String.format("Power, %d watts", (int) power.getValue());
    }

    @NonNull
    protected static String timeFormat(@NonNull TimePeriod duration) {
        // formatBestFit chooses one of the three patterns. The replacements below then clean up
        // whichever pattern was used.
        String strDuration = "Time, " + duration.formatBestFit(null, null,
                "[H] hours [m] minutes [s] seconds",
                "[m] minutes [s] seconds",
                "[s] seconds");

        // replaceAll takes regex patterns, but these contain no special characters, so they act as
        // literal replacements. Order matters: "Time, 1 minutes 0 seconds" first loses " 0
        // seconds", then becomes "Time, 1 minute ", and trim removes the trailing space to give
        // "Time, 1 minute".
        strDuration = strDuration
                .replaceAll(" 0 seconds", " ")
                .replaceAll(" 0 minutes", " ")
                .replaceAll(" 1 hours", " 1 hour")
                .replaceAll(" 1 minutes", " 1 minute")
                .replaceAll(" 1 seconds", " 1 second")
                .trim();

        return strDuration;
    }

    @NonNull
    protected static String distanceFormat(@NonNull Distance distance) {
        StdCfgManager cfgManager = StdCfgManager.getInstance();
        boolean isMetric = cfgManager.isMetricSpeedDistance();

        // In metric, formatAdaptiveMetric picks between kilometers and meters. In imperial, miles
        // are always used.
        String str = isMetric ? distance.formatAdaptiveMetric("[KM1-] kilometers", "[M0] meters") : distance.formatWith("[MI1-] miles");
        str = "Distance, " + str;

        // Only an exact " 1 kilometers" or " 1 miles" is made singular. Other values such as " 1.5
        // kilometers" keep the plural.
        str = str.replace(" 1 kilometers", " 1 kilometer");
        str = str.replace(" 1 miles", " 1 mile");

        return str;
    }

    @NonNull
    public static String getLocalizedString(@NonNull Context context, @StringRes int res) {
        Resources resources = context.getResources();

        // Use English
        Configuration conf = new Configuration(resources.getConfiguration());
        conf.setLocale(Locale.US);
        Context localizedContext = context.createConfigurationContext(conf);

        // If no derived context is returned, the string is read in the device's own locale
        // instead.
        if (localizedContext != null) {
            return localizedContext.getString(res);
        }
        return context.getString(res);
    }

    //*********************************************************************************************
    // Announce Implementation
    //*********************************************************************************************

    private void announceAverages(@NonNull DataAvgMinMaxSet dataAvgMinMaxSet, boolean durationFirst, @Nullable Double durationMs, @Nullable Double distanceM, @Nullable String intro,
                                  @NonNull String stringId) {
        // The rate limit is checked and stamped under the lock. A call within 30 s of the previous
        // one returns without speaking. Callers still advance their thresholds, so that interval
        // is not spoken later.
        synchronized (state) {
            long now = TimePeriod.upTimeMs();
            if ((now - state.lastAnnounceMs) < (30 * 1000)) {
                LOG.warn("announceAvgMinMax too soon since last announcement");
                return;
            }

            state.lastAnnounceMs = now;
        }

        // Each ACCUM_OVER_TIME value is a total divided by elapsed time. Distance over time is
        // therefore read as speed in m/s, heart beats as beats per second, revolutions as
        // revolutions per second, and work as watts.
        Double speedMpsD = dataAvgMinMaxSet.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME);
        Double heartrateBpsD = dataAvgMinMaxSet.getValue(CruxDataType.HEART_BEATS, CruxAvgType.ACCUM_OVER_TIME);
        Double cadenceRpsD = dataAvgMinMaxSet.getValue(CruxDataType.REVS, CruxAvgType.ACCUM_OVER_TIME);
        Double powerWattsD = dataAvgMinMaxSet.getValue(CruxDataType.WORK, CruxAvgType.ACCUM_OVER_TIME);

        LOG.verbose("announceAvgMinMax durationMs", durationMs);
        LOG.verbose("announceAvgMinMax distanceM", distanceM);
        LOG.verbose("announceAvgMinMax speedMps", speedMpsD);
        LOG.verbose("announceAvgMinMax heartrateBps", heartrateBpsD);
        LOG.verbose("announceAvgMinMax cadenceRps", cadenceRpsD);
        LOG.verbose("announceAvgMinMax powerWatts", powerWattsD);

        List<String> valueTexts = new ArrayList<>();

        // The intro is spoken first. Laps pass "Lap N complete", while interval announcements pass
        // null.
        if (intro != null) {
            valueTexts.add(intro);
        }

        // Time-based announcements lead with duration, and distance-based ones lead with distance.
        // The caller's trigger metric is therefore spoken first.
        if (durationFirst) {
            if (durationMs != null) {
                valueTexts.add(timeText(durationMs.longValue()));
            }

            if (distanceM != null) {
                valueTexts.add(distanceText(distanceM));
            }
        } else {
            if (distanceM != null) {
                valueTexts.add(distanceText(distanceM));
            }

            if (durationMs != null) {
                valueTexts.add(timeText(durationMs.longValue()));
            }
        }

        // The heading string, such as "you averaged" or an interval intro, is added only when at
        // least one average exists, so it never precedes an empty list.
        if (speedMpsD != null || heartrateBpsD != null || cadenceRpsD != null || powerWattsD != null) {
            valueTexts.add(stringId);

            if (speedMpsD != null) {
                valueTexts.add(paceOrSpeedTextFromMps(speedMpsD));
            }

            if (heartrateBpsD != null) {
                valueTexts.add(heartrateText(heartrateBpsD));
            }

            if (cadenceRpsD != null) {
                valueTexts.add(cadenceText(cadenceRpsD));
            }

            if (powerWattsD != null) {
                valueTexts.add(powerText(powerWattsD));
            }
        }

        StringBuilder text = new StringBuilder();
        for (String valueText : valueTexts) {
            // Each part gets a trailing ", " after it, the last one included.
            text.append(valueText).append(", ");
        }

        TextToSpeechManager.getInstance().speak(text.toString(), false);
    }

    private void announceLap() {
        StdSessionWorkout workout = StdSessionManager.getInstance().getWorkout();

        if (workout == null) {
            LOG.error("announceLap no workout");
            return;
        }

        SafeList<SessionLap> laps = workout.getAllLaps();

        // Last Lap is incomplete
        int lapIndex = laps.size() - 2;

        // With three laps, lapIndex is 1, so the second lap is read, and the intro below says "Lap
        // 2 complete".
        SessionLap lap = laps.get(lapIndex);

        if (lap == null) {
            LOG.error("announceLap no lap");
            return;
        }

        String intro = "Lap " + (lapIndex + 1) + " complete";
        String stringId = getLocalizedString(getAppContext(), R.string.announce_you_averaged);

        // The lap's own cumulative set supplies both the totals and the averages, so every value
        // covers that lap alone.
        DataAvgMinMaxSet dataAvgMinMaxSet = lap.getCumulative();

        // ACCUM gives raw totals: active time in milliseconds and distance in meters for the lap.
        Double durationMs = dataAvgMinMaxSet.getValue(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM);
        Double distanceM = dataAvgMinMaxSet.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM);

        // Lap announcements lead with duration and go through the same 30 s rate limit as interval
        // announcements.
        announceAverages(dataAvgMinMaxSet, true, durationMs, distanceM, intro, stringId);
    }

    private void checkWorkoutAnnouncements() {
        // The whole check holds the lock. The nested synchronized blocks in announceAverages and
        // the register methods re-enter it, because Java monitors are reentrant.
        synchronized (state) {
            // Returns early when no interval announcer is registered, for example before start,
            // after stop, or when no config is set.
            if ((state.timeAnnouncer == null) && (state.distanceAnnouncer == null)) {
                return;
            }

            long now = TimePeriod.upTimeMs();

            StdSessionWorkout workout = StdSessionManager.getInstance().getWorkout();
            Double durationMs = null;
            Double distanceM = null;

            if (workout != null) {
                // Duration here is the workout's active time, so paused periods do not move time
                // announcements forward.
                durationMs = (double) workout.getActiveTimeMs();
                distanceM = workout.create(CruxDefn.WORKOUT_DISTANCE).getValue();
            } else {
                LOG.error("checkAnnounceWorkoutData no live workout");
            }

            /////////////////////////////
            // EverySoMins
            /////////////////////////////

            if (state.timeAnnouncer != null) {
                TimeAnnounceConfig timeCfg = getTimeConfig();

                if (timeCfg != null) {
                    int nextDurationMin = timeCfg.getDurationMin();
                    int nextDurationMs = nextDurationMin * (60 * 1000);

                    // The first check after start only sets the first threshold without speaking.
                    // With FIVE_MIN_*, nextTimeMs becomes 300000.
                    if (state.nextTimeMs == -1) {
                        state.nextTimeMs = nextDurationMs;
                        LOG.verbose("checkAnnounceWorkoutData nextAnnounceTimeMs", state.nextTimeMs);
                    } else {
                        // Strict greater-than: with a 300000 ms threshold, the announcement fires
                        // on the first check where active time exceeds 300000.
                        if (durationMs != null && durationMs > state.nextTimeMs) {
                            // Brings the summary's active timer up to now, so that its time-based
                            // averages include time up to this moment.
                            state.timeAnnouncer.activeTimer.update(now);
                            String stringId = getLocalizedString(getAppContext(), timeCfg.getIntroStringId());
                            // The spoken duration is the threshold itself, not the measured time,
                            // so it reads as an even "5 minutes" rather than the exact elapsed
                            // value.
                            announceAverages(state.timeAnnouncer, true, (double) state.nextTimeMs, distanceM, null, stringId);
                            // For SINCE configs, a fresh summary replaces the one just spoken, so
                            // the next averages start from here. WHOLE configs keep accumulating.
                            if (timeCfg.isSinceLast()) {
                                registerTimeAnnouncer();
                            }
                            // The threshold moves one interval per crossing: 300000, then 600000,
                            // then 900000. If active time has jumped past several intervals, later
                            // checks advance it one step at a time.
                            state.nextTimeMs += nextDurationMs;
                            LOG.verbose("checkAnnounceWorkoutData nextAnnounceTimeMs", state.nextTimeMs);
                        }
                    }
                }
            }

            /////////////////////////////
            // EverySoMeters
            /////////////////////////////

            if (state.distanceAnnouncer != null) {
                DistAnnounceConfig distCfg = getDistanceConfig();

                if (distCfg != null) {
                    int nextDistM = distCfg.getDistanceM();

                    if (state.nextDistM == -1) {
                        state.nextDistM = nextDistM;
                        LOG.verbose("checkAnnounceWorkoutData nextAnnounceDistM", state.nextDistM);
                    } else {
                        // Uses greater-than-or-equal, unlike the time check. With ONE_KM_*, a
                        // distance of exactly 1000 m triggers the announcement.
                        if (distanceM != null && distanceM >= state.nextDistM) {

                            state.distanceAnnouncer.activeTimer.update(now);
                            String stringId = getLocalizedString(getAppContext(), distCfg.getIntroStringId());
                            // The spoken distance is the threshold, for example 1000 m, rather
                            // than the measured distance. If a time announcement already spoke in
                            // this same check, this call falls inside the 30 s window and returns
                            // without speaking.
                            announceAverages(state.distanceAnnouncer, false, durationMs, (double) state.nextDistM, null, stringId);
                            if (distCfg.isSinceLast()) {
                                registerDistanceAnnouncer();
                            }

                            // The distance threshold steps one interval per crossing, so ONE_KM_*
                            // moves from 1000 to 2000.
                            state.nextDistM += nextDistM;
                            LOG.verbose("checkAnnounceWorkoutData nextAnnounceDistM", state.nextDistM);
                        }
                    }
                }
            }
        }
    }

    //*********************************************************************************************
    // Inner Classes
    //*********************************************************************************************

    private static class AnnounceState {
        /**
         * Each announcer is null when no summary of its kind is registered, and
         * checkWorkoutAnnouncements skips that kind.
         */
        @Nullable
        TimedSummary distanceAnnouncer;

        @Nullable
        TimedSummary timeAnnouncer;

        /**
         * -1 means the first threshold has not been set yet. Otherwise it holds the next
         * active-time threshold in milliseconds.
         */
        long nextTimeMs = -1;

        /**
         * Same -1 rule as nextTimeMs, in meters.
         */
        long nextDistM = -1;

        /**
         * Starts at 0, so the first announcement passes the rate limit once upTimeMs is at least
         * 30000.
         */
        long lastAnnounceMs;
    }

    /**
     * An averaging set whose elapsed time comes from its own pausable timer, so rates over time
     * leave out paused spans.
     */
    private static class TimedSummary extends DataAvgMinMaxSet {

        @NonNull
        private final String tag;

        @NonNull
        final ActiveTimeTracker activeTimer;

        public TimedSummary(@NonNull Provider provider, @NonNull String tag) {
            super(provider, tag);
            this.tag = tag;
            this.activeTimer = new ActiveTimeTracker(true);
        }

        @Override
        protected final long elapsedMs() {
            // The active time is measured from when this summary was created, which for SINCE
            // configs is the previous announcement.
            long elapsedMs = activeTimer.getActiveTime();
            LOG.verbose("getActiveDurationMs", tag, elapsedMs);
            return elapsedMs;
        }

    }

    //*********************************************************************************************
    // Overrides
    //*********************************************************************************************

    protected boolean shouldAnnounce(@AnnouncerRetention int mode) {
        // The base version ignores mode and applies one switch to all four event kinds.
        return isAnnouncementEnabled();
    }

    @Nullable
    protected DistAnnounceConfig getDistanceConfig() {
        // Returning null keeps distance announcements off. A subclass enables them by returning a
        // config.
        return null;
    }

    @Nullable
    protected TimeAnnounceConfig getTimeConfig() {
        // Returning null keeps time announcements off, the same as the distance config.
        return null;
    }

    protected boolean isLapEnabled() {
        return true;
    }

    protected boolean isAnnouncementEnabled() {
        return true;
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }
}
