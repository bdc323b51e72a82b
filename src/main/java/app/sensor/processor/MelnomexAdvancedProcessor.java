/*
 * Keeps a tilt device, the shared MelnomexStore values and, for a MELNOMEX BIKE upgrade source,
 * the selected bike profile in step. Device responses arrive through tiltListener, which records
 * tilt limits, presence and measured grade in MelnomexStore. Each onUpdate and each CONNECTED
 * state run updateMelnomexState, which seeds the stored grade override from the device when empty
 * and sends it back while tilt is enabled and not locked. Profile events and CONNECTED run
 * updateMelnomexBikeState, and the bike type is persisted per sensor id in SharedPrefs, falling
 * back to resolution from hub height and wheel base.
 */
package app.sensor.processor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.product_specific.melnomex_bike.CruxMelnomexBikeDimensions;
import com.ralrevio.crux.product_specific.melnomex_bike.CruxMelnomexBikeProfileCfg;
import com.ralrevio.crux.track.CruxDefn;

import app.config2.StdDeviceIdManager;
import app.device.api.DataResults.LockState;
import app.device.api.DataResults.ResultCodes;
import app.fit.session.StdSessionManager;
import app.melnomex.BikeType;
import app.melnomex.MelnomexBikeManager;
import app.melnomex.MelnomexManager;
import app.melnomex.MelnomexStore;
import app.log.Log2;
import app.log.LogFormat;
import app.sensor.model.DeviceType;
import app.util.SharedPrefs;
import hardware.connector.DeviceStatus;

/**
 * Bridges a tilt-capable trainer's settings to MelnomexStore and, when the upgrade source is a MELNOMEX
 * BIKE, to the selected bike profile. The profile listener is re-attached on every CONNECTED state
 * and detached on CONNECTING, DISCONNECTING and DISCONNECTED.
 */
public class MelnomexAdvancedProcessor extends BaseProcessor {

    /**
     * Also names the SharedPrefs file created in the constructor and is what getName2 reports.
     */
    @NonNull
    private static final String TAG = "StdMelnomexAdvancedProcessor";

    /**
     * Static, so enableOverride and disableOverride affect every instance at once. While set,
     * updateMelnomexState skips the passive-mode check and keeps pushing the grade.
     */
    private static boolean overrideEnabled = false;

    public interface Host extends ProcessorHost {

        @Nullable
        Boolean getTiltEnabled();

        boolean isConnected();

        @NonNull
        DeviceType getUpgradeSource();
    }

    /**
     * Device-side source of tilt readings and the target of every setting this class writes;
     * tiltListener is registered on it in the constructor.
     */
    @NonNull
    private final app.device.api.DataResults melnomex;

    /**
     * Holds one bike type code per sensor, under the key built from PREF_BIKE_TYPE and
     * getSensorId.
     */
    @NonNull
    private final SharedPrefs storage;

