/*
 * Keeps a cloud live-tracking session in step with the running workout and streams that workout's
 * FIT delta files over a Faye connection. It does this as a four-state machine: ready, sending the
 * session request, connecting, and publishing. Listener callbacks, time ticks, cloud results and
 * client status changes post events through dispatchEvent or postClientEvent onto one handler
 * thread. There each event goes to whichever state is current when it runs, while the lock on the
 * shared StateHolder is held. Transitions go only through setState, which sends state_exit to the
 * old state and state_entry to the new one, so each state sets up and tears down its own resources
 * such as the Faye client. Shared preferences remember, per workout key, whether the battery check
 * has passed and which workout already has a cloud session.
 */
package com.ralrevio.support.livetrack;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.GzipCodec;
import app.json.FileUtils;
import app.log.Log2;
import app.log.LogFormat;
import app.http.NetResult;
import app.http.NetworkUtils;
import app.util.SharedPrefs;
import app.env.HandlerThreadPoster;
import app.units.TimePeriod;
import app.analytics.events.LiveTrackEvent;
import app.analytics.events.LiveTrackFayeEvent;
import app.analytics.events.StdAnalyticsManager;
import broadcast.BroadcastSender;
import app.cloud.CloudId;
import app.cloud.CloudLiveTrackSession;
import app.cloud.CloudJsonObject;
import app.cloud.CloudUser;
import app.cloud.Endpoints;
import app.config2.FileManager;
import app.config2.StdCfgManager;
import app.support.FayeClient;
import app.routes2.StdRouteManager;
import app.route.sync.ParseRoute;
import app.fit.session.StdPeriod;
import app.fit.session.WorkoutId;
import app.fit.session.WorkoutLiveStateManager;
import app.fit.session.WorkoutLiveStateManager.LiveState;
import app.fit.session.WorkoutLiveStateManager.WorkoutSource;

import com.ralrevio.crux.data_types.CruxAppProfileType;
import com.ralrevio.crux.route.CruxRouteId;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.managers.PermissionChecker;
import com.ralrevio.support.managers.StdManager;

import java.io.File;
import java.io.FileFilter;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overrides the StdManager hooks onStart3, onStop, onTimeTick, getLogTag and appendDebugInfo. All
 * transition logic lives in the nested State subclasses, which read and replace the outer state
 * holder.
 */
public class LiveTrackPubSubManager extends StdManager {

    /**
     * TAG also names the SharedPrefs store opened in the constructor, so changing it changes where
     * the stored workout keys are read from.
     */
    private static final String TAG = "StdLiveTrackPubSubManager";

    /**
     * Integer ids for the four states. Each State's getStateId returns one, and setState and
     * PublishingState pass it to the analytics event as the connection state.
     */
    public static class StateNames {
        // @formatter:off
        public static final int READY              = 0;  // Waiting for network and stuff
        public static final int SENDING_PRE_POST   = 1;  // Sending PRE and POST to cloud
        public static final int FAYE_CONNECTING    = 2;  // Connecting to faye
        public static final int FAYE_CONNECTED     = 3;  // Connected to faye
        // @formatter:on

        @NonNull
        static String stateName(int state) {
            //noinspection SwitchStatementWithoutDefaultBranch
            switch (state) {
                case READY:
                    return "Ready";
                case SENDING_PRE_POST:
                    return "SendingPrePost";
                case FAYE_CONNECTING:
                    return "FayeConnecting";
                case FAYE_CONNECTED:
                    return "FayeConnected";
            }
            // Any id outside 0 to 3 is reported and mapped to an empty name rather than throwing,
            // so log lines that call this still print.
            Log2.reportInvalidValue(state);
            return "";
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface StateId {
        }
    }

    /**
     * poll comes from time ticks, and workout_changed and selected_route_changed come from the
     * listeners. pre_post_success comes from the cloud session callback, the faye events from the
     * client status callback, and state_entry and state_exit only from setState.
     */
    private enum Event {
        poll, workout_changed, state_exit, state_entry, pre_post_success, faye_connected, faye_disconnected, selected_route_changed
    }

    /**
     * Events are posted onto this thread and handled under the state lock.
     */
    @NonNull
    private final HandlerThreadPoster logger = new HandlerThreadPoster("StdLiveTrackPubSubManager");

    //----------------------------------------------------------------------------------------
    // Live track issue broadcasts
    //----------------------------------------------------------------------------------------
    @SuppressWarnings("WeakerAccess")
    public static class StdLiveTrackIssueManager extends BroadcastSender {

        private static final String actionPrefix = "StdLiveTrackPubSubManager.";

        /**
         * The same constant is both the filter action and the switch label, so sender and receiver
         * always agree on the action string.
         */
        private static final String liveTrackIssueAction = actionPrefix + "LIVE_TRACK_ISSUE";

