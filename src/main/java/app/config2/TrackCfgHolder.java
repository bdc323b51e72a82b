/*
 * Connects the app's stored settings to a CruxTrackCfg: the anonymous subclass in the trackCfg
 * field answers get and set requests keyed by an integer code and a sensor or profile id. The
 * answers come from StdCfgManager, StdDeviceIdManager, FileManager and StdSensorManager. Every
 * code belongs to one of three groups: numeric, string (28, 35, 36, 47, 51, 56) or pointer (37,
 * 44, 48, 49, 52, 57). Each callback serves its own group, logs an error for a code from another
 * group, and reports an assertion for it. When a profile or sensor setting changes, the app calls
 * invalidateSetting or invalidateObjectSetting, which asks trackCfg to clear the cached value for
 * the matching code. The only state is the single trackCfg instance that getTrackCfg hands out.
 */
package app.config2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.averaging.ZoneSet;
import app.log.Log2;
import app.sensor.model.DeviceType;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorManager;
import app.units.Distance;
import app.units.TimeInstant;

import com.ralrevio.crux.codecs.bolt.CruxBoltPmsCfg;
import com.ralrevio.crux.data_types.CruxElvaRexCfg;
import com.ralrevio.crux.sensor.CruxWahooProductTypeApp;
import com.ralrevio.crux.track.CruxTrackCfg;

import java.io.File;
import java.util.TimeZone;

public class TrackCfgHolder {

    /**
     * Log tag used by every warning and error in this class, including those logged from inside
     * the anonymous CruxTrackCfg.
     */
    @NonNull
    private static final String TAG = "StdTrackCfg";

    /**
     * Maps an id of 0 to null and keeps any other id boxed. For example, 0 gives null and 7 gives
     * 7. The getters pass the result to settings calls that take a nullable Integer.
     */
    @Nullable
    private static Integer zeroToNull(int id) {
        return id == 0 ? null : id;
    }

    /**
     * Returns the same instance on every call, because the field is final and is built once per
     * holder.
     */
    @NonNull
    public CruxTrackCfg getTrackCfg() {
        return trackCfg;
    }

    /**
     * Falls back to GENERIC_HEARTRATE if the sensor id is unknown.
     */
    @NonNull
    protected DeviceType getProductType(int id) {
        // Looks the id up in StdSensorManager on every call, with no caching here. An unknown id
        // logs a warning each time it is seen. The result is used only by code 12 (wheel
        // circumference), so an unknown sensor gets the heart-rate default type for that lookup.
        StdSensor sensor = StdSensorManager.getInstance().getSensorById(id);
        if (sensor == null) {
            DeviceType productType = DeviceType.GENERIC_HEARTRATE;
            Log2.w(TAG, "getProductType using a default GENERIC_HEARTRATE for sensorId=", id);
            return productType;
        } else {
            return sensor.getSensorType();
        }
    }

