/*
 * Wraps one process-wide CommandQueue behind static calls, so any thread can add commands, drop
 * them by key or by key plus client, check for them and match responses against them. start()
 * creates and starts the queue, and stop() stops and discards it. Between those calls every other
 * method forwards to the queue; outside them each one logs an error and returns a neutral value
 * (nothing, 0, false or null).
 */
package app.ble.queue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.AnyThread;

import app.log.Log2;
import app.ant.queue.CommandQueue;

public class BtleCommandQueue {
    private static final @NonNull String TAG = "BTLECmdQueue";
    /**
     * Volatile so that a queue set or cleared by start() or stop() on one thread is seen by
     * callers on other threads; null means not started.
     */
    private static volatile @Nullable CommandQueue queue;

    @AnyThread
    public static void addCommand(int priority, @NonNull CommandQueue.Command cmd) {
        // The field is read once into a local, so a stop() on another thread between the null
        // check and the call cannot cause a NullPointerException; every accessor uses this
        // pattern.
        final CommandQueue localQueue = queue;
        if (localQueue == null) {
            Log2.error(TAG, "add queue not started");
            return;
        }

        localQueue.addCommand(priority, cmd);
    }

    @AnyThread
    public static int clearClient(@NonNull Object key) {
        final CommandQueue localQueue = queue;
        if (localQueue == null) {
            Log2.error(TAG, "clearClient queue not started");
            return 0;
        }

        return localQueue.removeByKey(key);
    }

    @AnyThread
    public static int clearTag(@NonNull Object key, @NonNull Object clientId) {
        final CommandQueue localQueue = queue;
        if (localQueue == null) {
            Log2.error(TAG, "clearTag queue not started");
            return 0;
        }

        return localQueue.removeMatching(key, clientId);
    }

    @AnyThread
    public static boolean containsTag(@NonNull Object key, @NonNull Object clientId) {
        final CommandQueue localQueue = queue;
        if (localQueue == null) {
            Log2.error(TAG, "containsTag queue not started");
            return false;
        }

        return localQueue.containsMatch(key, clientId);
    }

    public static @Nullable
    CommandQueue.Command takeResponse(@NonNull Object key, @NonNull Object cmdName, boolean checkName) {
        // Same lookup as findResponse, with no data argument.
        return findResponse(key, cmdName, checkName, null);
    }

    @AnyThread
    public static @Nullable
    CommandQueue.Command findResponse(@NonNull Object key, @NonNull Object cmdName, boolean checkName, @Nullable Object data) {
        final CommandQueue localQueue = queue;
        if (localQueue == null) {
            Log2.error(TAG, "onCmdRsp not started", key);
            return null;
        }

        return localQueue.confirmCommandWithData(key, cmdName, checkName, data);
    }

    public static synchronized void start() {
        if (queue == null) {
            Log2.info(TAG, "start");
            (queue = new CommandQueue(TAG)).start();
        } else {
            Log2.verbose(TAG, "start already started");
        }
    }

    public static void stop() {
        final CommandQueue localQueue = queue;
        if (localQueue != null) {
            Log2.info(TAG, "stop");
            localQueue.stop();
            queue = null;
        } else {
            Log2.verbose(TAG, "stop already stopped");
        }
    }
}
