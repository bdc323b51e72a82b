/*
 * Manages cached Strava data streams for an activity or a route, stored on disk as one JSON file
 * per resource. fetchStreamSync downloads the streams with the stored access token into that file.
 * loadStream returns the file only if it is already cached, and loadOrFetchStreamSync tries the
 * cache first and then the network. The async variants run these work-thread methods through
 * TimedAsyncTask and hand the result, or null on any failure, to a StreamCallback. A StravaStream
 * wraps the file, and readStream parses it incrementally, pushing each sample to a StreamListener.
 */
package com.ralrevio.support.share;

import android.content.Context;
import android.util.JsonReader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.util.TimedAsyncTask;
import app.json.JsonHelper;
import app.log.Log2;
import app.http.NetworkUtils;
import app.env.ThreadChecker;
import app.download.Downloader2;
import app.config2.FileManager;

import java.io.File;
import java.io.FileReader;
import java.net.HttpURLConnection;

import org.json.JSONException;

public class StravaStream {

    @NonNull private static final String TAG = "StravaStream";

    /**
     * Maps each resource kind to the segment used both in the API path and in the local storage
     * subdirectory.
     */
    public enum StravaResourceType {
        ACTIVITY, ROUTE;

        public String getPathSegment() {
            switch (this) {
                case ACTIVITY:
                    return "activities";
                case ROUTE:
                    return "routes";
            }
            // Reached only if a constant has no case above. It reports an assertion and returns a
            // placeholder segment.
            Log2.reportAssertion(this);
            return "unrecognized";
        }
    }

    /**
     * Each constant carries the key used in the request URL's type list and in the "type" field of
     * the downloaded JSON.
     */
    public enum StravaStreamType {
        TIME("time"), LOCATIONS("latlng"), DISTANCE("distance"), ALTITUDE("altitude"), VELOCITY_SMOOTH(
                "velocity_smooth"), HEARTRATE("heartrate"), CADENCE("cadence"), WATTS("watts"), TEMP(
                "temp"), MOVING("moving"), GRADE_SMOOTH("grade_smooth");

        /**
         * A cached copy of values(), so lookups do not clone the array on each call.
         */
        @NonNull public static final StravaStreamType[] VALUES = StravaStreamType.values();

        @NonNull
        public static StravaStreamType fromJsonNameOrDefault(@NonNull String typeName,
                                                             @NonNull StravaStreamType defaultType) {
            StravaStreamType streamType = fromJsonName(typeName);
            return (streamType != null) ? streamType : defaultType;
        }

        /**
         * Linear search for an exact, case-sensitive match on the JSON name. Returns null when
         * nothing matches.
         */
        @Nullable
        public static StravaStreamType fromJsonName(@NonNull String typeName) {
            for (StravaStreamType streamType : VALUES) {
                if (streamType.jsonName.equals(typeName)) {
                    return streamType;
                }
            }
            return null;
        }

        @NonNull
        private final String jsonName;

        StravaStreamType(@NonNull String jsonName) {
            this.jsonName = jsonName;
        }

        @NonNull
        public String getJsonName() {
            return jsonName;
        }

        public boolean isAltitude() {
            return this == ALTITUDE;
        }

        public boolean isLocations() {
            return this == LOCATIONS;
        }

        /**
         * Joins the JSON names with commas in argument order. E.g. (LOCATIONS, ALTITUDE) builds
         * "latlng,altitude," and the regex strips the trailing comma, giving "latlng,altitude".
         * With no arguments the result is "".
         */
        @NonNull
        private static String joinTypeNames(@NonNull StravaStreamType... streamTypes) {
            StringBuilder sb = new StringBuilder();
            for (StravaStreamType streamType : streamTypes) {
                sb.append(streamType.getJsonName());
                sb.append(",");
            }
            return new StringBuilder(sb.toString().replaceAll(",$", "")).toString();
        }
    }