    /**
     * Clears the cached track cfg values that depend on the changed profile setting.
     */
    public void invalidateSetting(int profileId, @NonNull ProfileSettingKey settingKey) {
        switch (settingKey) {

            case HR_MAX:
                // Codes cleared here must be the same codes that onGetValueNum and onGetValuePtr
                // read for this setting. HR_MAX clears code 11, which is answered by
                // settings.getPowerFtp(). If one side is renumbered without the other, Crux keeps
                // serving the stale cached value.
                trackCfg.clearCachedValue(profileId, 11);
                break;
            case POWER_FTP:
                trackCfg.clearCachedValue(profileId, 0);
                break;
            case DOB:
                trackCfg.clearCachedValue(profileId, 19);
                break;
            case WEIGHT_HG:
                trackCfg.clearCachedValue(profileId, 1);
                break;
            case HEIGHT_CM:
                trackCfg.clearCachedValue(profileId, 20);
                break;
            case FIRST_DAY_OF_WEEK:
                trackCfg.clearCachedValue(profileId, 50);
                break;
            case METRIC_SPEED_DISTANCE:
                trackCfg.clearCachedValue(profileId, 39);
                break;
            case GENDER:
                trackCfg.clearCachedValue(profileId, 55);
                break;

            // The four heart-rate ceilings map to codes 14 to 17, which onGetValueNum reads as
            // zones[0] to zones[3] of getHrZones(). For example, HR_ZONE_3_CEIL clears code 16,
            // which reads zones[2].
            case HR_ZONE_1_CEIL:
                trackCfg.clearCachedValue(profileId, 14);
                break;
            case HR_ZONE_2_CEIL:
                trackCfg.clearCachedValue(profileId, 15);
                break;
            case HR_ZONE_3_CEIL:
                trackCfg.clearCachedValue(profileId, 16);
                break;
            case HR_ZONE_4_CEIL:
                trackCfg.clearCachedValue(profileId, 17);
                break;

            // Power ceilings 1 to 7 map to codes 2 to 8, which onGetValueNum reads as zones[0] to
            // zones[6] of getPwrZones(). The zone count maps to code 9.
            case PWR_ZONE_1_CEIL:
                trackCfg.clearCachedValue(profileId, 2);
                break;
            case PWR_ZONE_2_CEIL:
                trackCfg.clearCachedValue(profileId, 3);
                break;
            case PWR_ZONE_3_CEIL:
                trackCfg.clearCachedValue(profileId, 4);
                break;
            case PWR_ZONE_4_CEIL:
                trackCfg.clearCachedValue(profileId, 5);
                break;
            case PWR_ZONE_5_CEIL:
                trackCfg.clearCachedValue(profileId, 6);
                break;
            case PWR_ZONE_6_CEIL:
                trackCfg.clearCachedValue(profileId, 7);
                break;
            case PWR_ZONE_7_CEIL:
                trackCfg.clearCachedValue(profileId, 8);
                break;
            case PWR_ZONE_COUNT:
                trackCfg.clearCachedValue(profileId, 9);
                break;

            // The auto-lap and auto-pause codes (31, 32, 10, 29) are read with the nullable
            // localIndex, so profile id 0 reaches the settings as null.
            case AUTO_LAP_DIST:
                trackCfg.clearCachedValue(profileId, 31);
                break;
            case AUTO_LAP_TIME:
                trackCfg.clearCachedValue(profileId, 32);
                break;
            case AUTO_LAP_MODE:
                trackCfg.clearCachedValue(profileId, 10);
                break;
            case AUTO_PAUSE_SPEED:
                trackCfg.clearCachedValue(profileId, 29);
                break;
            case PMS_CFG:
                trackCfg.clearCachedValue(profileId, 44);
                break;
            // The order matters here. All app profile values are cleared first, then code 44 for
            // the given id. Code 44 is read through getPmsCfg with the profile id, so a profile
            // change must not leave the old PMS cfg cached.
            case PMS_SESSION_INDEX:
            case PROFILE_ID:
                trackCfg.clearAllAppProfileValues();
                trackCfg.clearCachedValue(profileId, 44);
                break;
            // Code 30 is computed from the device's default time zone, not read from
            // StdCfgManager, so clearing it only forces that offset to be computed again.
            case TIME_ZONE:
                trackCfg.clearCachedValue(profileId, 30);
                break;
            // Profile keys not listed above are ignored without a report, unlike unknown keys in
            // invalidateObjectSetting.
            default:
                break;
        }
    }

    /**
     * Clears the cached track cfg values that depend on the changed sensor setting.
     */
    public void invalidateObjectSetting(int sensorId, @NonNull SettingKey settingKey) {
        // The nine codes cleared here are exactly the seven that onSetValueNum writes (12, 13, 38,
        // 40, 41, 42, 54) plus 48 and 49, which onSetValuePtr writes. A new writable sensor code
        // needs a matching case here.
        switch (settingKey) {
            case WHEEL_CIRC_MM:
                trackCfg.clearCachedValue(sensorId, 12);
                break;
            case WHEEL_CIRC_AUTO_CAL:
                trackCfg.clearCachedValue(sensorId, 13);
                break;
            case CRANK_LENGTH_M:
                trackCfg.clearCachedValue(sensorId, 38);
                break;
            case ODOMETER_M:
                trackCfg.clearCachedValue(sensorId, 41);
                break;
            case CTF_OFFSET_HZ:
                trackCfg.clearCachedValue(sensorId, 40);
                break;
            case CHARGE_COUNT:
                trackCfg.clearCachedValue(sensorId, 42);
                break;
            case SENSOR_LOCATION:
                trackCfg.clearCachedValue(sensorId, 54);
                break;
            case FRONT_GEAR_CFG:
                trackCfg.clearCachedValue(sensorId, 48);
                break;
            case REAR_GEAR_CFG:
                trackCfg.clearCachedValue(sensorId, 49);
                break;
            // These keys are listed only so they skip the assertion in the default branch. No
            // track cfg code handled in this class reads them.
            case CLOUD_DEVICE_ID:
                // Do nothing
                break;
            case DISPLAY_NAME:
                // Do nothing
                break;
            case ENABLED_CLM_TYPES:
                // Do nothing
                break;
            case HAS_CLIMB:
                // Do nothing
                break;
            case HAS_DIRCON:
                // Do nothing
                break;
            // Any SettingKey not listed reaches this assertion, so each new key must be added
            // above, even if it does nothing.
            default:
                Log2.reportAssertion(settingKey);
        }
    }