        /**
         * Only called when the battery check finds the app not excluded from battery optimisation;
         * the workout's app token travels as the appToken extra.
         */
        private static void broadcastTrackIssue(@NonNull Context context, @NonNull String appToken) {
            Intent intent = new Intent(liveTrackIssueAction);
            intent.putExtra("appToken", appToken);
            sendIntent(context, intent);
        }

        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent data) {
            switch (action) {
                case liveTrackIssueAction:
                    final String appToken = data.getStringExtra("appToken");
                    // A missing extra is logged and dropped, so onTrackIssue is only ever called
                    // with a non-null token.
                    if (appToken == null) {
                        Log2.warnMessage(TAG, "onReceive no appToken");
                    } else {
                        onTrackIssue(appToken);
                    }
                    break;

                default:
                    Log2.severe(TAG, "onReceive", action, "FAILED");
            }
        }

        @Override
        protected final void configureFilter(@NonNull IntentFilter filter) {
            // Only the issue action is registered, so the default branch above only logs actions
            // delivered outside this filter.
            filter.addAction(liveTrackIssueAction);
        }

        /**
         * Empty hook; a subclass overrides it to react to an issue reported for the given app
         * token.
         */
        protected void onTrackIssue(@NonNull String appToken) {

        }
    }

    //----------------------------------------------------------------------------------------
    // State
    //----------------------------------------------------------------------------------------

    private static abstract class State {

        /**
         * Incremented by onTimeTick on the current state under the lock, before the matching poll
         * is posted. Every new state starts at zero, so this counts ticks since the state was
         * entered.
         */
        long pollCount = 0;

        @Override
        @NonNull
        public abstract String toString();

        public abstract int getStateId();

        /**
         * Always runs with the state lock held, on the handler thread. It returns true when the
         * event was handled or deliberately ignored, and false when it was unexpected or failed.
         * No caller shown here acts on the result.
         */
        abstract boolean handleEvent(@NonNull Event event, @NonNull Object... args);

        /**
         * For events that are expected in this state but need no work; logged at verbose level
         * only.
         */
        boolean ignoreEvent(@NonNull Event event) {
            Log2.verbose(TAG, this, "handleEvent ignore", event);
            return true;
        }

        /**
         * For events this state should never see; logged as a notice and reported as not handled.
         */
        boolean unexpectedEvent(@NonNull Event event) {
            Log2.notice(TAG, this, "handleEvent unexpected", event);
            return false;
        }
    }

    /**
     * Idle state and the fallback target of most failures. Entering it from another state releases
     * that state's resources through its state_exit.
     */
    private class ReadyState extends State {

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case selected_route_changed:  // There is nothing to do in the ready state for a route
                case state_entry:             // continue
                case state_exit:
                    return ignoreEvent(event);

                case workout_changed:
                        // A live-state change runs the full check at once instead of waiting for
                        // the next 20th poll.
                        return checkGoToSendingPrePost("workout_changed");

                case poll:  // check if a workout has started
                    // A failed check replaces this state with a fresh ReadyState whose count
                    // starts at zero, so the check repeats every 20 polls. Counts 1 to 19 return
                    // at once and count 20 runs it again. A poll queued before the transition can
                    // reach the new state at count 0 and check immediately.
                    if (pollCount % 20 == 0) {
                        return checkGoToSendingPrePost("poll");
                    }
                    return true;

                case pre_post_success:
                case faye_connected:
                case faye_disconnected:
                    return unexpectedEvent(event);

