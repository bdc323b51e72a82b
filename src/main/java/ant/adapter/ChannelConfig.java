/*
 * Immutable set of ANT channel parameters, built either from one of three fixed presets (scan,
 * slave, master) or from stored sensor connection settings. The presets take only a proximity
 * threshold from the caller, enable background scan and disable search timeout. fromSettings does
 * the reverse and derives frequency and period from the sensor type through two lookup tables. The
 * resulting object is what AntAdapter.openChannel consumes.
 */
package ant.adapter;

import androidx.annotation.NonNull;

import ant.devices.AntNetworkTypes;
import app.log.Log2;
import app.sensor.model.AntConnectionParams;

/** Provides ANT channel configuration properties. */
public class ChannelConfig {
    
    /**
     * Diagnostic text only. Device type and transmission type are not printed, so two configs that
     * differ in just those fields render the same.
     */
    @NonNull
    @Override
    public String toString() {
        return "AntChannelCfg [" +
                AntNetworkTypes.getNetworkName(network) +
                " devNum=" + deviceNumber +
                " f=" + rfFrequency +
                " per=" + channelPeriod +
                " prox=" + proximityThreshold +
                " bg=" + backgroundScanEnabled +
                " timeout=" + searchTimeoutEnabled +
                "]";
    }

    private final int network;

    private final int deviceNumber;

    private final int deviceType;

    private final int rfFrequency;

    private final int channelPeriod;

    private final int proximityThreshold;

    private final int transmissionType;

    private final boolean backgroundScanEnabled;

    private final boolean searchTimeoutEnabled;

    /**
     * All nine parameters are positional and seven are ints, so a swapped argument still compiles.
     * The order here differs from the field declarations, with transmission type before frequency.
     */
    private ChannelConfig(int network,
                          int deviceNumber,
                          int deviceType,
                          int transmissionType,
                          int rfFrequency,
                          int channelPeriod,
                          int proximityThreshold,
                          boolean backgroundScan,
                          boolean searchTimeout) {
        this.network = network;
        this.rfFrequency = rfFrequency;
        this.deviceNumber = deviceNumber;
        this.deviceType = deviceType;
        this.transmissionType = transmissionType;
        this.channelPeriod = channelPeriod;
        this.proximityThreshold = proximityThreshold;
        this.backgroundScanEnabled = backgroundScan;
        this.searchTimeoutEnabled = searchTimeout;
    }

    @NonNull
    public static ChannelConfig forScanChannel(int proximityThreshold) {
        // Scan channel: network 2, frequency 47, period 5416, background scan on, search
        // timeout off. Device number, device type and transmission type are 0.
        return new ChannelConfig(
                2,
                0,
                0,
                0,
                47,
                5416,
                proximityThreshold,
                true,
                false);
    }

    @NonNull
    public static ChannelConfig forSlaveChannel(int proximityThreshold) {
        // Slave and master differ only in network (0 vs 1) and period (8192 vs 8198).
        return new ChannelConfig(
                0,
                0,
                0,
                0,
                57,
                8192,
                proximityThreshold,
                true,
                false);
    }

    /**
     * Same shape as the slave preset; the proximity threshold is the only value the caller can
     * vary.
     */
    @NonNull
    public static ChannelConfig forMasterChannel(int proximityThreshold) {
        return new ChannelConfig(
                1,
                0,
                0,
                0,
                57,
                8198,
                proximityThreshold,
                true,
                false);
    }

    public int getNetwork() {
        return network;
    }

    public int getDeviceNumber() {
        return deviceNumber;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getRfFrequency() {
        return rfFrequency;
    }

    public int getChannelPeriod() {
        return channelPeriod;
    }

    public int getProximityThreshold() {
        return proximityThreshold;
    }

    public int getTransmissionType() {
        return transmissionType;
    }

    public boolean isBackgroundScan() {
        return backgroundScanEnabled;
    }

    public boolean isSearchTimeout() {
        return searchTimeoutEnabled;
    }

    /**
     * Unlike the presets, proximity threshold is 0, background scan is off and search timeout is
     * on, and device number, device type and transmission type come from the stored params. For
     * sensor type 4 the result gets period 16140 and frequency 57. For type 11 it gets period 5416
     * and frequency 47, the same pair as the scan preset.
     */
    @NonNull
    public static ChannelConfig fromSettings(@NonNull AntConnectionParams antConnectionParams) {
        int network = antConnectionParams.getNetwork();
        int deviceType = antConnectionParams.getAntDeviceType();
        int deviceNumber = antConnectionParams.getDeviceNumber2();
        int transmissionType = antConnectionParams.getTransmissionType();
        int sensorTypeInt = antConnectionParams.getAntSensorType();

        // Both lookups report an assertion for an unknown sensor type, so such a value is reported
        // twice, once per table, and falls back to period 8192 and frequency 57.
        int channelPeriod = channelPeriodFor(sensorTypeInt);
        int rfFrequency = rfFrequencyFor(sensorTypeInt);

        return new ChannelConfig(
                network,
                deviceNumber,
                deviceType,
                transmissionType,
                rfFrequency,
                channelPeriod,
                0,
                false,
                true);
    }

    /**
     * Only sensor types 11 and 12 map to 47; every other listed type and the fallback give 57.
     */
    private static int rfFrequencyFor(int sensorTypeInt) {
        switch (sensorTypeInt) {
            case 0:
                return 57;
            case 1:
                return 57;
            case 2:
                return 57;
            case 3:
                return 57;
            case 4:
                return 57;
            case 5:
                return 57;
            case 6:
                return 57;
            case 7:
                return 57;
            case 8:
                return 57;
            case 9:
                return 57;
            case 10:
                return 57;
            case 11:
                return 47;
            case 12:
                return 47;
            case 13:
                return 57;
            case 14:
                return 57;

            default:
                Log2.reportAssertion(sensorTypeInt);
                return 57;
        }
    }

    /**
     * Period per sensor type. Types 6, 7, 8 and 14 share 8192, which is also the fallback, and
     * type 9 gets 65535.
     */
    private static int channelPeriodFor(int sensorTypeInt) {
        switch (sensorTypeInt) {
            case 0:
                return 8102;
            case 1:
                return 8182;
            case 2:
                return 8118;
            case 3:
                return 8086;
            case 4:
                return 16140;
            case 5:
                return 8134;
            case 6:
                return 8192;
            case 7:
                return 8192;
            case 8:
                return 8192;
            case 9:
                return 65535;
            case 10:
                return 8198;
            case 11:
                return 5416;
            case 12:
                return 5461;
            case 13:
                return 4084;
            case 14:
                return 8192;

            default:
                Log2.reportAssertion(sensorTypeInt);
                return 8192;
        }
    }
}
