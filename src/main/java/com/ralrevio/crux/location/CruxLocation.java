/*
 * Stores a latitude/longitude pair plus optional absolute time, altitude, and horizontal and
 * vertical accuracy in a CruxLocationPeer, and can encode them to bytes or decode them from bytes.
 * Each public method first calls checkLoadCrux. If that fails, the constructor creates no peer,
 * getters return 0, null, EMPTY or false, and setters do nothing. Otherwise the call goes to a
 * static bridge method that looks up the peer by the handle from cObj. Each optional field is read
 * through a has/get pair, so an unset value reaches callers as null instead of the 0 the getter
 * would return.
 */
package com.ralrevio.crux.location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.CruxPeers;

public class CruxLocation extends CruxObject {

    @NonNull
    private static final String TAG = "CruxLocation";

    /**
     * Shared zero-length result for encode, so callers get a non-null array even when no peer or
     * no bytes are available.
     */
    @NonNull
    private static final byte[] EMPTY = new byte[0];

    //*********************************************************************************************
    // Constructor
    //*********************************************************************************************

    public CruxLocation(double latDeg, double lonDeg) {
        // When checkLoadCrux fails, no peer is registered here; the other public methods repeat
        // the check before using cObj().
        if (checkLoadCrux())
            initCppObj(create_c_obj(latDeg, lonDeg));
    }

    /**
     * Returns the handle that initCppObj stored; each static bridge method uses it as the key for
     * CruxLocationPeer.get.
     */
    private long cObj() {
        return mCppObj;
    }

