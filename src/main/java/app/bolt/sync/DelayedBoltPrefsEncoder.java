/*
 * Collects changes to user settings, per-profile app settings, per-sensor settings and POIs. After
 * a short quiet period it encodes the current value of each changed item into a fresh
 * CruxBoltPrefs off the main thread and passes that to the subclass's commitPrefs. Queue methods
 * store only which item changed, under the pending monitor, and restart a single delayed handler
 * callback that starts a background task running flushPending. Recording is refused until enable
 * is called, and always when the ForceV1 flag was set at construction. The sync methods skip the
 * queue: they drop the matching pending entries, encode every setting of one kind (or of one
 * sensor) and commit at once.
 */
package app.bolt.sync;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.config2.FileManager;
import app.env.NamedHandler;
import app.env.ThreadChecker;
import app.log.Log2;
import app.protocol.config.BoltCfgPacket;
import app.protocol.config.CompCfgPacket;
import app.protocol.config.SensorCfgPacket;
import app.bolt.transfer.BoltDeviceApi.BikeSetting;
import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import app.bolt.transfer.BoltDeviceApi.ProfileField;
import app.units.TimeInstant;
import app.util.TimedAsyncTask;

import com.ralrevio.crux.product_specific.bolt.CruxBoltPoi;
import com.ralrevio.crux.product_specific.bolt.CruxBoltPrefs;
import com.ralrevio.crux.utility.CruxPrefs;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Records changes to Bolt prefs and, shortly after the last change, encodes them into CruxPrefs
 * in one batch on a background thread.
 */
@SuppressLint("UseSparseArrays")
public abstract class DelayedBoltPrefsEncoder {

    /**
     * Log tag, also used as the handler's name and the background task's label.
     */
    @NonNull
    private static final String TAG = "CruxBoltPrefsDelayedEncoder";

    /**
     * Holds the queued changes; its monitor guards every read and write of its fields, including
     * dirty, from any thread.
     */
    @NonNull
    private final PendingChanges pending = new PendingChanges();

    /**
     * Holds at most one waiting sync callback, because scheduleSync clears it before posting.
     */
    private final NamedHandler handler = new NamedHandler(TAG);

    /**
     * Passed to every config lookup and log call below; may be null.
     */
    @Nullable
    private final String key;

    /**
     * Read once; when true, canSync returns false whatever enable did, so no change can be queued.
     */
    private final boolean forceV1;

    public DelayedBoltPrefsEncoder(@Nullable String key) {
        this.key = key;
        this.forceV1 = FileManager.isFlagEnabled("cfg_CruxBoltPrefsDelayedEncoder_ForceV1Cfg");
    }

