package com.ralrevio.support.share;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Today's Plan client for the World Tour host. Only the base URL and account differ.
 */
public class TodaysPlanWorldTourClient extends TodaysPlanClient {

    public TodaysPlanWorldTourClient(@NonNull Context context) {
        super(context);
    }

    @NonNull
    @Override
    public String getBaseUrl() {
        return "https://wt.todaysplan.com.au";
    }

    @NonNull
    @Override
    public ShareSite getAccount() {
        return ShareSite.TODAYSPLANWORLDTOUR;
    }
}
