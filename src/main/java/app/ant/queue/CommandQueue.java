package app.ant.queue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.units.TimePeriod;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Command queue with three priority levels, worked off one command at a time by its own thread.
 * <p>
 * Commands are taken from the primary queue first, then the secondary and then the tertiary queue.
 * When a command fails, its key is blocked so that commands with other keys are tried first; once
 * every queued command is blocked, the blocked keys are cleared.
 */
public final class CommandQueue {
    @NonNull
    private final String tag;
    @NonNull
    private final QueueThread thread;
    @NonNull
    private final QueueState state = new QueueState();

    /**
     * Ids of the three queues, lower ids are worked off first.
     */
    public static class QueueIds {
        @Retention(RetentionPolicy.SOURCE)
        public @interface QueueId {
        }

        public static final int PRIMARY = 0;
        public static final int SECONDARY = 1;
        public static final int TERTIARY = 2;
    }

    /**
     * @param tag name of the queue thread, also used in the log tag
     */
    public CommandQueue(@NonNull String tag) {
        // The thread is named with the plain tag; only the log tag gets the prefix.
        this.tag = "CmdQueue-" + tag;
        this.thread = new QueueThread(tag);
    }

    /**
     * Picks the first command whose key is not blocked, looking at the queues in priority order.
     *
     * @return the new current command, or null when all queues are empty
     */
    @Nullable
    private CommandQueue.Command takeNextCommand() {
        // The returned command stays in its queue. Only the queue thread removes it once its
        // outcome is known, so a command that is not removed is picked again on a later call.
        synchronized (state) {
            if (state.primaryQueue.isEmpty() && state.secondaryQueue.isEmpty() && state.tertiaryQueue.isEmpty()) {
                state.currentCommand = null;
                return null;
            }

            // First queue
            for (Command cmd : state.primaryQueue) {
                // Blocked keys are skipped so that commands with other keys, even from lower
                // queues, go before a key that just failed.
                if (!state.blockedKeys.contains(cmd.key)) {
                    state.currentCommand = cmd;
                    return cmd;
                }
            }

            // Second queue
            for (Command cmd : state.secondaryQueue) {
                if (!state.blockedKeys.contains(cmd.key)) {
                    state.currentCommand = cmd;
                    return cmd;
                }
            }

            // Third queue
            for (Command cmd : state.tertiaryQueue) {
                if (!state.blockedKeys.contains(cmd.key)) {
                    state.currentCommand = cmd;
                    return cmd;
                }
            }

            // Reaching here means every queued command is blocked. After clearing, the queues are
            // still non-empty and nothing is blocked, so the recursive call returns a command
            // without recursing further. The lock is reentrant.
            state.blockedKeys.clear();
            // try again
            state.currentCommand = takeNextCommand();
            return state.currentCommand;
        }
    }

    /**
     * Provides access to the stopped state inside a sync block
     */
    private boolean isStopped() {
        synchronized (state) {
            return state.stopped;
        }
    }

    /**
     * @param queueId QueueId to add the command to, unknown ids go to the secondary queue
     * @param cmd     If it has an extra key and a duplicate is already in the queue, it replaces the duplicate at its position
     */
    @androidx.annotation.AnyThread
    public void addCommand(@QueueIds.QueueId int queueId, @NonNull Command cmd) {
        synchronized (state) {
            // Unknown queue ids fall through to the secondary queue.
            List<Command> queue = state.secondaryQueue;
            switch (queueId) {
                case QueueIds.PRIMARY:
                    queue = state.primaryQueue;
                    break;
                case QueueIds.SECONDARY:
                    queue = state.secondaryQueue;
                    break;
                case QueueIds.TERTIARY:
                    queue = state.tertiaryQueue;
                    break;
            }
            int queueIndex = -1;
            // A duplicate shares key, tag and extraKey with cmd. Its extra may differ, so the
            // replacement can carry a new extra.
            if (cmd.extraKey != null) { // only commands with an extra key replace a duplicate
                int queueSize = queue.size();
                for (int i = 0; i < queueSize; i++) {
                    Command queueItem = queue.get(i);
                    if (queueItem.isDuplicateOf(cmd)) {
                        // Only the first duplicate is replaced; removing and inserting at the same
                        // index keeps its place in line.
                        queue.remove(i);
                        queueIndex = i;
                        break;
                    }
                }
            }
            if (queueIndex >= 0) {
                queue.add(queueIndex, cmd);
                Log2.verbose(tag, "add", cmd, queue.size(), "replace", queueIndex);
            } else {
                queue.add(cmd);
                Log2.verbose(tag, "add", cmd, queue.size());
            }
        }
        // Interrupting after the lock is released wakes the queue thread from its pause, so the
        // new command is picked up without waiting up to a second.
        this.thread.interrupt();
    }

