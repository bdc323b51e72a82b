/*
 * Records one cloud request outcome as an event named after the provider, with a single property
 * that maps the HTTP method name to a description of the result code.
 */
package app.analytics.events;

import androidx.annotation.NonNull;

import app.cloud.CloudProviderType;
import app.http.NetRequest;
import app.http.NetResult;

@SuppressWarnings("unused")
public class CloudRequestResultEvent extends StdAnalyticsEvent {

    public CloudRequestResultEvent(
            int provider,
            int method,
            @NonNull NetResult netResult) {
        super(StdAnalyticsEvent.Codes.CODE_ONE,
                "CloudRequests" + "-" + CloudProviderType.nameOf(provider));
        putProperty(NetRequest.HttpMethod.nameOf(method), NetResult.NetStatus.describe(netResult.getCode()));
    }

}