    //*********************************************************************************************
    // CruxObject Overrides
    //*********************************************************************************************

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_c_obj(cObj());
    }

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

    @NonNull
    @Override
    public String toString() {
        // The optional values are boxed, so unset fields print as "null" rather than 0.
        return "CruxLocation [ lat=" + getLatDeg() + " lon=" + getLonDeg() + " time=" + getAbsTimeSec() + " alt="
                + getAltitudeM() + " horAcc=" + getHorAccM() + "]";
    }

    //*********************************************************************************************
    // Getters
    //*********************************************************************************************

    public double getLatDeg() {
        return !checkLoadCrux() ? 0 : get_lat_deg(cObj());
    }

    public double getLonDeg() {
        return !checkLoadCrux() ? 0 : get_lon_deg(cObj());
    }

    @Nullable
    public Long getAbsTimeSec() {
        if (!checkLoadCrux())
            return null;

        // The has check comes first because get_abs_time_sec returns 0 for an unset time, and that
        // 0 would look like a real time of zero.
        if (!has_abs_time_sec(cObj()))
            return null;

        return get_abs_time_sec(cObj());
    }

    /**
     * @param defaultValue value to return if the abs time is not set
     * @return abs time in MS or a default value if not set
     */
    public long getAbsTimeMs(long defaultValue) {
        // With a stored time of 90 s this returns 90000; with no time set it returns defaultValue
        // unchanged.
        final Long absTimeMs = getAbsTimeMs();
        return absTimeMs != null ? absTimeMs : defaultValue;
    }

    /**
     * @return abs time in MS or null if not set
     */
    @Nullable
    public Long getAbsTimeMs() {
        final Long absTimeSec = getAbsTimeSec();
        // The seconds value is unboxed and multiplied as a long, so 12 s becomes 12000 ms, and an
        // unset time stays null.
        return absTimeSec != null ? absTimeSec * 1000 : null;
    }

    @Nullable
    public Float getHorAccM() {
        if (!checkLoadCrux())
            return null;

        if (!has_hor_acc_m(cObj()))
            return null;

        return get_hor_acc_m(cObj());
    }

    @Nullable
    public Float getAltitudeM() {
        if (!checkLoadCrux())
            return null;

        if (!has_altitude_m(cObj()))
            return null;

        return get_altitude_m(cObj());
    }

    @Nullable
    public Float getVertAccM() {
        if (!checkLoadCrux())
            return null;

        if (!has_vert_acc_m(cObj()))
            return null;

        return get_vert_acc_m(cObj());
    }

    //*********************************************************************************************
    // Setters
    //*********************************************************************************************

    public void setHorAccM(float horAccM) {
        if (!checkLoadCrux())
            return;

        set_hor_acc_m(cObj(), horAccM);
    }

    public void setAbsTimeSec(long absTimeSec) {
        if (!checkLoadCrux())
            return;

        set_abs_tims_sec(cObj(), absTimeSec);
    }

    /**
     * The double is narrowed to float in set_altitude_m, so the stored altitude keeps float
     * precision only.
     */
    public void setAltitudeM(double altitudeM) {
        if (!checkLoadCrux())
            return;

        set_altitude_m(cObj(), altitudeM);
    }

    public void setVertAccM(float vertAccM) {
        if (!checkLoadCrux())
            return;

        set_vert_acc_m(cObj(), vertAccM);
    }

    //*********************************************************************************************
    // Encoding and Decoding
    //*********************************************************************************************

    @NonNull
    public byte[] encode() {
        if (!checkLoadCrux())
            return EMPTY;

        // A missing peer makes the bridge return null, which is replaced by EMPTY.
        final byte[] encoded = encode(cObj());
        return encoded == null ? EMPTY : encoded;
    }

    public boolean decode(@NonNull byte[] data) {
        if (!checkLoadCrux())
            return false;

        // The whole array length is passed as the size, so the peer decodes every byte given.
        return decode(cObj(), data, data.length);
    }

    //*********************************************************************************************
    // Native Methods
    //*********************************************************************************************

    private static long create_c_obj(double latDeg, double lonDeg) {
        return CruxPeers.put(new CruxLocationPeer(latDeg, lonDeg));
    }

    private static void destroy_c_obj(long cObj) {
        CruxPeers.free(cObj);
    }

    // Getters

    private static double get_lat_deg(long cObj) {
        CruxLocationPeer location = CruxLocationPeer.get(cObj);
        return (location != null) ? location.latDeg : 0;
    }

    private static double get_lon_deg(long cObj) {
        CruxLocationPeer location = CruxLocationPeer.get(cObj);
        return (location != null) ? location.lonDeg : 0;
    }

    private static boolean has_abs_time_sec(long cObj) {
        CruxLocationPeer location = CruxLocationPeer.get(cObj);
        // Both the peer and the field must exist; this short-circuit also keeps get_abs_time_sec
        // from being trusted for an unset time.
        return (location != null) && location.absTimeSec != null;
    }

    private static long get_abs_time_sec(long cObj) {
        CruxLocationPeer location = CruxLocationPeer.get(cObj);
        // The null check on the field keeps the unboxing of absTimeSec from throwing when no time
        // is set.
        return (location != null && location.absTimeSec != null) ? location.absTimeSec : 0;
    }

    private static boolean has_hor_acc_m(long cObj) {
        CruxLocationPeer location = CruxLocationPeer.get(cObj);
        return (location != null) && location.horAccM != null;
    }

    private static float get_hor_acc_m(long cObj) {
        CruxLocationPeer location = CruxLocationPeer.get(cObj);
        return (location != null && location.horAccM != null) ? location.horAccM : 0;
    }

    private static boolean has_altitude_m(long cObj) {
        CruxLocationPeer location = CruxLocationPeer.get(cObj);
        return (location != null) && location.altitudeM != null;
    }

    private static float get_altitude_m(long cObj) {
        CruxLocationPeer location = CruxLocationPeer.get(cObj);
        return (location != null && location.altitudeM != null) ? location.altitudeM : 0;
    }

    private static boolean has_vert_acc_m(long cObj) {
        CruxLocationPeer location = CruxLocationPeer.get(cObj);
        return (location != null) && location.vertAccM != null;
    }

    private static float get_vert_acc_m(long cObj) {
        CruxLocationPeer location = CruxLocationPeer.get(cObj);
        return (location != null && location.vertAccM != null) ? location.vertAccM : 0;
    }

    // Setters

    private static void set_abs_tims_sec(long cObj, long absTimeSec) {
        CruxLocationPeer location = CruxLocationPeer.get(cObj);
        if (location != null) {
            location.absTimeSec = absTimeSec;
        }
    }

    private static void set_hor_acc_m(long cObj, float horAccM) {
        CruxLocationPeer location = CruxLocationPeer.get(cObj);
        if (location != null) {
            location.horAccM = horAccM;
        }
    }

    private static void set_altitude_m(long cObj, double altitudeM) {
        CruxLocationPeer location = CruxLocationPeer.get(cObj);
        if (location != null) {
            // The peer field is a Float, so the double argument is cast before it is stored.
            location.altitudeM = (float) altitudeM;
        }
    }

    private static void set_vert_acc_m(long cObj, float vertAccM) {
        CruxLocationPeer location = CruxLocationPeer.get(cObj);
        if (location != null) {
            location.vertAccM = vertAccM;
        }
    }

    // Encoding and Decoding

    @Nullable
    private static byte[] encode(long cObj) {
        CruxLocationPeer location = CruxLocationPeer.get(cObj);
        return (location != null) ? location.encode() : null;
    }

    private static boolean decode(long cObj, @NonNull byte[] data, int size) {
        CruxLocationPeer location = CruxLocationPeer.get(cObj);
        // With no peer this returns false and does not call decode.
        return (location != null) && location.decode(data, size);
    }

}
