package ant.antplus.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ant.queue.CommandQueue;
import app.log.Log2;

/**
 * Holds one shared CommandQueue for the whole process. Every call logs an error and does nothing
 * until start() runs, and again after stop().
 */
public class CmdQueue
{
    @NonNull private static final String TAG = "ANTCmdQueue";
    @Nullable private static CommandQueue queue;

    /**
     * Add a command to the queue.
     *
     * @see CommandQueue#addCommand(int, CommandQueue.Command)
     */
    public static void enqueue(int id, @NonNull CommandQueue.Command command)
    {
        // The field is read once into a local, so a stop() on another thread cannot null it
        // between the check and the call.
        CommandQueue queue = CmdQueue.queue;
        if (queue == null)
        {
            Log2.error(TAG, "add queue not started");
        }
        else
        {
            queue.addCommand(id, command);
        }
    }

    /**
     * Test if there is already a command in the queue.
     *
     * @see CommandQueue#isCommandPending(Object, Object)
     */
    public static boolean containsTag(@NonNull Object src, @NonNull Object command)
    {
        CommandQueue queue = CmdQueue.queue;
        if (queue == null)
        {
            Log2.error(TAG, "containsTag queue not started");
            // A queue that is not running counts as having nothing pending.
            return false;
        }

        return queue.isCommandPending(src, command);
    }

    /**
     * Find a matching command if there is one and remove it.
     *
     * @see CommandQueue#confirmCommandWithData(Object, Object, boolean, Object)
     */
    @Nullable
    public static CommandQueue.Command findResponse(@NonNull Object src, @NonNull Object response, boolean remove)
    {
        return findResponseTagged(src, response, remove, null);
    }

    /**
     * Find a matching command if there is one and remove it.
     *
     * @see CommandQueue#confirmCommandWithData(Object, Object, boolean, Object)
     */
    @Nullable
    public static CommandQueue.Command findResponseTagged(@NonNull Object src, @NonNull Object response,
                                                          boolean remove,
                                                          @Nullable Object params)
    {
        CommandQueue queue = CmdQueue.queue;
        if (queue == null)
        {
            Log2.error(TAG, "onCmdRsp not started", src);
            return null;
        }
        else
        {
            return queue.confirmCommandWithData(src, response, remove, params);
        }
    }

    /**
     * Start the queue.
     */
    public static void start()
    {
        // Calling start() twice keeps the running queue and does not replace it.
        if (queue == null)
        {
            Log2.info(TAG, "start");
            queue = new CommandQueue(TAG);
            queue.start();
        }
        else
        {
            Log2.verbose(TAG, "start already started");
        }
    }

    /**
     * Stop the queue.
     */
    public static void stop()
    {
        if (queue != null)
        {
            Log2.info(TAG, "stop");
            queue.stop();
            // Clearing the field lets a later start() build a new queue. Calls in between take the
            // not-started path.
            queue = null;
        }
        else
        {
            Log2.verbose(TAG, "stop already stopped");
        }
    }
}
