/*
 * Raises laps automatically once the workout's accumulated distance or active duration has gone
 * one configured interval past the last lap boundary. On each time tick while a session is active,
 * onTimeTick reads the auto-lap mode and calls checkDistanceLap or checkDurationLap, unless plan
 * auto-lap is enabled and a plan is selected. The session listener resets the boundaries on START
 * and STOP, and re-bases them on any lap this manager did not raise. The plan listener turns plan
 * auto-lap events into laps. Both listeners are attached in onStart3 and detached in onStop, and
 * lapState is the lock shared by the tick path and the listeners.
 */
package app.fit.session;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.plan.CruxPlanEventType;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.plan.StdPlanManager;

import app.config2.StdCfgManager;
import app.log.PrefixLogger;

/**
 * Invokes a lap if the auto-lap criteria is met
 */
public class AutoLapManager extends StdManager {

    /**
     * Also passed to lapWithTag as the lap tag, which lets the session listener tell the laps this
     * manager raised from all others.
     */
    @NonNull
    private static final String TAG = "StdAutoLapManager";

    @NonNull
    private static final PrefixLogger logger = new PrefixLogger(TAG);

    /**
     * Distance accumulated over the whole workout; lastLapDistanceM and the distance check are
     * both measured against this running total.
     */
    @NonNull
    private static final CruxDefn distanceDefn = CruxDefn.overWorkout(CruxDataType.DISTANCE, CruxAvgType.ACCUM);

    /**
     * Active duration accumulated over the whole workout; lastLapDurationMs and the duration check
     * are measured against this running total.
     */
    @NonNull
    private static final CruxDefn durationDefn = CruxDefn.overWorkout(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM);

    /**
     * Holds the lap boundaries and is also their lock, because the tick path and the session
     * listener both read and write them.
     */
    @NonNull
    private final AutoLapManager.LapState lapState = new AutoLapManager.LapState();

    /**
     * Keeps the lap boundaries in line with the session: it zeroes them when a session starts or
     * stops and re-bases them after laps from other sources.
     */
    @NonNull
    private final StdSessionManager.SessionNotifier sessionListener = new StdSessionManager.SessionNotifier() {

        @Override
        protected void onSessionEvent(@NonNull WorkoutId workoutId, @NonNull StdSessionManager.SessionEvent event, @Nullable String data) {
            switch (event) {
                case START:
                case STOP:
                    logger.debug("<< StdSessionManager onSessionEvent", workoutId, event, "resetting");
                    // Zero boundaries put the first auto lap one full interval after the start of
                    // the workout totals.
                    synchronized (lapState) {
                        lapState.lastLapDistanceM = 0;
                        lapState.lastLapDurationMs = 0;
                    }
                    break;
                case LAP:
                    // Laps raised by this manager already advanced the boundary to the exact
                    // interval mark in the check methods. Re-reading the live total here would
                    // push the boundary past that mark and make later laps drift.
                    if (data != null && data.equals(TAG)) {
                        logger.debug("<< StdSessionManager onSessionEvent ignoring", workoutId, event, data);
                        return;
                    }
                    logger.debug("<< StdSessionManager onSessionEvent", workoutId, event, data);
                    // A lap from another source, such as a manual or plan lap, restarts the
                    // interval. For example, with a 1000 m interval and a manual lap at 1450 m,
                    // the next auto lap comes at 2450 m rather than 2000 m.
                    synchronized (lapState) {
                        Double distanceM = StdApp.resolveDefn(distanceDefn).getValue();
                        if (distanceM != null) {
                            logger.debug("onSessionEvent lastLapDistanceM="+distanceM);
                            lapState.lastLapDistanceM = distanceM;
                        } else {
                            // When the value is missing, the previous boundary is kept unchanged.
                            logger.error("onSessionEvent no lastLapDistanceM");
                        }

                        Double durationMs = StdApp.resolveDefn(durationDefn).getValue();
                        if (durationMs != null) {
                            logger.debug("onSessionEvent lastLapDurationMs="+durationMs);
                            // The fractional part of the milliseconds is truncated.
                            lapState.lastLapDurationMs = durationMs.longValue();
                        } else {
                            logger.error("onSessionEvent no lastLapDurationMs");
                        }

                    }
                    break;
                default:
            }
        }
    };

    /**
     * Forwards plan auto-lap events as laps; it is the only lap source while onTimeTick defers to
     * a selected plan.
     */
    @NonNull
    private final StdPlanManager.PlanBroadcastReceiver planListener = new StdPlanManager.PlanBroadcastReceiver() {

        @Override
        protected void onPlanEvent(@NonNull CruxPlanEventType eventType, int data) {
            // Any other plan event type is ignored.
            if (eventType != CruxPlanEventType.CRUX_PLAN_EVENT_TYPE_AUTO_LAP) {
                return; // we only want to respond to auto-laps
            }

            // The same setting that makes onTimeTick skip its own checks gates this path, so laps
            // come from the plan or from the tick checks, not from both.
            if (!StdCfgManager.getInstance().isPlanAutoLapOnInterval(null, null)) {
                return;
            }

            logger.debug("<< StdPlanManager onEvent", eventType, data);
            // This lap is untagged, so the session listener re-bases both boundaries from it.
            StdSessionManager.getInstance().lap();
        }
    };

