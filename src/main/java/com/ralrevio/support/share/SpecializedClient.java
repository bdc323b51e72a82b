/*
 * Reuses TodaysPlanClient with its own account value and base URL. A staging URL can be set at
 * runtime to redirect every instance. It is held in one static AtomicReference, so a set from any
 * thread is seen by later getBaseUrl calls without locking.
 */
package com.ralrevio.support.share;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.atomic.AtomicReference;

import app.log.Log2;

public class SpecializedClient extends TodaysPlanClient {

    @NonNull
    private static final String TAG = "SpecializedClient";

    //-----------------------------------------------------------------------
    // Staging
    //-----------------------------------------------------------------------

    @NonNull
    private static final AtomicReference<String> stagingUrl = new AtomicReference<>();

    @Nullable
    public static String getStagingUrl() {
        return stagingUrl.get();
    }

    public static void setStagingUrl(@Nullable String stagingUrl) {
        Log2.v(TAG, "setStagingUrl");
        SpecializedClient.stagingUrl.set(stagingUrl);
    }

    //-----------------------------------------------------------------------
    // Constructor
    //-----------------------------------------------------------------------

    public SpecializedClient(@NonNull Context context) {
        super(context);
    }

    //-----------------------------------------------------------------------
    // TodaysPlanClient
    //-----------------------------------------------------------------------

    @NonNull
    @Override
    public String getBaseUrl() {
        String stagingUrl = SpecializedClient.stagingUrl.get();
        // Both null and an empty string fall through to the default host.
        if (stagingUrl != null && stagingUrl.length() > 0) {
            return stagingUrl;
        }

        return "https://api-sp.todaysplan.com.au";
    }

    @NonNull
    @Override
    public ShareSite getAccount() {
        // Identifies this client's account separately from the base TodaysPlanClient.
        return ShareSite.SPECIALIZED;
    }

}
