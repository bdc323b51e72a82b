/*
 * Accumulates a request count and an elapsed value for one cloud provider and turns them into a
 * bucketed rate property only when isReportable is asked. Both figures are held in atomic fields.
 */
package app.analytics.events;

import androidx.annotation.NonNull;

import app.cloud.CloudProviderType;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

@SuppressWarnings("unused")
public class CloudRequestStatsEvent extends StdAnalyticsEvent {

    @NonNull
    private static final long[] requestsPerHrBoundaries
            = {0, 1, 2, 5, 10, 25, 50, 100, 250, 500, 1000};

    @NonNull
    private final AtomicInteger requestCount = new AtomicInteger();

    @NonNull
    private final AtomicLong elapsedMs = new AtomicLong(0);

    public CloudRequestStatsEvent(int provider) {
        super(Codes.CODE_ONE,
                "CloudRequests" + "-" + CloudProviderType.nameOf(provider));
    }

    public void incrementRequestCount() {
        requestCount.incrementAndGet();
    }

    public void setElapsedMs(long elapsedMs) {
        this.elapsedMs.set(elapsedMs);
    }

    /**
     * Before returning true, this writes the requestsPerHr property, so each call overwrites it
     * with the current figures. For example, 10 requests with an elapsed value of 7200 give 10 / 2
     * = 5, which is labelled "5-10".
     */
    @Override
    public boolean isReportable() {
        double elapsedMs = this.elapsedMs.get();

        // Too little elapsed time to give a meaningful hourly rate
        if (elapsedMs < 1800.0) return false;

        putProperty("requestsPerHr",
                bucketLabel(requestCount.get() / (elapsedMs / 3600.0),
                        requestsPerHrBoundaries));

        return true;
    }
}
