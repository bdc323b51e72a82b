/*
 * Passes ERG feature flags and a calibration factor through to a TrainerFeatures object,
 * re-running a fixed pair of feature calls at construction and whenever the connection state
 * reports connected; every data request gets a not-sourced result.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.track.CruxDefn;

import app.device.api.TrainerFeatures;
import app.device.api.TrainerFeatures.ErgFeature;
import app.fit.session.DataResults;
import hardware.connector.DeviceStatus;

public class MelnomexCfgProcessor extends BaseProcessor {

    @NonNull
    private static final String TAG = "StdMelnomexCfgProcessor";

    @NonNull
    private final TrainerFeatures cfg;

    public MelnomexCfgProcessor(@NonNull ProcessorHost host, @NonNull TrainerFeatures cfg) {
        super(host);
        this.cfg = cfg;

        applyDefaultSettings();
    }

    public boolean isCalibrated() {
        return cfg.isReady();
    }

    /**
     * Calls isFeatureEnabled for ERG_MODE_POWER_SMOOTHING and POWER_FROM_STRAIN_GAUGE and discards
     * both results.
     */
    private void applyDefaultSettings() {
        cfg.isFeatureEnabled(ErgFeature.ERG_MODE_POWER_SMOOTHING);
        cfg.isFeatureEnabled(ErgFeature.POWER_FROM_STRAIN_GAUGE);
    }

    /**
     * Same isFeatureEnabled call as applyDefaultSettings, but for any feature and with its result
     * returned.
     */
    public boolean applySetting(@NonNull ErgFeature ergFeature) {
        return cfg.isFeatureEnabled(ergFeature);
    }

    public boolean setFactor(double factor) {
        return cfg.setDoubleValue(factor);
    }

    @Nullable
    public Double getCalibrationValue() {
        return cfg.getDoubleValue();
    }

    @Nullable
    public Boolean getSetting(@NonNull ErgFeature ergFeature) {
        return cfg.getFeatureValue(ergFeature);
    }

    public boolean setSettingEnabled(@NonNull ErgFeature setting, boolean enabled) {
        return cfg.setFeatureEnabled(setting, enabled);
    }

    @Override
    public DataResults create(@NonNull CruxDefn cruxDefn) {
        // Answers with a not-sourced result rather than null, unlike the other processors here.
        return DataResults.createNotSourced(cruxDefn);
    }

    @Override
    public void onConnectionStateChanged(@NonNull DeviceStatus.ConnectionState connectionState) {
        super.onConnectionStateChanged(connectionState);
        // Uses the state's own isConnected, so every state it counts as connected repeats the
        // default calls.
        if (connectionState.isConnected()) {
            applyDefaultSettings();
        }
    }

    @Override
    @NonNull
    protected String getName2() {
        return TAG;
    }
}
