/*
 * Wraps a JsonRequest to a CloudUrl so that each synchronous execution is reported to analytics,
 * both as a per-call result event and as a running per-type request count. Counts build up in a
 * static map keyed by the URL's type until flushAll stamps each one with an elapsed time, sends it
 * and empties the map.
 */
package app.cloud;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.analytics.events.CloudRequestResultEvent;
import app.analytics.events.CloudRequestStatsEvent;
import app.analytics.events.StdAnalyticsManager;
import app.http.JsonRequest;
import app.http.NetResult;

import java.util.Hashtable;
import java.util.Map;

/**
 * A cloud API request
 */
public final class CloudRequest extends JsonRequest {

    /**
     * Shared by all requests; it is touched only while holding the CloudRequest class lock, which
     * both the synchronized block in executeSync and the static synchronized flushAll take.
     */
    @NonNull
    private static Map<Integer, CloudRequestStatsEvent> instances = new Hashtable<>();

    @NonNull
    private final CloudUrl params2;

    @Nullable
    private final String endpoint;

    public CloudRequest(@NonNull CloudUrl params2,
                        int method,
                        @Nullable String endpoint,
                        @NonNull String tag) {
        super(method, params2.getUrl(), tag);
        this.params2 = params2;
        this.endpoint = endpoint;
    }

    public static synchronized void flushAll(long elapsedMs) {
        for (CloudRequestStatsEvent instance : instances.values()) {
            instance.setElapsedMs(elapsedMs);
            StdAnalyticsManager.trackEvent(instance);
        }
        instances.clear();
    }

    @NonNull
    @Override
    public NetResult executeSync() {
        NetResult netResult = super.executeSync();

        int params2Type = params2.getType();
        StdAnalyticsManager.trackEvent(new CloudRequestResultEvent(params2Type, getMethod(), netResult));
        synchronized (CloudRequest.class) {
            // The first request of a type creates its stats event; later requests only bump its
            // count until the next flushAll.
            CloudRequestStatsEvent instance = instances.get(params2Type);
            if (instance == null) {
                instance = new CloudRequestStatsEvent(params2Type);
                instances.put(params2Type, instance);
            }
            instance.incrementRequestCount();
        }
        return netResult;
    }

    @NonNull
    @Override
    protected String[] getHeaders() {
        return CloudId.buildHeaders(endpoint);
    }
}