    /**
     * Removes every queued command with the given key from all queues.
     *
     * @param key the unique key to compare
     * @return how many items were removed.
     */

    @androidx.annotation.AnyThread
    public int removeByKey(@NonNull Object key) {
        // The current command may be removed as well. The queue thread still waits for it, and its
        // later removals then find nothing.
        synchronized (state) {
            int removed = 0;

            Iterator<Command> pItr = state.primaryQueue.iterator();
            while (pItr.hasNext()) {
                Command cmd = pItr.next();
                if (cmd.key.equals(key)) {
                    pItr.remove();
                    removed++;
                }
            }

            Iterator<Command> sItr = state.secondaryQueue.iterator();
            while (sItr.hasNext()) {
                Command cmd = sItr.next();
                if (cmd.key.equals(key)) {
                    sItr.remove();
                    removed++;
                }
            }

            Iterator<Command> tItr = state.tertiaryQueue.iterator();
            while (tItr.hasNext()) {
                Command cmd = tItr.next();
                if (cmd.key.equals(key)) {
                    tItr.remove();
                    removed++;
                }
            }
            return removed;
        }
    }

    /**
     * Removes every queued command with the given key and extra from all queues.
     *
     * @param key  the unique key to compare
     * @param item the item to match.
     * @return how many items were removed.
     */
    public int removeMatching(@NonNull Object key, @NonNull Object item) {
        synchronized (state) {
            int removed = 0;

            Iterator<Command> pItr = state.primaryQueue.iterator();
            while (pItr.hasNext()) {
                Command cmd = pItr.next();
                // Commands without an extra never match, and the current command is not checked,
                // unlike in isCommandPending().
                if ((cmd.extra != null) && (cmd.key.equals(key) && cmd.extra.equals(item))) {
                    pItr.remove();
                    removed++;
                }
            }

            Iterator<Command> sItr = state.secondaryQueue.iterator();
            while (sItr.hasNext()) {
                Command cmd = sItr.next();
                if ((cmd.extra != null) && (cmd.key.equals(key) && cmd.extra.equals(item))) {
                    sItr.remove();
                    removed++;
                }
            }

            Iterator<Command> tItr = state.tertiaryQueue.iterator();
            while (tItr.hasNext()) {
                Command cmd = tItr.next();
                if ((cmd.extra != null) && (cmd.key.equals(key) && cmd.extra.equals(item))) {
                    tItr.remove();
                    removed++;
                }
            }
            return removed;
        }
    }

