/*
 * Runs one request/response exchange at a time with a connected device over a control point. It
 * covers four operations: writing user profile data, uploading a payload in 18-byte chunks,
 * collecting issue records, and querying supported workouts. Public calls and incoming packets
 * become ControlPointEvent values, handed under the stateHolder lock to the current UserDataState
 * object, which writes commands through the base class helpers and picks the next state. While an
 * operation runs, new requests get the busy code 2, and a poll timer feeds elapsed seconds to the
 * state for timeouts; the timer is stopped again in Ready. Results reach RecordingListener objects
 * through handler posts, and each finished, failed, cancelled or disconnected operation returns to
 * Ready.
 */
package app.fe.helper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.Capability;
import app.device.machine.RecordingControl;
import app.device.helper.ControlPointCommandHelper;
import app.log.LogFormat;
import app.log.Log2;
import app.log.PrefixLogger;
import app.env.Poller;
import app.packet.Packet;
import app.units.Weight;
import app.upload.packet.ItemUploadPacket;
import app.upload.packet.ItemUploadResponsePacket;
import app.upload.packet.RequestSupportedWorkoutPacket;
import app.upload.packet.ResponsePacket;
import app.upload.packet.UploadIssuesPacket;
import app.upload.packet.UploadIssuesResponsePacket;
import app.upload.packet.UserDataInputPacket;
import app.util2.SafeList;
import user.profile.UserProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Each public RecordingControl method that returns an int passes back the current state's
 * immediate code: 0 when accepted or ignored, 1 for an event the state does not expect, 2 when
 * busy and 4 when a request write fails.
 */
public class UserDataControlPointHelper extends ControlPointCommandHelper implements RecordingControl
{
    /**
     * Its prefix is replaced with the new state's name on every state change, so log lines show
     * which state produced them.
     */
    @NonNull private final PrefixLogger logger2 = new PrefixLogger("FEUserDataControlPointHelper");
    /**
     * Serves both as the lock for every state transition, event dispatch and sequence update, and
     * as the holder of that mutable data.
     */
    @NonNull private final StateHolder stateHolder = new StateHolder();
    /**
     * Copy-on-write set so listeners can be added or removed while a posted Runnable iterates it;
     * adding the same listener twice registers it once.
     */
    @NonNull private final CopyOnWriteArraySet<RecordingListener> listeners = new CopyOnWriteArraySet<>();

    public UserDataControlPointHelper(@NonNull ControlPointProvider controlPointProvider)
    {
        super(controlPointProvider, 57380);
        // Field initializers, pollTimer included, run before this body, so the timer exists here;
        // since StateHolder already starts in Ready, this call mainly logs, sets the logger prefix
        // and stops the timer.
        setState(new ReadyState());
    }

    @Override
    protected void onConnected()
    {
        super.onConnected();
        // Advertises the capability only once the connection is up, after the base class handling.
        registerCapability(Capability.CapabilityType.FEUserDataControlPoint);
    }