    // The int switch values below are the Crux track cfg types
    @NonNull
    private final CruxTrackCfg trackCfg = new CruxTrackCfg() {

        // Only two string codes produce a value: 28 gives the app token and 35 gives the FIT
        // folder path. Codes 36, 47, 51 and 56 log a warning and return null without an assertion.
        // Numeric and pointer codes, and unknown codes, fall through to the assertion after the
        // switch.
        @Override
        protected @Nullable
        String onGetValueStr(int sensorId, int trackCfgCode) {
            switch (trackCfgCode) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 19:
                case 20:
                case 21:
                case 22:
                case 24:
                case 25:
                case 26:
                case 27:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 45:
                case 46:
                case 50:
                case 53:
                case 54:
                case 55:
                    Log2.e(TAG, "onGetValuePtr unexpected num cfgType", trackCfgCode);
                    break;

                case 28:
                    return StdDeviceIdManager.getInstance().getAppToken();
                case 35:
                    // Returns null when FileManager has no FIT folder, instead of calling getPath
                    // on null.
                    File fitDir = FileManager.getInstance().getFitDir();
                    return fitDir != null ? fitDir.getPath() : null;
                case 36:
                    Log2.w(TAG, "onGetValuePtr SUMMARY_FOLDER_PATH not supported (yet)");
                    return null;
                case 51:
                    Log2.w(TAG, "onGetValuePtr _247_FOLDER_PATH not supported (yet)");
                    return null;
                case 47:
                    Log2.w(TAG, "onGetValuePtr WORKOUT_NAME not supported (yet)");
                    return null;
                case 56:
                    Log2.w(TAG, "onGetValuePtr CONFIG_FOLDER_PATH not supported (yet)");
                    return null;

                case 37:
                case 44:
                case 48:
                case 49:
                case 52:
                case 57:
                    Log2.e(TAG, "onGetValuePtr unexpected ptr cfgType", trackCfgCode);
                    break;
                default:
            }

            // Reached by wrong-group codes after their error log, and directly by any code outside
            // the three groups. In both cases the result is null.
            Log2.reportAssertion(trackCfgCode);
            return null;
        }

        // Returns a native handle obtained from getCObj(), or 0 when the settings object is
        // missing. Code 44 uses the boxed profile id, so id 0 becomes null. Codes 48 and 49 pass
        // the raw sensorId.
        @Override
        protected long onGetValuePtr(int sensorId, int trackCfgCode) {
            StdCfgManager settings = StdCfgManager.getInstance();
            Integer profileId = zeroToNull(sensorId);
            switch (trackCfgCode) {
                case 44: {
                    CruxBoltPmsCfg pmsCfg = settings.getPmsCfg(null, profileId);
                    return pmsCfg != null ? pmsCfg.getCObj() : 0;
                }
                case 48: {
                    // Index 0 is read for code 48 and index 1 for code 49. onSetValuePtr stores
                    // under the same indices, and invalidateObjectSetting maps FRONT_GEAR_CFG to
                    // 48 and REAR_GEAR_CFG to 49.
                    CruxElvaRexCfg elvaRexCfg = settings.getElvaRexCfg(null, sensorId, 0);
                    return elvaRexCfg != null ? elvaRexCfg.getCObj() : 0;
                }
                case 49: {
                    CruxElvaRexCfg elvaRexCfg = settings.getElvaRexCfg(null, sensorId, 1);
                    return elvaRexCfg != null ? elvaRexCfg.getCObj() : 0;
                }

                // Unsupported pointer codes log a warning and return 0 without reaching the
                // assertion.
                case 52:
                    Log2.w(TAG, "onGetValuePtr _247_WEEK_SUMMARY not supported (yet)");
                    return 0;
                case 57:
                    Log2.w(TAG, "onGetValuePtr LOCATION not supported (yet)");
                    return 0;
                case 37:
                    Log2.w(TAG, "onGetValuePtr CALIB_RUN not supported (yet)");
                    return 0;

                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 19:
                case 20:
                case 21:
                case 22:
                case 24:
                case 25:
                case 26:
                case 27:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 45:
                case 46:
                case 50:
                case 53:
                case 54:
                case 55:
                    Log2.e(TAG, "onGetValuePtr unexpected num cfgType", trackCfgCode);
                    break;

                case 28:
                case 35:
                case 36:
                case 47:
                case 51:
                case 56:
                    Log2.e(TAG, "onGetValuePtr unexpected str cfgType", trackCfgCode);
                    break;
                default:
            }

            // Wrong-group and unknown codes end here with 0, the same value used for "no object".
            Log2.reportAssertion(trackCfgCode);
            return 0;
        }

