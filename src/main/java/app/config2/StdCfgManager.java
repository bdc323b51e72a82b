/*
 * Keeps user-level, app-level, per-profile and per-sensor settings in SharedPrefs stores: one
 * store for the local app (a null token) and one for each other app token. Reads go through
 * getProfileValue or getSensorCfg. These write a default the first time a key is missing, then
 * return a typed Object that the many small getters cast. Writes go through setValueInternal or
 * storeSensorValue, which also record an update time next to the value. A successful write through
 * setValueInternal or setSensorValue invalidates the cached track config and sends a local
 * broadcast, which CfgChangeReceiver subclasses receive as onCfgChanged or onSensorCfgChanged.
 * Profiles are integer IDs listed under PROFILE_IDS, with NO_PROFILE_ID holding the values that
 * are not per profile.
 */
package app.config2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.MainThread;

import app.averaging.ZoneSet;
import app.codec.ByteUtils;
import app.codec.ByteWriter;
import app.fit.session.StdSessionWorkout;
import app.log.CsvWriter;
import app.log.Log2;
import app.log.LogFormat;
import app.log.PrefixLogger;
import app.receiver.LocaleReceiver;
import app.receiver.SimpleReceiver;
import app.receiver.TimeChangeReceiver;
import app.sensor.model.DeviceType;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorManager;
import app.units.Distance;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.units.WeatherConditions;
import app.units.Weight;
import app.util.AppEnv;
import app.util.SharedPrefs;
import app.util2.LocaleUtils;
import app.resources.HeartRateZone;
import app.resources.PowerZone;

import broadcast.BroadcastSender;