    /**
     * Removes the cached file for the resource. Returns true also when no file existed, and false
     * only when the directory is unavailable or the delete fails.
     */
    public static boolean deleteStream(@NonNull StravaResourceType resourceType,
                                       @NonNull String resourceId) {
        File file = getStreamFile(resourceType, resourceId);
        if (file == null) {
            Log2.error(TAG, "delete FS error", resourceType, resourceId);
            return false;
        }

        if (file.isFile() && !file.delete()) {
            Log2.error(TAG, "delete delete FAILED", file);
            return false;
        }

        Log2.info(TAG, "delete OK", resourceType, resourceId);
        return true;
    }

    /**
     * The cached JSON file. The instance holds no parsed data, and each readStream call parses the
     * file again.
     */
    @NonNull
    private final File file;

    private StravaStream(@NonNull File file) {
        this.file = file;
    }

    /**
     * Receives one sample at a time in file order.
     */
    public interface StreamListener {

        /**
         * return true to cancel
         */
        boolean onSample(@NonNull StravaStreamType streamType,
                         int idx,
                         @NonNull Object value);
    }

    /**
     * Expects a top-level array of objects, each with a "type" key before a "data" array. Values
     * are read token by token and passed to the listener, so the whole stream is never held in
     * memory. Returns true only after the entire file parses. An unknown type, data before a type,
     * a listener cancel or any read error makes it return false, and samples already delivered are
     * not undone.
     */
    public boolean readStream(@NonNull StreamListener listener) {
        try (JsonReader reader = new JsonReader(new FileReader(file))) {
            // Start File
            reader.beginArray();

            while (reader.hasNext()) {
                Log2.verbose(TAG, "loop new stream");

                // Start new stream
                reader.beginObject();

                // Reset for each object so a type from the previous stream never applies to this
                // one's data.
                StravaStreamType streamType = null;

                while (reader.hasNext()) {
                    String name = reader.nextName();
                    Log2.verbose(TAG, "loop json elemnt found", name);

                    if (name == null) {
                        Log2.error(TAG, "loop no name");
                    } else if (name.equals("type")) {
                        String typeName = JsonHelper.readString(reader);
                        if (typeName != null) {
                            streamType = StravaStreamType.fromJsonName(typeName);
                        }
                        Log2.verbose(TAG, "loop type", typeName, streamType);
                        if (streamType == null) {
                            throw new JSONException("unrecognized type " + typeName);
                        }
                    } else if (name.equals("data")) {
                        if (streamType == null) {
                            throw new JSONException("data with no type");
                        }

                        boolean cancel = false;

                        reader.beginArray(); // start data stream

                        // The sample index restarts at 0 for each stream's data array.
                        int idx = 0;

                        while (reader.hasNext()) {

                            // Values reach the listener as Integer for TIME, HEARTRATE, CADENCE,
                            // WATTS and TEMP; Double for DISTANCE, ALTITUDE, VELOCITY_SMOOTH and
                            // GRADE_SMOOTH; Boolean for MOVING; and a two-element double array for
                            // LOCATIONS. The JsonHelper readers are given 0, 0.0 or false as the
                            // fallback.
                            switch (streamType) {
                                case TIME:
                                case HEARTRATE:
                                case CADENCE:
                                case WATTS:
                                case TEMP:
                                    int intVal = JsonHelper.readIntOr(reader, 0);
                                    cancel |= listener.onSample(streamType, idx++, intVal);
                                    break;
                                case DISTANCE:
                                case ALTITUDE:
                                case VELOCITY_SMOOTH:
                                case GRADE_SMOOTH:
                                    double doubeVal = JsonHelper.readDoubleOr(reader, 0.0);
                                    cancel |= listener.onSample(streamType, idx++, doubeVal);
                                    break;
                                case MOVING:
                                    boolean booleanVal = JsonHelper.readBooleanOr(reader, false);
                                    cancel |= listener.onSample(streamType, idx++, booleanVal);
                                    break;
                                case LOCATIONS:
                                    double lat = 0;
                                    double lng = 0;

                                    // Each location is a nested two-element array holding
                                    // latitude, then longitude.
                                    reader.beginArray(); // begin loc

                                    lat = JsonHelper.readDoubleOr(reader, 0.0);
                                    lng = JsonHelper.readDoubleOr(reader, 0.0);

                                    cancel |= listener.onSample(streamType, idx++, new double[]{lat, lng});

                                    reader.endArray(); // end loc
                                    break;
                            }

                            // Once any callback returns true, the OR keeps cancel true. Throwing
                            // here aborts the whole parse through the catch below, so readStream
                            // returns false.
                            if (cancel) {
                                throw new JSONException("loop canceled");
                            }
                        }

                        reader.endArray(); // end data stream
                    } else {
                        // Keys other than type and data are read as strings and only logged.
                        String str = JsonHelper.readString(reader);
                        Log2.verbose(TAG, "loop", name, str);
                    }
                }

                // End new stream
                reader.endObject();
            }

            // End File
            reader.endArray();
            return true;
        } catch (Exception e) {
            Log2.error(TAG, "loop Exception", e);
            e.printStackTrace();
            return false;
        }
    }

