/*
 * Turns Android codes, byte arrays, collections, booleans and string-or-resource-id values into
 * short strings for log messages. Every method is static and stands alone. The methods that take a
 * Context treat an Integer argument as a string resource id resolved through Context.getString,
 * and 0 means empty text. Unsupported argument types are reported through Log2.reportAssertion and
 * answered with the string "er" instead of an exception. The shared DecimalFormat is locked around
 * its single use because that class keeps mutable state between calls.
 */
package app.log;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util2.LocaleUtils;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;

public class LogFormat {
    /**
     * Indexed by the number of whole powers of 1024 in a size, so index 0 is bytes and index 4 is
     * terabytes.
     */
    private static final @NonNull String[] UNITS = {"B", "kB", "MB", "GB", "TB"};
    /**
     * Whole numbers with grouping separators, for example 1234.6 becomes "1,235". Shared by all
     * threads, so formatBytes locks it.
     */
    private static final @NonNull DecimalFormat df = new DecimalFormat("#,##0");
    /**
     * Precomputed once so that log10(x) / log10_1024 gives the base-1024 logarithm of x
     * (log10_1024 is about 3.0103).
     */
    private static final double log10_1024 = Math.log10(1024d);

    public static @NonNull String resultCodeName(int resultCode) {
        switch(resultCode) {
            case Activity.RESULT_OK:
                return "RESULT_OK";
            case Activity.RESULT_CANCELED:
                return "RESULT_CANCELED";
            default:
                // Any other code keeps its number, for example Activity.RESULT_FIRST_USER (1)
                // gives "RESULT_1".
                return "RESULT_" + resultCode;
        }
    }

    /**
     * Each element is followed by one space, so [a, b] gives "[a b ]" and an empty collection
     * gives "[]". Null elements are appended as "null".
     */
    public static String collectionToString(@Nullable Collection<?> c) {
        if(c == null) {
            return "null";
        }

        StringBuilder b = new StringBuilder();
        b.append('[');

        for(Object o : c){
            b.append(o).append(" ");
        }

        b.append(']');

        return b.toString();
    }

    /**
     * Keeps a non-String CharSequence such as a styled Spanned unchanged instead of flattening it,
     * which is the difference from toText().
     */
    public static @NonNull CharSequence toCharSequence(@NonNull Context context, @NonNull Object obj){
        if(obj instanceof String) {
            return (String)obj;
        } else if(obj instanceof CharSequence) {
            return (CharSequence)obj;
        } else if(obj instanceof Integer) {
            // A resource id of 0 is taken as "no text" and never looked up.
            if(((Integer) obj)==0){
                return "";
            }
            return context.getString(((Integer) obj));
        } else {
            String typeName = obj.getClass().getSimpleName();
            Log2.reportAssertion("invalid type "+ obj + " " + typeName);
            return "er";
        }
    }

    /**
     * Must return a plain String, so a styled CharSequence is reported as an assertion instead of
     * being silently converted.
     */
    public static @NonNull String toText(@NonNull Context context, @NonNull Object texOrId){
        if(texOrId instanceof String) {
            return (String)texOrId;
        } else if(texOrId instanceof CharSequence) {
            Log2.reportAssertion("wrong function, use fromCharSeqOrId()");
            return "er";
        } else if(texOrId instanceof Integer) {
            if(((Integer) texOrId)==0){
                return "";
            }
            return context.getString(((Integer) texOrId));
        } else {
            String typeName = texOrId.getClass().getSimpleName();
            Log2.reportAssertion("invalid type " + texOrId + " " + typeName);
            return "er";
        }
    }

    /**
     * Joins each item's text with "|", for example (context, "a", null, 0) gives "a||". Passing no
     * items gives "".
     */
    public static @NonNull String joinText(@NonNull Context context, @NonNull Object... textOrIds) {
        String combinedString="";
        for(int i=0; i<textOrIds.length; i++){
            Object textId= textOrIds[i];
            // A null item becomes "". Without this, toText would reach getClass() on null.
            if(textId==null){
                textId="";
            }
            if(i==0){
                combinedString= LogFormat.toText(context,textId);
            } else {
                combinedString +=("|" + LogFormat.toText(context,textId));
            }
        }
        return combinedString;
    }

    /**
     * Joins with "|" like joinText but without resource lookup, so ("a", null, "b") gives "a||b".
     */
    public static @NonNull String joinStrings(@NonNull String... texts) {
        String combinedString="";
        for(int i=0; i<texts.length; i++){
            String text= texts[i];
            if(text==null){
                text="";
            }
            if(i==0){
                combinedString= text;
            } else {
                combinedString +=("|" + text);
            }
        }
        return combinedString;
    }