    public AutoLapManager(@NonNull Context appContext) {
        super(appContext);
    }
    
    // ===========================================================================================
    // Internal
    // ===========================================================================================

    private void checkDistanceLap(double autoLapDistM) {
        // Intervals shorter than 100 m are refused and no lap is raised.
        if (autoLapDistM < 100.0) {
            logger.error("updateState_Distance invalid autoLapDistM", autoLapDistM);
            return;
        }

        synchronized (lapState) {
            // The target is the last boundary plus one interval; for example, last 2000 m plus a
            // 1000 m interval gives 3000 m.
            double nextM = lapState.lastLapDistanceM + autoLapDistM;

            Double distanceM = StdApp.resolveDefn(distanceDefn).getValue();
            if (distanceM == null) {
                logger.error("updateState_Distance no distanceM");
                return;
            }

            // At most one lap fires per call. If the distance jumps past several marks, the
            // remaining laps fire on later ticks because nextM advances by only one interval each
            // time.
            if (distanceM >= nextM) {
                logger.debug("updateState_Distance AUTO-LAP autoLapDistM="+autoLapDistM, "lastLapDistanceM="+lapState.lastLapDistanceM, "nextM="+nextM, "distanceM="+distanceM);
                StdSessionManager.getInstance().lapWithTag(TAG);
                // The boundary moves to the mark and not to the measured distance, so an overshoot
                // does not carry forward: a lap seen at 3012 m still sets the next target to 4000
                // m.
                lapState.lastLapDistanceM = nextM;
            }

        }
    }
    
    private void checkDurationLap(long autoLapDurationMs) {
        // Intervals shorter than 60000 ms (one minute) are refused.
        if (autoLapDurationMs < 60000L) {
            logger.error("updateState_Duration invalid autoLapDurationMs", autoLapDurationMs);
            return;
        }

        synchronized (lapState) {
            // For example, a last boundary of 300000 ms plus a 300000 ms interval gives a target
            // of 600000 ms.
            long nextDurationMs = lapState.lastLapDurationMs + autoLapDurationMs;

            Double durationMs = StdApp.resolveDefn(durationDefn).getValue();
            if (durationMs == null) {
                logger.error("updateState_Duration no durationMs");
                return;
            }

            // Same single-lap-per-call rule as the distance check; the boundary advances to the
            // exact mark.
            if (durationMs >= nextDurationMs) {
                logger.debug("updateState_Duration AUTO-LAP autoLapDurationMs="+autoLapDurationMs, "lastLapDurationMs="+lapState.lastLapDurationMs, "nextMs="+nextDurationMs, "durationMs="+durationMs);
                StdSessionManager.getInstance().lapWithTag(TAG);
                lapState.lastLapDurationMs = nextDurationMs;
            }

        }
    }
    
    // ===========================================================================================
    // StdManager
    // ===========================================================================================
    
    @Override
    public void onTimeTick(long elapsedMs) {
        super.onTimeTick(elapsedMs);
        // No laps are raised outside an active session.
        if (!StdSessionManager.getInstance().isActive()) {
            return;
        }

        StdCfgManager cfgManager = StdCfgManager.getInstance();

        // With plan auto-lap enabled and a plan selected, lapping is left to the plan listener.
        if (cfgManager.isPlanAutoLapOnInterval(null, null)
                && StdPlanManager.getInstance().getSelectedPlan() != null) {
            return;
        }

        // 1: distance based, 2: time based
        switch (cfgManager.getAutoLapMode(null, null)) {
            case 1:
                // Mode values other than 1 and 2 fall through the switch, so no check runs.
                checkDistanceLap(cfgManager.getAutoLapDistance(null, null).meters());
                break;
            case 2:
                // The configured time is converted to milliseconds to compare against the active
                // duration.
                checkDurationLap(cfgManager.getAutoLapTime(null, null).getMillis());
                break;
        }

    }

    @Override
    @androidx.annotation.CallSuper
    protected void onStart3() {
        // Attached with the application context; each attach here is matched by a detach in
        // onStop.
        Context appContext = getAppContext();
        sessionListener.attach(appContext);
        planListener.attach(appContext);
    }

    @Override
    @androidx.annotation.CallSuper
    protected void onStop() {
        sessionListener.detach();
        planListener.detach();
    }

    // ===========================================================================================
    // STATIC
    // ===========================================================================================

    private static class LapState {
        /**
         * Workout totals at the last lap boundary; 0 means measuring from the start of the workout
         * totals.
         */
        double lastLapDistanceM = 0;
        long lastLapDurationMs = 0;
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }
}
