/*
 * Runs a device's activity and summary downloads as a small state machine over control-point
 * packets, and passes the device's other replies on to registered listeners. Public calls, the
 * poller's ticks and incoming packets all become event codes that go to handleEvent. Under the
 * lock on state14, handleEvent dispatches each event to the handler for the current state. A
 * summary download moves READY → WAIT_SUMMARY_HEADER → WAIT_SUMMARY_BODY → READY. An activity
 * download moves READY → WAIT_ACTIVITY_HEADER → WAIT_ACTIVITY_BODY for each queued activity,
 * returning to the header state until the ActivityQueue is empty. Data parts must carry
 * consecutive 8-bit sequence numbers, and the poller's elapsed time ends a transfer that goes
 * silent for too long.
 */
package app.device.helper;

import app.ant.queue.DeviceFeatures;
import app.codec.ByteReader;
import app.device.api.ActivityDownload;
import app.device.api.Capability;
import app.env.RunnablePoller;
import app.log.Log2;
import app.log.PrefixLogger;
import app.packet.Packet;
import c.i.c.l.txcp.AbortOperationPacket;
import c.i.c.l.txcp.ActivityEndedPacket;
import c.i.c.l.txcp.ActivityPartPacket;
import c.i.c.l.txcp.ActivitySession;
import c.i.c.l.txcp.ActivityStartedPacket;
import c.i.c.l.txcp.EraseActivitiesPacket;
import c.i.c.l.txcp.GetActivityPacket;
import c.i.c.l.txcp.GetCurrentSummaryPacket;
import c.i.c.l.txcp.GetDeviceTimePacket;
import c.i.c.l.txcp.GetSummariesPacket;
import c.i.c.l.txcp.SetDeviceTimePacket;
import c.i.c.l.txcp.StopActivityPacket;
import c.i.c.l.txcp.SummariesPartPacket;
import c.i.c.l.txcp.TxcpSummary;
import app.sensor.model.DeviceType;
import app.units.TimeInstant;
import app.util2.Pair;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public class ActivityDownloader extends ControlPointCommandHelper implements ActivityDownload {
    /**
     * Compared with timer.getElapsed() in both activity wait states. Once 20000 has elapsed since
     * the last restart, the device is sent an abort and each activity still queued fails with
     * TIMEOUT.
     */
    private static final long ACTIVITY_TIMEOUT_MS = 20000;
    /**
     * Same limit as ACTIVITY_TIMEOUT_MS, checked in the two summary wait states. On expiry the
     * summary download fails with TIMEOUT after an abort is sent.
     */
    private static final long SUMMARY_TIMEOUT_MS = 20000;

    private static final int ACTIVITY_TIMEOUT_TICKS = 20000;
    private static final int SUMMARY_TIMEOUT_TICKS = 20000;

    /**
     * Static, so all instances write through one logger; setState hands it the new state's name
     * through setPrefix.
     */
    private static final PrefixLogger LOG12 = new PrefixLogger("ActivityDownload_Helper");

    /**
     * Event codes passed to handleEvent; each state handler switches over these values. EventDef
     * has source retention and no list of allowed values, so it only marks int parameters and
     * nothing checks them.
     */
    static class DownloadEvents {
        @Retention(RetentionPolicy.SOURCE)
        @interface EventDef {}

        /**
         * Raised by onTransitionStart. READY ignores it, while every waiting state ends the
         * pending download with CONNECTION_ERROR.
         */
        static final int EVENT_START = 0;
        // activity part with data / activity part without data (end of activity)
        static final int EVENT_ACTIVITY_DATA = 1;
        static final int EVENT_ACTIVITY_DATA_END = 2;
        static final int EVENT_ACTIVITY_HEADER = 3;
        // summary part with data / summary part without data (end of summaries)
        static final int EVENT_SUMMARY_DATA = 4;
        static final int EVENT_SUMMARY_DATA_END = 5;
        static final int EVENT_SUMMARY_HEADER = 6;

        /**
         * Posted by the poller's runnable; the waiting states use it to check for timeouts, and
         * READY accepts it and does nothing.
         */
        static final int EVENT_TICK = 7;
        /**
         * Raised by isDownloading. Every state sends an abort packet for it, and waiting states
         * also fail the pending download with USER_CANCELLED.
         */
        static final int EVENT_CANCEL = 8;

        /**
         * Carries the List of activities to fetch as args[0]; raised by startDownload and
         * getActivity.
         */
        static final int EVENT_DOWNLOAD_ACTIVITIES = 9;
        /**
         * Raised by cancelDownload to start a summary download; it carries no arguments.
         */
        static final int EVENT_DOWNLOAD_SUMMARIES = 10;
    }

    /**
     * State codes stored in DownloadState.stateCode. isActivityState and isSummaryState group the
     * two waiting codes of each download kind, and these groups back isStopped and isPending.
     */
    static class DownloadStates {
        @Retention(RetentionPolicy.SOURCE)
        @interface StateDef {}

        static final int STATE_READY = 0;
        static final int STATE_WAIT_ACTIVITY_BODY = 1;
        static final int STATE_WAIT_ACTIVITY_HEADER = 2;
        static final int STATE_WAIT_SUMMARY_BODY = 3;
        static final int STATE_WAIT_SUMMARY_HEADER = 4;

        static boolean isReady(@DownloadStates.StateDef int downloadState) {
            return downloadState == STATE_READY;
        }

        static boolean isSummaryState(@DownloadStates.StateDef int downloadState) {
            return (downloadState == STATE_WAIT_SUMMARY_BODY) ||
                   (downloadState == STATE_WAIT_SUMMARY_HEADER);
        }

        static boolean isActivityState(@DownloadStates.StateDef int downloadState) {
            return (downloadState == STATE_WAIT_ACTIVITY_BODY) ||
                    (downloadState == STATE_WAIT_ACTIVITY_HEADER);
        }

        /**
         * Gives the readable name used as the log prefix. An unknown code is reported through
         * Log2.reportAssertion and yields an empty string.
         */
        static String describe(@DownloadStates.StateDef int downloadState) {
            switch (downloadState) {
                case STATE_READY: return "READY";
                case STATE_WAIT_ACTIVITY_BODY: return "WAIT_ACTIVITY_BODY";
                case STATE_WAIT_ACTIVITY_HEADER: return "WAIT_ACTIVITY_HEADER";
                case STATE_WAIT_SUMMARY_BODY: return "WAIT_SUMMARY_BODY";
                case STATE_WAIT_SUMMARY_HEADER: return "WAIT_SUMMARY_HEADER";
                default:
                    Log2.reportAssertion(downloadState);
                    return "";
            }
        }
    }

    /**
     * Receive state for one requested activity: the next sequence number expected, the body size
     * announced by its header, and the body bytes collected so far.
     */
    private static class ActivityBuffer {
        // --- what we are expecting in terms of bytes
        int sequenceNumber;
        /**
         * Remains 0 until handleWaitActivityHeader copies header.getSize() into it, so progress
         * reads 0 until the header is accepted.
         */
        long expectedSize;

        @androidx.annotation.NonNull
        final ActivityDownload.Activity2 activity;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        ActivityBuffer(@androidx.annotation.NonNull ActivityDownload.Activity2 response) {
            activity = response;
        }

        @androidx.annotation.Nullable
        ActivityDownload.ActivityBatch buildActivity() {
            // Decodes the whole accumulated body in one pass. A null from ActivitySession.parse is
            // reported by the caller as DECODING_ERROR for this activity alone.
            byte[] array = buffer.toByteArray();
            return ActivitySession.parse(activity, array);
        }

        // --- progress is in [0..100]
        int getProgress() {
            // A 0 size, before the header arrives, gives 0 instead of dividing by zero.
            if (0 == expectedSize) {
                return 0;
            }

            // Example: 512 bytes received of 2048 expected gives 51200 / 2048 = 25. Integer
            // division truncates, so 1000 of 3000 gives 33.
            long bytes = buffer.size()*100;
            bytes /= expectedSize;
            return (int) bytes;
        }

        void append(@androidx.annotation.NonNull byte[] data) {
            try {
                // ByteArrayOutputStream.write(byte[]) inherits a declared IOException from
                // OutputStream, but writing to memory does not raise it. The catch turns it into
                // an AssertionError so that append needs no throws clause.
                buffer.write(data);
            } catch (IOException ioe) {
                throw new AssertionError(ioe.getMessage());
            }
        }
    }

    /**
     * Collects summary parts while they arrive. expectedCount comes from the header's summary
     * count, and receivedCount counts appended parts.
     */
    private static class SummaryBuffer {
        // --- progress is in [0..100]
        public int getProgress() {
            // An expected count of 0 yields 0 rather than dividing by zero. Example: 3 parts of 12
            // gives 300 / 12 = 25.
            if (0 == expectedCount) {
                return 0;
            }
            int cnt = receivedCount *100;
            cnt /= expectedCount;
            return cnt;
        }

        /**
         * Starts at 0 and is advanced by handleWaitSummaryBody after each accepted part, wrapping
         * from 255 to 0.
         */
        public int sequenceNumber;

        private final int expectedCount;
        private int receivedCount;

        @androidx.annotation.NonNull
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        public SummaryBuffer(int expectedCount) {
            this.expectedCount = expectedCount;
        }

        public void append(@androidx.annotation.NonNull byte[] data) {
            try {
                buffer.write(data);
            } catch (IOException ioe) {
                throw new AssertionError(ioe.getMessage());
            }
            // Counted once per appended part, whatever its byte length.
            ++receivedCount;
        }

        // Decodes the received bytes as 14-byte summaries, sorted by end time
        @androidx.annotation.Nullable
        private List<ActivityDownload.Activity2> buildSummaries() {
            List<ActivityDownload.Activity2> result = new ArrayList<>();

            byte[] array = buffer.toByteArray();
            ByteReader reader = new ByteReader(array);

            // An empty buffer passes this check and yields an empty list, not null. Example: 42
            // bytes decode as 3 records, while 43 bytes return null before any decoding.
            if ((reader.remaining() % 14) != 0) {
                LOG12.error("build invalid number of bytes", reader.remaining());
                return null;
            }

            while (reader.remaining() > 0) {
                // A null from the decoder discards the whole list rather than returning the
                // summaries decoded so far.
                TxcpSummary summary = TxcpSummary.ofSessionSummary(0, reader);
                if (null == summary) {
                    LOG12.error("build decodeSessionSummaryInfo FAILED");
                    return null;
                }
                LOG12.info("build", summary);
                result.add(summary);
                // Checked again after each record, so a decode that leaves a remainder that is not
                // a multiple of 14 fails the whole build.
                if ((reader.remaining() % 14) != 0) {
                    LOG12.error("build invalid number of bytes", reader.remaining());
                    return null;
                }
            }

            // Orders summaries by end time in ascending epoch milliseconds. Collections.sort is
            // stable, so summaries with equal end times keep the order in which they arrived.
            Collections.sort(result, new Comparator<ActivityDownload.Activity2>() {
                @Override
                public int compare(@androidx.annotation.NonNull ActivityDownload.Activity2 sum1,
                                   @androidx.annotation.NonNull ActivityDownload.Activity2 sum2) {
                    long time1 = sum1.getEnd().getEpochMillis();
                    long time2 = sum2.getEnd().getEpochMillis();
                    if (time1 > time2) {
                        return 1;
                    } else if (time1 == time2) {
                        return 0;
                    }
                    return -1;
                }
            });

            return result;
        }

    }

    /**
     * Mutable state of the machine, read and written while holding this object's own monitor.
     * queue exists only during an activity download, and summaries only after a summary header is
     * accepted; setState clears both on return to READY.
     */
    private static class DownloadState {
        SummaryBuffer summaries;
        ActivityQueue queue;
        @androidx.annotation.Nullable
        ActivityDownload.Activity2 activity;

        @DownloadStates.StateDef
        int stateCode = DownloadStates.STATE_READY;
    }

    /**
     * Iteration inside the posted runnables runs over a snapshot, so listeners may add or remove
     * themselves during a callback. Adding the same listener twice keeps a single entry.
     */
    private final CopyOnWriteArraySet<ActivityDownload.DownloadListener> listeners = new CopyOnWriteArraySet<>();

    private final DownloadState state14 = new DownloadState();

    /**
     * Its runnable feeds EVENT_TICK into handleEvent. setState restarts it on entering a waiting
     * state and stops it on READY, and each accepted data part restarts it, so the timeouts
     * measure silence rather than the total transfer time.
     */
    private final RunnablePoller timer = RunnablePoller.create(1000, "ActivityDownload_Helper", new Runnable() {
                                                                  @Override
                                                                  public void run() {
                                                                      handleEvent(DownloadEvents.EVENT_TICK);
                                                                  }
                                                              });

    /**
     * Handles events while no download runs. It starts either kind of download, answers cancel and
     * tick without failing, and rejects stray data or header events.
     */
    @androidx.annotation.NonNull
    private ActivityDownload.DownloadResult handleReadyState(@DownloadEvents.EventDef int event,
                                                             @androidx.annotation.NonNull Object[] args) {
        synchronized (state14) {
            switch (event) {
                case DownloadEvents.EVENT_CANCEL:
                    // Even when idle, a cancel still sends an abort and reports SUCCESS, so
                    // isDownloading returns true from READY.
                    sendAbortPacket();
                    return ActivityDownload.DownloadResult.SUCCESS;

                case DownloadEvents.EVENT_TICK:
                    return ActivityDownload.DownloadResult.SUCCESS;

                case DownloadEvents.EVENT_DOWNLOAD_ACTIVITIES: {
                    // The cast relies on startDownload and getActivity passing a List.
                    // startDownload rejects an empty collection before it could reach this
                    // AssertionError.
                    List<ActivityDownload.Activity2> activities = (List<ActivityDownload.Activity2>) args[0];
                    if (activities.isEmpty()) {
                        throw new AssertionError("Empty summaries");
                    }

                    // The request for the first activity is sent before any queue or state exists.
                    // A failed write therefore leaves READY untouched and returns CONNECTION_ERROR
                    // without any listener call.
                    if (! sendGetActivityPacket(activities.get(0))) {
                        LOG12.error("sendGetActivityPacket FAILED");
                        return ActivityDownload.DownloadResult.CONNECTION_ERROR;
                    }
                    // The queue has to exist before the state changes, because the header handler
                    // immediately reads its first buffer.
                    state14.queue = new ActivityQueue(activities);
                    setState(DownloadStates.STATE_WAIT_ACTIVITY_HEADER);
                    return ActivityDownload.DownloadResult.SUCCESS;
                }

                case DownloadEvents.EVENT_DOWNLOAD_SUMMARIES: {
                    if (! canStartDownload(false)) {
                        return ActivityDownload.DownloadResult.BUSY;
                    }

                    sendGetSummariesPacket();
                    // Listeners get 0 when the request goes out, 1 when the header is accepted,
                    // then part-based percentages, and finally 100.
                    notifyGetSummariesProgress(0);
                    setState(DownloadStates.STATE_WAIT_SUMMARY_HEADER);
                    return ActivityDownload.DownloadResult.SUCCESS;
                }

                // Data and header events with no download running are logged and answered with
                // ERROR; the state does not change.
                case DownloadEvents.EVENT_ACTIVITY_DATA:
                    return unexpectedEvent(event);

                case DownloadEvents.EVENT_ACTIVITY_DATA_END:
                    return unexpectedEvent(event);

                case DownloadEvents.EVENT_ACTIVITY_HEADER:
                    return unexpectedEvent(event);

                case DownloadEvents.EVENT_SUMMARY_DATA:
                    return unexpectedEvent(event);

                case DownloadEvents.EVENT_SUMMARY_HEADER:
                    return unexpectedEvent(event);

                // A start event or a stray summary end is harmless when idle and is answered with
                // SUCCESS.
                case DownloadEvents.EVENT_START:
                    return ignoreEvent(event);

                case DownloadEvents.EVENT_SUMMARY_DATA_END:
                    return ignoreEvent(event);
            }

            // Reached only for a code outside DownloadEvents; it is reported and returns ERROR
            // rather than throwing.
            Log2.reportAssertion(event);
            return ActivityDownload.DownloadResult.ERROR;
        }
    }

    /**
     * Collects body parts of the activity at the front of the queue. An empty part finishes that
     * activity and either requests the next one or returns to READY.
     */
    @androidx.annotation.NonNull
    private ActivityDownload.DownloadResult handleWaitActivityBody(@DownloadEvents.EventDef int event,
                                                                   @androidx.annotation.NonNull Object[] args) {
        synchronized (state14) {
            switch (event) {
                case DownloadEvents.EVENT_ACTIVITY_DATA: {
                    int sequenceNum = (Integer) args[0];
                    byte[] data = (byte[]) args[1];

                    // The front buffer is the activity whose header was just accepted.
                    ActivityBuffer buffer = state14.queue.peekFirst();
                    if (buffer.sequenceNumber == sequenceNum) {
                        LOG12.verbose("sequenceNumber", sequenceNum);

                        // Advances the expected number before storing the data, wrapping 255 to 0
                        // so the device's 8-bit counter can roll over.
                        buffer.sequenceNumber = (buffer.sequenceNumber + 1) & 0xFF;
                        buffer.append(data);

                        // Restarting here makes ACTIVITY_TIMEOUT_MS count from the last accepted
                        // part.
                        timer.restart();

                        notifyDownloadProgress(buffer.activity, state14.queue.getProgress());
                        return ActivityDownload.DownloadResult.SUCCESS;
                    } else {
                        // A gap or repeat aborts the transfer and fails every remaining activity,
                        // the current one included. failAll must run before gotoReady, because
                        // entering READY sets the queue to null.
                        LOG12.error("unexpected sequenceNumber exp=", buffer.sequenceNumber, "rcvd=", sequenceNum);
                        sendAbortPacket();
                        state14.queue.failAll(ActivityDownload.DownloadResult.OUT_OF_SEQUENCE_ERROR);
                        return gotoReady(ActivityDownload.DownloadResult.OUT_OF_SEQUENCE_ERROR);
                    }
                }

                case DownloadEvents.EVENT_ACTIVITY_DATA_END: {
                    // The finished buffer is removed before decoding, so getProgress counts it as
                    // done. A decode failure fails only this activity, and the rest of the queue
                    // continues.
                    ActivityBuffer buffer = state14.queue.poll();
                    ActivityDownload.Activity2 response = buffer.activity;
                    final ActivityDownload.ActivityBatch activity = buffer.buildActivity();
                    if (null != activity) {
                        // Example: with 3 activities, after the first one the pair is (0, 33),
                        // because the next buffer holds no bytes yet. After the last one the empty
                        // queue gives (100, 100).
                        notifyDownloadProgress(response, state14.queue.getProgress());
                        notifyDownloadActivity(response, activity);
                    } else {
                        notifyGetActivityFailed(response, ActivityDownload.DownloadResult.DECODING_ERROR);
                    }

                    // The last activity has been delivered; returning to READY stops the timer and
                    // drops the queue.
                    if (state14.queue.isDone()) {
                        return gotoReady(ActivityDownload.DownloadResult.SUCCESS);
                    }

                    // Requests the next activity. If the write fails, the remaining activities are
                    // failed because no reply will come.
                    if (! sendGetActivityPacket(state14.queue.firstActivity())) {
                        LOG12.error("sendGetActivityPacket FAILED");
                        state14.queue.failAll(ActivityDownload.DownloadResult.CONNECTION_ERROR);
                        return gotoReady(ActivityDownload.DownloadResult.CONNECTION_ERROR);
                    }

                    // Going back to the header state restarts the timer for the next header.
                    setState(DownloadStates.STATE_WAIT_ACTIVITY_HEADER);
                    return ActivityDownload.DownloadResult.SUCCESS;
                }

                // A start event means the transfer cannot continue, so all queued activities fail
                // without an abort packet being sent.
                case DownloadEvents.EVENT_START:
                    state14.queue.failAll(ActivityDownload.DownloadResult.CONNECTION_ERROR);
                    return gotoReady(ActivityDownload.DownloadResult.CONNECTION_ERROR);

                case DownloadEvents.EVENT_TICK: {
                    // The "Still" line is logged only when elapsed time is an exact multiple of
                    // 5000. Reaching ACTIVITY_TIMEOUT_MS aborts the transfer and fails all
                    // remaining activities.
                    long ticks = timer.getElapsed();
                    if (ticks % 5000 == 0) {
                        LOG12.info("Still", getState());
                    }
                    if (ticks >= ACTIVITY_TIMEOUT_MS) {
                        sendAbortPacket();
                        state14.queue.failAll(ActivityDownload.DownloadResult.TIMEOUT);
                        return gotoReady(ActivityDownload.DownloadResult.TIMEOUT);
                    }
                    return ActivityDownload.DownloadResult.SUCCESS;
                }

                case DownloadEvents.EVENT_CANCEL: {
                    sendAbortPacket();
                    state14.queue.failAll(ActivityDownload.DownloadResult.USER_CANCELLED);
                    return gotoReady(ActivityDownload.DownloadResult.USER_CANCELLED);
                }

                // New download requests are refused while an activity download runs; the running
                // one is not disturbed.
                case DownloadEvents.EVENT_DOWNLOAD_ACTIVITIES:
                    return ActivityDownload.DownloadResult.ACTIVITY_DOWNLOAD_IN_PROGRESS;

                case DownloadEvents.EVENT_DOWNLOAD_SUMMARIES:
                    return ActivityDownload.DownloadResult.ACTIVITY_DOWNLOAD_IN_PROGRESS;

                // A header or a summary event during an activity body is logged and answered with
                // ERROR; the state does not change.
                case DownloadEvents.EVENT_ACTIVITY_HEADER:
                    return unexpectedEvent(event);

                case DownloadEvents.EVENT_SUMMARY_DATA:
                    return unexpectedEvent(event);

                case DownloadEvents.EVENT_SUMMARY_DATA_END:
                    return unexpectedEvent(event);

                case DownloadEvents.EVENT_SUMMARY_HEADER:
                    return unexpectedEvent(event);
            }
            // Unlike the READY handler, this state throws for a code outside DownloadEvents.
            throw new AssertionError("Unexpected enum constant " + event);
        }
    }

    /**
     * Checks the device's reply to a get-activity request against the activity at the front of the
     * queue, then moves to the body state.
     */
    @androidx.annotation.NonNull
    private ActivityDownload.DownloadResult handleWaitActivityHeader(@DownloadEvents.EventDef int event,
                                                                     @androidx.annotation.NonNull Object[] args) {
        synchronized (state14) {
            switch (event) {
                case DownloadEvents.EVENT_ACTIVITY_HEADER: {
                    GetActivityPacket header = (GetActivityPacket) args[0];
                    // When the reply reports failure, the queue fails with DEVICE_ERROR without an
                    // abort packet.
                    if (header.isSuccess()) {
                        int format = header.getFormat();
                        // Only formats 0 and 1 are accepted; any other value aborts the transfer
                        // and fails the whole queue.
                        if (format != 0 && format != 1) {
                            sendAbortPacket();
                            state14.queue.failAll(ActivityDownload.DownloadResult.UNRECOGNIZED_FORMAT);
                            LOG12.error("handleEvent_WAIT_ACTIVITY_HEADER format=" + format);
                            return gotoReady(ActivityDownload.DownloadResult.UNRECOGNIZED_FORMAT);
                        }

                        // The header's start time must equal the end time of the requested
                        // activity. Any other value means the device is sending a different
                        // activity, so the download is aborted.
                        ActivityBuffer buffer = state14.queue.peekFirst();
                        TimeInstant lat = buffer.activity.getEnd();
                        TimeInstant beg = header.getStartTime();
                        if (!beg.equals(lat)) {
                            sendAbortPacket();
                            state14.queue.failAll(ActivityDownload.DownloadResult.UNEXPECTED_ACTIVITY);
                            LOG12.error("handleEvent_WAIT_ACTIVITY_HEADER expected=" + lat + " actual=" + beg);
                            return gotoReady(ActivityDownload.DownloadResult.UNEXPECTED_ACTIVITY);
                        }

                        // The size is used only for progress. The end of the body is signalled by
                        // an empty part, not by reaching this size.
                        buffer.expectedSize = header.getSize();
                        setState(DownloadStates.STATE_WAIT_ACTIVITY_BODY);
                        return ActivityDownload.DownloadResult.SUCCESS;
                    } else {
                        state14.queue.failAll(ActivityDownload.DownloadResult.DEVICE_ERROR);
                        return gotoReady(ActivityDownload.DownloadResult.DEVICE_ERROR);
                    }
                }

                // As in the body state, a start event fails the queue with CONNECTION_ERROR and no
                // abort is sent.
                case DownloadEvents.EVENT_START:
                    state14.queue.failAll(ActivityDownload.DownloadResult.CONNECTION_ERROR);
                    return gotoReady(ActivityDownload.DownloadResult.CONNECTION_ERROR);

                // Uses the same timeout as the body state, measured from the setState that entered
                // this state.
                case DownloadEvents.EVENT_TICK: {
                    long ticks = timer.getElapsed();
                    if (ticks % 5000 == 0) {
                        LOG12.info("Still", getState());
                    }
                    if (ticks >= ACTIVITY_TIMEOUT_MS) {
                        sendAbortPacket();
                        state14.queue.failAll(ActivityDownload.DownloadResult.TIMEOUT);
                        return gotoReady(ActivityDownload.DownloadResult.TIMEOUT);
                    }
                    return ActivityDownload.DownloadResult.SUCCESS;
                }

                case DownloadEvents.EVENT_CANCEL: {
                    sendAbortPacket();
                    state14.queue.failAll(ActivityDownload.DownloadResult.USER_CANCELLED);
                    return gotoReady(ActivityDownload.DownloadResult.USER_CANCELLED);
                }

                // Downloads requested while waiting for a header are refused with
                // ACTIVITY_DOWNLOAD_IN_PROGRESS.
                case DownloadEvents.EVENT_DOWNLOAD_ACTIVITIES:
                    return ActivityDownload.DownloadResult.ACTIVITY_DOWNLOAD_IN_PROGRESS;

                case DownloadEvents.EVENT_DOWNLOAD_SUMMARIES:
                    return ActivityDownload.DownloadResult.ACTIVITY_DOWNLOAD_IN_PROGRESS;

                case DownloadEvents.EVENT_ACTIVITY_DATA:
                    return unexpectedEvent(event);

                case DownloadEvents.EVENT_ACTIVITY_DATA_END:
                    return unexpectedEvent(event);

                case DownloadEvents.EVENT_SUMMARY_DATA:
                    return unexpectedEvent(event);

                case DownloadEvents.EVENT_SUMMARY_DATA_END:
                    return unexpectedEvent(event);

                case DownloadEvents.EVENT_SUMMARY_HEADER:
                    return unexpectedEvent(event);
            }
            throw new AssertionError("Unexpected enum constant " + event);
        }
    }

    /**
     * Appends summary parts in sequence. The empty end part triggers decoding, and the list or a
     * failure is reported to listeners.
     */
    @androidx.annotation.NonNull
    private ActivityDownload.DownloadResult handleWaitSummaryBody(@DownloadEvents.EventDef int event,
                                                                  @androidx.annotation.NonNull Object[] args) {
        synchronized (state14) {
            switch (event) {
                case DownloadEvents.EVENT_SUMMARY_DATA_END:  {
                    // Decodes all collected parts at once. Success reports 100 before the list,
                    // and failure reports DECODING_ERROR; both return to READY.
                    List<ActivityDownload.Activity2> activities = state14.summaries.buildSummaries();
                    if (null != activities) {
                        notifyGetSummariesProgress(100);
                        notifyGetSummaries(activities);
                        return gotoReady(ActivityDownload.DownloadResult.SUCCESS);
                    } else {
                        notifyGetSummariesFailed(ActivityDownload.DownloadResult.DECODING_ERROR);
                        return gotoReady(ActivityDownload.DownloadResult.DECODING_ERROR);
                    }
                }

                case DownloadEvents.EVENT_SUMMARY_DATA: {
                    int sequenceNum = (Integer) args[0];
                    byte[] data = (byte[]) args[1];

                    // The first part must carry 0. A mismatch aborts the transfer and fails the
                    // summary download.
                    boolean ok = (state14.summaries.sequenceNumber == sequenceNum);
                    LOG12.verboseOrError(ok, "sequence", sequenceNum, state14.summaries.sequenceNumber);
                    if (!ok) {
                        sendAbortPacket();
                        notifyGetSummariesFailed(ActivityDownload.DownloadResult.OUT_OF_SEQUENCE_ERROR);
                        return gotoReady(ActivityDownload.DownloadResult.OUT_OF_SEQUENCE_ERROR);
                    }
                    // Increments and masks separately, so 255 becomes 256 and then 0.
                    ++state14.summaries.sequenceNumber;
                    state14.summaries.sequenceNumber &= 0xFF;

                    state14.summaries.append(data);

                    // Restarting the timer makes SUMMARY_TIMEOUT_MS count from the last accepted
                    // part.
                    timer.restart();
                    notifyGetSummariesProgress(state14.summaries.getProgress());
                    return ActivityDownload.DownloadResult.SUCCESS;
                }

                // A start event fails the summary download with CONNECTION_ERROR, without an
                // abort.
                case DownloadEvents.EVENT_START:
                    notifyGetSummariesFailed(ActivityDownload.DownloadResult.CONNECTION_ERROR);
                    return gotoReady(ActivityDownload.DownloadResult.CONNECTION_ERROR);

                case DownloadEvents.EVENT_TICK: {
                    // Reaching SUMMARY_TIMEOUT_MS since the last restart aborts the transfer and
                    // reports TIMEOUT.
                    long ticks = timer.getElapsed();
                    if (ticks % 5000 == 0) {
                        LOG12.info("Still", getState());
                    }
                    if (ticks>= SUMMARY_TIMEOUT_MS) {
                        sendAbortPacket();
                        notifyGetSummariesFailed(ActivityDownload.DownloadResult.TIMEOUT);
                        return gotoReady(ActivityDownload.DownloadResult.TIMEOUT);
                    }
                    return ActivityDownload.DownloadResult.SUCCESS;
                }

                case DownloadEvents.EVENT_CANCEL: {
                    sendAbortPacket();
                    notifyGetSummariesFailed(ActivityDownload.DownloadResult.USER_CANCELLED);
                    return gotoReady(ActivityDownload.DownloadResult.USER_CANCELLED);
                }

                // Any new download request is refused with SUMMARY_DOWNLOAD_IN_PROGRESS while
                // summaries are arriving.
                case DownloadEvents.EVENT_DOWNLOAD_ACTIVITIES:
                    return ActivityDownload.DownloadResult.SUMMARY_DOWNLOAD_IN_PROGRESS;

                case DownloadEvents.EVENT_DOWNLOAD_SUMMARIES:
                    return ActivityDownload.DownloadResult.SUMMARY_DOWNLOAD_IN_PROGRESS;

                // Activity events and a second header during the summary body are logged and
                // answered with ERROR.
                case DownloadEvents.EVENT_ACTIVITY_DATA:
                    return unexpectedEvent(event);

                case DownloadEvents.EVENT_ACTIVITY_DATA_END:
                    return unexpectedEvent(event);

                case DownloadEvents.EVENT_ACTIVITY_HEADER:
                    return unexpectedEvent(event);

                case DownloadEvents.EVENT_SUMMARY_HEADER:
                    return unexpectedEvent(event);
            }
            throw new AssertionError("Unexpected enum constant " + event);
        }
    }

    /**
     * Checks the reply to the get-summaries request. It sizes the SummaryBuffer from the summary
     * count and moves to the body state.
     */
    @androidx.annotation.NonNull
    private ActivityDownload.DownloadResult handleWaitSummaryHeader(@DownloadEvents.EventDef int event,
                                                                    @androidx.annotation.NonNull Object[] args) {
        synchronized (state14) {
            switch (event) {
                case DownloadEvents.EVENT_SUMMARY_HEADER: {
                    GetSummariesPacket header = (GetSummariesPacket) args[0];
                    if (header.isSuccess()) {
                        int format = header.getFormat();
                        // Only formats 0 and 1 are accepted; any other value aborts the transfer
                        // and reports UNRECOGNIZED_FORMAT.
                        if (format != 0 && format != 1) {
                            sendAbortPacket();
                            notifyGetSummariesFailed(ActivityDownload.DownloadResult.UNRECOGNIZED_FORMAT);
                            LOG12.error("handleEvent_WAIT_SUMMARY_HEADER format=" + format);
                            return gotoReady(ActivityDownload.DownloadResult.UNRECOGNIZED_FORMAT);
                        }

                        // The buffer is created only here, so getActivityCount returns -1 until
                        // the header is accepted.
                        state14.summaries = new SummaryBuffer(header.getSummaryCount());
                        // 1 rather than 0 tells listeners the header was accepted before any part
                        // has arrived.
                        notifyGetSummariesProgress(1);
                        setState(DownloadStates.STATE_WAIT_SUMMARY_BODY);
                        return ActivityDownload.DownloadResult.SUCCESS;
                    } else {
                        // A failed header reply ends the download with DEVICE_ERROR and no abort
                        // packet.
                        notifyGetSummariesFailed(ActivityDownload.DownloadResult.DEVICE_ERROR);
                        return gotoReady(ActivityDownload.DownloadResult.DEVICE_ERROR);
                    }
                }

                case DownloadEvents.EVENT_START:
                    notifyGetSummariesFailed(ActivityDownload.DownloadResult.CONNECTION_ERROR);
                    return gotoReady(ActivityDownload.DownloadResult.CONNECTION_ERROR);

                case DownloadEvents.EVENT_TICK: {
                    long ticks = timer.getElapsed();
                    if (ticks % 5000 == 0) {
                        LOG12.info("Still", getState());
                    }
                    if (ticks>= SUMMARY_TIMEOUT_MS) {
                        sendAbortPacket();
                        notifyGetSummariesFailed(ActivityDownload.DownloadResult.TIMEOUT);
                        return gotoReady(ActivityDownload.DownloadResult.TIMEOUT);
                    }
                    return ActivityDownload.DownloadResult.SUCCESS;
                }

                case DownloadEvents.EVENT_CANCEL: {
                    sendAbortPacket();
                    notifyGetSummariesFailed(ActivityDownload.DownloadResult.USER_CANCELLED);
                    return gotoReady(ActivityDownload.DownloadResult.USER_CANCELLED);
                }

                case DownloadEvents.EVENT_DOWNLOAD_ACTIVITIES:
                    return ActivityDownload.DownloadResult.SUMMARY_DOWNLOAD_IN_PROGRESS;

                case DownloadEvents.EVENT_DOWNLOAD_SUMMARIES:
                    return ActivityDownload.DownloadResult.SUMMARY_DOWNLOAD_IN_PROGRESS;

                case DownloadEvents.EVENT_ACTIVITY_DATA:
                    return unexpectedEvent(event);

                case DownloadEvents.EVENT_ACTIVITY_DATA_END:
                    return unexpectedEvent(event);

                case DownloadEvents.EVENT_ACTIVITY_HEADER:
                    return unexpectedEvent(event);

                case DownloadEvents.EVENT_SUMMARY_DATA:
                    return unexpectedEvent(event);

                // An end-of-summaries part before any header is treated as a device error and ends
                // the download.
                case  DownloadEvents.EVENT_SUMMARY_DATA_END:
                    notifyGetSummariesFailed(ActivityDownload.DownloadResult.DEVICE_ERROR);
                    return gotoReady(ActivityDownload.DownloadResult.DEVICE_ERROR);
            }
            throw new AssertionError("Unexpected enum constant " + event);
        }
    }


    /**
     * Holds one ActivityBuffer per requested activity in request order, with the front entry being
     * the one in transfer. It is an inner class so that failAll can reach the outer class's
     * notifyGetActivityFailed.
     */
    private class ActivityQueue {
        final int totalCount;
        @androidx.annotation.NonNull
        final List<ActivityBuffer> buffers = new ArrayList<>();

        ActivityQueue(@androidx.annotation.NonNull Collection<ActivityDownload.Activity2> activities) {
            for (ActivityDownload.Activity2 activity : activities) {
                buffers.add(new ActivityBuffer(activity));
            }
            // Fixed at construction; getProgress compares it with the remaining count to find how
            // many activities are finished.
            totalCount = buffers.size();
        }

        @androidx.annotation.NonNull
        ActivityBuffer peekFirst() {
            // On an empty queue, ArrayList.get(0) throws IndexOutOfBoundsException. The handlers
            // call this only after isDone has returned false or while a transfer is in progress.
            return buffers.get(0);
        }

        @androidx.annotation.NonNull
        ActivityDownload.Activity2 firstActivity() {
            return peekFirst().activity;
        }

        boolean isDone() {
            return buffers.size() == 0;
        }

        /**
         * Notifies each remaining activity but leaves the list intact; the queue is discarded when
         * gotoReady switches to READY.
         */
        void failAll(@androidx.annotation.NonNull ActivityDownload.DownloadResult error) {
            for (ActivityBuffer buffer : buffers) {
                notifyGetActivityFailed(buffer.activity, error);
            }
        }

        @androidx.annotation.NonNull
        ActivityBuffer poll() {
            ActivityBuffer buffer = buffers.get(0);
            buffers.remove(0);
            return buffer;
        }

        // -- returns the progress of the current activity and the overall progress as percentages
        @androidx.annotation.NonNull
        public Pair<Integer, Integer> getProgress() {
            // An empty queue means every activity has finished, so both values are 100.
            if (buffers.isEmpty()) {
                return new Pair<>(100, 100);
            }

            int activitiesDone = totalCount - buffers.size();
            // Each activity gets an equal whole-number share of 100. With 3 activities the share
            // is 33, so overall progress peaks at 99 before the queue empties. With more than 100
            // activities the share is 0.
            int bytesInRange = 100 / totalCount;
            // Example: 3 total, 2 remaining, current 50% gives 1 done, 33*50/100 = 16, and 33+16 =
            // 49, so the result is (50, 49).
            int bytesOfCurrentActivity = buffers.get(0).getProgress();
            int bytesOfCurrentActivityNormalized = bytesInRange*bytesOfCurrentActivity;
            bytesOfCurrentActivityNormalized /= 100;
            int totalProgress = activitiesDone*bytesInRange + bytesOfCurrentActivityNormalized;
            return new Pair<>(bytesOfCurrentActivity, totalProgress);
        }
    }

    /**
     * Changes the state code and returns the code held before the call. Moving to the state
     * already held does nothing, so the timer is not restarted.
     */
    @DownloadStates.StateDef
    private int setState(int newState) {
        synchronized (state14) {
            int old = state14.stateCode;
            if (state14.stateCode != newState) {
                state14.stateCode = newState;
                LOG12.info("setState", old, ">>", newState);
                LOG12.setPrefix(DownloadStates.describe(state14.stateCode));
                // On READY the timer stops and both buffers are dropped, so getProgressRange
                // returns null and getActivityCount returns -1.
                if (DownloadStates.isReady(state14.stateCode)) {
                    timer.stop();
                    state14.queue = null;
                    state14.summaries = null;
                } else {
                    // Any waiting state starts its timeout from zero.
                    timer.restart();
                }
            }
            return old;
        }
    }

    @DownloadStates.StateDef
    private int getState() {
        synchronized (state14) {
            return state14.stateCode;
        }
    }

    /**
     * Logs the outcome, returns to READY and hands back the result given, so handlers can end with
     * "return gotoReady(x)".
     */
    @androidx.annotation.NonNull
    private ActivityDownload.DownloadResult gotoReady(@androidx.annotation.NonNull ActivityDownload.DownloadResult result) {
        LOG12.debugOrError(result.isSuccess(), "goto_READY", result);
        setState(DownloadStates.STATE_READY);
        canProceed(true);
        return result;
    }

    /**
     * Logs the event and answers ERROR, leaving the state unchanged.
     */
    @androidx.annotation.NonNull
    private ActivityDownload.DownloadResult unexpectedEvent(@DownloadEvents.EventDef int event) {
        LOG12.error("Unexpected event", event, "in state", getState());
        return ActivityDownload.DownloadResult.ERROR;
    }

    /**
     * Answers SUCCESS and leaves the state unchanged; only a debug line is logged.
     */
    @androidx.annotation.NonNull
    private ActivityDownload.DownloadResult ignoreEvent(@DownloadEvents.EventDef int event) {
        LOG12.debug("Ignoring event", event, "in state", getState());
        return ActivityDownload.DownloadResult.SUCCESS;
    }

    /**
     * Single entry point for all events. The lock is held across reading the state and running its
     * handler, so events from the poller, from processPacket and from public calls are serialized.
     * The nested synchronized blocks in the handlers re-enter the same monitor, and ticks are left
     * out of the verbose log.
     */
    @androidx.annotation.NonNull
    private ActivityDownload.DownloadResult handleEvent(@DownloadEvents.EventDef int event,
                                                        @androidx.annotation.NonNull Object  ... params) {
        synchronized (state14) {
        int state = getState();
        if (DownloadEvents.EVENT_TICK != event) {
            LOG12.verbose("handleEvent", event, "in", state);
        }

        switch (state) {
            case DownloadStates.STATE_READY:
                return handleReadyState(event, params);

            case DownloadStates.STATE_WAIT_ACTIVITY_BODY:
                return handleWaitActivityBody(event, params);

            case DownloadStates.STATE_WAIT_ACTIVITY_HEADER:
                return handleWaitActivityHeader(event, params);

            case DownloadStates.STATE_WAIT_SUMMARY_BODY:
                return handleWaitSummaryBody(event, params);

            case DownloadStates.STATE_WAIT_SUMMARY_HEADER:
                return handleWaitSummaryHeader(event, params);
        }
        // Reached only if stateCode holds a value outside DownloadStates; it is reported and
        // returns ERROR.
        Log2.reportAssertion(state);
        return ActivityDownload.DownloadResult.ERROR;
        }
    }

    private boolean canProceed(boolean verbose) {
        return true;
    }

    private boolean canStartDownload(boolean verbose) {
        return true;
    }

    public ActivityDownloader(@androidx.annotation.NonNull
                              ControlPointCommandHelper.ControlPointProvider provider) {
        super(provider, 57361);
    }

    /**
     * Registers the ActivityDownload capability only when feature 2 is enabled and the connection
     * reports one specific device type. It then always sets the device clock to the current time;
     * processPacket only logs the reply.
     */
    @Override
    protected void onConnected() {
        super.onConnected();

        if (DeviceFeatures.isFeatureEnabled(2) &&
            getHost().getConnection() == DeviceType.WAHOO_TICKR_X) {
            registerCapability(Capability.CapabilityType.ActivityDownload);
        }

        sendSetDeviceTime(TimeInstant.now());
    }

    /**
     * Lets a pending download fail with CONNECTION_ERROR; in READY the event is ignored.
     */
    @Override
    protected void onTransitionStart() {
        super.onTransitionStart();
        handleEvent(DownloadEvents.EVENT_START);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    /**
     * Routes device replies by packet type. Each case value matches the code its request method
     * passes, for example 120 with sendGetActivityPacket. Download replies become events for
     * handleEvent, the others go straight to a notify method, and types not listed are ignored.
     */
    @Override
    public void processPacket(@androidx.annotation.NonNull Packet packet) {
        switch (packet.getType()) {
            case 134:{
                SetDeviceTimePacket response = (SetDeviceTimePacket) packet;
                LOG12.infoOrError(response.isSuccess(), response);
                break;
            }

            case 119: {
                EraseActivitiesPacket request = (EraseActivitiesPacket) packet;
                notifyEraseActivities(request.isSuccess());
                break;
            }

            case 120:{
                // The whole packet is passed on, and handleWaitActivityHeader casts it to
                // GetActivityPacket.
                handleEvent(DownloadEvents.EVENT_ACTIVITY_HEADER, packet);
                break;
            }

            case 135:{
                ActivityPartPacket part = (ActivityPartPacket) packet;
                int sequenceNum = part.getSequenceNumber();
                byte[] data = part.getData();
                // A part with null data marks the end of the activity body.
                if (null != data) {
                    handleEvent(DownloadEvents.EVENT_ACTIVITY_DATA, sequenceNum, data);
                } else {
                    handleEvent(DownloadEvents.EVENT_ACTIVITY_DATA_END);
                }
                break;
            }

            case 117: {
                AbortOperationPacket request = (AbortOperationPacket) packet;
                notifyAbort(request.isSuccess());
                break;
            }

            case 121: {
                // The whole packet is passed on, and handleWaitSummaryHeader casts it to
                // GetSummariesPacket.
                handleEvent(DownloadEvents.EVENT_SUMMARY_HEADER, packet);
                break;
            }

            case 136:{
                SummariesPartPacket part = (SummariesPartPacket) packet;
                int sequence = part.getSequenceNumber();
                byte data[] = part.getData();
                // A part with null data marks the end of the summaries.
                if (null != data) {
                    handleEvent(DownloadEvents.EVENT_SUMMARY_DATA, sequence, data);
                } else {
                    handleEvent(DownloadEvents.EVENT_SUMMARY_DATA_END);
                }
                break;
            }

            case 126:{
                GetCurrentSummaryPacket request = (GetCurrentSummaryPacket) packet;
                if (request.isSuccess()) {
                    // Keeps the summary so that getLatestActivity can return it later.
                    state14.activity = request.getSummary();
                    notifyGetCurrentSummary(true, state14.activity);
                } else {
                    notifyGetCurrentSummary(false, null);
                }
                break;
            }

            case 138:{
                ActivityStartedPacket request = (ActivityStartedPacket) packet;
                notifyActivityStarted(request.getSummary());
                break;
            }

            case 139:{
                ActivityEndedPacket request = (ActivityEndedPacket) packet;
                notifyActivityEnded(request.getTime(), request.getReason(), request.getState());
                break;
            }

            case 122:{
                StopActivityPacket request = (StopActivityPacket) packet;
                if (request.isSuccess()) {
                    // A successful stop clears the stored current summary.
                    state14.activity = null;
                    notifyStopCurrentActivity(true, request.getSummary());
                } else {
                    notifyStopCurrentActivity(false, null);
                }
                break;
            }
        }
    }

    @Override
    public void removeDownloadListener(ActivityDownload.DownloadListener downloadListener) {
        listeners.remove(downloadListener);
    }

    @Override
    public void addDownloadListener(ActivityDownload.DownloadListener downloadListener) {
        listeners.add(downloadListener);
    }

    /**
     * Raises EVENT_CANCEL and reports whether the current state's handler returned a success
     * result. From READY this still sends an abort and returns true.
     */
    @Override
    public boolean isDownloading() {
        LOG12.info("cancelDownload");
        return handleEvent(DownloadEvents.EVENT_CANCEL).isSuccess();
    }

    /**
     * Rejects an empty collection with ERROR. Otherwise it copies the activities into an
     * ArrayList, because handleReadyState casts args[0] to List. When a download is already
     * running, the IN_PROGRESS result of that kind comes back.
     */
    @Override
    @androidx.annotation.NonNull
    public ActivityDownload.DownloadResult startDownload(
            @androidx.annotation.NonNull Collection<ActivityDownload.Activity2> responses) {
        LOG12.info("downloadActivities", responses);
        if (responses.isEmpty()) {
            LOG12.error("downloadActivities empty");
            return ActivityDownload.DownloadResult.ERROR;
        }
        return handleEvent(DownloadEvents.EVENT_DOWNLOAD_ACTIVITIES, new ArrayList<>(responses));
    }

    /**
     * Starts a summary download through EVENT_DOWNLOAD_SUMMARIES. Outside READY it returns the
     * IN_PROGRESS result of the running download.
     */
    @Override
    @androidx.annotation.NonNull
    public ActivityDownload.DownloadResult cancelDownload() {
        LOG12.info("downloadSummaries");
        return handleEvent(DownloadEvents.EVENT_DOWNLOAD_SUMMARIES);
    }

    /**
     * True while in either summary wait state.
     */
    @Override
    public boolean isPending() {
        synchronized (state14) {
            return DownloadStates.isSummaryState(state14.stateCode);
        }
    }

    /**
     * True while in either activity wait state.
     */
    @Override
    public boolean isStopped() {
        synchronized (state14) {
            return DownloadStates.isActivityState(state14.stateCode);
        }
    }

    /**
     * Returns the current and overall percentages from the queue, or null when no activity
     * download is running.
     */
    @Override
    public Pair<Integer, Integer> getProgressRange() {
        synchronized (state14) {
            if (null != state14.queue) {
                return state14.queue.getProgress();
            }
        }
        return null;
    }

    /**
     * Writes the stop-current-activity command and reports only whether the write succeeded. The
     * device's reply arrives later as packet type 122.
     */
    @Override
    public boolean isPaused() {
        LOG12.info("sendStopCurrentActivity");
        return writeByte(StopActivityPacket.getCommandId(),
                     122).isSuccess();
    }

    /**
     * Gives the summary download's part-based percentage while a SummaryBuffer exists. It returns
     * -1 before the header is accepted and after returning to READY.
     */
    @Override
    public int getActivityCount() {
        synchronized (state14) {
            if (null != state14.summaries) {
                return state14.summaries.getProgress();
            }
        }
        return -1;
    }

    /**
     * Wraps one activity in a list and takes the same path as startDownload. It skips
     * startDownload's empty check, because the list always holds exactly one entry.
     */
    @Override
    public ActivityDownload.DownloadResult getActivity(ActivityDownload.Activity2 activity) {
        LOG12.info("downloadActivity", activity);
        List<ActivityDownload.Activity2> activities = new ArrayList<>();
        activities.add(activity);
        return handleEvent(DownloadEvents.EVENT_DOWNLOAD_ACTIVITIES, activities);
    }

    /**
     * Requests the device's current summary; the reply is handled as packet type 126.
     */
    @Override
    public boolean isSummaryReady() {
        LOG12.info("sendGetCurrentSummary");
        return writeByte(GetCurrentSummaryPacket.getRequestCode(),
                     126).isSuccess();
    }

    /**
     * True while any download waits for a header or body; false only in READY.
     */
    @Override
    public boolean isComplete() {
        synchronized (state14) {
            return !DownloadStates.isReady(state14.stateCode);
        }
    }

    @Override
    public ActivityDownload.Activity2 getLatestActivity() {
        synchronized (state14) {
            return state14.activity;
        }
    }

    /**
     * Sends the erase request; the reply at packet type 119 reaches listeners through
     * notifyEraseActivities.
     */
    @Override
    public boolean hasActivities() {
        LOG12.info("sendEraseActivities");
        return writeByte(EraseActivitiesPacket.getRequestCode(),
                     119).isSuccess();
    }

    private boolean sendGetDeviceTime() {
        LOG12.info("sendGetDeviceTime");
        return writeByte(GetDeviceTimePacket.getCommandId(),
                     127).isSuccess();
    }

    /**
     * Encodes the instant into the request. The reply at packet type 134 is only logged.
     */
    private boolean sendSetDeviceTime(@androidx.annotation.NonNull TimeInstant instant) {
        LOG12.info("sendSetDeviceTime", instant);
        return sendWriteCommandDefault(SetDeviceTimePacket.encodeRequest(instant),
                     134).isSuccess();
    }

    /**
     * True when the write succeeded. Whether the device accepted the request is known only when
     * the header reply arrives.
     */
    private boolean sendGetActivityPacket(@androidx.annotation.NonNull ActivityDownload.Activity2 activity) {
        LOG12.info("sendGetActivityPacket", activity);
        return sendWriteCommandDefault(GetActivityPacket.buildRequest(activity),
                     120).isSuccess();
    }

    /**
     * Writes the abort command. The device's reply at packet type 117 reaches listeners through
     * notifyAbort.
     */
    private boolean sendAbortPacket() {
        LOG12.info("sendAbortPacket");
        return writeByte(AbortOperationPacket.getRequestCode(),
                     117).isSuccess();
    }

    /**
     * The device answers with packet type 121, which becomes EVENT_SUMMARY_HEADER.
     */
    private void sendGetSummariesPacket() {
        LOG12.info("sendGetSummariesPacket");
        writeByte(GetSummariesPacket.getCommandId(),
              121);
    }


    /**
     * Forwards the abort reply to each listener's onStopped. Like every notify method here, it
     * logs, skips posting when no listener is registered, and otherwise posts one runnable that
     * loops over the set.
     */
    private void notifyAbort(final boolean success) {
        LOG12.infoOrError(success, "notifyAbort", success);
        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadListener listener : listeners) {
                    listener.onStopped(success);
                }
            }
        });
    }

    /**
     * Forwards the stop-activity reply to each listener's onResumed. The summary is null when the
     * reply reported failure.
     */
    private void notifyStopCurrentActivity(final boolean success,
                                           @androidx.annotation.Nullable final ActivityDownload.Activity2 activity) {
        LOG12.infoOrError(success, "notifyStopCurrentActivity", success, activity);
        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadListener listener : listeners) {
                    listener.onResumed(success, activity);
                }
            }
        });
    }

    /**
     * Forwards the erase reply to each listener's onPaused.
     */
    private void notifyEraseActivities(final boolean success) {
        LOG12.infoOrError(success, "notifyEraseActivities", success);
        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadListener listener : listeners) {
                    listener.onPaused(success);
                }
            }
        });
    }

    /**
     * Forwards the current-summary reply to each listener's onStarted. The summary is null on
     * failure.
     */
    private void notifyGetCurrentSummary(final boolean success,
                                         @androidx.annotation.Nullable final ActivityDownload.Activity2 activity) {
        LOG12.infoOrError(success, "notifyGetCurrentSummary", success, activity);
        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadListener listener : listeners) {
                    listener.onStarted(success, activity);
                }
            }
        });
    }

    /**
     * Forwards a summary download percentage to onProgress: 0 on request, 1 on header, part-based
     * values, then 100.
     */
    private void notifyGetSummariesProgress(final int progress) {
        LOG12.verbose("notifyGetSummariesProgress", progress);
        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadListener listener : listeners) {
                    listener.onProgress(progress);
                }
            }
        });
    }

    /**
     * Delivers the sorted summary list to onActivities; every listener receives the same list
     * instance.
     */
    private void notifyGetSummaries(@androidx.annotation.NonNull final List<ActivityDownload.Activity2> activities) {
        LOG12.info("notifyGetSummaries", activities.size());
        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadListener listener : listeners) {
                    listener.onActivities(activities);
                }
            }
        });
    }

    /**
     * Reports a failed summary download through each listener's onDownloadDone; successful
     * downloads use notifyGetSummaries.
     */
    private void notifyGetSummariesFailed(@androidx.annotation.NonNull final ActivityDownload.DownloadResult error) {
        LOG12.error("notifyGetSummariesFailed", error);
        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadListener listener : listeners) {
                    listener.onDownloadDone(error);
                }
            }
        });
    }

    /**
     * Reports one failed activity through onError. failAll calls it once for each remaining
     * activity, and the body handler calls it when decoding fails.
     */
    private void notifyGetActivityFailed(@androidx.annotation.NonNull final ActivityDownload.Activity2 summary,
                                         @androidx.annotation.NonNull final ActivityDownload.DownloadResult error) {
        LOG12.error("notifyGetActivityFailed", summary, error);
        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadListener listener : listeners) {
                    listener.onError(summary, error);
                }
            }
        });
    }

    /**
     * Delivers a decoded activity, paired with the activity that was requested, to onActivity.
     */
    private void notifyDownloadActivity(@androidx.annotation.NonNull final ActivityDownload.Activity2 response,
                                        @androidx.annotation.NonNull final ActivityDownload.ActivityBatch activity) {
        LOG12.info("notifyDownloadActivity", activity);
        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadListener listener : listeners) {
                    listener.onActivity(response, activity);
                }
            }
        });
    }

    /**
     * Sends the current and overall percentages to onRange. Nothing is logged because this runs
     * for every data part.
     */
    private void notifyDownloadProgress(@androidx.annotation.NonNull final ActivityDownload.Activity2 response,
                                        @androidx.annotation.NonNull final Pair<Integer, Integer> progress) {
        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadListener listener : listeners) {
                    listener.onRange(response, progress.first, progress.second);
                }
            }
        });
    }

    /**
     * Forwards an activity-started packet's summary to each listener's onActivityDone.
     */
    private void notifyActivityStarted(@androidx.annotation.NonNull final ActivityDownload.Activity2 activity) {
        LOG12.info("notifyActivityStarted", activity);

        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadListener listener : listeners) {
                    listener.onActivityDone(activity);
                }
            }
        });
    }

    /**
     * Forwards the end time, reason and save status from an activity-ended packet to each
     * listener's onSummary.
     */
    private void notifyActivityEnded(@androidx.annotation.NonNull final TimeInstant endingTime,
                                     @androidx.annotation.NonNull final ActivityDownload.DownloadReason reason,
                                     @androidx.annotation.NonNull final ActivityDownload.SaveStatus overwrite) {
        LOG12.info("notifyActivityEnded", endingTime, reason, overwrite);

        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadListener listener : listeners) {
                    listener.onSummary(endingTime, reason, overwrite);
                }
            }
        });
    }
}