                default:
                    Log2.reportAssertion("Unhandled event " + event + "in state" + this);
                    return false;
            }
        }

        @Override
        public int getStateId() {
            return StateNames.READY;
        }

        @NonNull
        @Override
        public String toString() {
            return StateNames.stateName(getStateId());
        }
    }

    /**
     * Waits for the cloud session request made by checkGoToSendingPrePost. It keeps the user and
     * workout to hand to the connecting state.
     */
    private class SendingPrePostState extends State {

        @NonNull
        final CloudUser user;

        @NonNull
        final WorkoutId workout;

        /**
         * Route events that arrive before the session exists are held here and applied on success.
         * -1 is the id sent when the route is unselected.
         */
        boolean routeSelected = false;
        int     routeId       = -1;

        SendingPrePostState(@NonNull CloudUser user, @NonNull WorkoutId workout) {
            this.workout = workout;
            this.user = user;
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case state_entry:
                case state_exit:
                case workout_changed:
                    return ignoreEvent(event);

                case selected_route_changed:
                    // Remember the route until the session has been created
                    routeSelected = true;
                    // args[0] is the Integer boxed by dispatchEvent's varargs; the cast unboxes
                    // it.
                    routeId = (int)args[0];
                    return true;

                case poll:  // keep waiting
                    // A failed cloud call posts no event, so this timeout is the only way out on
                    // failure. Past 20 polls the whole check runs again and either falls back to
                    // Ready or sends a new request into a fresh SendingPrePostState counting from
                    // zero. Counts 5, 10, 15 and 20 only log.
                    if (pollCount > 20) {  // welp, that's too long
                        Log2.warn(TAG, this, "handleEvent TIMEOUT");
                        checkGoToSendingPrePost("timeout");
                    } else if (pollCount % 5 == 0) {
                        Log2.debug(TAG, this, "handleEvent still waiting");
                    }
                    return true;

                // The stored key makes the next check for the same workout take the upload path
                // rather than uploadReversed.
                case pre_post_success:
                    // Remember which workout the session was created for
                    prefs.putString("stdWorkoutId", workoutKey(workout));

                    CloudLiveTrackSession liveTrackSession = (CloudLiveTrackSession)args[0];
                    // The request was built with the route selected when it was sent, so a route
                    // chosen while waiting is pushed to the new session here.
                    if (routeSelected) {
                        liveTrackSession.setRouteId(routeId);
                        liveTrackSession.upload(null);  // we don't care about the result
                    }

                    return setState(new ConnectingState(user, workout, liveTrackSession), "pre_post_success");

                case faye_connected:
                case faye_disconnected:
                    return unexpectedEvent(event);

                default:
                    Log2.reportAssertion("Unhandled event " + event + "in state" + this);
                    return false;
            }
        }

        @Override
        @NonNull
        public String toString() {
            return StateNames.stateName(getStateId());
        }

        @Override
        public int getStateId() {
            return StateNames.SENDING_PRE_POST;
        }
    }

    /**
     * We are wating for a faye connected or failed to connect.
     * If we get a poll - ignore it.
     */
    private class ConnectingState extends State {

        @NonNull
        final CloudUser user;

        @NonNull
        final WorkoutId workout;

        /**
         * Set just before the client is handed to PublishingState, so state_exit knows not to
         * release it; from then on the publishing state releases it.
         */
        boolean connected = false;

        @NonNull
        private final CloudLiveTrackSession session;

        @NonNull
        FayeClient client;

        ConnectingState(@NonNull CloudUser user, @NonNull WorkoutId workout, @NonNull CloudLiveTrackSession session) {
            this.user = user;
            this.workout = workout;
            this.session = session;

            // The socket URL is chosen by the cloud owner's type.
            String faye = Endpoints.socketUrl(user.getOwner().getType());

            // Status changes are not acted on in this callback but posted to the handler thread.
            // Statuses other than CONNECTED and DISCONNECTED post nothing.
            client = new FayeClient(faye) {
                @Override
                protected void onStatusChanged(@NonNull ConnectionStatus status) {
                    Log2.verbose(TAG, this, "<< StdFayeClient onConnectionStateChanged", status);
                    switch (status) {
                        case CONNECTED:
                            postClientEvent(Event.faye_connected);
                            break;
                        case DISCONNECTED:
                            postClientEvent(Event.faye_disconnected);
                            break;
                    }
                }
            };
        }

        /**
         * The client is shared with the PublishingState built from it. Events are delivered only
         * while this state, or a publishing state holding this same client, is current. Callbacks
         * from a client whose state has been left are dropped, so an old client cannot drive a
         * newer state.
         */
        private void postClientEvent(@NonNull final Event event) {
            logger.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (state) {
                        State current = state.currentState;
                        if ((current == ConnectingState.this) || ((current instanceof PublishingState) && (((PublishingState)current).client == client))) {
                            current.handleEvent(event);
                        }
                    }
                }
            });
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case state_entry:
                    // The connection is opened only on entry, so building this state opens nothing
                    // until setState installs it.
                    client.connect();
                    return true;

                case state_exit:
                    // Without this, a client from a failed or abandoned attempt would stay open
                    // after the state is replaced.
                    if (!connected) {
                        // The client was not handed over to the publishing state
                        client.release();
                    }
                    return true;

                // The session already exists, so the new route id goes straight to the cloud.
                case selected_route_changed:
                    int routeId = (int)args[0];
                    session.setRouteId(routeId);
                    session.upload(null);  // we don't care about the result
                    return true;

                case workout_changed:
                case poll:     // ignore - we are busy
                case pre_post_success:
                    return ignoreEvent(event);

                case faye_connected:
                    connected = true;
                    // The flag must be set before setState, because setState sends state_exit to
                    // this state first.
                    return setState(new PublishingState(client, workout, user, session), "faye_connected");

                case faye_disconnected:
                    // A failed connection returns to Ready; a later workout change or 20th poll
                    // starts over with a new session request.
                    return setState(new ReadyState(), "faye_disconnected");

                default:
                    Log2.reportAssertion("Unhandled event " + event + "in state" + this);
                    return false;
            }
        }

        @Override
        @NonNull
        public String toString() {
            return StateNames.stateName(getStateId());
        }

        @Override
        public int getStateId() {
            return StateNames.FAYE_CONNECTING;
        }
    }

    /**
     * We have a faye connection connection and publish work to do.
     */
    private class PublishingState extends State {

        @NonNull
        final CloudUser user;

        @NonNull
        final WorkoutId workout;

        /**
         * Uptime in ms of the first poll that found no active workout. It stays null until then
         * and is not cleared afterwards.
         */
        Long workoutEndTime = null;

        /**
         * Looked up on the first poll and cached for the life of this state.
         */
        @Nullable File fitDir;

        @NonNull
        final FayeClient client;

        @NonNull
        private final CloudLiveTrackSession session;

        /**
         * Read once when the state is built, so a flag change applies only from the next
         * publishing state.
         */
        final boolean keepFits;

        PublishingState(@NonNull FayeClient client, @NonNull WorkoutId workout, @NonNull CloudUser user, @NonNull CloudLiveTrackSession session) {
            this.client = client;
            this.workout = workout;
            this.user = user;
            this.session = session;

            this.keepFits = FileManager.isFlagEnabled("cfg_StdFayeLiveTrackPublisher_KeepFits");
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case state_entry:
                    // The event is created only when none exists. onNotLive sends and clears it,
                    // and setState keeps its connection state current across later transitions.
                    synchronized (state) {
                        if (state.analyticsEvent == null) {
                            state.analyticsEvent = new LiveTrackFayeEvent();
                            state.analyticsEvent.setConnectionState(this.getStateId());
                            state.analyticsEvent.setBatteryOpExcluded(state.batteryExcluded);
                            Log2.debugMessage(TAG, "State_4_FayeConnected analyticsEvent created");
                        }
                    }
                    return true;

                case state_exit:
                    Log2.trace(TAG, this, "handleEvent", event, "release faye");
                    // Released on every exit, because this state owns the client once the
                    // connecting state has handed it over.
                    client.release();
                    return true;

                case selected_route_changed:
                    int routeId = (int)args[0];
                    session.setRouteId(routeId);
                    session.upload(null);  // we don't care about the result
                    return true;

                case workout_changed:
                    return ignoreEvent(event);

                case poll:
                    if (!NetworkUtils.isOnline(getAppContext())) {
                        return setState(new ReadyState(), "no network");
                    }

                    WorkoutLiveStateManager wlsm = WorkoutLiveStateManager.getInstance();

                    // A different active workout ends this session. The same workout, or no
                    // workout at all, keeps publishing so the remaining deltas still go out.
                    WorkoutId currentWorkout = findActiveWorkout(wlsm);
                    if ((currentWorkout != null) && !workout.equals(currentWorkout)) {
                        return setState(new ReadyState(), "workout changed");
                    }

                    // There is no current workout
                    if ((currentWorkout == null) && (workoutEndTime == null)) {
                        // For example, if the workout is last seen before uptime 500000 ms, the
                        // final empty publish happens on the first poll with no files at or after
                        // 560000 ms.
                        workoutEndTime = TimePeriod.upTimeMs();
                    }

                    CloudUser currentUser = CloudUser.current();
                    if (currentUser == null) {
                        return setState(new ReadyState(), "log out");
                    }

                    CloudId ownerId = user.getOwner();
                    // Owner ids are compared, not user objects, so a fresh CloudUser instance for
                    // the same owner keeps the session.
                    if (!ownerId.equals(currentUser.getOwner())) {
                        // we have changed cloud user
                        return setState(new ReadyState(), "cloud user changed");
                    }

                    // The token names the channel; each publish goes to "/livetrack/" followed by
                    // the token.
                    String faye = currentUser.getLivetrackToken();
                    if (faye == null) {
                        return setState(new ReadyState(), "no liveTrackToken");
                    }

                    // The list of files we need to send
                    if (fitDir == null) {
                        fitDir = FileManager.getInstance().getFitDeltasDir();
                        if (fitDir == null) {
                            return setState(new ReadyState(), "FS error");
                        }
                    }

                    // Get files that start with workoutId

                    final String workoutPrefix = workout.getAppToken() + "-" + workout.getWorkoutNum();
                    // Keeps names ending in fit that begin with the app token, a dash and the
                    // workout number. For token abc and number 7 the prefix is abc-7. Any other
                    // fit file in the folder is deleted. Renamed files ending in .keep do not end
                    // in fit and are left alone.
                    File[] fits = fitDir.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(@NonNull File pathname) {
                            String name = pathname.getName();

                            if (!name.endsWith("fit")) return false;

                            // Delete any files that are obviously not ours in case they get left lying around
                            if (!name.startsWith(workoutPrefix)) {
                                boolean deleted = pathname.delete();
                                Log2.warnOrError(TAG, deleted, this, "handleEvent poll delete unexpected", pathname, LogFormat.okOrFailed(deleted));
                                return false;
                            }

                            return true;
                        }
                    });

                    if (fits == null) {
                        fits = new File[0]; // null is an error - empty list is ok
                    }

                    // The server id of the owner captured when the session began; the owner check
                    // above guarantees it still matches the current user.
                    int userId = ownerId.getServerId();

                    if (fits.length == 0) {
                        // With no files and a workout end recorded, a 60 000 ms grace lets late
                        // deltas arrive. After that one JSON with only user_id and workout_state
                        // completed is published and the machine returns to Ready.
                        Long timeSinceWorkoutEndMs = (workoutEndTime != null) ? (TimePeriod.msSince(workoutEndTime)) : null;
                        if (timeSinceWorkoutEndMs != null) {
                            Log2.debug(TAG, this, "handleEvent poll no deltas timeSinceWorkoutEndMs=" + timeSinceWorkoutEndMs);
                            if (timeSinceWorkoutEndMs >= 60 * 1000) {
                                JSONObject jo = LiveTrackPubSubManager.createPublishJson(userId, null, null, null);
                                if (jo != null) {
                                    client.publish("/livetrack/" + faye, jo);
                                }
                                return setState(new ReadyState(), "no workout + no deltas");
                            }
                        }
                        // Either the workout is still active or the grace period has not run out,
                        // so keep polling.
                        return true;
                    }

                    // File ordering compares path names, so deltas go out in name order. With 13
                    // files, the first 10 by name go now and the other 3 on the next poll.
                    Arrays.sort(fits);
                    if (fits.length > 10) {
                        Log2.warning(TAG, this, "handleEvent poll truncating fit delta list", fits.length);
                        fits = Arrays.copyOf(fits, 10);  // Limit to 10
                    }

                    // May be null.
                    LiveState liveState = wlsm.getLiveState(workout);

                    // Used for workout type and location. Like the live state, it may be null, and
                    // createPublishJson then leaves those keys out.
                    StdPeriod activeWorkout = wlsm.getActiveWorkout(workout);

                    JSONObject jo = createPublishJson(userId, liveState, fits, activeWorkout);

                    // The state and files are left as they are, so the same batch is tried again
                    // on the next poll.
                    if (jo == null) {
                        Log2.error(TAG, this, "handleEvent poll createPublishJson FAILED");
                        return false;  // Don't bother trying to send
                    }

                    // The files are kept on failure, because deletion below only happens after a
                    // successful publish; a later session sends them again.
                    if (!client.publish("/livetrack/" + faye, jo)) {
                        return setState(new ReadyState(), "publish failed");
                    }

                    // If we get here we have had no errors, so move the fit files out
                    Log2.trace(TAG, this, "handleEvent deleting", fits.length, "files");
                    for (File file : fits) {
                        if (keepFits) {
                            // The .keep suffix makes the file fail the fit-ending test in the
                            // filter, so it is never listed or sent again.
                            boolean ok = file.renameTo(new File(file.getAbsolutePath() + ".keep"));
                            Log2.verboseOrError(TAG, ok, this, "handleEvent poll moving", file, LogFormat.okOrFailed(ok));
                        } else {
                            boolean ok = file.delete();
                            Log2.verboseOrError(TAG, ok, this, "handleEvent poll deleting", file, LogFormat.okOrFailed(ok));
                        }
                    }
                    return true;

                case pre_post_success:
                case faye_connected:
                    return unexpectedEvent(event);

                case faye_disconnected:
                    // Entering Ready sends state_exit here first, which releases the client.
                    return setState(new ReadyState(), "faye_disconnected");

                default:
                    Log2.reportAssertion("Unhandled event " + event + "in state" + this);
                    return false;
            }
        }

        @Override
        @NonNull
        public String toString() {
            return StateNames.stateName(getStateId());
        }

        @Override
        public int getStateId() {
            return StateNames.FAYE_CONNECTED;
        }
    }

    //----------------------------------------------------------------------------------------
    // Creation and manager housekeeping
    //----------------------------------------------------------------------------------------

    @NonNull
    private static String workoutKey(@NonNull WorkoutId workout) {
        // Joins token and number with a colon; for example, token abc and number 7 give abc:7.
        // This is the value stored in both preference keys.
        return workout.getAppToken() + ":" + workout.getWorkoutNum();
    }

    public LiveTrackPubSubManager(@NonNull Context context) {
        super(context);

        // Holds two values: stdWorkoutId, the workout that last got a session, and
        // stdWorkoutId-BatteryCheck, the workout whose battery check was last recorded.
        prefs = new SharedPrefs(context, TAG);
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected void appendDebugInfo(@NonNull StringBuilder sb) {
        sb.append("\n");
        sb.append("= StdLiveTrackPubSubManager =\n");
        String currentState;
        // Only the name is read under the lock; the builder is filled outside it.
        synchronized (state) {
            currentState = state.currentState.toString();
        }
        sb.append("State: ").append(currentState).append("\n");
    }

    /**
     * Also the lock object: every read or write of its fields, and every handleEvent call, happens
     * inside synchronized (state).
     */
    private class StateHolder {
        boolean batteryExcluded;  // Prevents repeating the battery test every check.

        @NonNull
        State currentState = new ReadyState();

        @Nullable
        LiveTrackFayeEvent analyticsEvent;
    }

    @NonNull
    private final StateHolder state = new StateHolder();

    /**
     * Takes the lock itself; because Java monitors are reentrant, it can also be called from code
     * already holding it, such as checkGoToSendingPrePost.
     */
    private int getStateId() {
        synchronized (state) {
            return state.currentState.getStateId();
        }
    }

    //----------------------------------------------------------------------------------------
    // Start / Stop
    //----------------------------------------------------------------------------------------

    @NonNull
    private final SharedPrefs prefs;

    @NonNull
    private final WorkoutLiveStateManager.LiveStateReceiver workoutListener = new WorkoutLiveStateManager.LiveStateReceiver() {
        @Override
        protected void onLiveStateChanged(@NonNull WorkoutId workoutId, @NonNull LiveState liveState, @NonNull WorkoutSource workoutSource) {
            Log2.info(TAG, StateNames.stateName(getStateId()), "<< StdWorkoutLiveStateManager onLiveWorkoutStateChanged", workoutId, workoutSource, workoutSource);
            dispatchEvent(Event.workout_changed);
        }

        @Override
        protected void onNotLive(@NonNull WorkoutId workoutId) {
            Log2.verbose(TAG, StateNames.stateName(getStateId()), "<< StdWorkoutLiveStateManager onNotLive", workoutId);
            dispatchEvent(Event.workout_changed);

            // stop analytics
            synchronized (state) {
                // Sends the collected analytics once the workout is no longer live and clears it,
                // so the next publishing entry starts a new event.
                if (state.analyticsEvent != null) {
                    StdAnalyticsManager.trackEvent(state.analyticsEvent);
                    state.analyticsEvent = null;
                }
            }
        }
    };

    @NonNull
    private final StdRouteManager.SelectedRouteBroadcast routeListener = new StdRouteManager.SelectedRouteBroadcast() {
        @Override
        protected void onSelectedRouteChanged() {
            // Only unselection is dispatched here. A newly selected route is reported by the
            // routes publisher once its cloud id is known.
            CruxRouteId selectedRouteId = StdRouteManager.getInstance().getSelectedRouteId();
            if (selectedRouteId == null) {
                Log2.debug(TAG, StateNames.stateName(getStateId()), "<< StdRouteManager onSelectedRouteChanged route unselected");
                dispatchEvent(Event.selected_route_changed, -1);
            }
        }
    };

    @NonNull
    private final LiveTrackRoutesPublisher.RouteExistsReceiver routesListener = new LiveTrackRoutesPublisher.RouteExistsReceiver() {
        @Override
        protected void onRouteExistsInCloud(@NonNull CruxRouteId routeId, int cloudRouteId) {
            Log2.trace(TAG, StateNames.stateName(getStateId()), "<< StdLiveTrackRoutesPublisher onSelectedRouteChangedAndExistsInCloud", routeId, cloudRouteId);

            // We may receive an event saying that this route has been saved to the cloud, but by this time it has been unselected.
            CruxRouteId currentSelectedRouteId = StdRouteManager.getInstance().getSelectedRouteId();
            // The route may have been unselected before the cloud confirmed it; sending its id
            // then would attach a route that is no longer chosen.
            if (!routeId.equals(currentSelectedRouteId)) {
                Log2.debug(TAG, StateNames.stateName(getStateId()), "onSelectedRouteChangedAndExistsInCloud not currently selected - ignore");
                return;
            }

            dispatchEvent(Event.selected_route_changed, cloudRouteId);
        }
    };

    @Override
    @CallSuper
    protected void onStart3() {
        Log2.debug(TAG, this, "onStart");
        Context context = getAppContext();
        // The listeners are attached before the handler thread is started, and on stop they are
        // detached before it is stopped.
        workoutListener.attach(context);
        routesListener.attach(context);
        routeListener.attach(context);

        logger.start2();
    }

    @Override
    @CallSuper
    protected void onStop() {
        Log2.debug(TAG, this, "onStop");

        workoutListener.detach();
        routesListener.detach();
        routeListener.detach();
        logger.stop();
    }

    //----------------------------------------------------------------------------------------
    // Event Handling
    //----------------------------------------------------------------------------------------

    private boolean dispatchEvent(@NonNull final Event event, @NonNull final Object... args) {
        // The current state is read when the runnable runs, not when it is posted, so an event
        // queued before a transition goes to the new state. Always returns true.
        logger.post(new Runnable() {
            @Override
            public void run() {
                synchronized (state) {
                    state.currentState.handleEvent(event, args);
                }
            }
        });
        return true;
    }

    /**
     * State Transition.
     */
    private boolean setState(@NonNull State newState, @NonNull String reason) {
        // Every caller already holds this lock inside handleEvent, and Java monitors are
        // reentrant. Exit runs before the swap so the old state frees what it owns. Entry runs
        // after it, so client events posted during connect see the new state as current. For
        // example, going from connecting to publishing, exit sees connected set and skips the
        // release.
        synchronized (state) {
            Log2.info(TAG, "setState", state.currentState, "to", newState, "because '" + reason + "'");
            state.currentState.handleEvent(Event.state_exit);
            state.currentState = newState;
            state.currentState.handleEvent(Event.state_entry);

            // Update the analytics if needed
            if (state.analyticsEvent != null) {
                // Only an event that already exists is updated; the publishing state's entry
                // creates it.
                state.analyticsEvent.setConnectionState(newState.getStateId());
            }

            return true;
        }
    }

    private boolean checkGoToSendingPrePost(@NonNull final String reason) {
        // The tag carries the name of the state that started the check, because the check may run
        // from Ready or from SendingPrePost.
        final String TAG_STATE = TAG + "-" + StateNames.stateName(getStateId());
        Log2.debug(TAG_STATE, "checkGoToSendingPrePost", reason);

        StdCfgManager cfg = StdCfgManager.getInstance();

        // Each failed condition sends the machine to a fresh ReadyState, which also resets its
        // poll count.
        if (!cfg.isLiveTrackingEnabled()) {
            return setState(new ReadyState(), "cannot send pre post - live track not enabled");
        }

        if (!NetworkUtils.isOnline(getAppContext())) {
            return setState(new ReadyState(), "cannot send pre post - no network");
        }

        WorkoutLiveStateManager wlsm = WorkoutLiveStateManager.getInstance();
        WorkoutId workout = findActiveWorkout(wlsm);
        if (workout == null) {
            return setState(new ReadyState(), "cannot send pre post - no workout");
        }

        CloudUser currentUser = CloudUser.current();
        if (currentUser == null) {
            return setState(new ReadyState(), "cannot send pre post - no cloud user");
        }

        // The battery test, its analytics event and the issue broadcast run only until the test no
        // longer stops the session for a workout key. The key is stored after that, so later calls
        // for the same workout skip this block.
        if (!prefs.getString("stdWorkoutId-BatteryCheck", "").equals(LiveTrackPubSubManager.workoutKey(workout))) {
            Context context = getAppContext();

            // The result is later copied into the analytics event created when publishing starts.
            boolean batteryOpExcluded = PermissionChecker.hasDozePermissions(context);

            StdAnalyticsManager.trackEvent(new LiveTrackEvent(batteryOpExcluded));

            Log2.infoOrError(TAG_STATE, batteryOpExcluded, StateNames.stateName(getStateId()), "checkGoToSendingPrePost BatteryOptimizationExcluded=", batteryOpExcluded);

            if (!batteryOpExcluded) {
                StdLiveTrackIssueManager.broadcastTrackIssue(context, workout.getAppToken());
                StdAnalyticsManager.trackErrorWithReason("LiveTrack - Battery Optimization NOT Excluded", null);

                // A beta-plus profile stops here without storing the key, so it retries the test
                // on every later check. Other profiles only warn and carry on.
                if (CruxAppProfileType.isBetaPlus(cfg.getAppProfile(null))) {
                    return setState(new ReadyState(), "battery optimisation is NOT excluded");
                }
            }

            prefs.putString("stdWorkoutId-BatteryCheck", LiveTrackPubSubManager.workoutKey(workout));

            synchronized (state) {  // Remember so we can report to analytics
                state.batteryExcluded = batteryOpExcluded;
            }
        }

        // Get the currently selected route
        int routeId = -1;

        CruxRouteId cruxRouteId = StdRouteManager.getInstance().getSelectedRouteId();
        Log2.debugMessage(TAG_STATE, "checkGoToSendingPrePost selectedRoute=" + cruxRouteId);
        if (cruxRouteId != null) {
            ParseRoute parseRoute = ParseRoute.findLocal(cruxRouteId);
            Log2.debugMessage(TAG_STATE, "checkGoToSendingPrePost parseRoute=" + parseRoute);
            if (parseRoute != null) {
                // The route id stays -1 when no route is selected or no local copy exists. The
                // cloud id is chosen for the production or other endpoint by the owner type.
                routeId = parseRoute.getCloudRouteId(Endpoints.isProduction(currentUser.getOwnerType()));
            }
            Log2.debugMessage(TAG_STATE, "checkGoToSendingPrePost cloudRouteId=" + routeId);
        }

        CloudJsonObject.CloudObjectListener<CloudLiveTrackSession> cloudObjectListener = new CloudJsonObject.CloudObjectListener<CloudLiveTrackSession>() {
            @Override
            public void onSuccess(@NonNull NetResult netResult, @Nullable CloudLiveTrackSession liveTrackSession) {
                // pre_post_success is posted only for a successful result with a session. A
                // failure is only logged and the sending state eventually times out.
                boolean ok = netResult.isSuccessful() && (liveTrackSession != null);
                Log2.debugOrError(TAG_STATE, ok, "<< CloudLiveTrackSession onPreComplete in checkGoToSendingPrePost", netResult);
                if (!ok) return;

                if (netResult.isSuccessful()) {

                    dispatchEvent(Event.pre_post_success, liveTrackSession);
                }
            }
        };

        CloudLiveTrackSession liveTrackSession = CloudLiveTrackSession.createForRoute(currentUser.getOwner(), routeId);
        String preValue = LiveTrackPubSubManager.workoutKey(workout);
        // A stored key equal to this workout's key means a session was already created for it, so
        // the path logged as sendPut is taken; otherwise the one logged as sendPost.
        if (prefs.getString("stdWorkoutId", "").equals(preValue)) {
            Log2.debugMessage(TAG_STATE, ">> CloudLiveTrackSession sendPut in checkGoToSendingPrePost");
            liveTrackSession.upload(cloudObjectListener);
        } else {
            Log2.debugMessage(TAG_STATE, ">> CloudLiveTrackSession sendPost in checkGoToSendingPrePost");
            liveTrackSession.uploadReversed(cloudObjectListener);
        }

        // This runs on the handler thread, and the callback's event is posted to the same queue.
        // So the event is handled after this transition, even when the answer comes quickly.
        return setState(new SendingPrePostState(currentUser, workout), "pre post sent");
    }

    /**
     * Builds the payload for one publish. Each readable file is gzip-compressed and Base64-encoded
     * without line breaks into the fit array, and user_id is always set. workout_type, and for
     * outdoor workouts lat and lon, come from the active period. workout_state comes from the live
     * state, with null meaning completed. A null fits array leaves out the fit key, as in the
     * final empty publish.
     */
    @Nullable
    static JSONObject createPublishJson(int userId, @Nullable LiveState liveState, @Nullable File[] fits, @Nullable StdPeriod activeWorkout) {

        JSONObject jo = null;

        try {
            jo = new JSONObject();
            if (fits != null) {
                int totalBefore = 0;
                int totalAfter = 0;
                JSONArray ja = new JSONArray();
                for (File fit : fits) {
                    byte[] uncompressed = FileUtils.readBytes(fit);
                    // An unreadable file is logged and left out of the array; the rest are still
                    // sent.
                    if (uncompressed == null) {
                        Log2.error(TAG, "createPublishJson readBytes FAILED", fit);
                    } else {
                        totalBefore += uncompressed.length;
                        byte[] compressed = GzipCodec.compress(uncompressed);
                        totalAfter += compressed.length;
                        String base64CompressedFit = Base64.encodeToString(compressed, Base64.NO_WRAP);
                        ja.put(base64CompressedFit);
                    }
                }
                // Totals cover only the files that were read, so an unread file adds nothing to
                // either total.
                Log2.trace(TAG, "createPublishJson FIT compressed from", totalBefore, "to", totalAfter);
                jo.put("fit", ja);
            }
            jo.put("user_id", userId);

            if (activeWorkout != null) {

                int workoutType = activeWorkout.getCruxWorkoutType();
                jo.put("workout_type", workoutType);

                if (CruxWorkoutType.isOutdoor(workoutType)) {

                    Double lat = activeWorkout.getValue(CruxDataType.LAT);
                    Double lon = activeWorkout.getValue(CruxDataType.LON);

                    Log2.verbose(TAG, "createPublishJson location", lat, lon);
                    // Location is added only when both coordinates are present, never just one of
                    // them.
                    if ((lat != null) && (lon != null)) {
                        jo.put("lat", lat);
                        jo.put("lon", lon);
                    }
                }
            }

            if (liveState != null) {
                // UNKNOWN, LIVE_ACTIVE and LIVE all map to in_progress, and LIVE_PAUSED maps to
                // paused. Any other value adds no workout_state key.
                switch(liveState) {
                    case UNKNOWN:
                    case LIVE_ACTIVE:
                    case LIVE:
                        jo.put("workout_state", "in_progress");
                        break;
                    case LIVE_PAUSED:
                        jo.put("workout_state", "paused");
                        break;
                }
            } else {
                jo.put("workout_state", "completed");
            }

        } catch (Exception ex) {
            // The object is created before anything can throw, so a failure part way returns the
            // keys added so far rather than null.
            Log2.error(TAG, "createPublishJson Exception", ex);
            ex.printStackTrace();
        }

        return jo;
    }

    @Nullable
    private static WorkoutId findActiveWorkout(@NonNull WorkoutLiveStateManager wlsm) {
        // A workout recorded locally takes priority; a workout from the ELEMNT source is used only
        // when there is no local one.
        WorkoutId localWorkout = wlsm.findWorkoutBySource(WorkoutSource.LOCAL);
        if (localWorkout != null) {
            return localWorkout;
        }

        return wlsm.findWorkoutBySource(WorkoutSource.ELEMNT);
    }

    //----------------------------------------------------------------------------------------
    // Time tick
    //----------------------------------------------------------------------------------------

    @Override
    public void onTimeTick(long timeMs) {
        synchronized (state) {

            // The count goes to the state current at tick time. If a transition is already queued,
            // the poll posted below may be handled by the next state.
            state.currentState.pollCount++;  // May be used by sub-states

            // The analytics counter advances only on ticks whose timeMs is a multiple of 10, and
            // only while an event exists.
            if ((timeMs % 10 == 0) && (state.analyticsEvent != null)) {
                state.analyticsEvent.pollTenSeconds();
            }
        }

        // Posted outside the lock, so the tick itself does no state work.
        dispatchEvent(Event.poll);
    }
}
