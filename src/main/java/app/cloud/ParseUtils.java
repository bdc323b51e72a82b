/*
 * Sets up the Parse client once per process and wraps ParseObject reads so callers get null or a
 * given default instead of handling missing or mistyped values. initialize has to run before
 * getQuery or createObject are used, since those go straight to the Parse SDK. It builds the
 * server address through serverUrl, which routes the production base URL through HttpConnections.
 * The static initialized flag, guarded by the class lock, keeps repeated starts from reaching
 * Parse.initialize again. The getters share one pattern: read through the SDK's typed accessor,
 * then convert the value or fall back.
 */
package app.cloud;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.IOException;
import java.net.URL;
import java.util.Date;

import app.http.HttpConnections;
import app.log.Log2;

/**
 * Starts Parse, which keeps the routes (RoutesV3, pinned locally as well), and reads its objects
 * safely: a missing or mistyped field gives null or the default.
 */
public class ParseUtils {

    @NonNull
    private static final String TAG = "ParseUtils";

    @NonNull
    private static final String APPLICATION_ID = "YOUR_PARSE_APPLICATION_ID";

    @NonNull
    private static final String CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";

    private static boolean initialized = false;

    /**
     * The Parse server lives under the cloud's production host, moved by the server setting of
     * {@link HttpConnections} like every other request.
     */
    @NonNull
    static String serverUrl() {
        // The base URL is joined to "parse/" as plain text, so it needs its own trailing slash for
        // the path to come out right.
        String url = Endpoints.baseUrl(Endpoints.PRODUCTION) + "parse/";
        try {
            return HttpConnections.toServer(new URL(url)).toString();
        } catch (IOException e) {
            Log2.error(TAG, "serverUrl", e);
            // A malformed URL or an IOException from toServer falls back to the unmodified
            // address, so initialization still gets a server string.
            return url;
        }
    }

    /**
     * Starts Parse with its local datastore; later calls do nothing.
     */
    public static synchronized void initialize(@NonNull Context context) {
        // The flag is read and set under the class lock, so two threads calling at once start
        // Parse only once.
        if (initialized) {
            return;
        }
        Parse.initialize(new Parse.Configuration.Builder(context)
                .enableLocalDataStore()
                .applicationId(APPLICATION_ID)
                .clientKey(CLIENT_KEY)
                .server(serverUrl())
                .build());
        initialized = true;
        // The address in the log comes from a second serverUrl call, not from the builder.
        Log2.info(TAG, "initialize", serverUrl());
    }

    public static void logParseExceptionGlobal(@NonNull String tag, @NonNull String method, @NonNull ParseException e) {
        Log2.error(tag, method, "ParseException", e.getCode(), e.getMessage());
    }

    @NonNull
    public static ParseQuery<ParseObject> getQuery(@NonNull String className) {
        return ParseQuery.getQuery(className);
    }

    @NonNull
    public static ParseObject createObject(@NonNull String className) {
        return ParseObject.create(className);
    }

    @Nullable
    public static String getString(@NonNull ParseObject object, @NonNull String key) {
        return object.getString(key);
    }

    @NonNull
    public static String getStringOrDefault(@NonNull ParseObject object, @NonNull String key, @NonNull String def) {
        String value = object.getString(key);
        return value != null ? value : def;
    }

    @Nullable
    public static Integer getInt(@NonNull ParseObject object, @NonNull String key) {
        Number value = object.getNumber(key);
        // intValue truncates toward zero, so a stored 3.9 reads as 3 and -3.9 as -3.
        return value != null ? value.intValue() : null;
    }

    public static int getIntOrDefault(@NonNull ParseObject object, @NonNull String key, int def) {
        Integer value = getInt(object, key);
        return value != null ? value : def;
    }

    public static double getDoubleOrDefault(@NonNull ParseObject object, @NonNull String key, double def) {
        Number value = object.getNumber(key);
        return value != null ? value.doubleValue() : def;
    }

    @NonNull
    public static Boolean getBooleanOrDefault(@NonNull ParseObject object, @NonNull String key, boolean def) {
        Object value = object.get(key);
        // Anything that is not a Boolean gives def, including a missing key, a stored number 1 or
        // the string "true".
        return (value instanceof Boolean) ? (Boolean) value : def;
    }

    @Nullable
    public static ParseGeoPoint getGeoPoint(@NonNull ParseObject object, @NonNull String key) {
        return object.getParseGeoPoint(key);
    }

    @Nullable
    public static Date getDate(@NonNull ParseObject object, @NonNull String key) {
        return object.getDate(key);
    }
}
