/*
 * Represents one rider returned by the cloud's live-track search, holding their user id and
 * position, and turns it into a map marker. searchNearby posts a position and radius and parses
 * each array entry in the background handler. It drops entries that fail to parse or whose user_id
 * equals the caller's cloud id, then passes the list to the callback from both onResultBackground
 * and onResult. Names and the user id can also be read straight from the wrapped JSON.
 */
package app.cloud;

import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config2.StdCfgManager;
import app.http.NetResult;
import app.json.JsonHelper;
import app.log.PrefixLogger;
import app.util2.SafeList;

public class CloudLiveTrackRider extends CloudJsonObject {
    @NonNull
    private static final String logTag = "CloudLiveTrackRider";
    @NonNull
    private static final PrefixLogger log = new PrefixLogger(logTag);

    @Nullable
    private static CloudLiveTrackRider fromJson(@NonNull CloudId cloudId, @NonNull JSONObject json) {
        Number rawId = JsonHelper.getNumber(json, "user_id");
        Number rawLat = JsonHelper.getNumber(json, "location:lat");
        Number rawLon = JsonHelper.getNumber(json, "location:lon");

        if ((rawId == null) || (rawLat == null) || (rawLon == null)) {
            log.error("create missing data", rawId, rawLat, rawLon);
            return null;
        }

        return new CloudLiveTrackRider(cloudId, json, rawId.intValue(), rawLat.doubleValue(), rawLon.doubleValue());
    }

    public static void searchNearby(@NonNull CloudId cloudId, double latitude, double longitude, double radius, @NonNull CloudObjectCallback<CloudLiveTrackRider> callback) {
        String token = "SEARCH_TOKEN_PLACEHOLDER";

        JSONObject json = new JSONObject();

        JsonHelper.putValue(json, "search_token", token);
        // Latitude and longitude are sent as strings built by concatenation, while radius goes in
        // as a number.
        JsonHelper.putValue(json, "latitude", "" + latitude);
        JsonHelper.putValue(json, "longitude", "" + longitude);
        JsonHelper.putValue(json, "radius", radius);

        CloudUrl endpoints = Endpoints.livetrackSearches(cloudId.getType());
        // method 1: POST
        CloudRequest request = new CloudRequest(endpoints, 1, cloudId.getToken(), logTag);
        request.setParams(json);

        log.verbose(">> CloudRequest POST in sendGetNearby");
        request.execute(new NetResult.ResultHandler() {
            final SafeList<CloudLiveTrackRider> list = new SafeList<>();

            @Override
            public void onResult(@NonNull NetResult rsp) {
                log.verboseOrError(rsp.isSuccessful(), "<< CloudRequest POST onComplete in sendGetNearby", rsp);

                callback.onSuccess(rsp, list);
            }

            @Override
            public void onResultBackground(@NonNull NetResult rsp) {
                final JSONArray array = rsp.getPayloadArray();
                final boolean ok = rsp.isSuccessful() && array != null;

                if (!ok) {
                    log.error("<< CloudRequest POST onPreComplete in sendGetNearby", rsp);
                    callback.onError(rsp, list);
                    return;
                }

                int n = array.length();
                log.verbose("<< CloudRequest POST onPreComplete in sendGetNearby OK", n);

                for (int i = 0; i < n; i++) {
                    try {
                        JSONObject json = array.getJSONObject(i);
                        if (json == null) {
                            log.error("sendGetNearby no json at", i);
                            continue;
                        }

                        CloudLiveTrackRider item = fromJson(cloudId, json);
                        if (item == null) {
                            log.error("sendGetNearby create FAILED");
                            continue;
                        }

                        // Compares the user_id read from the JSON with this login's cloud id, so
                        // the caller's own entry never reaches the list.
                        if (item.readUserId() == cloudId.getId()) {
                            log.verbose("sendGetNearby removing myself from list");
                            continue;
                        }

                        list.add(item);

                    } catch (Exception e) {
                        log.error("sendGetNearby Exception", e);
                        e.printStackTrace();
                    }
                }

                callback.onError(rsp, list);
            }
        });
    }


    private final int userId;

    private final double latitude;

    private final double longitude;

    /**
     * Not read from JSON; stays 0 until setRank is called.
     */
    private int rank;

    private CloudLiveTrackRider(@NonNull CloudId owner, @NonNull JSONObject json, int userId, double latitude, double longitude) {
        super(owner, json);

        this.userId = userId;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getUserId() {
        return userId;
    }

    @NonNull
    public String getDisplayName() {
        return StdCfgManager.composeName(getFirstName(), getLastName(), false, "Rider");
    }

    @Nullable
    public String getFirstName() {
        return getString("first");
    }

    @Nullable
    public String getLastName() {
        return getString("last");
    }

    public double getLatitude() {
        return latitude;
    }

    public int getRank() {
        return rank;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * The marker carries only the position and the display name as its snippet; everything else
     * keeps the MarkerOptions defaults.
     */
    @NonNull
    public MarkerOptions toMarker() {
        MarkerOptions opt = new MarkerOptions();

        opt.position(new LatLng(getLatitude(), getLongitude()));
        opt.snippet(getDisplayName());

        return opt;
    }

    /**
     * Reads user_id from the JSON again, giving -1 when absent. getUserId instead returns the
     * value parsed at creation; because fromJson requires user_id, objects built there normally
     * agree on both.
     */
    public int readUserId() {
        return getIntOr("user_id", -1);
    }

    public void setRank(int rank) {
        this.rank = rank;
    }
}