    /**
     * Example: 5,000,000 bytes gives log10 6.699 / 3.0103 = 2.22, truncated to 2 groups, and
     * 5,000,000 / 1024^2 = 4.77, which the pattern rounds to "5 MB".
     */
    public static @NonNull String formatBytes(long bytes, @NonNull String defaultValue) {
        // Zero and negative sizes skip the logarithm, since log10(0) is negative infinity.
        if(bytes <= 0l) {
            return defaultValue;
        } else {
            // The cast truncates, so 1023 bytes stays in group 0 ("1,023 B") and 1024 moves to
            // group 1 ("1 kB").
            int digitGroups = (int) (Math.log10(bytes)/log10_1024);
            synchronized(df) {
                return df.format(bytes/Math.pow(1024, digitGroups)) + " " + UNITS[digitGroups];
            }
        }
    }

	public static @NonNull String toHex(@NonNull byte[] bytes) {
		StringBuilder result = new StringBuilder(bytes.length * 2);

		for(byte b : bytes) {
			// The mask widens a byte to 0..255, so -1 prints as 0xff instead of a sign-extended
			// value. For example, {1, -1} gives "0x01,0xff,".
			result.append(String.format("0x%02x", b & 0xff)).append(",");
		}

		return result.toString().trim();
	}

	public static @NonNull String priorityName(int priority) {
		if(priority == Log.VERBOSE) {
			return "VERBOSE";
		} else if(priority == Log.DEBUG) {
			return "DEBUG";
		} else if(priority == Log.INFO) {
			return "INFO";
		} else if(priority == Log.WARN) {
			return "WARN";
		} else if(priority == Log.ERROR) {
			return "ERROR";
		} else {
			return "UNKNOWN_" + priority;
		}
	}

    /**
     * Use this instead of o.toString() to handle null and primitive array types
     */
    public static @NonNull String toDisplayString(@Nullable Object o) {
        // Object[] also matches arrays of any reference type such as String[]. Primitive arrays
        // other than byte[] and double[] fall through to toString().
        if(o instanceof byte[]) {
            return Arrays.toString((byte[]) o);
        } else if(o instanceof double[]) {
            return Arrays.toString((double[]) o);
        } else if(o instanceof Object[]) {
            return Arrays.toString((Object[]) o);
        } else if(o == null) {
            return "null";
        } else {
            return o.toString();
        }
    }

    public static @NonNull String bytesPreview(@Nullable byte[] b){
        if(b == null){
            return "null";
        }
        // Shows at most the first five bytes in uppercase hex. A negative byte prints as its
        // unsigned value, so -1 prints as FF.
        switch(b.length){
            case 0: return "[]";
            case 1: return String.format("[%02X]", b[0]);
            case 2: return String.format("[%02X %02X]", b[0], b[1]);
            case 3: return String.format("[%02X %02X %02X]", b[0], b[1], b[2]);
            case 4: return String.format("[%02X %02X %02X %02X]", b[0], b[1], b[2], b[3]);
            case 5: return String.format("[%02X %02X %02X %02X %02X]", b[0], b[1], b[2], b[3], b[4]);
            // Longer arrays add the full length after a plus sign, for example 7 bytes 1..7 give
            // "[01 02 03 04 05 +7]". The fixed locale keeps the %d digits independent of the
            // device locale.
            default: return String.format(LocaleUtils.FALLBACK_LOCALE, "[%02X %02X %02X %02X %02X +%d]", b[0], b[1], b[2], b[3], b[4], b.length);
        }
    }

    /**
     * Values not in the listed constants, such as a new platform level, come back as "UNKNOWN_"
     * plus the number.
     */
    public static String memoryLevelName(int level){
        switch(level){
            case Application.TRIM_MEMORY_COMPLETE: return "COMPLETE";
            case Application.TRIM_MEMORY_MODERATE: return "MODERATE";
            case Application.TRIM_MEMORY_BACKGROUND: return "BACKGROUND";
            case Application.TRIM_MEMORY_RUNNING_MODERATE: return "RUNNING_MODERATE";
            case Application.TRIM_MEMORY_RUNNING_LOW: return "RUNNING_LOW";
            case Application.TRIM_MEMORY_RUNNING_CRITICAL: return "RUNNING_CRITICAL";
            case Application.TRIM_MEMORY_UI_HIDDEN: return "UI_HIDDEN";
            default: return "UNKNOWN_" + level;
        }
    }

    public static @NonNull String okOrFailed(boolean b){
        // Each of the alias methods below delegates here, so changing this text changes all of
        // them.
        return b ? "OK" : "FAILED";
    }

    // Other names that callers use for okOrFailed().
    public static @NonNull String sending(boolean b) {return okOrFailed(b);}

    public static @NonNull String fromBoolean(boolean b) {return okOrFailed(b);}

    public static @NonNull String resultString(boolean b) {return okOrFailed(b);}

    public static @NonNull String toResultString(boolean b) {return okOrFailed(b);}

    public static @NonNull String resultToDisplayString(boolean b) {return okOrFailed(b);}

    /**
     * The text of a String or of a string resource id, as toText().
     */
    public static @NonNull String getString(@NonNull Context context, @NonNull Object textOrId) {
        return toText(context, textOrId);
    }
}
