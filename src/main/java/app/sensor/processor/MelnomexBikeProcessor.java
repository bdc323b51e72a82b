/*
 * Sends the selected MELNOMEX BIKE profile's gear setup to a GearControl and reports shifter
 * health from its gear status. applyBikeConfig runs at construction, on each CONNECTED state and
 * on every profile change or selection, with profileListener attached on CONNECTED and detached on
 * CONNECTING, DISCONNECTING and DISCONNECTED. The first gear config goes out at once and the
 * second a second later through a Handler. getHealthCheckState and getShifterStatus both scan
 * mapped positions 1 to 3 for indices 0 and 1 and turn the result into a Status code.
 */
package app.sensor.processor;

import android.os.Handler;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.data_types.CruxElvaRexCfg;
import com.ralrevio.crux.product_specific.melnomex_bike.CruxMelnomexBikeProfileCfg;
import com.ralrevio.crux.track.CruxDefn;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.device.api.GearControl;
import app.device.api.GearControl.GearStatusCode;
import app.fit.session.DataResults;
import app.melnomex.MelnomexBikeManager;
import app.log.Log2;
import hardware.connector.DeviceStatus;

/**
 * Applies the selected MELNOMEX BIKE profile's gear settings to the device.
 */
public class MelnomexBikeProcessor extends BaseProcessor {

    private static final String TAG = "StdMelnomexBikeProcessor";

    /**
     * Codes 0 to 3; StatusValue is source-retained, so it only guides lint checks on annotated
     * returns.
     */
    public static class Status {

        @IntDef({HEALTH_OK, HEALTH_WARNING, HEALTH_ERROR, HEALTH_UNKNOWN})
        @Retention(RetentionPolicy.SOURCE)
        public @interface StatusValue {
        }

        public final static int HEALTH_OK = 0;

        public final static int HEALTH_WARNING = 1;

        public final static int HEALTH_ERROR = 2;

        public final static int HEALTH_UNKNOWN = 3;
    }

    @NonNull
    private final MelnomexBikeManager.BikeProfileReceiver profileListener = new MelnomexBikeManager.BikeProfileReceiver() {


        @Override
        protected void onProfileChanged(@Nullable String profileId, boolean bikeFitChanged) {
            Log2.v(TAG, "<< StdMelnomexBikeManager onBikeProfileChanged", profileId, bikeFitChanged);
            // applied even if the bike fit is unchanged
            applyBikeConfig();
        }

        @Override
        protected void onProfileSelected(@NonNull String profileId) {
            Log2.v(TAG, "<< StdMelnomexBikeManager onBikeProfileSelected", profileId);
            applyBikeConfig();
        }

    };

    @NonNull
    private final GearControl gearControl;

    /**
     * Applies once at construction, so a profile already selected is sent without waiting for a
     * profile event or connection.
     */
    public MelnomexBikeProcessor(@NonNull ProcessorHost host, @NonNull GearControl gearControl) {
        super(host);
        this.gearControl = gearControl;
        profileListener.attach(getContext());
        applyBikeConfig();
    }

    /**
     * Sends the selected profile's gear config to the MELNOMEX BIKE.
     */
    private void applyBikeConfig() {
        MelnomexBikeManager melnomexBikeManager = MelnomexBikeManager.findInstance();

        if (melnomexBikeManager == null) {
            return;
        }

        CruxMelnomexBikeProfileCfg cruxMelnomexBikeProfileCfg = melnomexBikeManager.getSelectedProfileCfg();

        if (cruxMelnomexBikeProfileCfg == null) {
            Log2.e(TAG, "sendUpdateMelnomexBikeState no selected profile");
            return;
        }

        // The boolean picks which gear config the profile returns; both are read now, so the
        // delayed send uses this profile's config even if the selection changes meanwhile.
        final CruxElvaRexCfg frontCfg = cruxMelnomexBikeProfileCfg.getGearCfg(true);
        final CruxElvaRexCfg rearCfg = cruxMelnomexBikeProfileCfg.getGearCfg(false);
        final int extent = cruxMelnomexBikeProfileCfg.getBrakeLocation();
        final int frontControlType = cruxMelnomexBikeProfileCfg.getShiftingCfgType();

        gearControl.setGearConfig(frontCfg, frontControlType, extent);

        // send the rear gear config after a delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                gearControl.setFrontGear(rearCfg, extent);
            }
        }, 1000);
    }

    public int getHealthCheckState() {
        // Unlike getShifterStatus, a missing status here resets gearControl and reports
        // HEALTH_ERROR.
        GearStatusCode gearStatusCode = getGearStatusCode();

        if (gearStatusCode == null) {
            gearControl.reset();
            Log2.e(TAG, "getHealthCheckState no healthData");
            return Status.HEALTH_ERROR;
        }

        boolean hasFront = false;
        boolean hasRear = false;

        // Positions 1 to 3 are checked; hasFront is set if any maps to index 0 and hasRear if any
        // maps to 1. Example: mapped values 0, 2, 1 set both flags.
        for (int i = 1; i <= 3; i++) {
            int gearIdx = gearStatusCode.mapIndex(i);
            if (gearIdx == 0) {
                hasFront = true;
            }
            if (gearIdx == 1) {
                hasRear = true;
            }
        }

        boolean gearsOk = hasFront && hasRear;

        if (gearsOk) {

            return Status.HEALTH_ERROR;

        } else {
            Log2.w(TAG, "getHealthCheckState hasLeft=" + hasFront, "hasRight=" + hasRear);
            return Status.HEALTH_UNKNOWN;
        }
    }

    @Nullable
    public GearStatusCode getGearStatusCode() {
        return gearControl.getStatus();
    }

    /**
     * Return the connection state of the melnomex bike shifter(s).
     * @return 0 if both connected or no health data, 1 if neither connected,
     * 2 if just right connected, 3 if just left connected
     */
    @Status.StatusValue
    public int getShifterStatus() {
        GearStatusCode gearStatusCode = getGearStatusCode();

        // No status is reported as HEALTH_OK without touching gearControl.
        if (gearStatusCode == null) {
            Log2.e(TAG, "getHealthCheckState no healthData");
            return Status.HEALTH_OK;
        }

        boolean hasFront = false;
        boolean hasRear = false;

        for (int i = 1; i <= 3; i++) {
            int gearIdx = gearStatusCode.mapIndex(i);
            if (gearIdx == 0) {
                hasFront = true;
            }
            if (gearIdx == 1) {
                hasRear = true;
            }
        }

        boolean gearsOk = hasFront && hasRear;

        Log2.w(TAG, "getShifterStatus hasLeft=" + hasFront, "hasRight=" + hasRear);

        // The one-sided cases are checked first, so reaching the gearsOk check means neither flag
        // is set; with both set the method falls through to HEALTH_OK.
        if (!hasFront && hasRear) {
            return Status.HEALTH_ERROR;
        }
        if (hasFront && !hasRear) {
            return Status.HEALTH_UNKNOWN;
        }
        if (!gearsOk) {
            return Status.HEALTH_WARNING;
        }
        return Status.HEALTH_OK;
    }

    @Override
    public void onConnectionStateChanged(@NonNull DeviceStatus.ConnectionState connectionState) {
        // CONNECTED reattaches the listener and resends the whole config.
        super.onConnectionStateChanged(connectionState);
        switch (connectionState) {

            case CONNECTED:
                profileListener.attach(getContext());
                applyBikeConfig();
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

    @Override
    @Nullable
    public DataResults create(@NonNull CruxDefn cruxDefn) {
        return null;
    }
}
