/*
 * Manages bike profiles held by a CruxMelnomexBikeProfileManager. It loads them from a config file
 * in the app's files directory and saves them back, edits gears, shifting type, names, brake
 * location and fit dimensions, and tracks one selected profile. Most edits follow one sequence:
 * look up the profile by id, change it, commit it to the profile manager, start an asynchronous
 * save, broadcast a profile-changed intent through BikeProfileReceiver and, for many edits,
 * register the change with the cloud event sync manager. A debug receiver, attached in onStart3
 * and detached in onStop, lets intents trigger load, save, list and add.
 */
package app.melnomex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util2.ListWrapper;
import app.util2.SafeList;
import app.log.Log2;
import app.log.LogFormat;
import app.receiver.SimpleReceiver;
import app.util.SharedPrefs;
import com.ralrevio.boltcompanion.R;
import broadcast.BroadcastSender;
import app.cloud.CloudMelnomexBikeProfileEventSyncManager;
import app.config2.FileManager;

import com.ralrevio.crux.data_types.CruxElvaRexCfg;
import com.ralrevio.crux.product_specific.melnomex_bike.CruxMelnomexBikeDimensions;
import com.ralrevio.crux.product_specific.melnomex_bike.CruxMelnomexBikeDimensionsCalculator;
import com.ralrevio.crux.product_specific.melnomex_bike.CruxMelnomexBikeProfileCfg;
import com.ralrevio.crux.product_specific.melnomex_bike.CruxMelnomexBikeProfileManager;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

import java.io.File;

/**
 * Lifecycle-managed singleton whose single profileManager instance holds every profile. All public
 * editing methods take a profile id and return false, or do nothing, when no profile has that id.
 */
public class MelnomexBikeManager extends StdManager {
    /**
     * Key of the assembly-complete flag in the SP_NAME preferences file. The flag is stored apart
     * from the profiles, so it is one value for the app, not one per profile.
     */
    private static final String ASSEMBLE_COMPLETED_KEY = "StdMelnomexBikeManager.BIKE_ASSEMBLE_COMPLETED";
    @NonNull
    private static final String TAG = "StdMelnomexBikeManager";

    /**
     * Cached result of the StdApp lookup. It is read and written only inside the two synchronized
     * accessors below.
     */
    @SuppressLint("StaticFieldLeak")
    @Nullable
    private static MelnomexBikeManager instance;

    /**
     * Caches the manager on first call. Later calls return the cached instance without asking
     * StdApp again.
     */
    @NonNull
    public static synchronized MelnomexBikeManager getInstance() {
        if (instance == null) {
            instance = StdApp.getManager(MelnomexBikeManager.class);
        }
        return instance;
    }

    /**
     * Same cache as getInstance, but uses the lookup that may return null. A null result leaves
     * instance unset, so the next call to either accessor tries the lookup again.
     */
    @Nullable
    public static synchronized MelnomexBikeManager findInstance() {
        if (instance == null) {
            instance = StdApp.getManagerOrNull(MelnomexBikeManager.class);
        }
        return instance;
    }


    /**
     * Sends and receives the two profile intents. Listeners subclass it and override
     * onProfileChanged or onProfileSelected. configureFilter and onIntentReceived are final, so
     * subclasses cannot change which actions are matched or how extras are parsed.
     */
    public static class BikeProfileReceiver extends BroadcastSender {
        private static final String PREFIX = "StdMelnomexBikeManager.";

        private static final String ACTION_PROFILE_CHANGED = PREFIX + "BIKE_PROFILE_CHANGED";

        private static final String ACTION_PROFILE_SELECTED = PREFIX + "BIKE_PROFILE_SELECTED";

        /**
         * The "profileId" and "isSelected" extra keys written here must match the keys read in
         * onIntentReceived. isSelected lets a listener tell whether the edited profile is the
         * current one without querying the manager.
         */
        private static void broadcastProfileChanged(@NonNull Context context, @Nullable String profileId, boolean isSelected) {
            Intent intent = new Intent(ACTION_PROFILE_CHANGED);
            intent.putExtra("profileId", profileId);
            intent.putExtra("isSelected", isSelected);
            BroadcastSender.sendIntent(context, intent);
        }

        private static void broadcastProfileSelected(@NonNull Context context, @Nullable String profileId) {
            Intent intent = new Intent(ACTION_PROFILE_SELECTED);
            intent.putExtra("profileId", profileId);
            BroadcastSender.sendIntent(context, intent);
        }

