/*
 * Wraps a segment's JSON object through ShareJsonObject. The constructor is private, so objects
 * come only from fromJson, which rejects JSON without an id. The getters read single keys,
 * returning null or the caller's default when a key is missing. Keys with a colon, such as
 * athlete_pr_effort:id, are passed to the same getters unchanged. Coordinates come from
 * two-element arrays through latLngOr.
 */
package com.ralrevio.support.share;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

import app.log.Log2;
import segments.SegmentId;
import segments.SegmentProviderType;

/**
 * A Strava segment summary, as the starred segments list and the segment efforts carry it.
 */
public class StravaSegment extends ShareJsonObject {

    @NonNull
    private static final String TAG = "StravaSegment";

    private StravaSegment(@NonNull JSONObject json) {
        super(json);
    }

    /**
     * @return null if the segment has no id
     */
    @Nullable
    public static StravaSegment fromJson(@NonNull JSONObject json) {
        StravaSegment segment = new StravaSegment(json);
        // This check guarantees that getSegmentId never turns a missing id into the string "null".
        if (segment.getValue("id") == null) {
            Log2.error(TAG, "fromJson no id");
            return null;
        }
        return segment;
    }

    @NonNull
    public String getSegmentId() {
        // A numeric id such as 12345 becomes "12345", which is the form StravaLiveSegmentFile uses
        // for file names.
        return String.valueOf(getValue("id"));
    }

    @NonNull
    public SegmentId getProviderId() {
        return new SegmentId(SegmentProviderType.STRAVA, getSegmentId());
    }

    @NonNull
    public SegmentId getProviderKey() {
        // The provider key is the same value as the provider id.
        return getProviderId();
    }

    @Nullable
    public String getActivityType() {
        return getString("activity_type");
    }

    @Nullable
    public Boolean getHazardous() {
        return getBoolean("hazardous");
    }

    @NonNull
    public String getNameOrDefault(@NonNull String def) {
        return getStringOr("name", def);
    }

    public double getDistanceOrDefault(double def) {
        return getDoubleOr("distance", def);
    }

    public double getAverageGradeOrDefault(double def) {
        return getDoubleOr("average_grade", def);
    }

    public double getMaximumGradeOrDefault(double def) {
        return getDoubleOr("maximum_grade", def);
    }

    public double getElevationHighOrDefault(double def) {
        return getDoubleOr("elevation_high", def);
    }

    public double getElevationLowOrDefault(double def) {
        return getDoubleOr("elevation_low", def);
    }

    public double getStartLatitudeOrDefault(double def) {
        return latLngOr("start_latlng", 0, def);
    }

    public double getStartLongitudeOrDefault(double def) {
        return latLngOr("start_latlng", 1, def);
    }

    public double getEndLatitudeOrDefault(double def) {
        return latLngOr("end_latlng", 0, def);
    }

    public double getEndLongitudeOrDefault(double def) {
        return latLngOr("end_latlng", 1, def);
    }

    /**
     * Index 0 is latitude and index 1 is longitude. For [47.1, 8.5], index 1 yields 8.5. A missing
     * array, an empty one, or a one-element array asked for index 1 yields def, as does an entry
     * that optDouble cannot read as a number.
     */
    private double latLngOr(@NonNull String key, int index, double def) {
        JSONArray latLng = getJsonArray(key);
        return (latLng != null && latLng.length() > index) ? latLng.optDouble(index, def) : def;
    }

    public int getClimbCategoryOrDefault(int def) {
        return getIntOr("climb_category", def);
    }

    @Nullable
    public String getCity() {
        return getString("city");
    }

    @Nullable
    public String getState() {
        return getString("state");
    }

    @Nullable
    public String getCountry() {
        return getString("country");
    }

    public int getPrElapsedTimeOrDefault(int def) {
        return getIntOr("pr_time", def);
    }

    @Nullable
    public String getAthletePrId() {
        // The id is returned as text whatever its JSON type, or null if it is absent.
        Object id = getValue("athlete_pr_effort:id");
        return (id != null) ? id.toString() : null;
    }

    public int getAthletePrElapsedTimeOrDefault(int def) {
        return getIntOr("athlete_pr_effort:elapsed_time", def);
    }

    public double getAthletePrDistanceOrDefault(double def) {
        return getDoubleOr("athlete_pr_effort:distance", def);
    }

    @NonNull
    public String getAthletePrStartDateOrDefault(@NonNull String def) {
        return getStringOr("athlete_pr_effort:start_date", def);
    }

    @NonNull
    public String getAthletePrStartDateLocalOrDefault(@NonNull String def) {
        return getStringOr("athlete_pr_effort:start_date_local", def);
    }

    public boolean isAthletePrKom() {
        return getBooleanOr("athlete_pr_effort:is_kom", false);
    }

    @NonNull
    public String getStarredDateOrDefault(@NonNull String def) {
        return getStringOr("starred_date", def);
    }

    @NonNull
    public String getMapPolylineOrDefault(@NonNull String def) {
        return getStringOr("map:polyline", def);
    }

    @NonNull
    @Override
    public String toString() {
        // Reads id and name directly, so it still works when name is missing.
        return TAG + " [" + getValue("id") + " " + getString("name") + "]";
    }
}