    @Override
    protected void onTransitionStart()
    {
        super.onTransitionStart();
        synchronized (stateHolder) {
            // Any operation in flight is aborted: the busy states report code 7 to listeners and
            // go back to Ready, while Ready just ignores the event.
            stateHolder.state.handleEvent(ControlPointEvent.on_app_disconnect);
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet)
    {
        // Maps incoming packet types to state-machine events; types not listed here are dropped.
        // Each state casts the packet to the class it expects for that event, e.g. a type 199
        // packet is read as an ItemUploadResponsePacket during an upload.
        switch (packet.getType())
        {
            // Type 203 bypasses the state machine and goes straight to listeners, so it is
            // delivered in every state and handled without taking the lock.
            case 203:
                notifyUserDataInEffect();
                break;
            // Type 204 carries unsolicited upload events; only UploadingItemState acts on them.
            case 204:
                synchronized (stateHolder) {
                    stateHolder.state.handleEvent(ControlPointEvent.send_item_event, packet);
                }
                break;
            case 199:
                synchronized (stateHolder) {
                    stateHolder.state.handleEvent(ControlPointEvent.send_item_rsp, packet);
                }
                break;
            // Reply to a user-data write; the same number is passed when each user-data packet is
            // written.
            case 201:
                synchronized (stateHolder) {
                    stateHolder.state.handleEvent(ControlPointEvent.send_user_data_rsp, packet);
                }
                break;
            // Reply to the single-byte supported-workouts request written with 202.
            case 202:
                synchronized (stateHolder) {
                    stateHolder.state.handleEvent(ControlPointEvent.get_supported_workouts_rsp, packet);
                }
                break;
            // Each issue record and the final status of issue collection arrive with type 205.
            case 205:
                synchronized (stateHolder) {
                    stateHolder.state.handleEvent(ControlPointEvent.get_issues_rsp, packet);
                }
                break;
        }
    }

    @Override
    protected void clearListeners() { listeners.clear(); }

    /**
     * Reentrant: called from inside handleEvent while the lock is already held. Ready stops the
     * poll timer; every other state restarts it, so a busy state's timeout checks use the timer's
     * elapsed seconds after this restart.
     */
    private void setState(@NonNull UserDataState newState)
    {
        synchronized (stateHolder) {
            logger2.info("setState", stateHolder.state, "to", newState);
            stateHolder.state = newState;
            logger2.setPrefix(newState.toString());
            if (newState.isReady())
                pollTimer.stop();
            else
                pollTimer.restart();
        }
    }

    // Request sequence counter, wraps back to 0 once it passes 1000
    private int nextSequence() {
        // Trace: at 1000 the check fails, 1000 is returned and the counter becomes 1001; the next
        // call sees 1001, resets to 0 and returns 0, so returned values run from 0 to 1000.
        synchronized (stateHolder) {
            if (stateHolder.sequence > 1000)
                stateHolder.sequence = 0;
            return stateHolder.sequence++;
        }
    }

    /**
     * Not routed through a state; runs for packet type 203.
     */
    private void notifyUserDataInEffect()
    {
        logger2.info("notifyUserDataInEffect");
        // Skips posting a Runnable when nobody listens; each notify method below repeats this
        // early return.
        if (listeners.isEmpty())
            return;

        // Listeners run later on the handler's thread, after this call returns. A callback that
        // calls a public method of this helper waits for the lock rather than running inside the
        // transition that posted it.
        handler.post(new Runnable() {
            public void run() {
                for (RecordingListener listener : listeners)
                {
                    listener.onStarted();
                }
            }
        });
    }

    /**
     * Reports the outcome of a user-data write: 0, 1 or 5 mapped from the device's reply, 6 on
     * timeout or 7 on disconnect.
     */
    private void notifySendUserDataResult(final int status)
    {
        logger2.info("notifySendUserDataResult", status);
        if (listeners.isEmpty())
            return;

        handler.post(new Runnable() {
            public void run() {
                for (RecordingListener listener : listeners)
                {
                    listener.onIntervalChanged(status);
                }
            }
        });
    }

    /**
     * Values outside 0 to 100 are logged and dropped; this filters the device-supplied percentages
     * from event code 13 and response opcode 36, as well as the locally computed ones.
     */
    private void notifySendUploadItemProgress(final int status)
    {
        if (status < 0 || status > 100) {
            logger2.error("notifySendUploadItemProgress invalid progressPercent", status);
            return;
        }
        // Verbose rather than info because this runs once per acknowledged chunk.
        logger2.verbose("notifySendUploadItemProgress", status);
        if (listeners.isEmpty())
            return;

        handler.post(new Runnable() {
            public void run() {
                for (RecordingListener listener : listeners)
                {
                    listener.onProgressChanged(status);
                }
            }
        });
    }

    /**
     * Final upload outcome: 0 from event code 12 or an accepted finish reply, 1 from event code 11
     * or any failed check, 3 after a cancel, 6 on timeout and 7 on disconnect.
     */
    private void notifySendUploadItemResult(final int status, @NonNull final RecordingPayload item)
    {
        logger2.info("notifySendUploadItemResult", status, item);
        if (listeners.isEmpty())
            return;

        handler.post(new Runnable() {
            public void run() {
                for (RecordingListener listener : listeners)
                {
                    listener.onDataUpdate(status, item);
                }
            }
        });
    }

    /**
     * Progress here is the number of issue records collected so far, not a percentage.
     */
    private void notifyGetIssuesProgress(final int progress)
    {
        logger2.info("notifyGetIssuesProgress", progress);
        if (listeners.isEmpty())
            return;

        handler.post(new Runnable() {
            public void run() {
                for (RecordingListener listener : listeners)
                {
                    listener.onStatusChanged(progress);
                }
            }
        });
    }

    /**
     * issues is the list held by GettingIssuesState and is passed by reference. Every caller
     * switches to Ready right after this, so nothing is added to the list once listeners have it.
     */
    private void notifyGetIssuesResult(final int result, @NonNull final Collection<RecordingSample> issues)
    {
        logger2.info("notifyGetIssuesResult", result, issues.size());
        if (listeners.isEmpty())
            return;

        handler.post(new Runnable() {
            public void run() {
                for (RecordingListener listener : listeners)
                {
                    listener.onSamplesUpdate(result, issues);
                }
            }
        });
    }

    /**
     * vendor and supportedWorkouts are filled only when result is 0; the failure, timeout and
     * disconnect paths pass null for both.
     */
    private void notifyGetSupportedWorkouts(final int result, @Nullable final Integer vendor, @Nullable final List<Integer> supportedWorkouts)
    {
        logger2.info("notifyGetSupportedWorkouts", result, vendor);
        if (listeners.isEmpty())
            return;

        handler.post(new Runnable() {
            public void run() {
                for (RecordingListener listener : listeners)
                {
                    listener.onSummary(result, vendor, supportedWorkouts);
                }
            }
        });
    }

    /**
     * The encoder may split the data into several packets; they are written in order, each with
     * 201, and the loop stops at the first failed write. Packets written before a failure are not
     * undone, and the caller stays in Ready.
     */
    private boolean sendUserDataReq(@Nullable Weight weight, @Nullable Integer birthYear, @Nullable UserProfile.Gender gender, @Nullable String displayName)
    {
        ArrayList<byte[]> packets = UserDataInputPacket.encodeRequest(weight, birthYear, gender, displayName);
        // An empty encoding counts as failure, so the caller returns 4 and stays in Ready.
        if (packets.isEmpty()) {
            logger2.error("sendUserDataReq no packets");
            return false;
        }

        boolean success = true;
        for (byte[] packet : packets)
        {
            success = sendWriteCommandDefault(packet, 201).success();
            if (!success)
                break;
        }
        return success;
    }

    /**
     * Opens an upload; UploadingItemState treats a type 199 reply with opcode 31 as the go-ahead
     * for the first chunk.
     */
    private boolean sendBeginUploadReq(@NonNull RecordingPayload item)
    {
        logger2.info("sendBeginUploadReq", item);
        // Each write with an offset takes a fresh value from the shared counter.
        final int seq = nextSequence();
        return sendWriteCommandWithOffset(ItemUploadResponsePacket.encodeStatusRequest(item), 199, seq).success();
    }

    /**
     * Sent by sendNextUploadChunk once every payload byte has been acknowledged; the reply with
     * opcode 33 completes the upload.
     */
    private boolean sendFinishMessage(@NonNull RecordingPayload item)
    {
        logger2.info("sendFinishMessage");
        final int seq = nextSequence();
        return sendWriteCommandWithOffset(ItemUploadResponsePacket.encodeUploadRequest(item), 199, seq).success();
    }

    /**
     * Starts issue collection; records then arrive as type 205 packets.
     */
    private boolean sendGetAllIssuesReq()
    {
        logger2.info("sendGetAllIssuesReq");
        final int seq = nextSequence();
        return sendWriteCommandWithOffset(UploadIssuesResponsePacket.encodeIssuesRequest(), 200, seq).success();
    }

    /**
     * A single opcode byte, written when the caller cancels issue collection.
     */
    private boolean sendCancelGetAllIssuesReq()
    {
        logger2.info("sendCancelGetAllIssuesReq");
        final int seq = nextSequence();
        return writeByteWithOffset(UploadIssuesResponsePacket.getFetchCompleteOpCode(), 200, seq).success();
    }

    /**
     * Unlike the other requests, this one is written without a sequence value.
     */
    private boolean sendGetSupportedWorkoutsReq()
    {
        logger2.info("sendGetSupportedWorkoutsReq");
        return writeByte(RequestSupportedWorkoutPacket.getRequestOpCode(), 202).success();
    }

    /**
     * Sent on cancel; the state moves to Ready and reports code 3 whatever the write result.
     */
    private boolean sendCancelUploadItemReq()
    {
        logger2.info("sendCancelUploadItemReq");
        final int seq = nextSequence();
        return writeByteWithOffset(ItemUploadResponsePacket.getIssueOpCode(), 199, seq).success();
    }

    /**
     * Written from the upload state's poll handling every third elapsed second.
     */
    private boolean sendGetUploadProcessingStatus()
    {
        logger2.info("sendGetUploadProcessingStatus");
        final int seq = nextSequence();
        return writeByteWithOffset(ItemUploadResponsePacket.getFetchOpCode(), 199, seq).success();
    }

    /**
     * Sends the profile fields (weight, birth year, gender, display name). Returns 0 when every
     * packet is written and SendingUserData begins, 4 if a write fails, or 2 if another operation
     * is running.
     */
    @Override
    public int startRecording(@Nullable Weight weightUnits, @Nullable Integer yearOfBirth, @Nullable UserProfile.Gender genderType, @Nullable String userDisplayName)
    {
        logger2.info("sendUserData", weightUnits, yearOfBirth, genderType, userDisplayName);
        synchronized (stateHolder) {
            return stateHolder.state.handleEvent(
                    ControlPointEvent.send_user_data_req, weightUnits, yearOfBirth, genderType, userDisplayName);
        }
    }

    @Override
    public void stopRecording()
    {
        // Only SendingUserDataState acts on this, dropping back to Ready without a device message
        // or listener callback; the other states ignore it.
        logger2.info("cancelUserDataUpload");
        synchronized (stateHolder) {
            stateHolder.state.handleEvent(ControlPointEvent.send_user_data_cancel);
        }
    }

    /**
     * Starts a payload upload; returns 0 once the opening request is written, 4 if that write
     * fails, or 2 while busy.
     */
    @Override
    public int startSession(@NonNull RecordingPayload item)
    {
        logger2.info("sendUploadItem", item);
        synchronized (stateHolder) {
            return stateHolder.state.handleEvent(ControlPointEvent.send_item_req, item);
        }
    }

    @Override
    public void pauseRecording()
    {
        // UploadingItemState sends a cancel and reports code 3; Ready, SendingUserData and
        // GettingSupportedWorkouts ignore it.
        logger2.info("cancelUploadItem");
        synchronized (stateHolder) {
            stateHolder.state.handleEvent(ControlPointEvent.send_item_cancel);
        }
    }

    @Override
    public void resumeRecording()
    {
        // GettingIssuesState sends a cancel byte, reports code 3 with the records gathered so far
        // and returns to Ready; every other state ignores it.
        logger2.info("cancelGetAllIssues");
        synchronized (stateHolder) {
            stateHolder.state.handleEvent(ControlPointEvent.get_issues_cancel);
        }
    }

    @Override
    public int getRecordingStatus()
    {
        // Starts issue collection; returns 0 if the request is written, 4 on write failure, or 2
        // while busy.
        logger2.info("sendGetIssues");
        synchronized (stateHolder) {
            return stateHolder.state.handleEvent(ControlPointEvent.get_issues_req);
        }
    }

    @Override
    public void addListener(@NonNull RecordingListener handler)
    {
        // Listeners may be added at any time; a posted callback already iterating sees the set as
        // it was when iteration began.
        listeners.add(handler);
    }

    @Override
    public void removeListener(@NonNull RecordingListener handler)
    {
        listeners.remove(handler);
    }

    @Override
    public int getLastError() {
        // Starts the supported-workouts query and returns the current state's immediate code (0, 4
        // or 2); the vendor and list arrive later through listeners.
        logger2.info("sendGetSupportedWorkouts");
        synchronized (stateHolder) {
            return stateHolder.state.handleEvent(ControlPointEvent.get_supported_workouts_req);
        }
    }

    /**
     * Return code for an event that was accepted or deliberately ignored.
     */
    private static final int ZERO = 0;
    /**
     * Each subclass instance represents one state. Per-operation data such as upload counters
     * lives in the instance, and every transition creates a fresh instance, so nothing carries
     * over between operations.
     */
    private abstract class UserDataState
    {
        /**
         * Called only with the stateHolder lock held. args depend on the event: poll carries
         * elapsed seconds as a Long, response events carry the packet, and send_user_data_req
         * carries the four profile fields.
         */
        abstract int handleEvent(@NonNull UserDataControlPointHelper.ControlPointEvent event, @NonNull Object... args);

        protected int ignoreEvent(@NonNull ControlPointEvent event)
        {
            logger2.verbose("handleEvent", event, "ignored");
            return ZERO;
        }

        /**
         * Code 2: another operation is in progress.
         */
        protected int rejectBusy(@NonNull UserDataControlPointHelper.ControlPointEvent event)
        {
            logger2.warn("handleEvent", event, "busy");
            return 2;
        }

        /**
         * Code 1: the event does not belong in this state; it is also returned after an assertion
         * report for unlisted events.
         */
        protected int rejectUnexpected(@NonNull ControlPointEvent event)
        {
            logger2.error("handleEvent", event, "unexpected");
            return 1;
        }

        @Override
        public abstract String toString();

        /**
         * Only ReadyState returns true; setState uses this to stop or restart the poll timer.
         */
        boolean isReady() { return false; }
    }

    private class ReadyState extends UserDataState
    {
        /**
         * Only requests start operations here; each enters its busy state only when its write
         * succeeded, otherwise it returns 4 and stays Ready.
         */
        int handleEvent(@NonNull UserDataControlPointHelper.ControlPointEvent event, @NonNull Object... args)
        {
            switch (event)
            {
                case send_user_data_req:
                {
                    // Argument order matches the varargs passed by startRecording.
                    Weight weightUnits = (Weight)args[0];
                    Integer yearOfBirth = (Integer)args[1];
                    UserProfile.Gender genderType = (UserProfile.Gender)args[2];
                    String userDisplayName = (String)args[3];
                    if (sendUserDataReq(weightUnits, yearOfBirth, genderType, userDisplayName))
                    {
                        setState(new SendingUserDataState());
                        return ZERO;
                    }
                    // At least one user-data packet failed to write, or the encoder produced none.
                    return 4;
                }
                case send_user_data_cancel:
                case get_issues_cancel:
                case send_item_cancel:
                    return ignoreEvent(event);
                case get_supported_workouts_req:
                    if (!sendGetSupportedWorkoutsReq())
                    {
                        logger2.error("handleEvent", event, "sendGetSupportedWorkoutsReq FAILED");
                        return 4;
                    }
                    logger2.info("handleEvent", event, "sendGetSupportedWorkoutsReq OK");
                    setState(new GettingSupportedWorkoutsState());
                    return ZERO;
                case get_issues_req:
                    if (!sendGetAllIssuesReq())
                    {
                        logger2.error("handleEvent", event, "sendGetAllIssuesReq FAILED");
                        return 4;
                    }
                    logger2.info("handleEvent", event, "sendGetAllIssuesReq OK");
                    setState(new GettingIssuesState());
                    return ZERO;
                case send_item_req:
                {
                    RecordingPayload item = (RecordingPayload)args[0];
                    if (sendBeginUploadReq(item))
                    {
                        logger2.info("sendUploadItem sendItemUploadPacket OK");
                        setState(new UploadingItemState(item));
                        return ZERO;
                    }
                    logger2.error("sendUploadItem sendItemUploadPacket FAILED");
                    return 4;
                }
                case on_app_disconnect:
                    return ignoreEvent(event);
                // Responses and polls have no operation to belong to in Ready, so they are logged
                // as unexpected and dropped.
                case poll:
                case send_user_data_rsp:
                case get_supported_workouts_rsp:
                case get_issues_rsp:
                case send_item_rsp:
                case send_item_event:
                    return rejectUnexpected(event);
                default:
                    // Every current event has a case above, so this is reached only by an enum
                    // value added later.
                    Log2.reportAssertion(event);
                    return rejectUnexpected(event);
            }
        }

        boolean isReady() { return true; }

        @Override
        @NonNull
        public String toString() { return "Ready"; }
    }

    /**
     * Request and cancel events come from the public methods, response and event entries from
     * processPacket, poll from the timer and on_app_disconnect from onTransitionStart.
     */
    private enum ControlPointEvent {
        poll, send_user_data_cancel, send_user_data_rsp, get_supported_workouts_req, get_supported_workouts_rsp,
        get_issues_req, get_issues_cancel, get_issues_rsp, send_item_req, send_item_cancel, send_item_event,
        send_item_rsp, send_user_data_req, on_app_disconnect
    }

    /**
     * Waits for the single reply to a user-data write.
     */
    private class SendingUserDataState extends UserDataState
    {
        int handleEvent(@NonNull UserDataControlPointHelper.ControlPointEvent event, @NonNull Object... args)
        {
            switch (event)
            {
                case poll:
                    long sessionSeconds = (long)args[0];
                    // An elapsed value of 4 is the first that exceeds 3; it reports timeout code 6
                    // and returns to Ready.
                    if (sessionSeconds > 3)
                    {
                        logger2.error("handleEvent", event, "TIMEOUT");
                        notifySendUserDataResult(6);
                        setState(new ReadyState());
                    }
                    return ZERO;
                case send_user_data_rsp:
                    UserDataInputPacket rsp = (UserDataInputPacket)args[0];
                    // Device codes 0 and 2 map to listener result 1, 1 maps to 0 and 3 maps to 5;
                    // any other code notifies nothing but still ends the operation.
                    switch (rsp.getUserDataCode())
                    {
                        case 0:
                            notifySendUserDataResult(1);
                            break;
                        case 1:
                            notifySendUserDataResult(0);
                            break;
                        case 2:
                            notifySendUserDataResult(1);
                            break;
                        case 3:
                            notifySendUserDataResult(5);
                            break;
                    }
                    setState(new ReadyState());
                    return ZERO;
                case send_user_data_cancel:
                    // Cancel ends the wait locally; nothing is sent to the device and listeners
                    // get no result.
                    logger2.warn("handleEvent", event, "go to ready");
                    setState(new ReadyState());
                    return ZERO;
                case get_issues_cancel:
                case send_item_cancel:
                    return ignoreEvent(event);
                case get_supported_workouts_rsp:
                case get_issues_rsp:
                case send_item_rsp:
                case send_item_event:
                    return rejectUnexpected(event);
                case on_app_disconnect:
                    notifySendUserDataResult(7);
                    setState(new ReadyState());
                    // falls through: still reported as unexpected
                case get_supported_workouts_req:
                case send_user_data_req:
                case get_issues_req:
                case send_item_req:
                    // On the disconnect path this guard skips the busy reply, so control continues
                    // into default.
                    if (event != ControlPointEvent.on_app_disconnect)
                        return rejectBusy(event);
                default:
                    Log2.reportAssertion(event);
                    return rejectUnexpected(event);
            }
        }

        @NonNull
        @Override public String toString() { return "SendingUserData"; }
    }

    /**
     * Tracks one upload: the device first accepts the item (opcode 31), then acknowledges each
     * chunk (opcode 32), and finally confirms the finish message (opcode 33).
     */
    private class UploadingItemState extends UserDataState
    {
        /**
         * Chunk index placed in each chunk packet; the device must echo it in the
         * acknowledgement's offset.
         */
        private int sequenceNumber = 0;
        /**
         * Length of the chunk awaiting acknowledgement, added to bytesSent only when that
         * acknowledgement arrives.
         */
        private int chunkLength = 0;
        /**
         * Bytes the device has acknowledged, which is also the start index of the next chunk.
         */
        private int bytesSent = 0;
        @NonNull private final RecordingPayload item;

        UploadingItemState(@NonNull RecordingPayload item) { this.item = item; }

        @Override
        int handleEvent(@NonNull UserDataControlPointHelper.ControlPointEvent event, @NonNull Object... args)
        {
            switch (event)
            {
                case poll:
                    long sessionSeconds = (long)args[0];
                    // Times out once elapsed seconds exceed 16; pollTimer.reset() is called after
                    // each accepted begin or chunk reply.
                    if (sessionSeconds > 16)
                    {
                        logger2.error("handleEvent", event, "TIMEOUT");
                        notifySendUploadItemResult(6, item);
                        setState(new ReadyState());
                    }
                    else
                    {
                        // Request the upload processing status every 3 seconds
                        if (sessionSeconds % 3 == 0) {
                            // Elapsed values such as 3, 6, 9, 12 and 15 trigger this request.
                            sendGetUploadProcessingStatus();
                        }
                    }
                    return ZERO;
                case send_item_event:
                {
                    // Unsolicited events leave the state unchanged: code 11 reports result 1, 12
                    // reports 0, and 13 forwards the item index field as a progress percentage.
                    ItemUploadPacket eventPkt = (ItemUploadPacket)args[0];
                    int eventCode = eventPkt.getOpCode();
                    switch (eventCode)
                    {
                        case 11:
                            notifySendUploadItemResult(1, item);
                            break;
                        case 12:
                            notifySendUploadItemResult(0, item);
                            break;
                        case 13:
                            int progressPercent = eventPkt.getItemIndex();
                            notifySendUploadItemProgress(progressPercent);
                            break;
                        default:
                            logger2.error("handleEvent", event, "unexpected eventCode", eventCode);
                            break;
                    }
                    return ZERO;
                }
                case send_item_rsp:
                    ItemUploadResponsePacket rsp = (ItemUploadResponsePacket)args[0];
                    // rspCode is the response status checked for opcodes 31 to 33; the opcode
                    // picks which upload step this reply belongs to.
                    int rspCode = rsp.getRspCode5();
                    int responseOpCode = rsp.getOpCode();
                    switch (responseOpCode)
                    {
                        // These opcodes need no action during an upload and are only logged.
                        case 0:
                        case 1:
                        case 11:
                        case 35:
                        case 51:
                        case 52:
                            logger2.verbose("handleEvent", event, "ignoring", responseOpCode);
                            return ZERO;
                        case 36:
                        {
                            // Device-reported percentage; the notifier drops it if outside 0 to
                            // 100.
                            int progressPercent = rsp.getResultA();
                            notifySendUploadItemProgress(progressPercent);
                            return ZERO;
                        }
                        // Begin acknowledgement: the device must report success and a zero status,
                        // and echo the item's sequence as its argument, before the first chunk
                        // (bytesSent 0) goes out.
                        case 31:
                    {
                        if (!ResponsePacket.ResponseCodes.isSuccessCode(rspCode)) {
                            logger2.error("handleEvent", event, "rspCode", rspCode);
                            notifySendUploadItemResult(1, item);
                            setState(new ReadyState());
                            return ZERO;
                        }
                        int errorCode = rsp.getStatus();
                        if (errorCode != 0) {
                            logger2.error("handleEvent", event, "errorCode", errorCode);
                            notifySendUploadItemResult(1, item);
                            setState(new ReadyState());
                            return ZERO;
                        }
                        Integer maybeItemType = rsp.getArgument();
                        int itemType = item.getSequence();
                        // A null argument also counts as a mismatch; the comparison unboxes the
                        // Integer only after the null check.
                        if (maybeItemType == null || maybeItemType != itemType) {
                            logger2.error("handleEvent", errorCode, "itemType mismatch actual=" + maybeItemType, "expected=" + itemType);
                            notifySendUploadItemResult(1, item);
                            setState(new ReadyState());
                            return ZERO;
                        }
                        if (!sendNextUploadChunk())
                        {
                            logger2.error("handleEvent", event, "sendNextUploadChunk FAILED");
                            notifySendUploadItemResult(1, item);
                            setState(new ReadyState());
                            return ZERO;
                        }
                        logger2.info("handleEvent", event, "OK");
                        // Reset after each accepted step; the poll case compares the timer's
                        // elapsed seconds to its timeout.
                        pollTimer.reset();
                        return ZERO;
                    }
                        // Chunk acknowledgement: the offset must equal the index of the chunk in
                        // flight, then the counters advance and the next chunk or the finish
                        // message is sent.
                        case 32:
                        {
                            if (!ResponsePacket.ResponseCodes.isSuccessCode(rspCode)) {
                                logger2.error("handleEvent", event, "rspCode", rspCode);
                                notifySendUploadItemResult(1, item);
                                setState(new ReadyState());
                                return ZERO;
                            }
                            int errorCode = rsp.getStatus();
                            if (errorCode != 0) {
                                logger2.error("handleEvent", event, "errorCode", errorCode);
                                notifySendUploadItemResult(1, item);
                                setState(new ReadyState());
                                return ZERO;
                            }
                            int rspSequenceNumber = rsp.getOffset();
                            if (rspSequenceNumber != sequenceNumber) {
                                logger2.error("handleEvent", errorCode, "sequence number mismatch actual=" + rspSequenceNumber, "expected=" + sequenceNumber);
                                notifySendUploadItemResult(1, item);
                                setState(new ReadyState());
                                return ZERO;
                            }
                            // Order matters: bytesSent must include the acknowledged chunk before
                            // sendNextUploadChunk computes what remains, and chunkLength is
                            // cleared so that length is not added again.
                            sequenceNumber += 1;
                            bytesSent = bytesSent + chunkLength;
                            chunkLength = 0;
                            if (!sendNextUploadChunk()) {
                                logger2.error("handleEvent", event, "sendNextUploadChunk FAILED");
                                notifySendUploadItemResult(1, item);
                                setState(new ReadyState());
                                return ZERO;
                            }
                            logger2.info("handleEvent", event, "OK");
                            pollTimer.reset();
                            // Computed in floating point, then truncated. With a 40-byte payload,
                            // acknowledgements bring bytesSent to 18, 36 and 40, giving 45, 90 and
                            // 100 percent.
                            int progressPercent = (int) (bytesSent * 100.0 / item.getPayload().length);
                            notifySendUploadItemProgress(progressPercent);
                            return ZERO;
                        }
                        // Finish acknowledgement: the same success, status and item checks as
                        // opcode 31, after which result 0 is reported and the upload ends.
                        case 33:
                        {
                            if (!ResponsePacket.ResponseCodes.isSuccessCode(rspCode)) {
                                logger2.error("handleEvent", event, "rspCode", rspCode);
                                notifySendUploadItemResult(1, item);
                                setState(new ReadyState());
                                return ZERO;
                            }
                            int errorCode = rsp.getStatus();
                            if (errorCode != 0) {
                                logger2.error("handleEvent", event, "errorCode", errorCode);
                                notifySendUploadItemResult(1, item);
                                setState(new ReadyState());
                                return ZERO;
                            }
                            Integer maybeItemType = rsp.getArgument();
                            int itemType = item.getSequence();
                            if (maybeItemType == null || maybeItemType != itemType) {
                                logger2.error("handleEvent", errorCode, "itemType mismatch actual=" + maybeItemType, "expected=" + itemType);
                                notifySendUploadItemResult(1, item);
                                setState(new ReadyState());
                                return ZERO;
                            }
                            notifySendUploadItemResult(0, item);
                            logger2.info("handleEvent", event, "SUCCESS");
                            setState(new ReadyState());
                            return ZERO;
                        }
                    }
                    // Any other opcode is accepted and leaves the upload running.
                    return ZERO;
                case send_user_data_cancel:
                case get_issues_cancel:
                    return ignoreEvent(event);
                case send_item_cancel:
                    // The write result is only logged; the upload ends with code 3 either way.
                    boolean success = sendCancelUploadItemReq();
                    logger2.infoOrError(success, "handleEvent", event, "sendCancelUploadItemReq", LogFormat.okOrFailed(success));
                    notifySendUploadItemResult(3, item);
                    setState(new ReadyState());
                    return ZERO;
                case get_supported_workouts_req:
                case send_user_data_req:
                case get_issues_req:
                case send_item_req:
                    return rejectBusy(event);
                case get_supported_workouts_rsp:
                case send_user_data_rsp:
                case get_issues_rsp:
                    return rejectUnexpected(event);
                case on_app_disconnect:
                    notifySendUploadItemResult(7, item);
                    setState(new ReadyState());
                    return ZERO;
                default:
                    Log2.reportAssertion(event);
                    return rejectUnexpected(event);
            }
        }

        /**
         * Sends the next slice of at most 18 bytes starting at bytesSent, or the finish message
         * once nothing remains; returns whether the write succeeded.
         */
        private boolean sendNextUploadChunk()
        {
            int bytesRemaining = item.getPayload().length - bytesSent;
            // Negative only if bytesSent has grown past the payload length.
            if (bytesRemaining < 0)
            {
                logger2.error("sendNextUploadChunk invalid bytesRemaining", bytesRemaining);
                return false;
            }
            else if (bytesRemaining == 0)
            {
                if (!sendFinishMessage(item))
                {
                    logger2.error("sendNextUploadChunk sendFinishMessage FAILED");
                    return false;
                }
                logger2.info("sendNextUploadChunk sendFinishMessage OK");
                return true;
            } else {
                // Example: with 40 bytes and bytesSent 36, 4 bytes remain, so this chunk is 4
                // bytes long, copied from index 36 up to 40.
                chunkLength = Math.min(bytesRemaining, 18);
                byte[] chunk = Arrays.copyOfRange(item.getPayload(), bytesSent, bytesSent + chunkLength);
                byte[] packet = ItemUploadResponsePacket.encodeChunk(sequenceNumber, chunk);
                // The chunk index goes inside the packet, while the shared counter supplies the
                // write's separate sequence value.
                return sendWriteCommandWithOffset(packet, 199, nextSequence()).success();
            }
        }
        @NonNull
        @Override public String toString() { return "UploadingItem"; }
    }

    /**
     * Collects issue records as they arrive, until a terminal reply, timeout, cancel or
     * disconnect.
     */
    private class GettingIssuesState extends UserDataState
    {
        /**
         * Records gathered so far; handed to listeners by reference on every terminal path.
         */
        @NonNull final SafeList<RecordingSample> issues = new SafeList<>();

        @Override
        int handleEvent(@NonNull UserDataControlPointHelper.ControlPointEvent event, @NonNull Object... args)
        {
            switch (event)
            {
                case poll:
                    long sessionSeconds = (long)args[0];
                    if (sessionSeconds > 16)
                    {
                        logger2.error("handleEvent", event, "TIMEOUT");
                        notifyGetIssuesResult(6, issues);
                        setState(new ReadyState());
                    }
                    return ZERO;
                case get_issues_rsp:
                    UploadIssuesPacket rsp = (UploadIssuesPacket)args[0];
                    int type = rsp.getIssueType();
                    // Type 2 appends one record and reports the new count; types 0 and 1 end the
                    // operation with result 0 or 1; any other type is dropped without leaving the
                    // state.
                    switch (type)
                    {
                        case 0:
                            logger2.info("handleEvent", event, type);
                            notifyGetIssuesResult(0, issues);
                            setState(new ReadyState());
                            break;
                        case 1:
                            logger2.error("handleEvent", event, type);
                            notifyGetIssuesResult(1, issues);
                            setState(new ReadyState());
                            break;
                        case 2:
                            RecordingSample issue = rsp.getIssueData();
                            // A type 2 packet without issue data is reported as an assertion and
                            // skipped.
                            if (issue != null)
                            {
                                issues.add(issue);
                                notifyGetIssuesProgress(issues.size());
                            }
                            else
                            {
                                Log2.reportAssertion("UploadIssuesPacketType type ISSUE had null issue");
                            }
                            break;
                    }
                    return ZERO;
                case get_supported_workouts_req:
                case send_user_data_req:
                case get_issues_req:
                case send_item_req:
                    return rejectBusy(event);
                case get_supported_workouts_rsp:
                case send_user_data_rsp:
                    return rejectUnexpected(event);
                case get_issues_cancel:
                    // Written before listeners hear code 3; the list passed along holds only
                    // records received before the cancel.
                    boolean success = sendCancelGetAllIssuesReq();
                    logger2.infoOrError(success, "handleEvent", event, "sendCancelGetAllIssuesReq", LogFormat.okOrFailed(success));
                    notifyGetIssuesResult(3, issues);
                    setState(new ReadyState());
                    return ZERO;
                case send_user_data_cancel:
                    return ignoreEvent(event);
                case on_app_disconnect:
                    notifyGetIssuesResult(7, issues);
                    setState(new ReadyState());
                    // falls through: still reported as unexpected
                default:
                    Log2.reportAssertion(event);
                    return rejectUnexpected(event);
            }
        }

        @NonNull
        @Override public String toString() { return "GettingIssues"; }
    }

    /**
     * Waits for the one reply to the supported-workouts request.
     */
    private class GettingSupportedWorkoutsState extends UserDataState
    {
        @Override
        int handleEvent(@NonNull UserDataControlPointHelper.ControlPointEvent event, @NonNull Object... args)
        {
            switch (event)
            {
                case poll:
                    long sessionSeconds = (long)args[0];
                    // Elapsed seconds must exceed 12 before timeout code 6 is reported with null
                    // vendor and list.
                    if (sessionSeconds > 12)
                    {
                        logger2.error("handleEvent", event, "TIMEOUT");
                        notifyGetSupportedWorkouts(6, null, null);
                        setState(new ReadyState());
                    }
                    return ZERO;
                case get_supported_workouts_rsp:
                    RequestSupportedWorkoutPacket rsp = (RequestSupportedWorkoutPacket)args[0];
                    int rspCode = rsp.getRspCode5();
                    // The vendor and list are read only from a successful reply; a failed one
                    // reports 1 with nulls.
                    if (ResponsePacket.ResponseCodes.isSuccessCode(rspCode))
                        notifyGetSupportedWorkouts(0, rsp.getVendor(), rsp.getSupportedWorkouts());
                    else
                        notifyGetSupportedWorkouts(1, null, null);
                    setState(new ReadyState());
                    return ZERO;
                case get_supported_workouts_req:
                case send_user_data_req:
                case get_issues_req:
                case send_item_req:
                    return rejectBusy(event);
                case send_user_data_rsp:
                case get_issues_rsp:
                case send_item_rsp:
                case send_item_event:
                    return rejectUnexpected(event);
                case get_issues_cancel:
                case send_user_data_cancel:
                case send_item_cancel:
                    // Cancels for the other operations do not apply here.
                    return ignoreEvent(event);
                case on_app_disconnect:
                    notifyGetSupportedWorkouts(7, null, null);
                    setState(new ReadyState());
                    // falls through: still reported as unexpected
                default:
                    Log2.reportAssertion(event);
                    return rejectUnexpected(event);
            }
        }

        @NonNull
        @Override public String toString() { return "GettingSupportedWorkouts"; }
    }

    /**
     * Fields are read and written only inside synchronized blocks on this object.
     */
    private class StateHolder {
        /**
         * Starts in Ready, so the constructor's setState call has a valid previous state to log.
         */
        @NonNull UserDataState state = new ReadyState();
        /**
         * Shared by every operation that writes with an offset.
         */
        int sequence = 0;
    }

    /**
     * Fires onPoll while a busy state is current; setState stops it in Ready and restarts it
     * otherwise.
     */
    @NonNull private final Poller pollTimer = new Poller(1000, "FEUserDataControlPointHelper")
    {
        @Override
        protected void onPoll()
        {
            // Holding the lock makes a timeout transition atomic with respect to packets and
            // public calls arriving at the same time.
            synchronized (stateHolder) {
                long sessionSeconds = pollTimer.getElapsedSeconds();
                // Tick logging only on multiples of 5 keeps the verbose log short.
                if (sessionSeconds % 5 == 0) {
                    logger2.verbose("onPoll");
                }
                // Elapsed seconds are boxed to a Long here and unboxed by each state's poll case;
                // ReadyState treats a poll as unexpected.
                stateHolder.state.handleEvent(ControlPointEvent.poll, sessionSeconds);
            }
        }
    };
}
