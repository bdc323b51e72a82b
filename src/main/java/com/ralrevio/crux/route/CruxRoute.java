/*
 * Wraps one route record that lives outside the Java object and is reached only through a long
 * handle. Each constructor obtains a handle and passes it to initCppObj. The public getters and
 * setters forward mCppObj to a private method in the Native section, which looks the record up
 * with CruxRouteData.of and reads or writes one field. The record holds the provider type and id,
 * name, polyline, distance, ascent, start coordinates, timestamps, workout type, and the deleted,
 * starred and elevation flags. String getters turn null into an empty string, so callers always
 * get non-null text. onDestroyCppObj frees the handle.
 */
package com.ralrevio.crux.route;

import androidx.annotation.NonNull;

import com.ralrevio.crux.CruxObject;

public class CruxRoute extends CruxObject {

    @NonNull private static final String TAG = "CruxRoute";

    /**
     * Only the provider type and id are supplied here; every other field keeps the value the
     * CruxRouteData constructor gives it.
     */
    public CruxRoute(int providerType, @NonNull String providerId) {
        initCppObj(create_cpp_obj(providerType, providerId));
    }

    public double getAscentM() {
        return get_ascent_m(mCppObj);
    }

    /**
     * Returns the handle itself with no lookup; it is the same value the accessors pass around and
     * the kind of value CruxRoute(long) accepts.
     */
    public long getCObj() {
        return get_cobj(mCppObj);
    }

    @NonNull
    public CruxRouteId getCruxRouteId() {
        // Builds a new immutable CruxRouteId from the record's current type and id on every call,
        // so an id returned earlier is never changed by this route.
        return new CruxRouteId(getProviderType(), getProviderId());
    }

    public double getDistanceM() {
        return get_distance_m(mCppObj);
    }

    @NonNull
    public String getName() {
        String name = get_name(mCppObj);
        // The null check keeps the @NonNull contract even when the record's field was never
        // assigned; getPolyline and getProviderId guard the same way.
        return (name == null) ? "" : name;
    }

    @NonNull
    public String getPolyline() {
        String polyline = get_polyline(mCppObj);
        return (polyline == null) ? "" : polyline;
    }

    @NonNull
    public String getProviderId() {
        String providerId = get_provider_id(mCppObj);
        return (providerId == null) ? "" : providerId;
    }

    @CruxRouteProviderType.CruxRouteProviderTypeEnum
    public int getProviderType() {
        return get_provider_type(mCppObj);
    }

    public long getProviderUpdateTimeMs() {
        return get_provider_update_time_ms(mCppObj);
    }

    public double getStartLatDeg() {
        return get_start_lat_deg(mCppObj);
    }

    public double getStartLonDeg() {
        return get_start_lon_deg(mCppObj);
    }

    public long getUpdateTimeMs() {
        return get_update_time_ms(mCppObj);
    }

    public int getWorkoutType() {
        return get_workout_type(mCppObj);
    }

    public boolean hasElevations() {
        return has_elevations(mCppObj);
    }

    public boolean isDeleted() {
        return is_deleted(mCppObj);
    }

