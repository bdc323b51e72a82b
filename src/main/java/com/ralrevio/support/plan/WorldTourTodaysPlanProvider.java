/*
 * Runs the full TodaysPlanProvider sync against a TodaysPlanWorldTourClient, which supplies its
 * own base URL, credentials and authorization state. Apart from the client, it differs only in
 * provider type, title and toString.
 */
package com.ralrevio.support.plan;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ralrevio.boltcompanion.R;

import com.ralrevio.support.share.TodaysPlanWorldTourClient;

public class WorldTourTodaysPlanProvider extends TodaysPlanProvider {

    @NonNull
    private static final String TAG = "StdPlanProviderTodaysPlanWorldTour";

    public WorldTourTodaysPlanProvider(@NonNull Context context) {
        // Type 7 instead of 2 is what getPlanTypeDir and getPlanFile receive, so this variant's
        // files go to a different type's plan directory.
        super(context, 7, new TodaysPlanWorldTourClient(context));
    }

    @Override
    public int getTitleResId() {
        return R.string.share_site_todaysplan_world_tour;
    }

    @NonNull
    @Override
    public String toString() {
        return "StdPlanProviderTodaysPlanWorldTour []";
    }
}
