/*
 * Logs through Log2 under a fixed tag, putting the calling thread id and an optional prefix in
 * front of each message. Each level method compares the level Log2 reports, and the logger's own
 * level field, against an android.util.Log priority. When both allow the message, it is built by
 * formatMessage and passed to the matching Log2 method. The ...OrX methods pick between two levels
 * by a boolean. The static methods hand their arguments to Log2 without formatting, and most of
 * them report an assertion. Instance methods synchronize on the logger, and static ones on the
 * class.
 */
package app.log;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.DecimalFormat;

@Deprecated
public class PrefixLogger {

    /**
     * Spaces in the given tag are replaced with hyphens, for example "My Tag" becomes "My-Tag".
     */
    @NonNull
    private final String tag;
    /**
     * Stays -1 because no method assigns it. Every comparison against a Log priority therefore
     * passes, and only Log2's level decides.
     */
    private int level = -1;
    /**
     * Asked for its prefix on every message, so the prefix may change between calls. Null means no
     * prefix block.
     */
    @Nullable private PrefixSource source;


    /**
     * Static and shared by every logger, so the per-instance locks do not protect it. It gets its
     * own lock in formatMessage. The decimal separator follows the default locale.
     */
    private static final @NonNull DecimalFormat decimalFormat = new DecimalFormat("0.00");


    @Deprecated
    public PrefixLogger(@NonNull String tag) {
        this.tag = tag.replaceAll(" ", "-");
    }

    public static synchronized void logConditional(final boolean condition, @NonNull Object... params) {
        Log2.assertTrue(condition, params);
    }

    public static synchronized void logStatic(@NonNull Object... parameters) {
        Log2.reportAssertion( parameters);
    }

    /**
     * Example: thread id 12, prefix "net", params ("rate", 1.5, 3) give "[12] [net] rate 1.50 3".
     */
    public static String formatMessage(final @Nullable PrefixSource prefixSource,
                                       @NonNull Object... params) {

        StringBuilder s = new StringBuilder();
        s.append("[");
        s.append(Thread.currentThread().getId());
        s.append("] ");
        if (prefixSource != null) {
            s.append("[");
            s.append(prefixSource.getLogPrefix());
            s.append("] ");
        }
        for (Object p : params) {
            // Double and Float values get exactly two decimals. Other values use String.valueOf,
            // so null prints as "null".
            if(p instanceof Double ||  p instanceof Float) {
                synchronized(decimalFormat) {
                    s.append(decimalFormat.format(p));
                    s.append(" ");
                }
            } else {
                s.append(p);
                s.append(" ");
            }
        }
        // trim removes the space added after the last parameter.
        return s.toString().trim();
    }

    /**
     * Static shorthands for unexpected values and failed cases; like logStatic() they report an
     * assertion.
     */
    public static synchronized void unexpected(@NonNull Object... parameters) {
        Log2.reportAssertion(parameters);
    }

    public static synchronized void reportUnexpected(@NonNull Object... parameters) {
        Log2.reportAssertion(parameters);
    }

    public static synchronized void reportAssertion(@NonNull Object... parameters) {
        Log2.reportAssertion(parameters);
    }

    public static synchronized void errorUnknown(@NonNull Object... parameters) {
        Log2.reportAssertion(parameters);
    }

    public static synchronized void errorStatic(@NonNull Object... parameters) {
        Log2.reportAssertion(parameters);
    }

    public static synchronized void fail(@NonNull Object... parameters) {
        Log2.reportAssertion(parameters);
    }

    /**
     * Warns, under the enum's class name, of a constant that a switch does not handle.
     */
    public static synchronized void w(@NonNull Enum<?> unhandled) {
        Log2.warn(unhandled.getClass().getSimpleName(), "unhandled", unhandled);
    }

    /**
     * Replace with Log2.getLogLevel()
     */
    public static synchronized int getLogLevel() {
        return Log2.getLogLevel();
    }

    /**
     * Replace with Log2.isDebugBuild()
     */
    public static synchronized boolean isLoggable() {
        return Log2.isDebugBuild();
    }

    /**
     * Replace with Log2.setLogLevel()
     */
    public static synchronized void setLogLevel(int level) {
        Log2.setLogLevel(level);
    }

    /**
     * Replace with Log2.setEnabled()
     */
    public static synchronized void setEnabled(boolean loggable) {
        Log2.setEnabled(loggable);
    }

    public synchronized void debug(@NonNull Object... parameters) {
        // The message string is built only after the level check passes, so filtered calls skip
        // the formatting work.
        if (Log2.getLogLevel() <= Log.DEBUG && level <= Log.DEBUG) {
            final String combinedString = formatMessage(source, parameters);
            Log2.debug(tag, combinedString);
        }
    }