        // Every answer is returned as a float: integers are widened and booleans are encoded as 1
        // or 0. Two forms of the id are prepared. profileId is the plain int from toLocalIndex and
        // goes to per-sensor getters. localIndex is null for id 0 and goes to profile getters such
        // as auto-lap and workout type.
        @Override
        public float onGetValueNum(int sensorId, int trackCfgCode) {
            StdCfgManager settings = StdCfgManager.getInstance();
            int profileId = toLocalIndex(sensorId);
            Integer localIndex = zeroToNull(sensorId);

            ZoneSet.ZoneDef[] zones;

            switch (trackCfgCode) {

                case 30:
                    // getOffset takes the current instant, so daylight saving is included. The
                    // result is converted from milliseconds to seconds; for example, a zone at
                    // UTC+2 gives 7200000 / 1000f = 7200.0.
                    return TimeZone.getDefault().getOffset(TimeInstant.currentMillis()) / 1000f;
                case 11:
                    return settings.getHrMax();
                case 1:
                    return (float) settings.getWeightKg();
                case 2:
                    // A missing zone returns 0xFFFF (65535) as its ceiling. For example, with four
                    // power zones, codes 2 to 5 return zones[0] to zones[3].getUpper(), and codes
                    // 6 to 8 return 65535.
                    zones = settings.getPwrZones();
                    return (float) ((zones.length > 0) ? zones[0].getUpper() : 0xFFFF);
                case 3:
                    zones = settings.getPwrZones();
                    return (float) ((zones.length > 1) ? zones[1].getUpper() : 0xFFFF);
                case 4:
                    zones = settings.getPwrZones();
                    return (float) ((zones.length > 2) ? zones[2].getUpper() : 0xFFFF);
                case 5:
                    zones = settings.getPwrZones();
                    return (float) ((zones.length > 3) ? zones[3].getUpper() : 0xFFFF);
                case 6:
                    zones = settings.getPwrZones();
                    return (float) ((zones.length > 4) ? zones[4].getUpper() : 0xFFFF);
                case 7:
                    zones = settings.getPwrZones();
                    return (float) ((zones.length > 5) ? zones[5].getUpper() : 0xFFFF);
                case 8:
                    zones = settings.getPwrZones();
                    return (float) ((zones.length > 6) ? zones[6].getUpper() : 0xFFFF);

                // Same rule for the four ceilings read from getHrZones(). With two levels, codes 16
                // and 17 return 65535.
                case 14:
                    zones = settings.getHrZones();
                    return (float) ((zones.length > 0) ? zones[0].getUpper() : 0xFFFF);
                case 15:
                    zones = settings.getHrZones();
                    return (float) ((zones.length > 1) ? zones[1].getUpper() : 0xFFFF);
                case 16:
                    zones = settings.getHrZones();
                    return (float) ((zones.length > 2) ? zones[2].getUpper() : 0xFFFF);
                case 17:
                    zones = settings.getHrZones();
                    return (float) ((zones.length > 3) ? zones[3].getUpper() : 0xFFFF);
                case 20:
                    // The height object is unwrapped with getValue(), in whatever unit that type
                    // stores.
                    return (float) settings.getHeight().getValue();
                case 29:
                    return settings.hasAutoPauseSpeed(null, localIndex) ? 1 : 0;
                case 31:
                    return (float) settings.getAutoLapDistance(null, localIndex).getValue();
                case 32:
                    return (float) settings.getAutoLapTime(null, localIndex).toSeconds();
                case 10:
                    return settings.getAutoLapMode(null, localIndex);
                case 9:
                    return settings.getPwrZoneCount();
                case 0:
                    return settings.getPowerFtp();
                case 54:
                    return settings.getSensorLocation(null, profileId);
                case 19:
                    return settings.getAge();
                case 39:
                    return settings.isMetricSpeedDistance() ? 1 : 0;
                case 12:
                    // Passes the raw sensorId to getProductType but the mapped profileId to the
                    // settings lookup. Both are the same value while toLocalIndex returns its
                    // input.
                    return (float) settings.getWheelCircumference(null, profileId, getProductType(sensorId));
                case 55:
                    return settings.getGender();
                case 13:
                    return settings.isWheelCircAutoCal(null, profileId) ? 1 : 0;
                // Unsupported numeric codes log a warning, not an assertion, and return fixed
                // values. Codes 45, 46, 43, 33 and 34 return 0, code 53 returns 255 and code 24
                // returns 25.
                case 45:
                    Log2.w(TAG, "onGetValueNum PMS_SESSION_INDEX not supported (yet)");
                    return 0;
                case 46:
                    Log2.w(TAG, "onGetValueNum HW_VERSION_CODE not supported (yet)");
                    return 0;
                case 50:
                    return settings.getFirstDayOfWeek();
                case 22:
                    return settings.getWorkoutType(null, localIndex);
                case 53:
                    Log2.w(TAG, "onGetValueNum BATTERY_LEVEL not supported (yet)");
                    return 255;
                case 25:
                    return settings.isIncludeZeroInAvgCadence(null) ? 1 : 0;
                case 26:
                    return settings.isIncludeZeroInAvgPower(null) ? 1 : 0;
                case 24:
                    Log2.w(TAG, "onGetValueNum POOL_LENGTH_M not supported (yet)");
                    return 25;
                case 41:
                    return settings.getOdometerM(null, profileId);
                case 42:
                    return settings.getChargeCount(null, profileId);
                case 40:
                    return (float) settings.getCtfOffsetHz(null, profileId);
                case 38:
                    return (float) settings.getCrankLength(null, profileId).getValue();
                case 43:
                    Log2.w(TAG, "onGetValueNum AUTO_SET_ENABLED not supported (yet)");
                    return 0;
                case 33:
                    Log2.w(TAG, "onGetValueNum SW_VERSION_CODE not supported (yet)");
                    return 0;
                case 34:
                    Log2.w(TAG, "onGetValueNum SERIAL_NUMBER not supported (yet)");
                    return 0;
                case 27:
                    return StdDeviceIdManager.getInstance().getAppId();
                case 21:
                    // Code 21 is derived from the same app id that code 27 returns, converted
                    // through CruxWahooProductTypeApp.
                    return CruxWahooProductTypeApp.getCruxWahooProductTypeDevice(StdDeviceIdManager.getInstance().getAppId());

                case 37:
                case 44:
                case 48:
                case 49:
                case 52:
                case 57:
                    Log2.e(TAG, "onGetValueNum unexpected ptr cfgType", trackCfgCode);
                    break;

                case 28:
                case 35:
                case 36:
                case 47:
                case 51:
                case 56:
                    Log2.e(TAG, "onGetValueNum unexpected str cfgType", trackCfgCode);
                    break;

                default:
            }

            Log2.reportAssertion(trackCfgCode);
            // Wrong-group and unknown codes end here with Float.MAX_VALUE after the assertion, so
            // they cannot be mistaken for a real 0.
            return Float.MAX_VALUE;
        }

