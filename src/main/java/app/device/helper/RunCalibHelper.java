/*
 * Runs a running-calibration state machine over a device control point. A start request writes
 * DEFAULT_CURVE and sets running mode, then pairs each device speed packet with a reference speed
 * from a SpeedProvider (a GpsConnector created here when none is given) and bins the differences
 * by reference speed in whole kph. User calls, speed packets, set-calibration replies, one-second
 * timer ticks and disconnects become Events that dispatch routes, under the sharedState lock, to
 * the handler for READY, SENDING or CALIBRATING. After MIN_SAMPLES samples a new curve is made by
 * shifting the last sent curve's third coefficient by the mean bucket difference and written back,
 * and the device's reply moves SENDING to CALIBRATING until REQUIRED_PASSES computed curves have
 * been accepted. Listener callbacks are queued on handler rather than called inline.
 */
package app.device.helper;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ant.queue.CodedValueAccumulator;
import app.ant.queue.CurveFitter;
import app.ant.queue.DeviceFeatures;
import app.ant.queue.RollingAverage;
import app.ant.txmac.TxMacPacket;
import app.ble.queue.QueueResult;
import app.device.api.AsyncOperation;
import app.device.api.Capability;
import app.device.api.ActivityControl;
import app.device.api.SpeedProvider;
import app.device.api.SportMode;
import app.env.RunnablePoller;
import app.log.PrefixLogger;
import app.mam.MamPacket;
import app.mam.MamRunningInfo;
import app.packet.Packet;
import c.i.c.l.rscm.RscmPacket;
import c.i.c.l.txcp.GetActivityCalibrationPacket;
import c.i.c.l.txcp.ResetActivityCalibrationPacket;
import c.i.c.l.txcp.SetActivityCalibrationPacket;
import c.i.c.l.txcp.SetActivityTypePacket;
import app.units.Speed;
import app.units.TimeInstant;
import sensor.gps.GpsConnector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class RunCalibHelper extends ControlPointCommandHelper implements AsyncOperation {


    /**
     * Curve written to the device at every start and used as the base for the first computed
     * curve.
     */
    @NonNull
    private final static CurveFitter.CurveParams DEFAULT_CURVE = new CurveFitter.CurveParams(310.3, -196.1, 33.3, 0);
    /**
     * Reference speed samples whose timestamp is more than this far from now, in either direction,
     * are rejected.
     */
    private static final long MAX_SPEED_AGE_MS = 3000L;
    /**
     * Only checked while SENDING: a set-calibration reply must arrive within this many ms of
     * entering SENDING, since setState restarts the timer on each entry.
     */
    private static final long TIMEOUT_MS = 10000;
	/**
	 * Reference speeds outside MIN_SPEED_KPH..MAX_SPEED_KPH, bounds included, are skipped; for
	 * example 6.9 kph is dropped and 20.0 kph is kept.
	 */
	private static final int MAX_SPEED_KPH = 20;
	private static final int MIN_SPEED_KPH = 7;
	
	// Parameters of the trimmed average taken over each speed bucket
	private static final int WINDOW_SIZE = 20;
    // Seconds between "Still" log lines
    private static final int STILL_REPORT_INTERVAL = 5;
	/**
	 * Passed as both of the last two arguments of each bucket's trimmedAverage call.
	 */
	private static final int SMOOTHING_COUNT = 5;
    // Samples needed before a new curve is computed and sent
	private static final int MIN_SAMPLES = 50;

    // Computed curves that must be sent before the calibration succeeds
    private static final int REQUIRED_PASSES = 2;

    private final PrefixLogger log = new PrefixLogger("RunCalib_Helper");

	@NonNull
	private final Context context;
    /**
     * Runs only while the state is not READY: setState restarts it on entry to SENDING or
     * CALIBRATING and stops it on READY, and getElapsed measures from that restart.
     */
    @NonNull
    private final RunnablePoller timer = RunnablePoller.create(1000, "RunCalib_Helper", new Runnable() {
        @Override
        public void run() {
            dispatch(Event.timer_tick);
        }
    });

    /**
     * Collects, for one whole-kph reference speed, the differences between device speed and
     * reference speed.
     */
    private static class SpeedBucket {

        final RollingAverage add;
        final int mean;
        final double speedMs;

        SpeedBucket(int mean) {
            this.add = new RollingAverage(50);
            this.mean = mean;
            speedMs = Speed.kphToMps(mean);
        }

        void addSpeed(double speed) {
            add.add(speed);
        }

        /**
         * May return null, which validSamples uses to leave the bucket out of a curve.
         */
        @Nullable
        Double trimmedAverage() {
            return add.trimmedAverage(WINDOW_SIZE,SMOOTHING_COUNT,SMOOTHING_COUNT);
        }
    }

    private enum Event {
        device_disconnected,
        rscm_speed,
        send_calib_failed,
        send_calib_success,
        timer_tick,
        user_start,
        user_stop,
        user_reset,
    }
    private enum State {
        CALIBRATING,
        READY,
        SENDING;
    }

    /**
     * Per-run data, created on user_start and dropped by goToReady, so a non-null session is what
     * marks a calibration as running.
     */
    private static class CalibrationSession {
        /**
         * Keyed by rounded reference kph; cleared by setCurve so each pass starts from empty
         * buckets.
         */
        final Map<Integer, SpeedBucket> buckets = new TreeMap<>();
        final SpeedProvider speedSource;
        final boolean usesDefaultCurve;
        /**
         * Curve computed from the current buckets, rewritten on every accepted speed sample and
         * null while no bucket yields a trimmed average; processMamPacket applies it when
         * non-null.
         */
        CurveFitter.CurveParams sessionCurve;
        /**
         * Last curve written to the device, used by computeCurve as the base to shift, so each
         * pass builds on the previous one's offset.
         */
        @Nullable
        CurveFitter.CurveParams addSample;
        /**
         * Latest device speed, latest reference speed and latest speed derived from MAM/TxMac
         * packets, as read by the getters.
         */
        Speed speed;
        Speed filteredSpeed;
        Speed applyCurve;
        int sampleCount = 0;
        int passes = 0;

        public CalibrationSession(SpeedProvider speedSource,
                                  boolean usesDefaultCurve) {
            this.speedSource = speedSource;
            this.usesDefaultCurve = usesDefaultCurve;
        }

        /**
         * Rounds the reference speed to whole kph to choose a bucket and stores device minus
         * reference; for example reference 9.6 kph goes to bucket 10, and getValue 3.0 against 2.8
         * adds 0.2.
         */
        public void recordSample(Speed mphTock, Speed mphSpeedHist) {
            int avgSpeed = (int) Math.round(mphTock.kilometersPerHour());

            SpeedBucket bucket = this.buckets.get(avgSpeed);
            if (bucket == null) {
                bucket = new SpeedBucket(avgSpeed);
                this.buckets.put(avgSpeed, bucket);
            }

            double addSpeed = mphSpeedHist.getValue() - mphTock.getValue();
            bucket.addSpeed(addSpeed);
            sampleCount++;

            filteredSpeed = mphTock;
            speed = mphSpeedHist;
        }

        /**
         * Called only after a computed curve was written: resets the sample count and buckets and
         * counts the pass.
         */
        public void setCurve(CurveFitter.CurveParams newCurve) {
            sampleCount = 0;
            this.buckets.clear();
            this.addSample = newCurve;
            passes++;
        }

        /**
         * Each completed pass is worth 50, plus up to 50 for the current pass's share of
         * MIN_SAMPLES; for example passes 1 and 25 samples gives p1 = 50 and 50 + 25 = 75.
         */
        public int progress() {
            int p1 = Math.min(100, (sampleCount * 100) / MIN_SAMPLES);
            return passes * 50 + (50 * p1) / 100;
        }
    }

	/**
	 * Copy-on-write, so the posted loops iterate a snapshot and listeners may add or remove
	 * themselves during a callback.
	 */
	private final CopyOnWriteArraySet<OperationListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Lock object for all mutable state; every state read and transition happens while holding it.
     */
    private final SharedState sharedState = new SharedState();

    public RunCalibHelper(@NonNull Context context,
                          @NonNull ControlPointProvider master) {
        super(master, 0xe011);
        this.context = context;
    }

    /**
     * True from a successful user_start until goToReady clears the session.
     */
    @Override
    public boolean isRunning() {
        synchronized (sharedState) {
            return sharedState.session != null;
        }
    }

    @Override
    public void addListener(OperationListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(OperationListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns the latest device speed recorded by the session, or null when no calibration is
     * running.
     */
    @Override
    @Nullable
    public Speed getSample() {
        synchronized (sharedState) {
            if (sharedState.session != null) {
                return sharedState.session.speed;
            }
            return null;
        }
    }

    /**
     * Null both when no session exists and when the current buckets give no curve.
     */
    @Nullable
    public CurveFitter.CurveParams getCalibrationCurve() {
        synchronized (sharedState) {
            if (sharedState.session != null) {
                return sharedState.session.sessionCurve;
            }
            return null;
        }
    }

    /**
     * Returns -1 when no calibration is running, otherwise CalibrationSession.progress.
     */
    @Override
    public int getProgress() {
        synchronized (sharedState) {
            if (sharedState.session != null) {
                return sharedState.session.progress();
            } else {
                return -1;
            }
        }
    }

    /**
     * Set by goToReady to the reason for the last stop and reset to null by a successful start.
     */
    @Nullable
    @Override
    public OperationResult getState() {
        synchronized (sharedState) {
            return sharedState.lastResult;
        }
    }

    /**
     * Returns the speed derived from MAM/TxMac packets with the current curve, or null.
     */
    @Nullable
    @Override
    public Speed getFirstSample() {
        synchronized (sharedState) {
            if (sharedState.session != null) {
                return sharedState.session.applyCurve;
            }
            return null;
        }
    }

    /**
     * Returns the reference speed of the last accepted sample, or null.
     */
    @Nullable
    @Override
    public Speed getLastSample() {
        synchronized (sharedState) {
            if (sharedState.session != null) {
                return sharedState.session.filteredSpeed;
            }
            return null;
        }
    }

    /**
     * Dispatches user_reset, which sends a reset request only from READY and returns BUSY in the
     * other states; the device's answer arrives later as packet type 129.
     */
    @Nullable
    @Override
    public OperationResult finalState() {
        log.info("sendResetCalibration");
        return dispatch(Event.user_reset);
    }

    /**
     * The RunCalibration capability is registered only when DeviceFeatures reports feature 3
     * enabled.
     */
    @Override
    protected void onConnected() {
        super.onConnected();

        if (DeviceFeatures.isFeatureEnabled(3)) {
            registerCapability(Capability.CapabilityType.RunCalibration);
        }
    }

    /**
     * Sends a get-calibration request for running mode and reports only the outcome of the write;
     * the data comes back later through processPacket type 123 and notifyCalibration.
     */
    @Override
    public OperationResult currentState() {
        QueueResult result = sendWriteCommandDefault(GetActivityCalibrationPacket.buildRequest(SportMode.RUNNING,0),
                123);
        log.infoOrError(result.isOk(), "sendGetCalibration executeWriteCommand", result);
        if (result.isOk()) {
            return OperationResult.SUCCESS;
        }
        return OperationResult.CONNECTION_ERROR;
    }

    /**
     * Constructs a new curve from the given data points. Can return null if there are not enough samples to produce one.
     * @param baseCurve The curve whose offset is adjusted
     * @param smoothedSampleBuckets The set of already collected data points representing the speeds for each bucket.
     * @return The new calibration curve
     */
    @Nullable
    private static CurveFitter.CurveParams computeCurve(@NonNull CurveFitter.CurveParams baseCurve,
                                                        @NonNull Collection<SpeedBucket> smoothedSampleBuckets) {// Need to take the average of speeds to find the new zero
        // Buckets whose trimmed average is null are dropped; if none remain, no curve is produced.
        List<SpeedBucket> bucketAverages = validSamples(smoothedSampleBuckets);
        if (!bucketAverages.isEmpty()) {
            double calAvg = 0;
            for (SpeedBucket avg : bucketAverages) {
                // Each bucket counts once regardless of how many samples it holds; for example
                // averages 0.2 and 0.4 give calAvg 0.3.
                calAvg += avg.trimmedAverage();
            }
            calAvg /= bucketAverages.size();
            // Coefficients A and B are kept, C is lowered by the mean offset and the fourth value
            // is set to 0.0.
            return new CurveFitter.CurveParams(baseCurve.getCoefficientA(), baseCurve.getCoefficientB(), baseCurve.getCoefficientC() - calAvg, 0.0);
        }
        return null;
    }

    /**
     * Starts a calibration that uses an internally created GpsConnector as the reference speed.
     */
    @Nullable
    @Override
    public AsyncOperation.OperationResult getLastState() {
        log.info("startAutoCalibration internal GPS speedProvider");
        // The cast makes the varargs array hold one null element, so handleReady can read
        // params[0] and see null.
        return dispatch(Event.user_start, (SpeedProvider) null);
    }

    /**
     * Starts a calibration against the caller's speed provider; the caller keeps ownership, since
     * goToReady only stops a GpsConnector created here.
     */
    @Nullable
    @Override
    public AsyncOperation.OperationResult stateFor(SpeedProvider speedProvider) {
        log.info("startAutoCalibration custom speedProvider");
        return dispatch(Event.user_start, speedProvider);
    }

    /**
     * From READY this is ignored; from SENDING or CALIBRATING it stops with USER_CANCELLED.
     */
    @Override
    public void cancel() {
        log.info("stopAutoCalibration");
        dispatch(Event.user_stop);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    private void logUnexpectedEvent(Event event) {
        log.error("Unexpected event", event, "in state", getCurrentState());
    }

    /**
     * Ends a running calibration with CONNECTION_ERROR; in READY the event is ignored.
     */
    @Override
    protected void onDisconnected() {
        super.onDisconnected();
        dispatch(Event.device_disconnected);
    }

    /**
     * Routes incoming packets by type: 123 and 129 replies go straight to listeners, 102 and 103
     * feed processMamPacket, 95 speeds and 131 set-calibration replies become state-machine
     * events.
     */
    @SuppressLint("SwitchIntDef")
    @Override
	public void processPacket(@NonNull Packet packet) {
		switch (packet.getType()) {
		    // Replies for sport modes other than running are ignored.
		    case 123: {
                GetActivityCalibrationPacket getPacket = (GetActivityCalibrationPacket) packet;
                if (getPacket.getActivityType() == SportMode.RUNNING) {
                    RunCalibrationData data = RunCalibrationData.fromData(getPacket.getData());
                    notifyCalibration(getPacket.isSuccess(), data);
                }
                break;
            }
			case 129: {
				ResetActivityCalibrationPacket resetPacket = (ResetActivityCalibrationPacket) packet;
				if (resetPacket.getActivityType() == SportMode.RUNNING) {
					notifyReset(resetPacket.isSuccess());
				}
				break;
			}
			// Both packet types carry ground-contact time and motion count, handled together in
			// processMamPacket.
			case 102: // TxMac packet
            case 103: { // MAM packet
                processMamPacket(packet);
				break;
			}
			case 95: {
                RscmPacket rscmPacket = (RscmPacket) packet;
                if (rscmPacket.isSpeedSet()) {
                    double speed = rscmPacket.getSpeedMps();
                    // Zero or negative speeds are dropped before dispatch, so they never enter a
                    // bucket.
                    if (speed>0) {
                        Speed mphSpeedTock = Speed.fromMetersPerSecond(speed);
                        dispatch(Event.rscm_speed, mphSpeedTock);
                    }
                } else {
                    log.warn("processPacket rscmPacket has no speed");
                }
                break;
			}
            // Reply to a set-calibration write; only SENDING acts on it, the other states log or
            // ignore it.
            case 131:
                SetActivityCalibrationPacket setPacket = (SetActivityCalibrationPacket) packet;
                if (setPacket.isSuccess()) {
                    dispatch(Event.send_calib_success);
                } else {
                    dispatch(Event.send_calib_failed);
                }
                break;
        }
	}

    /**
     * Keeps the buckets whose trimmed average is not null, in the collection's order.
     */
    private static List<SpeedBucket> validSamples(@NonNull Collection<SpeedBucket> buckets) {
        List<SpeedBucket> result = new ArrayList<>();
        for (SpeedBucket smoothedSpeedBucket : buckets) {
            if (smoothedSpeedBucket.trimmedAverage() != null) {
                result.add(smoothedSpeedBucket);
            }
        }
        return result;
    }

    /**
     * Reports the curve just written; nothing is posted when there are no listeners.
     */
    private void notifySent(@NonNull final ActivityControl.SensorData data) {
        log.verbose("notifyAutoCalibrationSent", data);
        if (listeners.isEmpty()) {
            return;
        }
        // Listeners run later on handler, not on the calling thread that holds the sharedState
        // lock.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OperationListener listener : listeners) {
                    listener.onSettingsRead(data);
                }
            }
        });
    }

    /**
     * Reports the reference, device and packet-derived speeds with each accepted sample.
     */
    private void notifyProgress(final int progress, @Nullable final Speed refSpeed, @Nullable final Speed speed, @Nullable final Speed appliedSpeed) {
        log.verbose("notifyCalibrationProgress", progress, refSpeed, speed, appliedSpeed);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OperationListener listener : listeners) {
                    listener.onSamples(progress, refSpeed, speed, appliedSpeed);
                }
            }
        });
    }

    private void notifyStarted() {
        log.verbose("notifyCalibrationStarted");
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OperationListener listener : listeners) {
                    listener.onCancelled();
                }
            }
        });
    }

    /**
     * Reports why a calibration ended; goToReady calls it before clearing the session.
     */
    private void notifyStopped(@NonNull final OperationResult result) {
        log.verbose("notifyCalibrationStopped", result);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OperationListener listener : listeners) {
                    listener.onResult(result);
                }
            }
        });
    }

    private void notifyCalibration(final boolean success, @Nullable final RunCalibrationData data) {
        log.verbose("notifyGetCalibration", success, data);
        // Replies whose data RunCalibrationData.fromData cannot build are not reported to
        // listeners, even when the reply failed.
        if (data == null) {
            return;
        }
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OperationListener listener : listeners) {
                    listener.onFinished(success, data);
                }
            }
        });
    }

    /**
     * Passes the reset reply's success flag to each listener.
     */
    private void notifyReset(final boolean success) {
        log.verbose("notifyResetCalibration", success);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OperationListener listener : listeners) {
                    listener.onStarted(success);
                }
            }
        });
    }

    /**
     * The single path back to READY: records the reason, releases a GpsConnector created by this
     * class, drops the session and both packet accumulators, and stops the timer through setState.
     */
    private void goToReady(@NonNull OperationResult reason) {
        log.debug("goto_READY", reason.name());
        notifyStopped(reason);
        synchronized (sharedState) {
            sharedState.lastResult = reason;
            if (sharedState.session!=null) {
                // The flag is true only for sessions built around the GpsConnector made in
                // handleReady, which is what makes this cast hold.
                if (sharedState.session.usesDefaultCurve) {
                    GpsConnector gps = (GpsConnector) sharedState.session.speedSource;
                    gps.stop();
                }
            }
            // Clearing the accumulators makes the next session take a fresh first packet as its
            // baseline instead of a delta against old data.
            sharedState.session = null;
            sharedState.speedFilter = null;
            sharedState.cadenceFilter = null;
            setState(State.READY);
        }
    }

    /**
     * Holds the sharedState lock across the state read and the handler, so a transition and its
     * side effects are never interleaved with another event.
     */
    @Nullable
    private OperationResult dispatch(@NonNull Event event, @NonNull Object... params) {
        synchronized (sharedState) {
            State state = getCurrentState();
            switch (state) {
                case READY:
                    return handleReady(event, params);
                case SENDING:
                    return handleSending(event, params);
                case CALIBRATING:
                    return handleCalibrating(event, params);
            }
            // Reachable only if a State constant has no case above.
            throw new AssertionError("Unexpected enum constant " + state);
        }
    }

    /**
     * Only user_start and user_reset return a result; ignored or unexpected events fall through to
     * null.
     */
    @Nullable
    private OperationResult handleReady(@NonNull Event event, @NonNull Object[] params) {
        synchronized (sharedState) {
            switch (event) {
                case device_disconnected:
                case send_calib_success:
                    ignoreEvent(event); // Ignore event
                    break;
                case timer_tick:
                case send_calib_failed:
                    logUnexpectedEvent(event); // Shouldn't happen
                    break;
                case rscm_speed:

                    break;

                case user_start: {
                    // Both writes must succeed before a session is created; if the curve write
                    // succeeds but the mode write fails, the call returns CONNECTION_ERROR and the
                    // state stays READY.
                    if (sendCalibration(DEFAULT_CURVE)) {
                        if (sendSetActivityType()) {
                            log.info("user_start sendCalibration(DEFAULT_CURVE) OK");
                            // Null means no provider was given and a GpsConnector is started here.
                            SpeedProvider speedProvider = (SpeedProvider) params[0];
                            if (speedProvider == null) {
                                GpsConnector gps = new GpsConnector();
                                gps.start(context, null);
                                sharedState.session = new CalibrationSession(gps, true);
                            } else {
                                sharedState.session = new CalibrationSession(speedProvider, false);
                            }
                            notifyStarted();

                            sharedState.lastResult = null;
                            // The first SENDING phase waits for the device to accept
                            // DEFAULT_CURVE; passes stays 0, so its success leads to CALIBRATING.
                            sharedState.session.addSample = DEFAULT_CURVE;
                            setState(State.SENDING);
                            return OperationResult.SUCCESS;
                        } else {
                            log.error("user_start sendSetActivityTypeRunning() FAILED");
                            return OperationResult.CONNECTION_ERROR;
                        }
                    } else {
                        log.error("user_start sendCalibration(DEFAULT_CURVE) FAILED");
                        return OperationResult.CONNECTION_ERROR;

                    }
                }
                case user_stop: {
                    ignoreEvent(event);
                    break;
                }
                case user_reset: {
                    // The reset answer is handled by processPacket type 129; the returned result
                    // covers only the write.
                    QueueResult result = sendWriteCommandDefault(ResetActivityCalibrationPacket.encodeRequest(SportMode.RUNNING),
                            129);
                    if (result.isOk()) {
                        log.info("user_reset executeWriteCommand OK");
                        return OperationResult.SUCCESS;
                    } else {
                        log.error("user_reset executeWriteCommand FAILED");
                        return OperationResult.CONNECTION_ERROR;
                    }
                }
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
        return null;
    }

    private void ignoreEvent(Event event) {
        log.debug("Ignoring event", event, "in state", getCurrentState());
    }

    @NonNull
    private State getCurrentState() {
        synchronized (sharedState) {
            return sharedState.state;
        }
    }

    /**
     * Waits for the device's reply to the last curve write, with TIMEOUT_MS as the limit.
     */
    @Nullable
	private OperationResult handleSending(@NonNull Event event, @NonNull Object[] params) {
		synchronized (sharedState) {
			switch (event) {
                case timer_tick: {
                    long elapsedMs = timer.getElapsed();
                    // The log line appears only when the elapsed time is an exact multiple of
                    // STILL_REPORT_INTERVAL seconds.
                    if (elapsedMs % (1000 * STILL_REPORT_INTERVAL) == 0) {
                        log.info("Still", getCurrentState());
                    }
                    if (elapsedMs > TIMEOUT_MS) {
                        goToReady(OperationResult.TIMEOUT);
                    }
                    break;
                }
                case device_disconnected: {
                    goToReady(OperationResult.CONNECTION_ERROR);
                    break;
                }
                case send_calib_failed: {
                    goToReady(OperationResult.DEVICE_ERROR);
                    break;
                }
                case send_calib_success: {
                    // Passes counts computed curves only; with REQUIRED_PASSES 2 the run succeeds
                    // on the reply to the second computed curve, after the initial default curve
                    // and one earlier pass.
                    if (sharedState.session.passes >= REQUIRED_PASSES) {
                        goToReady(OperationResult.SUCCESS);
                    } else {
                        setState(State.CALIBRATING);
                    }
                    break;
                }
                case user_stop: {
                    goToReady(OperationResult.USER_CANCELLED);
                    break;
                }
                case user_reset: {
                    logUnexpectedEvent(event); // shouldn't happen
                    return OperationResult.BUSY;
                }
				case user_start: {
					return OperationResult.BUSY;
				}
                case rscm_speed: {
                    ignoreEvent(event); // Ignore event
                    break;
                }
                default:
				    throw new AssertionError("Unexpected enum constant " + event);
			}
		}
		return null;
	}

    /**
     * Needs no lock of its own because dispatch holds the sharedState lock; it has no timeout, so
     * collection lasts until enough samples arrive, the user stops or the device disconnects.
     */
    @Nullable
    private OperationResult handleCalibrating(@NonNull Event event, @NonNull Object[] params) {
        switch (event) {
            case timer_tick: {
                long elapsedMs = timer.getElapsed();
                if (elapsedMs % (1000 * STILL_REPORT_INTERVAL) == 0) {
                    log.info("Still", getCurrentState());
                }
                break;
            }
            case device_disconnected:
                goToReady(OperationResult.CONNECTION_ERROR);
                break;
            case send_calib_failed:
            case send_calib_success:
                logUnexpectedEvent(event);
                break;
            case user_stop:
                goToReady(OperationResult.USER_CANCELLED);
                break;
            case user_start:
                return OperationResult.BUSY;
            case user_reset: {
                logUnexpectedEvent(event); // shouldn't happen
                return OperationResult.BUSY;
            }
            case rscm_speed: {
                // Each device speed is paired with the provider's current reading, which must be
                // present, recent and within range before it counts.
                CalibrationSession session = sharedState.session;
                SpeedProvider.SpeedProviderData refSpeedData = session.speedSource.getState();
                if (refSpeedData == null) {
                    log.warn("rscm_speed refSpeedData is null");
                    return null;
                }
                long tockTimestamp = refSpeedData.getTimestamp();
                long ageMs = Math.abs(TimeInstant.currentMillis() - tockTimestamp);
                if (ageMs > MAX_SPEED_AGE_MS) {
                    log.error("rscm_speed refSpeedData is stale ", ageMs, "ms");
                    return null;
                }
                Speed mphTock = refSpeedData.getSpeed();
                double refSpeedKph = mphTock.kilometersPerHour();
				if (refSpeedKph < MIN_SPEED_KPH) {
					// Too slow to calibrate at
					log.error("rscm_speed refSpeedKph too slow", refSpeedKph);
					return null;
				}
				if (refSpeedKph > MAX_SPEED_KPH) {
					// Too fast to calibrate at
					log.error("rscm_speed refSpeedKph too fast", refSpeedKph);
					return null;
				}
                // The RSCM speed passed to dispatch by processPacket.
                Speed mphSpeedHist = (Speed) params[0];
                session.recordSample(mphTock, mphSpeedHist);
                // Progress is reported before the curve is computed, so listeners see the
                // packet-derived speed from the previous curve.
                notifyProgress(session.progress(), mphTock, mphSpeedHist, session.applyCurve);
                // Recomputed on every sample so getCalibrationCurve and processMamPacket always
                // use the latest buckets.
                CurveFitter.CurveParams replaceSample = computeCurve(session.addSample, session.buckets.values());
                session.sessionCurve = replaceSample;

                // Below MIN_SAMPLES the curve is only kept locally; at or above it, each sample
                // retries until a curve can be formed and written.
                if (session.sampleCount >= MIN_SAMPLES) {
                    if (replaceSample != null) {
                        if (sendCalibration(replaceSample)) {
                            log.info("rscm_speed sendCalibration OK", session.sessionCurve);
                            // Resets buckets and count and makes this curve the base for the next
                            // pass, before SENDING waits for the device's reply.
                            session.setCurve(session.sessionCurve);
                            notifySent(RunCalibrationData.fromMeasurement(session.sessionCurve));
                            setState(State.SENDING);
                        } else {
                            log.error("rscm_speed sendCalibration FAILED");
                            goToReady(OperationResult.CONNECTION_ERROR);
                        }
                    } else {
                        log.error("rscm_speed insufficient data to create curve");
                    }
                }
                break;
            }
            default:
                throw new AssertionError("Unexpected enum constant " + event);
        }
        return null;
    }
    /**
     * Turns cumulative ground-contact time and motion count from TxMac or MAM packets into a speed
     * using the session's current curve, whenever a session exists and the reference speed passes
     * the same range and age checks as the RSCM samples.
     */
    private void processMamPacket(@NonNull Packet packet) {
        synchronized (sharedState) {
            if (sharedState.session == null) {
                return;
            }
            long received;
            int gctValue;
            int motionCount;
            // Type 102 is TxMac; any other type routed here is taken as MAM and must be in running
            // mode.
            if (packet.getType() == 102) {
                TxMacPacket txMac = ((TxMacPacket) packet);
                received = txMac.getTimeMs();
                gctValue = txMac.getGctMs();
                motionCount= txMac.getMotionCount();
            } else {
                MamPacket mamPacket = (MamPacket) packet;
                if (mamPacket.getActivityType() != SportMode.RUNNING) {
                    log.info("process_MAM_Packet MAM not in running mode", mamPacket.getActivityType());
                    return;
                }
                MamRunningInfo runningInfo = (MamRunningInfo) mamPacket.getActivityInfo();
                received = mamPacket.getTimeMs();
                gctValue = runningInfo.getAccumGroundContactTimeMs();
                motionCount = mamPacket.getMotionCount();
            }
            // Check that the reference speed is in a specific speed range and isn't too old
            SpeedProvider.SpeedProviderData refSpeedData = sharedState.session.speedSource.getState();
            if (refSpeedData == null) {
                log.warn("process_MAM_Packet refSpeedData is null");
                return;
            }
            double refSpeedKph = refSpeedData.getSpeed().kilometersPerHour();
            if (refSpeedKph < MIN_SPEED_KPH) {
                // Too slow to calibrate at
                log.error("process_MAM_Packet refSpeedKph too slow", refSpeedKph);
                return;
            }
            if (refSpeedKph > MAX_SPEED_KPH) {
                // Too fast to calibrate at
                log.error("process_MAM_Packet refSpeedKph too fast", refSpeedKph);
                return;
            }
            long tockTimestamp = refSpeedData.getTimestamp();
            long ageMs = Math.abs(TimeInstant.currentMillis() - tockTimestamp);
            if (ageMs > MAX_SPEED_AGE_MS) {
                log.error("process_MAM_Packet refSpeedData is stale ", ageMs, "ms");
                return;
            }
            if (sharedState.speedFilter == null) {
                // Save the initial data point to allow calculating a delta between this and the next one.
                sharedState.speedFilter = new CodedValueAccumulator(gctValue, received, 0xFFFFL);
                sharedState.cadenceFilter = new CodedValueAccumulator(motionCount,received, 255L);
            } else {
                // Each later packet adds its values, and getLastDelta gives the change since the
                // previous packet for both counters.
                sharedState.speedFilter.accumulate(gctValue,received);
                sharedState.cadenceFilter.accumulate(motionCount,received);
                double currentTimeSpread = sharedState.speedFilter.getLastDelta();
                double currentCadenceSpread = sharedState.cadenceFilter.getLastDelta();
                if (currentCadenceSpread > 0.0 && sharedState.session.sessionCurve!=null) { // Can't divide by zero
                    // Apply the current curve to the measured ratio to get the calibrated speed
                    double calcFitSpeedMps = sharedState.session.sessionCurve.evaluate((currentTimeSpread/currentCadenceSpread)/1000.0);
                    sharedState.session.applyCurve = Speed.fromMetersPerSecond(calcFitSpeedMps);
                }
            }
        }
    }

    /**
     * Encodes the curve as running calibration data and writes it; the device's reply comes back
     * as packet type 131.
     */
    private boolean sendCalibration(@NonNull CurveFitter.CurveParams params) {
        log.info("sendCalibration", params);
        RunCalibrationData data = RunCalibrationData.fromMeasurement(params);
        QueueResult result = sendWriteCommandDefault(SetActivityCalibrationPacket.encodeRequest(SportMode.RUNNING, 0, data.getBytes(0)),
                131);
        return result.isOk();
    }

    /**
     * Puts the device into running mode; only the write outcome is checked.
     */
    private boolean sendSetActivityType() {
        log.info("sendSetActivityTypeRunning");
        QueueResult result = sendWriteCommandDefault(SetActivityTypePacket.encodeRequest(SportMode.RUNNING),
                132);
        return result.isOk();
    }

    /**
     * Returns the previous state; when the new state equals the current one, nothing changes and
     * the timer is left running.
     */
    private State setState(@NonNull State state) {
        synchronized (sharedState) {
            State result = sharedState.state;
            if (sharedState.state != state) {
                sharedState.state = state;
                log.info("setState", result, ">>", state);
                log.setPrefix(state.toString());

                if (state == State.READY) {
                    timer.stop();
                } else {
                    // Restarting on each change into SENDING or CALIBRATING gives every phase its
                    // own elapsed time.
                    timer.restart();
                }
            }
            return result;
        }
    }

    /**
     * Everything the event handlers and public getters share, all guarded by locking this object.
     */
    private static class SharedState {
        CodedValueAccumulator speedFilter;

        CodedValueAccumulator cadenceFilter;

        @Nullable
        CalibrationSession session;

        @Nullable
        OperationResult lastResult;

        /**
         * Starts in READY, so the timer does not run until the first successful user_start.
         */
        @NonNull
        State state = State.READY;

    }


}