import com.ralrevio.crux.codecs.bolt.CruxBoltPmsCfg;
import com.ralrevio.crux.codecs.bolt.CruxBoltRadarCfg;
import com.ralrevio.crux.codecs.bolt.CruxBoltSensorId;
import com.ralrevio.crux.codecs.clm.CruxClmTypeList;
import com.ralrevio.crux.data_types.CruxAppProfileType;
import com.ralrevio.crux.data_types.CruxAutoLapCfg;
import com.ralrevio.crux.data_types.CruxElvaRexCfg;
import com.ralrevio.crux.track.CruxCfgDefaults;
import com.ralrevio.crux.track.CruxTrackCfg;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.crux.track.CruxWorkoutTypeUtils;
import com.ralrevio.crux.utility.CruxDefnResources;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.share.ShareSite;
import com.ralrevio.support.share.TodaysPlanWorldTourClient;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class StdCfgManager extends StdManager implements WeatherConditions {

    @NonNull
    private static final String TAG = "StdCfgManager";

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger(TAG);

    @NonNull
    protected static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Profile ID under which user-level and app-level values are stored, and also the marker for
     * no selected profile. PROFILE_ID defaults to it, and getProfileIds with includeUninit false
     * strips it from the returned list.
     */
    public final static int NO_PROFILE_ID = 65_535;

    /**
     * Single shared instance, set by init or lazily by getInstance. Both run under the class lock,
     * so only one assignment wins.
     */
    @SuppressLint("StaticFieldLeak")
    @Nullable
    private static StdCfgManager INSTANCE;

    /**
     * Process-wide switch that is read only when an AUTO_PAUSE_SPEED default is first written.
     * Profiles that already hold a stored speed keep it when this changes.
     */
    private static boolean defaultAutoPauseEnabled = true;

    /**
     * Lazily filled cache used by storeFor, so each app token maps to one SharedPrefs object for
     * the life of this manager.
     */
    @NonNull
    private final Map<String, SharedPrefs> storesByAppToken = new HashMap<>();

    /**
     * Cached track config. notifyCfgChanged and notifySensorCfgChanged invalidate the affected
     * entry on each successful write that reaches them.
     */
    @NonNull
    private final TrackCfgHolder trackCfgProvider = new TrackCfgHolder();

    @Override
    @NonNull
    protected String getLogTag() {
        return "StdCfgManager";
    }

    /**
     * Hook that lets a subclass route a key read with a null token to another app's store; this
     * class keeps such reads in the default store. Only getProfileValue consults it, while
     * setValueInternal writes under whatever token it is given.
     */
    @Nullable
    protected String getDefaultAppToken(@NonNull ProfileSettingKey key) {
        return null;
    }

    /**
     * Callback base with empty default methods, so a subclass overrides only the outcome it needs.
     */
    public abstract static class BitmapCallback {
        public void onBitmapLoaded(@NonNull Bitmap bitmap) {}

        public void onBitmapFailed(@NonNull Bitmap bitmap) {}
    }

    /**
     * Creates the default store, named after TAG, which backs every call made with a null
     * appToken.
     */
    public StdCfgManager(@NonNull Context context) {
        super(context);
        defaultStore = new SharedPrefs(getAppContext(), TAG);
    }

    /**
     * Prefers a manager already registered with StdApp, so a subclass registered there becomes the
     * singleton; only when none exists is a plain StdCfgManager built here. Later calls do nothing
     * once INSTANCE is set.
     */
    public static synchronized void init(@NonNull Context context) {
        if (INSTANCE == null) {
            INSTANCE = StdApp.getManagerOrNull(StdCfgManager.class);
            if (INSTANCE == null) {
                INSTANCE = new StdCfgManager(context);
            }
        }
    }

    /**
     * Returns the singleton, falling back to StdApp's registry when init has not run. The class
     * lock keeps concurrent first calls from racing on INSTANCE.
     */
    @androidx.annotation.AnyThread
    @NonNull
    public static synchronized StdCfgManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = StdApp.getManager(StdCfgManager.class);
        }
        return INSTANCE;
    }

    /**
     * Affects only AUTO_PAUSE_SPEED defaults written after this call; see isAutoPauseEnabled.
     */
    public static synchronized void setDefaultAutoPauseEnabled(boolean enabled) {
        Log2.verboseArgs(TAG, "setDefaultAutoPauseEnabled", enabled);
        defaultAutoPauseEnabled = enabled;
    }

    /**
     * 65535 is the value setDefaultValue and getStoredValue use for a charge count that was never
     * set, so any other stored number, including 0, counts as present.
     */
    public boolean hasChargeCount(@Nullable String appToken, int sensorId) {
        return getChargeCount(appToken, sensorId) != 65535;
    }

    public synchronized int getChargeCount(@Nullable String appToken, int sensorId) {
        return (Integer) getSensorCfg(appToken, sensorId, SettingKey.CHARGE_COUNT);
    }

    public synchronized void setChargeCount(@Nullable String appToken, int sensorId, int chargeCount) {
        setSensorValue(appToken, sensorId, SettingKey.CHARGE_COUNT, chargeCount, null);
    }

    public synchronized int getCloudDeviceId(@Nullable String appToken, int sensorId) {
        return (Integer) getSensorCfg(appToken, sensorId, SettingKey.CLOUD_DEVICE_ID);
    }

    public synchronized void setCloudDeviceId(@Nullable String appToken, int sensorId, int cloudDeviceId) {
        setSensorValue(appToken, sensorId, SettingKey.CLOUD_DEVICE_ID, cloudDeviceId, null);
    }

    /**
     * Same lookup as getCloudDeviceId, but the store key comes from SettingKey.getSensorKey for a
     * sensor ID object rather than from an integer index, so the two forms keep separate values.
     */
    public synchronized int getCloudDeviceIdForSensor(@Nullable String appToken, @NonNull CruxBoltSensorId sensorId) {
        return (Integer) getSensorCfgForSensor(appToken, sensorId, SettingKey.CLOUD_DEVICE_ID);
    }

    /**
     * Goes through setSensorValueForSensor, which stores the value and its update time but sends
     * no sensor-change broadcast and leaves the track config cache alone.
     */
    public synchronized void setCloudDeviceIdForSensor(@Nullable String appToken, @NonNull CruxBoltSensorId sensorId, int cloudDeviceId) {
        setSensorValueForSensor(appToken, sensorId, SettingKey.CLOUD_DEVICE_ID, cloudDeviceId, null);
    }

    public synchronized boolean isAutoRivalDataBroadcast() {
        return (boolean) getUserValue(ProfileSettingKey.AUTO_RIVAL_DATA_BROADCAST);
    }

    /**
     * A non-null updateTime is stored as the key's update time in place of the current clock; null
     * means now.
     */
    public synchronized void setRivalDataBroadcast(boolean autoRivalDataBroadcast, long updateTime) {
        setUserValue(ProfileSettingKey.AUTO_RIVAL_DATA_BROADCAST, autoRivalDataBroadcast, updateTime);
    }

    /**
     * Stored as a float in meters. An unset sensor reads the default 0, giving a zero Distance.
     */
    @NonNull
    public synchronized Distance getCrankLength(@Nullable String appToken, int sensorId) {
        return Distance.ofMeters((float) getSensorCfg(appToken, sensorId, SettingKey.CRANK_LENGTH_M));
    }

    /**
     * 4294967295 is the unset marker written by setDefaultValue and also returned for a legacy
     * stored -1, so only a real reading makes this true.
     */
    public boolean hasOdometer(@Nullable String appToken, int sensorId) {
        return getOdometerM(appToken, sensorId) != 4294967295L;
    }

    public synchronized long getOdometerM(@Nullable String appToken, int sensorId) {
        return (long) getSensorCfg(appToken, sensorId, SettingKey.ODOMETER_M);
    }

    public synchronized void setOdometerM(@Nullable String appToken, int sensorId, long odometerM) {
        setSensorValue(appToken, sensorId, SettingKey.ODOMETER_M, odometerM, null);
    }

    public synchronized void setCrankLength(@Nullable String appToken, int sensorId, @NonNull Distance crankLength) {
        setSensorValue(appToken, sensorId, SettingKey.CRANK_LENGTH_M, (float) crankLength.getValue(), null);
    }

    /**
     * Defaults to true for a sensor with no stored setting.
     */
    public synchronized boolean isWheelCircAutoCal(@Nullable String appToken, int sensorId) {
        return (boolean) getSensorCfg(appToken, sensorId, SettingKey.WHEEL_CIRC_AUTO_CAL);
    }

    public synchronized void setWheelCircAutoCal(@Nullable String appToken, int sensorId, boolean autoCal) {
        setSensorValue(appToken, sensorId, SettingKey.WHEEL_CIRC_AUTO_CAL, autoCal, null);
    }

    /**
     * Stored in whole millimetres. The default written for a new sensor is 0, which reads as
     * absent.
     */
    public synchronized boolean hasWheelCircumference(@Nullable String appToken, int sensorId) {
        return (int) getSensorCfg(appToken, sensorId, SettingKey.WHEEL_CIRC_MM) > 0;
    }

    /**
     * True if either the stored per-user staging permission or the FileManager flag
     * cfg_AllowStagingServer is set. The flag is checked only when the stored value is false.
     */
    public boolean isStagingServerAllowed() {
        return (boolean) getUserValue(ProfileSettingKey.WAHOOCLOUD_STAGING_PERMITTED) || FileManager.isFlagEnabled("cfg_AllowStagingServer");
    }

    /**
     * Converts the stored millimetres to meters. A zero or negative stored value means none was
     * set, so a default is chosen from the sensor type, written back and returned.
     */
    public synchronized double getWheelCircumference(@Nullable String appToken, int sensorId, @NonNull DeviceType sensorType) {
        double ret = Distance.millimetersToMeters((int) getSensorCfg(appToken, sensorId, SettingKey.WHEEL_CIRC_MM));
        if (ret > 0) {
            return ret;
        }

        // GENERIC_LEV gets 0, one named sensor type gets 2.075 m and every other type 2.07 m.
        switch (sensorType) {
            case GENERIC_LEV:
                ret = 0.0;
                break;
            case WAHOO_MELNOMEX_SNAP:
                ret = 2.075;
                break;
            default:
                ret = 2.07;
                break;
        }

        // Persists the chosen default so the next read takes the early return. For GENERIC_LEV the
        // stored 0 keeps failing the ret > 0 test, so each read repeats this write and its
        // broadcast.
        setWheelCircumference(appToken, sensorId, ret, null);

        return ret;
    }

    /**
     * The value is treated as meters whatever the parameter name says: it goes through
     * metersToMillimeters and is truncated to whole millimetres by the int cast.
     */
    public synchronized void setWheelCircumference(@Nullable String appToken, int sensorId, double circumferenceMm, @Nullable String intentTag) {
        final int mm = (int) Distance.metersToMillimeters(circumferenceMm);
        setSensorValue(appToken, sensorId, SettingKey.WHEEL_CIRC_MM, mm, intentTag);
    }

    /**
     * Unset sensors read an empty string, not null.
     */
    @NonNull
    public synchronized String getDisplayName(@Nullable String appToken, int sensorId) {
        return (String) getSensorCfg(appToken, sensorId, SettingKey.DISPLAY_NAME);
    }

    public synchronized void setDisplayName(@Nullable String appToken, int sensorId, @NonNull String name) {
        setSensorValue(appToken, sensorId, SettingKey.DISPLAY_NAME, name, null);
    }

    /**
     * Returns the stored integer list, or a new empty list when the store has none. The app-level
     * ProfileSettingKey.ENABLED_CLM_TYPES is a separate, byte-encoded value read by
     * getEnabledClmTypesForApp.
     */
    @NonNull
    public synchronized List<Integer> getSensorEnabledClmTypes(@Nullable String appToken, int sensorId) {
        return (List<Integer>) getSensorCfg(appToken, sensorId, SettingKey.ENABLED_CLM_TYPES);
    }

    public synchronized void setSensorEnabledClmTypes(@Nullable String appToken, int sensorId, @NonNull List<Integer> clmTypes) {
        setSensorValue(appToken, sensorId, SettingKey.ENABLED_CLM_TYPES, clmTypes, null);
    }

    /**
     * An unset sensor reads 255, the value setDefaultValue writes.
     */
    public synchronized int getSensorLocation(@Nullable String appToken, int sensorId) {
        return (int) getSensorCfg(appToken, sensorId, SettingKey.SENSOR_LOCATION);
    }

    public synchronized void setSensorLocation(@Nullable String appToken, int sensorId, int sensorLocation) {
        setSensorValue(appToken, sensorId, SettingKey.SENSOR_LOCATION, sensorLocation, null);
    }

    public synchronized boolean hasClimb(@Nullable String appToken, int sensorId) {
        return (boolean) getSensorCfg(appToken, sensorId, SettingKey.HAS_CLIMB);
    }

    /**
     * Only sensor types for which isMelnomex(false) is true get the flag; others are logged and
     * ignored. This method only ever sets the flag to true.
     */
    public synchronized void setSensorHasClimb(@Nullable String appToken, int sensorId, @NonNull DeviceType sensorType) {
        if (!sensorType.isMelnomex(false)) {
            Log2.warnUnexpected(TAG, "setSensorHasClimb for non-Melnomex", appToken, sensorId, sensorType);
            return;
        }
        setSensorValue(appToken, sensorId, SettingKey.HAS_CLIMB, Boolean.TRUE, null);
    }

    public synchronized boolean hasDircon(@Nullable String appToken, int sensorId) {
        return (boolean) getSensorCfg(appToken, sensorId, SettingKey.HAS_DIRCON);
    }

    /**
     * Same gate as setSensorHasClimb, storing HAS_DIRCON instead.
     */
    public synchronized void setSensorHasDircon(@Nullable String appToken, int sensorId, @NonNull DeviceType sensorType) {
        if (!sensorType.isMelnomex(false)) {
            Log2.warnUnexpected(TAG, "setSensorHasClimb for non-Melnomex", appToken, sensorId, sensorType);
            return;
        }
        setSensorValue(appToken, sensorId, SettingKey.HAS_DIRCON, Boolean.TRUE, null);
    }

    /**
     * A null profileId means the current profile of that app token, resolved inside
     * getProfileValue. The stored int is in meters.
     */
    @NonNull
    public synchronized Distance getAutoLapDistance(@Nullable String appToken, @Nullable Integer profileId) {
        return Distance.ofMeters(((int) getProfileValue(appToken, profileId, ProfileSettingKey.AUTO_LAP_DIST)));
    }

    /**
     * Truncates the distance to whole meters before storing.
     */
    public synchronized void setAutoLapDist(@Nullable String appToken, int profileId, @NonNull Distance autoLapDist) {
        setValueInternal(appToken, profileId, ProfileSettingKey.AUTO_LAP_DIST, (int) autoLapDist.getValue(), null, null);
    }

    @NonNull
    public synchronized TimePeriod getAutoLapTime(@Nullable String appToken, @Nullable Integer profileId) {
        return TimePeriod.ofSeconds(((int) getProfileValue(appToken, profileId, ProfileSettingKey.AUTO_LAP_TIME)));
    }

    /**
     * Stores whole seconds; fractions of a second are dropped by the int cast.
     */
    public synchronized void setAutoLapTime(@Nullable String appToken, int profileId, @NonNull TimePeriod autoLapTime) {
        setValueInternal(appToken, profileId, ProfileSettingKey.AUTO_LAP_TIME, (int) autoLapTime.toSeconds(), null, null);
    }

    /**
     * In getAutoLapCfg, mode 1 selects distance laps and mode 2 time laps; any other value means
     * off.
     */
    public synchronized int getAutoLapMode(@Nullable String appToken, @Nullable Integer profileId) {
        return (int) getProfileValue(appToken, profileId, ProfileSettingKey.AUTO_LAP_MODE);
    }

    public synchronized void setAutoLapMode(@Nullable String appToken, int profileId, int autoLapMode) {
        setValueInternal(appToken, profileId, ProfileSettingKey.AUTO_LAP_MODE, autoLapMode, null, null);
    }

    /**
     * Builds the lap rule from the mode plus the matching distance or time. Example: mode 2 with
     * the 600 s default gives createDuration(600).
     */
    @NonNull
    private CruxAutoLapCfg getAutoLapCfg(@Nullable String appToken, @Nullable Integer profileId) {
        switch (getAutoLapMode(appToken, profileId)) {
            case 1:
                return CruxAutoLapCfg.createDistance((int) getAutoLapDistance(appToken, profileId).getValue());
            case 2:
                return CruxAutoLapCfg.createDuration((int) getAutoLapTime(appToken, profileId).toSeconds());
            default:
                return CruxAutoLapCfg.OFF;
        }
    }

    /**
     * A speed of 0 means auto-pause is off; see hasAutoPauseSpeed.
     */
    public synchronized float getAutoPauseSpeed(@Nullable String appToken, @Nullable Integer profileId) {
        return (float) getProfileValue(appToken, profileId, ProfileSettingKey.AUTO_PAUSE_SPEED);
    }

    /**
     * Bike workouts get LOW_SPEED_CEIL and every other workout type HIGH_SPEED_CEIL. Used when
     * auto-pause is turned on and when the first default is written.
     */
    private synchronized float getAutoPauseSpeedDefault(@Nullable String appToken, int profileId) {
        if (CruxWorkoutType.isBike(getWorkoutType(appToken, profileId))) {
            return RadarConstants.LOW_SPEED_CEIL;
        } else {
            return RadarConstants.HIGH_SPEED_CEIL;
        }
    }

    public synchronized void setAutoPauseSpeed(@Nullable String appToken, int profileId, float autoPauseSpeed) {
        setValueInternal(appToken, profileId, ProfileSettingKey.AUTO_PAUSE_SPEED, autoPauseSpeed, null, null);
    }

    public synchronized boolean hasAutoPauseSpeed(@Nullable String appToken, @Nullable Integer profileId) {
        return getAutoPauseSpeed(appToken, profileId) > 0.0f;
    }

    /**
     * Decides only whether a profile's first default speed is non-zero: it is for bike workouts
     * while the static switch is on.
     */
    private synchronized boolean isAutoPauseEnabled(@Nullable String appToken, int profileId) {
        return CruxWorkoutType.isBike(getWorkoutType(appToken, profileId)) && defaultAutoPauseEnabled;
    }

    /**
     * Stores the workout type's default speed to enable, or 0 to disable. No separate on/off key
     * exists, so the speed alone carries the state. The method is not synchronized, but both calls
     * it makes are.
     */
    public void setAutoPauseEnabled(@Nullable String appToken, int profileId, boolean autoPauseEnabled) {
        if (autoPauseEnabled) {
            setAutoPauseSpeed(appToken, profileId, getAutoPauseSpeedDefault(appToken, profileId));
        } else {
            setAutoPauseSpeed(appToken, profileId, 0.0f);
        }
    }

    /**
     * A negative stored offset is rewritten to 0 and reported as 0, so callers only see values of
     * 0 or more.
     */
    public synchronized double getCtfOffsetHz(@Nullable String appToken, int sensorId) {
        final int offset = (int) getSensorCfg(appToken, sensorId, SettingKey.CTF_OFFSET_HZ);
        if (offset < 0) {
            setCtfOffsetHz(appToken, sensorId, 0);
            return 0.0;
        }
        return offset;
    }

    public synchronized void setCtfOffsetHz(@Nullable String appToken, int sensorId, int ctfOffsetHz) {
        setSensorValue(appToken, sensorId, SettingKey.CTF_OFFSET_HZ, ctfOffsetHz, null);
    }

    /**
     * Gear 0 reads the front config and gear 1 the rear; any other gear yields null.
     */
    @Nullable
    public synchronized CruxElvaRexCfg getElvaRexCfg(@Nullable String appToken, int sensorId, int gear) {
        CruxElvaRexCfg ret = null;
        switch (gear) {
            case 0:
                ret = (CruxElvaRexCfg) getSensorCfg(appToken, sensorId, SettingKey.FRONT_GEAR_CFG);
                break;
            case 1:
                ret = (CruxElvaRexCfg) getSensorCfg(appToken, sensorId, SettingKey.REAR_GEAR_CFG);
                break;
        }
        // A config with no cogs is reported as null, so callers handle it the same as an unknown
        // gear.
        if (ret == null || ret.getCogCount() == 0) {
            ret = null;
        }
        return ret;
    }

    /**
     * Gear values other than 0 and 1 are ignored without a log.
     */
    public synchronized void setElvaRexCfg(@Nullable String appToken, int sensorId, int gear, @NonNull CruxElvaRexCfg cruxElvaRexCfg) {
        switch (gear) {
            case 0:
                setSensorValue(appToken, sensorId, SettingKey.FRONT_GEAR_CFG, cruxElvaRexCfg, null);
                break;
            case 1:
                setSensorValue(appToken, sensorId, SettingKey.REAR_GEAR_CFG, cruxElvaRexCfg, null);
                break;
        }
    }

    /**
     * @return a snapshot of the workout calculation Cfg
     */
    @NonNull
    public synchronized StdSessionWorkout.WorkoutConfig createSnapshot() {
        // Reads each value once under this object's lock and captures it in a local, so the
        // returned object keeps those numbers even if settings change later. Auto-lap uses the
        // default app's current profile. The two include-zero flags are the default app's
        // app-level values.
        final int ftp = getPowerFtp();
        final boolean includeZeroInAvgCadence = isIncludeZeroInAvgCadence(null);
        final boolean includeZeroInAvgPower = isIncludeZeroInAvgPower(null);
        final CruxAutoLapCfg autoLapCfg = getAutoLapCfg(null, null);
        final ZoneSet.ZoneDef[] lapZones = getHrZones();
        final ZoneSet.ZoneDef[] sensorZones = getSamples();
        final ZoneSet.ZoneDef[] powerZones = getPwrZones();
        final int maxHeartRate = getHrMax();
        final int restingHeartRate = getHrAtRest();
        final int riderWeight = getAge();
        final Distance height = getHeight();
        final Weight weight = getWeight();
        final int lifestyle = getLifestyle();
        final int gender = getGender();

        // Each getter returns a captured local; only getContext reads live state.
        return new StdSessionWorkout.WorkoutConfig() {
            @Override
            public double getRiderWeight() {
                return riderWeight;
            }

            @NonNull
            @Override
            public ZoneSet.ZoneDef[] getSensorZones() {
                return sensorZones;
            }

            @NonNull
            @Override
            public Context getContext() {
                return getAppContext();
            }

            @NonNull
            @Override
            public CruxAutoLapCfg getAutoLapCfg() {
                return autoLapCfg;
            }

            @Override
            public int getFtp() {
                return ftp;
            }

            @NonNull
            @Override
            public Distance getHeight() {
                return height;
            }

            @Override
            public int getMaxHeartRate() {
                return maxHeartRate;
            }

            @Override
            public int getRestingHeartRate() {
                return restingHeartRate;
            }

            @NonNull
            @Override
            public ZoneSet.ZoneDef[] getLapZones() {
                return lapZones;
            }

            @Override
            public int getLifestyle() {
                return lifestyle;
            }

            @NonNull
            @Override
            public ZoneSet.ZoneDef[] getPowerZones() {
                return powerZones;
            }

            @NonNull
            @Override
            public Weight getWeight() {
                return weight;
            }

            @Override
            public boolean includeZeroCadence() {
                return includeZeroInAvgCadence;
            }

            @Override
            public boolean includeZeroPower() {
                return includeZeroInAvgPower;
            }

            @Override
            public int getGender() {
                return gender;
            }
        };
    }

    /**
     * Stored as an int. isMale treats every value other than 1 as male. The first default comes
     * from a legacy boolean; see initDefaultValue.
     */
    @Override
    public int getGender() {
        return (int) getUserValue(ProfileSettingKey.GENDER);
    }

    @Override
    public synchronized boolean isMetricTemperature() {
        return (boolean) getUserValue(ProfileSettingKey.METRIC_TEMPERATURE);
    }

    /**
     * Weight is stored in hectograms, so the default 750 reads as 75.0 kg.
     */
    @Override
    public synchronized double getWeightKg() {
        return Weight.hectogramsToKilograms((int) getUserValue(ProfileSettingKey.WEIGHT_HG));
    }

    @Override
    public synchronized boolean isMetricSpeedDistance() {
        return (boolean) getUserValue(ProfileSettingKey.METRIC_SPEED_DISTANCE);
    }

    @Override
    @NonNull
    public synchronized Weight getWeight() {
        return Weight.fromHectograms((int) getUserValue(ProfileSettingKey.WEIGHT_HG));
    }

    /**
     * Defaults to 220 minus age on first read. resetHrMaxFromAge and resetUserHrZones with fromAge
     * true rewrite it.
     */
    @Override
    public synchronized int getHrMax() {
        return (int) getUserValue(ProfileSettingKey.HR_MAX);
    }

    /**
     * Derived from the stored date of birth rather than stored itself. The HR max default and
     * resetHrMaxFromAge both use it.
     */
    @Override
    public synchronized int getAge() {
        return getDob().ageInYears();
    }

    @Override
    public synchronized int getHrAtRest() {
        return (int) getUserValue(ProfileSettingKey.HR_RESTING);
    }

    @Override
    public synchronized int getPowerFtp() {
        return (int) getUserValue(ProfileSettingKey.POWER_FTP);
    }

    @Override
    public synchronized int getHrBurstRate() {
        return (int) getUserValue(ProfileSettingKey.HR_BURST_RATE);
    }

    @Override
    @NonNull
    public synchronized Distance getHeight() {
        return Distance.fromCentimeter(getHeightCm());
    }

    @Override
    public synchronized int getHrBurnRate() {
        return (int) getUserValue(ProfileSettingKey.HR_BURN_RATE);
    }

    @Override
    public synchronized int getLifestyle() {
        return (int) getUserValue(ProfileSettingKey.LIFESTYLE);
    }

    @Override
    @NonNull
    public synchronized TimeInstant getDob() {
        return (TimeInstant) getUserValue(ProfileSettingKey.DOB);
    }

    public synchronized int getPwrZoneCount() {
        return (int) getUserValue(ProfileSettingKey.PWR_ZONE_COUNT);
    }

    /**
     * Rejects any count other than 6, 7 or 8, the range getPwrZones and resetUserPowerZonesFromFtp
     * work with.
     */
    public synchronized void setPwrZoneCount(int pwrZoneCount) {
        if (!isValidZoneCount(pwrZoneCount)) {
            Log2.reportAssertion("Invalid zoneCount " + pwrZoneCount);
            return;
        }

        setUserValue(ProfileSettingKey.PWR_ZONE_COUNT, pwrZoneCount, null);
    }

    public static boolean isValidZoneCount(int pwrZoneCount) {
        return pwrZoneCount == 6 || pwrZoneCount == 7 || pwrZoneCount == 8;
    }

    /**
     * The int cast drops any fraction of a hectogram.
     */
    public synchronized void setWeight(@NonNull Weight weight) {
        setUserValue(ProfileSettingKey.WEIGHT_HG, (int) weight.toHectograms(), null);
    }

    /**
     * Wraps the same ranges getPwrZones builds into display objects.
     */
    @NonNull
    public synchronized PowerZone[] getPwrZonesForDisplay() {
        return PowerZone.createZones(getPwrZones());
    }

    @NonNull
    public synchronized HeartRateZone[] getHrZonesForDisplay() {
        return HeartRateZone.createZones(getHrZones());
    }

    /**
     * Builds five ranges from four stored ceilings, each starting at the previous ceiling, with
     * the last open-ended. Example: ceilings 127, 146, 166 and 185 give 0–127, 127–146, 146–166,
     * 166–185, and 185 up to Integer.MAX_VALUE.
     */
    @Override
    @NonNull
    public synchronized ZoneSet.ZoneDef[] getHrZones() {
        int HR_ZONE1 = (int) getUserValue(ProfileSettingKey.HR_ZONE_1_CEIL);
        int HR_ZONE2 = (int) getUserValue(ProfileSettingKey.HR_ZONE_2_CEIL);
        int HR_ZONE3 = (int) getUserValue(ProfileSettingKey.HR_ZONE_3_CEIL);
        int HR_ZONE4 = (int) getUserValue(ProfileSettingKey.HR_ZONE_4_CEIL);

        return new ZoneSet.ZoneDef[] {new ZoneSet.ZoneDef(0.0, HR_ZONE1), new ZoneSet.ZoneDef(HR_ZONE1, HR_ZONE2),
                new ZoneSet.ZoneDef(HR_ZONE2, HR_ZONE3), new ZoneSet.ZoneDef(HR_ZONE3, HR_ZONE4), new ZoneSet.ZoneDef(HR_ZONE4, Integer.MAX_VALUE)};
    }

    /**
     * Same five-range layout as getHrZones, built from four float speed ceilings, with the last
     * range ending at Float.MAX_VALUE.
     */
    @NonNull
    public synchronized ZoneSet.ZoneDef[] getSpdZones() {
        float SPD_ZONE1 = (float) getUserValue(ProfileSettingKey.SPD_ZONE_1_CEIL);
        float SPD_ZONE2 = (float) getUserValue(ProfileSettingKey.SPD_ZONE_2_CEIL);
        float SPD_ZONE3 = (float) getUserValue(ProfileSettingKey.SPD_ZONE_3_CEIL);
        float SPD_ZONE4 = (float) getUserValue(ProfileSettingKey.SPD_ZONE_4_CEIL);

        return new ZoneSet.ZoneDef[] {new ZoneSet.ZoneDef(0.0, SPD_ZONE1), new ZoneSet.ZoneDef(SPD_ZONE1, SPD_ZONE2),
                new ZoneSet.ZoneDef(SPD_ZONE2, SPD_ZONE3), new ZoneSet.ZoneDef(SPD_ZONE3, SPD_ZONE4),
                new ZoneSet.ZoneDef(SPD_ZONE4, Float.MAX_VALUE)};
    }

    /**
     * Returns one range per configured zone, built from the first count minus one of the seven
     * stored ceilings.
     */
    @NonNull
    public synchronized ZoneSet.ZoneDef[] getPwrZones() {
        int pwrZoneCount = getPwrZoneCount();
        // An out-of-range count is reported here; setPwrZoneCount keeps new values within 6 to 8.
        if ((pwrZoneCount < 6) || (pwrZoneCount > 8)) {
            Log2.reportAssertion("Invalid zoneCount " + pwrZoneCount);
        }

        int PWR_ZONE1 = (int) getUserValue(ProfileSettingKey.PWR_ZONE_1_CEIL);
        int PWR_ZONE2 = (int) getUserValue(ProfileSettingKey.PWR_ZONE_2_CEIL);
        int PWR_ZONE3 = (int) getUserValue(ProfileSettingKey.PWR_ZONE_3_CEIL);
        int PWR_ZONE4 = (int) getUserValue(ProfileSettingKey.PWR_ZONE_4_CEIL);
        int PWR_ZONE5 = (int) getUserValue(ProfileSettingKey.PWR_ZONE_5_CEIL);
        int PWR_ZONE6 = (int) getUserValue(ProfileSettingKey.PWR_ZONE_6_CEIL);
        int PWR_ZONE7 = (int) getUserValue(ProfileSettingKey.PWR_ZONE_7_CEIL);

        // Holds all seven ceilings in order, so zones[k] is ceiling k+1.
        int[] zones = new int[] {PWR_ZONE1, PWR_ZONE2, PWR_ZONE3, PWR_ZONE4, PWR_ZONE5, PWR_ZONE6, PWR_ZONE7};

        final ZoneSet.ZoneDef[] ret = new ZoneSet.ZoneDef[pwrZoneCount];

        ret[0] = new ZoneSet.ZoneDef(0, zones[0]);

        // The top zone starts at the ceiling at index count-2 and is open-ended. Example: with 6
        // zones, ceilings z1..z5 give 0–z1, z1–z2, z2–z3, z3–z4, z4–z5 and z5 upward, and z6 and
        // z7 are not read.
        ret[pwrZoneCount - 1] = new ZoneSet.ZoneDef(zones[pwrZoneCount - 2], Integer.MAX_VALUE);

        // Fills the middle zones between consecutive ceilings.
        for (int i = 1; i < pwrZoneCount - 1; i++) {
            ret[i] = new ZoneSet.ZoneDef(zones[i - 1], zones[i]);
        }

        return ret;
    }

    /**
     * Builds two bands around the burn and burst rates, widened by XTRA. Example: burn 154 and
     * burst 184 give 144–159, and 179 up to Integer.MAX_VALUE.
     */
    @Override
    @NonNull
    public synchronized ZoneSet.ZoneDef[] getSamples() {
        int BB_ZONE1 = getHrBurnRate();
        int BB_ZONE2 = getHrBurstRate();

        int XTRA = 5;

        return new ZoneSet.ZoneDef[] {
                new ZoneSet.ZoneDef(BB_ZONE1 - 2 * XTRA, BB_ZONE1 + XTRA), new ZoneSet.ZoneDef(BB_ZONE2 - XTRA, Integer.MAX_VALUE)
        };
    }

    public synchronized void setGpsOverride(@Nullable String appToken, int profileId, int gpsOverride) {
        setValueInternal(appToken, profileId, ProfileSettingKey.GPS_OVERRIDE, gpsOverride, null, null);
    }

    /**
     * Override 0 follows the workout type and turns GPS on for outdoor types. 1 forces GPS on and
     * 2 forces it off.
     */
    public synchronized boolean isGpsEnabled(@Nullable String appToken, @Nullable Integer profileId) {
        int gpsOverride = (int) getProfileValue(appToken, profileId, ProfileSettingKey.GPS_OVERRIDE);
        switch (gpsOverride) {
            case 0:
                return CruxWorkoutType.isOutdoor(getWorkoutType(appToken, profileId));
            case 1:
                return true;
            case 2:
                return false;
            // An unknown override code is reported, then treated like 0.
            default:
                Log2.reportAssertion(gpsOverride);
                return CruxWorkoutType.isOutdoor(getWorkoutType(appToken, profileId));
        }
    }

    public synchronized void setPowerFtp(int ftp) {
        setUserValue(ProfileSettingKey.POWER_FTP, ftp, null);
    }

    public synchronized void setWorkoutStartCountdown(@Nullable String appToken, int profileId, int seconds) {
        setValueInternal(appToken, profileId, ProfileSettingKey.WORKOUT_START_COUNTDOWN_SEC, seconds, null, null);
    }

    public synchronized void setGender(int gender) {
        setUserValue(ProfileSettingKey.GENDER, gender, null);
    }

    public synchronized void setHeight(@NonNull Distance height) {
        setUserValue(ProfileSettingKey.HEIGHT_CM, (int) height.centimeters(), null);
    }

    /**
     * Stores the start of the local day, so the time of day on the given instant is discarded.
     */
    public synchronized void setDob(@NonNull TimeInstant timeInstant) {
        setUserValue(ProfileSettingKey.DOB, timeInstant.startOfDayLocal(), null);
    }

    /**
     * Each of these setters returns false when the store write failed or threw; see
     * setValueInternal.
     */
    public synchronized boolean setHrAtRest(int hrAtRest) {
        return setUserValue(ProfileSettingKey.HR_RESTING, hrAtRest, null);
    }

    public synchronized boolean setHrBurnRate(int hrBurnRate) {
        return setUserValue(ProfileSettingKey.HR_BURN_RATE, hrBurnRate, null);
    }

    public synchronized boolean setHrBurstRate(int hrBurstRate) {
        return setUserValue(ProfileSettingKey.HR_BURST_RATE, hrBurstRate, null);
    }

    public synchronized boolean setHrMax(int hrMax) {
        return setUserValue(ProfileSettingKey.HR_MAX, hrMax, null);
    }

    public synchronized boolean setLifestyle(int lifestyle) {
        return setUserValue(ProfileSettingKey.LIFESTYLE, lifestyle, null);
    }

    public synchronized int getHeightCm() {
        return (int) getUserValue(ProfileSettingKey.HEIGHT_CM);
    }

    /**
     * Any gender code other than 1 counts as male, including unexpected codes.
     */
    public synchronized boolean isMale() {
        return getGender() != 1;
    }

    public synchronized void setEmail(@NonNull String email) {
        setUserValue(ProfileSettingKey.EMAIL, email, null);
    }

    @NonNull
    public synchronized String getEmail() {
        return (String) getUserValue(ProfileSettingKey.EMAIL);
    }

    public synchronized void setMetricSpeedDistance(boolean metricSpeedDistance) {
        setUserValue(ProfileSettingKey.METRIC_SPEED_DISTANCE, metricSpeedDistance, null);
    }

    public synchronized boolean isMetricElevation() {
        return (boolean) getUserValue(ProfileSettingKey.METRIC_ELEVATION);
    }

    public synchronized void setMetricElevation(boolean metricElevation) {
        setUserValue(ProfileSettingKey.METRIC_ELEVATION, metricElevation, null);
    }

    public synchronized void setMetricTemperature(boolean metricTemperature) {
        setUserValue(ProfileSettingKey.METRIC_TEMPERATURE, metricTemperature, null);
    }

    public synchronized boolean isMetricWeight() {
        return (boolean) getUserValue(ProfileSettingKey.METRIC_WEIGHT);
    }

    public synchronized void setMetricWeight(boolean metricWeight) {
        setUserValue(ProfileSettingKey.METRIC_WEIGHT, metricWeight, null);
    }

    @NonNull
    public synchronized String getAvatarPath() {
        return (String) getUserValue(ProfileSettingKey.AVATAR_PATH);
    }

    public synchronized void setAvatarPath(@NonNull String avatarPath) {
        setUserValue(ProfileSettingKey.AVATAR_PATH, avatarPath, null);
    }

    @NonNull
    public synchronized Locale getLocale() {
        return (Locale) getUserValue(ProfileSettingKey.LOCALE);
    }

    public synchronized void setLocale(@NonNull Locale locale) {
        setUserValue(ProfileSettingKey.LOCALE, locale, null);
    }

    @NonNull
    public String getTimeFormat() {
        return (String) getUserValue(ProfileSettingKey.TIME_FMT);
    }

    public synchronized void setTimeFormat(@NonNull String timeFormat) {
        setUserValue(ProfileSettingKey.TIME_FMT, timeFormat, null);
    }

    /**
     * Reads the default app's app-level value, the same slot setLiveTrackingEnabled writes through
     * setUserValue.
     */
    public synchronized boolean isLiveTrackingEnabled() {
        return (boolean) getProfileValue(null, NO_PROFILE_ID, ProfileSettingKey.LIVE_TRACKING_ENABLED);
    }

    public synchronized void setLiveTrackingEnabled(boolean enabled) {
        setUserValue(ProfileSettingKey.LIVE_TRACKING_ENABLED, enabled, null);
    }

    public synchronized boolean isLiveTrackShowOnMap() {
        return (boolean) getUserValue(ProfileSettingKey.LIVE_TRACK_SHOW_ON_MAP);
    }

    public synchronized void setLiveTrackShowOnMap(boolean liveTrackShowOnMap) {
        setUserValue(ProfileSettingKey.LIVE_TRACK_SHOW_ON_MAP, liveTrackShowOnMap, null);
    }

    /**
     * App-level rather than per profile: the value sits under NO_PROFILE_ID in the given token's
     * store, and a null token uses the default store.
     */
    public synchronized boolean isIncludeZeroInAvgCadence(@Nullable String appToken) {
        return (boolean) getProfileValue(appToken, NO_PROFILE_ID, ProfileSettingKey.INCLUDE_ZERO_IN_AVG_CADENCE);
    }

    public synchronized void setIncludeZeroInAvgCadence(@Nullable String appToken, boolean includeZero) {
        setValueInternal(appToken, NO_PROFILE_ID, ProfileSettingKey.INCLUDE_ZERO_IN_AVG_CADENCE, includeZero, null, null);
    }

    public synchronized boolean isIncludeZeroInAvgPower(@Nullable String appToken) {
        return (boolean) getProfileValue(appToken, NO_PROFILE_ID, ProfileSettingKey.INCLUDE_ZERO_IN_AVG_POWER);
    }

    public synchronized void setIncludeZeroInAvgPower(@Nullable String appToken, boolean includeZero) {
        setValueInternal(appToken, NO_PROFILE_ID, ProfileSettingKey.INCLUDE_ZERO_IN_AVG_POWER, includeZero, null, null);
    }

    public synchronized int getWorkoutStartCountdown(@Nullable String appToken, @Nullable Integer profileId) {
        return (int) getProfileValue(appToken, profileId, ProfileSettingKey.WORKOUT_START_COUNTDOWN_SEC);
    }

    public boolean isPlanAutoLapOnInterval(@Nullable String appToken, @Nullable Integer profileId) {
        return (boolean) getProfileValue(appToken, profileId, ProfileSettingKey.PLAN_AUTO_LAP_ON_INTERVAL);
    }

    /**
     * Stored as the action's int code. An unknown code is logged and read as NONE.
     */
    @NonNull
    public synchronized ButtonAction getDoubleTapAction(@Nullable String appToken, @Nullable Integer profileId) {
        return (ButtonAction) getProfileValue(appToken, profileId, ProfileSettingKey.DOUBLE_TAP_ACTION);
    }

    public synchronized boolean setDoubleTapAction(@Nullable String appToken, int profileId, @NonNull ButtonAction action) {
        return setValueInternal(appToken, profileId, ProfileSettingKey.DOUBLE_TAP_ACTION, action, null, null);
    }

    /**
     * App-level value for the given token; an unset channel reads as an empty string.
     */
    @NonNull
    public String getReleaseChannel(@Nullable String appToken) {
        return (String) getAppValue(appToken, ProfileSettingKey.RELEASE_CHANNEL);
    }

    public boolean setReleaseChannel(@Nullable String appToken, @NonNull String releaseChannel) {
        return setAppValue(appToken, ProfileSettingKey.RELEASE_CHANNEL, releaseChannel);
    }

    public synchronized int getAppProfile(@Nullable String appToken) {
        return (int) getAppValue(appToken, ProfileSettingKey.APP_PROFILE);
    }

    public synchronized boolean setAppProfile(@Nullable String appToken, int appProfile) {
        return setAppValue(appToken, ProfileSettingKey.APP_PROFILE, appProfile);
    }

    /**
     * App-level per token. The first default is off in debuggable builds and on otherwise.
     */
    public synchronized boolean isAutoUploadEnabled(@Nullable String appToken) {
        return (boolean) getProfileValue(appToken, NO_PROFILE_ID, ProfileSettingKey.AUTO_UPLOAD_ENABLED);
    }

    public synchronized void setAutoUploadEnabled(@Nullable String appToken, boolean autoUploadEnabled) {
        setValueInternal(appToken, NO_PROFILE_ID, ProfileSettingKey.AUTO_UPLOAD_ENABLED, autoUploadEnabled, null, null);
    }

    /**
     * Each ShareSite owns one bit in the stored mask, addressed by its code.
     */
    @androidx.annotation.AnyThread
    public synchronized boolean isAutoUploadPermitted(@NonNull ShareSite shareSite) {
        return ByteUtils.getBit((byte[]) getUserValue(ProfileSettingKey.AUTO_UPLOAD_MASK), shareSite.getCode());
    }

    /**
     * Writes only when the bit actually changes, so a no-op request sends no broadcast and keeps
     * the old update time.
     */
    public synchronized void setAutoUploadMask(@NonNull ShareSite shareSite, boolean autoUploadPermitted) {
        final byte[] mask = (byte[]) getUserValue(ProfileSettingKey.AUTO_UPLOAD_MASK);
        final int code = shareSite.getCode();

        if (ByteUtils.getBit(mask, code) == autoUploadPermitted) {
            // No change necessary
            return;
        }

        // Changes the bit in the array just read, then stores that array back.
        ByteWriter.setBit(mask, code, autoUploadPermitted);

        setUserValue(ProfileSettingKey.AUTO_UPLOAD_MASK, mask, null);
    }

    public synchronized void setAutoPostEmails(@NonNull Set<String> autoPostEmails) {
        setUserValue(ProfileSettingKey.AUTO_POST_LT_URL_TO_EMAILS, autoPostEmails, null);
    }

    /**
     * Empty strings are dropped from the set before it is returned.
     */
    @NonNull
    public synchronized Set<String> getAutoPostEmails() {
        Set<String> emails = (Set<String>) getUserValue(ProfileSettingKey.AUTO_POST_LT_URL_TO_EMAILS);
        emails.remove("");
        return emails;
    }

    /**
     * Both deprecated setters ignore their argument and always store false.
     */
    @Deprecated
    public synchronized void setAutoPostFacebook(boolean autoPostFacebook) {
        setUserValue(ProfileSettingKey.AUTO_POST_LT_URL_TO_FACEBOOK, false, null);
    }

    @Deprecated
    public synchronized void setAutoPostTwitter(boolean autoPostToTwitter) {
        setUserValue(ProfileSettingKey.AUTO_POST_LT_URL_TO_TWITTER, false, null);
    }

    public boolean isTodaysPlanWorldTourPermitted() {
        return (boolean) getUserValue(ProfileSettingKey.TODAYS_PLAN_WORLD_TOUR);
    }

    /**
     * Stores the permission, and when it is false deauthorizes the matching client right away. The
     * write's result is returned in both cases.
     */
    public boolean setTodaysPlanWorldTourPermitted(boolean permitted) {
        boolean result = setUserValue(ProfileSettingKey.TODAYS_PLAN_WORLD_TOUR, permitted, null);
        if (!permitted) {
            LOG.debug("setUserTodaysPlanWorldTourPermitted deauthorize");
            new TodaysPlanWorldTourClient(getAppContext()).deauthorize();
        }
        return result;
    }

    public synchronized int getFirstDayOfWeek() {
        return (int) getUserValue(ProfileSettingKey.FIRST_DAY_OF_WEEK);
    }

    public synchronized void setFirstDayOfWeek(int day) {
        setUserValue(ProfileSettingKey.FIRST_DAY_OF_WEEK, day, null);
    }

    public synchronized boolean setFirstName(@NonNull String firstName) {
        return setUserValue(ProfileSettingKey.FIRST_NAME, firstName, null);
    }

    @NonNull
    public synchronized String getFirstName() {
        return (String) getUserValue(ProfileSettingKey.FIRST_NAME);
    }

    public synchronized boolean setLastName(@NonNull String lastName) {
        return setUserValue(ProfileSettingKey.LAST_NAME, lastName, null);
    }

    @NonNull
    public synchronized String getLastName() {
        return (String) getUserValue(ProfileSettingKey.LAST_NAME);
    }

    /**
     * includeSpace is passed through as composeName's prespace flag.
     */
    @NonNull
    public synchronized String getFullName(boolean includeSpace, @NonNull String defaultValue) {
        return composeName(getFirstName(), getLastName(), includeSpace, defaultValue);
    }

    /**
     * With both names present, prespace selects the full last name, otherwise only its initial is used.
     */
    @NonNull
    public static String composeName(@Nullable String firstName, @Nullable String lastName, boolean prespace, @NonNull String defaultValue) {
        // TextUtils.isEmpty treats null and an empty string alike, so either one counts as a
        // missing name.
        boolean hasFirstName = !TextUtils.isEmpty(firstName);
        boolean hasLastName = !TextUtils.isEmpty(lastName);

        if (hasFirstName && hasLastName) {
            // Example: first "X" and last "Yz" give "X Yz" with prespace and "X Y" without.
            return prespace ? firstName + ' ' + lastName : firstName + ' ' + lastName.substring(0, 1);
        } else if (hasFirstName) {
            return firstName;
        } else if (hasLastName) {
            return lastName;
        } else {
            return defaultValue;
        }
    }

    /**
     * Returns the current counter and stores the counter plus one, so each call hands out a new
     * ID. Example: on a fresh store the fallback gives 1; this returns 1 and stores 2.
     */
    private synchronized int nextProfileId(@Nullable String appToken) {
        int ret = (int) getProfileValue(appToken, NO_PROFILE_ID, ProfileSettingKey.PROFILE_ID_NEXT);

        setValueInternal(appToken, NO_PROFILE_ID, ProfileSettingKey.PROFILE_ID_NEXT, ret + 1, null, null);

        return ret;
    }

    /**
     * NO_PROFILE_ID when no profile has been selected for this token.
     */
    public synchronized int getProfileId(@Nullable String appToken) {
        return (int) getProfileValue(appToken, NO_PROFILE_ID, ProfileSettingKey.PROFILE_ID);
    }

    public synchronized boolean setProfileId(@Nullable String appToken, int profileId) {
        return setValueInternal(appToken, NO_PROFILE_ID, ProfileSettingKey.PROFILE_ID, profileId, null, null);
    }

    /**
     * The stored list comes back with NO_PROFILE_ID moved to its end. includeUninit false drops
     * that entry, and includeAll false drops 65534.
     */
    @NonNull
    public synchronized List<Integer> getProfileIds(@Nullable String appToken, boolean includeUninit, boolean includeAll) {
        List<Integer> ret = (List<Integer>) getProfileValue(appToken, NO_PROFILE_ID, ProfileSettingKey.PROFILE_IDS);
        if (!includeUninit) ret.remove(Integer.valueOf(65535)); // Won't remove all, just the first one
        if (!includeAll) ret.remove(Integer.valueOf(65534));
        return ret;
    }

    /**
     * The list is stored as given; the next read moves NO_PROFILE_ID back to the end.
     */
    public boolean setProfileIds(@Nullable String appToken, @NonNull List<Integer> profileIds) {
        return setValueInternal(appToken, NO_PROFILE_ID, ProfileSettingKey.PROFILE_IDS, profileIds, null, null);
    }

    /**
     * Removes the ID from the token's list, moves the selection off it if needed, then deletes
     * every stored value and update time under that ID.
     */
    public synchronized void removeAppProfile(@Nullable String appToken, int profileId) {
        List<Integer> profileIds = getProfileIds(appToken, true, true);
        // Integer.valueOf makes this remove by value rather than by index.
        profileIds.remove(Integer.valueOf(profileId));
        setProfileIds(appToken, profileIds);

        // Make sure we are not pointing at a deleted Cfg
        if (profileId == getProfileId(appToken)) {
            // The list still ends with NO_PROFILE_ID unless that is the removed ID, so when no
            // real profile remains the first entry selected is NO_PROFILE_ID itself.
            if (profileIds.size() > 0) {
                setProfileId(appToken, (Integer) profileIds.toArray()[0]);
            } else {
                setProfileId(appToken, NO_PROFILE_ID);
            }
        }

        // Remove every stored value of the profile and its update time
        SharedPrefs store = storeFor(appToken);
        // Direct removal here sends no change broadcasts for the deleted keys.
        for (ProfileSettingKey profileSettingKey : ProfileSettingKey.VALUES) {
            store.remove2(profileSettingKey.buildKey(profileId));
            store.remove2(profileSettingKey.updateTimeKey(profileId));
        }
    }

    /**
     * Removes each per-profile value except workout type and name, so the next read recreates its
     * default. Each removal that found a value sends a change broadcast.
     */
    public void resetAppProfile(@Nullable String appToken, int profileId) {
        Log2.infoArgs(TAG, "resetAppProfile", appToken, profileId);
        for (ProfileSettingKey profileSettingKey : ProfileSettingKey.VALUES) {
            if (profileSettingKey != ProfileSettingKey.WORKOUT_TYPE && profileSettingKey != ProfileSettingKey.PROFILE_NAME
                    && profileSettingKey.getDataType() == 2) {
                removeValue(appToken, profileId, profileSettingKey);
            }
        }
    }

    /**
     * Creates a profile with the same name and workout type, then copies each per-profile value.
     * Reading the source also fills in defaults for any key it had not stored.
     */
    public int cloneAppProfile(@Nullable String appToken, int origProfile) {
        Log2.infoArgs(TAG, "cloneAppProfile", appToken, origProfile);
        int cloneId = addAppProfile(appToken, getProfileName(appToken, origProfile), getWorkoutType(appToken, origProfile));
        for (ProfileSettingKey profileSettingKey : ProfileSettingKey.VALUES) {
            if (profileSettingKey.getDataType() == 2) {
                // A null update time is passed, so the copies carry the current time, not the
                // source's times.
                setValueInternal(appToken, cloneId, profileSettingKey, getProfileValue(appToken, origProfile, profileSettingKey), null, null);
            }
        }
        return cloneId;
    }

    /**
     * If encoding fails, the failure is logged and nothing is stored.
     */
    public void setRadarCfg(@Nullable String appToken, @NonNull CruxBoltRadarCfg radarCfg) {
        byte[] stored = radarCfg.encode();
        if (stored == null) {
            Log2.error(TAG, "setAppRadarCfg encode FAILED");
            return;
        }
        setValueInternal(appToken, StdCfgManager.NO_PROFILE_ID, ProfileSettingKey.RADAR_CFG, stored, null, null);
    }

    /**
     * Always returns a CruxBoltRadarCfg, an empty stored value gives a new one.
     */
    @NonNull
    public CruxBoltRadarCfg getRadarCfg(@Nullable String appToken) {
        // The stored bytes come from RADAR_CFG_BYTES until a config is saved.
        byte[] stored = (byte[]) getProfileValue(appToken, NO_PROFILE_ID, ProfileSettingKey.RADAR_CFG);
        if (stored.length == 0) {
            return new CruxBoltRadarCfg();
        }
        CruxBoltRadarCfg ret = new CruxBoltRadarCfg();
        // A decode failure is only logged; the object is returned as decode left it.
        if (!ret.decode(stored)) {
            Log2.error(TAG, "getAppRadarCfg decode FAILED");
        }
        return ret;
    }

    /**
     * Always returns a CruxClmTypeList, an empty stored value gives a new one.
     *
     * @return clmTypeList
     */
    @NonNull
    public CruxClmTypeList getEnabledClmTypesForApp(@Nullable String appToken) {
        // Reads the app-level byte form, which is separate from the per-sensor integer list under
        // SettingKey.ENABLED_CLM_TYPES.
        byte[] stored = (byte[]) getProfileValue(appToken, NO_PROFILE_ID, ProfileSettingKey.ENABLED_CLM_TYPES);
        if (stored.length == 0) {
            return new CruxClmTypeList();
        }
        CruxClmTypeList ret = new CruxClmTypeList();
        // As in getRadarCfg, a decode failure is logged and the object is still returned.
        if (!ret.decode(stored)) {
            Log2.error(TAG, "getAppEnabledClmTypes decode FAILED");
        }
        return ret;
    }

    public void setAppEnabledClmTypes(@Nullable String appToken, @NonNull CruxClmTypeList clmTypeList) {
        Log2.debugArgs(TAG, "setAppEnabledClmTypes", appToken, clmTypeList.getLength());
        byte[] stored = clmTypeList.encode();
        if (stored == null) {
            Log2.error(TAG, "setAppEnabledClmTypes encode FAILED");
            return;
        }
        setValueInternal(appToken, StdCfgManager.NO_PROFILE_ID, ProfileSettingKey.ENABLED_CLM_TYPES, stored, null, null);
    }

    /**
     * Unlike the radar and CLM readers, an empty stored value means no config and returns null;
     * isProfileReferencedByPms checks for that.
     */
    @Nullable
    public CruxBoltPmsCfg getPmsCfg(@Nullable String appToken, @Nullable Integer profileId) {
        byte[] stored = (byte[]) getProfileValue(appToken, profileId, ProfileSettingKey.PMS_CFG);
        if (stored.length == 0) {
            return null;
        }
        CruxBoltPmsCfg ret = new CruxBoltPmsCfg(255);
        // Decodes into a config created with type 255. Decode failures are logged only.
        if (!ret.decode(stored)) {
            Log2.error(TAG, "getAppPmsCfg decode FAILED");
        }
        return ret;
    }

    public void setAppPmsCfg(@Nullable String appToken, int profileId, @NonNull CruxBoltPmsCfg cfg) {
        byte[] stored = cfg.encode();
        if (stored == null) {
            Log2.error(TAG, "setAppPmsCfg encode FAILED");
            return;
        }
        setValueInternal(appToken, profileId, ProfileSettingKey.PMS_CFG, stored, null, null);
    }

    /**
     * Saves a custom config as a new profile and returns its ID. Returns -1 if the config's type
     * is not 255 or it has fewer than 2 legs.
     */
    public synchronized int addPmsCfg(@NonNull String appToken, @NonNull String name, @NonNull CruxBoltPmsCfg cfg) {
        if (cfg.getPmsCfgType() != 255) {
            Log2.error(TAG, "addPmsCfg - attempted to save a preconfigured non-custom CruxBoltPmsCfg. Please use the other overload.");
            return -1;
        }
        if (cfg.getProfileIds(false).size() < 2) {
            Log2.error(TAG, "addPmsCfg - attempted to save a preconfigured CruxBoltPmsCfg with < 2 legs. At least 2 legs are required.");
            return -1;
        }
        // Taking the ID from the counter keeps it from clashing with IDs handed out earlier.
        int profileId = nextProfileId(appToken);
        // Both PMS methods create their profile with workout type 62.
        addAppProfileWithId(appToken, profileId, name, 62);
        setAppPmsCfg(appToken, profileId, cfg);
        return profileId;
    }

    /**
     * Builds a new config of the given type with one leg per listed profile ID, in list order,
     * stores it under a fresh profile and returns that profile's ID.
     */
    public synchronized int addPmsProfile(@NonNull String appToken, @NonNull String pmsType, int pmsTypeInt, @NonNull List<Integer> profileIds) {
        CruxBoltPmsCfg cfg = new CruxBoltPmsCfg(pmsTypeInt);

        int profileId = nextProfileId(appToken);

        addAppProfileWithId(appToken, profileId, pmsType, 62);

        // Automatic transitions are turned on only for type 0.
        cfg.setAutoTransitionsEnabled(pmsTypeInt == 0);
        // Default to transitions enabled
        cfg.setTransitionSessionsEnabled(true);

        // Each leg records the workout type its profile has at this moment.
        for (int leg : profileIds) {
            cfg.addProfileId(leg, getWorkoutType(appToken, leg));
        }

        setAppPmsCfg(appToken, profileId, cfg);

        return profileId;
    }

    /**
     * Registers a caller-chosen ID and moves the counter past it when needed, so nextProfileId
     * does not return that ID later. Example: counter 5 and ID 7 store 8 as the next ID. The ID is
     * appended even if the list already holds it.
     */
    public void addAppProfileWithId(@Nullable String appToken, int profileId, @NonNull String name, int workoutType) {
        LOG.info("addAppProfileWithId", appToken, profileId, name, workoutType);

        int nextProfileId = (int) getProfileValue(appToken, NO_PROFILE_ID, ProfileSettingKey.PROFILE_ID_NEXT);

        if (profileId >= nextProfileId) {
            setValueInternal(appToken, NO_PROFILE_ID, ProfileSettingKey.PROFILE_ID_NEXT, profileId + 1, null, null);
        }

        List<Integer> profileIds = getProfileIds(appToken, true, true);

        profileIds.add(profileId);
        setProfileIds(appToken, profileIds);

        setProfileName(appToken, profileId, name);
        setWorkoutType(appToken, profileId, workoutType);
    }

    /**
     * Adds a profile with the next counter ID, appends it to the list and sets its name and
     * workout type. Every other value appears as a default on its first read.
     */
    public synchronized int addAppProfile(@Nullable String appToken, @NonNull String name, int workoutType) {
        int profileId = nextProfileId(appToken);

        LOG.debug("addAppProfile", appToken, profileId, name, workoutType);

        List<Integer> profileIds = getProfileIds(appToken, true, true);

        profileIds.add(profileId);
        setProfileIds(appToken, profileIds);

        setProfileName(appToken, profileId, name);
        setWorkoutType(appToken, profileId, workoutType);

        return profileId;
    }

    @NonNull
    public synchronized String getProfileName(@Nullable String appToken, @Nullable Integer profileId) {
        return (String) getProfileValue(appToken, profileId, ProfileSettingKey.PROFILE_NAME);
    }

    public synchronized boolean setProfileName(@Nullable String appToken, int profileId, @NonNull String profileName) {
        return setValueInternal(appToken, profileId, ProfileSettingKey.PROFILE_NAME, profileName, null, null);
    }

    /**
     * A missing or -1 stored value reads as 0.
     */
    public synchronized int getWorkoutType(@Nullable String appToken, @Nullable Integer profileId) {
        return (int) getProfileValue(appToken, profileId, ProfileSettingKey.WORKOUT_TYPE);
    }

    public synchronized void setWorkoutType(@Nullable String appToken, int profileId, int workoutType) {
        setValueInternal(appToken, profileId, ProfileSettingKey.WORKOUT_TYPE, workoutType, null, null);
    }

    /**
     * Copies each per-profile value (data type 2) into an existing profile, skipping no key of
     * that type.
     */
    public void copyProfileValues(@Nullable String appToken, int origProfile, int destProfile) {
        for (ProfileSettingKey profileSettingKey : ProfileSettingKey.VALUES) {
            if (profileSettingKey.getDataType() == 2) {
                setValueInternal(appToken, destProfile, profileSettingKey, getProfileValue(appToken, origProfile, profileSettingKey), null, null);
            }
        }
    }

    /**
     * True when a multi-sport profile other than profileId itself lists profileId among its legs.
     */
    public boolean isProfileReferencedByPms(@Nullable String appToken, int profileId) {
        // Make sure not used by existing Multisport Profiles
        for (int pmsProfileId : getProfileIds(appToken, false, false)) {
            if (pmsProfileId == profileId) continue;

            int otherWType = getWorkoutType(appToken, pmsProfileId);
            if (CruxWorkoutType.isMultiSport(otherWType)) {
                CruxBoltPmsCfg cfg = getPmsCfg(appToken, pmsProfileId);
                // A multi-sport profile without a stored config is logged and skipped.
                if (cfg == null) {
                    Log2.error(TAG, "requestDeleteProfile expected CruxBoltPmsCfg but found null");
                    continue;
                }
                List<Integer> legs = cfg.getProfileIds(false);
                if (legs.contains(profileId)) return true;
            }
        }

        return false;
    }

    /**
     * Base for setting-change listeners. A subclass overrides onCfgChanged or onSensorCfgChanged,
     * and configureFilter registers the two actions sent below.
     */
    public abstract static class CfgChangeReceiver extends BroadcastSender {

        private static final String ACTION_PREFIX = "StdCfgManager.";

        private static final String ACTION_CFG_CHANGED = ACTION_PREFIX + "CFG_CHANGED";
        private static final String ACTION_SENSOR_CFG_CHANGED = ACTION_PREFIX + "SENSOR_CFG_CHANGED";

        /**
         * The token extra is added only when non-null, so receivers read null for the default app.
         */
        private static synchronized void sendCfgChangedBroadcast(@NonNull Context context,
                                                                 @Nullable String appToken,
                                                                 int profileId,
                                                                 @NonNull ProfileSettingKey key,
                                                                 @Nullable String intentTag) {
            Intent intent = new Intent(ACTION_CFG_CHANGED);
            if (appToken != null) {
                intent.putExtra("appToken", appToken);
            }
            intent.putExtra("profileId", profileId);
            intent.putExtra("stdCfgType", key);
            if (intentTag != null) {
                intent.putExtra("intentTag", intentTag);
            }
            sendIntent(context, intent);
        }

        /**
         * Same as sendCfgChangedBroadcast but for sensor keys; the tag extra is added even when it
         * is null.
         */
        private static synchronized void sendSensorCfgChangedBroadcast(@NonNull Context context,
                                                                       @Nullable String appToken,
                                                                       int sensorId,
                                                                       @NonNull SettingKey key,
                                                                       @Nullable String intentTag) {
            Intent intent = new Intent(ACTION_SENSOR_CFG_CHANGED);
            if (appToken != null) {
                intent.putExtra("appToken", appToken);
            }
            intent.putExtra("sensorId", sensorId);
            intent.putExtra("sensorCfgType", key);
            intent.putExtra("intentTag", intentTag);

            sendIntent(context, intent);
        }

        /**
         * Empty by default; called once a sensor change with valid extras arrives.
         */
        protected void onSensorCfgChanged(@Nullable String appToken,
                                          int sensorId,
                                          @NonNull SettingKey key,
                                          @Nullable String intentTag) {
        }

        @MainThread
        protected void onCfgChanged(@Nullable String appToken,
                                    int profileId,
                                    @NonNull ProfileSettingKey key,
                                    @Nullable String intentTag) {
        }

        /**
         * Checks the extras before dispatch. A missing or negative profile ID, a sensor ID of -1,
         * or a missing key is logged instead of delivered.
         */
        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            switch (action) {
                case ACTION_CFG_CHANGED: {
                    int profileId = intent.getIntExtra("profileId", -1);
                    ProfileSettingKey key = (ProfileSettingKey) intent.getSerializableExtra("stdCfgType");
                    if (profileId >= 0 && key != null) {
                        onCfgChanged(intent.getStringExtra("appToken"), profileId, key,
                                     intent.getStringExtra("intentTag"));
                    } else {
                        LOG.errorWithStackTrace("onReceive invalid args", profileId, key);
                    }
                    return;
                }
                case ACTION_SENSOR_CFG_CHANGED: {
                    int sensorId = intent.getIntExtra("sensorId", -1);
                    SettingKey key = (SettingKey) intent.getSerializableExtra("sensorCfgType");
                    if (sensorId == -1 || key == null) {
                        LOG.errorWithStackTrace("onReceive invalid arg", sensorId, key);
                    } else {
                        onSensorCfgChanged(intent.getStringExtra("appToken"), sensorId, key,
                                           intent.getStringExtra("intentTag"));
                    }
                    return;
                }
            }
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_CFG_CHANGED);
            filter.addAction(ACTION_SENSOR_CFG_CHANGED);
        }
    }

    /**
     * We listen for settings/intents to trigger android state changes that we need to respond to.
     */
    @NonNull
    private final LocaleReceiver localeListener = new LocaleReceiver() {

        // A system locale change re-syncs the stored locale and time format.
        @Override
        protected void onLocaleChanged() {
            Log2.info(TAG, "<< LocaleIntentListener onLocaleChanged");
            syncLocaleAndTimeFmt("onLocaleChanged");
        }
    };

    /**
     * Clock and time-zone changes run the same sync, which also broadcasts a TIME_ZONE change.
     */
    @NonNull
    private final TimeChangeReceiver timeListener = new TimeChangeReceiver() {

        @Override
        protected void onTimeSet() {
            Log2.info(TAG, "<< TimeIntentListener onTimeChanged");
            syncLocaleAndTimeFmt("onTimeChanged");
        }

        @Override
        protected void onTimeZoneChanged() {
            Log2.info(TAG, "<< TimeIntentListener onTimeZoneChanged");
            syncLocaleAndTimeFmt("onTimeZoneChanged");
        }
    };

    /**
     * A subclass can return false to keep system changes from overwriting the stored locale and
     * time format.
     */
    protected boolean shouldSyncLocaleFromSystem() {
        return true;
    }

    /**
     * Copies the system locale and time format into user settings, sets Monday as first day only
     * when nobody has set one, updates the string locale used by CruxDefnResources, then announces
     * a TIME_ZONE change.
     */
    protected void syncLocaleAndTimeFmt(@NonNull String reason) {
        if (!shouldSyncLocaleFromSystem()) {
            Log2.verbose(TAG, "checkSetCfgLocaleAndTimeFmtFromSystem not supported reason=" + reason);
            return;
        }

        Log2.verbose(TAG, "checkSetCfgLocaleAndTimeFmtFromSystem reason=" + reason);

        Locale locale = LocaleUtils.getDefaultLocale();

        // The cast requires the platform's time format to be a SimpleDateFormat; its localized
        // pattern is what gets stored.
        String timeFormat = ((SimpleDateFormat) DateFormat.getTimeFormat(getAppContext())).toLocalizedPattern();
        String timezone = Calendar.getInstance().getTimeZone().getID();

        Log2.infoArgs(TAG, "checkSetCfgLocaleAndTimeFmtFromSystem locale=" + locale, "timeFmt=" + timeFormat, "timezone=" + timezone);

        setLocale(locale);
        setTimeFormat(timeFormat);
        // initDefaultValue writes no update time, so -1 here means the day was never set
        // explicitly, even if a default is already stored.
        if (getUserUpdateTime(ProfileSettingKey.FIRST_DAY_OF_WEEK) < 0) {
            setFirstDayOfWeek(Calendar.MONDAY);
        }

        // Maps the language code to the library's locale number.
        int cruxLocale = CruxDefnResources.getCruxLocaleFromString(locale.getLanguage());
        if (cruxLocale >= 0xcc) {
            // Out of range locales fall back to 0x22
            cruxLocale = 0x22;
        }

        CruxDefnResources.setCruxStrLocale(cruxLocale);

        // TIME_ZONE is never stored (getProfileValue returns the system zone), so this broadcast
        // only prompts listeners to re-read; profile ID 0 is passed.
        notifyCfgChanged(null, 0, ProfileSettingKey.TIME_ZONE, null);
    }

    /**
     * Handles intents that change settings, adjust log filtering, or dump every setting to CSV. It
     * is attached in onStart3 and detached in onStop.
     */
    @NonNull
    private final SimpleReceiver actionReceiver = new SimpleReceiver() {

        static final String PREFIX = "com.ralrevio.support.database.StdCfgManager.";

        static final String ACTION_RESET = PREFIX + "RESET";

        static final String ACTION_SET_APP_PROFILE = PREFIX + "SET_APP_PROFILE";
        static final String ACTION_SET_RELEASE_CHANNEL = PREFIX + "SET_RELEASE_CHANNEL";
        static final String ACTION_SET_LOG_LEVEL = PREFIX + "SET_LOG_LEVEL";
        static final String ACTION_LOG_TAG_ALLOW_ALL = PREFIX + "LOG_TAG_ALLOW_ALL";
        static final String ACTION_LOG_TAG_DENY = PREFIX + "LOG_TAG_DENY";

        static final String ACTION_ALLOW_STAGING_SERVER = PREFIX + "ALLOW_STAGING_SERVER";

        static final String ACTION_SELECT_PROFILE = PREFIX + "SELECT_PROFILE";

        static final String ACTION_SET_USER_BOOL = PREFIX + "SET_USER_BOOL";
        static final String ACTION_SET_USER_INT = PREFIX + "SET_USER_INT";

        static final String ACTION_SET_SENSOR_BOOL = PREFIX + "SET_SENSOR_BOOL";
        static final String ACTION_SET_SENSOR_INT = PREFIX + "SET_SENSOR_INT";

        static final String ACTION_DUMP_CSV = PREFIX + "DUMP_CSV";

        /**
         * Reads an int extra as a boolean: 0 is false, 1 is true, anything else is null.
         */
        @Nullable
        Boolean readBooleanExtra(@NonNull Intent intent, @NonNull String key) {
            // A missing extra reads as -1 and so gives null.
            switch (intent.getIntExtra(key, -1)) {
                case 0:
                    return false;
                case 1:
                    return true;
                default:
                    return null;
            }
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_RESET);
            filter.addAction(ACTION_SET_APP_PROFILE);
            filter.addAction(ACTION_SET_RELEASE_CHANNEL);
            filter.addAction(ACTION_SET_LOG_LEVEL);
            filter.addAction(ACTION_LOG_TAG_ALLOW_ALL);
            filter.addAction(ACTION_LOG_TAG_DENY);
            filter.addAction(ACTION_ALLOW_STAGING_SERVER);
            filter.addAction(ACTION_SELECT_PROFILE);
            filter.addAction(ACTION_SET_USER_BOOL);
            filter.addAction(ACTION_SET_USER_INT);
            filter.addAction(ACTION_SET_SENSOR_BOOL);
            filter.addAction(ACTION_SET_SENSOR_INT);
            filter.addAction(ACTION_DUMP_CSV);
        }

        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            // Each action is logged at warn level before it is handled.
            LOG.warn("onReceive", action);

            switch (action) {
                // Clears the whole default store; values come back as defaults on their next read.
                case ACTION_RESET:
                    resetAllCfg(null);
                    break;

                case ACTION_SET_APP_PROFILE: {
                    String profileKey = intent.getStringExtra("profile");
                    if (profileKey == null) {
                        LOG.error("onReceive no profile arg");
                        return;
                    }
                    // The profile extra is a key string that CruxAppProfileType turns into an int
                    // code; an unknown key is rejected.
                    Integer appProfile = CruxAppProfileType.fromKey(profileKey);
                    if (appProfile == null) {
                        LOG.error("onReceive invalid profile", profileKey);
                        return;
                    }
                    setAppProfile(null, appProfile);
                    break;
                }
                case ACTION_SET_RELEASE_CHANNEL: {
                    String releaseChannel = intent.getStringExtra("releaseChannel");
                    if (releaseChannel == null) {
                        LOG.error("onReceive no releaseChannel arg");
                        return;
                    }
                    setReleaseChannel(null, releaseChannel);
                    break;
                }
                case ACTION_SET_LOG_LEVEL: {
                    // -1 doubles as the missing marker, so level -1 cannot be set this way.
                    int level = intent.getIntExtra("level", -1);
                    if (level == -1) {
                        LOG.error("onReceive invalid level", level);
                        return;
                    }
                    setLogLevel(null, level);
                    break;
                }
                case ACTION_LOG_TAG_ALLOW_ALL:
                    Log2.allowAllTags();
                    break;
                case ACTION_LOG_TAG_DENY: {
                    String tag = intent.getStringExtra("tag");
                    if (tag == null) {
                        Log2.error(TAG, "onReceive invalid args ");
                        return;
                    }
                    Log2.warnArgs(TAG, "onReceive", action, tag);
                    // The tag extra may hold a comma-separated list; each trimmed entry is denied
                    // on its own.
                    for (String t : tag.split(",")) {
                        t = t.trim();
                        Log2.warnArgs(TAG, "onReceive", action, t);
                        Log2.denyTag(t);
                    }
                    break;
                }
                case ACTION_ALLOW_STAGING_SERVER: {
                    Boolean allow = readBooleanExtra(intent, "allowed");
                    if (allow == null) {
                        LOG.error("onReceive invalid args");
                        return;
                    }
                    // Stores the default store's staging permission, stamped with the current
                    // time.
                    setUserValue(ProfileSettingKey.WAHOOCLOUD_STAGING_PERMITTED, allow, null);
                    break;
                }
                case ACTION_SELECT_PROFILE: {
                    int profileId = intent.getIntExtra("profileId", -1);
                    if (profileId == -1) {
                        LOG.error("onReceive invalid profileId", profileId);
                        return;
                    }
                    setProfileId(null, profileId);
                    break;
                }
                case ACTION_SET_USER_BOOL: {
                    // The key arrives as its int code. An unknown code gives null, and the intent
                    // is rejected.
                    ProfileSettingKey key = ProfileSettingKey.fromCode(intent.getIntExtra("stdCfgTypeCode", -1));
                    Boolean value = readBooleanExtra(intent, "value");
                    if (key == null || value == null) {
                        LOG.error("onReceive invalid args");
                        return;
                    }
                    setUserValue(key, value, null);
                    break;
                }
                case ACTION_SET_USER_INT: {
                    ProfileSettingKey key = ProfileSettingKey.fromCode(intent.getIntExtra("stdCfgTypeCode", -1));
                    // Integer.MAX_VALUE marks a missing value, so that number cannot be set this
                    // way. Keys stored as a type other than int fail the cast in setValueInternal,
                    // and nothing is written.
                    int value = intent.getIntExtra("value", Integer.MAX_VALUE);
                    if (key == null || value == Integer.MAX_VALUE) {
                        LOG.error("onReceive invalid args");
                        return;
                    }
                    setUserValue(key, value, null);
                    break;
                }
                case ACTION_SET_SENSOR_BOOL: {
                    int sensorId = intent.getIntExtra("sensorId", -1);
                    // Sensor actions write to the default store, using a plain integer sensor
                    // index.
                    SettingKey key = SettingKey.fromCode(intent.getIntExtra("stdSensorCfgTypeCode", -1));
                    Boolean value = readBooleanExtra(intent, "value");
                    if (key == null || value == null) {
                        LOG.error("onReceive invalid args");
                        return;
                    }
                    setSensorValue(null, sensorId, key, value, null);
                    break;
                }
                case ACTION_SET_SENSOR_INT: {
                    int sensorId = intent.getIntExtra("sensorId", -1);
                    SettingKey key = SettingKey.fromCode(intent.getIntExtra("stdSensorCfgTypeCode", -1));
                    int value = intent.getIntExtra("value", Integer.MAX_VALUE);
                    if (key == null || value == Integer.MAX_VALUE) {
                        LOG.error("onReceive invalid args");
                        return;
                    }
                    setSensorValue(null, sensorId, key, value, null);
                    break;
                }
                // Writes one CSV row per value. User-level keys (type 0) come from the default
                // store, app-level keys (type 1) from each token's app slot, and per-profile keys
                // (type 2) from each real profile of each token. Reading through the getters also
                // stores defaults for any key not yet present.
                case ACTION_DUMP_CSV: {
                    List<String> appTokens = new ArrayList<>();
                    // null stands for the local app; the remaining tokens are the sensors'
                    // subtitles.
                    appTokens.add(null);
                    for (StdSensor sensor : StdSensorManager.getInstance().getSensors()) {
                        String token = sensor.getSubtitle();
                        if (token != null) {
                            appTokens.add(token);
                        }
                    }
                    File file = new File("/sdcard/StdCfgManager.csv");
                    CsvWriter.Builder builder = new CsvWriter.Builder(file, false);
                    builder.addValue("appToken");
                    builder.addValue("stdCfgCategory");
                    builder.addValue("stdCfgType");
                    builder.addValue("value");
                    builder.addValue("updateTime");
                    try {
                        CsvWriter log = builder.build();
                        try {
                        for (String token : appTokens) {
                            // The local app's rows are labelled with its device-manager token
                            // instead of null.
                            String tokenLabel = token != null ? token : "LocalApp:" + StdDeviceIdManager.getInstance().getAppToken();
                            for (ProfileSettingKey key : ProfileSettingKey.VALUES) {
                                log.setValue("appToken", tokenLabel);
                                log.setValue("stdCfgType", key);
                                // Data type 0 is user-centric, 1 app-centric, 2 per app profile
                                switch (key.getDataType()) {
                                    case 0:
                                        log.setValue("stdCfgCategory", "user-centric");
                                        // User-level rows repeat the same value and update time
                                        // for each token, since getUserValue ignores the token.
                                        log.setValue("value", getUserValue(key));
                                        log.setLongValue("updateTime", getUserUpdateTime(key));
                                        log.flush();
                                        break;
                                    case 1:
                                        log.setValue("stdCfgCategory", "app-centric");
                                        log.setValue("value", getAppValue(token, key));
                                        log.setLongValue("updateTime", getAppUpdateTime(token, NO_PROFILE_ID, key));
                                        log.flush();
                                        break;
                                    case 2:
                                        // With includeUninit and includeAll false, NO_PROFILE_ID
                                        // and 65534 are left out.
                                        for (int profileId : getProfileIds(token, false, false)) {
                                            log.setValue("stdCfgCategory", "app-profile-centric:" + profileId);
                                            log.setValue("value", getRawValue(token, profileId, key));
                                            log.setLongValue("updateTime", getAppUpdateTime(token, profileId, key));
                                            log.flush();
                                        }
                                        break;
                                }
                            }
                        }
                        } finally {
                            // Closes the writer even when a row fails, before any IOException is
                            // logged below.
                            log.close();
                        }
                    } catch (IOException e) {
                        Log2.errorArgs(TAG, "onReceive IOException", e);
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Attaches the three receivers, then syncs once so settings match the system from the start
     * rather than waiting for the first change intent.
     */
    @Override
    @androidx.annotation.CallSuper
    protected void onStart3() {
        LOG.debug("onStart");
        final Context context = getAppContext();
        localeListener.attach(context);
        timeListener.attach(context);
        actionReceiver.attach(context);
        syncLocaleAndTimeFmt("onStart");
    }

    /**
     * Detaches the same receivers onStart3 attached, so their intents stop being handled.
     */
    @Override
    @androidx.annotation.CallSuper
    protected void onStop() {
        LOG.debug("onStop");
        localeListener.detach();
        timeListener.detach();
        actionReceiver.detach();
    }

    /**
     * Applies the default app's stored log level to Log2 at startup, through fixLogLevel.
     */
    @Override
    public void onStartup() {
        int logLevel = getLogLevel(null);
        Log2.verboseArgs(TAG, "onAllStarted init log level", LogFormat.priorityName(logLevel));
        Log2.setLogLevel(fixLogLevel(getAppContext(), logLevel));
    }

    /**
     * Debuggable builds log at level 2 whatever is stored, unless the FileManager flag that
     * disables this override is set. Other builds use the stored level.
     */
    private static int fixLogLevel(@NonNull Context context, int logLevel) {
        if (AppEnv.isDebuggable(context)) {
            if (FileManager.isFlagEnabled("cfg_StdCfgManager_DisableVerboseLogLevelOverrideForDebug")) {
                return logLevel;
            } else {
                Log2.info(TAG, "fixLogLevel overriding appLogLevel for DEBUG build to VERBOSE");
                return 2; // VERBOSE
            }
        } else {
            return logLevel;
        }
    }

    /**
     * App-level per token; the first default is 5.
     */
    public synchronized int getLogLevel(@Nullable String appToken) {
        return (int) getAppValue(appToken, ProfileSettingKey.LOG_LEVEL);
    }

    public synchronized boolean setLogLevel(@Nullable String appToken, int logLevel) {
        return setAppValue(appToken, ProfileSettingKey.LOG_LEVEL, logLevel);
    }

    /**
     * Writes with the current time and no intent tag.
     */
    public synchronized boolean setValue(@Nullable String appToken,
                                         int profileId,
                                         @NonNull ProfileSettingKey key,
                                         @NonNull Object value) {
        return setValueInternal(appToken, profileId, key, value, null, null);
    }

    /**
     * App-level value, stored under NO_PROFILE_ID in the token's store.
     */
    public synchronized boolean setAppValue(@Nullable String appToken,
                                            @NonNull ProfileSettingKey key,
                                            @NonNull Object value) {
        return setValueInternal(appToken, NO_PROFILE_ID, key, value, null, null);
    }

    /**
     * User-level values live under NO_PROFILE_ID in the default store. A null updateTime means
     * now.
     */
    public synchronized boolean setUserValue(@NonNull ProfileSettingKey key,
                                             @NonNull Object value,
                                             @Nullable Long updateTime) {
        return setValueInternal(null, NO_PROFILE_ID, key, value, updateTime, null);
    }

    /**
     * Reads the default store unless a subclass routes the key elsewhere through
     * getDefaultAppToken.
     */
    @androidx.annotation.AnyThread
    @NonNull
    public synchronized Object getUserValue(@NonNull ProfileSettingKey key) {
        return getProfileValue(null, NO_PROFILE_ID, key);
    }

    @androidx.annotation.AnyThread
    @NonNull
    public synchronized Object getAppValue(@Nullable String appToken, @NonNull ProfileSettingKey key) {
        return getProfileValue(appToken, NO_PROFILE_ID, key);
    }

    /**
     * Same as getProfileValue with a fixed profile ID, so a missing value is initialised as a side
     * effect.
     */
    @androidx.annotation.AnyThread
    @NonNull
    public synchronized Object getRawValue(@Nullable String appToken, int profileId, @NonNull ProfileSettingKey key) {
        return getProfileValue(appToken, profileId, key);
    }

    /**
     * Writes only the timestamp; the value and the listeners are untouched.
     */
    public void setUserUpdateTime(@NonNull ProfileSettingKey key, long updateTime) {
        setUpdateTime(null, NO_PROFILE_ID, key, updateTime);
    }

    /**
     * A timestamp-only write sends no change broadcast.
     */
    public void setUpdateTime(@Nullable String appToken,
                              int profileId,
                              @NonNull ProfileSettingKey key,
                              long updateTime) {
        String keyString = key.updateTimeKey(profileId);
        storeFor(appToken).putLong2(keyString, updateTime);
    }

    /**
     * Stores one new power ceiling and raises later ones as needed so all seven stay strictly
     * increasing. It writes only the ceiling that was set plus any it had to move.
     */
    public synchronized void fixPwrCeilings(@NonNull ProfileSettingKey profileSettingKey,
                                            int value,
                                            @Nullable Long updateTime) {
        Log2.debugArgs(TAG, "checkFixPwrCeilSetValue", profileSettingKey, value);

        int pwr1 = (int) getUserValue(ProfileSettingKey.PWR_ZONE_1_CEIL);
        int pwr2 = (int) getUserValue(ProfileSettingKey.PWR_ZONE_2_CEIL);
        int pwr3 = (int) getUserValue(ProfileSettingKey.PWR_ZONE_3_CEIL);
        int pwr4 = (int) getUserValue(ProfileSettingKey.PWR_ZONE_4_CEIL);
        int pwr5 = (int) getUserValue(ProfileSettingKey.PWR_ZONE_5_CEIL);
        int pwr6 = (int) getUserValue(ProfileSettingKey.PWR_ZONE_6_CEIL);
        int pwr7 = (int) getUserValue(ProfileSettingKey.PWR_ZONE_7_CEIL);

        // orig keeps the stored values, so the write loop can tell which ceilings moved.
        final int[] orig = new int[] {pwr1, pwr2, pwr3, pwr4, pwr5, pwr6, pwr7};
        int changed;

        switch (profileSettingKey) {
            case PWR_ZONE_1_CEIL:
                pwr1 = value;
                changed = 0;
                break;
            case PWR_ZONE_2_CEIL:
                pwr2 = value;
                changed = 1;
                break;
            case PWR_ZONE_3_CEIL:
                pwr3 = value;
                changed = 2;
                break;
            case PWR_ZONE_4_CEIL:
                pwr4 = value;
                changed = 3;
                break;
            case PWR_ZONE_5_CEIL:
                pwr5 = value;
                changed = 4;
                break;
            case PWR_ZONE_6_CEIL:
                pwr6 = value;
                changed = 5;
                break;
            case PWR_ZONE_7_CEIL:
                pwr7 = value;
                changed = 6;
                break;
            default:
                Log2.reportAssertion("Invalid PWR ceiling " + profileSettingKey);
                return;
        }

        final int[] fixed = new int[] {pwr1, pwr2, pwr3, pwr4, pwr5, pwr6, pwr7};

        // Walks upward once, raising any ceiling that is not above the one below it. Example:
        // ceilings 112, 152, 182, 212, 242 with ceiling 2 set to 190 keep ceiling 2 at 190 and
        // raise ceiling 3 from 182 to 200.
        for (int i = 1; i < 7; i++) {
            if (fixed[i] <= fixed[i - 1]) {
                // Just correct the current pwr
                if (i == changed) {
                    // Ceilings are only ever raised. Setting ceiling 2 to 100 while ceiling 1 is
                    // 112 therefore stores 113, and the set ceiling moves one above its neighbour
                    // where others move ten above.
                    fixed[i] = fixed[i - 1] + 1;
                } else {
                    fixed[i] = fixed[i - 1] + 10;
                }
            }
        }

        // One timestamp is shared by every corrected ceiling.
        final long yes = TimeInstant.currentMillis();

        for (int i = 0; i < 7; i++) {
            final boolean dirty = fixed[i] != orig[i];
            // A caller's time is kept only until the first ceiling whose value differs from what
            // was stored. From there on, the current time is used for that ceiling and every later
            // write, so setting a ceiling to a new value always stamps it with now.
            if (updateTime == null || dirty) {
                updateTime = yes;
            }
            if (dirty) {
                Log2.traceArgs(TAG, "checkFixPwrCeilSetValue corrected ceiling:", i + 1, fixed[i], updateTime);
            }
            // Ceilings that did not move, other than the one set, are not rewritten and so send no
            // broadcast.
            if (dirty || i == changed) {
                ProfileSettingKey mappedKey = null;
                switch (i) {
                    case 0:
                        mappedKey = ProfileSettingKey.PWR_ZONE_1_CEIL;
                        break;
                    case 1:
                        mappedKey = ProfileSettingKey.PWR_ZONE_2_CEIL;
                        break;
                    case 2:
                        mappedKey = ProfileSettingKey.PWR_ZONE_3_CEIL;
                        break;
                    case 3:
                        mappedKey = ProfileSettingKey.PWR_ZONE_4_CEIL;
                        break;
                    case 4:
                        mappedKey = ProfileSettingKey.PWR_ZONE_5_CEIL;
                        break;
                    case 5:
                        mappedKey = ProfileSettingKey.PWR_ZONE_6_CEIL;
                        break;
                    case 6:
                        mappedKey = ProfileSettingKey.PWR_ZONE_7_CEIL;
                        break;
                    default:
                        break;
                }
                // setUserValue does not call back into this method, so these writes cannot
                // recurse.
                setUserValue(mappedKey, fixed[i], updateTime);
            }
        }
    }

    /**
     * Heart-rate version of fixPwrCeilings over four ceilings. It adds a cap that keeps ceilings
     * 2, 3 and 4 at or below 253, 254 and 255.
     */
    public synchronized void fixHrCeilings(@NonNull ProfileSettingKey profileSettingKey,
                                           int value,
                                           @Nullable Long updateTime) {
        Log2.traceArgs(TAG, "checkFixHrCeilSetValue", profileSettingKey, value, updateTime);

        int hr1 = (int) getUserValue(ProfileSettingKey.HR_ZONE_1_CEIL);
        int hr2 = (int) getUserValue(ProfileSettingKey.HR_ZONE_2_CEIL);
        int hr3 = (int) getUserValue(ProfileSettingKey.HR_ZONE_3_CEIL);
        int hr4 = (int) getUserValue(ProfileSettingKey.HR_ZONE_4_CEIL);

        final int[] orig = new int[] {hr1, hr2, hr3, hr4};
        int changed;

        switch (profileSettingKey) {
            case HR_ZONE_1_CEIL:
                hr1 = value;
                changed = 0;
                break;
            case HR_ZONE_2_CEIL:
                hr2 = value;
                changed = 1;
                break;
            case HR_ZONE_3_CEIL:
                hr3 = value;
                changed = 2;
                break;
            case HR_ZONE_4_CEIL:
                hr4 = value;
                changed = 3;
                break;
            default:
                Log2.reportAssertion("Invalid HR ceiling " + profileSettingKey);
                return;
        }

        final int[] fixed = new int[] {hr1, hr2, hr3, hr4};

        for (int i = 1; i < 4; i++) {
            if (fixed[i] <= fixed[i - 1]) {
                // Just correct the current hr
                if (i == changed) {
                    fixed[i] = fixed[i - 1] + 1;
                } else {
                    fixed[i] = fixed[i - 1] + 10;
                }
            }

            // Keep the ceiling below 255, leaving one step for each zone above it
            final int left = 3 - i;
            // Example: ceiling 1 set to 260 pushes ceiling 2 to 270, capped at 253, then ceiling 3
            // to 254 and ceiling 4 to 255. Ceiling 1 itself is not capped.
            fixed[i] = Math.min(fixed[i], 255 - left);
        }

        final long yes = TimeInstant.currentMillis();

        // Same timestamp rule as in fixPwrCeilings.
        for (int i = 0; i < 4; i++) {
            final boolean dirty = fixed[i] != orig[i];
            if (updateTime == null || dirty) {
                updateTime = yes;
            }
            if (dirty) {
                Log2.traceArgs(TAG, "checkFixHrCeilSetValue corrected zone", i, fixed[i], updateTime);
            }
            if (dirty || i == changed) {
                ProfileSettingKey mappedKey = null;
                switch (i) {
                    case 0:
                        mappedKey = ProfileSettingKey.HR_ZONE_1_CEIL;
                        break;
                    case 1:
                        mappedKey = ProfileSettingKey.HR_ZONE_2_CEIL;
                        break;
                    case 2:
                        mappedKey = ProfileSettingKey.HR_ZONE_3_CEIL;
                        break;
                    case 3:
                        mappedKey = ProfileSettingKey.HR_ZONE_4_CEIL;
                        break;
                }
                setUserValue(mappedKey, fixed[i], updateTime);
            }
        }
    }

    /**
     * Example: age 40 stores a max of 180. The zone ceilings are left as they were.
     */
    public synchronized void resetHrMaxFromAge() {
        LOG.debug("resetHrMaxFromAge");
        setHrMax(220 - getAge());
    }

    public synchronized void resetHrZonesFromMax() {
        LOG.debug("resetHrZonesFromMax");
        resetUserHrZones(false, false);
    }

    public synchronized void resetUserHrFromAgeExcludeResting() {
        LOG.debug("resetUserHrFromAgeExcludeResting");
        resetUserHrZones(true, false);
    }

    public synchronized void resetUserHrFromAge() {
        LOG.debug("resetUserHrFromAge");
        resetUserHrZones(true, true);
    }

    /**
     * Sets the four heart-rate ceilings to 65, 75, 85 and 95 percent of the max, rounded to the
     * nearest beat. fromAge first replaces the max with 220 minus age and stores it, and
     * resetResting also sets resting to 60. All these writes share one timestamp.
     */
    public synchronized void resetUserHrZones(boolean fromAge, boolean resetResting) {
        LOG.debug("resetUserHrZones", fromAge, resetResting);
        int hrMax = getHrMax();
        if (fromAge) {
            hrMax = 220 - getAge();
        }
        float max = hrMax;
        // Example: max 180 gives 117, 135, 153 and 171. This rounding differs from the truncating
        // defaults in initDefaultValue, so max 195 gives 127 here but 126 there.
        int zone1 = Math.round(0.65f * max);
        int zone2 = Math.round(0.75f * max);
        int zone3 = Math.round(0.85f * max);
        int zone4 = Math.round(max * 0.95f);
        final long yes = TimeInstant.currentMillis();
        if (fromAge) {
            setUserValue(ProfileSettingKey.HR_MAX, hrMax, yes);
        }
        setUserValue(ProfileSettingKey.HR_ZONE_1_CEIL, zone1, yes);
        setUserValue(ProfileSettingKey.HR_ZONE_2_CEIL, zone2, yes);
        setUserValue(ProfileSettingKey.HR_ZONE_3_CEIL, zone3, yes);
        setUserValue(ProfileSettingKey.HR_ZONE_4_CEIL, zone4, yes);
        if (resetResting) {
            setUserValue(ProfileSettingKey.HR_RESTING, 60, yes);
        }
    }

    /**
     * Deletes both rates, so the next read recomputes them from the current resting and max rates
     * at 70 and 92 percent of the gap above resting.
     */
    public synchronized void resetBurnBurstZones() {
        LOG.debug("resetUserBbZonesFromRestMax");
        resetUserValue(ProfileSettingKey.HR_BURN_RATE);
        resetUserValue(ProfileSettingKey.HR_BURST_RATE);
    }

    /**
     * Replaces all seven power ceilings with fractions of FTP for the configured zone count,
     * truncated to whole watts and stamped with one time. A count outside 6 to 8 leaves them
     * unchanged.
     */
    public synchronized void resetUserPowerZonesFromFtp() {
        final int pwrZoneCount = StdCfgManager.getInstance().getPwrZoneCount();

        if ((pwrZoneCount < 6) || (pwrZoneCount > 8)) {
            Log2.errorArgs(TAG, "resetUserPowerZonesFromFtp range check fail", pwrZoneCount);
            return;
        }

        final int MAX_PWR_ZONE_CEIL = 2000;

        double ftp = getPowerFtp();

        double z1;
        double z2;
        double z3;
        double z4;
        double z5;
        double z6;
        double z7;

        // Six zones use five FTP-based ceilings; ceilings 6 and 7 are fixed at 2000 and 2001 so
        // the sequence stays increasing, though six zones do not read them. Example: FTP 200 gives
        // 112, 152, 182, 212, 242, 2000 and 2001.
        if (pwrZoneCount == 6) {
            z1 = ftp * 0.56;

            z2 = ftp * 0.76;
            z3 = ftp * 0.91;
            z4 = ftp * 1.06;
            z5 = ftp * 1.21;
            z6 = MAX_PWR_ZONE_CEIL;

            z7 = MAX_PWR_ZONE_CEIL + 1;
        } else if (pwrZoneCount == 7) {
            // Seven zones read ceilings 1 to 6; ceiling 6 sits at three times FTP and ceiling 7 at
            // the fixed 2000.
            z1 = ftp * 0.5;

            z2 = ftp * 0.87;
            z3 = ftp * 0.95;
            z4 = ftp * 1.0;
            z5 = ftp * 1.11;
            z6 = ftp * 3.0;
            z7 = MAX_PWR_ZONE_CEIL;
        } else {
            // Eight zones read all seven ceilings, each a fraction of FTP.
            z1 = ftp * 0.5;

            z2 = ftp * 0.74;
            z3 = ftp * 0.88;
            z4 = ftp * 0.95;
            z5 = ftp * 1.05;
            z6 = ftp * 1.3;

            z7 = ftp * 1.5;
        }

        final long yes = TimeInstant.currentMillis();

        setUserValue(ProfileSettingKey.PWR_ZONE_1_CEIL, (int) z1, yes);
        setUserValue(ProfileSettingKey.PWR_ZONE_2_CEIL, (int) z2, yes);
        setUserValue(ProfileSettingKey.PWR_ZONE_3_CEIL, (int) z3, yes);
        setUserValue(ProfileSettingKey.PWR_ZONE_4_CEIL, (int) z4, yes);
        setUserValue(ProfileSettingKey.PWR_ZONE_5_CEIL, (int) z5, yes);
        setUserValue(ProfileSettingKey.PWR_ZONE_6_CEIL, (int) z6, yes);
        setUserValue(ProfileSettingKey.PWR_ZONE_7_CEIL, (int) z7, yes);
    }

    /**
     * Deletes the user-level value so its next read recreates the default.
     */
    public synchronized void resetUserValue(@NonNull ProfileSettingKey key) {
        removeValue(null, NO_PROFILE_ID, key);
    }

    /**
     * Removes the value and its update time. Listeners hear of it only when a value was actually
     * present.
     */
    public synchronized void removeValue(@Nullable String appToken, int profileId, @NonNull ProfileSettingKey key) {
        Log2.noticeArgs(TAG, "removeValue", appToken, profileId, key);
        SharedPrefs store = storeFor(appToken);
        boolean removed = store.remove2(key.buildKey(profileId));
        store.remove2(key.updateTimeKey(profileId));
        if (removed) {
            notifyCfgChanged(appToken, profileId, key, null);
        }
    }

    /**
     * Clears every key in the token's store, including profile lists and update times, without
     * sending broadcasts.
     */
    protected void resetAllCfg(@Nullable String appToken) {
        LOG.warn("resetAllCfg");
        storeFor(appToken).clear2();
    }

    private int findProfileIdForWorkoutType(@NonNull String appToken, int workoutType) {
        List<Integer> profileIds = getProfileIds(appToken, false, false);

        for (int profileId : profileIds) {
            if (workoutType == getWorkoutType(appToken, profileId)) {
                return profileId;
            }
        }

        String workoutTypeName = CruxWorkoutTypeUtils.getString(getAppContext(), workoutType);

        return addAppProfile(appToken, workoutTypeName, workoutType);
    }

    /**
     * null picks the default store. Any other token gets its own store, named with the token,
     * created once and reused afterwards.
     */
    @NonNull
    private SharedPrefs storeFor(@Nullable String appToken) {
        if (appToken == null) return defaultStore;
        SharedPrefs ret = storesByAppToken.get(appToken);
        if (ret == null) {
            ret = new SharedPrefs(getAppContext(), "StdCfgManager-" + appToken);
            storesByAppToken.put(appToken, ret);
        }
        return ret;
    }

    /**
     * Store for the null token, assigned in the constructor.
     */
    @NonNull
    private final SharedPrefs defaultStore;

    /**
     * Reads a per-sensor value keyed by integer index, writing the key's default first if the
     * store lacks it.
     */
    @NonNull
    public synchronized Object getSensorCfg(@Nullable String appToken,
                                            int sensorId,
                                            @NonNull SettingKey key) {
        return getStoredValue(appToken, key.getKeyForIndex(sensorId), key);
    }

    @NonNull
    public synchronized Object getSensorCfgForSensor(@Nullable String appToken,
                                                     @NonNull CruxBoltSensorId sensorId,
                                                     @NonNull SettingKey key) {
        return getStoredValue(appToken, key.getSensorKey(sensorId), key);
    }

    /**
     * Returns -1 when the user value has never been written with an update time, for example when
     * it holds only a default.
     */
    public long getUserUpdateTime(@NonNull ProfileSettingKey key) {
        return getAppUpdateTime(null, NO_PROFILE_ID, key);
    }

    /**
     * Reads the timestamp stored next to the value, or -1 when none has been written.
     */
    public long getAppUpdateTime(@Nullable String appToken,
                                 int profileId,
                                 @NonNull ProfileSettingKey key) {
        String updateTimeKey = key.updateTimeKey(profileId);
        SharedPrefs store = storeFor(appToken);
        return store.getLong(updateTimeKey, -1L);
    }

    /**
     * Reads only the default store, so it reflects writes made with a null appToken.
     */
    public long getSensorUpdateTime(@NonNull SettingKey key, int sensorId) {
        String updateTimeKey = key.getUpdateTimeKey(sensorId);
        return defaultStore.getLong(updateTimeKey, -1L);
    }

    /**
     * Ensures the key exists with its default, then reads it as the type that key is stored as. A
     * key without a case throws AssertionError.
     */
    @NonNull
    private synchronized Object getStoredValue(@Nullable String appToken,
                                               @NonNull String storeKey,
                                               @NonNull SettingKey type) {
        final SharedPrefs store = storeFor(appToken);

        if (!store.contains(storeKey)) {
            // Creating empty
            setDefaultValue(store, type, storeKey);
        }
        switch (type) {
            case WHEEL_CIRC_MM:
            case SENSOR_LOCATION:
            case CTF_OFFSET_HZ:
                return store.getInt(storeKey, 0);

            case CRANK_LENGTH_M:
                return store.getFloat(storeKey, 0f);

            case DISPLAY_NAME:
                return store.getString(storeKey, "");

            case WHEEL_CIRC_AUTO_CAL:
                return store.getBoolean(storeKey, true);

            case HAS_CLIMB:
                return store.getBoolean(storeKey, false);

            case HAS_DIRCON:
                return store.getBoolean(storeKey, false);

            // Gear configs have no stored default. A missing or undecodable value returns a new
            // CruxElvaRexCfg(true, 0), which getElvaRexCfg filters out if it has no cogs.
            case FRONT_GEAR_CFG: {
                byte[] front = store.getByteArray(storeKey);
                if (front == null) {
                    Log2.debug(TAG, "cfg doesn't contain REAR_GEAR_CFG returning UNINIT_BIKE_GEAR_CFG");
                    return new CruxElvaRexCfg(true, 0);
                } else {
                    // The second decode argument is true for the front gear and false for the
                    // rear.
                    CruxElvaRexCfg gearCfg = CruxElvaRexCfg.decode(front, true);
                    if (gearCfg == null) {
                        Log2.warnArgs(TAG, "decoding REAR_GEAR_CFG", front, " FAILED returning UNINIT_BIKE_GEAR_CFG");
                        return new CruxElvaRexCfg(true, 0);
                    } else {
                        return gearCfg;
                    }
                }
            }

            case REAR_GEAR_CFG: {
                byte[] rear = store.getByteArray(storeKey);
                if (rear == null) {
                    Log2.debug(TAG, "cfg doesn't contain REAR_GEAR_CFG returning UNINIT_BIKE_GEAR_CFG");
                    return new CruxElvaRexCfg(true, 0);
                } else {
                    CruxElvaRexCfg gearCfg = CruxElvaRexCfg.decode(rear, false);
                    if (gearCfg == null) {
                        Log2.warnArgs(TAG, "decoding", rear, " FAILED returning UNINIT_BIKE_GEAR_CFG");
                        return new CruxElvaRexCfg(true, 0);
                    } else {
                        return gearCfg;
                    }
                }
            }

            // A missing list reads as a new empty list.
            case ENABLED_CLM_TYPES: {
                List<Integer> ret = store.getIntList(storeKey);
                if (ret == null) {
                    ret = new ArrayList<>();
                }
                return ret;
            }

            case ODOMETER_M: {
                long odometer = 4294967295L;
                long stored = store.getLong(storeKey, 4294967295L);
                // A stored -1 is removed and read as the 4294967295 unset marker, so the next read
                // stores the marker as the default.
                if (stored == -1L) {
                    store.remove2(storeKey);
                } else {
                    odometer = stored;
                }
                return odometer;
            }

            case CHARGE_COUNT:
                return store.getInt(storeKey, 65535);

            case CLOUD_DEVICE_ID:
                return store.getInt(storeKey, -1);

            // Reached only for a SettingKey with no case above.
            default:
                throw new AssertionError(storeKey);
        }
    }

    /**
     * Writes the first-read default for a sensor key. Gear configs get none here; getStoredValue
     * supplies a fallback for them.
     */
    private void setDefaultValue(@NonNull SharedPrefs store, @NonNull SettingKey type, @NonNull String storeKey) {
        switch (type) {
            case WHEEL_CIRC_MM:
            case CTF_OFFSET_HZ:
                store.putInt2(storeKey, 0);
                break;
            case SENSOR_LOCATION:
                store.putInt2(storeKey, 255);
                break;
            case CRANK_LENGTH_M:
                store.putFloat2(storeKey, 0f);
                break;
            case DISPLAY_NAME:
                store.putString2(storeKey, "");
                break;
            case WHEEL_CIRC_AUTO_CAL:
                store.putBoolean2(storeKey, true);
                break;
            case HAS_CLIMB:
                store.putBoolean2(storeKey, false);
                break;
            case HAS_DIRCON:
                store.putBoolean2(storeKey, false);
                break;
            case ENABLED_CLM_TYPES:
                store.putIntList(storeKey, new ArrayList<>());
                break;
            case ODOMETER_M:
                store.putLong2(storeKey, 4294967295L);
                break;
            case CHARGE_COUNT:
                store.putInt2(storeKey, 65535);
                break;
            case CLOUD_DEVICE_ID:
                store.putInt2(storeKey, -1);
                break;
            default:
                break;
        }
    }

    /**
     * Writes the first-read default for a settings key, without an update time. Several defaults
     * read other settings through the getters, so one missing key can create defaults for others:
     * the heart-rate ceilings need HR_MAX, which needs the date of birth.
     */
    private void initDefaultValue(@NonNull SharedPrefs store,
                                  @Nullable String appToken,
                                  int profileId,
                                  @NonNull ProfileSettingKey type) {
        String storeKey = type.buildKey(profileId);

        switch (type) {
            // Truncated, unlike the rounding in resetUserHrZones. Example: max 195 gives 126, 146,
            // 165 and 185.
            case HR_ZONE_1_CEIL:
                store.putInt2(storeKey, (int) (getHrMax() * 0.65));
                break;
            case HR_ZONE_2_CEIL:
                store.putInt2(storeKey, (int) (getHrMax() * 0.75));
                break;
            case HR_ZONE_3_CEIL:
                store.putInt2(storeKey, (int) (getHrMax() * 0.85));
                break;
            case HR_ZONE_4_CEIL:
                store.putInt2(storeKey, (int) (getHrMax() * 0.95));
                break;

            // Power ceilings start from a fixed table, not from FTP; resetUserPowerZonesFromFtp
            // recomputes them.
            case PWR_ZONE_1_CEIL:
                store.putInt2(storeKey, RadarConstants.PERIOD_TABLE[0]);
                break;
            case PWR_ZONE_2_CEIL:
                store.putInt2(storeKey, RadarConstants.PERIOD_TABLE[1]);
                break;
            case PWR_ZONE_3_CEIL:
                store.putInt2(storeKey, RadarConstants.PERIOD_TABLE[2]);
                break;
            case PWR_ZONE_4_CEIL:
                store.putInt2(storeKey, RadarConstants.PERIOD_TABLE[3]);
                break;
            case PWR_ZONE_5_CEIL:
                store.putInt2(storeKey, RadarConstants.PERIOD_TABLE[4]);
                break;
            case PWR_ZONE_6_CEIL:
                store.putInt2(storeKey, RadarConstants.PERIOD_TABLE[5]);
                break;
            case PWR_ZONE_7_CEIL:
                store.putInt2(storeKey, RadarConstants.PERIOD_TABLE[6]);
                break;

            case DOUBLE_TAP_ACTION:
                store.putInt2(storeKey, ButtonAction.NONE.getCode());
                break;

            case PROFILE_IDS: {
                // Migrate the profile IDs stored under the old key "61" into a list
                Set<Integer> ids = store.getIntSet("61");
                Log2.infoArgs(TAG, "initDefault migrating", ids.size(), "profile IDs to list");
                store.putIntList(storeKey, new ArrayList<>(ids));
                break;
            }

            // Depends on the profile's workout type, which may itself get its default first.
            case AUTO_LAP_MODE:
                store.putInt2(storeKey, CruxCfgDefaults.getAutoLapDefault(getWorkoutType(appToken, profileId)));
                break;

            case WORKOUT_TYPE:
                store.putInt2(storeKey, 0);
                break;

            // Also depends on the user's metric setting at the moment the default is written.
            case AUTO_LAP_DIST:
                store.putInt2(storeKey, (int) CruxCfgDefaults.getAutoLapDistanceM(getWorkoutType(appToken, profileId), isMetricSpeedDistance()));
                break;

            // Ten minutes, stored as 600 seconds.
            case AUTO_LAP_TIME:
                store.putInt2(storeKey, (int) TimeUnit.MINUTES.toSeconds(10L));
                break;

            case HEIGHT_CM:
                store.putInt2(storeKey, 180); // Default to 1.8m
                break;

            // 220 minus the age from the stored date of birth. Example: age 25 gives 195.
            case HR_MAX: {
                int riderHrMax = 220 - this.getAge();
                store.putInt2(storeKey, riderHrMax);
                break;
            }
            case HR_RESTING: {
                store.putInt2(storeKey, 60);
                break;
            }
            // Sits 70 percent of the way from resting to max. Example: resting 60 and max 195 give
            // 135 × 0.7 + 60 = 154.5, stored as 154.
            case HR_BURN_RATE: {
                int limit = getHrAtRest();
                int riderHrBurn = (int) ((getHrMax() - limit) * 0.7f + limit); // 70%
                store.putInt2(storeKey, riderHrBurn);
                break;
            }
            // Same formula at 92 percent: resting 60 and max 195 give 184.2, stored as 184.
            case HR_BURST_RATE: {
                int limit = getHrAtRest();
                int riderHrPeak = (int) ((getHrMax() - limit) * 0.92f + limit); // 92%
                store.putInt2(storeKey, riderHrPeak);
                break;
            }

            case POWER_FTP:
                store.putInt2(storeKey, 200);
                break;

            case WEIGHT_HG:
                store.putInt2(storeKey, 75 * 10); // 75.0kg
                break;

            case PWR_ZONE_COUNT: {
                store.putInt2(storeKey, 6);
                break;
            }

            case FIRST_DAY_OF_WEEK:
                store.putInt2(storeKey, Calendar.MONDAY);
                break;

            case LIFESTYLE:
                store.putInt2(storeKey, 1);
                break;
            case TARGET_DAILY_CALORIES:
                store.putInt2(storeKey, 500);
                break;
            case TARGET_WEEKLY_CALORIES:
                store.putInt2(storeKey, 19250);
                break;
            case TARGET_WEEKLY_ACTIVE_TIME:
                store.putInt2(storeKey, 210);
                break;

            // Carries over a counter kept under the key "nextProfileId", or starts at 1.
            case PROFILE_ID_NEXT: {
                int nextProfileId = store.getInt("nextProfileId", 1);
                store.putInt2(storeKey, nextProfileId);
                break;
            }

            case GPS_OVERRIDE:
                store.putInt2(storeKey, 0);
                break;

            case WORKOUT_START_COUNTDOWN_SEC:
            case PMS_SESSION_INDEX:
                store.putInt2(storeKey, 0);
                break;

            case APP_PROFILE:
                store.putInt2(storeKey, 0);
                break;

            case LOG_LEVEL:
                store.putInt2(storeKey, 5);
                break;

            // Taken from a boolean under key "29": true or missing gives 0, false gives 1.
            case GENDER: {
                final boolean male = store.getBoolean("29", true);
                store.putInt2(storeKey, (male ? 0 : 1));
                break;
            }

            case TARGET_DAILY_STEPS:
                store.putLong2(storeKey, 10_000L);
                break;
            case TARGET_WEEKLY_BIKE_DISTANCE:
                store.putLong2(storeKey, 70_000L);
                break;
            case TARGET_WEEKLY_RUN_DISTANCE:
                store.putLong2(storeKey, 5000L);
                break;
            case TARGET_WEEKLY_SWIM_DISTANCE:
                store.putLong2(storeKey, 2000L);
                break;

            case PROFILE_ID:
                store.putInt2(storeKey, NO_PROFILE_ID);
                break;

            // Non-zero only for bike workouts while the static auto-pause switch is on, so the
            // profile's workout type is read first.
            case AUTO_PAUSE_SPEED:
                if (isAutoPauseEnabled(appToken, profileId)) {
                    store.putFloat2(storeKey, getAutoPauseSpeedDefault(appToken, profileId));
                } else {
                    store.putFloat2(storeKey, 0f);
                }
                break;

            case SPD_ZONE_1_CEIL:
                store.putFloat2(storeKey, RadarConstants.LEVEL_STEPS[0]);
                break;
            case SPD_ZONE_2_CEIL:
                store.putFloat2(storeKey, RadarConstants.LEVEL_STEPS[1]);
                break;
            case SPD_ZONE_3_CEIL:
                store.putFloat2(storeKey, RadarConstants.LEVEL_STEPS[2]);
                break;
            case SPD_ZONE_4_CEIL:
                store.putFloat2(storeKey, RadarConstants.LEVEL_STEPS[3]);
                break;

            // 25 × 365 days before now, fixed at the moment of the first read.
            case DOB: {
                final TimeInstant dob = TimeInstant.now().minusDuration(TimePeriod.ofDays(25 * 365));
                store.putLong2(storeKey, dob.getEpochMillis());
                break;
            }

            // Off in debuggable builds, on otherwise.
            case AUTO_UPLOAD_ENABLED:
                if (AppEnv.isDebuggable(getAppContext())) {
                    store.putBoolean2(storeKey, false);
                } else {
                    store.putBoolean2(storeKey, true);
                }
                break;

            case METRIC_SPEED_DISTANCE:
            case METRIC_ELEVATION:
            case METRIC_TEMPERATURE:
            case METRIC_WEIGHT:
                store.putBoolean2(storeKey, false);
                break;

            // On in debuggable builds, off otherwise.
            case WAHOOCLOUD_STAGING_PERMITTED:
                if (AppEnv.isDebuggable(getAppContext())) {
                    store.putBoolean2(storeKey, true);
                } else {
                    store.putBoolean2(storeKey, false);
                }
                break;

            case INCLUDE_ZERO_IN_AVG_CADENCE:
            case LIVE_TRACK_SHOW_ON_MAP:
            case AUTO_POST_LT_URL_TO_FACEBOOK:
            case AUTO_POST_LT_URL_TO_TWITTER:
            case TODAYS_PLAN_WORLD_TOUR:
            case AUTO_RIVAL_DATA_BROADCAST:
            case LIVE_TRACKING_ENABLED:
                store.putBoolean2(storeKey, false);
                break;

            case INCLUDE_ZERO_IN_AVG_POWER:
            case PLAN_AUTO_LAP_ON_INTERVAL:
                store.putBoolean2(storeKey, true);
                break;

            // Taken from the system time format at the first read; syncLocaleAndTimeFmt refreshes
            // it later.
            case TIME_FMT: {
                store.putString2(storeKey, ((SimpleDateFormat) DateFormat.getTimeFormat(getAppContext())).toLocalizedPattern());
                break;
            }

            case EMAIL:
            case FIRST_NAME:
            case LAST_NAME:
            case AVATAR_PATH:
            case RELEASE_CHANNEL:
                store.putString2(storeKey, "");
                break;

            // Named after the profile's workout type as text.
            case PROFILE_NAME: {
                int sport = getWorkoutType(appToken, profileId);
                store.putString2(storeKey, CruxWorkoutTypeUtils.getString(getAppContext(), sport));
                break;
            }

            // Byte values start from the same fixed arrays getProfileValue falls back to when
            // stored bytes are missing.
            case AUTO_UPLOAD_MASK:
                store.putByteArray(storeKey, RadarConstants.FILL_BYTES);
                break;
            case RADAR_CFG:
                store.putByteArray(storeKey, RadarConstants.RADAR_CFG_BYTES);
                break;
            case ENABLED_CLM_TYPES:
                store.putByteArray(storeKey, RadarConstants.ZERO_PAIR);
                break;
            case PMS_CFG:
                store.putByteArray(storeKey, RadarConstants.EMPTY_DATA);
                break;

            // Only the language part of the default locale is stored.
            case LOCALE:
                store.putString2(storeKey, RadarConstants.DEFAULT_LOCALE.getLanguage());
                break;

            // Keys with no case here, such as TIME_ZONE and AUTO_POST_LT_URL_TO_EMAILS, store
            // nothing, so each of their reads comes here again.
            default:
                break;
        }
    }

    /**
     * Central read path for ProfileSettingKey. It resolves the token and profile, writes a default
     * if the key is missing, then returns the value boxed in the type its key uses; callers cast
     * the Object.
     */
    @androidx.annotation.AnyThread
    @NonNull
    public synchronized Object getProfileValue(@Nullable String appToken,
                                               @Nullable Integer profileId,
                                               @NonNull ProfileSettingKey key) {
        // Resolved before the store is chosen, so a subclass mapping decides both the store and
        // the current profile read below.
        if (appToken == null) {
            appToken = getDefaultAppToken(key);
        }

        SharedPrefs store = storeFor(appToken);

        // null means the token's selected profile; a token with none selected resolves to
        // NO_PROFILE_ID.
        if (profileId == null) {
            profileId = getProfileId(appToken);
        }

        String storeKey = key.buildKey(profileId);

        // Lazy defaults: the first read of each key under each profile writes its value.
        if (!store.contains(storeKey)) {
            initDefaultValue(store, appToken, profileId, key);
        }

        switch (key) {
            case HR_ZONE_1_CEIL:
            case HR_ZONE_2_CEIL:
            case HR_ZONE_3_CEIL:
            case HR_ZONE_4_CEIL:
            case PWR_ZONE_1_CEIL:
            case PWR_ZONE_2_CEIL:
            case PWR_ZONE_3_CEIL:
            case PWR_ZONE_4_CEIL:
            case PWR_ZONE_5_CEIL:
            case PWR_ZONE_6_CEIL:
            case PWR_ZONE_7_CEIL:
            case AUTO_LAP_DIST:
            case AUTO_LAP_TIME:
            case HEIGHT_CM:
            case HR_MAX:
            case HR_RESTING:
            case HR_BURN_RATE:
            case HR_BURST_RATE:
            case POWER_FTP:
            case WEIGHT_HG:
            case PWR_ZONE_COUNT:
            case FIRST_DAY_OF_WEEK:
            case LIFESTYLE:
            case TARGET_DAILY_CALORIES:
            case TARGET_WEEKLY_CALORIES:
            case TARGET_WEEKLY_ACTIVE_TIME:
            case PROFILE_ID_NEXT:
            case GPS_OVERRIDE:
            case WORKOUT_START_COUNTDOWN_SEC:
            case PMS_SESSION_INDEX:
            case APP_PROFILE:
            case LOG_LEVEL:
            case GENDER:
                return store.getInt(storeKey, 0);

            case DOUBLE_TAP_ACTION: {
                int code = store.getInt(storeKey, -1);
                ButtonAction ret = ButtonAction.fromCode(code);
                if (ret == null) {
                    LOG.error("getValue", key, "invalid code", code);
                    ret = ButtonAction.NONE;
                }
                return ret;
            }

            case AUTO_POST_LT_URL_TO_EMAILS:
                return store.getStringSetCopy(storeKey);

            case PROFILE_IDS: {
                // NO_PROFILE_ID is always kept at the end of the list
                List<Integer> list = store.getIntListOrEmpty(storeKey);
                list.remove(Integer.valueOf(NO_PROFILE_ID));
                list.add(NO_PROFILE_ID);
                return list;
            }

            case AUTO_LAP_MODE:
                return store.getInt(storeKey, 0);

            // -1 marks a missing value; it is reported, then read as 0.
            case WORKOUT_TYPE: {
                int val = store.getInt(storeKey, -1);
                if (val == -1) {
                    LOG.error("getValue", key, "invalid code", val);
                    val = 0;
                }
                return val;
            }

            case TARGET_DAILY_STEPS:
            case TARGET_WEEKLY_BIKE_DISTANCE:
            case TARGET_WEEKLY_RUN_DISTANCE:
            case TARGET_WEEKLY_SWIM_DISTANCE:
                return store.getLong(storeKey, 0L);

            case PROFILE_ID:
                return store.getInt(storeKey, NO_PROFILE_ID);

            case AUTO_PAUSE_SPEED:
            case SPD_ZONE_1_CEIL:
            case SPD_ZONE_2_CEIL:
            case SPD_ZONE_3_CEIL:
            case SPD_ZONE_4_CEIL:
                return store.getFloat(storeKey, 0f);

            case DOB: {
                long epochMillis = store.getLong(storeKey, 0L);
                return TimeInstant.ofEpochMillis(epochMillis);
            }

            case AUTO_UPLOAD_ENABLED:
            case METRIC_SPEED_DISTANCE:
            case METRIC_ELEVATION:
            case METRIC_TEMPERATURE:
            case METRIC_WEIGHT:
            case WAHOOCLOUD_STAGING_PERMITTED:
            case INCLUDE_ZERO_IN_AVG_CADENCE:
            case INCLUDE_ZERO_IN_AVG_POWER:
            case LIVE_TRACK_SHOW_ON_MAP:
            case AUTO_POST_LT_URL_TO_FACEBOOK:
            case AUTO_POST_LT_URL_TO_TWITTER:
            case PLAN_AUTO_LAP_ON_INTERVAL:
            case TODAYS_PLAN_WORLD_TOUR:
            case AUTO_RIVAL_DATA_BROADCAST:
                return store.getBoolean(storeKey, false);

            // The true fallback applies only while the key is absent; initDefaultValue stores
            // false for it.
            case LIVE_TRACKING_ENABLED:
                return store.getBoolean(storeKey, true);

            case TIME_FMT:
            case EMAIL:
            case FIRST_NAME:
            case LAST_NAME:
            case AVATAR_PATH:
            case PROFILE_NAME:
            case RELEASE_CHANNEL:
                return store.getString(storeKey, "");

            // Not read from the store: this is always the current default time zone.
            case TIME_ZONE:
                return TimeZone.getDefault();

            // These arrays are the fallback when the stored bytes are missing.
            case AUTO_UPLOAD_MASK:
                return store.getByteArrayOrDefault(storeKey, RadarConstants.FILL_BYTES);
            case RADAR_CFG:
                return store.getByteArrayOrDefault(storeKey, RadarConstants.RADAR_CFG_BYTES);
            case ENABLED_CLM_TYPES:
                return store.getByteArrayOrDefault(storeKey, RadarConstants.ZERO_PAIR);
            case PMS_CFG:
                return store.getByteArrayOrDefault(storeKey, RadarConstants.EMPTY_DATA);

            // Parses the language_COUNTRY form written by setValueInternal. Example: "fr_CA" gives
            // Locale("fr", "CA") and "fr" gives Locale("fr"); a string with more parts is used
            // whole as the language.
            case LOCALE: {
                String strLocale = store.getString(storeKey, "");

                String[] localeParts = strLocale.split("_");

                Locale ret;
                if (localeParts.length == 1) {
                    ret = new Locale(localeParts[0]);
                } else if (localeParts.length == 2) {
                    ret = new Locale(localeParts[0], localeParts[1]);
                } else {
                    ret = new Locale(strLocale);
                }

                return ret;
            }

            default:
                throw new AssertionError(storeKey);
        }
    }

    /**
     * Central write path. It stores the value in the type its key uses, records an update time,
     * and on success invalidates the cached track config and broadcasts. A value of the wrong
     * boxed type throws inside the try, is logged, and gives false with no update time written.
     */
    public synchronized boolean setValueInternal(@Nullable String appToken,
                                                 int profileId,
                                                 @NonNull ProfileSettingKey key,
                                                 @NonNull Object value,
                                                 @Nullable Long updateTime,
                                                 @Nullable String intentTag) {
        final SharedPrefs store = storeFor(appToken);
        boolean success = false;

        String storeKey;

        LOG.debug("setValue", appToken, profileId, key, LogFormat.toDisplayString(value));
        // Keys are built per profile, so the same key under NO_PROFILE_ID and under a real profile
        // are separate entries.
        storeKey = key.buildKey(profileId);

        try {
            switch (key) {
                case HR_ZONE_1_CEIL:
                case HR_ZONE_2_CEIL:
                case HR_ZONE_3_CEIL:
                case HR_ZONE_4_CEIL:
                case PWR_ZONE_1_CEIL:
                case PWR_ZONE_2_CEIL:
                case PWR_ZONE_3_CEIL:
                case PWR_ZONE_4_CEIL:
                case PWR_ZONE_5_CEIL:
                case PWR_ZONE_6_CEIL:
                case PWR_ZONE_7_CEIL:
                case AUTO_LAP_MODE:
                case AUTO_LAP_DIST:
                case AUTO_LAP_TIME:
                case HEIGHT_CM:
                case HR_MAX:
                case HR_RESTING:
                case HR_BURN_RATE:
                case HR_BURST_RATE:
                case POWER_FTP:
                case WEIGHT_HG:
                case PWR_ZONE_COUNT:
                case FIRST_DAY_OF_WEEK:
                case LIFESTYLE:
                case TARGET_DAILY_CALORIES:
                case TARGET_WEEKLY_CALORIES:
                case TARGET_WEEKLY_ACTIVE_TIME:
                case PROFILE_ID_NEXT:
                case GPS_OVERRIDE:
                case WORKOUT_START_COUNTDOWN_SEC:
                case PMS_SESSION_INDEX:
                case APP_PROFILE:
                case GENDER:
                case PROFILE_ID:
                    success = store.putInt2(storeKey, (int) value);
                    break;

                case DOUBLE_TAP_ACTION: {
                    int code = ((ButtonAction) value).getCode();
                    success = store.putInt2(storeKey, code);
                    break;
                }

                case AUTO_POST_LT_URL_TO_EMAILS:
                    success = store.putStringSet(storeKey, (Set<String>) value);
                    break;

                case PROFILE_IDS:
                    success = store.putIntList(storeKey, (List<Integer>) value);
                    break;

                case WORKOUT_TYPE:
                    success = store.putInt2(storeKey, (int) value);
                    break;

                case LOG_LEVEL: {
                    int logLevel = (int) value;
                    success = store.putInt2(storeKey, logLevel);
                    // The default app's level is applied to the logger straight away
                    if (appToken == null) {
                        Log2.setLogLevel(fixLogLevel(getAppContext(), logLevel));
                    }
                    break;
                }

                case TARGET_DAILY_STEPS:
                case TARGET_WEEKLY_BIKE_DISTANCE:
                case TARGET_WEEKLY_RUN_DISTANCE:
                case TARGET_WEEKLY_SWIM_DISTANCE:
                    success = store.putLong2(storeKey, (long) value);
                    break;

                case AUTO_PAUSE_SPEED:
                case SPD_ZONE_1_CEIL:
                case SPD_ZONE_2_CEIL:
                case SPD_ZONE_3_CEIL:
                case SPD_ZONE_4_CEIL:
                    success = store.putFloat2(storeKey, (float) value);
                    break;

                case DOB: {
                    long epochMillis = ((TimeInstant) value).getEpochMillis();
                    success = store.putLong2(storeKey, epochMillis);
                    break;
                }

                case AUTO_UPLOAD_ENABLED:
                case METRIC_SPEED_DISTANCE:
                case METRIC_ELEVATION:
                case METRIC_TEMPERATURE:
                case METRIC_WEIGHT:
                case WAHOOCLOUD_STAGING_PERMITTED:
                case INCLUDE_ZERO_IN_AVG_CADENCE:
                case INCLUDE_ZERO_IN_AVG_POWER:
                case LIVE_TRACK_SHOW_ON_MAP:
                case AUTO_POST_LT_URL_TO_FACEBOOK:
                case AUTO_POST_LT_URL_TO_TWITTER:
                case PLAN_AUTO_LAP_ON_INTERVAL:
                case TODAYS_PLAN_WORLD_TOUR:
                case AUTO_RIVAL_DATA_BROADCAST:
                case LIVE_TRACKING_ENABLED:
                    success = store.putBoolean2(storeKey, (boolean) value);
                    break;

                case TIME_FMT:
                case EMAIL:
                case FIRST_NAME:
                case LAST_NAME:
                case AVATAR_PATH:
                case PROFILE_NAME:
                case RELEASE_CHANNEL:
                    success = store.putString2(storeKey, (String) value);
                    break;

                case AUTO_UPLOAD_MASK:
                case RADAR_CFG:
                case ENABLED_CLM_TYPES:
                case PMS_CFG:
                    success = store.putByteArray(storeKey, (byte[]) value);
                    break;

                // Stored as the language plus _COUNTRY when a country is set, matching the parse
                // in getProfileValue. Example: Locale("fr", "CA") becomes "fr_CA".
                case LOCALE: {
                    Locale locale = (Locale) value;

                    StringBuilder builder = new StringBuilder();
                    String localeValue = locale.getLanguage();
                    String country = locale.getCountry();
                    builder.append(localeValue);
                    if (country.length() > 0) {
                        builder.append("_").append(country);
                    }

                    success = store.putString2(storeKey, builder.toString());
                    break;
                }

                // Keys with no case, such as TIME_ZONE, are not stored and report false, though
                // the update time below is still written.
                default:
                    success = false;
                    break;
            }
            if (updateTime == null) {
                updateTime = TimeInstant.currentMillis();
            }
            String keyString = key.updateTimeKey(profileId);
            // The update time is written whether or not the value write succeeded.
            store.putLong2(keyString, updateTime);
            // Listeners hear only of successful writes.
            if (success) {
                notifyCfgChanged(appToken, profileId, key, intentTag);
            }
        } catch (Exception e) {
            // Exceptions, for example a ClassCastException from a value of the wrong type, end
            // here, and the method returns false.
            LOG.debug("setValue Exception", e);
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Shared sensor write for both key forms: stores the value by type and stamps the given
     * update-time key with the current clock. It sends no broadcast; setSensorValue does that on
     * success.
     */
    private synchronized boolean storeSensorValue(@Nullable String appToken,
                                                  @NonNull String storeKey,
                                                  @NonNull SettingKey type,
                                                  @NonNull Object value,
                                                  @Nullable String intentTag,
                                                  @NonNull String updateTimeKey) {
        LOG.debug("setValue", storeKey, type, LogFormat.toDisplayString(value));

        final SharedPrefs store = storeFor(appToken);
        boolean success = false;

        try {
            switch (type) {
                case WHEEL_CIRC_MM:
                case SENSOR_LOCATION:
                case CTF_OFFSET_HZ:
                case CHARGE_COUNT:
                case CLOUD_DEVICE_ID:
                    success = store.putInt2(storeKey, (int) value);
                    break;

                case CRANK_LENGTH_M:
                    success = store.putFloat2(storeKey, (float) value);
                    break;

                case DISPLAY_NAME:
                    success = store.putString2(storeKey, (String) value);
                    break;

                case WHEEL_CIRC_AUTO_CAL:
                case HAS_CLIMB:
                case HAS_DIRCON:
                    success = store.putBoolean2(storeKey, (boolean) value);
                    break;

                case FRONT_GEAR_CFG:
                case REAR_GEAR_CFG: {
                    CruxElvaRexCfg elvaRexCfg = (CruxElvaRexCfg) value;
                    byte[] bytes = elvaRexCfg.encode();
                    // An empty encoding counts as failure, and nothing is stored.
                    if (bytes.length == 0) {
                        Log2.error(TAG, "setValue cruxElvaRexCfg encode failed");
                        success = false;
                    } else {
                        success = store.putByteArray(storeKey, bytes);
                    }
                    break;
                }

                case ENABLED_CLM_TYPES:
                    success = store.putIntList(storeKey, (List<Integer>) value);
                    break;

                case ODOMETER_M:
                    success = store.putLong2(storeKey, (long) value);
                    break;

                default:
                    success = false;
                    break;
            }
            // Written even when the value write failed or the type had no case.
            store.putLong2(updateTimeKey, TimeInstant.currentMillis());
        } catch (Exception e) {
            LOG.debug("setValue Exception", e);
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Integer-index form: stores the value and, on success, invalidates the track config entry and
     * broadcasts a sensor change.
     */
    public synchronized boolean setSensorValue(@Nullable String appToken,
                                               int sensorId,
                                               @NonNull SettingKey type,
                                               @NonNull Object value,
                                               @Nullable String intentTag) {
        boolean success = storeSensorValue(appToken, type.getKeyForIndex(sensorId), type, value, intentTag, type.getUpdateTimeKey(sensorId));
        if (success) {
            notifySensorCfgChanged(appToken, sensorId, type, intentTag);
        }
        return success;
    }

    /**
     * Sensor-ID form: stores the value and its update time but, unlike setSensorValue, sends no
     * broadcast and invalidates nothing.
     */
    public synchronized boolean setSensorValueForSensor(@Nullable String appToken,
                                                        @NonNull CruxBoltSensorId sensorId,
                                                        @NonNull SettingKey type,
                                                        @NonNull Object value,
                                                        @Nullable String intentTag) {
        final String storeKey = type.getSensorKey(sensorId);
        final String updateTimeKey = type.getSensorUpdateTimeKey(sensorId);
        return storeSensorValue(appToken, storeKey, type, value, intentTag, updateTimeKey);
    }

    /**
     * An override must call super so the cache entry is still dropped and the broadcast still goes
     * out.
     */
    @androidx.annotation.CallSuper
    protected void notifySensorCfgChanged(@Nullable String appToken,
                                          int sensorId,
                                          @NonNull SettingKey type,
                                          @Nullable String intentTag) {
        trackCfgProvider.invalidateObjectSetting(sensorId, type);

        CfgChangeReceiver.sendSensorCfgChangedBroadcast(getAppContext(), appToken, sensorId, type, intentTag);
    }

    /**
     * Invalidates the cached entry before broadcasting; an override must call super for both to
     * happen.
     */
    @androidx.annotation.CallSuper
    protected void notifyCfgChanged(@Nullable String appToken,
                                    int profileId,
                                    @NonNull ProfileSettingKey key,
                                    @Nullable String intentTag) {
        trackCfgProvider.invalidateSetting(profileId, key);

        CfgChangeReceiver.sendCfgChangedBroadcast(getAppContext(), appToken, profileId, key, intentTag);
    }

    /**
     * Served from the holder whose entries the notify methods invalidate.
     */
    @NonNull
    public CruxTrackCfg getTrackCfg() {
        return trackCfgProvider.getTrackCfg();
    }
}
