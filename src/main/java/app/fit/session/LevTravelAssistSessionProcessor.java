/*
 * Turns LEV travel assist level readings into time-in-zone intervals for a listener. Readings come
 * in through handleDataType; valid ones go to a ZoneHelper with eight zones, and invalid ones
 * reset it. Each zone time the helper reports is mapped to that zone's travel assist data type and
 * forwarded. Before the first forward, checkInitialize announces once which of the eight levels
 * the sensor's manufacturer supports, marking unsupported levels with -1.
 */
package app.fit.session;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import app.averaging.ZoneSet;
import app.device.api.DeviceInformation;
import app.log.Log2;
import app.resources.ApiResources;
import app.sensor.processor.DeviceInfoProcessor;
import app.sensor.processor.LevProcessor;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorManager;

import com.ralrevio.crux.fit.CruxFitManufacturer;
import com.ralrevio.crux.track.CruxDataType;

/**
 * Std Sensor Session Helper for tracking Lev Travel Assist zone info.
 */
public class LevTravelAssistSessionProcessor extends ZoneListenerHolder {

    @NonNull
    private final static String TAG = "StdSessionProcessorLevTravelAssistLevel";

    @NonNull
    private final ZoneHelper levTravelAssistLevels;

    /**
     * One flag for the whole processor, not per sensor id: once any sensor sets it, the level
     * announcement is never sent again.
     */
    private boolean supportChecked = false;

    public LevTravelAssistSessionProcessor(@NonNull Listener listener) {
        super(listener);

        // Zone i is built from bounds i and i + 1, so zone 0 gets 0 and 1 and zone 7 gets 7 and 8.
        final ZoneSet.ZoneDef[] zones = new ZoneSet.ZoneDef[8];
        for (int i = 0; i < 8; i++) {
            final int index = i;
            final int indexPlus1 = index + 1;
            zones[index] = new ZoneSet.ZoneDef(index, indexPlus1);
        }

        this.levTravelAssistLevels = new ZoneHelper(zones) {
            @Override
            protected void onZoneTime(int sensorId, int zoneIndex, long timeStartMs, long timeMsDelta, long timeMsElapsed) {
                // Runs before forwarding so that, when it succeeds, the level announcement reaches
                // the listener ahead of the first zone interval.
                checkInitialize(sensorId, timeStartMs);
                // The data type is chosen by zone index, so each of the eight zones reports under
                // its own type.
                final CruxDataType dataType = CruxDataType.getLevTravelAssistLevelZone(zoneIndex);
                getListener().onZoneInterval(sensorId, dataType, timeStartMs, timeMsDelta, timeMsDelta, timeMsElapsed);
            }
        };
    }

    private void addLevTravelAssistLevelValue(int sensorId, long timeMs, boolean active, double levTravelAssistLevelValue) {
        Log2.verbose(TAG, "addLevTravelAssistLevelValue", sensorId, timeMs, " " + active + " " + levTravelAssistLevelValue);


        // An invalid reading resets the helper instead of being added, and its value is ignored.
        if (!active) {
            levTravelAssistLevels.reset();
            return;
        }

        levTravelAssistLevels.addValue(sensorId, timeMs, levTravelAssistLevelValue);
    }




