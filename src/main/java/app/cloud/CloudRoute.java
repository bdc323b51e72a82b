/*
 * Wraps a route's cloud JSON record and moves it between the device and the server. Local data
 * enters through writeFromRoute or writeFromSummary via putValue and is read back by typed getters
 * that fall back to defaults. buildUploadRequest turns those getters into multipart fields next to
 * the route file. Static helpers delete a route, list routes changed since a time and create one
 * synchronously, each blocking the calling worker thread. Server replies are wrapped as new
 * CloudRoute objects owned by the same CloudId, and downloadFile fetches the file URL into a path
 * built from the route id.
 */
package app.cloud;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.ralrevio.crux.route.CruxRouteId;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config2.FileManager;
import app.env.ThreadChecker;
import app.http.MultipartWriter;
import app.http.NetRequest;
import app.http.NetResult;
import app.json.JsonObjectWrapper;
import app.log.Log2;
import app.route.sync.RouteImpl;
import app.units.Distance;
import app.units.GeoLocation;
import app.units.TimePeriod;

public class CloudRoute
        extends
        CloudJsonObject {

    @NonNull
    private static final String TAG = "CloudRoute";

    @NonNull
    private NetRequest buildUploadRequest(@NonNull final File file) {
        final CloudId cloudId = getOwner();
        final CloudUrl cloudUrl;
        final int method;

        // Routes with an id are updated, others are created
        final int id = getId();
        // Only a positive id counts as an existing route and gets that route's own endpoint. Zero
        // or a negative id posts to the collection endpoint instead.
        if (id > 0) {
            cloudUrl = Endpoints.route(id, cloudId.getType());
            method = 0;
        } else {
            cloudUrl = Endpoints.routes(cloudId.getType());
            method = 1;
        }

        return new NetRequest(method, cloudUrl.getUrl(), 3, TAG) {

            @Override
            protected File getInputFile() {
                return file;
            }

            @NonNull
            @Override
            protected String[] getHeaders() {
                return CloudId.buildHeaders(cloudId.getToken());
            }

            @NonNull
            @Override
            protected String getFileFieldName() {
                return "route[file]";
            }

            @Override
            protected void writeBody(@NonNull MultipartWriter bodyWriter) throws IOException {
                bodyWriter.writeField("route[name]", getName());
                // Numbers become text by string concatenation. A distance of 1500.0 is sent as
                // "1500.0", and a missing provider type as "255", the decimal form of its 0xFF
                // default.
                bodyWriter.writeField("route[provider_type]", getProviderType() + "");
                bodyWriter.writeField("route[provider_id]", getProviderId());
                bodyWriter.writeField("route[start_lat]", getStartLat() + "");
                bodyWriter.writeField("route[start_lng]", getStartLng() + "");
                bodyWriter.writeField("route[distance]", getDistance() + "");
                // A missing polyline is still sent, as an empty field.
                bodyWriter.writeField("route[polyline]", getPolylineOr(""));
            }
        };
    }

    // GETTERS

    public double getAscent() {
        // Like the other numeric getters, a missing value reads as 0, so a missing value and a
        // real zero cannot be told apart.
        return getDoubleOr("ascent", 0);
    }

    public double getDistance() {
        return getDoubleOr("distance", 0);
    }

    public boolean isDeleted() {
        return getBooleanOr("deleted", false);
    }

    @NonNull
    public CruxRouteId getRouteId() {
        // Combines the stored legacy provider code, translated to the platform code, with the
        // provider id. A missing provider id becomes an empty string.
        return new CruxRouteId(getRouteProviderType(), getProviderId());
    }

    @NonNull
    public File getRouteFile(@NonNull File downloadDir) {
        // The path depends only on the route id, so two cloud routes with the same provider type
        // and provider id map to one local file.
        return FileManager.getRouteFile(downloadDir, getRouteId(), true);
    }

    @Nullable
    public String getFileUrl() {
        // Null here makes downloadFile return a failed result without making any request.
        return getString("file:url");
    }

    @Nullable
    public String getStoredPolyline() {
        return optString("polyline");
    }

    public double getStartLat() {
        return getDoubleOr("start_lat", 0);
    }

    public double getStartLng() {
        return getDoubleOr("start_lng", 0);
    }

    @NonNull
    public String getName() {
        return optStringOr("name", "");
    }

    private int getProviderType() {
        // A missing provider type reads as 0xFF and is then passed to LegacyCodeMap like any other
        // stored code.
        return getIntOr("provider_type", 0xFF);
    }

    @NonNull
    private String getProviderId() {
        return optStringOr("provider_id", "");
    }

    private int getRouteProviderType() {
        // The JSON holds the legacy code, and both write methods convert with fromPlatformCode. A
        // route id survives a store-and-read round trip only while the two mappings undo each
        // other.
        return LegacyCodeMap.toPlatformCode(getProviderType());
    }

    @NonNull
    private String getPolylineOr(@NonNull String def) {
        return optStringOr("polyline", def);
    }

    // CREATE

    public CloudRoute(@NonNull CloudId owner) {
        // Starts from an empty JSON object, so every getter returns its default until one of the
        // write methods fills it.
        super(owner, new JSONObject());
    }

    protected CloudRoute(@NonNull CloudId owner, @NonNull JSONObject json) {
        super(owner, json);
    }

    /**
     * Public way to wrap server JSON, since the JSON constructor itself is protected.
     */
    @NonNull
    public static CloudRoute fromJson(@NonNull CloudId owner, @NonNull JSONObject json) {
        return new CloudRoute(owner, json);
    }

    // DELETE

    @WorkerThread
    public static long deleteRoute(@NonNull CloudId cloudId, int id) {
        // Stops main-thread callers before the blocking request is made.
        ThreadChecker.assertNotOnMainThread();

        final CloudUrl cloudUrl = Endpoints.route(id, cloudId.getType());
        final NetResult netResult = new CloudRequest(cloudUrl, 2, cloudId.getToken(), TAG).executeSync();

        // Success only changes the log level here. The return value depends solely on whether the
        // reply body carries updated_at.
        Log2.verboseOrError(TAG, netResult.isSuccessful(), "delete", netResult);

        final JsonObjectWrapper rspJson = netResult.getPayloadObjectValue();
        if (rspJson == null) {
            Log2.error(TAG, "delete no json");
            return 0;
        }

        final String updatedAt = rspJson.optString("updated_at");
        if (updatedAt == null) {
            Log2.error(TAG, "delete no updated_at");
            return 0;
        }

        // Returns the server's update time in milliseconds. Both early returns above give 0
        // instead.
        return CloudJsonObject.parseTimeMs(updatedAt);
    }

    // FETCH

    @NonNull
    @WorkerThread
    public static List<CloudRoute> fetchAll(@NonNull CloudId cloudId, long sinceMs) {
        ThreadChecker.assertNotOnMainThread();

        // Asks for the owner's routes changed after sinceMs.
        final CloudUrl cloudUrl = Endpoints.routesUpdated(cloudId.getType(), sinceMs, true);

        final NetResult netResult = new CloudRequest(cloudUrl, 3, cloudId.getToken(), TAG).executeSync();
        final JSONArray rspJsonArray = netResult.getPayloadArray();

        // Both a successful status and an array payload are required. Otherwise an empty list
        // comes back, which looks like a successful fetch with no changes.
        if (netResult.isSuccessful() && (rspJsonArray != null)) {
            final List<CloudRoute> routes = new ArrayList<>();
            for (int i = 0; i < rspJsonArray.length(); i++) {
                // A malformed entry is logged and skipped rather than ending the loop. For
                // example, three entries with a broken second one yield a list of two routes.
                try {
                    final JSONObject routeJson = rspJsonArray.getJSONObject(i);
                    if (routeJson != null) {
                        routes.add(new CloudRoute(cloudId, routeJson));
                    }
                } catch (JSONException e) {
                    Log2.error(TAG, "create", e);
                    e.printStackTrace();
                }
            }

            Log2.verbose(TAG, "fetchAll", netResult, routes.size());
            return routes;
        }

        Log2.error(TAG, "fetchAll executeSync FAILED", netResult);
        return new ArrayList<>();
    }

    // FILES

    @WorkerThread
    @Nullable
    public static CloudRoute createRoute(@NonNull CloudId cloudId, @NonNull RouteDao routeDao, @NonNull File file) {
        // The upload is built from routeDao alone. The return value is a new object made from the
        // server's reply, not the one that was sent. Null covers both a failed request and a reply
        // with no JSON object.
        ThreadChecker.assertNotOnMainThread();

        final CloudRoute cloudRoute = new CloudRoute(cloudId);
        cloudRoute.writeFromRoute(routeDao);

        final NetResult netResult = cloudRoute.buildUploadRequest(file).executeSync();
        if (!netResult.isSuccessful()) {
            Log2.error(TAG, "commit sync FAILED", netResult);
            return null;
        }

        final JSONObject rspJson = netResult.getPayloadObject();
        if (rspJson == null) {
            Log2.error(TAG, "commit no rspJson");
            return null;
        }

        return new CloudRoute(cloudId, rspJson);
    }

    @SuppressLint("StaticFieldLeak")
    public void uploadAsync(@NonNull final File file, @Nullable final CloudObjectListener<CloudRoute> listener) {
        Log2.verbose(TAG, ">> NetRequest executeAsync in uploadAsync");
        buildUploadRequest(file).executeAsync(new NetResult.ResultHandler() {
            @Nullable
            CloudRoute route;

            @Override
            public void onResult(@NonNull NetResult netResult) {
                Log2.verboseOrError(TAG, netResult.isSuccessful(), "<< NetRequest onPreComplete in uploadAsync", netResult);
                if (listener != null) {
                    listener.onSuccess(netResult, route);
                }
            }

            @Override
            public void onResultBackground(@NonNull NetResult netResult) {
                boolean b = netResult.isSuccessful();
                Log2.verboseOrError(TAG, b, "<< NetRequest onPreComplete in uploadAsync", netResult);
                final JSONObject rspJson = netResult.getPayloadObject();
                if (b && (rspJson != null)) {
                    // The reply is wrapped with this route's owner, so the new object carries the
                    // same CloudId for later requests.
                    route = new CloudRoute(getOwner(), rspJson);
                }
                if (listener != null) {
                    listener.onError(netResult, route);
                }
            }
        });
    }

    @NonNull
    public NetResult downloadFile(@NonNull File downloadsDir) {
        // The start time is only used for the duration in the final log line.
        final long timeStart = TimePeriod.upTimeMs();
        final String fileUrl = getFileUrl();
        if (fileUrl == null) {
            Log2.error(TAG, "downloadFile no fileUrl");
            // Without a file URL a locally built failed result is returned, carrying the message
            // "no fileUrl", and nothing is sent.
            return new NetResult(4, null, null, "no fileUrl");
        }

        final File routeFile = FileManager.getRouteFile(downloadsDir, getRouteId(), true);
        Log2.verbose(TAG, "downloadFile", fileUrl, routeFile);

        // An existing file only triggers a warning; the download still targets the same path.
        if (routeFile.isFile()) {
            Log2.warn(TAG, "downloadFile routeFile exists", routeFile);
        }

        // The request names routeFile as its output file and a new timestamped temp file from
        // FileManager as its final output file. Headers are built from the owner's token when the
        // request asks for them.
        final NetResult netResult = new NetRequest(3, fileUrl, 2, TAG) {

            @Override
            protected File getOutputFile() {
                return routeFile;
            }

            @Nullable
            @Override
            protected File getFinalOutputFile() {
                return FileManager.getInstance().getTempFileWithTimestamp("CloudRouteTmpDownloadFile", true);
            }

            @NonNull
            @Override
            protected String[] getHeaders() {
                return CloudId.buildHeaders(getOwner().getToken());
            }
        }.executeSync();

        Log2.verboseOrError(TAG, netResult.isSuccessful(), "downloadFile", netResult,
                "took", TimePeriod.msSince(timeStart) + " ms");

        return netResult;
    }

    /**
     * Copies every field the upload sends, plus ascent, from the DAO without null checks. The
     * provider type is stored in legacy form so getRouteProviderType can map it back.
     */
    public void writeFromRoute(@NonNull RouteDao route) {
        final CruxRouteId routeId = route.getRouteId();
        putValue("provider_type", LegacyCodeMap.fromPlatformCode(routeId.getCruxRouteProviderType()));
        putValue("provider_id", routeId.getProviderId());
        putValue("name", route.getName());
        putValue("start_lat", route.getStartLatDeg());
        putValue("start_lng", route.getStartLonDeg());
        putValue("distance", route.getDistanceM());
        putValue("polyline", route.getPolyline());
        putValue("ascent", route.getAscentM());
    }

    /**
     * Unlike writeFromRoute, start coordinates, polyline and ascent are written only when the
     * summary has them, so earlier values under those keys stay when they are missing. The
     * summary's source name is stored under the polyline key.
     */
    public void writeFromSummary(@NonNull RouteImpl route) {
        final CruxRouteId routeId = route.getCruxRouteId();
        putValue("provider_type", LegacyCodeMap.fromPlatformCode(routeId.getCruxRouteProviderType()));
        putValue("provider_id", routeId.getProviderId());
        putValue("name", route.getName());

        final GeoLocation startLocation = route.getStartLocation();
        if (startLocation != null) {
            putValue("start_lat", startLocation.getLatitude());
            putValue("start_lng", startLocation.getLongitude());
        }
        putValue("distance", route.getDistance().getValue());

        final String sourceName = route.getSourceName();
        if (sourceName != null) {
            putValue("polyline", sourceName);
        }

        final Distance climbDistance = route.getClimbDistance();
        if (climbDistance != null) {
            putValue("ascent", climbDistance.getValue());
        }
    }

    /**
     * Returns the constant 0 for every route; nothing in the JSON affects it.
     */
    public int getTypeCode() {
        return 0;
    }

    @Override
    @NonNull
    public String toString() {
        // Identifies the route by provider type and provider id, not by its cloud id.
        return "CloudRoute [" + getRouteId() + "]";
    }
}