        // Wraps the native handle in a CruxElvaRexCfg and stores it. The result is true only for
        // codes 48 and 49. Every other code returns false, either directly or after the assertion.
        @Override
        protected boolean onSetValuePtr(int id, int trackCfgCode, long strId) {
            switch (trackCfgCode) {
                case 48: {
                    // A new CruxElvaRexCfg is built around the passed handle on each call and
                    // stored under index 0. onGetValuePtr reads it back for code 48.
                    CruxElvaRexCfg elvaRexCfg = new CruxElvaRexCfg(strId);
                    StdCfgManager.getInstance().setElvaRexCfg(null, id, 0, elvaRexCfg);
                    return true;
                }
                case 49: {
                    CruxElvaRexCfg elvaRexCfg = new CruxElvaRexCfg(strId);
                    StdCfgManager.getInstance().setElvaRexCfg(null, id, 1, elvaRexCfg);
                    return true;
                }

                // Unsupported or read-only pointer codes return false immediately, without an
                // assertion. String and numeric codes break out and reach the assertion.
                case 37:
                    Log2.e(TAG, "onSetValuePtr CALIB_RUN not supported (yet)");
                    return false;
                case 52:
                case 57:
                case 44:
                    Log2.e(TAG, "onSetValuePtr CRUX should not setting this ptr cfg item", trackCfgCode);
                    return false;

                case 28:
                case 35:
                case 36:
                case 47:
                case 51:
                case 56:
                    Log2.e(TAG, "onSetValueStr CRUX should not setting this str cfg item", trackCfgCode);
                    break;

                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 19:
                case 20:
                case 21:
                case 22:
                case 24:
                case 25:
                case 26:
                case 27:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 45:
                case 46:
                case 50:
                case 53:
                case 54:
                case 55:
                    Log2.e(TAG, "onSetValueStr unexpected num cfgType", trackCfgCode);
                    break;

                default:
            }

            Log2.reportAssertion(trackCfgCode);
            return false;
        }

