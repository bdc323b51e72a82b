/*
 * Wraps a JSONObject as a cloud record tied to an owning CloudId and supplies the conversions such
 * records need before upload. Times travel as UTC text in one fixed millisecond pattern. That text
 * is handled by a single static SimpleDateFormat that each helper here locks, because the format
 * object keeps mutable parse state. Static range helpers clamp strings and numbers to cloud
 * limits, logging and reporting an analytics error instead of failing. getVersion derives a
 * millisecond value from updated_at, and the nested listener and callback classes give empty
 * defaults for single-object and list results.
 */
package app.cloud;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import app.http.NetResult;
import app.json.JsonHelper;
import app.json.JsonObjectWrapper;
import app.log.Log2;
import app.log.PrefixLogger;
import app.units.TimeInstant;
import app.util2.SafeList;
import app.analytics.events.StdAnalyticsManager;

abstract public class CloudJsonObject extends JsonObjectWrapper {

    @NonNull
    private static final String TAG = "CloudObject";

    @NonNull
    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    static {
        // Without this the device's default zone would be written next to a literal Z.
        TIMESTAMP_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    @NonNull
    private static final PrefixLogger logger = new PrefixLogger(TAG);

    @NonNull
    private final CloudId owner;

    protected CloudJsonObject(@NonNull CloudId owner) {
        super(new JSONObject());
        this.owner = owner;
    }

    protected CloudJsonObject(@NonNull CloudId owner, @NonNull JSONObject jo) {
        super(jo);
        this.owner = owner;
    }

    @NonNull
    public final String getOwnerId() {
        return owner.getToken();
    }

    @NonNull
    public final CloudId getOwner() {
        return owner;
    }

    public int getOwnerType() {
        return owner.getType();
    }

    public int getOwnerVersion() {
        // Gives the owner's server id, not the updated_at based value that getVersion returns.
        return owner.getServerId();
    }

    @NonNull
    public JSONObject getJson() {
        return getJsonObject();
    }

    public int getId() {
        // 0 stands in when no id can be read from the JSON.
        return getIntOr("id", 0);
    }

    /**
     * Puts a value; null is stored as JSON null and a time as the cloud's timestamp text.
     */
    public boolean put(@NonNull String key, @Nullable Object value) {
        if (value instanceof TimeInstant) {
            value = formatDate((TimeInstant) value);
        }
        // A Java null is stored as JSONObject.NULL so the key carries an explicit JSON null rather
        // than a Java null.
        return putValue(key, value != null ? value : JSONObject.NULL);
    }

    public boolean setValue(@NonNull String key, @Nullable Object value) {
        // Alias of put, so TimeInstant values are formatted here too, unlike setId which calls
        // putValue directly.
        return put(key, value);
    }

    public int getInt(@NonNull String key, int defaultValue) {
        return getIntOr(key, defaultValue);
    }

    public boolean getBoolean(@NonNull String key, boolean defaultValue) {
        return getBooleanOr(key, defaultValue);
    }

    public boolean setId(int id) {
        return putValue("id", id);
    }

    @NonNull
    public static String truncateString(@NonNull String str, @NonNull String fieldName) {

        // The limit counts UTF-16 chars; a 200-char value keeps its first 191, logs the field name
        // and sends one analytics error.
        if (str.length() > 191) {
            Log2.e(TAG, "cloudString number too long, concatenating", fieldName);
            StdAnalyticsManager.trackErrorWithReason(fieldName + " too long, concatenating", null);
            return str.substring(0, 191);
        } else {
            return str;
        }
    }

    public static double toCloudDecimal(double val, @NonNull String fieldName) {

        String analyticsError = null;

        // Negative input becomes 0 before the upper check runs, so at most one analytics error is
        // sent per call.
        if (val < 0) {
            Log2.e(TAG, "cloudDecimalFromDouble number negative, sending 0", fieldName);
            analyticsError = fieldName + " cloudNumberFromLong negative";
            val = 0;
        }

        // The limit is checked on the value rounded to two decimals
        if (Math.round(val * 100.0) / 100.0 > 9999999999.99) {
            // Example: 9999999999.996 rounds to 10000000000.0 and is replaced by 0, while 12.345
            // passes and is returned unrounded.
            Log2.e(TAG, "cloudDecimalFromDouble number too big, sending 0", fieldName);
            analyticsError = fieldName + " cloudNumberFromLong number too big";
            val = 0;
        }

        if (analyticsError != null) {
            StdAnalyticsManager.trackErrorWithReason(analyticsError, null);
        }

        return val;
    }

    public static double toCloudNumber(long val, @NonNull String fieldName) {

        String analyticsError = null;

        // The long is kept within 0 to 2147483647 and widened to double on return; 3000000000 and
        // -5 both become 0, each with one error report.
        if (val < 0) {
            Log2.e(TAG, "cloudNumberFromLong negative, sending 0", fieldName);
            analyticsError = fieldName + " cloudNumberFromLong negative";
            val = 0;
        }

        // Value maximum is 2147483647.

        if (val > 2147483647L) {
            Log2.e(TAG, "cloudNumberFromLong too big, sending 0", fieldName);
            analyticsError = fieldName + " cloudNumberFromLong too big";
            val = 0;
        }

        if (analyticsError != null) {
            StdAnalyticsManager.trackErrorWithReason(analyticsError, null);
        }

        return val;
    }

    protected static void ensureNumber(@NonNull JSONObject jo, @NonNull String fieldName, @NonNull Number number) {
        // Only fills the field when optNumber finds no number there; an existing number, even 0,
        // is left as is.
        if (JsonHelper.optNumber(jo, fieldName) == null) {
            logger.w("fixInt fixing missing", fieldName);
            JsonHelper.putValue(jo, fieldName, number);
        }
    }

    @Nullable
    public static TimeInstant parseDate(@NonNull String str) {
        synchronized (TIMESTAMP_FORMAT) {
            // Callers get null whenever parseWith yields null.
            return TimeInstant.parseWith(TIMESTAMP_FORMAT, str);
        }
    }

    @NonNull
    public static String formatDate(@NonNull TimeInstant time) {
        synchronized (TIMESTAMP_FORMAT) {
            return time.formatWith(TIMESTAMP_FORMAT);
        }
    }

    public static long parseTimeMs(@NonNull String str) {
        synchronized (TIMESTAMP_FORMAT) {
            final TimeInstant date = TimeInstant.parseWith(TIMESTAMP_FORMAT, str);
            // An unparsable string gives 0, the same value as a real timestamp at the epoch.
            return date == null ? 0 : date.getEpochMillis();
        }
    }

    @NonNull
    public static String formatTime(long millis) {
        return formatDate(TimeInstant.ofEpochMillis(millis));
    }

    @Nullable
    protected TimeInstant getDate3(@NonNull String fieldName) {
        final String str = optString(fieldName);
        // null when the field is absent or parseDate returns null.
        return str == null ? null : parseDate(str);
    }

    protected long getTimeMs(@NonNull String fieldName) {
        final TimeInstant date = getDate3(fieldName);
        // Both an absent and an unparsable field come back as 0.
        return date == null ? 0L : date.getEpochMillis();
    }

    protected boolean setDate(@NonNull String fieldName, @NonNull TimeInstant date) {
        return putValue(fieldName, formatDate(date));
    }

    protected boolean setTime(@NonNull String fieldName, long millis) {
        return putValue(fieldName, formatTime(millis));
    }

    @Nullable
    public TimeInstant getUpdatedAt() {
        return getDate3("updated_at");
    }

    public final long getVersion() {
        final TimeInstant date = getUpdatedAt();
        // -1 marks a missing or unparsable updated_at.
        return date == null ? -1 : date.getEpochMillis();
    }

    /**
     * Both methods do nothing by default, so subclasses override only what they need; the
     * annotations put success on the main thread and errors on a worker thread.
     */
    public static class CloudObjectListener<T extends CloudJsonObject> {

        @androidx.annotation.MainThread
        public void onSuccess(@NonNull NetResult result, @Nullable T object) {
        }

        @androidx.annotation.WorkerThread
        public void onError(@NonNull NetResult result, @Nullable T object) {
        }
    }

    /**
     * List counterpart of CloudObjectListener; both methods get a non-null list and default to
     * no-ops.
     */
    public static class CloudObjectCallback<T extends CloudJsonObject> {

        public void onSuccess(@NonNull NetResult result, @NonNull SafeList<T> list) {
        }

        public void onError(@NonNull NetResult result, @NonNull SafeList<T> list) {
        }
    }
}
