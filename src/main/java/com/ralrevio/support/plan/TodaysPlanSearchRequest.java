/*
 * Activity search request whose body is rebuilt on every getBody call. The body covers the start
 * of today through five days later, built by TodaysPlanProvider.buildSearchQuery.
 */
package com.ralrevio.support.plan;

import androidx.annotation.NonNull;

import app.units.TimeInstant;
import app.units.TimePeriod;

import org.json.JSONObject;

class TodaysPlanSearchRequest extends TodaysPlanProvider.TodaysPlanRequest {

    TodaysPlanSearchRequest(TodaysPlanProvider provider, int method, @NonNull String url, int bodyType) {
        provider.super(method, url, bodyType);
    }

    @NonNull
    @Override
    protected String getBody() {
        // Both bounds are positive, so both appear in the criteria, e.g. a start of today T gives
        // toTs = T + 432000000 ms.
        TimeInstant now = TimeInstant.startOfToday();
        long fromTs = now.getEpochMillis();
        long toTs = now.plusDuration(TimePeriod.ofDays(5.0)).getEpochMillis();
        JSONObject searchQuery = TodaysPlanProvider.buildSearchQuery(fromTs, toTs);
        return searchQuery.toString();
    }
}
