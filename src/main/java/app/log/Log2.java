/*
 * Static logging front end over android.util.Log. Each level method first compares the shared
 * logLevel threshold with its own level and checks the denied tag list, and only then formats its
 * arguments behind the calling thread's id in brackets. The ...OrError forms log at their own
 * level when the boolean is true and at ERROR when it is false. Separately, send and sendPair hand
 * key-value pairs to an optional LogSink, and reportAssertion logs assertion text. It throws in
 * debug builds and otherwise passes an AssertionError to an optional ErrorHandler. All settings
 * sit in static fields and apply process-wide.
 */
package app.log;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util2.Pair;

import com.ralrevio.crux.utility.CruxLogger;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Log2 {

    /**
     * The interface for logging.
     */
    public interface LogSink {

        /**
         * Log a tag and a list of key-value pairs.
         *
         * @param tag The tag.
         * @param values The values.
         */
        void deliver(@NonNull String tag, @NonNull List<Pair<String, String>> values);
    }

    /**
     * Called by reportAssertion with the caught AssertionError, and only when debugBuild is false.
     */
    public interface ErrorHandler {
        void handle(@NonNull Throwable throwable);
    }

    /**
     * These are Android's priority values, which rise from VERBOSE to ERROR, so a message passes
     * when logLevel <= its level. With logLevel at WARN, warn and error calls are written while
     * verbose, debug and info calls are dropped.
     */
    public static final int VERBOSE = Log.VERBOSE;
    public static final int DEBUG = Log.DEBUG;
    public static final int INFO = Log.INFO;
    public static final int WARN = Log.WARN;
    public static final int ERROR = Log.ERROR;

    /**
     * Tag for this class's own notices about setting changes.
     */
    private static final String TAG = "Log";

    /**
     * When null, a handled assertion is only printed to standard error.
     */
    @Nullable
    private static ErrorHandler errorHandler;

    /**
     * When null, send and sendPair deliver nothing.
     */
    @Nullable
    private static LogSink sink;

    /**
     * Used only by buildMessage for Float and Double arguments and gives two decimals, so 3.14159
     * becomes 3.14 and 2.0 becomes 2.00. DecimalFormat is not safe for concurrent use, so it is
     * locked around each call there.
     */
    @NonNull
    private static final DecimalFormat decimalFormat = new DecimalFormat("0.00");

    /**
     * Decides whether reportAssertion throws; setEnabled also writes it through setDebugBuild.
     */
    private static boolean debugBuild = false;
    /**
     * Starts at WARN, so until setLogLevel is called only warn and error messages pass.
     */
    private static int logLevel = WARN;

    /**
     * A copy-on-write list lets log calls on any thread scan it while denyTag and allowAllTags
     * change it. contains is a linear scan by equals, and each denyTag call adds an entry even if
     * the tag is already present.
     */
    private static @NonNull CopyOnWriteArrayList<String> deniedTags = new CopyOnWriteArrayList<>();

    public static int getLogLevel() {
        return logLevel;
    }

    /**
     * Both checks run before formatMessage, so a suppressed call does no string building; every
     * fixed-arity level method below follows the same pattern.
     */
    public static void info(@NonNull String tag, @Nullable Object m0) {
        // The tag must equal a denied entry exactly, including case, to be suppressed.
        if ((logLevel <= INFO) && !deniedTags.contains(tag)) {
            Log.i(tag, formatMessage(m0));
        }
    }

    public static void info(@NonNull String tag, @Nullable Object m0, @Nullable Object m1) {
        if ((logLevel <= INFO) && !deniedTags.contains(tag)) {
            Log.i(tag, formatMessage(m0, m1));
        }
    }

    public static void info(@NonNull String tag, @Nullable Object m0, @Nullable Object m1, @Nullable Object m2) {
        if ((logLevel <= INFO) && !deniedTags.contains(tag)) {
            Log.i(tag, formatMessage(m0, m1, m2));
        }
    }

    public static void info(@NonNull String tag, @Nullable Object m0, @Nullable Object m1, @Nullable Object m2, @Nullable Object m3) {
        if ((logLevel <= INFO) && !deniedTags.contains(tag)) {
            Log.i(tag, formatMessage(m0, m1, m2, m3));
        }
    }

    /**
     * Five values is the largest fixed form; longer calls go to the varargs aliases such as i or
     * infoArgs.
     */
    public static void info(@NonNull String tag, @Nullable Object m0, @Nullable Object m1, @Nullable Object m2, @Nullable Object m3, @Nullable Object m4) {
        if ((logLevel <= INFO) && !deniedTags.contains(tag)) {
            Log.i(tag, formatMessage(m0, m1, m2, m3, m4));
        }
    }

    /**
     * YES true logs at INFO and false at ERROR, and each branch still applies its own checks, so
     * with logLevel at WARN only the false case is written.
     */
    public static void infoOrError(@NonNull String tag, boolean YES, @Nullable Object m0) {
        if (YES) {
            info(tag, m0);
        } else {
            error(tag, m0);
        }
    }

    public static void infoOrError(@NonNull String tag, boolean YES, @Nullable Object m0, @Nullable Object m1) {
        if (YES) {
            info(tag, m0, m1);
        } else {
            error(tag, m0, m1);
        }
    }

    public static void infoOrError(@NonNull String tag, boolean YES, @Nullable Object m0, @Nullable Object m1, @Nullable Object m2) {
        if (YES) {
            info(tag, m0, m1, m2);
        } else {
            error(tag, m0, m1, m2);
        }
    }

    public static void infoOrError(@NonNull String tag, boolean YES, @Nullable Object m0, @Nullable Object m1, @Nullable Object m2, @Nullable Object m3) {
        if (YES) {
            info(tag, m0, m1, m2, m3);
        } else {
            error(tag, m0, m1, m2, m3);
        }
    }

    public static void infoOrError(@NonNull String tag, boolean YES, @Nullable Object m0, @Nullable Object m1, @Nullable Object m2, @Nullable Object m3, @Nullable Object m4) {
        if (YES) {
            info(tag, m0, m1, m2, m3, m4);
        } else {
            error(tag, m0, m1, m2, m3, m4);
        }
    }

    /**
     * Lets callers skip building costly arguments when debug output would be dropped anyway.
     */
    public static boolean isDebugEnabled() {return logLevel <= DEBUG;}

    /**
     * Reflects the last setDebugBuild or setEnabled call, and stays false until one of them runs.
     */
    public static boolean isDebugBuild() {return debugBuild;}

    /**
     * True only for logLevel VERBOSE or lower, so false at the default WARN.
     */
    public static boolean isVerboseEnabled() {return logLevel <= VERBOSE;}

    /**
     * The change is logged straight through Log.i, so it appears whatever the level or deny list.
     */
    public static void setDebugBuild(boolean debugBuild) {
        Log.i(TAG, "setDebugBuild " + debugBuild);
        Log2.debugBuild = debugBuild;
    }

    /**
     * Passing null removes the handler; reportAssertion reads the field once per report.
     */
    public static void setErrorHandler(@Nullable ErrorHandler errorHandler) {Log2.errorHandler = errorHandler;}

    /**
     * Sets the log level. @see Log
     *
     * @param logLevel [Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR]
     */
    public static void setLogLevel(int logLevel) {
        // Logged unconditionally, like setDebugBuild. Any int is accepted: a value above ERROR,
        // such as Log.ASSERT, makes every level check here fail, so all level methods go silent
        // while send and reportAssertion still work.
        Log.i(TAG, "setLogLevel " + logLevel);
        Log2.logLevel = logLevel;
        CruxLogger.setLogLevel(logLevel);
    }

    public static void setSink(@Nullable LogSink sink) {
        Log2.sink = sink;
    }

    /**
     * Throws and catches only to obtain an exception carrying the current call stack.
     * printStackTrace writes that stack to standard error, outside the level and tag checks.
     */
    public static void logStackTrace() {
        try {
            throw new Exception("Log Stack Trace");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delivers a fresh empty list, so the sink receives just the tag.
     */
    public static void send(@NonNull String tag) {
        send(tag, new ArrayList<>());
    }

    /**
     * Unlike the level methods, no level or deny check applies. The value is turned to text with
     * toString before delivery, and nothing is built when no sink is set.
     */
    public static void sendPair(@NonNull String tag, @NonNull String key, @NonNull Object value) {
        if (sink != null) {
            List<Pair<String, String>> values = new ArrayList<>();
            values.add(new Pair<>(key, value.toString()));
            sink.deliver(tag, values);
        }
    }

    /**
     * Log a tag and a list of key-value pairs.
     *
     * @param tag The tag.
     * @param values The list of values.
     */
    public static void send(@NonNull String tag, @NonNull List<Pair<String, String>> values) {
        // Reading the field once into a local means the null check and the call use the same sink,
        // even if setSink runs on another thread between them.
        LogSink sink = Log2.sink;
        if (sink != null) {
            // Delivery happens on the calling thread, and the list is passed as given.
            sink.deliver(tag, values);
        }
    }

    /**
     * Passes only when logLevel is VERBOSE or lower.
     */
    public static void verbose(@NonNull String tag, @Nullable Object m0) {
        if ((logLevel <= VERBOSE) && !deniedTags.contains(tag)) {
            Log.v(tag, formatMessage(m0));
        }
    }

    /**
     * Allows all tags to be logged even if they are currently disabled.
     */
    public static void allowAllTags() {
        // The notice is logged before the list is cleared, so it is dropped when the Log tag
        // itself is denied or the level is above WARN.
        warn(TAG, "allowAllTags");
        deniedTags.clear();
    }

    public static void verbose(@NonNull String tag, @Nullable Object m0, @Nullable Object m1) {
        if ((logLevel <= VERBOSE) && !deniedTags.contains(tag)) {
            Log.v(tag, formatMessage(m0, m1));
        }
    }

    /**
     * Log an assertion specified by the conditions. When not on a debug build it
     * will be passed to the error handler.
     *
     * @param conditions The condition expected to hold.
     */
    public static void assertTrue(boolean conditions, @NonNull Object... conditions2) {
        // Only the extra arguments reach the report; the condition value is not part of the
        // message, which is just those arguments joined by buildMessage.
        if (!conditions) {
            reportAssertion(conditions2);
        }
    }

    public static void verbose(@NonNull String tag, @Nullable Object m0, @Nullable Object m1, @Nullable Object m2) {
        if ((logLevel <= VERBOSE) && !deniedTags.contains(tag)) {
            Log.v(tag, formatMessage(m0, m1, m2));
        }
    }

    public static void reportAssertion(@NonNull Object... info) {
        // Always logged under the tag ASSERT through Log.e, regardless of logLevel and the deny
        // list.
        String assertionInfo = buildMessage(info);
        Log.e("ASSERT", assertionInfo);

        // In a debug build the error propagates to the caller, so everything after this point,
        // including the error handler, is skipped.
        if (debugBuild) {
            throw new AssertionError(assertionInfo);
        }

        // Report handled assertion, with a simple stacktrace
        try {
            // The HANDLED prefix tells this non-throwing path apart from the debug-build throw
            // above.
            throw new AssertionError("HANDLED " + assertionInfo);
        } catch (Throwable e) {
            // The stack trace is printed first, whether or not a handler is set.
            e.printStackTrace();
            // Read once into a local so a concurrent setErrorHandler(null) cannot clear it between
            // the check and the call.
            ErrorHandler errorHandler = Log2.errorHandler;
            if (errorHandler != null) {
                // The handler runs on the thread that reported the assertion, inside this catch
                // block.
                errorHandler.handle(e);
            }
        }

    }

    public static void verbose(@NonNull String tag, @Nullable Object m0, @Nullable Object m1, @Nullable Object m2, @Nullable Object m3) {
        if ((logLevel <= VERBOSE) && !deniedTags.contains(tag)) {
            Log.v(tag, formatMessage(m0, m1, m2, m3));
        }
    }

    /**
     * Joins the arguments with spaces behind the thread id, rounds Float and Double values and
     * trims the final space. On thread 12, buildMessage("x", 1.0f, 2) gives [12] x 1.00 2. trim
     * also removes any trailing whitespace of the last argument's text.
     */
    @NonNull
    public static String buildMessage(@NonNull Object... messages) {

        StringBuilder sb = new StringBuilder();

        // Add thread id and spacer
        sb.append("[");
        sb.append(Thread.currentThread().getId());
        sb.append("] ");

        // With no arguments the result is just the bracketed thread id, because trim drops the
        // spacer.
        for (Object message : messages) {
            // Only Double and Float are rounded; Integer, Long and other numbers are appended with
            // their own toString.
            if ((message instanceof Double) || (message instanceof Float)) {
                // The shared format is locked for the format call because buildMessage may run on
                // several threads at once.
                synchronized (decimalFormat) {
                    sb.append(decimalFormat.format(message));
                    sb.append(" ");
                }
            } else {
                // append(Object) prints a null argument as null, so nulls do not throw here.
                sb.append(message);
                sb.append(" ");
            }
        }

        return sb.toString().trim();
    }

    public static void verbose(@NonNull String tag, @Nullable Object m0, @Nullable Object m1, @Nullable Object m2, @Nullable Object m3, @Nullable Object m4) {
        if ((logLevel <= VERBOSE) && !deniedTags.contains(tag)) {
            Log.v(tag, formatMessage(m0, m1, m2, m3, m4));
        }
    }

    /**
     * The same pattern at DEBUG; it passes when logLevel is DEBUG or VERBOSE.
     */
    public static void debug(@NonNull String tag, @Nullable Object m0) {
        if ((logLevel <= DEBUG) && !deniedTags.contains(tag)) {
            Log.d(tag, formatMessage(m0));
        }
    }

    /**
     * The true branch is written only when logLevel is VERBOSE or lower; the false branch is
     * written at any named level.
     */
    public static void verboseOrError(@NonNull String tag, boolean YES, @Nullable Object m0) {
        if (YES) {
            verbose(tag, m0);
        } else {
            error(tag, m0);
        }
    }

    public static void debug(@NonNull String tag, @Nullable Object m0, @Nullable Object m1) {
        if ((logLevel <= DEBUG) && !deniedTags.contains(tag)) {
            Log.d(tag, formatMessage(m0, m1));
        }
    }

    public static void verboseOrError(@NonNull String tag, boolean YES, @Nullable Object m0, @Nullable Object m1) {
        if (YES) {
            verbose(tag, m0, m1);
        } else {
            error(tag, m0, m1);
        }
    }

    public static void debug(@NonNull String tag, @Nullable Object m0, @Nullable Object m1, @Nullable Object m2) {
        if ((logLevel <= DEBUG) && !deniedTags.contains(tag)) {
            Log.d(tag, formatMessage(m0, m1, m2));
        }
    }

    public static void verboseOrError(@NonNull String tag, boolean YES, @Nullable Object m0, @Nullable Object m1, @Nullable Object m2) {
        if (YES) {
            verbose(tag, m0, m1, m2);
        } else {
            error(tag, m0, m1, m2);
        }
    }

    public static void debug(@NonNull String tag, @Nullable Object m0, @Nullable Object m1, @Nullable Object m2, @Nullable Object m3) {
        if ((logLevel <= DEBUG) && !deniedTags.contains(tag)) {
            Log.d(tag, formatMessage(m0, m1, m2, m3));
        }
    }

    public static void verboseOrError(@NonNull String tag, boolean YES, @Nullable Object m0, @Nullable Object m1, @Nullable Object m2, @Nullable Object m3) {
        if (YES) {
            verbose(tag, m0, m1, m2, m3);
        } else {
            error(tag, m0, m1, m2, m3);
        }
    }

    public static void debug(@NonNull String tag, @Nullable Object m0, @Nullable Object m1, @Nullable Object m2, @Nullable Object m3, @Nullable Object m4) {
        if ((logLevel <= DEBUG) && !deniedTags.contains(tag)) {
            Log.d(tag, formatMessage(m0, m1, m2, m3, m4));
        }
    }

    public static void verboseOrError(@NonNull String tag, boolean YES, @Nullable Object m0, @Nullable Object m1, @Nullable Object m2, @Nullable Object m3, @Nullable Object m4) {
        if (YES) {
            verbose(tag, m0, m1, m2, m3, m4);
        } else {
            error(tag, m0, m1, m2, m3, m4);
        }
    }

    /**
     * The same choice as infoOrError, with DEBUG for the true branch.
     */
    public static void debugOrError(@NonNull String tag, boolean YES, @Nullable Object m0) {
        if (YES) {
            debug(tag, m0);
        } else {
            error(tag, m0);
        }
    }

    /**
     * At the default level, WARN is the lowest level that is written.
     */
    public static void warn(@NonNull String tag, @Nullable Object m0) {
        if ((logLevel <= WARN) && !deniedTags.contains(tag)) {
            Log.w(tag, formatMessage(m0));
        }
    }

    public static void debugOrError(@NonNull String tag, boolean YES, @Nullable Object m0, @Nullable Object m1) {
        if (YES) {
            debug(tag, m0, m1);
        } else {
            error(tag, m0, m1);
        }
    }

    public static void warn(@NonNull String tag, @Nullable Object m0, @Nullable Object m1) {
        if ((logLevel <= WARN) && !deniedTags.contains(tag)) {
            Log.w(tag, formatMessage(m0, m1));
        }
    }

    public static void debugOrError(@NonNull String tag, boolean YES, @Nullable Object m0, @Nullable Object m1, @Nullable Object m2) {
        if (YES) {
            debug(tag, m0, m1, m2);
        } else {
            error(tag, m0, m1, m2);
        }
    }

    public static void warn(@NonNull String tag, @Nullable Object m0, @Nullable Object m1, @Nullable Object m2) {
        if ((logLevel <= WARN) && !deniedTags.contains(tag)) {
            Log.w(tag, formatMessage(m0, m1, m2));
        }
    }

    public static void debugOrError(@NonNull String tag, boolean YES, @Nullable Object m0, @Nullable Object m1, @Nullable Object m2, @Nullable Object m3) {
        if (YES) {
            debug(tag, m0, m1, m2, m3);
        } else {
            error(tag, m0, m1, m2, m3);
        }
    }

    public static void warn(@NonNull String tag, @Nullable Object m0, @Nullable Object m1, @Nullable Object m2, @Nullable Object m3) {
        if ((logLevel <= WARN) && !deniedTags.contains(tag)) {
            Log.w(tag, formatMessage(m0, m1, m2, m3));
        }
    }

    public static void debugOrError(@NonNull String tag, boolean YES, @Nullable Object m0, @Nullable Object m1, @Nullable Object m2, @Nullable Object m3, @Nullable Object m4) {
        if (YES) {
            debug(tag, m0, m1, m2, m3, m4);
        } else {
            error(tag, m0, m1, m2, m3, m4);
        }
    }

    /**
     * The notice is logged before the add, so even denying this class's own tag is reported.
     * Denying affects only the level methods; send, sendPair and reportAssertion ignore the list.
     */
    public static void denyTag(@NonNull String tag) {
        warn(TAG, "denyTag", tag);
        deniedTags.add(tag);
    }

    public static void warn(@NonNull String tag, @Nullable Object m0, @Nullable Object m1, @Nullable Object m2, @Nullable Object m3, @Nullable Object m4) {
        if ((logLevel <= WARN) && !deniedTags.contains(tag)) {
            Log.w(tag, formatMessage(m0, m1, m2, m3, m4));
        }
    }

    /**
     * This check passes at any of the five named levels, so only the deny list or a level above
     * ERROR hides these messages.
     */
    public static void error(@NonNull String tag, @Nullable Object m0) {
        if ((logLevel <= ERROR) && !deniedTags.contains(tag)) {
            Log.e(tag, formatMessage(m0));
        }
    }

    /**
     * With logLevel at WARN, both branches are written, at WARN and at ERROR respectively.
     */
    public static void warnOrError(@NonNull String tag, boolean YES, @Nullable Object m0) {
        if (YES) {
            warn(tag, m0);
        } else {
            error(tag, m0);
        }
    }

    public static void error(@NonNull String tag, @Nullable Object m0, @Nullable Object m1) {
        if ((logLevel <= ERROR) && !deniedTags.contains(tag)) {
            Log.e(tag, formatMessage(m0, m1));
        }
    }

    public static void warnOrError(@NonNull String tag, boolean YES, @Nullable Object m0, @Nullable Object m1) {
        if (YES) {
            warn(tag, m0, m1);
        } else {
            error(tag, m0, m1);
        }
    }

    public static void error(@NonNull String tag, @Nullable Object m0, @Nullable Object m1, @Nullable Object m2) {
        if ((logLevel <= ERROR) && !deniedTags.contains(tag)) {
            Log.e(tag, formatMessage(m0, m1, m2));
        }
    }

    public static void warnOrError(@NonNull String tag, boolean YES, @Nullable Object m0, @Nullable Object m1, @Nullable Object m2) {
        if (YES) {
            warn(tag, m0, m1, m2);
        } else {
            error(tag, m0, m1, m2);
        }
    }

    public static void error(@NonNull String tag, @Nullable Object m0, @Nullable Object m1, @Nullable Object m2, @Nullable Object m3) {
        if ((logLevel <= ERROR) && !deniedTags.contains(tag)) {
            Log.e(tag, formatMessage(m0, m1, m2, m3));
        }
    }

    public static void warnOrError(@NonNull String tag, boolean YES, @Nullable Object m0, @Nullable Object m1, @Nullable Object m2, @Nullable Object m3) {
        if (YES) {
            warn(tag, m0, m1, m2, m3);
        } else {
            error(tag, m0, m1, m2, m3);
        }
    }

    public static void error(@NonNull String tag, @Nullable Object m0, @Nullable Object m1, @Nullable Object m2, @Nullable Object m3, @Nullable Object m4) {
        if ((logLevel <= ERROR) && !deniedTags.contains(tag)) {
            Log.e(tag, formatMessage(m0, m1, m2, m3, m4));
        }
    }

    public static void warnOrError(@NonNull String tag, boolean YES, @Nullable Object m0, @Nullable Object m1, @Nullable Object m2, @Nullable Object m3, @Nullable Object m4) {
        if (YES) {
            warn(tag, m0, m1, m2, m3, m4);
        } else {
            error(tag, m0, m1, m2, m3, m4);
        }
    }

    /**
     * The message goes through Log.e under this tag, while the stack trace goes to standard error
     * through logStackTrace, not under this tag; both happen only when the checks pass.
     */
    public static void errorWithStackTrace(@NonNull String tag, @Nullable Object m0) {
        if ((logLevel <= ERROR) && !deniedTags.contains(tag)) {
            Log.e(tag, formatMessage(m0));
            // Printed after the message from inside logStackTrace, so the top frames show
            // logStackTrace and this method before the caller.
            logStackTrace();
        }
    }

    public static void errorWithStackTrace(@NonNull String tag, @Nullable Object m0, @Nullable Object m1) {
        if ((logLevel <= ERROR) && !deniedTags.contains(tag)) {
            Log.e(tag, formatMessage(m0, m1));
            logStackTrace();
        }
    }

    public static void errorWithStackTrace(@NonNull String tag, @Nullable Object m0, @Nullable Object m1, @Nullable Object m2) {
        if ((logLevel <= ERROR) && !deniedTags.contains(tag)) {
            Log.e(tag, formatMessage(m0, m1, m2));
            logStackTrace();
        }
    }

    public static void errorWithStackTrace(@NonNull String tag, @Nullable Object m0, @Nullable Object m1, @Nullable Object m2, @Nullable Object m3) {
        if ((logLevel <= ERROR) && !deniedTags.contains(tag)) {
            Log.e(tag, formatMessage(m0, m1, m2, m3));
            logStackTrace();
        }
    }

    public static void errorWithStackTrace(@NonNull String tag, @Nullable Object m0, @Nullable Object m1, @Nullable Object m2, @Nullable Object m3, @Nullable Object m4) {
        if ((logLevel <= ERROR) && !deniedTags.contains(tag)) {
            Log.e(tag, formatMessage(m0, m1, m2, m3, m4));
            logStackTrace();
        }
    }

    /**
     * Uses plain concatenation, so null arguments print as null and floats keep full precision,
     * unlike in buildMessage. On thread 7, the two-argument form with ("a", 1.5) gives [7] a 1.5.
     */
    @NonNull
    private static String formatMessage(@Nullable Object message) {
        return "[" + Thread.currentThread().getId() + "] " + message;
    }

    @NonNull
    private static String formatMessage(@Nullable Object message1, @Nullable Object message2) {
        // Arguments are joined with single spaces and nothing is trimmed, so a trailing space
        // inside the last value is kept.
        return "[" + Thread.currentThread().getId() + "] " + message1 + " " + message2;
    }

    @NonNull
    private static String formatMessage(@Nullable Object message1, @Nullable Object message2, @Nullable Object message3) {
        return "[" + Thread.currentThread().getId() + "] " + message1 + " " + message2 + " " + message3;
    }

    @NonNull
    private static String formatMessage(@Nullable Object message1, @Nullable Object message2, @Nullable Object message3, @Nullable Object message4) {
        return "[" + Thread.currentThread().getId() + "] " + message1 + " " + message2 + " " + message3 + " " + message4;
    }

    @NonNull
    private static String formatMessage(@Nullable Object message1, @Nullable Object message2, @Nullable Object message3, @Nullable Object message4, @Nullable Object message5) {
        return "[" + Thread.currentThread().getId() + "] " + message1 + " " + message2 + " " + message3 + " " + message4 + " " + message5;
    }

    // Short and alternative names used by callers. Each logs its arguments at one level, like
    // info()/error() above; the (tag, ok, ...) forms log at that level when ok and at ERROR if not.

    public static void v(@NonNull String tag, @Nullable Object m0) {logAt(VERBOSE, tag, new Object[]{m0});}
    /**
     * The leading String is put in front of the rest through prepend, so v(tag, "x", 1, 2) logs
     * [id] x 1 2.
     */
    public static void v(@NonNull String tag, @NonNull String m0, @Nullable Object... m) {logAt(VERBOSE, tag, prepend(m0, m));}
    /**
     * A call with only a boolean, such as v(tag, false), does not reach this method. Java picks
     * the single-Object v through boxing before any varargs form, so that call logs false at
     * VERBOSE rather than switching to ERROR.
     */
    public static void v(@NonNull String tag, boolean ok, @Nullable Object... m) {logOrError(VERBOSE, tag, ok, m);}
    /**
     * Like every verbose alias that follows, passes the whole varargs array to logAt at VERBOSE.
     * Any number of arguments is allowed, including none, which logs just the thread id.
     */
    public static void verboseArg(@NonNull String tag, @Nullable Object... m) {logAt(VERBOSE, tag, m);}
    public static void verboseArgs(@NonNull String tag, @Nullable Object... m) {logAt(VERBOSE, tag, m);}
    public static void verboseConcat(@NonNull String tag, @Nullable Object... m) {logAt(VERBOSE, tag, m);}
    public static void verboseDetail(@NonNull String tag, @Nullable Object... m) {logAt(VERBOSE, tag, m);}
    public static void verboseDetails(@NonNull String tag, @Nullable Object... m) {logAt(VERBOSE, tag, m);}
    public static void verboseException(@NonNull String tag, @Nullable Object... m) {logAt(VERBOSE, tag, m);}
    public static void verbosePair(@NonNull String tag, @Nullable Object... m) {logAt(VERBOSE, tag, m);}
    public static void verboseResult(@NonNull String tag, @Nullable Object... m) {logAt(VERBOSE, tag, m);}
    public static void verboseThreeValues(@NonNull String tag, @Nullable Object... m) {logAt(VERBOSE, tag, m);}
    public static void verboseTriple(@NonNull String tag, @Nullable Object... m) {logAt(VERBOSE, tag, m);}
    public static void verboseTwoValues(@NonNull String tag, @Nullable Object... m) {logAt(VERBOSE, tag, m);}
    public static void verboseValue(@NonNull String tag, @Nullable Object... m) {logAt(VERBOSE, tag, m);}
    public static void verboseValues(@NonNull String tag, @Nullable Object... m) {logAt(VERBOSE, tag, m);}
    public static void verboseWith(@NonNull String tag, @Nullable Object... m) {logAt(VERBOSE, tag, m);}
    public static void verboseWithArgs(@NonNull String tag, @Nullable Object... m) {logAt(VERBOSE, tag, m);}
    public static void verboseWithTime(@NonNull String tag, @Nullable Object... m) {logAt(VERBOSE, tag, m);}
    public static void verboseWithValue(@NonNull String tag, @Nullable Object... m) {logAt(VERBOSE, tag, m);}
    public static void verboseWithValues(@NonNull String tag, @Nullable Object... m) {logAt(VERBOSE, tag, m);}
    /**
     * vArgs and vValues are plain VERBOSE aliases; unlike v, they have no String or boolean first
     * parameter that is handled specially.
     */
    public static void vArgs(@NonNull String tag, @Nullable Object... m) {logAt(VERBOSE, tag, m);}
    public static void vValues(@NonNull String tag, @Nullable Object... m) {logAt(VERBOSE, tag, m);}
    public static void trace(@NonNull String tag, @Nullable Object... m) {logAt(VERBOSE, tag, m);}
    public static void traceArg(@NonNull String tag, @Nullable Object... m) {logAt(VERBOSE, tag, m);}
    public static void traceArgs(@NonNull String tag, @Nullable Object... m) {logAt(VERBOSE, tag, m);}
    public static void traceValues(@NonNull String tag, @Nullable Object... m) {logAt(VERBOSE, tag, m);}
    /**
     * Because these go through logAt, they accept any number of arguments, while the fixed debug
     * overloads stop at five.
     */
    public static void d(@NonNull String tag, @Nullable Object... m) {logAt(DEBUG, tag, m);}
    public static void dArgs(@NonNull String tag, @Nullable Object... m) {logAt(DEBUG, tag, m);}
    public static void debugArg(@NonNull String tag, @Nullable Object... m) {logAt(DEBUG, tag, m);}
    public static void debugArgs(@NonNull String tag, @Nullable Object... m) {logAt(DEBUG, tag, m);}
    public static void debugDetail(@NonNull String tag, @Nullable Object... m) {logAt(DEBUG, tag, m);}
    public static void debugDetails(@NonNull String tag, @Nullable Object... m) {logAt(DEBUG, tag, m);}
    public static void debugFlags(@NonNull String tag, @Nullable Object... m) {logAt(DEBUG, tag, m);}
    public static void debugInt(@NonNull String tag, @Nullable Object... m) {logAt(DEBUG, tag, m);}
    public static void debugMessage(@NonNull String tag, @Nullable Object... m) {logAt(DEBUG, tag, m);}
    public static void debugObject(@NonNull String tag, @Nullable Object... m) {logAt(DEBUG, tag, m);}
    public static void debugPair(@NonNull String tag, @Nullable Object... m) {logAt(DEBUG, tag, m);}
    public static void debugQuad(@NonNull String tag, @Nullable Object... m) {logAt(DEBUG, tag, m);}
    public static void debugState(@NonNull String tag, @Nullable Object... m) {logAt(DEBUG, tag, m);}
    public static void debugSummary(@NonNull String tag, @Nullable Object... m) {logAt(DEBUG, tag, m);}
    public static void debugTriple(@NonNull String tag, @Nullable Object... m) {logAt(DEBUG, tag, m);}
    public static void debugValue(@NonNull String tag, @Nullable Object... m) {logAt(DEBUG, tag, m);}
    public static void debugValues(@NonNull String tag, @Nullable Object... m) {logAt(DEBUG, tag, m);}
    public static void i(@NonNull String tag, @Nullable Object... m) {logAt(INFO, tag, m);}
    public static void iArg(@NonNull String tag, @Nullable Object... m) {logAt(INFO, tag, m);}
    public static void iArgs(@NonNull String tag, @Nullable Object... m) {logAt(INFO, tag, m);}
    public static void infoArg(@NonNull String tag, @Nullable Object... m) {logAt(INFO, tag, m);}
    public static void infoArgs(@NonNull String tag, @Nullable Object... m) {logAt(INFO, tag, m);}
    public static void infoDetail(@NonNull String tag, @Nullable Object... m) {logAt(INFO, tag, m);}
    public static void infoDetails(@NonNull String tag, @Nullable Object... m) {logAt(INFO, tag, m);}
    public static void infoMessage(@NonNull String tag, @Nullable Object... m) {logAt(INFO, tag, m);}
    public static void infoParams(@NonNull String tag, @Nullable Object... m) {logAt(INFO, tag, m);}
    public static void infoResponse(@NonNull String tag, @Nullable Object... m) {logAt(INFO, tag, m);}
    public static void infoValue(@NonNull String tag, @Nullable Object... m) {logAt(INFO, tag, m);}
    public static void infoValues(@NonNull String tag, @Nullable Object... m) {logAt(INFO, tag, m);}
    public static void infoWith(@NonNull String tag, @Nullable Object... m) {logAt(INFO, tag, m);}
    public static void infoWithArg(@NonNull String tag, @Nullable Object... m) {logAt(INFO, tag, m);}
    public static void infoWithArgs(@NonNull String tag, @Nullable Object... m) {logAt(INFO, tag, m);}
    public static void infoWithTwoArgs(@NonNull String tag, @Nullable Object... m) {logAt(INFO, tag, m);}
    public static void infoWithValue(@NonNull String tag, @Nullable Object... m) {logAt(INFO, tag, m);}
    public static void infoWithValues(@NonNull String tag, @Nullable Object... m) {logAt(INFO, tag, m);}
    /**
     * notice, event and detail are INFO aliases too, so at the default WARN level they are
     * dropped.
     */
    public static void notice(@NonNull String tag, @Nullable Object... m) {logAt(INFO, tag, m);}
    public static void noticeArgs(@NonNull String tag, @Nullable Object... m) {logAt(INFO, tag, m);}
    public static void event(@NonNull String tag, @Nullable Object... m) {logAt(INFO, tag, m);}
    public static void detail(@NonNull String tag, @Nullable Object... m) {logAt(INFO, tag, m);}
    public static void log(@NonNull String tag, @Nullable Object... m) {logAt(INFO, tag, m);}
    public static void logMessage(@NonNull String tag, @Nullable Object... m) {logAt(INFO, tag, m);}
    public static void logParams(@NonNull String tag, @Nullable Object... m) {logAt(INFO, tag, m);}
    /**
     * The WARN aliases, including warning, caution, observe and alert, pass at the default level,
     * so they are written unless the tag is denied.
     */
    public static void w(@NonNull String tag, @Nullable Object... m) {logAt(WARN, tag, m);}
    public static void wArgs(@NonNull String tag, @Nullable Object... m) {logAt(WARN, tag, m);}
    public static void warnArg(@NonNull String tag, @Nullable Object... m) {logAt(WARN, tag, m);}
    public static void warnArgs(@NonNull String tag, @Nullable Object... m) {logAt(WARN, tag, m);}
    public static void warnDetail(@NonNull String tag, @Nullable Object... m) {logAt(WARN, tag, m);}
    public static void warnDetails(@NonNull String tag, @Nullable Object... m) {logAt(WARN, tag, m);}
    public static void warnKeyValue(@NonNull String tag, @Nullable Object... m) {logAt(WARN, tag, m);}
    public static void warnMessage(@NonNull String tag, @Nullable Object... m) {logAt(WARN, tag, m);}
    public static void warnPairs(@NonNull String tag, @Nullable Object... m) {logAt(WARN, tag, m);}
    public static void warnUnexpected(@NonNull String tag, @Nullable Object... m) {logAt(WARN, tag, m);}
    public static void warnValue(@NonNull String tag, @Nullable Object... m) {logAt(WARN, tag, m);}
    public static void warnValues(@NonNull String tag, @Nullable Object... m) {logAt(WARN, tag, m);}
    public static void warnWith(@NonNull String tag, @Nullable Object... m) {logAt(WARN, tag, m);}
    /**
     * A call such as warnOrError(tag, false, a, b, c, d, e, f), with more than five values, lands
     * here because the fixed overloads stop at five. A leading Boolean is then taken off and
     * decides between WARN and ERROR. Any other first value logs everything at WARN, so
     * warnOrError(tag, "x") logs [id] x at WARN.
     */
    public static void warnOrError(@NonNull String tag, @Nullable Object... m) {
        if ((m != null) && (m.length > 0) && (m[0] instanceof Boolean)) {
            // copyOfRange drops the Boolean so that it is not printed; for {true} alone the rest
            // is empty, and just the thread id is written at WARN.
            logOrError(WARN, tag, (Boolean) m[0], Arrays.copyOfRange(m, 1, m.length));
        } else {
            logAt(WARN, tag, m);
        }
    }
    public static void warning(@NonNull String tag, @Nullable Object... m) {logAt(WARN, tag, m);}
    public static void caution(@NonNull String tag, @Nullable Object... m) {logAt(WARN, tag, m);}
    public static void observe(@NonNull String tag, @Nullable Object... m) {logAt(WARN, tag, m);}
    public static void alert(@NonNull String tag, @Nullable Object... m) {logAt(WARN, tag, m);}
    /**
     * As with error(), these are suppressed only by a denied tag or by a logLevel above ERROR.
     */
    public static void e(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void eArg(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void eArgs(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void eDetail(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void eObject(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void eValue(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void eValues(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void errorArg(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void errorArgs(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void errorDetail(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void errorDetails(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void errorException(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void errorFailed(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void errorFailure(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void errorMessage(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void errorPair(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void errorPairs(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void errorParams(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void errorQuad(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void errorQuint(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void errorReport(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void errorResponse(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void errorSummary(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void errorTriple(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void errorUnexpected(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void errorValue(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void errorValues(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void errorWith(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void errorWithArg(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void errorWithArgs(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void errorWithCause(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void errorWithData(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void errorWithException(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void errorWithInt(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void errorWithThrowable(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void errorWithValue(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void errorWithValues(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    /**
     * ex and exception take a Throwable only as one more argument, so logAt prints its toString,
     * not its stack trace.
     */
    public static void ex(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void exception(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void severe(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void critical(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void reportError(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    /**
     * logTagged, logTaggedInt and logValue log at ERROR, not at INFO like log and logMessage.
     */
    public static void logTagged(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void logTaggedInt(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    public static void logValue(@NonNull String tag, @Nullable Object... m) {logAt(ERROR, tag, m);}
    /**
     * From here on, the boolean picks the level through logOrError: the named level when ok is
     * true, and ERROR when it is false.
     */
    public static void vOrE(@NonNull String tag, boolean ok, @Nullable Object... m) {logOrError(VERBOSE, tag, ok, m);}
    public static void v_or_e(@NonNull String tag, boolean ok, @Nullable Object... m) {logOrError(VERBOSE, tag, ok, m);}
    public static void ve(@NonNull String tag, boolean ok, @Nullable Object... m) {logOrError(VERBOSE, tag, ok, m);}
    public static void verboseOrErrorDetail(@NonNull String tag, boolean ok, @Nullable Object... m) {logOrError(VERBOSE, tag, ok, m);}
    public static void verboseOrErrorDetails(@NonNull String tag, boolean ok, @Nullable Object... m) {logOrError(VERBOSE, tag, ok, m);}
    public static void verboseOrErrorValues(@NonNull String tag, boolean ok, @Nullable Object... m) {logOrError(VERBOSE, tag, ok, m);}
    /**
     * With the default WARN, the true case of these INFO forms is dropped while the false case is
     * written at ERROR, so only failures show.
     */
    public static void ie(@NonNull String tag, boolean ok, @Nullable Object... m) {logOrError(INFO, tag, ok, m);}
    public static void iOrE(@NonNull String tag, boolean ok, @Nullable Object... m) {logOrError(INFO, tag, ok, m);}
    public static void infoOrErrorSingle(@NonNull String tag, boolean ok, @Nullable Object... m) {logOrError(INFO, tag, ok, m);}
    public static void logResult(@NonNull String tag, boolean ok, @Nullable Object... m) {logOrError(INFO, tag, ok, m);}
    public static void logResultPair(@NonNull String tag, boolean ok, @Nullable Object... m) {logOrError(INFO, tag, ok, m);}
    public static void logNetResult(@NonNull String tag, boolean ok, @Nullable Object... m) {logOrError(INFO, tag, ok, m);}
    public static void logOutcome(@NonNull String tag, boolean ok, @Nullable Object... m) {logOrError(INFO, tag, ok, m);}
    public static void result(@NonNull String tag, boolean ok, @Nullable Object... m) {logOrError(INFO, tag, ok, m);}
    public static void resultArgs(@NonNull String tag, boolean ok, @Nullable Object... m) {logOrError(INFO, tag, ok, m);}
    public static void resultDetails(@NonNull String tag, boolean ok, @Nullable Object... m) {logOrError(INFO, tag, ok, m);}
    /**
     * check logs at INFO when ok holds and at ERROR otherwise; unlike assertTrue, it does not
     * throw or report an assertion.
     */
    public static void check(@NonNull String tag, boolean ok, @Nullable Object... m) {logOrError(INFO, tag, ok, m);}

    // Assertion shorthands: each reports its arguments through reportAssertion().
    public static void assertFail(@NonNull Object... info) {reportAssertion(info);}
    /**
     * Because these go through reportAssertion, each call throws AssertionError in a debug build.
     */
    public static void assertFailed(@NonNull Object... info) {reportAssertion(info);}
    public static void assertion(@NonNull Object... info) {reportAssertion(info);}
    public static void unexpected(@NonNull Object... info) {reportAssertion(info);}
    public static void unexpectedValue(@NonNull Object... info) {reportAssertion(info);}
    public static void report(@NonNull Object... info) {reportAssertion(info);}
    public static void reportAssertionValue(@NonNull Object... info) {reportAssertion(info);}
    public static void reportInvalidValue(@NonNull Object... info) {reportAssertion(info);}
    public static void reportUnexpectedValue(@NonNull Object... info) {reportAssertion(info);}

    /**
     * The same test as isVerboseEnabled: true only when logLevel is VERBOSE or lower.
     */
    public static boolean isVerbose() {return isVerboseEnabled();}

    /**
     * PrefixLogger.setEnabled() forwards here; it sets what PrefixLogger.isLoggable() reads.
     */
    public static void setEnabled(boolean enabled) {setDebugBuild(enabled);}

    /**
     * Writes through Log.println with the level as its priority, which works because the level
     * constants are Android's priorities. Each item follows the thread id after one space, so
     * {"a", null, 2} on thread 5 gives [5] a null 2, and an empty array gives [5].
     */
    private static void logAt(int level, @NonNull String tag, @NonNull Object[] m) {
        // Uses the same threshold and deny test as the fixed methods, so aliases and fixed forms
        // are filtered alike.
        if ((logLevel <= level) && !deniedTags.contains(tag)) {
            StringBuilder sb = new StringBuilder("[").append(Thread.currentThread().getId()).append("]");
            for (Object o : m) {
                sb.append(' ').append(o);
            }
            Log.println(level, tag, sb.toString());
        }
    }

    /**
     * ok selects the caller's level and false always selects ERROR; the checks in logAt then
     * decide whether the message is written.
     */
    private static void logOrError(int level, @NonNull String tag, boolean ok, @NonNull Object[] m) {
        logAt(ok ? level : ERROR, tag, m);
    }

    /**
     * Returns a new array one element longer with m0 first, so "x" and {1, 2} give {"x", 1, 2};
     * the caller's array is left unchanged.
     */
    @NonNull
    private static Object[] prepend(@Nullable Object m0, @NonNull Object[] m) {
        Object[] all = new Object[m.length + 1];
        all[0] = m0;
        // arraycopy places the old elements from index 1 on; with an empty m, the result holds
        // only m0.
        System.arraycopy(m, 0, all, 1, m.length);
        return all;
    }

}
