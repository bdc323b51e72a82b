/*
 * Wraps a point of interest stored as a CruxBoltPoiData in the CruxPeers handle table; the Java
 * object holds only the handle in mCppObj. One constructor builds new data from fields, and the
 * other adopts a handle handed out by CruxBoltPrefs. Each getter looks the data up again by handle
 * on every call. getCObj exposes the handle so CruxBoltPrefs can register the point, and
 * onDestroyCppObj frees it.
 */
package com.ralrevio.crux.product_specific.bolt;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxBoltPoi extends CruxObject {

    @NonNull
    private static final String TAG = "CruxBoltPoi";

    /**
     * The kinds of point, kept in the data's poiType field.
     */
    public static class CruxBoltPoiType {
        public static final int SAVED_LOCATION = 0;
        public static final int PREVIOUS_SEARCH = 1;

        @Retention(RetentionPolicy.SOURCE)
        @IntDef(value = {SAVED_LOCATION, PREVIOUS_SEARCH})
        public @interface CruxBoltPoiTypeEnum {}
    }

    public CruxBoltPoi(int poiType,
                       long updateTimeMs,
                       @NonNull String token,
                       @NonNull String name,
                       @Nullable String address,
                       double latDeg,
                       double lonDeg,
                       boolean deleted
    ) {
        // Coordinates are narrowed to float before they are stored, so getLatDeg and getLonDeg may
        // not return the exact doubles that were passed in.
        initCppObj(create_cpp_obj(poiType, updateTimeMs, token, name, address, (float) latDeg, (float) lonDeg, deleted));
    }

    public int getPoiType() {
        return get_poi_type(mCppObj);
    }

    public long getUpdateTimeMs() {
        return get_update_abs_time_ms(mCppObj);
    }

    @NonNull
    public String getToken() {
        // A null token in the data becomes an empty string so the NonNull contract holds;
        // getAddress, by contrast, passes null through.
        String ret = get_token(mCppObj);
        return ret == null ? "" : ret;
    }

    @NonNull
    public String getName() {
        String ret = get_name(mCppObj);
        return ret == null ? "" : ret;
    }

    @Nullable
    public String getAddress() {
        return get_address(mCppObj);
    }

    public double getLatDeg() {
        return get_lat_deg(mCppObj);
    }

    public double getLonDeg() {
        return get_lon_deg(mCppObj);
    }

    public boolean isDeleted() {
        return is_deleted(mCppObj);
    }

    public long getCObj() {
        return get_cobj(mCppObj);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

    @NonNull
    @Override
    public String toString() {
        return "CruxBoltPoi [" + getName() + "]";
    }

    /**
     * No new data is built; the getters read whatever the given handle already points at, and
     * destroying this wrapper frees that handle.
     */
    public CruxBoltPoi(long cObj) {
        initCppObj(create_cpp_obj_from_c_obj(cObj));
    }

    private long create_cpp_obj(int poiType,
                                       long updateTimeMs,
                                       @NonNull String token,
                                       @NonNull String name,
                                       @Nullable String address,
                                       float latDeg,
                                       float lonDeg,
                                       boolean deleted
    ) {
        return com.ralrevio.crux.CruxPeers.put(new CruxBoltPoiData(poiType, updateTimeMs, token, name, address, latDeg, lonDeg, deleted));
    }
    private long create_cpp_obj_from_c_obj(long cObj) {
        // The handle came fresh from CruxBoltPrefs; this wrapper takes it over.
        return cObj;
    }
    private void destroy_cpp_obj(long cppObj) {
        com.ralrevio.crux.CruxPeers.free(cppObj);
    }

    /**
     * Gives back the wrapper's own handle, not a new one, so registering it with CruxBoltPrefs
     * hands over this same data.
     */
    private long get_cobj(long cppObj) {
        return cppObj;
    }

    private int get_poi_type(long cppObj) {
        return CruxBoltPoiData.of(cppObj).poiType;
    }
    private long get_update_abs_time_ms(long cppObj) {
        return CruxBoltPoiData.of(cppObj).updateTimeMs;
    }
    @Nullable private String get_token(long cppObj) {
        return CruxBoltPoiData.of(cppObj).token;
    }
    @Nullable private String get_name(long cppObj) {
        return CruxBoltPoiData.of(cppObj).name;
    }
    @Nullable private String get_address(long cppObj) {
        return CruxBoltPoiData.of(cppObj).address;
    }
    private double get_lat_deg(long cppObj) {
        return CruxBoltPoiData.of(cppObj).latDeg;
    }
    private double get_lon_deg(long cppObj) {
        return CruxBoltPoiData.of(cppObj).lonDeg;
    }

    private boolean is_deleted(long cppObj) {
        return CruxBoltPoiData.of(cppObj).deleted;
    }

    /**
     * Serialises the data into a CruxBytes writer and posts the bytes as response 0 under an empty
     * key.
     */
    private void encode(long cppObj) {
        com.ralrevio.crux.codecs.CruxBytes.Writer w = new com.ralrevio.crux.codecs.CruxBytes.Writer();
        CruxBoltPoiData.of(cppObj).encode(w);
        com.ralrevio.crux.codecs.CruxBytes.respond(this, 0, "", w.toByteArray());
    }
}
