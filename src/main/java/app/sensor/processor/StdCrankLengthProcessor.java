/*
 * Keeps a sensor's crank length and the stored configuration value in agreement. Each sync reads
 * whether the device supports setting crank length. On a supporting device it then pushes the
 * configured length to the device, copies the device's length into the configuration, or writes a
 * default; on a device without support it only keeps the stored value from being negative. Syncs
 * run at construction, when support is reported, on connecting, and when the crank length setting
 * changes. The FeatureListener also logs set responses and stores lengths read back from the
 * device.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.LogFormat;
import app.log.PrefixLogger;
import app.units.Distance;
import app.config2.RadarConstants;
import app.config2.SettingKey;
import app.config2.StdCfgManager;
import app.fit.session.DataResults;
import hardware.connector.DeviceStatus;
import app.device.api.FeatureControl;
import com.ralrevio.crux.track.CruxDefn;

public class StdCrankLengthProcessor extends BaseProcessor {

    @NonNull
    private static final String tag = "StdCrankLengthProcessor";

    @NonNull
    private static final PrefixLogger logger = new PrefixLogger(tag);

    @NonNull
    private final FeatureControl sensor;

    @NonNull
    private final FeatureControl.FeatureListener listener = new FeatureControl.FeatureListener() {

        // Called with the device's support flag; only a supporting device triggers a sync.
        @Override
        public void onEnabled(boolean supportsSetCrankLength) {
            logger.info("<< CrankLength onSetCrankLengthSupport", supportsSetCrankLength);
            if (supportsSetCrankLength) {
                syncCrankLength();
            }
        }

        @Override
        public void onValueSet(boolean success, @Nullable Distance crankLength) {
            if (success && crankLength != null) {
                logger.info("<< CrankLength onSetCrankLengthResponse", crankLength.millimeters());
            } else {
                logger.error("<< CrankLength onSetCrankLengthResponse FAILED");
            }
        }

        @Override
        public void onValueChanged(boolean success, @Nullable Distance crankLength) {
            // A successful read from the device overwrites the configured value for this sensor.
            if (success && crankLength != null) {
                logger.info("<< CrankLength onGetCrankLengthResponse", crankLength.millimeters());
                StdCfgManager.getInstance().setCrankLength(null, getSensorId(), crankLength);
            } else {
                logger.error("<< CrankLength onGetCrankLengthResponse FAILED");
            }
        }
    };

    public StdCrankLengthProcessor(@NonNull ProcessorHost host, @NonNull FeatureControl sensor) {
        super(host);
        this.sensor = sensor;

        // The listener is added before the first sync, so it is already in place when that sync
        // sends a set.
        sensor.addListener(listener);

        syncCrankLength();
    }

    private void syncCrankLength() {
        final int sensorId = getSensorId();
        final StdCfgManager cfg = StdCfgManager.getInstance();

        // A null support flag counts as unsupported, as does false.
        final Boolean setCrankLengthSupport = sensor.getValue();
        Distance desiredCrankLength = cfg.getCrankLength(null, sensorId);

        if (setCrankLengthSupport != null && setCrankLengthSupport) {

            // A configured length of 0 mm means unset, so it takes the branches that treat the
            // config as empty.
            if (desiredCrankLength.millimeters() == 0) {
                desiredCrankLength = null;
            }

            final Distance actualCrankLength = sensor.getCurrentValue();
            if ((actualCrankLength != null) && (desiredCrankLength != null)) {
                // Crank length set on both device and cfg
                final double actualMm = actualCrankLength.millimeters();
                final double desiredMm = desiredCrankLength.millimeters();
                final double deltaMm = Math.abs(desiredMm - actualMm);
                // Lengths within 0.1 mm count as equal. Actual 172.5 and desired 172.55 give a
                // delta of 0.05 and nothing is sent, while desired 175 gives a delta of 2.5 and
                // the desired length is sent.
                final boolean crankLengthClose = deltaMm < 0.1;
                if (crankLengthClose) {
                    logger.info("checkSendSetCrankLength crank length close enough actual=" + actualMm, "desired=" + desiredMm, "deltaMm=" + deltaMm);
                } else {
                    logger.info(">> CrankLength sendSetCrankLength in checkSendSetCrankLength actual=" + actualMm, "desired=" + desiredMm, "sending");
                    final boolean success = sensor.setValue(desiredCrankLength);
                    logger.info(success, "checkSendSetCrankLength sendSetCrankLength", desiredCrankLength, LogFormat.sending(success));
                }

            } else if ((actualCrankLength == null) && (desiredCrankLength != null)) {
                // Crank length cfg set but crank length not set on device - set on device
                final double desiredMm = desiredCrankLength.millimeters();
                logger.info(">> CrankLength sendSetCrankLength in checkSendSetCrankLength actual=notset", "desired=" + desiredMm, "sending");
                final boolean success = sensor.setValue(desiredCrankLength);
                logger.info(success, "checkSendSetCrankLength sendSetCrankLength", desiredCrankLength, LogFormat.sending(success));

            } else if (actualCrankLength != null) {
                // Crank length not in cfg, grab it off device
                final double actualMm = actualCrankLength.millimeters();
                logger.info("checkSendSetCrankLength sensor has crank length, update cfg", actualMm);
                cfg.setCrankLength(null, sensorId, actualCrankLength);
            } else {
                logger.info("checkSendSetCrankLength no crank length in cfg nor sensor, initializing desired crank length in cfg");
                cfg.setCrankLength(null, sensorId, RadarConstants.DEFAULT_WEIGHT);
            }

        } else {
            // Device does not support setting the crank length
            logger.info("checkSendSetCrankLength 'set crank length' is not supported");
            // Only a zero or negative stored value is rewritten, as Distance.ZERO; a positive one
            // is kept unchanged.
            if (desiredCrankLength.millimeters() <= 0) {
                cfg.setCrankLength(null, sensorId, Distance.ZERO);
            }
        }
    }

    @Override
    public void onSessionChanged(@NonNull SettingKey key) {
        // Other setting keys are ignored.
        switch (key) {
            case CRANK_LENGTH_M:
                logger.verbose("onSensorCfgChanged", key);
                syncCrankLength();
                break;
        }
    }

    @Override
    public void onConnectionStateChanged(@NonNull DeviceStatus.ConnectionState connectionState) {
        super.onConnectionStateChanged(connectionState);

        // Each transition into a connected state triggers a sync, so a length configured while
        // disconnected is pushed on reconnect.
        if (connectionState.isConnected()) {
            syncCrankLength();
        }
    }

    @NonNull
    @Override
    protected String getName2() {
        return tag;
    }

    @Nullable
    @Override
    public DataResults create(@NonNull CruxDefn cruxDefn) {
        // No data values are published.
        return null;
    }

}
