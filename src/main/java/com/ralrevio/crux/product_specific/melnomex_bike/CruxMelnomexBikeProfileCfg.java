package com.ralrevio.crux.product_specific.melnomex_bike;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.data_types.CruxElvaRexCfg;

/**
 * Native wrapper for CppMelnomexBikeProfileCfg
 */
public class CruxMelnomexBikeProfileCfg extends CruxObject {

    @NonNull
    private static final String TAG = "CruxMelnomexBikeProfileCfg";

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }

    //
    // Profile Fields
    //

    /**
     * Returns the name of the profile config.
     *
     * @param longName whether this is a long name.
     * @return returns the short or long name of the profile.
     */
    @Nullable
    public String getName(boolean longName) {
        // longName picks which of the two stored names is returned. The result may be null.
        return get_name(mCppObj, longName);
    }

    /**
     * Sets the short/long name of the profile
     *
     * @param name     name for the profile
     * @param longName whether this is a long name
     */
    public void setName(@NonNull String name, boolean longName) {
        Log2.verbose(TAG, "setName", name, "longName=" + longName);
        set_name(mCppObj, name, longName);
    }

    public void setShiftingCfgType(@CruxMelnomexBikeShiftingCfgType.CruxMelnomexBikeShiftingCfgTypeEnum int type) {
        set_shifting_cfg_type(mCppObj, type);
    }

    @CruxMelnomexBikeShiftingCfgType.CruxMelnomexBikeShiftingCfgTypeEnum
    public int getShiftingCfgType() {
        return get_shifting_cfg_type(mCppObj);
    }

    public boolean setBrakeLocation(@CruxMelnomexBikeBrakeLocation.CruxMelnomexBikeBrakeLocationEnum int location) {
        return set_brake_location(mCppObj, location);
    }

    @CruxMelnomexBikeBrakeLocation.CruxMelnomexBikeBrakeLocationEnum
    public int getBrakeLocation() {
        return get_brake_location(mCppObj);
    }

    /**
     * Returns the ID of the profile
     *
     * @return returns the ID of the profile
     */
    @Nullable
    public String getId() {
        return get_id(mCppObj);
    }

    /**
     * Method to fetch the bike gear config.
     *
     * @param front - front or rear gear
     * @return returns the cached gear profile.
     */
    @NonNull
    public CruxElvaRexCfg getGearCfg(boolean front) {
        // One lock guards both gear caches and the dimensions cache, so commit sees a consistent
        // set.
        synchronized (ML) {
            if (front) {
                if (ML.gearCfgFront == null) {
                    // The first call wraps the native gear config, and later calls return the same
                    // wrapper. Edits made through it are what commit passes back.
                    ML.gearCfgFront = new CruxElvaRexCfg(get_gear_cfg(mCppObj, true));
                }
                return ML.gearCfgFront;
            }
            if (ML.gearCfgRear == null) {
                ML.gearCfgRear = new CruxElvaRexCfg(get_gear_cfg(mCppObj, false));
            }
            return ML.gearCfgRear;
        }
    }

    /**
     * Method to fetch the bike dimensions.
     *
     * @return returns the cached dimensions.
     */
    @NonNull
    public CruxMelnomexBikeDimensions getDimensions() {
        synchronized (ML) {
            if (ML.dimensions == null) {
                // The dimensions are cached like the gear configs, so every caller shares and
                // edits one wrapper until commit.
                ML.dimensions = new CruxMelnomexBikeDimensions(get_dimensions(mCppObj));
            }
            return ML.dimensions;
        }
    }

    /**
     * will apply all changes to the persisted profile.
     */
    public void commit() {
        Log2.verbose(TAG, "commit");
        synchronized (ML) {
            // A part never fetched passes 0 as its pointer. Only wrappers created through
            // getGearCfg or getDimensions are sent.
            commit(mCppObj,
                    (ML.dimensions != null) ? ML.dimensions.getCObj() : 0,
                    (ML.gearCfgFront != null) ? ML.gearCfgFront.getCObj() : 0,
                    (ML.gearCfgRear != null) ? ML.gearCfgRear.getCObj() : 0);
        }
    }

    //
    // Private Implementation
    //

    /**
     * Job of MustLock is to control read or write of the dimensions and gears of the melnomex bike profile.
     */
    private static final class MustLock {
        // Accessed only while synchronized on ML.
        CruxMelnomexBikeDimensions dimensions;
        CruxElvaRexCfg gearCfgFront;
        CruxElvaRexCfg gearCfgRear;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * This is package-private and built only from a native pointer, as CruxMelnomexBikeProfileManager
     * does.
     */
    CruxMelnomexBikeProfileCfg(long cObj) {
        initCppObj(create_cpp_obj(cObj));
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(mCppObj);
    }

    @Override
    @NonNull
    public String toString() {
        return "CruxMelnomexBikeProfileCfg [" + getName(true) + "]";
    }

    /**
     * @return pointer to CPP MelnomexBikeProfileCfg object.
     */
    long getCObj() {
        // This pointer is what CruxMelnomexBikeProfileManager.commit hands to the native manager.
        return get_c_obj(mCppObj);
    }

    //
    // JNI
    //

    private long create_cpp_obj(long cObj) {
        // The handle is a fresh copy from the profile manager; this wrapper takes it over.
        return cObj;
    }

    private void destroy_cpp_obj(long cObj) {
        com.ralrevio.crux.CruxPeers.free(cObj);
    }

    private void commit(long cObj, long dimensionsCObj, long gearCfgFront, long gearCfgRear) {
        // Brings in the edits made through the dimension and gear wrappers; 0 leaves a part as it is.
        CruxMelnomexBikeProfileData profile = CruxMelnomexBikeProfileData.of(cObj);
        if (dimensionsCObj != 0) profile.dimensions.copyFrom(CruxMelnomexBikeProfileData.dimensions(dimensionsCObj));
        if (gearCfgFront != 0) profile.gearFront = com.ralrevio.crux.data_types.CruxElvaRexCfgData.of(gearCfgFront).copy();
        if (gearCfgRear != 0) profile.gearRear = com.ralrevio.crux.data_types.CruxElvaRexCfgData.of(gearCfgRear).copy();
    }

    private long get_c_obj(long cObj) {
        return cObj;
    }

    @Nullable
    private String get_name(long cObj, boolean longName) {
        CruxMelnomexBikeProfileData profile = CruxMelnomexBikeProfileData.of(cObj);
        return longName ? profile.longName : profile.shortName;
    }

    private void set_name(long cObj, @NonNull String name, boolean longName) {
        CruxMelnomexBikeProfileData profile = CruxMelnomexBikeProfileData.of(cObj);
        if (longName) profile.longName = name;
        else profile.shortName = name;
    }

    private void set_shifting_cfg_type(long cObj, @CruxMelnomexBikeShiftingCfgType.CruxMelnomexBikeShiftingCfgTypeEnum int type) {
        CruxMelnomexBikeProfileData.of(cObj).shiftingCfgType = type;
    }

    @CruxMelnomexBikeShiftingCfgType.CruxMelnomexBikeShiftingCfgTypeEnum
    private int get_shifting_cfg_type(long cObj) {
        return CruxMelnomexBikeProfileData.of(cObj).shiftingCfgType;
    }

    private boolean set_brake_location(long cObj, @CruxMelnomexBikeBrakeLocation.CruxMelnomexBikeBrakeLocationEnum int location) {
        if (location != CruxMelnomexBikeBrakeLocation.FRONT_ON_LEFT && location != CruxMelnomexBikeBrakeLocation.FRONT_ON_RIGHT
                && location != CruxMelnomexBikeBrakeLocation.UNKNOWN) return false;
        CruxMelnomexBikeProfileData.of(cObj).brakeLocation = location;
        return true;
    }

    @CruxMelnomexBikeBrakeLocation.CruxMelnomexBikeBrakeLocationEnum
    private int get_brake_location(long cObj) {
        return CruxMelnomexBikeProfileData.of(cObj).brakeLocation;
    }

    @Nullable
    private String get_id(long cObj) {
        return CruxMelnomexBikeProfileData.of(cObj).id;
    }

    private long get_gear_cfg(long cObj, boolean front) {
        CruxMelnomexBikeProfileData profile = CruxMelnomexBikeProfileData.of(cObj);
        return com.ralrevio.crux.CruxPeers.put(front ? profile.gearFront : profile.gearRear);
    }

    private long get_dimensions(long cObj) {
        return com.ralrevio.crux.CruxPeers.put(CruxMelnomexBikeProfileData.of(cObj).dimensions);
    }
}