        /**
         * Registers both actions, so one receiver instance gets both kinds of events.
         */
        @Override
        protected final void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_PROFILE_CHANGED);
            filter.addAction(ACTION_PROFILE_SELECTED);
        }


        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            // An intent without a profileId is logged and dropped, so the callbacks below always
            // get a non-null id. A missing isSelected extra reads as false.
            switch (action) {
                case ACTION_PROFILE_CHANGED: {
                    String profileId = intent.getStringExtra("profileId");
                    boolean isSelected = intent.getBooleanExtra("isSelected", false);
                    if (profileId == null) {
                        Log2.error(TAG, "onReceive no profileId");
                    } else {
                        onProfileChanged(profileId, isSelected);
                    }
                    break;
                }
                case ACTION_PROFILE_SELECTED: {
                    String profileId = intent.getStringExtra("profileId");
                    if (profileId == null) {
                        Log2.error(TAG, "onReceive no profileId");
                    } else {
                        onProfileSelected(profileId);
                    }
                    break;
                }
            }
        }

        /**
         * Empty by default. Subclasses override only the events they need.
         */
        protected void onProfileChanged(@NonNull String profileId, boolean isSelected) {
        }

        protected void onProfileSelected(@NonNull String profileId) {
        }
    }

    /**
     * Default front chainring teeth, listed smallest first. applyGearCfg picks a table by cog
     * count: counts 1 to 3 map to these front tables.
     */
    public static final int[] FRONT_1X_TEETH = {42};

    public static final int[] FRONT_2X_TEETH = {34, 50};

    public static final int[] FRONT_3X_TEETH = {30, 39, 50};


    /**
     * Default rear cassette teeth, listed from the largest cog down. Each table is strictly
     * descending, which the rear write order in applyGearCfg relies on to keep the list descending
     * after every write.
     */
    public static final int[] REAR_9_TEETH = {27, 24, 21, 19, 17, 15, 14, 13, 12};

    public static final int[] REAR_10_TEETH = {28, 24, 21, 19, 17, 15, 14, 13, 12, 11};

    public static final int[] REAR_11_TEETH = {28, 25, 23, 21, 19, 17, 15, 14, 13, 12, 11};

    public static final int[] REAR_12_TEETH = {28, 24, 21, 19, 17, 16, 15, 14, 13, 12, 11, 10};

    /**
     * Shared-preferences file name used only for the assembly-complete flag.
     */
    private static final String SP_NAME = "WFMelnomexBikeHomeFragment";

    /**
     * Holds every profile and the selection. All reads and writes in this class go through this
     * one object.
     */
    @NonNull
    private final CruxMelnomexBikeProfileManager profileManager = new CruxMelnomexBikeProfileManager();
    @NonNull
    private CruxMelnomexBikeProfileManager getProfileManager() {
        return profileManager;
    }

    /**
     * May return null. Load and save both treat null as a file-system error and skip their work.
     */
    @Nullable
    private static File getProfilesFile() {
        return FileManager.getInstance().getFileInFilesDir("crux/CruxMelnomexBikeProfileManager.cfg", false);
    }

    /**
     * Returns without loading when the file does not exist yet, for example before the first save.
     * In that case the profile manager keeps whatever profiles it already has.
     */
    private void loadProfilesAsync() {
        Log2.verbose(TAG, "loadAsync");
        File out = getProfilesFile();
        if (out == null) {
            Log2.error(TAG, "loadAsync FS error");
            return;
        }
        if (!out.isFile()) {
            Log2.verboseArgs(TAG, "loadAsync no file", out);
            return;
        }
        profileManager.loadAsync(out);
    }

    /**
     * Unlike loading, saving does not require the file to exist. It is called after each committed
     * edit, and also from onStop.
     */
    private void saveProfilesAsync() {
        Log2.verbose(TAG, "saveAsync");
        File out = getProfilesFile();
        if (out == null) {
            Log2.error(TAG, "saveAsync FS error");
            return;
        }
        profileManager.saveAsync(out);
    }

    /**
     * Copies each listed field from dimensions onto the profile's stored dimensions, then commits,
     * saves and broadcasts. Tilt limits are not copied here. It does not register with cloud sync:
     * callers do that with the registration that fits their source. Returns false only when the
     * profile is missing.
     */
    private boolean applyDimensions(@NonNull String profileId, @NonNull CruxMelnomexBikeDimensions dimensions) {
        CruxMelnomexBikeProfileCfg profileCfg = getProfileCfg(profileId);
        if (profileCfg == null) {
            Log2.error(TAG, "setDimensions current profile cfg is null");
            return false;
        }
        CruxMelnomexBikeDimensions dimen = profileCfg.getDimensions();
        dimen.setFrame(dimensions.getFrame());
        dimen.setSeatPostMm(dimensions.getSeatPostMm());
        dimen.setSetbackMm(dimensions.getSetbackMm());
        dimen.setReachMm(dimensions.getReachMm());
        dimen.setStackMm(dimensions.getStackMm());
        dimen.setCrankLengthMm(dimensions.getCrankLengthMm());
        dimen.setTopTubeOffsetDeg(dimensions.getTopTubeOffsetDeg());
        dimen.setTopTubeOffsetDeltaDeg(dimensions.getTopTubeOffsetDeltaDeg());
        dimen.setSeatPostErrorMm(dimensions.getSeatPostErrorMm());
        dimen.setSetbackErrorMm(dimensions.getSetbackErrorMm());
        dimen.setReachErrorMm(dimensions.getReachErrorMm());
        dimen.setStackErrorMm(dimensions.getStackErrorMm());
        dimen.setAdjustedSeatPostMm(dimensions.getAdjustedSeatPostMm());
        dimen.setAdjustedStemMm(dimensions.getAdjustedStemMm());
        dimen.setUsingCustomSeatPost(dimensions.isUsingCustomSeatPost());
        dimen.setUsingCustomStem(dimensions.isUsingCustomStem());

        profileManager.commit(profileCfg);
        saveProfilesAsync();

        boolean isSelected = isSelectedProfile(profileId);
        BikeProfileReceiver.broadcastProfileChanged(getAppContext(), profileId, isSelected);

        return true;
    }

    /**
     * Changes a profile's cog count on one side and writes the default teeth for the new count.
     * With fire false, for example when setShiftingCfgType calls it, it commits and saves but
     * sends no broadcast and no cloud event, so the caller can send one combined notification.
     */
    private boolean applyGearCfg(@NonNull String profileId, boolean front, int newCogCount, boolean fire) {
        CruxMelnomexBikeProfileCfg cfg = getProfileCfg(profileId);
        if (cfg == null) {
            Log2.error(TAG, "setGearCfgCount profileCfg is null");
            return false;
        }

        final CruxElvaRexCfg gearCfg = cfg.getGearCfg(front);

        final int prevCogCount = gearCfg.getCogCount();
        // Same count: nothing changes, teeth are not reset to the defaults, and the call counts as
        // success.
        if (prevCogCount == newCogCount) {
            Log2.info(TAG, "setGearCfgCount(" + (front ? "front" : "back") + "): " + newCogCount);
            return true;
        }

        int[] teethCounts = null;

        // Adds or removes cogs one at a time to reach the new count. Example: going from 11 to 9
        // gives diff -2, and the first loop runs for i = 0 and -1, removing two cogs. Going from 9
        // to 12 adds three.
        final int diff = newCogCount - prevCogCount;
        if (diff < 0) {
            for (int i = 0; i > diff; i--) {
                gearCfg.removeCog();
            }
        } else {
            for (int i = 0; i < diff; i++) {
                gearCfg.addCog();
            }
        }

        // The default teeth are picked by cog count alone, for front and rear alike
        switch (newCogCount) {
            case 1:
                teethCounts = FRONT_1X_TEETH;
                break;
            case 2:
                teethCounts = FRONT_2X_TEETH;
                break;
            case 3:
                teethCounts = FRONT_3X_TEETH;
                break;
            case 9:
                teethCounts = REAR_9_TEETH;
                break;
            case 10:
                teethCounts = REAR_10_TEETH;
                break;
            case 11:
                teethCounts = REAR_11_TEETH;
                break;
            case 12:
                teethCounts = REAR_12_TEETH;
                break;
        }

        // This check runs after the cog count on gearCfg has already changed. For a count with no
        // table, such as 7, it returns false without commit, save or broadcast.
        if (teethCounts == null) {
            Log2.info(TAG, "setGearCfgCount(" + (front ? "front" : "back") + "): new cog count is invalid: " + newCogCount);
            return false;
        }

        // Front teeth are written directly in index order, smallest first.
        if (front) {
            for (int i = 0; i < teethCounts.length; i++) {
                gearCfg.setCogToothCount(i, teethCounts[i]);
            }
        } else {
            // Rear teeth are written in two passes. First each index gets a placeholder of 100 -
            // i. Then the real teeth are written from the last index back to the first. Example
            // with 9 cogs: the placeholders are 100 down to 92. Index 8 becomes 12, index 7
            // becomes 13, and so on until index 0 becomes 27. With the descending tables, the list
            // stays strictly descending after every single write.
            for (int i = 0; i < teethCounts.length; i++) {
                gearCfg.setCogToothCount(i, 100 - i);
            }
            for (int i = teethCounts.length - 1; i >= 0; i--) {
                gearCfg.setCogToothCount(i, teethCounts[i]);
            }
        }


        profileManager.commit(cfg);
        saveProfilesAsync();

        // fire is true for direct user changes. Then the selected state is computed for the
        // broadcast and the change is registered as manual.
        if (fire) {
            boolean isSelected = isSelectedProfile(profileId);
            BikeProfileReceiver.broadcastProfileChanged(getAppContext(), profileId, isSelected);
            CloudMelnomexBikeProfileEventSyncManager.getInstance().registerManualChange(cfg);
        }

        return true;
    }

    /**
     * Sets one cog's teeth. The result comes from CruxElvaRexCfg.setCogToothCount, and only when
     * that succeeds does it commit, save, broadcast and register a manual change. A rejected value
     * leaves the stored profile uncommitted.
     */
    public boolean setGearCogToothCount(@NonNull String profileId,
                                        boolean front,
                                        int cogIndex,
                                        int toothCount) {
        CruxMelnomexBikeProfileCfg cfg = getProfileCfg(profileId);
        if (cfg == null) {
            Log2.error(TAG, "setGearCfgCount profileCfg is null");
            return false;
        }
        final CruxElvaRexCfg gearCfg = cfg.getGearCfg(front);
        boolean ok = gearCfg.setCogToothCount(cogIndex, toothCount);
        Log2.verboseOrError(TAG, ok, "setGearCfgToothCount", LogFormat.okOrFailed(ok), cogIndex, toothCount);
        if (ok) {
            profileManager.commit(cfg);
            saveProfilesAsync();

            boolean isSelected = isSelectedProfile(profileId);
            BikeProfileReceiver.broadcastProfileChanged(getAppContext(), profileId, isSelected);
            CloudMelnomexBikeProfileEventSyncManager.getInstance().registerManualChange(cfg);
        }
        return ok;
    }

    /**
     * longName picks which of the profile's two names is set. printProfiles logs getName(true) as
     * the long name and getName(false) as the short name.
     */
    public void setProfileName(@NonNull String profileId, boolean longName, @NonNull String name) {
        CruxMelnomexBikeProfileCfg cfg = getProfileCfg(profileId);
        if (cfg == null) {
            Log2.error(TAG, "setName current profile cfg is null");
            return;
        }
        cfg.setName(name, longName);
        profileManager.commit(cfg);
        saveProfilesAsync();

        boolean isSelected = isSelectedProfile(profileId);
        BikeProfileReceiver.broadcastProfileChanged(getAppContext(), profileId, isSelected);
        CloudMelnomexBikeProfileEventSyncManager.getInstance().registerManualChange(cfg);
    }

    /**
     * Sets the shifting type, adjusting the front cog count first when the type needs it. Setting
     * the type it already has returns true with no commit and no broadcast. Any other id that
     * exists ends in exactly one broadcast and one manual-change registration.
     */
    public boolean setShiftingCfgType(@NonNull String profileId, int type) {
        CruxMelnomexBikeProfileCfg cfg = getProfileCfg(profileId);
        if (cfg == null) {
            Log2.error(TAG, "setShiftingCfgType current profile cfg is null");
            return false;
        }
        if (cfg.getShiftingCfgType() == type) {
            Log2.info(TAG, "setShiftingCfgType previous type same as new");
            return true;
        }

        switch (type) {
            case 1: {
                // this type needs exactly two front cogs
                final CruxElvaRexCfg gearCfg = cfg.getGearCfg(true);
                if (gearCfg.getCogCount() != 2) {
                    // Forces two front cogs with fire false, so no event is sent yet. Its return
                    // value is not checked.
                    applyGearCfg(profileId, true, 2, false);

                    // Re-reads the profile after applyGearCfg has committed the gear change, so
                    // the type is set on the profile the manager holds now, and a single commit
                    // and broadcast covers both changes.
                    CruxMelnomexBikeProfileCfg cfg2 = profileManager.getProfileCfg(profileId);
                    if (cfg2 == null) {
                        Log2.error(TAG, "setShiftingCfgType current profile cfg is null");
                        return false;
                    }
                    cfg2.setShiftingCfgType(type);
                    profileManager.commit(cfg2);
                    saveProfilesAsync();

                    boolean isSelected = isSelectedProfile(profileId);
                    BikeProfileReceiver.broadcastProfileChanged(getAppContext(), profileId, isSelected);
                    CloudMelnomexBikeProfileEventSyncManager.getInstance().registerManualChange(cfg2);
                } else {
                    cfg.setShiftingCfgType(type);
                    profileManager.commit(cfg);
                    saveProfilesAsync();

                    boolean isSelected = isSelectedProfile(profileId);
                    BikeProfileReceiver.broadcastProfileChanged(getAppContext(), profileId, isSelected);
                    CloudMelnomexBikeProfileEventSyncManager.getInstance().registerManualChange(cfg);
                }
                break;
            }
            case 2:
            case 3: {
                // these types allow at most two front cogs
                final CruxElvaRexCfg gearCfg = cfg.getGearCfg(true);
                // One front cog is left as it is. Only three or more are cut back to two, which
                // applyGearCfg then fills with the two-chainring defaults.
                if (gearCfg.getCogCount() > 2) {
                    applyGearCfg(profileId, true, 2, false);

                    CruxMelnomexBikeProfileCfg cfg2 = profileManager.getProfileCfg(profileId);
                    if (cfg2 == null) {
                        Log2.error(TAG, "setShiftingCfgType current profile cfg is null");
                        return false;
                    }
                    cfg2.setShiftingCfgType(type);
                    profileManager.commit(cfg2);
                    saveProfilesAsync();

                    boolean isSelected = isSelectedProfile(profileId);
                    BikeProfileReceiver.broadcastProfileChanged(getAppContext(), profileId, isSelected);
                    CloudMelnomexBikeProfileEventSyncManager.getInstance().registerManualChange(cfg2);
                } else {
                    cfg.setShiftingCfgType(type);
                    profileManager.commit(cfg);
                    saveProfilesAsync();

                    boolean isSelected = isSelectedProfile(profileId);
                    BikeProfileReceiver.broadcastProfileChanged(getAppContext(), profileId, isSelected);
                    CloudMelnomexBikeProfileEventSyncManager.getInstance().registerManualChange(cfg);
                }
                break;
            }
            // Other types, including 0 and negative values, are stored with no change to the
            // gears.
            default:
                cfg.setShiftingCfgType(type);
                profileManager.commit(cfg);
                saveProfilesAsync();

                boolean isSelected = isSelectedProfile(profileId);
                BikeProfileReceiver.broadcastProfileChanged(getAppContext(), profileId, isSelected);
                CloudMelnomexBikeProfileEventSyncManager.getInstance().registerManualChange(cfg);
                break;
        }
        return true;
    }

    // Debug actions to load, save, list and add profiles
    private class actionReceiver extends SimpleReceiver {
        static final String PREFIX = "com.ralrevio.support.melnomex.StdMelnomexBikeManager.";
        static final String ACTION_LOAD = PREFIX + "LOAD";
        static final String ACTION_SAVE = PREFIX + "SAVE";
        static final String ACTION_LIST = PREFIX + "LIST";
        static final String ACTION_ADD = PREFIX + "ADD";



        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            Log2.warn(TAG, "onReceive", action);

            switch (action) {
                case ACTION_LOAD:
                    // Load and save run the same file-checked paths as the lifecycle calls.
                    MelnomexBikeManager.this.loadProfilesAsync();
                    break;
                case ACTION_SAVE:
                    MelnomexBikeManager.this.saveProfilesAsync();
                    break;
                // Creates a profile with the given long name. It only commits: there is no save,
                // no broadcast and no cloud event, so the new profile reaches disk only on a later
                // save.
                case ACTION_ADD: {
                    String name = intent.getStringExtra("name");
                    if (name == null) {
                        Log2.error(TAG, "onReceive no name");
                    } else {
                        CruxMelnomexBikeProfileCfg profile = MelnomexBikeManager.this.profileManager.registerNewProfileCfg();
                        if (profile == null) {
                            Log2.error(TAG, "onReceive registerNewProfileCfg FAILED");
                        } else {
                            profile.setName(name, true);
                            MelnomexBikeManager.this.profileManager.commit(profile);
                        }
                    }
                    break;
                }
                // Last case, so the missing break has no effect.
                case ACTION_LIST:
                    printProfiles();
            }
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_LOAD);
            filter.addAction(ACTION_SAVE);
            filter.addAction(ACTION_LIST);
            filter.addAction(ACTION_ADD);
        }

        /**
         * Logs each profile's names, the teeth of both gear sets and part of its dimensions at
         * verbose level. Stack and the adjusted and error fields are not printed.
         */
        void printProfiles() {
            ListWrapper<CruxMelnomexBikeProfileCfg> profileCfgs = MelnomexBikeManager.this.profileManager.getProfiles();
            final int profileCfgsCount = profileCfgs.size();
            Log2.verbose(TAG, "==== profileCfgsCount=" + profileCfgsCount);
            for (int i = 0; i < profileCfgsCount; i++) {
                Log2.verbose(TAG, "=======================================");
                CruxMelnomexBikeProfileCfg profileCfg = profileCfgs.getAt(i);
                Log2.verbose(TAG, "====     longName=" + profileCfg.getName(true));
                Log2.verbose(TAG, "====     shortName=" + profileCfg.getName(false));

                CruxElvaRexCfg gearCfgFront = profileCfg.getGearCfg(true);
                final int gearCfgFrontCount = gearCfgFront.getCogCount();
                Log2.verbose(TAG, "====     gearCfgFront.cogCount=" + gearCfgFrontCount);
                for (int j = 0; j < gearCfgFrontCount; j++) {
                    Log2.verbose(TAG, "====     gearCfgFront.cogToothCount[" + j + "]=" + gearCfgFront.getCogToothCount(j));
                }

                CruxElvaRexCfg gearCfgRear = profileCfg.getGearCfg(false);
                final int gearCfgRearCount = gearCfgRear.getCogCount();
                Log2.verbose(TAG, "====     gearCfgRear.cogCount=" + gearCfgRearCount);
                for (int j = 0; j < gearCfgRearCount; j++) {
                    Log2.verbose(TAG, "====     gearCfgRear.cogToothCount[" + j + "]=" + gearCfgRear.getCogToothCount(j));
                }
                CruxMelnomexBikeDimensions dimensions = profileCfg.getDimensions();
                Log2.verbose(TAG, "====     dimensions.setbackMm=" + dimensions.getSetbackMm());
                Log2.verbose(TAG, "====     dimensions.crankLengthMm=" + dimensions.getCrankLengthMm());
                Log2.verbose(TAG, "====     dimensions.reachMm=" + dimensions.getReachMm());
                Log2.verbose(TAG, "====     dimensions.seatPostMm=" + dimensions.getSeatPostMm());
                Log2.verbose(TAG, "====     dimensions.frame=" + dimensions.getFrame());
            }
        }
    }

    /**
     * One receiver per manager. It is attached and detached with the lifecycle below.
     */
    @NonNull
    private final actionReceiver receiver = new actionReceiver();

    public MelnomexBikeManager(@NonNull Context appContext) {
        super(appContext);
    }

    /**
     * Attaches the debug receiver before starting the asynchronous load.
     */
    @Override
    protected void onStart3() {
        Context context = getAppContext();
        receiver.attach(context);
        loadProfilesAsync();
    }

    /**
     * Detaches the receiver, then starts a final save of whatever the profile manager holds.
     */
    @Override
    protected void onStop() {
        receiver.detach();
        saveProfilesAsync();
    }

    /**
     * Guarantees at least one profile. When none exist, it creates one with the default name from
     * resources and selects it. This selection sends no profile-selected broadcast, and it is
     * saved right away.
     */
    @Override
    public void onStartup() {
        super.onStartup();

        if (profileManager.getProfiles().size() == 0) {
            CruxMelnomexBikeProfileCfg profileCfg = profileManager.registerNewProfileCfg();
            if (profileCfg != null) {
                profileCfg.setName(getStringResource(R.string.bike_settings_Name_default), true);
                profileManager.commit(profileCfg);
                profileManager.setSelectedProfileCfgId(profileCfg.getId());
                Log2.infoArgs(TAG, "onAllStarted new default profile created", profileCfg);
                saveProfilesAsync();
            } else {
                Log2.error(TAG, "onAllStarted registerNewProfileCfg FAILED");
            }
        }
    }

    // profiles

    @Nullable
    public CruxMelnomexBikeProfileCfg getProfileCfg(@NonNull String profileId) {
        return profileManager.getProfileCfg(profileId);
    }

    @NonNull
    public SafeList<CruxMelnomexBikeProfileCfg> getProfileCollection() {
        return profileManager.getProfiles().copy();
    }

    @Nullable
    public CruxMelnomexBikeProfileCfg getSelectedProfileCfg() {
        return profileManager.getSelectedProfileCfg();
    }

    /**
     * Returns null when no profile is selected. isSelectedProfile relies on this to report false.
     */
    @Nullable
    public String getSelectedProfileId() {
        CruxMelnomexBikeProfileCfg profileCfg = profileManager.getSelectedProfileCfg();
        return profileCfg == null ? null : profileCfg.getId();
    }

    /**
     * A new SharedPrefs wrapper is made on each call. An unset flag reads as false.
     */
    public boolean isAssembleCompleted() {
        Context context = getAppContext();
        SharedPrefs sharedPrefs = new SharedPrefs(context, SP_NAME);
        return sharedPrefs.getBoolean(ASSEMBLE_COMPLETED_KEY, false);
    }

    /**
     * Treats the fit as done when any one of frame, seat post, setback, reach or stack is
     * non-zero. Example: frame 0, seat post 0, setback 0, reach 420, stack 0 gives true. All five
     * at zero gives false. A missing profile also gives false.
     */
    public boolean isBikeFitCompleted(@NonNull String profileId) {
        CruxMelnomexBikeDimensions dimensions = getDimensions(profileId);

        if (dimensions == null) {
            Log2.error(TAG, "isBikeFitCompleted dimensions are null for Profile Cfg");
            return false;
        }

        int frame = dimensions.getFrame();
        float SeatPost = dimensions.getSeatPostMm();
        float setbackMm = dimensions.getSetbackMm();
        float reachMm = dimensions.getReachMm();
        float stackMm = dimensions.getStackMm();

        return (frame != 0 || SeatPost != 0f || setbackMm != 0f || reachMm != 0f || stackMm != 0f);
    }

    /**
     * Compares the stored selection with the given id. No selection means no profile counts as
     * selected.
     */
    public boolean isSelectedProfile(@NonNull String profileId) {
        String selectedProfileId = getSelectedProfileId();
        return selectedProfileId == null ? false : selectedProfileId.equals(profileId);
    }

    /**
     * Names the new profile through setProfileName, so creation also commits, saves, broadcasts a
     * change and registers a manual change. It is not selected.
     */
    @Nullable
    public CruxMelnomexBikeProfileCfg createProfile() {
        CruxMelnomexBikeProfileCfg profileCfg = profileManager.registerNewProfileCfg();
        if (profileCfg == null) {
            Log2.error(TAG, "createProfile registerNewProfileCfg FAILED");
            return null;
        }
        setProfileName(profileCfg.getId(), true, getStringResource(R.string.Profile));
        return profileCfg;
    }

    /**
     * Refuses to go below one profile. Example: with a single profile, profileCount is 1 and it
     * returns false with nothing removed.
     */
    public boolean removeProfile(@NonNull String profileId) {
        SafeList<CruxMelnomexBikeProfileCfg> profileCfgs = getProfileCollection();
        final int profileCount = profileCfgs.size();

        if (profileCount < 2) {
            Log2.error(TAG, "remove profile cfg -- don't allow removal of final profile cfg");
            return false;
        }

        // Read before removal, because afterwards the id no longer matches the selection.
        boolean isSelected = isSelectedProfile(profileId);

        boolean success = profileManager.removeProfileCfg(profileId);

        // When the removed profile was selected, the first remaining profile is selected, which
        // broadcasts a profile-selected intent if the selection changed. This runs whether or not
        // removeProfileCfg reported success.
        if (isSelected) {
            CruxMelnomexBikeProfileCfg profileCfg = getProfileCollection().get(0);
            selectProfile(profileCfg.getId());
        }

        saveProfilesAsync();
        return success;
    }

    /**
     * Returns true whenever the profile exists. The profile-selected broadcast goes out only when
     * setSelectedProfileCfgId returns true.
     */
    public boolean selectProfile(@NonNull String profileId) {
        CruxMelnomexBikeProfileCfg profileCfg = profileManager.getProfileCfg(profileId);
        if (profileCfg == null) {
            Log2.error(TAG, "selectProfile no profileCfg");
            return false;
        }

        boolean wasSelected = profileManager.setSelectedProfileCfgId(profileId);
        if (wasSelected) {
            BikeProfileReceiver.broadcastProfileSelected(getAppContext(), profileId);
        }

        return true;
    }

    // dimensions

    public void setAssembleCompleted(boolean completed) {
        Context context = getAppContext();
        SharedPrefs sharedPrefs = new SharedPrefs(context, SP_NAME);
        sharedPrefs.putBoolean2(ASSEMBLE_COMPLETED_KEY, completed);
    }

    public boolean setBrakeLocation(@NonNull String profileId, int brakeLocation) {
        CruxMelnomexBikeProfileCfg profileCfg = getProfileCfg(profileId);
        if (profileCfg == null) {
            Log2.error(TAG, "setBrakeLocation current profile cfg is null");
            return false;
        }

        // Commits, saves, broadcasts and registers only when the profile accepts the value. The
        // method returns true for any existing profile, whether or not the value was taken.
        boolean set = profileCfg.setBrakeLocation(brakeLocation);
        if (set) {
            profileManager.commit(profileCfg);
            saveProfilesAsync();

            boolean isSelected = isSelectedProfile(profileId);
            BikeProfileReceiver.broadcastProfileChanged(getAppContext(), profileId, isSelected);

            CloudMelnomexBikeProfileEventSyncManager.getInstance().registerManualChange(profileCfg);
        }
        return true;
    }

    /**
     * Returns the profile's own dimensions object. Callers that change it must still call
     * applyDimensions to commit, save and broadcast.
     */
    @Nullable
    public CruxMelnomexBikeDimensions getDimensions(@NonNull String profileId) {
        CruxMelnomexBikeProfileCfg profileCfg = getProfileCfg(profileId);
        if (profileCfg == null) {
            Log2.error(TAG, "getDimensions current profile cfg is null");
            return null;
        }
        return profileCfg.getDimensions();
    }

    /**
     * The calculator turns the four measurements into dimensions. When it produces some, the crank
     * length argument overrides theirs and the result is applied to the profile. The cloud
     * registration uses the calculator and runs whenever the profile exists, even when no
     * dimensions came out. A null return means no dimensions were produced.
     */
    @Nullable
    public CruxMelnomexBikeDimensions convertGuru(@NonNull String profileId,
                                               float crankLengthMm,
                                               double stackJson,
                                               double reachJson,
                                               double saddleSetbackJson,
                                               double saddleHeightJson) {
        CruxMelnomexBikeDimensionsCalculator calc = CruxMelnomexBikeDimensionsCalculator.convertGURU(stackJson, reachJson, saddleSetbackJson, saddleHeightJson);
        CruxMelnomexBikeDimensions dimensions = calc.getDimensions();
        if (dimensions != null) {
            dimensions.setCrankLengthMm(crankLengthMm);
            applyDimensions(profileId, dimensions);
        }

        CruxMelnomexBikeProfileCfg profileCfg = profileManager.getProfileCfg(profileId);
        if (profileCfg == null) {
            Log2.error(TAG, "convertGuru profile does not exist");
        } else {
            CloudMelnomexBikeProfileEventSyncManager.getInstance().registerWithDimensions(profileCfg, calc);
        }


        return dimensions;
    }

    /**
     * Same flow as convertGuru, with pixel inputs, a different calculator entry point and
     * registerDimensionsChange as the cloud event.
     */
    @Nullable
    public CruxMelnomexBikeDimensions convertRetul(@NonNull String profileId, float crankLengthMm, double rdrXPx, double rdrYPx, double leftAnklePx, double leftHipPx) {
        CruxMelnomexBikeDimensionsCalculator calc = CruxMelnomexBikeDimensionsCalculator.convertRetul(rdrXPx, rdrYPx, leftAnklePx, leftHipPx);
        CruxMelnomexBikeDimensions dimensions = calc.getDimensions();
        if (dimensions != null) {
            dimensions.setCrankLengthMm(crankLengthMm);
            applyDimensions(profileId, dimensions);
        }

        // Get this before using in the EventSyncManager
        CruxMelnomexBikeProfileCfg profileCfg = profileManager.getProfileCfg(profileId);
        if (profileCfg == null) {
            Log2.error(TAG, "convertRetul profile does not exist");
        } else {
            CloudMelnomexBikeProfileEventSyncManager.getInstance().registerDimensionsChange(profileCfg, calc);
        }

        return dimensions;
    }

    /**
     * Same flow as convertGuru, but the cloud event is registerDimensionsReset.
     */
    @Nullable
    public CruxMelnomexBikeDimensions convertTrek(@NonNull String profileId,
                                               float crankLengthMm,
                                               double stackX,
                                               double reachX,
                                               double saddleSetbackX,
                                               double saddleHeightX) {
        CruxMelnomexBikeDimensionsCalculator calc = CruxMelnomexBikeDimensionsCalculator.convertTrek(stackX, reachX, saddleSetbackX, saddleHeightX);
        CruxMelnomexBikeDimensions dimensions = calc.getDimensions();
        if (dimensions != null) {
            dimensions.setCrankLengthMm(crankLengthMm);
            applyDimensions(profileId, dimensions);
        }

        CruxMelnomexBikeProfileCfg profileCfg = profileManager.getProfileCfg(profileId);
        if (profileCfg == null) {
            Log2.error(TAG, "convertTrek profile does not exist");
        } else {
            CloudMelnomexBikeProfileEventSyncManager.getInstance().registerDimensionsReset(profileCfg, calc);
        }

        return dimensions;
    }


    /**
     * Unlike the other conversions, this takes no crank length, so the calculator's value is
     * applied as it is. The raw inseam, height and error are passed to the cloud event along with
     * the calculator.
     */
    @Nullable
    public CruxMelnomexBikeDimensions convertBodyDimensions(@NonNull String profileId,
                                                         double sdkAthleteInseamMm,
                                                         double sdkAthleteHeightMm,
                                                         int inseamErrorMm) {
        CruxMelnomexBikeDimensionsCalculator calc = CruxMelnomexBikeDimensionsCalculator.convertBodyDimensions(sdkAthleteInseamMm, sdkAthleteHeightMm, inseamErrorMm);
        CruxMelnomexBikeDimensions dimensions = calc.getDimensions();
        if (dimensions != null) {
            applyDimensions(profileId, dimensions);
        }

        CruxMelnomexBikeProfileCfg profileCfg = profileManager.getProfileCfg(profileId);
        if (profileCfg == null) {
            Log2.error(TAG, "convertBodyDimensions profile does not exist");
        } else {
            CloudMelnomexBikeProfileEventSyncManager.getInstance().registerFitFromXyz(profileCfg, sdkAthleteInseamMm, sdkAthleteHeightMm, inseamErrorMm, calc);
        }

        return dimensions;
    }

    /**
     * Derives dimensions from points picked on a photo plus a reference height in millimetres.
     * Applies them with the given crank length and registers them as a baseline. The return value
     * is fetched again from the calculator, not from the local variable.
     */
    @Nullable
    public CruxMelnomexBikeDimensions convertBikeDimensionsFromPhoto(@NonNull String profileId,
                                                                  float crankLengthMm,
                                                                  @NonNull PointF crankAxlePx,
                                                                  @NonNull PointF crankCentrePx,
                                                                  @NonNull PointF seatCentrePx,
                                                                  @NonNull PointF steerCentrePx,
                                                                  @NonNull PointF steerTopPx,
                                                                  double lyfeHeightMm) {
        CruxMelnomexBikeDimensionsCalculator calc = CruxMelnomexBikeDimensionsCalculator.convertBikeDimensions(crankAxlePx, crankCentrePx, seatCentrePx, steerCentrePx, steerTopPx, lyfeHeightMm);
        CruxMelnomexBikeDimensions dimensions = calc.getDimensions();
        if (dimensions != null) {
            dimensions.setCrankLengthMm(crankLengthMm);
            applyDimensions(profileId, dimensions);
        }

        CruxMelnomexBikeProfileCfg profileCfg = profileManager.getProfileCfg(profileId);
        if (profileCfg == null) {
            Log2.error(TAG, "convertBikeDimensionsFromBikePhoto profile does not exist");
        } else {
            CloudMelnomexBikeProfileEventSyncManager.getInstance().registerDimensionsBaseline(profileCfg, calc);
        }

        return calc.getDimensions();

    }

    /**
     * Flips the custom seat post flag on the stored dimensions, then goes through applyDimensions
     * to commit, save and broadcast. No cloud event is registered.
     */
    public boolean setDimensionsUsingCustomSeatPost(@NonNull String profileId, boolean seatPost) {
        CruxMelnomexBikeProfileCfg profileCfg = getProfileCfg(profileId);
        if (profileCfg == null) {
            Log2.error(TAG, "setDimensionsManual profile cfg is null");
            return false;
        }

        CruxMelnomexBikeDimensions dimensions = profileCfg.getDimensions();
        dimensions.setUsingCustomSeatPost(seatPost);

        applyDimensions(profileId, dimensions);
        return true;
    }

    /**
     * Same as the seat post variant, for the stem flag.
     */
    public boolean setDimensionsUsingCustomStem(@NonNull String profileId, boolean stem) {
        CruxMelnomexBikeProfileCfg profileCfg = getProfileCfg(profileId);
        if (profileCfg == null) {
            Log2.error(TAG, "setDimensionsManual profile cfg is null");
            return false;
        }

        CruxMelnomexBikeDimensions dimensions = profileCfg.getDimensions();
        dimensions.setUsingCustomStem(stem);

        applyDimensions(profileId, dimensions);
        return true;
    }

    /**
     * dimension picks the field: 0 frame (value cast to int, so 54.9 stores 54), 1 seat post, 2
     * setback, 3 reach, 4 stack, 5 crank length, 14 adjusted seat post, 15 adjusted stem. Indexes
     * 6 to 13 return false with no change. Any other index matches no case, so nothing is set, yet
     * the dimensions are still applied and registered, and the method returns true.
     */
    public boolean setDimension(@NonNull String profileId, int dimension, float value) {
        CruxMelnomexBikeProfileCfg profileCfg = getProfileCfg(profileId);
        if (profileCfg == null) {
            Log2.error(TAG, "setDimensionsManual profile cfg is null");
            return false;
        }

        CruxMelnomexBikeDimensions dimensions = profileCfg.getDimensions();

        switch (dimension) {
            case 0:
                dimensions.setFrame((int) value);
                break;
            case 1:
                dimensions.setSeatPostMm(value);
                break;
            case 2:
                dimensions.setSetbackMm(value);
                break;
            case 3:
                dimensions.setReachMm(value);
                break;
            case 4:
                dimensions.setStackMm(value);
                break;
            case 5:
                dimensions.setCrankLengthMm(value);
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                // these dimension types cannot be set by hand
                Log2.error(TAG, "setDimensionsManual unexpected dimension type: " + dimension);
                return false;
            case 14:
                dimensions.setAdjustedSeatPostMm(value);
                break;
            case 15:
                dimensions.setAdjustedStemMm(value);
                break;
        }

        // Commits, saves and broadcasts through applyDimensions, then registers the manual change,
        // which applyDimensions itself does not.
        applyDimensions(profileId, dimensions);

        CloudMelnomexBikeProfileEventSyncManager.getInstance().registerManualChange(profileCfg);
        return true;
    }

    /**
     * Tilt limits are set straight on the stored dimensions, because applyDimensions does not copy
     * them. That call then commits, saves and broadcasts. No cloud event is registered.
     */
    public boolean setTiltLimits(@NonNull String profileId, float tiltLimitMinPerc, float tiltLimitMaxPerc) {
        CruxMelnomexBikeProfileCfg profileCfg = getProfileCfg(profileId);
        if (profileCfg == null) {
            Log2.error(TAG, "setDimensionsManual profile cfg is null");
            return false;
        }

        CruxMelnomexBikeDimensions dimensions = profileCfg.getDimensions();
        dimensions.setTiltLimitMinPerc(tiltLimitMinPerc);
        dimensions.setTiltLimitMaxPerc(tiltLimitMaxPerc);

        applyDimensions(profileId, dimensions);
        return true;
    }

    // gears

    public void setGearCogCount(@NonNull String profileId, boolean front, int count) {
        applyGearCfg(profileId, front, count, true);
    }

    /**
     * Sets the rear cassette to any caller-given teeth list, resizing the cog count to
     * rearCaps.length. There is no lookup table, so unlike applyGearCfg no length is rejected. An
     * empty array removes every rear cog.
     */
    public boolean setRearGearRange(@NonNull String profileId, @NonNull int[] rearCaps) {
        CruxMelnomexBikeProfileCfg profileCfg = getProfileCfg(profileId);
        if (profileCfg == null) {
            Log2.error(TAG, "setGearCfgRearRange profileCfg is null");
            return false;
        }
        final CruxElvaRexCfg gearCfg = profileCfg.getGearCfg(false);
        int prevCount = gearCfg.getCogCount();
        int diff = rearCaps.length - prevCount;
        if (diff < 0) {
            for (int i = 0; i > diff; i--) {
                gearCfg.removeCog();
            }
        } else {
            for (int i = 0; i < diff; i++) {
                gearCfg.addCog();
            }
        }

        // Same two-pass write as the rear branch of applyGearCfg. The list stays descending after
        // each write only when rearCaps is strictly descending and each value is below its
        // placeholder. Example: for 10 cogs, index 9 must be below 91.
        for (int i = 0; i < rearCaps.length; i++) {
            gearCfg.setCogToothCount(i, 100 - i);
        }
        for (int i = rearCaps.length - 1; i >= 0; i--) {
            gearCfg.setCogToothCount(i, rearCaps[i]);
        }

        // Always commits, saves, broadcasts and registers. Results of the individual cog writes
        // are not checked.
        profileManager.commit(profileCfg);
        saveProfilesAsync();

        boolean isSelected = isSelectedProfile(profileId);
        BikeProfileReceiver.broadcastProfileChanged(getAppContext(), profileId, isSelected);
        CloudMelnomexBikeProfileEventSyncManager.getInstance().registerManualChange(profileCfg);
        return true;
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

}