    /**
     * Check for a specific combination of extra and key
     *
     * @param key  the unique key to compare
     * @param item the item to match.
     * @return true if present
     */
    public boolean containsMatch(@NonNull Object key, @NonNull Object item) {
        synchronized (state) {
            for (Command cmd : state.primaryQueue) {
                if ((cmd.extra != null) && (cmd.key.equals(key) && cmd.extra.equals(item))) {
                    return true;
                }
            }

            for (Command cmd : state.secondaryQueue) {
                if ((cmd.extra != null) && (cmd.key.equals(key) && cmd.extra.equals(item))) {
                    return true;
                }
            }

            for (Command cmd : state.tertiaryQueue) {
                if ((cmd.extra != null) && (cmd.key.equals(key) && cmd.extra.equals(item))) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * @return the Command currently being worked on
     */
    @Nullable
    public Command getCurrentCommand() {
        synchronized (state) {
            return state.currentCommand;
        }
    }

    /**
     * @param key   the unique key to compare
     * @param extra the tag to match.
     * @return <code>true</code> if the current or a queued command matches.
     */
    public boolean isCommandPending(@NonNull Object key, @NonNull Object extra) {
        synchronized (state) {
            // Covers the command in flight, which containsMatch() does not. Here the extra
            // argument is compared with each command's tag, not its extra field.
            if ((state.currentCommand != null) && (state.currentCommand.matches(key, extra))) {
                return true;
            }

            for (Command cmd : state.primaryQueue) {
                if (cmd.matches(key, extra)) {
                    return true;
                }
            }

            for (Command cmd : state.secondaryQueue) {
                if (cmd.matches(key, extra)) {
                    return true;
                }
            }

            for (Command cmd : state.tertiaryQueue) {
                if (cmd.matches(key, extra)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * @param key     the unique key to compare
     * @param extra   the tag to match.
     * @param success <code>true</code> if the sending of the packet was confirmed successful, otherwise <code>false</code>
     * @return the current Command if it matches, otherwise <code>null</code>.
     */
    @Nullable
    public Command confirmCommand(@NonNull Object key, @NonNull Object extra, boolean success) {
        return confirmCommandWithData(key, extra, success, null);
    }

    /**
     * @param key          the unique key to compare
     * @param extra        the tag to match.
     * @param success      <code>true</code> if the sending of the packet was confirmed successful, otherwise <code>false</code>
     * @param responseData data that the command should pass on
     * @return the current Command if it matches, otherwise <code>null</code>.
     */
    @androidx.annotation.AnyThread
    @Nullable
    public Command confirmCommandWithData(@NonNull Object key, @NonNull Object extra, boolean success, @Nullable Object responseData) {
        Command cmd;
        synchronized (state) {
            cmd = state.currentCommand;
            // Only the current command can be confirmed, matched by key and tag; the extra
            // argument is compared with the tag.
            if ((cmd != null) && cmd.key.equals(key) && cmd.tag.equals(extra)) {
                cmd.setResponse(success, responseData);
            } else {
                String attemptedCommand = key + ":" + extra;
                String curAttempt = (cmd != null) ? (cmd.key + ":" + cmd.tag) : "null";
                Log2.error(tag, "confirmCmd unexpected", attemptedCommand, "expecting", curAttempt, cmd);
                // A confirmation for any other command is logged and dropped, and null is
                // returned.
                cmd = null;
            }
        }
        // Wakes the queue thread so it stops waiting for the response at once.
        this.thread.interrupt();
        return cmd;
    }

    /**
     * Starts the queue thread.
     */
    public void start() {
        Log2.info(tag, "start");
        // A Java thread can be started only once, so the queue cannot be started again after
        // stop().
        thread.start();
    }

    /**
     * Stops the queue thread and clears all queues.
     */
    public void stop() {
        Log2.info(tag, "stop");
        synchronized (state) {
            // The thread sees this flag at the top of its loop and ends there, so a command in
            // flight is finished first.
            state.stopped = true;
            state.primaryQueue.clear();
            state.secondaryQueue.clear();
            state.tertiaryQueue.clear();
        }
        this.thread.interrupt();
    }

    /**
     * Result of sending a command.
     */
    public enum CommandStatus {
        /**
         * Sent; the queue waits for the confirmation. On success the command is removed, on failure or timeout it is
         * tried again until its maximum number of attempts is reached.
         */
        SENT_OK,

        /**
         * The send failed; the command's key is blocked and the command is tried again until its maximum number of
         * attempts is reached.
         */
        SEND_FAIL,

        /**
         * Sent; after waiting for the confirmation the command stays in the queue to be sent again.
         */
        SEND_OK_BUT_REPEAT,

        /**
         * The send failed and must not be retried; the command's key is blocked and the command is removed.
         */
        SEND_FAIL_DONE,

        /**
         * Sent; the command is removed without waiting for a confirmation.
         */
        SENT_OK_DONE
    }

    /**
     * Base class of the queued commands.
     */
    public abstract static class Command {
        @NonNull
        private final Object key;
        @NonNull
        private final Object tag;
        @Nullable
        private final Object extraKey;
        @Nullable
        private final Object extra;
        private final int timeoutMs;
        private final int maxAttempts;
        private int attempts;

        @Nullable
        private Boolean response;
        @Nullable
        private Object responseData;

        /**
         * sendLimit becomes maxAttempts; for the statuses that count attempts, 0 or 1 allows a
         * single attempt.
         */
        protected Command(@NonNull Object key, @NonNull Object tag, @Nullable Object extraKey, @Nullable Object extra, int timeoutMs, int sendLimit) {
            this.key = key;
            this.tag = tag;
            this.extraKey = extraKey;
            this.extra = extra;
            this.timeoutMs = timeoutMs;
            this.maxAttempts = sendLimit;
        }

        /**
         * Called by the queue thread to send the command.
         *
         * @return the result of the send, which decides what the queue does with the command.
         */
        @NonNull
        public abstract CommandStatus getStatus();

        @Nullable
        private synchronized Boolean getResponse() {
            return this.response;
        }

        private synchronized void clearResponse() {
            this.response = null;
            this.responseData = null;
        }

        private synchronized void setResponse(boolean response, @Nullable Object responseData) {
            this.response = response;
            this.responseData = responseData;
        }

        /**
         * Equality is by identity and is final, so subclasses cannot change it. List.remove(cmd)
         * removes exactly this instance, and equal-looking commands stay separate entries.
         */
        public final boolean equals(Object x) {
            return super.equals(x);
        }

        public final int hashCode() {
            return super.hashCode();
        }

        public synchronized int incrementAttempts() {
            return ++attempts;
        }

        protected void onFailed() {
            // no op
        }

        protected void onSent(@Nullable Object responseData) {
            // no op
        }

        /**
         * Two commands are duplicates when they are the same instance or share key, tag and
         * extraKey; extra is not compared.
         */
        public boolean isDuplicateOf(@Nullable Command cmd) {
            if (cmd == null) {
                return false;
            }
            if (equals(cmd)) {
                return true;
            }
            if (!this.key.equals(cmd.key)) {
                return false;
            }
            if (!this.tag.equals(cmd.tag)) {
                return false;
            }
            if (!Objects.equals(this.extraKey, cmd.extraKey)) {
                return false;
            }
            return true;
        }

        /**
         * @param k the unique key to compare
         * @param t the tag to match.
         * @return <code>true</code> if key and tag match.
         */
        public boolean matches(@NonNull Object k, @NonNull Object t) {
            return this.key.equals(k) && this.tag.equals(t);
        }

        @NonNull
        @Override
        public String toString() {
            return key.toString() + ":" + tag.toString();
        }
    }

    /**
     * The queue state. All queue state manipulation/access must happen within a {@code synchronized(state)} block.
     */
    private static class QueueState {
        /**
         * commands that are worked off first
         */
        @NonNull
        final List<Command> primaryQueue = new ArrayList<>();
        /**
         * commands that are worked off after the primary queue
         */
        @NonNull
        final List<Command> secondaryQueue = new ArrayList<>();
        /**
         * commands that are worked off after the secondary queue
         */
        @NonNull
        final List<Command> tertiaryQueue = new ArrayList<>();
        /**
         * keys that are currently blocked due to sending failures
         */
        @NonNull
        final Set<Object> blockedKeys = new HashSet<>();
        /**
         * the currently active command, as returned from {@link #takeNextCommand()}
         */
        @Nullable
        Command currentCommand;
        /**
         * set once the queue is stopped
         */
        boolean stopped = false;
    }

    /**
     * The thread which sends the queued commands.
     */
    private class QueueThread extends Thread {

        /**
         * @param name name of thread
         */
        QueueThread(@NonNull String name) {
            super(name);
        }

        /**
         * Thread.interrupted() clears the flag, so an interrupt that arrived while the thread was
         * busy makes this return at once instead of being lost. Otherwise the one-second sleep
         * ends early on the next interrupt.
         */
        private void pause(String cause) {
            try {
                if (Thread.interrupted()) {
                    // resume immediately
                    return;
                } else {
                    // sleep until we are interrupted
                    //noinspection BusyWait
                    sleep(1000); // 1 sec
                }
            } catch (InterruptedException ex) {
                // do nothing
            }
        }

        @Override
        public void run() {
            for (; ; ) {
                if (isStopped()) {
                    return;
                }
                Command cmd = takeNextCommand();
                // When the queues are empty, pause until interrupted or one second passes, then
                // look again.
                if (cmd == null) {
                    pause("nothing to do");
                    continue;
                }

                // Taken before the send, so the send itself counts against the command's timeout.
                final long startMs = TimePeriod.upTimeMs();
                final CommandStatus status = cmd.getStatus();
                // Attempts are counted after the send; with maxAttempts 3, the third attempt is
                // the last.
                final int attempt = cmd.incrementAttempts();
                final boolean endOfLife = attempt >= cmd.maxAttempts;
                switch (status) {
                    case SENT_OK:
                    case SEND_OK_BUT_REPEAT: {
                        final boolean shouldRemoveCmd = (status == CommandStatus.SENT_OK);
                        Log2.verbose(tag, ">>", cmd, attempt);
                        // Polls for the response until it arrives or timeoutMs has passed since
                        // startMs, waking on each interrupt or after a second.
                        while ((cmd.getResponse() == null) && (!TimePeriod.hasElapsed(startMs, cmd.timeoutMs))) {
                            pause("WAIT_RSP");
                        }
                        String elapsed = TimePeriod.msSince(startMs) + "ms";
                        Boolean success = cmd.getResponse();
                        if (shouldRemoveCmd) {
                            if (success != null && success) {
                                Log2.verbose(tag, "<<", cmd, elapsed);

                                // Runs on the queue thread without the state lock, before the
                                // command leaves its queue.
                                cmd.onSent(cmd.responseData);

                                // No repeat, so remove
                                synchronized (state) {
                                    // The command is removed from all three lists, since only the
                                    // list that holds it changes.
                                    state.primaryQueue.remove(cmd);
                                    state.secondaryQueue.remove(cmd);
                                    state.tertiaryQueue.remove(cmd);
                                }
                            } else {
                                if (success != null) {
                                    Log2.warn(tag, "<< RSP_FAIL", cmd, elapsed, endOfLife ? "NO_MORE_ATTEMPTS" : "TRY_AGAIN");
                                } else {
                                    Log2.warn(tag, "<< TIMEOUT", cmd, elapsed, endOfLife ? "NO_MORE_ATTEMPTS" : "TRY_AGAIN");
                                }

                                // key now blocked
                                synchronized (state) {
                                    // Blocking the key lets commands with other keys run before
                                    // this one is retried.
                                    state.blockedKeys.add(cmd.key);
                                    if (endOfLife) {
                                        // onFailed() runs while holding the state lock.
                                        cmd.onFailed();
                                        state.primaryQueue.remove(cmd);
                                        state.secondaryQueue.remove(cmd);
                                        state.tertiaryQueue.remove(cmd);
                                    } else {
                                        // Cleared so the next attempt waits for a new response
                                        // rather than seeing this failure.
                                        cmd.clearResponse();
                                    }
                                }
                            }
                        } else {
                            // QUEUE_BEHIND
                            Log2.warn(tag, "<< SEND_OK_BUT_REPEAT", cmd, elapsed, "TRY_AGAIN");

                            // The command stays queued, its key is not blocked here and endOfLife
                            // is ignored, so it is sent again whenever it is next picked.
                            cmd.clearResponse();
                        }
                        break;
                    }
                    case SENT_OK_DONE:
                        Log2.verbose(tag, ">>", cmd, attempt, "done");
                        // Removed without waiting for or clearing any response.
                        synchronized (state) {
                            state.primaryQueue.remove(cmd);
                            state.secondaryQueue.remove(cmd);
                            state.tertiaryQueue.remove(cmd);
                        }
                        break;
                    case SEND_FAIL:
                        // RETRY_IN_QUEUE
                        Log2.warn(tag, ">> SEND_FAIL", cmd, endOfLife ? "NO_MORE_ATTEMPTS" : "TRY_AGAIN");
                        synchronized (state) {
                            // key now blocked
                            state.blockedKeys.add(cmd.key);
                            // Removed only once attempts run out. Until then it stays queued, and
                            // its key stays blocked until every queued command is blocked and the
                            // keys are cleared.
                            if (endOfLife) {
                                state.primaryQueue.remove(cmd);
                                state.secondaryQueue.remove(cmd);
                                state.tertiaryQueue.remove(cmd);
                            }
                        }
                        break;
                    case SEND_FAIL_DONE:
                        Log2.warn(tag, ">> SEND_FAIL_DONE", cmd);
                        synchronized (state) {
                            // key now blocked
                            state.blockedKeys.add(cmd.key);
                            state.primaryQueue.remove(cmd);
                            state.secondaryQueue.remove(cmd);
                            state.tertiaryQueue.remove(cmd);
                        }
                        break;
                }
            }
        }
    }
}