        // Nothing is ever stored here. Every path, including the string codes, logs and then
        // reaches reportAssertion.
        @Override
        protected void onSetValueStr(int id, int trackCfgCode, @NonNull String value) {
            switch (trackCfgCode) {
                case 28:
                case 35:
                case 36:
                case 47:
                case 51:
                case 56:
                    Log2.e(TAG, "onSetValueStr CRUX should not setting this str cfg item", trackCfgCode);
                    break;

                case 37:
                case 44:
                case 48:
                case 49:
                case 52:
                case 57:
                    Log2.e(TAG, "onSetValueStr unexpected ptr cfgType", trackCfgCode);
                    break;

                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 19:
                case 20:
                case 21:
                case 22:
                case 24:
                case 25:
                case 26:
                case 27:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 45:
                case 46:
                case 50:
                case 53:
                case 54:
                case 55:
                    Log2.e(TAG, "onSetValueStr unexpected num cfgType", trackCfgCode);
                    break;
                default:
            }

            Log2.reportAssertion(trackCfgCode);
        }

        // Only seven codes are written (12, 13, 38, 40, 41, 42, 54), all per-sensor values keyed
        // by toLocalIndex(sensorId). Each is converted from the float value to the type its setter
        // takes.
        @Override
        protected void onSetValueNum(int sensorId, int trackCfgCode, float value) {
            StdCfgManager settings = StdCfgManager.getInstance();
            int profileId = toLocalIndex(sensorId);

            switch (trackCfgCode) {
                case 12:
                    settings.setWheelCircumference(null, profileId, value, null);
                    return;
                case 13:
                    // Any positive value enables auto calibration. For example, 0.5 gives true,
                    // while 0 or a negative value gives false.
                    settings.setWheelCircAutoCal(null, profileId, value > 0);
                    return;
                case 38:
                    // The float is taken as meters; for example, 0.1725 is a crank length of 172.5
                    // mm.
                    settings.setCrankLength(null, profileId, Distance.fromMeters(value));
                    return;
                case 41:
                    // A cast to long truncates toward zero, so 1234.9 is stored as 1234. A NaN
                    // value becomes 0 under Java's narrowing rules.
                    settings.setOdometerM(null, profileId, (long) value);
                    return;
                case 42:
                    // A cast to int truncates the same way. Values beyond the int range clamp to
                    // Integer.MIN_VALUE or Integer.MAX_VALUE.
                    settings.setChargeCount(null, profileId, (int) value);
                    return;
                case 40:
                    settings.setCtfOffsetHz(null, profileId, (int) value);
                    return;
                case 54:
                    settings.setSensorLocation(null, profileId, (int) value);
                    return;

                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 14:
                case 15:
                case 16:
                case 17:
                case 19:
                case 20:
                case 21:
                case 22:
                case 24:
                case 25:
                case 26:
                case 27:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 39:
                case 43:
                case 45:
                case 46:
                case 50:
                case 53:
                case 55:
                    Log2.e(TAG, "onSetValueNum CRUX should not setting this num cfg item", trackCfgCode);
                    break;

                case 37:
                case 44:
                case 48:
                case 49:
                case 52:
                case 57:
                    Log2.e(TAG, "onSetValueNum unexpected ptr cfgType", trackCfgCode);
                    break;

                case 28:
                case 35:
                case 36:
                case 47:
                case 51:
                case 56:
                    Log2.e(TAG, "onSetValueNum unexpected str cfgType", trackCfgCode);
                    break;

                default:
            }

            // Reached by every code outside the seven writable ones, whether it is numeric,
            // pointer, string or unknown.
            Log2.reportAssertion(trackCfgCode);
        }

    };

    /**
     * Returns the id unchanged. onGetValueNum and onSetValueNum route per-sensor ids through it,
     * so changing the mapping here moves those lookups. It does not affect the zeroToNull path
     * used for profile settings.
     */
    private int toLocalIndex(int sensorId) {
        return sensorId;
    }

}
