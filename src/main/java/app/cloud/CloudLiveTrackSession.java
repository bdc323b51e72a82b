/*
 * Holds the JSON body of a live-track session and posts it to the live-track endpoint for the
 * owner's type. A session is created empty or for a route, or rebuilt from a server reply. upload
 * and uploadReversed send the current JSON, passing 0 or 1 respectively into the request, and hand
 * the outcome and any session parsed from the reply to an optional listener.
 */
package app.cloud;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.http.NetResult;
import app.json.JsonHelper;
import app.log.Log2;

import org.json.JSONObject;

public class CloudLiveTrackSession extends CloudJsonObject {

    @NonNull
    private static final String TAG = "CloudLiveTrackSession";

    private CloudLiveTrackSession(@NonNull CloudId cloudId, @NonNull JSONObject json) {
        super(cloudId, json);
    }

    /**
     * -1 means no route; JSONObject.NULL keeps the key in the body with a JSON null value instead
     * of removing it.
     */
    public void setRouteId(int routeId) {
        // -1 clears the route
        if (routeId == -1) {
            put("route_id", JSONObject.NULL);
        } else {
            put("route_id", routeId);
        }
    }
    
    /**
     * For routeId -1 the body starts empty; otherwise it carries the route id and reverse set to
     * false.
     */
    public static @NonNull CloudLiveTrackSession createForRoute(@NonNull CloudId cloudId, int routeId) {
        JSONObject json = new JSONObject();
        if (routeId != -1) {
            JsonHelper.putValue(json, "route_id", routeId);
            JsonHelper.putValue(json, "reverse", Boolean.FALSE);
        }
        return new CloudLiveTrackSession(cloudId, json);
    }

    public static @NonNull CloudLiveTrackSession fromJson(@NonNull CloudId cloudId, @NonNull JSONObject json) {
        return new CloudLiveTrackSession(cloudId, json);
    }

    private void uploadInternal(final int reverse, @Nullable final CloudObjectListener<CloudLiveTrackSession> listener) {
        CloudUrl resource = Endpoints.livetrack(getOwnerType());
        CloudRequest request = new CloudRequest(resource, reverse, getOwner().getToken(), CloudLiveTrackSession.TAG);
        request.setParams(getJson());
        Log2.verboseValues(TAG, ">> CloudRequest", reverse, "in save");
        request.executeAsync(new NetResult.ResultHandler() {

            // Carries the parsed reply from the background callback to onResult; it stays null
            // when the request failed or returned no object.
            CloudLiveTrackSession session;

            @Override
            public void onResultBackground(@NonNull NetResult result) {
                JSONObject response = result.getPayloadObject();
                final boolean success = result.isSuccessful() && (response != null);
                Log2.verboseOrErrorDetails(TAG, success, "<< CloudRequest", reverse, "onPreComplete in save", result);

                if (success) {
                    // The reply is wrapped with the same owner CloudId as this session.
                    session = fromJson(CloudLiveTrackSession.this.getOwner(), response);
                }
                if (listener != null) {
                    listener.onError(result, session);
                }
            }

            @Override
            public void onResult(@NonNull NetResult result) {
                Log2.verboseOrErrorDetails(TAG, result.isSuccessful(), "<< CloudRequest", reverse, "onComplete in save", result);
                if (listener != null) {
                    listener.onSuccess(result, session);
                }
            }
            
        });
    }
    
    public void uploadReversed(final @Nullable CloudObjectListener<CloudLiveTrackSession> listener) {
        uploadInternal(1, listener);
    }
    
    public void upload(final @Nullable CloudObjectListener<CloudLiveTrackSession> listener) {
        uploadInternal(0, listener);
    }
}