    public interface StreamCallback {
        void onResult(@Nullable StravaStream stream);
    }

    /**
     * Builds the path "<resourceId>.json" inside the type's directory. Returns null when that
     * directory cannot be obtained.
     */
    @Nullable
    private static File getStreamFile(@NonNull StravaResourceType resourceType,
                                      @NonNull String resourceId) {
        File dir = getStreamDirectory(resourceType);
        if (dir == null) {
            Log2.error(TAG, "createFile FS error");
            return null;
        }

        return new File(dir, resourceId + ".json");
    }

    /**
     * Asks FileManager for the files subdirectory under strava/streams named by the resource
     * type's path segment. The result may be null.
     */
    @Nullable
    public static File getStreamDirectory(@NonNull StravaResourceType resourceType) {
        FileManager fileManager = FileManager.getInstance();
        return fileManager.getFilesSubDir("/strava/streams/" + resourceType.getPathSegment());
    }

    /**
     * Checks only that the cached file exists, not its content, and makes no network request.
     * Returns null when no file is cached or the directory is unavailable.
     */
    @Nullable
    @WorkerThread
    public static StravaStream loadStream(@NonNull Context context,
                                          @NonNull StravaResourceType resourceType,
                                          @NonNull String resourceId) {
        ThreadChecker.assertNotOnMainThread();

        File file = getStreamFile(resourceType, resourceId);
        if (file == null) {
            Log2.error(TAG, "load FS error", resourceType, resourceId);
            return null;
        }

        if (file.isFile()) {
            Log2.debug(TAG, "load file found", file);
            return new StravaStream(file);
        }

        return null;
    }

    /**
     * Returns the cached stream when present; otherwise it falls through to a network fetch.
     */
    @Nullable
    @WorkerThread
    public static StravaStream loadOrFetchStreamSync(@NonNull Context context,
                                                     @NonNull StravaResourceType resourceType,
                                                     @NonNull String resourceId) {
        ThreadChecker.assertNotOnMainThread();

        StravaStream stravaStream = loadStream(context, resourceType, resourceId);
        if (stravaStream != null) {
            Log2.info(TAG, "loadOrFetch load complete", resourceType, resourceId);
            return stravaStream;
        } else {
            Log2.info(TAG, "loadOrFetchSync file not found, fetching", resourceType, resourceId);
            return fetchStreamSync(context, resourceType, resourceId);
        }
    }

