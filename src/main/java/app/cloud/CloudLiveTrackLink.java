/*
 * Wraps one cloud live-track link (a token and a url, with an optional expiry) and sends the
 * requests that create, list and delete such links. Create and list run a CloudRequest and parse
 * the payload in onResultBackground. The caller's listener or callback is then called from both
 * onResultBackground and onResult, with the same parsed data. List entries that fail to parse are
 * logged and skipped. Delete targets one link by its cloud id and reports through the caller's
 * handler.
 */
package app.cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.http.NetRequest;
import app.http.NetResult;
import app.json.JsonHelper;
import app.log.PrefixLogger;
import app.units.TimeInstant;
import app.util2.SafeList;

public class CloudLiveTrackLink extends CloudJsonObject {
    @NonNull
    private static final String logTag = "CloudLiveTrackLink";
    @NonNull
    private static final PrefixLogger log = new PrefixLogger(logTag);

    @Nullable
    private static CloudLiveTrackLink fromJson(@NonNull CloudId cloudId, @NonNull JSONObject json) {
        String token = JsonHelper.getString(json, "token");

        if (token == null) {
            log.error("create no token");
            return null;
        }

        String url = JsonHelper.getString(json, "url");

        if (url == null) {
            log.error("create no url");
            return null;
        }

        return new CloudLiveTrackLink(cloudId, json, token, url);
    }

    public static void sendCreate(@NonNull final CloudId cloudId, @Nullable TimeInstant expires, @Nullable final CloudObjectListener<CloudLiveTrackLink> listener) {
        CloudUrl endpoints = Endpoints.livetrackLinks(cloudId.getType());
        // method 1: POST
        CloudRequest request = new CloudRequest(endpoints, 1, cloudId.getToken(), logTag);

        JSONObject params = new JSONObject();

        // A null expiry is sent as explicit JSON null rather than left out, so the expires_at key
        // is present in every request.
        if (expires != null) {
            JsonHelper.putValue(params, "expires_at", formatDate(expires));
        } else {
            JsonHelper.putValue(params, "expires_at", JSONObject.NULL);
        }

        request.setParams(params);

        log.verbose(">> CloudRequest POST in sendCreate");
        request.execute(new NetResult.ResultHandler() {
            // Filled in onResultBackground so onResult can pass the same parsed link on. It stays
            // null when the response fails or lacks a token or url.
            CloudLiveTrackLink created;

            @Override
            public void onResult(@NonNull NetResult rsp) {
                log.verboseOrError(rsp.isSuccessful(), "<< CloudRequest POST onComplete in sendCreate", rsp);

                if (listener != null)
                    listener.onSuccess(rsp, created);
            }

            @Override
            public void onResultBackground(@NonNull NetResult rsp) {
                final JSONObject json = rsp.getPayloadObject();
                final boolean ok = rsp.isSuccessful() && json != null;

                log.verboseOrError(ok, "<< CloudRequest POST onPreComplete in sendCreate", rsp);

                // On success the listener gets the parsed link, which can still be null if
                // fromJson rejected it; on failure it gets null.
                if (ok) {
                    created = fromJson(cloudId, json);
                    if (listener != null)
                        listener.onError(rsp, created);
                } else {
                    if (listener != null)
                        listener.onError(rsp, null);
                }
            }
        });
    }

    public static void sendGetAll(@NonNull final CloudId cloudId, @NonNull final CloudObjectCallback<CloudLiveTrackLink> callback) {
        CloudUrl endpoints = Endpoints.livetrackLinks(cloudId.getType());
        // method 3: GET
        NetRequest request = new CloudRequest(endpoints, 3, cloudId.getToken(), logTag);

        log.verbose(">> CloudRequest GET in sendGetAll");
        request.execute(new NetResult.ResultHandler() {
            // Filled by onResultBackground and given to the callback from both handlers. On a
            // failed response it is passed on empty.
            final SafeList<CloudLiveTrackLink> list = new SafeList<>();

            @Override
            public void onResult(@NonNull NetResult rsp) {
                log.verboseOrError(rsp.isSuccessful(), "<< CloudRequest GET onComplete in sendGetAll", rsp);

                callback.onSuccess(rsp, list);
            }

            @Override
            public void onResultBackground(@NonNull NetResult rsp) {
                final JSONArray array = rsp.getPayloadArray();
                final boolean ok = rsp.isSuccessful() && array != null;

                log.verboseOrError(ok, "<< CloudRequest GET onPreComplete in sendGetAll", rsp);

                if (!ok) {
                    callback.onError(rsp, list);
                    return;
                }

                if (ok) {
                    final int n = array.length();
                    // Each element is parsed inside its own try, so one malformed entry is logged
                    // and skipped without losing the rest.
                    for (int i = 0; i < n; i++) {
                        try {
                            JSONObject json = array.getJSONObject(i);
                            if (json == null) {
                                log.error("sendGetAll no json at", i);
                                continue;
                            }

                            CloudLiveTrackLink liveTrackLink = fromJson(cloudId, json);
                            if (liveTrackLink == null) {
                                log.error("onPreComplete create FAILED");
                                continue;
                            }

                            list.add(liveTrackLink);

                        } catch (Exception e) {
                            log.error("sendGetAll Exception", e);
                            e.printStackTrace();
                        }
                    }
                }

                callback.onError(rsp, list);
            }
        });
    }


    @NonNull
    private final String token;

    @NonNull
    private final String url;

    public CloudLiveTrackLink(@NonNull CloudId owner, @NonNull JSONObject json, @NonNull String token, @NonNull String url) {
        super(owner, json);

        this.token = token;
        this.url = url;
    }

    /**
     * Read from the wrapped JSON on every call rather than stored in a field like token and url.
     */
    @Nullable
    public TimeInstant getExpiresAt() {
        return getDate3("expires_at");
    }

    @NonNull
    public String getToken() {
        return token;
    }

    @NonNull
    public String getUrl() {
        return url;
    }

    /**
     * Requires a positive cloud id. Without one, no request is sent, and the handler, if given,
     * receives INVALID_JSON through onResultBackground and then onResult.
     */
    public void sendDelete(@Nullable final NetResult.ResultHandler handler) {
        log.verbose("sendDelete");

        int objectCloudId = getId();
        if (objectCloudId <= 0) {
            log.error("sendDelete no objectCloudId");

            if (handler != null) {
                handler.onResultBackground(NetResult.INVALID_JSON);
                handler.onResult(NetResult.INVALID_JSON);
            }

            return;
        }

        // The URL is built from this link's id and its owner's type, and the request uses the
        // owner's token.
        CloudUrl endpoints = Endpoints.livetrackLink(objectCloudId, getOwnerType());
        // method 2: DELETE
        new CloudRequest(endpoints, 2, getOwner().getToken(), logTag).execute(handler);
    }

    @NonNull
    @Override
    public String toString() {
        return "CloudLiveTrackLink [" + getToken() + " " + getExpiresAt() + "]";
    }
}
