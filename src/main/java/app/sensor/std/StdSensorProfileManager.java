/*
 * Keeps, in several SharedPrefs files, which sensor connection parameter sets and sensor finder
 * queries are paired to which user profile, plus each profile's name and selected flag. The
 * profile list holds an "id-selected" boolean and an "id-name" string per profile and a
 * nextProfileId counter; a profile exists when its selected key is present. DEFAULT_PROFILE_ID
 * needs no entry there and has fixed stores of its own, while other profiles get per-id stores
 * opened by name on each lookup, which return null for unknown ids. Mutating methods write the
 * stores first and then send ProfileBroadcasts so listeners can reread state. A receiver attached
 * in onStart3 and detached in onStop lets shell broadcasts drive selection, deletion and pairing
 * by advertised name.
 */
package app.sensor.std;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.util2.TypeConverter;
import app.log.Log2;
import app.log.LogFormat;
import app.log.PrefixLogger;
import app.util.SharedPrefs;
import app.receiver.SimpleReceiver;
import app.env.ThreadChecker;
import app.units.TimePeriod;
import app.sensor.model.ConnectionParamsSet;
import broadcast.BroadcastSender;
import app.config2.StdCfgManager;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores lists of paired sensors per profile
 */
public class StdSensorProfileManager extends StdManager {

    private static final String TAG = "StdSensorProfileManager";

    /**
     * Id of the profile whose pairings live in the unsuffixed stores; getPairedStore and
     * getPairedQueryStore accept it without checking the profile list, and getProfileIds adds it
     * on request whether or not it is selected.
     */
    public static final int DEFAULT_PROFILE_ID = 65535;

    @NonNull
    public static StdSensorProfileManager getInstance() {
        // The manager is looked up from StdApp on the first call and cached in the static field
        // for later calls.
        if (instance == null) {
            instance = StdApp.getManager(StdSensorProfileManager.class);
        }
        return instance;
    }

    /**
     * Sends and receives the profile broadcasts: the senders are static, and a listener subclasses
     * this and overrides the empty on... hooks, which onIntentReceived calls for each action
     * registered in configureFilter.
     */
    public static class ProfileBroadcasts extends BroadcastSender {

        private static final String ACTION_PREFIX = "StdSensorProfileManager.";

        private static final String CHANGED_ACTION = ACTION_PREFIX + "CHANGED";

        private static final String PAIRED_ACTION = ACTION_PREFIX + "PAIRED";

        private static final String UNPAIRED_ACTION = ACTION_PREFIX + "UNPAIRED";

        private static final String FINDER_PAIRED_ACTION = ACTION_PREFIX + "FINDER_PAIRED";

        private static final String FINDER_UNPAIRED_ACTION = ACTION_PREFIX + "FINDER_UNPAIRED";

        /**
         * Carries no extras, so onChanged gets no details of what changed.
         */
        private static void sendChanged(@NonNull Context context) {
            final Intent intent = new Intent(CHANGED_ACTION);
            sendIntent(context, intent);
        }

        /**
         * Carries the query id and an optional tag; the receiving side drops the broadcast when
         * queryId is null.
         */
        private static void sendFinderPaired(@NonNull Context context, @Nullable final String queryId, @Nullable String intentTag) {
            final Intent intent = new Intent(FINDER_PAIRED_ACTION);
            intent.putExtra("queryId", queryId);
            intent.putExtra("intentTag", intentTag);
            sendIntent(context, intent);
        }

        static void sendFinderUnpaired(@NonNull Context context, @Nullable final String queryId, @Nullable String intentTag) {
            final Intent intent = new Intent(FINDER_UNPAIRED_ACTION);
            intent.putExtra("queryId", queryId);
            intent.putExtra("intentTag", intentTag);
            sendIntent(context, intent);
        }

        /**
         * The sensor id travels as an int extra; the receiver reads it with -1 as the default and
         * drops the broadcast on -1, so a sensor id of -1 never reaches onPaired or onUnpaired.
         */
        private static void sendPaired(@NonNull Context context, final int sensorId, @Nullable String intentTag) {
            final Intent intent = new Intent(PAIRED_ACTION);
            intent.putExtra("sensorId", sensorId);
            intent.putExtra("intentTag", intentTag);
            sendIntent(context, intent);
        }

        static void sendUnpaired(@NonNull Context context, final int sensorId, @Nullable String intentTag) {
            final Intent intent = new Intent(UNPAIRED_ACTION);
            intent.putExtra("sensorId", sensorId);
            intent.putExtra("intentTag", intentTag);
            sendIntent(context, intent);
        }

        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            // Each case checks its required extra before calling the hook; the optional intentTag
            // extra is passed through as the hooks' btleAdvName argument, null when absent.
            switch (action) {
                case CHANGED_ACTION:
                    onChanged();
                    break;
                case PAIRED_ACTION: {
                    final int sensorId = intent.getIntExtra("sensorId", -1);
                    if (sensorId == -1) return;
                    onPaired(sensorId, intent.getStringExtra("intentTag"));
                    break;
                }
                case UNPAIRED_ACTION: {
                    final int sensorId = intent.getIntExtra("sensorId", -1);
                    if (sensorId == -1) return;
                    onUnpaired(sensorId, intent.getStringExtra("intentTag"));
                    break;
                }
                case FINDER_PAIRED_ACTION: {
                    final String queryId = intent.getStringExtra("queryId");
                    if (queryId == null) return;
                    onFinderPaired(queryId, intent.getStringExtra("intentTag"));
                    break;
                }
                case FINDER_UNPAIRED_ACTION: {
                    final String queryId = intent.getStringExtra("queryId");
                    if (queryId == null) return;
                    onFinderUnpaired(queryId, intent.getStringExtra("intentTag"));
                    break;
                }
            }
        }