    /**
     * Delay sync a little in case there are multiple changes
     */
    private void scheduleSync() {
        // Cancels any earlier sync still waiting, so a burst of changes restarts the timer and
        // yields one flush: three quick queue calls post three callbacks, but only the last one
        // runs.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            @SuppressLint("StaticFieldLeak")
            public void run() {
                // flushPending asserts it is not on the main thread, so the flush runs inside this
                // background task rather than directly in the handler callback.
                new TimedAsyncTask<Void, Void, Void>(TAG, "sync") {
                    @Override
                    @Nullable
                    protected Void onBackground(@NonNull Void[] params) {
                        flushPending();
                        return null;
                    }
                }.start();
            }
        }, 20);
    }

    public boolean queueAppSetting(int profileId, @NonNull DeviceSetting setting) {
        // The check and the insert share the lock, so a change cannot slip in while flushPending
        // swaps the sets out.
        synchronized (pending) {
            // When syncing is disabled the change is not recorded and the caller gets false.
            if (!canSync())
                return false;
            Log2.verbose(TAG, "add", profileId, setting);
            // Only the (setting, profile) pair is stored and the value is read from the config
            // manager at flush time, so repeated changes to one pair collapse to one set entry and
            // the latest value is sent.
            pending.appSettings.add(new AppChange(setting, profileId));
        }
        // Called after the lock is released, since posting only touches the handler.
        scheduleSync();
        return true;
    }

    public boolean queueUserSetting(@NonNull ProfileField setting) {
        synchronized (pending) {
            if (!canSync())
                return false;

            Log2.verbose(TAG, "add", setting);
            // Fields dedupe by their own equality; the value is looked up at flush.
            pending.userSettings.add(setting);
        }
        scheduleSync();
        return true;
    }

    public boolean queuePoi(@NonNull CruxBoltPoi poi) {
        synchronized (pending) {
            if (!canSync())
                return false;

            Log2.verbose(TAG, "add", poi);
            // Keyed by token, so a later POI with the same token replaces the earlier one; unlike
            // the settings, the POI object itself is what gets registered.
            pending.pois.put(poi.getToken(), poi);
        }
        scheduleSync();
        return true;
    }

    public boolean queueSensorSetting(@Nullable String key, int sensorId, @NonNull BikeSetting sensor) {
        synchronized (pending) {
            if (!canSync())
                return false;

            // The key parameter is only logged here; lookups at flush use the instance's key.
            Log2.verbose(TAG, "add", key, sensorId, sensor);
            pending.sensorSettings.add(new SensorChange(sensor, sensorId));
        }
        scheduleSync();
        return true;
    }
    
    /**
     * Must be called before any queue method can succeed; nothing shown here clears the flag
     * again.
     */
    public void enable() {
        synchronized (pending) {
            pending.dirty = true;
        }
    }

    public boolean canSync() {
        synchronized (pending) {
            return !forceV1 && pending.dirty;
        }
    }
    
    /**
     * Encodes the app prefs of all profiles and commits them immediately.
     */
    public void syncAllApps(int syncFlags) {

        BoltCfgManager cfgManager = BoltCfgManager.getInstance2();
        synchronized (pending) {
            // Pending app changes are dropped because every app setting of every profile is
            // written below; a change queued after this point stays queued and is sent again by
            // the next flush.
            pending.appSettings.clear();
        }
        
        List<Integer> profileIds = cfgManager.getProfileIds(null, true, true);

        int count = 0;
        CruxBoltPrefs prefs = new CruxBoltPrefs();
        for (int profileId : profileIds) {
            CruxPrefs appPrefs = prefs.registerAppPrefs(profileId);
            // A profile whose app prefs cannot be registered is skipped and adds nothing to count.
            if (appPrefs == null) {
                Log2.error(TAG, "syncNow registerAppPrefs FAILED");
                continue;
            }
            for (DeviceSetting setting : DeviceSetting.VALUES) {
                Object value = cfgManager.getBoltCfgValue(key, profileId, setting);
                Log2.debug(TAG, "syncAllAppCfgNow", key, profileId, setting, value);
                BoltCfgPacket.saveToPrefs(appPrefs, setting, value);
                count++;
            }
        }

        // Counts settings actually written: with 2 profiles, one failing registration and 10
        // settings, this logs "10 items over 2 profiles".
        Log2.verbose(TAG, "syncAllAppCfgNow", count + " items over " + profileIds.size() + " profiles");
        
        // Commits at once with the caller's flags; unlike the queue methods, this path never
        // consults canSync.
        commitPrefs(syncFlags, prefs, "syncAllAppCfgNow");
    }
    
    
    /**
     * Encodes the prefs of the given sensor and commits them immediately.
     */
    public void syncSensors(int syncFlags, int addr) {

        BoltCfgManager cfgManager = BoltCfgManager.getInstance2();
        CruxBoltPrefs prefs = new CruxBoltPrefs();
        CruxPrefs sensorPrefs = prefs.registerSensorPrefs(addr);

        // Remove any pending changes for this sensor
        synchronized (pending) {
            // Removes only changes for this address, because all of its settings are written
            // below; pending changes for other sensors are still sent by the next flush.
            Iterator<SensorChange> iterator = pending.sensorSettings.iterator();
            while (iterator.hasNext()) {
                SensorChange next = iterator.next();
                if (next.sensorId == addr)
                    iterator.remove();
            }
        }
        
        for (BikeSetting setting : BikeSetting.VALUES) {
            Object value = cfgManager.getSensorCfgValue(key, addr, setting);
            // If registration failed, the values are still read but nothing is written, and the
            // prefs are still committed.
            if (sensorPrefs != null) {
                SensorCfgPacket.saveToPrefs(sensorPrefs, setting, value);
            }
        }
        
        commitPrefs(syncFlags, prefs, "syncAllBSensorCfgNow");
    }
    
    
    /**
     * Encodes all user prefs and commits them immediately.
     */
    public void syncAllUsers(int syncFlags) {

        BoltCfgManager cfgManager = BoltCfgManager.getInstance2();
        CruxBoltPrefs prefs = new CruxBoltPrefs();
        CruxPrefs userPrefs = prefs.registerUserPrefs();
        synchronized (pending) {
            // Pending user changes are dropped because every field is written below.
            pending.userSettings.clear();
        }

        if (userPrefs != null) {
            for (ProfileField setting : ProfileField.VALUES) {
                Object value = cfgManager.getCfgValue(setting);
                Log2.verbose(TAG, "syncAllUserCfgNow", key, setting, value);
                CompCfgPacket.saveToPrefs(userPrefs, setting, value);

                // Fields flagged by isAckRequiredAlt also carry the time their value was set, when
                // the config manager has one.
                if (setting.isAckRequiredAlt()) {
                    TimeInstant date = cfgManager.getCfgDate(setting);
                    if (date != null)
                        userPrefs.putUpdateTime(setting.getCode(), date);
                }
            }
        }

        commitPrefs(syncFlags, prefs, "syncAllUserCfgNow");
    }

    @WorkerThread
    public void flushPending() {
        // Throws on the main thread; scheduleSync always calls this from a background task.
        ThreadChecker.assertNotOnMainThread();

        Set<ProfileField> users;
        Set<AppChange> apps;
        Set<SensorChange> sensors;
        Map<String, CruxBoltPoi> poisToSync;

        // Takes the current collections and installs fresh ones under the lock, then encodes
        // outside it, so queue calls made during encoding go into the new sets and schedule
        // another flush instead of blocking.
        synchronized (pending) {
            users = pending.userSettings;
            apps = pending.appSettings;
            sensors = pending.sensorSettings;
            poisToSync = pending.pois;

            pending.userSettings = new HashSet<>();
            pending.appSettings = new HashSet<>();
            pending.sensorSettings = new HashSet<>();
            pending.pois = new HashMap<>();
        }

        BoltCfgManager cfgManager = BoltCfgManager.getInstance2();
        CruxBoltPrefs prefs = new CruxBoltPrefs();

        // Bolt User Prefs
        CruxPrefs userPrefs = prefs.registerUserPrefs();
        // A failed user registration only skips the user settings; app, sensor and POI changes are
        // still encoded.
        if (userPrefs != null) {
            for (ProfileField setting : users) {
                Object value = cfgManager.getCfgValue(setting);
                Log2.verbose(TAG, "syncNow", key, setting, value);
                CompCfgPacket.saveToPrefs(userPrefs, setting, value);

                if (setting.isAckRequiredAlt()) {
                    TimeInstant date = cfgManager.getCfgDate(setting);
                    if (date != null)
                        userPrefs.putUpdateTime(setting.getCode(), date);
                }
            }
        } else {
            Log2.error(TAG, "syncNow registerUserPrefs FAILED");
        }

        // Bolt App Prefs
        for (AppChange appChange : apps) {
            // Called once per change, so a profile with several changes is registered several
            // times.
            CruxPrefs appPrefs = prefs.registerAppPrefs(appChange.profileId);
            if (appPrefs == null) {
                Log2.error(TAG, "syncNow registerAppPrefs FAILED");
                continue;
            }
            // The value is read now, not when the change was queued.
            Object value = cfgManager.getBoltCfgValue(key, appChange.profileId, appChange.setting);
            Log2.debug(TAG, "syncNow", key, appChange.profileId, appChange.setting, value);
            BoltCfgPacket.saveToPrefs(appPrefs, appChange.setting, value);
        }

        // Sensors
        for (SensorChange sensorChange : sensors) {
            CruxPrefs sensorPrefs = prefs.registerSensorPrefs(sensorChange.sensorId);
            if (sensorPrefs == null) {
                Log2.error(TAG, "syncNow registerSensorPrefs FAILED");
                continue;
            }
            Object value = cfgManager.getSensorCfgValue(key, sensorChange.sensorId, sensorChange.sensor);
            SensorCfgPacket.saveToPrefs(sensorPrefs, sensorChange.sensor, value);
        }

        // POIs
        for (CruxBoltPoi poi : poisToSync.values()) prefs.registerPoi(poi);

        // Committed with flags 0, even when every collection was empty.
        commitPrefs(0, prefs, "syncNow");
    }

    /**
     * Receives the fully built prefs; syncFlags comes from the sync methods' callers or is 0 for a
     * queued flush, and tag names the calling step.
     */
    protected abstract void commitPrefs(int syncFlags, @NonNull CruxBoltPrefs prefs, @NonNull String tag);

    //
    // CHANGE CLASSES
    //
    
    private static class PendingChanges {

        /**
         * Not final, because flushPending replaces each collection with a new one; all access goes
         * through the outer pending monitor.
         */
        @NonNull
        Set<ProfileField> userSettings = new HashSet<>();

        @NonNull
        Set<AppChange> appSettings = new HashSet<>();

        @NonNull
        Set<SensorChange> sensorSettings = new HashSet<>();

        @NonNull
        Map<String, CruxBoltPoi> pois = new HashMap<>();

        /**
         * Set only by enable; canSync requires it.
         */
        boolean dirty = false;
    }

    /**
     * Identifies a changed app setting by setting and profile only, so the set keeps one entry per
     * pair whatever the value.
     */
    private static class AppChange {
        @NonNull
        final DeviceSetting setting;
        final int profileId;

        private AppChange(@NonNull DeviceSetting setting, int profileId) {
            this.setting = setting;
            this.profileId = profileId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            // Requires the exact class, so a subclass instance never equals an AppChange.
            if (o == null || !AppChange.class.equals(o.getClass()))
                return false;

            AppChange other = (AppChange) o;
            if (this.profileId != other.profileId)
                return false;
            return this.setting == other.setting;
        }

        @Override
        public int hashCode() {
            // Equal objects share setting and profileId, so their hashes match; for profileId 2
            // this is setting.hashCode() * 31 + 2.
            return setting.hashCode() * 31 + profileId;
        }
    }

    /**
     * Identifies a changed sensor setting by setting and sensor address, with the same equality
     * rules as AppChange.
     */
    private static class SensorChange {
        @NonNull
        final BikeSetting sensor;
        final int sensorId;

        private SensorChange(@NonNull BikeSetting sensor, int sensorId) {
            this.sensor = sensor;
            this.sensorId = sensorId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || !SensorChange.class.equals(o.getClass()))
                return false;

            SensorChange other = (SensorChange) o;
            if (this.sensorId != other.sensorId)
                return false;
            return this.sensor == other.sensor;
        }

        @Override
        public int hashCode() {
            // Built the same way as AppChange's hash, with the sensor address in place of the
            // profile.
            return sensor.hashCode() * 31 + sensorId;
        }

    }
}