    /**
     * Every callback logs its result code; only onTiltLimits, onTiltMode and onTilt change shared
     * state.
     */
    @NonNull
    private final app.device.api.DataResults.SettingListener tiltListener = new app.device.api.DataResults.SettingListener() {
        @Override
        public void onZeroTiltOffset(int rspResult, @Nullable Float mdegsZeroPtOffset) {
            Log2.v(TAG, "<< MelnomexAdvanced onZeroTiltOffset",
                    ResultCodes.describe(rspResult), mdegsZeroPtOffset);
        }

        @Override
        public void onWheelBase(int rspResult, @Nullable Integer mmWheelBase) {
            Log2.v(TAG, "<< MelnomexAdvanced onWheelBase",
                    ResultCodes.describe(rspResult), mmWheelBase);
        }

        @Override
        public void onHubHeight(int rspResult, @Nullable Integer mmWheelHubHeight) {
            Log2.v(TAG, "<< MelnomexAdvanced onHubHeight",
                    ResultCodes.describe(rspResult), mmWheelHubHeight);
        }

        @Override
        public void onTiltLimits(int rspResult, @Nullable Double praw, @Nullable Double proll) {
            Log2.v(TAG, "<< MelnomexAdvanced onTiltLimits",
                    ResultCodes.describe(rspResult), praw, proll);

            // Both limits must be present. A pair of zeros is not stored in MelnomexStore, but it
            // still reaches the bike profile below.
            if (praw != null && proll != null) {
                if (praw != 0d || proll != 0d) {
                    MelnomexStore.setRollOverride(praw);
                    MelnomexStore.setWindOverride(proll);
                }

                // Profile tilt limits are written only for a MELNOMEX BIKE upgrade source. Other
                // sources stop after MelnomexStore.
                if (getHost().getUpgradeSource() == DeviceType.WAHOO_MELNOMEX_BIKE) {
                    // With no manager the profile is left alone and nothing is logged, unlike the
                    // missing profile or id cases below.
                    MelnomexBikeManager melnomexBikeManager = MelnomexBikeManager.findInstance();
                    if (melnomexBikeManager != null) {
                        CruxMelnomexBikeProfileCfg selectedProfileCfg = melnomexBikeManager.getSelectedProfileCfg();

                        if (selectedProfileCfg != null) {
                            String selectedProfileCfgId = selectedProfileCfg.getId();
                            if (selectedProfileCfgId != null) {
                                // Example: praw 5.0 and proll 0.0 were stored above because one is
                                // non-zero, and here setTiltLimits gets 0f then 5f.
                                melnomexBikeManager.setTiltLimits(selectedProfileCfgId, proll.floatValue(), praw.floatValue());
                            } else {
                                Log2.e(TAG, "onTiltLimits no selectedProfileCfgId");
                            }
                        } else {
                            Log2.e(TAG, "onTiltLimits no selectedProfileCfg");
                        }
                    }
                }
            }
        }

        @Override
        public void onTiltMode(int rspResult, @Nullable LockState rspLockCode) {
            Log2.v(TAG, "<< MelnomexAdvanced onTiltMode",
                    ResultCodes.describe(rspResult), rspLockCode);

            // Only LOCKED marks the device present; UNLOCKED, UNKNOWN and a null code all store
            // false.
            MelnomexStore.setMelnomexPresent(rspLockCode == LockState.LOCKED);

            // Only UNKNOWN clears the stored grade. UNLOCKED keeps it, so updateMelnomexState can
            // send it again.
            if (rspLockCode == LockState.UNKNOWN) {
                MelnomexStore.setGradeOverride(null);
            }
        }

        @Override
        public void onTargetTilt(int rspResult, @Nullable Double targetGrade) {
            Log2.v(TAG, "<< MelnomexAdvanced onTargetTilt",
                    ResultCodes.describe(rspResult), targetGrade);
        }

        @Override
        public void onTilt(int rspResult, @Nullable Double pdegs) {
            Log2.v(TAG, "<< MelnomexAdvanced onTilt",
                    ResultCodes.describe(rspResult), pdegs);

            // While locked, updateMelnomexState sends nothing, so a successful reading becomes the
            // stored override instead; after an unlock the next update sends that last reading
            // back as the target.
            if (melnomex.getLockState() == LockState.LOCKED && rspResult == 0) {
                MelnomexStore.setGradeOverride(pdegs);
            }
        }
    };

    /**
     * Full key is this prefix, a dash and the sensor id, so each sensor keeps its own bike type.
     */
    @NonNull
    private static final String PREF_BIKE_TYPE = "bikeType";

    /**
     * Profile updates go through updateMelnomexBikeState, which itself ignores any upgrade source
     * other than MELNOMEX BIKE.
     */
    @NonNull
    private final MelnomexBikeManager.BikeProfileReceiver profileListener = new MelnomexBikeManager.BikeProfileReceiver() {

        @Override
        protected void onProfileChanged(@Nullable String profileId, boolean changed) {
            Log2.v(TAG, "<< StdMelnomexBikeManager onBikeProfileChanged", profileId, changed);
            if (changed) {
                // profile has changed
                updateMelnomexBikeState();
            }
            // Profile is the same
        }

        @Override
        protected void onProfileSelected(@NonNull String profileId) {
            Log2.v(TAG, "onBikeProfileSelected", profileId);
            updateMelnomexBikeState();
        }
    };

    public MelnomexAdvancedProcessor(@NonNull Host host, @NonNull app.device.api.DataResults melnomex) {
        super(host);
        this.melnomex = melnomex;

        // From here on, device responses reach tiltListener, before any connection state has been
        // seen.
        melnomex.addListener(tiltListener);

        Context context = getContext();
        // Attached here as well as on CONNECTED, so profile events can arrive before the first
        // connection; CONNECTING, DISCONNECTING and DISCONNECTED detach it.
        profileListener.attach(context);

        this.storage = new SharedPrefs(context, TAG);
    }