    public boolean isStarred() {
        return is_starred(mCppObj);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    public void setAscentM(double ascentM) {
        set_ascent_m(mCppObj, ascentM);
    }

    public void setDeleted(boolean deleted) {
        set_deleted(mCppObj, deleted);
    }

    public void setDistanceM(double distanceM) {
        set_distance_m(mCppObj, distanceM);
    }

    public void setHasElevations(boolean hasElevations) {
        set_has_elevations(mCppObj, hasElevations);
    }

    public void setName(@NonNull String name) {
        set_name(mCppObj, name);
    }

    public void setPolyline(@NonNull String polyline) {
        set_polyline(mCppObj, polyline);
    }

    public void setProviderUpdateTimeMs(long providerUpdateTimeMs) {
        set_provider_update_time_ms(mCppObj, providerUpdateTimeMs);
    }

    /**
     * Takes an int, while isStarred returns a boolean. The value is stored as given and any
     * non-zero value reads back true, so setStarred(2) gives true and setStarred(0) gives false.
     */
    public void setStarred(int starred) {
        set_starred(mCppObj, starred);
    }

    public void setStartLocation(double latDeg, double lonDeg) {
        set_start_location(mCppObj, latDeg, lonDeg);
    }

    public void setUpdateTimeMs(long updateTimeMs) {
        set_update_time_ms(mCppObj, updateTimeMs);
    }

    public void setWorkoutType(int workoutType) {
        set_workout_type(mCppObj, workoutType);
    }

    /**
     * Wraps an existing handle instead of creating a record. create_cpp_obj_from_c_obj returns it
     * unchanged, so this wrapper's onDestroyCppObj frees that same handle.
     */
    public CruxRoute(long cObj) {
        initCppObj(create_cpp_obj_from_c_obj(cObj));
    }

    // ================================================================================
    // Native
    // ================================================================================

    private long create_cpp_obj(int providerType, @NonNull String providerId) {
        // Registers a new CruxRouteData with CruxPeers; the returned long is the handle that every
        // later accessor passes to CruxRouteData.of.
        return com.ralrevio.crux.CruxPeers.put(new CruxRouteData(providerType, providerId));
    }
    private long create_cpp_obj_from_c_obj(long cObj) {
        // The handle came fresh from CruxBoltPrefs; this wrapper takes it over.
        return cObj;
    }
    private void destroy_cpp_obj(long cppObj) {
        // Releases the handle that either constructor set up; it is reached through
        // onDestroyCppObj.
        com.ralrevio.crux.CruxPeers.free(cppObj);
    }
    private double get_ascent_m(long cppObj) {
        return CruxRouteData.of(cppObj).ascentM;
    }
    private long get_cobj(long cppObj) {
        return cppObj;
    }
    private double get_distance_m(long cppObj) {
        return CruxRouteData.of(cppObj).distanceM;
    }
    private String get_name(long cppObj) {
        return CruxRouteData.of(cppObj).name;
    }
    private String get_polyline(long cppObj) {
        return CruxRouteData.of(cppObj).polyline;
    }
    private String get_provider_id(long cppObj) {
        return CruxRouteData.of(cppObj).providerId;
    }
    private int get_provider_type(long cppObj) {
        return CruxRouteData.of(cppObj).providerType;
    }
    private long get_provider_update_time_ms(long cppObj) {
        return CruxRouteData.of(cppObj).providerUpdateTimeMs;
    }
    private double get_start_lat_deg(long cppObj) {
        return CruxRouteData.of(cppObj).startLatDeg;
    }
    private double get_start_lon_deg(long cppObj) {
        return CruxRouteData.of(cppObj).startLonDeg;
    }
    private long get_update_time_ms(long cppObj) {
        return CruxRouteData.of(cppObj).updateTimeMs;
    }
    private int get_workout_type(long cppObj) {
        return CruxRouteData.of(cppObj).workoutType;
    }
    private boolean has_elevations(long cppObj) {
        return CruxRouteData.of(cppObj).hasElevations;
    }
    private boolean is_deleted(long cppObj) {
        return CruxRouteData.of(cppObj).deleted;
    }
    private boolean is_starred(long cppObj) {
        // The stored value is an int; zero maps to false and any other value maps to true.
        return CruxRouteData.of(cppObj).starred != 0;
    }
    private void set_ascent_m(long cppObj, double ascentM) {
        CruxRouteData.of(cppObj).ascentM = ascentM;
    }
    private void set_deleted(long cppObj, boolean deleted) {
        CruxRouteData.of(cppObj).deleted = deleted;
    }
    private void set_distance_m(long cppObj, double distanceM) {
        CruxRouteData.of(cppObj).distanceM = distanceM;
    }
    private void set_has_elevations(long cppObj, boolean hasElevations) {
        CruxRouteData.of(cppObj).hasElevations = hasElevations;
    }
    private void set_name(long cppObj, String name) {
        // A null name is stored as an empty string, matching the fallback in getName; set_polyline
        // below does the same.
        CruxRouteData.of(cppObj).name = name != null ? name : "";
    }
    private void set_polyline(long cppObj, String polyline) {
        CruxRouteData.of(cppObj).polyline = polyline != null ? polyline : "";
    }
    private void set_provider_update_time_ms(long cppObj, long providerUpdateTimeMs) {
        CruxRouteData.of(cppObj).providerUpdateTimeMs = providerUpdateTimeMs;
    }
    private void set_starred(long cppObj, int starred) {
        CruxRouteData.of(cppObj).starred = starred;
    }
    private void set_start_location(long cppObj, double latDeg, double lonDeg) {
        // Looks the record up once and writes both coordinates to it, so latitude and longitude
        // are only ever set together.
        CruxRouteData route = CruxRouteData.of(cppObj);
        route.startLatDeg = latDeg;
        route.startLonDeg = lonDeg;
    }
    private void set_update_time_ms(long cppObj, long updateTimeMs) {
        CruxRouteData.of(cppObj).updateTimeMs = updateTimeMs;
    }
    private void set_workout_type(long cppObj, int workoutType) {
        CruxRouteData.of(cppObj).workoutType = workoutType;
    }

    @Override @NonNull
    protected String TAG() {
        return TAG;
    }

    @NonNull
    @Override
    public String toString() {
        // Returns fixed text that includes none of the route's fields.
        return "CruxRoute []";
    }
}