    @SuppressLint("SwitchIntDef")
    private void checkInitialize(int sensorId, long timeMs) {
        // Each early return below leaves supportChecked false, so the check is retried on the next
        // zone time until the sensor, its device info and its manufacturer name are all available.
        if (supportChecked)
            return;

        final StdSensor sensor = StdSensorManager.getInstance().getActiveSensorById(sensorId, true);
        if (sensor == null)
            return;

        final DeviceInfoProcessor deviceInfoProcessor = sensor.getProcessor(DeviceInfoProcessor.class);
        if (deviceInfoProcessor == null)
            return;

        final String manufacturerName = deviceInfoProcessor.getDeviceInfo(DeviceInformation.InfoType.MANUFACTURER_NAME);
        if (manufacturerName == null)
            return;

        final int antPlusManufacturer = CruxFitManufacturer.fromKey(manufacturerName);
        // 255 means the level count is unknown; for manufacturers other than the two codes tested
        // next it stays 255 and is passed on as is.
        int numberLevels = 255;

        // Only for these two manufacturer codes is the level count read from the LevProcessor,
        // through getErrorCode; while it is still 255, or when no LevProcessor exists, the method
        // returns without marking support checked.
        if ((antPlusManufacturer == 63) || (antPlusManufacturer == 65535)) {
            // check number of levels
            LevProcessor levProcessor = sensor.getProcessor(LevProcessor.class);

            if(levProcessor != null){
                numberLevels = levProcessor.getErrorCode();
            }

            if(numberLevels == 255){
                //we don't know how many levels are supported by this lev, don't know if final level 8 is supported, don't report anything yet
                Log2.error(TAG, "checkInitialize don't know the numberTravelLevelsSupported yet for", antPlusManufacturer);
                return;
            }
        }

        // Set before the eight announcements, so every later call returns at once.
        supportChecked = true;
        Log2.verbose(TAG, "checkInitialize adding supported levels for antPlusManufacturer=", antPlusManufacturer, " which supports number levels", numberLevels);

        final ZoneListenerHolder.Listener listener = getListener();

        {
            // Each block asks ApiResources whether a level is supported for this manufacturer and
            // count, then reports that level's type with value 0 when supported or -1 when not;
            // levels 0 to 7 map to TIZ_TAL_1 to TIZ_TAL_8, so an unsupported level 7 sends
            // TIZ_TAL_8 with -1.
            final boolean isLevel0Supported = ApiResources.isSupported(antPlusManufacturer, 0 , numberLevels);
            double currentLevelPercentage = -1;
            if(isLevel0Supported){
                currentLevelPercentage = 0;
            }
            Log2.verboseValue(TAG, "initialize isLevel 0 Supported", isLevel0Supported);
            // Both durations are 0, so only the value carries the support result.
            listener.onZoneInterval(sensorId, CruxDataType.TIZ_TAL_1, timeMs, 0, 0,currentLevelPercentage);
        }

        {
            final boolean isLevel1Supported = ApiResources.isSupported(antPlusManufacturer, 1 , numberLevels);
            double currentLevelPercentage = -1;
            if(isLevel1Supported){
                currentLevelPercentage = 0;
            }
            Log2.verboseValue(TAG, "initialize isLevel 1 Supported", isLevel1Supported);
            listener.onZoneInterval(sensorId, CruxDataType.TIZ_TAL_2, timeMs, 0, 0,currentLevelPercentage);
        }

        {
            final boolean isLevel2Supported = ApiResources.isSupported(antPlusManufacturer, 2 , numberLevels);
            double currentLevelPercentage = -1;
            if(isLevel2Supported){
                currentLevelPercentage = 0;
            }
            Log2.verboseValue(TAG, "initialize isLevel 2 Supported", isLevel2Supported);
            listener.onZoneInterval(sensorId, CruxDataType.TIZ_TAL_3, timeMs, 0, 0,currentLevelPercentage);
        }

        {
            final boolean isLevel3Supported = ApiResources.isSupported(antPlusManufacturer, 3 , numberLevels);
            double currentLevelPercentage = -1;
            if(isLevel3Supported){
                currentLevelPercentage = 0;
            }
            Log2.verboseValue(TAG, "initialize isLevel 3 Supported", isLevel3Supported);
            listener.onZoneInterval(sensorId, CruxDataType.TIZ_TAL_4, timeMs, 0, 0,currentLevelPercentage);
        }

        {
            final boolean isLevel4Supported = ApiResources.isSupported(antPlusManufacturer, 4 , numberLevels);
            double currentLevelPercentage = -1;
            if(isLevel4Supported){
                currentLevelPercentage = 0;
            }
            Log2.verboseValue(TAG, "initialize isLevel 4 Supported", isLevel4Supported);
            listener.onZoneInterval(sensorId, CruxDataType.TIZ_TAL_5, timeMs, 0, 0,currentLevelPercentage);
        }

        {
            final boolean isLevel5Supported = ApiResources.isSupported(antPlusManufacturer, 5 , numberLevels);
            double currentLevelPercentage = -1;
            if(isLevel5Supported){
                currentLevelPercentage = 0;
            }
            Log2.verboseValue(TAG, "initialize isLevel 5 Supported", isLevel5Supported);
            listener.onZoneInterval(sensorId, CruxDataType.TIZ_TAL_6, timeMs, 0, 0,currentLevelPercentage);
        }

        {
            final boolean isLevel6Supported = ApiResources.isSupported(antPlusManufacturer, 6 , numberLevels);
            double currentLevelPercentage = -1;
            if(isLevel6Supported){
                currentLevelPercentage = 0;
            }
            Log2.verboseValue(TAG, "initialize isLevel 6 Supported", isLevel6Supported);
            listener.onZoneInterval(sensorId, CruxDataType.TIZ_TAL_7, timeMs, 0, 0,currentLevelPercentage);
        }

        {
            final boolean isLevel7Supported = ApiResources.isSupported(antPlusManufacturer, 7 , numberLevels);
            double currentLevelPercentage = -1;
            if(isLevel7Supported){
                currentLevelPercentage = 0;
            }
            Log2.verboseValue(TAG, "initialize isLevel 7 Supported", isLevel7Supported);
            listener.onZoneInterval(sensorId, CruxDataType.TIZ_TAL_8, timeMs, 0, 0,currentLevelPercentage);
        }
    }

    /**
     * Handle incoming LEV data.
     */
    public void handleDataType(int sensorId, @NonNull CruxDataType type, long timeMs, double value, boolean valueIsOK) {
        // Only LEV_TRAVEL_ASSIST_LEVEL is handled: valueIsOK decides between adding the value and
        // resetting the helper, and other types are ignored.
        switch (type) {
            case LEV_TRAVEL_ASSIST_LEVEL: {
                addLevTravelAssistLevelValue(sensorId, timeMs, valueIsOK, value);
                break;
            }
            default:
                break;
        }
    }

}