    /**
     * @return the bike type, resolved either by using the user's wheel hub height or their
     * wheel base
     */
    @NonNull
    private BikeType resolveBikeType() {

        // Hub height decides first; wheel base is consulted only when that gives UNKNOWN or
        // CUSTOM_BIKE. Example: a hub height of 350 gives fromDiameter(0.35f); if that is
        // CUSTOM_BIKE and wheel base is 1000, fromCircumference(1000) decides. Nulls for both
        // leave UNKNOWN.
        BikeType bikeType = BikeType.UNKNOWN;
        Integer mmWheelHubHeight = getHubHeight();

        if (mmWheelHubHeight != null) {
            // Dividing by 1000 mirrors the multiply by 1000 in setBikeType when the diameter is
            // written back.
            bikeType = BikeType.fromDiameter(mmWheelHubHeight / 1000f);
        }

        Integer mmWheelBase = getWheelBase();

        if (mmWheelBase != null && (bikeType == BikeType.UNKNOWN || bikeType == BikeType.CUSTOM_BIKE)) {
            bikeType = BikeType.fromCircumference(mmWheelBase);
        }

        return bikeType;
    }

    @NonNull
    private BikeType loadBikeType() {
        // load from shared prefs
        String prefName = PREF_BIKE_TYPE + "-" + getSensorId();
        // A missing key falls back to CUSTOM_BIKE's code.
        return BikeType.fromCode(storage.getInt(prefName, BikeType.CUSTOM_BIKE.getCode()));
    }

    private void saveBikeType(@NonNull BikeType bikeType) {
        // save into shared prefs
        String prefName = PREF_BIKE_TYPE + "-" + getSensorId();
        storage.putInt2(prefName, bikeType.getCode());
    }

    public static void enableOverride() {
        MelnomexAdvancedProcessor.overrideEnabled = true;
    }

    public static void disableOverride() {
        MelnomexAdvancedProcessor.overrideEnabled = false;
    }

    /**
     * Returns silently for other upgrade sources or when no manager exists. Otherwise a
     * fit-completed profile with dimensions sends its top tube offset delta, no selection or an
     * incomplete fit sends 0f, and a completed-fit profile without dimensions sends nothing and
     * only warns.
     */
    private void updateMelnomexBikeState() {

        // only applies to a MELNOMEX BIKE
        if (getHost().getUpgradeSource() != DeviceType.WAHOO_MELNOMEX_BIKE) {
            return;
        }

        MelnomexBikeManager melnomexBikeManager = MelnomexBikeManager.findInstance();

        if (melnomexBikeManager == null) {
            return;
        }

        String selectedProfileId = melnomexBikeManager.getSelectedProfileId();

        // Send the fit's zero tilt offset if the selected profile has a completed fit, else 0
        if (selectedProfileId != null && melnomexBikeManager.isBikeFitCompleted(selectedProfileId)) {

            CruxMelnomexBikeDimensions dimensions = melnomexBikeManager.getDimensions(selectedProfileId);

            if (dimensions != null) {
                float topTubeOffsetDeltaDeg = dimensions.getTopTubeOffsetDeltaDeg();
                boolean sendSuccess = melnomex.setFloat(topTubeOffsetDeltaDeg);
                Log2.v(TAG, sendSuccess, "updateMelnomexBikeState sendSetZeroTiltOffset", topTubeOffsetDeltaDeg, LogFormat.okOrFailed(sendSuccess));

            } else {
                Log2.w(TAG, "updateMelnomexBikeState no dimensions");
            }

        } else {
            boolean sendSuccess = melnomex.setFloat(0f);
            Log2.v(TAG, sendSuccess, "updateMelnomexBikeState fit not completed, sending 0", LogFormat.okOrFailed(sendSuccess));
        }
    }

    private void updateMelnomexState() {

        // Without the shared manager the stored grade is left as it is and nothing is sent.
        MelnomexManager melnomexManager = MelnomexManager.getSharedInstance();

        if (melnomexManager == null) {
            Log2.v(TAG, "updateMelnomexState no melnomexManager");
            return;
        }

        int melnomexMode = melnomexManager.getMode();

        if (!overrideEnabled) {

            StdSessionManager sessionManager = StdSessionManager.getInstance();

            if (StdDeviceIdManager.getInstance().getAppId() == 7 && !sessionManager.hasImminent() && sessionManager.isWorkoutActive() == null) {
                // app 7 with no workout imminent or active: check mode 0 instead
                melnomexMode = 0;
            }

            // Clearing here means the next non-passive update re-seeds the override from the
            // device's getDoubleC value.
            if (MelnomexManager.MelnomexMode.isPassive(melnomexMode)) {
                MelnomexStore.setGradeOverride(null);
                return;
            }
        }

        // A value set by setClimbTargetTilt or onTilt wins over the device's own; the device value
        // is taken only when the store is empty, and may itself be null.
        if (MelnomexStore.getGradeOverride() == null) {
            MelnomexStore.setGradeOverride(melnomex.getDoubleC());
        }

        Double pitch = MelnomexStore.getGradeOverride();

        Log2.i(TAG, "updateMelnomexState climbTargetTilt= " + pitch);

        Boolean tiltEnabled = isTiltEnabled();

        // A null tilt-enabled value counts as disabled. While LOCKED the grade flows the other
        // way, through onTilt into the store.
        if (tiltEnabled != null && tiltEnabled) {
            if (melnomex.getLockState() != LockState.LOCKED) {
                if (pitch != null) {
                    melnomex.setDouble(pitch);
                }
            }
        }
    }

