package com.ralrevio.crux.product_specific.melnomex_bike;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.log.LogFormat;
import app.util.TimedAsyncTask;
import app.util2.ListWrapper;

import com.ralrevio.crux.CruxObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Owns the native profile store, loads and saves it by file path, and hands out
 * CruxMelnomexBikeProfileCfg wrappers for its entries.
 */
public class CruxMelnomexBikeProfileManager extends CruxObject {

    @NonNull
    private static final String TAG = "CruxMelnomexBikeProfileManager";

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }

    //
    // Basic
    //

    /**
     * Constructor.
     */
    public CruxMelnomexBikeProfileManager() {
        initCppObj(create_cpp_obj());
    }

    /**
     * Destroys the cpp object.
     */
    @Override
    protected void onDestroyCppObj(long cObj) {
        destroy_cpp_obj(mCppObj);
    }

    //
    // Load / Save
    //

    /**
     * Method to load the profile configs in the background.
     *
     * @param cfgFile File to load the cfg from.
     */
    @SuppressLint("StaticFieldLeak")
    public void loadAsync(@NonNull final File cfgFile) {
        // This returns before loading finishes and discards the result. Use loadSync when the
        // success flag is needed.
        new TimedAsyncTask<Void, Void, Void>(TAG, "loadAsync") {
            @Nullable
            @Override
            protected Void onBackground(@NonNull Void[] params) {
                loadSync(cfgFile);
                return null;
            }
        }.start();
    }

    /**
     * Method to load the profile configs.
     *
     * @param cfgFile File to load the cfg from.
     * @return true if successfully, false otherwise
     */
    boolean loadSync(@NonNull File cfgFile) {
        boolean ok;
        ok = load(mCppObj, cfgFile.getPath());
        Log2.verboseOrError(TAG, ok, "loadSync", LogFormat.okOrFailed(ok));
        return ok;
    }

    /**
     * Method to save the profile configs to disk in the background.
     *
     * @param cfgFile File is the file to store the profile configs.
     */
    @SuppressLint("StaticFieldLeak")
    public void saveAsync(@NonNull final File cfgFile) {
        // This returns before saving finishes and discards the result, including a refused or
        // failed save.
        new TimedAsyncTask<Void, Void, Void>(TAG, "saveAsync") {
            @Nullable
            @Override
            protected Void onBackground(@NonNull Void[] params) {
                saveSync(cfgFile);
                return null;
            }
        }.start();
    }

    /**
     * Method to save the profile configs to disk.
     *
     * @param cfgFile to store the profile config
     * @return true if save is successful, false otherwise.
     */
    boolean saveSync(@NonNull File cfgFile) {
        // getParentFile is null for a path with no directory part, and such a save is refused.
        File parentFile = cfgFile.getParentFile();
        if (parentFile == null) {
            Log2.error(TAG, "saveSync no parentFile", cfgFile);
            return false;
        }

        // An existing directory skips mkdirs. If mkdirs cannot create the directories it returns
        // false, and nothing is written.
        if (!parentFile.isDirectory() && !parentFile.mkdirs()) {
            Log2.error(TAG, "saveSync mkdirs FAILED", parentFile);
            return false;
        }

        boolean ok;
        ok = save(mCppObj, cfgFile.getPath());
        Log2.verboseOrError(TAG, ok, "saveSync", LogFormat.okOrFailed(ok));
        return ok;
    }

    //
    // Profiles
    //

    /**
     * Fetch a profile from the manager if it exists.
     *
     * @param profileId ID of the profile to load
     * @return the profile config class if the profile exists.
     */
    @Nullable
    public CruxMelnomexBikeProfileCfg getProfileCfg(@NonNull String profileId) {
        long cObj = get_profile_cfg(mCppObj, profileId);
        if (cObj == 0) {
            Log2.error(TAG, "getProfileCfg FAILED");
            return null;
        }
        // Each call creates a new wrapper, so the gear and dimension caches of an earlier wrapper
        // for the same profile are not shared.
        return new CruxMelnomexBikeProfileCfg(cObj);
    }

    @NonNull
    public ListWrapper<CruxMelnomexBikeProfileCfg> getProfiles() {
        List<CruxMelnomexBikeProfileCfg> profiles = new ArrayList<>();
        // There is one new wrapper per native pointer, and an empty array gives an empty list.
        long[] cObjs = get_profiles(mCppObj);
        for (long cObj : cObjs)
            profiles.add(new CruxMelnomexBikeProfileCfg(cObj));
        return new ListWrapper<>(profiles);
    }

    /**
     * Register a new profile config class and returns the class.
     *
     * @return registers a profile with a new profile config class.
     */
    @Nullable
    public CruxMelnomexBikeProfileCfg registerNewProfileCfg() {
        Log2.verbose(TAG, "registerNewProfileCfg");

        // A random UUID becomes the new profile ID, so existing IDs need no lookup.
        String profileId = UUID.randomUUID().toString();
        long cObj = register_new_profile_cfg(mCppObj, profileId);
        if (cObj == 0) {
            Log2.error(TAG, "registerNewProfileCfg FAILED");
            return null;
        }
        return new CruxMelnomexBikeProfileCfg(cObj);
    }

    /**
     * Removes the profile config with the given ID.
     *
     * @param profileId profile ID
     */
    public boolean removeProfileCfg(@NonNull String profileId) {
        Log2.verbose(TAG, "removeProfileCfg " + profileId);
        return remove_profile_cfg(mCppObj, profileId);
    }

    /**
     * Commit changes for profile config class.
     *
     * @param cfg profile config class.
     */
    public void commit(@NonNull CruxMelnomexBikeProfileCfg cfg) {
        Log2.verbose(TAG, "commit", cfg);
        // The profile's cached dimensions and gear configs are handed to native first, so the
        // manager commit below receives the profile with those edits.
        cfg.commit();
        if (!commit(mCppObj, cfg.getCObj()))
            Log2.error(TAG, "commit FAILED", cfg);
    }

    //
    // Selection
    //

    /**
     * Method to set the selected profile config.
     *
     * @param profileCfgId profile config ID.
     */
    public boolean setSelectedProfileCfgId(@Nullable String profileCfgId) {
        // A null ID is passed through unchanged.
        return set_selected_profile_cfg_id(mCppObj, profileCfgId);
    }

    /**
     * Returns the set profile config ID.
     *
     * @return returns the set profile config ID.
     */
    @Nullable
    public String getSelectedProfileCfgId() {
        return get_selected_profile_cfg_id(mCppObj);
    }

    /**
     * Returns a Melnomex bike config profile if the profile for the ID exists.
     *
     * @return returns the selected profile config class.
     */
    @Nullable
    public CruxMelnomexBikeProfileCfg getSelectedProfileCfg() {
        String profileId = getSelectedProfileCfgId();
        // With no selection this returns null without a profile lookup.
        if (profileId == null)
            return null;

        // This is still null, with an error logged, when the selected ID has no stored profile.
        return getProfileCfg(profileId);
    }

    //
    // JNI
    //

    private long create_cpp_obj() {
        return com.ralrevio.crux.CruxPeers.put(new CruxMelnomexBikeProfiles());
    }

    private void destroy_cpp_obj(long cObj) {
        com.ralrevio.crux.CruxPeers.free(cObj);
    }

    private boolean load(long cObj, @NonNull String path) {
        return CruxMelnomexBikeProfiles.of(cObj).load(path);
    }

    private boolean save(long cObj, @NonNull String path) {
        return CruxMelnomexBikeProfiles.of(cObj).save(path);
    }

    @NonNull
    private long[] get_profiles(long cObj) {
        // Each profile comes out as a copy; edits reach the store through commit.
        CruxMelnomexBikeProfiles profiles = CruxMelnomexBikeProfiles.of(cObj);
        synchronized (profiles) {
            long[] handles = new long[profiles.profiles.size()];
            for (int i = 0; i < handles.length; i++) handles[i] = com.ralrevio.crux.CruxPeers.put(profiles.profiles.get(i).copy());
            return handles;
        }
    }

    private long get_profile_cfg(long cObj, @NonNull String profileId) {
        CruxMelnomexBikeProfileData profile = CruxMelnomexBikeProfiles.of(cObj).find(profileId);
        return profile != null ? com.ralrevio.crux.CruxPeers.put(profile.copy()) : 0;
    }

    private long register_new_profile_cfg(long cObj, @NonNull String profileId) {
        CruxMelnomexBikeProfileData profile = CruxMelnomexBikeProfiles.of(cObj).register(profileId);
        return profile != null ? com.ralrevio.crux.CruxPeers.put(profile.copy()) : 0;
    }

    private boolean remove_profile_cfg(long cObj, @NonNull String profileId) {
        return CruxMelnomexBikeProfiles.of(cObj).remove(profileId);
    }

    private boolean commit(long cObj, long cfgCObj) {
        return CruxMelnomexBikeProfiles.of(cObj).commit(CruxMelnomexBikeProfileData.of(cfgCObj));
    }

    private boolean set_selected_profile_cfg_id(long cObj, @Nullable String profileCfgId) {
        return CruxMelnomexBikeProfiles.of(cObj).select(profileCfgId);
    }

    @Nullable
    private String get_selected_profile_cfg_id(long cObj) {
        return CruxMelnomexBikeProfiles.of(cObj).selectedId;
    }
}
