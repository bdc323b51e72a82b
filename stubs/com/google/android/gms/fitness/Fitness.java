// Stand-in for the Google Fit entry point: calls through a client fail as not connected, and the clients fail as nobody is signed in.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Fitness {
    public static final Api HISTORY_API = new Api("Fitness.HISTORY_API");
    public static final Api SESSIONS_API = new Api("Fitness.SESSIONS_API");
    public static final Api CONFIG_API = new Api("Fitness.CONFIG_API");

    /**
     * These ignore their client and request and always yield API_NOT_CONNECTED. The library runs
     * the call through the given client.
     */
    public static final SessionsApi SessionsApi =
            (client, request) -> new PendingResult<>(new Status(Status.API_NOT_CONNECTED));
    public static final HistoryApi HistoryApi =
            (client, dataSet) -> new PendingResult<>(new Status(Status.API_NOT_CONNECTED));
    public static final ConfigApi ConfigApi =
            client -> new PendingResult<>(new Status(Status.API_NOT_CONNECTED));

    private Fitness() {
    }

    public static HistoryClient getHistoryClient(Context context, GoogleSignInAccount account) {
        return new HistoryClient();
    }

    public static ConfigClient getConfigClient(Context context, GoogleSignInAccount account) {
        return new ConfigClient();
    }
}