    /**
     * Runs the grade sync on every update, after the base processing.
     */
    @Override
    public void onUpdate(long timeMS) {
        super.onUpdate(timeMS);
        updateMelnomexState();
    }

    @NonNull
    public BikeType getBikeType() {
        // With no stored value, the CUSTOM_BIKE default reads back as UNKNOWN, as fromCode knows
        // only STANDARD_BIKES. Resolution runs only when the stored code maps to UNKNOWN.
        BikeType bikeType = loadBikeType();
        if (bikeType != BikeType.UNKNOWN) {
            return bikeType;
        }

        // Reached only when the stored code reads UNKNOWN. A standard type resolved here is
        // returned but not saved, so later calls resolve again until setBikeType runs; UNKNOWN or
        // CUSTOM_BIKE fall back to ROAD_700C, which is both saved and sent to the device.
        bikeType = resolveBikeType();

        switch (bikeType) {

            case CUSTOM_BIKE:
            case UNKNOWN:
                bikeType = BikeType.ROAD_700C;
                setBikeType(bikeType);
                break;

            default:
                break;
        }

        return bikeType;
    }

    @Nullable
    public Integer getHubHeight() {
        // Read by resolveBikeType as the hub height input.
        return melnomex.getIntB();
    }

    @Override
    @NonNull
    protected Host getHost() {
        // The cast holds as long as BaseProcessor returns the host it was given, which the
        // constructor requires to be this class's Host.
        return (Host) super.getHost();
    }

    /**
     * for slope/gradient mode
     *
     * @return the percentage in degrees
     */
    @Nullable
    public Double getClimbTargetTilt() {
        return melnomex.getDoubleC();
    }

    @Nullable
    public Double getTiltOffset() {
        return melnomex.getDoubleB();
    }

    @Nullable
    public Double getZeroTiltOffset() {
        return melnomex.getDoubleD();
    }

    @Nullable
    public LockState getTiltMode() {
        return melnomex.getLockState();
    }

    public boolean isTiltLocked() {
        return melnomex.getLockState() == LockState.LOCKED;
    }

    @Nullable
    public Integer getWheelBase() {
        return melnomex.getIntA();
    }

    @Nullable
    public Boolean isTiltEnabled() {
        return getHost().getTiltEnabled();
    }

    /**
     * Persists first, then writes to the device, so the stored type is kept whatever the device
     * calls return.
     */
    public void setBikeType(@NonNull BikeType bikeType) {

        saveBikeType(bikeType);

        // Diameter times 1000, truncated to int: a diameter of 0.5 becomes 500, and fractions are
        // dropped, not rounded. The circumference then goes through isSupported, whose result is
        // discarded.
        melnomex.setInt((int) (bikeType.getDiameter() * 1000.0));
        melnomex.isSupported(bikeType.getCircumference());
    }

    /**
     * for slope/gradient mode
     *
     * @param pitch the percentage in degrees
     */
    public void setClimbTargetTilt(double pitch) {
        // Only the stored override changes. It reaches the device on the next updateMelnomexState
        // while tilt is enabled and unlocked.
        MelnomexStore.setGradeOverride(pitch);
    }

    /**
     * Same isSupported path that setBikeType uses for the circumference; the boolean result is not
     * returned.
     */
    public void setWheelBase(int mmWheelBase) {
        melnomex.isSupported(mmWheelBase);
    }

    @Override
    public void onConnectionStateChanged(@NonNull DeviceStatus.ConnectionState connectionState) {
        super.onConnectionStateChanged(connectionState);

        // On CONNECTED the grade sync runs before the bike offset is sent, then the profile
        // listener is attached again; the three other listed states only detach it.
        switch (connectionState) {

            case CONNECTED:
                updateMelnomexState();
                updateMelnomexBikeState();
                profileListener.attach(getContext());
                break;

            case CONNECTING:
            case DISCONNECTING:
            case DISCONNECTED:
                profileListener.detach();
                break;

            default:
                break;
        }
    }

    @Override
    @NonNull
    protected String getName2() {
        return TAG;
    }

    /**
     * Returns null for every data definition.
     */
    @Override
    @Nullable
    public app.fit.session.DataResults create(@NonNull CruxDefn cruxDefn) {
        return null;
    }
}
