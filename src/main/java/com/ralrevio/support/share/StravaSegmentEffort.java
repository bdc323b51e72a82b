/*
 * Wraps one segment-effort JSON object. If the object has a nested "segment" object, it is parsed
 * once into a StravaSegment at construction. fromJson rejects efforts without an id. The getters
 * return null for missing keys.
 */
package com.ralrevio.support.share;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import app.json.JsonHelper;
import app.log.Log2;

/**
 * One effort on a segment within a Strava activity ("segment_efforts").
 */
public class StravaSegmentEffort extends ShareJsonObject {

    @NonNull
    private static final String TAG = "StravaSegmentEffort";

    @Nullable
    private final StravaSegment segment;

    private StravaSegmentEffort(@NonNull JSONObject json) {
        super(json);
        JSONObject segmentJson = JsonHelper.getJsonObject(json, "segment");
        // The segment is null when the nested object is missing or has no id, so callers must
        // check getSegment before using it.
        segment = (segmentJson != null) ? StravaSegment.fromJson(segmentJson) : null;
    }

    /**
     * @return null if the effort has no id
     */
    @Nullable
    public static StravaSegmentEffort fromJson(@NonNull JSONObject json) {
        // The id is checked before construction, so a rejected effort never parses its nested
        // segment.
        if (JsonHelper.getValue(json, "id") == null) {
            Log2.error(TAG, "fromJson no id");
            return null;
        }
        return new StravaSegmentEffort(json);
    }

    @Nullable
    public StravaSegment getSegment() {
        return segment;
    }

    @Nullable
    public String getName() {
        return getString("name");
    }

    @Nullable
    public Integer getElapsedTime() {
        // Boxed, so a missing elapsed time stays null rather than 0.
        return getInteger("elapsed_time");
    }

    @Nullable
    public Integer getKomRank() {
        return getInteger("kom_rank");
    }

    @Nullable
    public Integer getPrRank() {
        return getInteger("pr_rank");
    }

    @NonNull
    @Override
    public String toString() {
        return TAG + " [" + getName() + "]";
    }
}
