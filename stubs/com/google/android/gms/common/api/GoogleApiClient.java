// Stand-in for GoogleApiClient: every connect fails at once with SERVICE_MISSING, because Google Play services are missing.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final List<Api> apis = new ArrayList<>();
        private final List<Scope> scopes = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            scopes.add(scope);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }

    private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
    private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        connectionCallbacks.add(callbacks);
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        failedListeners.add(listener);
    }

    /** Reports the failure to every failed listener; the client stays disconnected. */
    public void connect() {
        // Failure listeners run at once inside connect(), and connection callbacks are never
        // called. The library client connects asynchronously and reports the outcome later.
        ConnectionResult result = new ConnectionResult(ConnectionResult.SERVICE_MISSING);
        for (OnConnectionFailedListener listener : new ArrayList<>(failedListeners)) {
            listener.onConnectionFailed(result);
        }
    }

    public void disconnect() {
    }

    public boolean isConnected() {
        return false;
    }

    public boolean isConnecting() {
        return false;
    }
}