        /**
         * Registers all five actions, matching the cases handled in onIntentReceived.
         */
        @Override
        protected final void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(CHANGED_ACTION);
            filter.addAction(PAIRED_ACTION);
            filter.addAction(UNPAIRED_ACTION);
            filter.addAction(FINDER_PAIRED_ACTION);
            filter.addAction(FINDER_UNPAIRED_ACTION);
        }

        /**
         * Hooks do nothing by default, so a subclass overrides only the events it needs.
         */
        protected void onChanged() {
        }

        protected void onPaired(int sensorId, @Nullable String btleAdvName) {
        }

        protected void onUnpaired(int sensorId, @Nullable String btleAdvName) {
        }

        protected void onFinderPaired(@NonNull String queryId, @Nullable String btleAdvName) {
        }

        protected void onFinderUnpaired(@NonNull String queryId, @Nullable String btleAdvName) {
        }
    }

    /**
     * Intent actions that can be sent to the device (e.g. via adb) to manage profiles and pairings
     */
    private static class ADB {
        /**
         * This prefix differs from the one in ProfileBroadcasts, so shell commands and the
         * internal change broadcasts go through separate filters and receivers.
         */
        final static String ACTION_PREFIX = "com.ralrevio.support.stdsensors.StdSensorProfileManager.";
        final static String SELECT_PROFILE_ACTION = ACTION_PREFIX + "SELECT_PROFILE";
        final static String UNSELECT_PROFILE_ACTION = ACTION_PREFIX + "UNSELECT_PROFILE";
        final static String ADD_PROFILE_ACTION = ACTION_PREFIX + "ADD_PROFILE";
        final static String UNSELECT_ALL_ACTION = ACTION_PREFIX + "UNSELECT_ALL_PROFILES";
        final static String DELETE_ALL_ACTION = ACTION_PREFIX + "DELETE_ALL_PROFILES";
        final static String PAIR_BY_BTLE_ADV_NAME_ACTION = ACTION_PREFIX + "PAIR_BY_BTLE_ADV_NAME";
    }

    /**
     * Handles the shell actions; it is attached in onStart3 and detached in onStop.
     */
    private final @NonNull SimpleReceiver adbReceiver = new SimpleReceiver() {
        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            Log2.warn(TAG, "<< ADB onReceive", action);

            final int key;

            // The action is first mapped to a small key so the second switch can share one failure
            // path: a case that finds its extra missing breaks out to the error log instead of
            // returning.
            switch (action) {
                case ADB.SELECT_PROFILE_ACTION:
                    key = 0;
                    break;
                case ADB.UNSELECT_PROFILE_ACTION:
                    key = 1;
                    break;
                case ADB.ADD_PROFILE_ACTION:
                    key = 2;
                    break;
                case ADB.UNSELECT_ALL_ACTION:
                    key = 3;
                    break;
                case ADB.DELETE_ALL_ACTION:
                    key = 4;
                    break;
                case ADB.PAIR_BY_BTLE_ADV_NAME_ACTION:
                    key = 5;
                    break;
                default:
                    key = -1;
                    break;
            }

            switch (key) {
                case 3:
                    unselectAll();
                    return;
                // deleteAll asserts it is not on the main thread before doing any work.
                case 4:
                    deleteAll();
                    return;
                case 0: {
                    // adb shell am broadcast -a com.ralrevio.support.stdsensors.StdSensorProfileManager.SELECT_PROFILE --ei profileId <profileId>
                    final int profileId = intent.getIntExtra("profileId", -1);
                    // -1 is the default for a missing extra, so an explicit profileId of -1 is
                    // treated as missing and ends in the FAILED log.
                    if (profileId != -1) {
                        // unique=true clears every other profile's selected flag before setting
                        // this one.
                        select(profileId, true);
                        return;
                    }
                    break;
                }
                case 1: {
                    // adb shell am broadcast -a com.ralrevio.support.stdsensors.StdSensorProfileManager.UNSELECT_PROFILE --ei profileId <profileId>
                    final int profileId = intent.getIntExtra("profileId", -1);
                    if (profileId != -1) {
                        unselect(profileId);
                        return;
                    }
                    break;
                }
                case 2: {
                    // adb shell am broadcast -a com.ralrevio.support.stdsensors.StdSensorProfileManager.ADD_PROFILE --ei profileId <profileId>
                    final int profileId = intent.getIntExtra("profileId", -1);
                    if (profileId != -1) {
                        // Only sets this profile's selected flag without clearing others; it does
                        // not create a profile, and select fails for an id that is not in the
                        // list.
                        select(profileId, false);
                        return;
                    }
                    break;
                }
                case 5: {
                    // Pairs by advertised name to the default profile: the query matches the given
                    // name and requires a newly discovered sensor, and pairQuery stores it and
                    // broadcasts the change.
                    final String btleAdvName = intent.getStringExtra("btleAdvName");
                    if (btleAdvName != null) {
                        final SensorQuery sensorQuery = new SensorQuery().setName(btleAdvName).requireNewlyDiscovered();
                        final SensorFinderQuery finderQuery = new SensorFinderQuery(btleAdvName, sensorQuery);
                        pairQuery(finderQuery, DEFAULT_PROFILE_ID);
                        return;
                    }
                    break;
                }
            }
            // Reached for an unknown action or when a required extra is missing.
            Log2.error(TAG, "onReceive", action, "FAILED");
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter intentFilter) {
            intentFilter.addAction(ADB.SELECT_PROFILE_ACTION);
            intentFilter.addAction(ADB.UNSELECT_PROFILE_ACTION);
            intentFilter.addAction(ADB.ADD_PROFILE_ACTION);
            intentFilter.addAction(ADB.UNSELECT_ALL_ACTION);
            intentFilter.addAction(ADB.DELETE_ALL_ACTION);
            intentFilter.addAction(ADB.PAIR_BY_BTLE_ADV_NAME_ACTION);
        }
    };

    @SuppressLint("StaticFieldLeak")
    private static StdSensorProfileManager instance;

    /**
     * Full list of profiles
     */
    private final @NonNull SharedPrefs profileList;

    /**
     * Recovers the id from a selected key, e.g. "12-selected" gives 12; keys without the suffix,
     * such as "12-name" or "nextProfileId", give null, and a non-numeric prefix is logged and
     * gives null. Callers use this to pick out the selected-flag keys when scanning all keys.
     */
    private static @Nullable Integer profileIdFromSelectedKey(@NonNull String selectedKey) {
        if (!selectedKey.contains("-selected")) return null;
        final String tmp = selectedKey.replace("-selected", "");
        final Integer profileId = TypeConverter.parseInteger(tmp);
        if (profileId == null) {
            Log2.error(TAG, "fromSelectedKey invalid profileId in key", selectedKey);
            return null;
        }
        return profileId;
    }

    @NonNull
    private static String nameKey(int profileId) {
        return profileId + "-name";
    }

    @NonNull
    private static String selectedKey(int profileId) {
        // The presence of this key is what makes a profile exist (see hasProfile); its boolean
        // value is the selection flag.
        return profileId + "-selected";
    }

    /**
     * cpSetId => cpSet json
     */
    private final @NonNull SharedPrefs cpSetStore;

    /**
     * (cpSetId, sensorId)
     */
    private final @NonNull SharedPrefs sensorIdStore;

    /**
     * pairedStore (cpSetId, empty string)
     */
    private final @NonNull SharedPrefs pairedStore;

    @Nullable
    private SharedPrefs getPairedStore(final int profileId) {
        // The default profile uses the pairedStore field; any other id must have a selected key in
        // the profile list, and then a store named with the id is opened on each call. Null means
        // the id is unknown, and callers treat it as "no profile".
        if (profileId == DEFAULT_PROFILE_ID) {
            return pairedStore;
        } else {
            if (hasProfile(profileId)) {
                // BSensorStore-Paired-XYZ
                return new SharedPrefs(getAppContext(), "BSensorStore-Paired-" + profileId);
            } else {
                return null;
            }
        }
    }

    @Nullable
    private SharedPrefs getPairedQueryStore(int profileId) {
        // Same lookup for pairings to finder queries, except that the default profile's store is
        // also opened by name on each call. Keys are query keys and values are encoded queries.
        if (profileId == DEFAULT_PROFILE_ID) {
            return new SharedPrefs(getAppContext(), "StdSensorProfileManager-PairedQueryPrefs");
        } else {
            if (hasProfile(profileId)) {
                // StdSensorProfileManager-PairedQueryPrefs-XYZ
                return new SharedPrefs(getAppContext(), "StdSensorProfileManager-PairedQueryPrefs" + "-" + profileId);
            } else {
                return null;
            }
        }
    }

    private boolean hasProfile(int profileId) {
        return profileList.contains(selectedKey(profileId));
    }

    public StdSensorProfileManager(@NonNull Context context) {
        // Opens the profile list and the three shared stores by fixed names; per-profile stores
        // are opened later on demand.
        super(context);
        profileList = new SharedPrefs(context, "StdSensorProfileManager-ProfileList");
        cpSetStore = new SharedPrefs(context, "BSensorStore-CpSets");
        sensorIdStore = new SharedPrefs(context, "BSensorStore-Ids");
        pairedStore = new SharedPrefs(context, "BSensorStore-Paired");
    }

    //region onStart onStop

    @CallSuper
    @Override
    protected void onStart3() {
        Log2.info(TAG, "onStart");
        final Context appContext = getAppContext();
        // Attaching the shell receiver here pairs with the detach in onStop.
        adbReceiver.attach(appContext);
    }

    @CallSuper
    @Override
    protected void onStop() {
        Log2.info(TAG, "onStop");
        adbReceiver.detach();
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    //endregion

    /**
     * Add a profile to the profile manager
     *
     * @param name user name for the profile
     * @return the profileId
     */
    public int addProfile(@NonNull String name) {
        // Ids come from a counter that starts at 0: on an empty list the first call returns 0 and
        // stores 1, and the next returns 1. New profiles start unselected.
        final int profileId = profileList.getInt("nextProfileId", 0);
        profileList.putInt2("nextProfileId", profileId + 1);
        Log2.verbose(TAG, "addProfile", profileId, name);
        final String selectedKey = selectedKey(profileId);
        profileList.putBoolean2(selectedKey, false);
        final String nameKey = nameKey(profileId);
        profileList.putString2(nameKey, name);
        return profileId;
    }

    /**
     * Note calling addProfile after this will return a DIFFERENT profile to the one added here
     */
    public void addProfileBumpingCounter(final int profileId, @NonNull String name) {
        // Unlike addProfile the id is given, and the counter only moves forward: with
        // nextProfileId 3, adding id 7 sets it to 8, while adding id 1 leaves it at 3. An existing
        // id is overwritten, its name replaced and its selection reset to false, while its
        // pairings stay.
        Log2.verbose(TAG, "addProfileWithId_bumpAutoIncrem", profileId, name);
        final int nextProfileId = profileList.getInt("nextProfileId", 0);
        if (profileId >= nextProfileId) {
            profileList.putInt2("nextProfileId", profileId + 1);
        }
        final String selectedKey = selectedKey(profileId);
        profileList.putBoolean2(selectedKey, false);
        final String nameKey = nameKey(profileId);
        profileList.putString2(nameKey, name);
    }

    protected void addProfileKeepingCounter(final int profileId, @NonNull String name) {
        // Leaves nextProfileId untouched, so if the id is at or above the counter a later
        // addProfile can return the same id and overwrite it; e.g. with the counter at 2, adding
        // id 2 here and then calling addProfile returns 2 again and resets its name and flag.
        Log2.verbose(TAG, "addProfileWithId_bypassAutoIncrem", profileId, name);
        final String selectedKey = selectedKey(profileId);
        profileList.putBoolean2(selectedKey, false);
        final String nameKey = nameKey(profileId);
        profileList.putString2(nameKey, name);
    }

    /**
     * Deletes everything related to a profile, including (pairings, queries, ...).
     *
     * @return true if the profile's entries were removed from the profile list
     */
    public boolean deleteProfile(int profileId) {
        // Once the selected key is gone, both store lookups return null for a non-default id, so
        // the pairing files could no longer be found and cleared.
        Log2.info(TAG, "delete", profileId);

        // Look the stores up while the profile still exists
        final SharedPrefs pairedStore = getPairedStore(profileId);
        final SharedPrefs pairedQueryStore = getPairedQueryStore(profileId);

        // Only the profile-list removals count toward the result, so clearing the pairing stores
        // alone sends no broadcast; for DEFAULT_PROFILE_ID with no list entries the default stores
        // are still cleared below, yet false is returned.
        boolean deleted = false;
        deleted |= profileList.remove2(nameKey(profileId));
        deleted |= profileList.remove2(selectedKey(profileId));

        if (pairedStore != null) {
            pairedStore.clearAllAndDelete();
        }

        if (pairedQueryStore != null) {
            pairedQueryStore.clearAllAndDelete();
        }

        if (deleted) {
            ProfileBroadcasts.sendChanged(getAppContext());
        }

        return deleted;
    }

    /**
     * WARNING This will delete all profiles
     */
    @WorkerThread
    public boolean deleteAll() {
        // Must run off the main thread because it enumerates stores by name pattern and deletes
        // each one.
        ThreadChecker.assertNotOnMainThread();
        final long t0 = TimePeriod.upTimeMs();
        Log2.info(TAG, "deleteAll");

        boolean deleted = false;

        // Clearing the list also drops nextProfileId, so numbering restarts at 0. The return value
        // and the broadcast depend only on this clear.
        deleted |= profileList.clear2();

        final Context context = getAppContext();

        // The trailing dash in both patterns matches per-profile stores only; the default
        // profile's paired and query stores, cpSetStore and sensorIdStore are left as they are.
        final List<SharedPrefs> pairedStores = SharedPrefs.getAllMatching(context, "^BSensorStore-Paired-.*");
        for (SharedPrefs pairedStore : pairedStores) {
            Log2.info(TAG, "deleteAll", pairedStore);
            pairedStore.clearAllAndDelete();
        }

        final List<SharedPrefs> pairedQueryStores = SharedPrefs.getAllMatching(context, "^StdSensorProfileManager-PairedQueryPrefs-.*");
        for (SharedPrefs pairedQueryStore : pairedQueryStores) {
            Log2.info(TAG, "deleteAll", pairedQueryStore);
            pairedQueryStore.clearAllAndDelete();
        }

        if (deleted) {
            ProfileBroadcasts.sendChanged(context);
        }

        Log2.verbose(TAG, "deleteAll took", TimePeriod.msSince(t0), "ms");

        return deleted;
    }

    /**
     * Scans the profile list for selected keys: with forSelectedOnly only those whose flag is true
     * are returned, otherwise every profile. The default id is added when asked for, selected or
     * not. E.g. with 0-selected=true and 1-selected=false, (true, true) gives {0, 65535} and
     * (false, false) gives {0, 1}.
     */
    @NonNull
    public Set<Integer> getProfileIds(boolean forSelectedOnly, boolean includeDefaultProfile) {
        final boolean forAllProfiles = !forSelectedOnly;
        final Set<Integer> profileIds = new HashSet<>();
        for (String key : profileList.getKeys()) {
            final Integer profileId = profileIdFromSelectedKey(key);
            if (profileId == null) continue;
            if (forAllProfiles || profileList.getBoolean(key, false)) {
                profileIds.add(profileId);
            }
        }
        if (includeDefaultProfile) {
            profileIds.add(DEFAULT_PROFILE_ID);
        }
        return profileIds;
    }

    /**
     * Reads the JSON written by saveCpSet; a missing id passes an empty string to deserialize.
     */
    @Nullable
    public ConnectionParamsSet getCpSet(@NonNull String cpSetId) {
        final String jsonStr = cpSetStore.getString(cpSetId, "");
        return ConnectionParamsSet.deserialize(jsonStr);
    }

    /**
     * Unions the cpSets paired to the chosen profiles plus the default profile, with duplicates
     * merged by the set. Ids whose JSON fails to deserialize are collected and, once a profile's
     * scan is done, removed from that profile's paired store and from cpSetStore; the cpSetStore
     * removal drops the JSON for every profile.
     */
    @NonNull
    public Collection<ConnectionParamsSet> getPairedCpSets(boolean forSelectedOnly) {
        final long t0 = TimePeriod.upTimeMs();
        final Set<ConnectionParamsSet> cpSets = new HashSet<>();

        for (int profileId : getProfileIds(forSelectedOnly, true)) {

            SharedPrefs pairedStore = getPairedStore(profileId);
            Set<String> cpSetIds = pairedStore.getAll().keySet();

            Set<String> dodgyCpSetIds = new HashSet<>();

            for (String cpSetId : cpSetIds) {
                final String cpSetJsonStr = cpSetStore.getString(cpSetId, "");
                ConnectionParamsSet cpSet = ConnectionParamsSet.deserialize(cpSetJsonStr);

                if (cpSet != null) {
                    cpSets.add(cpSet);
                } else {
                    Log2.error(TAG, "getPairedCpSets failed to parse", cpSetId);
                    dodgyCpSetIds.add(cpSetId);
                }
            }

            if (!dodgyCpSetIds.isEmpty()) {
                for (String dodgyCpSetId : dodgyCpSetIds) {
                    pairedStore.remove2(dodgyCpSetId);
                    cpSetStore.remove2(dodgyCpSetId);
                }
            }
        }


        Log2.verbose(TAG, "getPairedCpSets took", TimePeriod.msSince(t0), "ms");

        return cpSets;
    }

    /**
     * Works like one pass of getPairedCpSets for a single id, including the removal of unparsable
     * entries, but an unknown id is logged and yields an empty collection.
     */
    @NonNull
    public Collection<ConnectionParamsSet> getPairedCpSetsForProfile(int profileId) {
        final long t0 = TimePeriod.upTimeMs();
        final Set<ConnectionParamsSet> cpSets = new HashSet<>();

        SharedPrefs pairedStore = getPairedStore(profileId);
        if (pairedStore == null) {
            Log2.error(TAG, "getPairedCpSetsForProfile no profile", profileId);
            return cpSets;
        }
        Set<String> cpSetIds = pairedStore.getAll().keySet();

        Set<String> dodgyCpSetIds = new HashSet<>();

        for (String cpSetId : cpSetIds) {
            final String cpSetJsonStr = cpSetStore.getString(cpSetId, "");
            ConnectionParamsSet cpSet = ConnectionParamsSet.deserialize(cpSetJsonStr);
            if (cpSet != null) {
                cpSets.add(cpSet);
            } else {
                Log2.error(TAG, "getPairedCpSetsForProfile failed to parse", cpSetId);
                dodgyCpSetIds.add(cpSetId);
            }
        }

        if (!dodgyCpSetIds.isEmpty()) {
            for (String dodgyCpSetId : dodgyCpSetIds) {
                pairedStore.remove2(dodgyCpSetId);
                cpSetStore.remove2(dodgyCpSetId);
            }
        }

        Log2.verbose(TAG, "getPairedCpSetsForProfile took", TimePeriod.msSince(t0), "ms");

        return cpSets;
    }

    /**
     * Collects queries from selected profiles and the default profile, keyed by query id; if two
     * profiles hold the same id, the one read last wins. Entries with no bytes, or whose bytes
     * fail to decode, are removed from their store during the scan.
     */
    @NonNull
    public Map<String, SensorFinderQuery> getPairedQueries() {
        final Map<String, SensorFinderQuery> rv = new HashMap<>();

        for (int profileId : getProfileIds(true, true)) {
            final SharedPrefs pairedQueryStore = getPairedQueryStore(profileId);
            if (pairedQueryStore == null) {
                Log2.error(TAG, "getPairedQueries no queryPrefs", profileId);
                continue;
            }

            final Set<String> pairedQueryIds = pairedQueryStore.getKeys();
            Log2.info(TAG, "getPairedQueries", pairedQueryStore, pairedQueryIds.size(), "paired queries");

            for (String queryId : pairedQueryIds) {

                final byte[] bytes = pairedQueryStore.getByteArray(queryId);
                if (bytes == null) {
                    Log2.error(TAG, "refreshQueries no data at", queryId);
                    pairedQueryStore.remove2(queryId);
                    continue;
                }

                final SensorFinderQuery sensorFinderQuery = SensorFinderQuery.decode(bytes);
                if (sensorFinderQuery == null) {
                    Log2.error(TAG, "refreshQueries decode failed", queryId, LogFormat.toDisplayString(bytes));
                    pairedQueryStore.remove2(queryId);
                    continue;
                }

                Log2.info(TAG, "refreshQueries", queryId, sensorFinderQuery);
                rv.put(queryId, sensorFinderQuery);
            }
        }

        return rv;
    }

    /**
     * Looks only at non-default profiles the sensor matches, asks StdCfgManager for each one's
     * workout type under settingKey, and returns the first that equals value. Candidates come from
     * a HashSet, so when several match, which one is returned is not fixed; null means none
     * matched.
     */
    @Nullable
    public Integer findProfileIdFor(@NonNull StdSensor sensor, @Nullable String settingKey, int value) {
        final Collection<Integer> profileIds = getProfileIdsFor(sensor);
        final StdCfgManager cfgManager = StdCfgManager.getInstance();
        for (Integer profileId : profileIds) {
            final int current = cfgManager.getWorkoutType(settingKey, profileId);
            if (profileId != null && current == value) return profileId;
        }
        return null;
    }

    /**
     * Falls back to defaultValue when no name is stored for the id, which covers unknown ids and
     * the default profile unless setProfileName was called for it.
     */
    @NonNull
    public String getProfileName(int profileId, @NonNull String defaultValue) {
        final String nameKey = nameKey(profileId);
        return profileList.getString(nameKey, defaultValue);
    }

    @NonNull
    public Collection<Integer> getProfileIdsFor(@NonNull StdSensor sensor) {
        final Set<Integer> rv = new HashSet<>();
        for (int profileId : getProfileIds(false, false)) {
            if (matchesProfile(sensor, profileId)) {
                rv.add(profileId);
            }
        }
        return rv;
    }

    /**
     * Returns the id assigned by saveCpSet; an unsaved cpSet also gives 0, the same value as the
     * first id ever assigned.
     */
    public int getSensorId(@NonNull ConnectionParamsSet cpSet) {
        return sensorIdStore.getInt(cpSet.getId(), 0);
    }

    /**
     * False for an unknown profile, because the store lookup returns null.
     */
    public boolean isCpSetPairedTo(@NonNull ConnectionParamsSet cpSet, final int profileId) {
        final SharedPrefs pairedStore = getPairedStore(profileId);
        return pairedStore != null && pairedStore.contains(cpSet.getId());
    }

    /**
     * A sensor matches if its own connection params are paired to the profile or, failing that, if
     * SensorFinder knows a query for its sensor id and that query's key is paired to the profile.
     */
    public boolean matchesProfile(@NonNull StdSensor sensor, int profileId) {
        if (isCpSetPairedTo(sensor.getDeviceParams(), profileId)) {
            return true;
        }
        final SensorFinder sensorFinder = SensorFinder.getInstance();
        final SensorFinderQuery query = sensorFinder.findQueryBySensorId(sensor.getSensorId());
        if (query != null) {
            return isQueryPairedTo(query.getKey(), profileId);
        } else {
            return false;
        }
    }

    public boolean isQueryPairedTo(@NonNull String queryKey, final int profileId) {
        final SharedPrefs pairedQueryStore = getPairedQueryStore(profileId);
        return pairedQueryStore != null && pairedQueryStore.contains(queryKey);
    }

    /**
     * Unknown sensor ids give false; otherwise every profile, including the default, is checked.
     */
    public boolean isSensorPaired(final int sensorId) {
        final StdSensor sensor = StdSensorManager.getInstance().getSensorById(sensorId);
        if (sensor == null) return false;
        return isPairedToAnyProfile(sensor);
    }

    /**
     * Checks direct cpSet pairings only, across listed profiles; DEFAULT_PROFILE_ID is not
     * included here, unlike in isPairedToAnyProfile.
     */
    public boolean isCpSetPaired(@NonNull ConnectionParamsSet cpSet) {
        for (int profileId : getProfileIds(false, false)) {
            if (isCpSetPairedTo(cpSet, profileId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Includes the default profile and, through matchesProfile, also counts pairings made by
     * query.
     */
    public boolean isPairedToAnyProfile(@NonNull StdSensor sensor) {
        for (int profileId : getProfileIds(false, true)) {
            if (matchesProfile(sensor, profileId)) return true;
        }
        return false;
    }

    /**
     * False for unknown ids, because the stored flag defaults to false.
     */
    public boolean isSelected(int profileId) {
        final String selectedKey = selectedKey(profileId);
        return profileList.getBoolean(selectedKey, false);
    }

    /**
     * Marks the cpSet as paired by storing an empty value under its id. A cpSet never saved with
     * saveCpSet is still paired but logged, and getPairedCpSets will find no stored JSON for it.
     * Only CHANGED is sent, with no PAIRED, because no sensor id is at hand.
     */
    public boolean pairCpSet(@NonNull ConnectionParamsSet cpSet, final int profileId) {
        Log2.verbose(TAG, "pair", cpSet, profileId);
        final SharedPrefs pairedStore = getPairedStore(profileId);
        if (pairedStore == null) {
            Log2.error(TAG, "pair no profile", profileId);
            return false;
        }

        final String cpSetId = cpSet.getId();

        if (!cpSetStore.contains(cpSetId)) {
            PrefixLogger.logStatic("Unregistered cpSet being paired " + cpSet.getDisplayName());
        }

        // A false return from putString2 is treated as already paired, so no broadcast is sent.
        if (pairedStore.putString2(cpSetId, "")) {
            Log2.info(TAG, "pair cpSet", cpSet.getDisplayName(), "to", profileId);
            ProfileBroadcasts.sendChanged(getAppContext());
            return true;
        } else {
            Log2.info(TAG, "pair already paired", cpSet.getDisplayName(), "to", profileId);
            return false;
        }
    }

    /**
     * Writes the store the same way as pairCpSet, but on success sends PAIRED, carrying the sensor
     * id and btleAdvName as the tag, before CHANGED.
     */
    public boolean pairSensor(@NonNull StdSensor sensor, final int profileId, @Nullable String btleAdvName) {
        Log2.verbose(TAG, "pair", sensor, profileId, btleAdvName);
        final SharedPrefs pairedStore = getPairedStore(profileId);
        if (pairedStore == null) {
            Log2.error(TAG, "pair no profile", profileId);
            return false;
        }

        final ConnectionParamsSet cpSet = sensor.getDeviceParams();
        final String cpSetId = cpSet.getId();

        if (!cpSetStore.contains(cpSetId)) {
            PrefixLogger.logStatic("Unregistered cpSet being paired " + sensor);
        }

        if (pairedStore.putString2(cpSetId, "")) {
            Log2.info(TAG, "pair", sensor, "to", profileId);
            final int sensorId = sensor.getSensorId();
            ProfileBroadcasts.sendPaired(getAppContext(), sensorId, btleAdvName);
            ProfileBroadcasts.sendChanged(getAppContext());
            return true;
        } else {
            Log2.info(TAG, "pair already paired", sensor, "to", profileId);
            return false;
        }
    }

    /**
     * Stores the encoded query under its key in the profile's query store. On success CHANGED goes
     * out first, then FINDER_PAIRED with the key and no tag; if putByteArray reports no change,
     * nothing is sent.
     */
    public boolean pairQuery(@NonNull SensorFinderQuery sensorFinderQuery, final int profileId) {
        Log2.verbose(TAG, "pair", sensorFinderQuery, profileId);
        final SharedPrefs pairedQueryStore = getPairedQueryStore(profileId);
        if (pairedQueryStore == null) {
            Log2.error(TAG, "pair no profile", profileId);
            return false;
        }

        if (pairedQueryStore.putByteArray(sensorFinderQuery.getKey(), sensorFinderQuery.encode())) {
            ProfileBroadcasts.sendChanged(getAppContext());
            ProfileBroadcasts.sendFinderPaired(getAppContext(), sensorFinderQuery.getKey(), null);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rewrites the JSON on every call, then returns the existing sensor id or assigns a new one
     * equal to the number of ids stored so far: the first cpSet gets 0, the second 1. This class
     * never removes entries from sensorIdStore, which keeps the count from handing out an id
     * twice.
     */
    public int saveCpSet(@NonNull ConnectionParamsSet cpSet) {
        final String cpSetId = cpSet.getId();
        cpSetStore.putString2(cpSetId, cpSet.toJsonString());

        if (sensorIdStore.contains(cpSetId)) {
            final int sensorId = sensorIdStore.getInt(cpSetId, 0);
            Log2.verbose(TAG, "saveCpSet", cpSet, "exists sensorId", sensorId);
            return sensorId;
        } else {
            final int sensorId = sensorIdStore.getAll().size();
            sensorIdStore.putInt2(cpSetId, sensorId);
            Log2.verbose(TAG, "saveCpSet", cpSet, "new sensorId", sensorId);
            return sensorId;
        }
    }

    /**
     * Requires the profile to exist. With unique, every selected flag is cleared before this one
     * is set, so this profile ends up the only selected one; without it, others keep their flags.
     * CHANGED is sent even when the flag was already set.
     */
    public boolean select(int profileId, boolean unique) {
        final String selectedKey = selectedKey(profileId);
        boolean selected = false;

        if (profileList.contains(selectedKey)) {
            Log2.info(TAG, "select", profileId, "unique=" + unique);
            if (unique) {
                for (String key : profileList.getKeys()) {
                    if (profileIdFromSelectedKey(key) == null) continue;
                    profileList.putBoolean2(key, false);
                }
            }
            profileList.putBoolean2(selectedKey, true);
            ProfileBroadcasts.sendChanged(getAppContext());
            selected = true;
        } else {
            Log2.error(TAG, "select not found", profileId);
        }

        return selected;
    }

    /**
     * Does not check that the profile exists, so it can name an unknown id or the default profile;
     * the result is putString2's report of a change.
     */
    public boolean setProfileName(int profileId, @NonNull String name) {
        final String nameKey = nameKey(profileId);
        return profileList.putString2(nameKey, name);
    }

    /**
     * Unknown profiles return false. Only CHANGED is sent; unpairFromProfile adds UNPAIRED on top.
     */
    public boolean unpair(@NonNull ConnectionParamsSet cpSet, final int profileId) {
        Log2.info(TAG, "unpair", cpSet, profileId);
        final SharedPrefs pairedStore = getPairedStore(profileId);
        if (pairedStore == null) {
            Log2.error(TAG, "unpair no profile", profileId);
            return false;
        }

        boolean unpaired = false;
        unpaired |= pairedStore.remove2(cpSet.getId());

        if (unpaired) {
            ProfileBroadcasts.sendChanged(getAppContext());
        }

        return unpaired;
    }

    /**
     * Tries every listed profile plus the default and returns true if any of them held the
     * pairing, with one CHANGED broadcast per profile that did.
     */
    public boolean unpairAll(@NonNull ConnectionParamsSet cpSet) {
        Log2.info(TAG, "unpair", cpSet);

        boolean unpaired = false;

        for (int profileId : getProfileIds(false, true)) {
            unpaired |= unpair(cpSet, profileId);
        }

        return unpaired;
    }

    /**
     * UNPAIRED is sent after unpair's CHANGED, and only when a pairing was actually removed.
     */
    public boolean unpairFromProfile(@NonNull StdSensor sensor, int profileId, @Nullable String btleAdvName) {
        Log2.info(TAG, "unpair", sensor, "from", profileId);

        boolean unpaired = unpair(sensor.getDeviceParams(), profileId);
        if (unpaired) {
            final int sensorId = sensor.getSensorId();
            ProfileBroadcasts.sendUnpaired(getAppContext(), sensorId, btleAdvName);
        }
        return unpaired;
    }

    /**
     * Each profile's removal sends its own broadcasts; the per-profile results are discarded.
     */
    public void unpairFromAllProfiles(@NonNull StdSensor sensor, @Nullable String btleAdvName) {
        for (int profileId : getProfileIds(false, true)) {
            unpairFromProfile(sensor, profileId, btleAdvName);
        }
    }

    /**
     * Removes by query id; on success sends CHANGED, then FINDER_UNPAIRED with no tag.
     */
    public boolean unpairQuery(@NonNull String queryId, final int profileId) {
        Log2.info(TAG, "unpair", queryId, "from", profileId);

        final SharedPrefs pairedQueryStore = getPairedQueryStore(profileId);
        if (pairedQueryStore == null) {
            Log2.error(TAG, "unpair no profile", profileId);
            return false;
        }

        boolean unpaired = false;

        unpaired |= pairedQueryStore.remove2(queryId);

        if (unpaired) {
            ProfileBroadcasts.sendChanged(getAppContext());
            ProfileBroadcasts.sendFinderUnpaired(getAppContext(), queryId, null);
        }
        return unpaired;
    }

    /**
     * Clears the flag of an existing profile and broadcasts even if it was already clear; unknown
     * ids are logged and return false.
     */
    public boolean unselect(int profileId) {
        final String selectedKey = selectedKey(profileId);
        boolean unselected = false;

        if (profileList.contains(selectedKey)) {
            Log2.info(TAG, "unselect", profileId);
            profileList.putBoolean2(selectedKey, false);
            ProfileBroadcasts.sendChanged(getAppContext());
            unselected = true;
        } else {
            Log2.error(TAG, "unselect not found", profileId);
        }

        return unselected;
    }

    /**
     * Clears every selected flag but broadcasts only if at least one write reported a change.
     */
    public boolean unselectAll() {
        Log2.info(TAG, "unselectAll");

        boolean unselectedAny = false;

        for (String key : profileList.getKeys()) {
            if (profileIdFromSelectedKey(key) == null) continue;
            unselectedAny |= profileList.putBoolean2(key, false);
        }

        if (unselectedAny) {
            ProfileBroadcasts.sendChanged(getAppContext());
        }

        return unselectedAny;
    }
}