    public synchronized void debugOrError(boolean test, @NonNull Object... requiredErrorFragments
    ) {
        if (test) {
            debug(requiredErrorFragments);
        } else {
            error(requiredErrorFragments);
        }
    }

    public synchronized void error(@NonNull Object... parameters) {
        // Error messages are suppressed only when Log2's level is above Log.ERROR.
        if (Log2.getLogLevel() <= Log.ERROR && level <= Log.DEBUG) {
            final String combinedString = formatMessage(source, parameters);
            Log2.error(tag, combinedString);
        }
    }

    /**
     * Logs the message at error level, then prints the current call stack through a caught
     * Exception to standard error.
     */
    public synchronized void errorWithStackTrace(@NonNull Object... parameters) {
        error(parameters);
        try {
            throw new Exception("Logger Stack Trace");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    public synchronized String getTag() {
        return tag;
    }

    public synchronized void info(@NonNull Object... parameters) {
        if (Log2.getLogLevel() <= Log.INFO && level <= Log.INFO) {
            final String combinedString = formatMessage(source, parameters);
            Log2.info(tag, combinedString);
        }
    }

    public synchronized void infoOrError(boolean test, @NonNull Object... requiredErrorFragments
    ) {
        if (test) {
            info(requiredErrorFragments);
        } else {
            error(requiredErrorFragments);
        }
    }

    /**
     * Also serves as the gate for verbose().
     */
    public synchronized boolean isVerbose() {
        return Log2.getLogLevel() <= Log.VERBOSE && level <= Log.VERBOSE;
    }

    public synchronized void infoOrWarn(boolean test, @NonNull Object... requiredErrorFragments
    ) {
        if (test) {
            info(requiredErrorFragments);
        } else {
            warn(requiredErrorFragments);
        }
    }

    @NonNull
    public synchronized PrefixLogger setPrefixSource(@NonNull PrefixSource source) {
        this.source = source;
        return this;
    }

    @NonNull
    public synchronized PrefixLogger setPrefix(@NonNull String prefix) {
        // Wraps the fixed string in a FixedPrefix, replacing any PrefixSource set earlier.
        this.source = new FixedPrefix(prefix);
        return this;
    }

    public synchronized void verbose(@NonNull Object... parameters) {
        if (isVerbose()) {
            final String combinedString = formatMessage(source, parameters);
            Log2.verbose(tag, combinedString);
        }
    }

    public synchronized void verboseOrError(boolean test, @NonNull Object... requiredErrorFragments
    ) {
        if (test) {
            verbose(requiredErrorFragments);
        } else {
            error(requiredErrorFragments);
        }
    }

    // Short names for the instance methods above.
    public void v(@NonNull Object... parameters) {verbose(parameters);}

    public void d(@NonNull Object... parameters) {debug(parameters);}

    public void i(@NonNull Object... parameters) {info(parameters);}

    public void w(@NonNull Object... parameters) {warn(parameters);}

    public void warning(@NonNull Object... parameters) {warn(parameters);}

    public void e(@NonNull Object... parameters) {error(parameters);}

    public void iOrE(boolean test, @NonNull Object... parameters) {infoOrError(test, parameters);}

    public void vOrE(boolean test, @NonNull Object... parameters) {verboseOrError(test, parameters);}

    /**
     * Sends a value to the Log2 sink under this logger's tag.
     */
    public void send(@NonNull String value) {
        // No level check and no thread id or prefix. The value goes to Log2.sendPair with the key
        // "value".
        Log2.sendPair(tag, "value", value);
    }

    public interface PrefixSource {

        @NonNull
        String getLogPrefix();
    }

    public synchronized void warn(@NonNull Object... parameters) {
        if (Log2.getLogLevel() <= Log.WARN && level <= Log.WARN) {
            final String combinedString = formatMessage(source, parameters);
            Log2.warn(tag, combinedString);
        }
    }

    public synchronized void warnOrError(boolean test, @NonNull Object... requiredErrorFragments
    ) {
        if (test) {
            warn(requiredErrorFragments);
        } else {
            error(requiredErrorFragments);
        }
    }

    /**
     * Returns the same prefix string on every call.
     */
    private class FixedPrefix implements PrefixSource {
        @NonNull
        final
        String prefix;

        public FixedPrefix(@NonNull String prefix) {
            this.prefix = prefix;
        }


        @NonNull
        @Override
        public String getLogPrefix() {
            return prefix;
        }
    }
}