    /**
     * Needs a connection and a stored access token, and returns null without either. Any existing
     * file is deleted before downloading, so the previous copy is never reused as cached data.
     */
    @Nullable
    @WorkerThread
    public static StravaStream fetchStreamSync(@NonNull Context context,
                                               @NonNull StravaResourceType resourceType,
                                               @NonNull String resourceId) {
        ThreadChecker.assertNotOnMainThread();

        if (!NetworkUtils.isOnline(context)) {
            Log2.error(TAG, "fetchSync no network", resourceType, resourceId);
            return null;
        }

        final String accessToken =
                new ShareSiteDataStore(context).getAccessToken(ShareSite.STRAVA);
        if (accessToken == null) {
            Log2.error(TAG, "fetchSync not authorized", resourceType, resourceId);
            return null;
        }

        File file = getStreamFile(resourceType, resourceId);
        if (file == null) {
            Log2.error(TAG, "fetchSync FS error", resourceType, resourceId);
            return null;
        }

        if (file.isFile() && !file.delete()) {
            Log2.error(TAG, "fetchSync delete FAILED", file);
            return null;
        }

        // Activities request all eleven stream types in enum order. Routes request only latlng,
        // altitude and distance.
        String types = "";
        switch (resourceType) {
            case ACTIVITY:
                types = StravaStreamType.joinTypeNames(StravaStreamType.VALUES);
                break;
            case ROUTE:
                types = StravaStreamType.joinTypeNames(StravaStreamType.LOCATIONS,
                        StravaStreamType.ALTITUDE, StravaStreamType.DISTANCE);
                break;
        }

        // The API path is the resource segment, then the id, then "streams", then the comma-joined
        // type names.
        String urlStr =
                "https://www.strava.com/api/v3/" + resourceType.getPathSegment() + "/" + resourceId
                        + "/streams/" + types;

        Log2.debug(TAG, "fetchSync downloading", urlStr);
        Downloader2.DownloadResult downloadResult = Downloader2.downloadSync(urlStr, file, null,
                new Downloader2.Callback() {
                    @Override
                    protected void onConnection(@NonNull HttpURLConnection connection) {
                        // The token goes in the Authorization header, in the form "access_token
                        // <token>", on the download connection.
                        connection.setRequestProperty("Authorization", "access_token " + accessToken);
                    }
                });
        if (!downloadResult.isSuccess()) {
            Log2.error(TAG, "fetchSync downloadSync", downloadResult);
            return null;
        }

        Log2.info(TAG, "fetchSync downloadSync OK");
        return new StravaStream(file);
    }

    /**
     * Runs fetchStreamSync off the main thread and passes its result, null on any failure, to the
     * callback.
     */
    public static void fetchStream(@NonNull final Context context,
                                   @NonNull final StravaResourceType resourceType,
                                   @NonNull final String resourceId,
                                   @NonNull final StreamCallback streamCallback) {
        new TimedAsyncTask<Void, Void, StravaStream>(TAG, "fetch") {
            @Override
            @Nullable
            protected StravaStream onBackground(@NonNull Void[] params) {
                return fetchStreamSync(context, resourceType, resourceId);
            }

            @Override
            protected void onComplete(@Nullable StravaStream stravaStream,
                                      boolean wasCancelled) {
                streamCallback.onResult(stravaStream);
            }
        }.start();
    }

    /**
     * Same as fetchStream, but runs loadOrFetchStreamSync, so a cached file is used without a
     * download.
     */
    public static void loadOrFetchStream(@NonNull final Context context,
                                         @NonNull final StravaResourceType resourceType,
                                         @NonNull final String resourceId,
                                         @NonNull final StreamCallback streamCallback) {
        new TimedAsyncTask<Void, Void, StravaStream>(TAG, "loadOrFetch") {
            @Override
            @Nullable
            protected StravaStream onBackground(@NonNull Void[] params) {
                return loadOrFetchStreamSync(context, resourceType, resourceId);
            }

            @Override
            protected void onComplete(@Nullable StravaStream stravaStream,
                                      boolean wasCancelled) {
                streamCallback.onResult(stravaStream);
            }
        }.start();
    }
}
