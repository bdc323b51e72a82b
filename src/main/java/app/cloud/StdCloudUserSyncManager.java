/*
 * Keeps local profile settings and the account's cloud settings objects in step. A config
 * listener, attached between start and stop, requests a sync when a synced key changes locally.
 * performSync then fetches the user object; its callback syncs the user, then fetches each further
 * settings object and syncs it in its own callback. syncConfigValues compares key by key, pulling
 * into StdCfgManager or pushing back in one save. A shared SyncState, guarded by its own monitor,
 * holds the last fetched user and a pending flag that the next fetch callback consumes as the pull
 * mode.
 */
package app.cloud;

import static app.config2.ProfileSettingKey.AVATAR_PATH;
import static app.config2.ProfileSettingKey.EMAIL;
import static app.config2.ProfileSettingKey.LOCALE;
import static app.config2.ProfileSettingKey.VALUES;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.File;
import java.util.EnumSet;
import java.util.Set;

import app.config2.FileManager;
import app.config2.ProfileSettingKey;
import app.config2.StdCfgManager;
import app.download.Downloader2;
import app.env.ThreadChecker;
import app.http.NetResult;
import app.json.JsonObjectWrapper;
import app.log.Log2;
import com.ralrevio.support.managers.StdApp;

// Syncs the user's profile settings between the local config and the cloud user objects,
// pushing local changes up and pulling newer remote values down.
public class StdCloudUserSyncManager
        extends
        CloudSyncManager {

    @NonNull
    private static final String TAG = "StdCloudUserSyncManager";

    /**
     * Set once a manager is found. Both accessors share this field, so whichever finds a manager
     * first fixes it for both. getInstance keeps returning null, and looks again on the next call,
     * while none is registered.
     */
    @SuppressLint("StaticFieldLeak")
    @Nullable
    private static StdCloudUserSyncManager instance;

    /**
     * Uses StdApp.getManager, whose result is treated as non-null, while getInstance goes through
     * getManagerOrNull and may return null.
     */
    @NonNull
    public static synchronized StdCloudUserSyncManager getDefaultInstance() {
        if (instance == null) {
            instance = StdApp.getManager(StdCloudUserSyncManager.class);
        }
        return instance;
    }

    @Nullable
    public static synchronized StdCloudUserSyncManager getInstance() {
        if (instance == null) {
            instance = StdApp.getManagerOrNull(StdCloudUserSyncManager.class);
        }
        return instance;
    }

    // STATE

    @NonNull
    private final SyncState userState = new SyncState();

    public StdCloudUserSyncManager(@NonNull Context vas) {
        super(vas, TAG);
    }

    /**
     * @return The shared CloudUser.
     */
    @Nullable
    CloudUser getCloudUser() {
        // Returns the user last stored by a fetch callback or setCloudUser. It is null before any
        // fetch, after a fetch that produced no user, and after an account change with a false
        // flag.
        synchronized (userState) {
            return userState.cloudUser;
        }
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected void onStart3() {
        super.onStart3();

        final Context vas = getContext();
        // Attached after the base start work and detached after the base stop work, so local
        // changes request syncs only while the manager is running.
        cfgListener.attach(vas);
    }

    @Override
    protected void onStop() {
        super.onStop();
        cfgListener.detach();
    }

    /**
     * The flag makes the next fetch pull valid remote values whatever their times. A false
     * argument also clears the local email and avatar, and drops the stored user.
     */
    @Override
    protected void onCloudIdChanged(boolean b) {
        super.onCloudIdChanged(b);

        synchronized (userState) {
            // The reset and the flag change happen under the same lock the fetch callback uses, so
            // the callback sees either both or neither.
            if (!b) {
                final StdCfgManager cfgManager = StdCfgManager.getInstance();
                cfgManager.resetUserValue(EMAIL);
                cfgManager.resetUserValue(AVATAR_PATH);
                userState.cloudUser = null;
            }
            // The next fetch callback clears this flag whether or not that fetch succeeded.
            userState.syncPending = true;
        }
    }

    @Override
    protected Object performSync(@NonNull String description) {
        // The lock covers only starting the fetch; the callback takes it again on its own. This
        // method returns null on every path, and all sync work happens in the callback.
        synchronized (userState) {
            final CloudId cloudId = CloudId.getCurrent();
            if (cloudId == null) {
                Log2.verbose(TAG, "onSync no cloudId");
                return null;
            }

            Log2.verbose(TAG, ">> CloudUser fetch in onSync");
            // Despite its name, onFailure handles every outcome. Success means the result is
            // successful and a user is present.
            CloudUser.fetch(cloudId, new CloudUser.Listener() {
                @Override
                public void onFailure(@NonNull NetResult netResult, @Nullable CloudUser cloudUser) {
                    final boolean b = netResult.isSuccessful() && (cloudUser != null);
                    Log2.debugOrError(TAG, b, "<< CloudUser onPreComplete in onSync", netResult, cloudUser);

                    final boolean syncPending;

                    // Copy CloudUser and syncPending and reset syncPending
                    synchronized (userState) {
                        // The fetched user replaces the stored one even when null. The pending
                        // flag is read and reset in one locked step, so an account change made
                        // after this point sets it again for the following pass.
                        userState.cloudUser = cloudUser;
                        syncPending = userState.syncPending;
                        userState.syncPending = false;
                    }

                    // On failure no further settings objects are fetched or synced.
                    if (!b) {
                        return;
                    }

                    // The user's values are synced first. Each later fetch syncs its object in its
                    // own callback, all using the same pull flag read above.
                    syncConfigValues(cloudUser, syncPending, "CloudUser");

                    syncHeartRateZones(cloudId, syncPending);
                    syncPowerZones(cloudId, syncPending);
                    syncShareSettings(cloudId, syncPending);
                    syncDisplayPreferences(cloudId, syncPending);

                    // The goal settings are only synced for account types that isBetaPlusAllowed
                    // accepts.
                    if (CloudId.isBetaPlusAllowed(cloudId.getType())) {
                        syncUserGoal(cloudId, syncPending);
                    }
                }
            });

        }
        return null;
    }

    /**
     * Guarded by its own monitor. syncPending tells the next fetch callback to run in pull mode,
     * and cloudUser is the latest user stored by a fetch or by setCloudUser.
     */
    private static class SyncState {
        boolean syncPending;
        @Nullable
        CloudUser cloudUser;
    }

    /**
     * Each of these helpers fetches one settings object and syncs it in the callback whenever an
     * object is returned, even if the result reports failure. A null object skips the sync.
     */
    private void syncHeartRateZones(@NonNull CloudId cloudId, final boolean syncPending) {
        Log2.verbose(TAG, ">> CloudHeartRateZones fetch in syncCloudHeartRateZones");
        CloudHeartRateZones.fetch(cloudId, new CloudJsonObject.CloudObjectListener<CloudHeartRateZones>() {
            @Override
            public void onError(@NonNull NetResult netResult, @Nullable CloudHeartRateZones cloudHeartRateZones) {
                Log2.verboseOrError(TAG, netResult.isSuccessful(), "<< CloudHeartRateZones onPreComplete in syncCloudHeartRateZones", netResult, cloudHeartRateZones);
                if (cloudHeartRateZones != null) {
                    syncConfigValues(cloudHeartRateZones, syncPending, "CloudHeartRateZones");
                }
            }
        });
    }

    private void syncPowerZones(@NonNull CloudId cloudId, final boolean syncPending) {
        Log2.verbose(TAG, ">> CloudPowerZones fetch in syncCloudPowerZones");
        CloudPowerZoneSettings.fetch(cloudId, new CloudJsonObject.CloudObjectListener<CloudPowerZoneSettings>() {
            @Override
            public void onError(@NonNull NetResult netResult, @Nullable CloudPowerZoneSettings cloudPowerZones) {
                Log2.verboseOrError(TAG, netResult.isSuccessful(), "<< CloudPowerZones onPreComplete in syncCloudPowerZones", netResult, cloudPowerZones);
                if (cloudPowerZones != null) {
                    syncConfigValues(cloudPowerZones, syncPending, "CloudPowerZones");
                }
            }
        });
    }

    private void syncShareSettings(@NonNull CloudId cloudId, final boolean syncPending) {
        Log2.verbose(TAG, ">> CloudShareSettings fetch in syncCloudShareSettings");
        CloudShareSettings.fetch(cloudId, new CloudJsonObject.CloudObjectListener<CloudShareSettings>() {
            @Override
            public void onError(@NonNull NetResult netResult, @Nullable CloudShareSettings cloudShareSettings) {
                Log2.verboseOrError(TAG, netResult.isSuccessful(), "<< CloudShareSettings onPreComplete in syncCloudShareSettings", netResult, cloudShareSettings);
                if (cloudShareSettings != null) {
                    syncConfigValues(cloudShareSettings, syncPending, "CloudShareSettings");
                }
            }
        });
    }

    private void syncDisplayPreferences(@NonNull CloudId cloudId, final boolean syncPending) {
        Log2.verbose(TAG, ">> CloudDisplayPreferences fetch in syncCloudDisplayPreferences");
        CloudPowerZones.fetch(cloudId, new CloudJsonObject.CloudObjectListener<CloudPowerZones>() {
            @Override
            public void onError(@NonNull NetResult netResult, @Nullable CloudPowerZones cloudDisplayPrefs) {
                Log2.verboseOrError(TAG, netResult.isSuccessful(), "<< CloudDisplayPreferences onPreComplete in syncCloudDisplayPreferences", netResult, cloudDisplayPrefs);
                if (cloudDisplayPrefs != null) {
                    syncConfigValues(cloudDisplayPrefs, syncPending, "CloudDisplayPreferences");
                }
            }
        });
    }

    /**
     * Reached only for account types allowed by isBetaPlusAllowed.
     */
    private void syncUserGoal(@NonNull CloudId cloudId, final boolean syncPending) {
        Log2.verbose(TAG, ">> CloudUserGoal fetch in syncCloudGoalData");
        CloudUserGoal.fetch(cloudId, new CloudJsonObject.CloudObjectListener<CloudUserGoal>() {
            @Override
            public void onError(@NonNull NetResult netResult, @Nullable CloudUserGoal cloudGoal) {
                Log2.verboseOrError(TAG, netResult.isSuccessful(), "onPreComplete", netResult, cloudGoal);
                if (cloudGoal != null) {
                    syncConfigValues(cloudGoal, syncPending, "CloudUserGoal");
                }
            }
        });
    }

    /**
     * Compares one remote settings object with local profile values key by key. Equal values are
     * skipped. Otherwise one side wins: the local value is copied into remote and recorded for a
     * single save, or the remote value is written locally with the remote version as its update
     * time. requestPull skips the time comparison, so any valid non-null remote value is pulled,
     * apart from the locale.
     */
    @WorkerThread
    private static void syncConfigValues(
            @NonNull CloudSettings remote,
            boolean requestPull,
            @NonNull String desc) {

        ThreadChecker.assertNotOnMainThread();

        final StdCfgManager mgr = StdCfgManager.getInstance();

        final String logTag = "syncCloudCfgProvider-" + desc;
        Log2.info(TAG, logTag, remote);

        final Set<ProfileSettingKey> pushValues = EnumSet.noneOf(ProfileSettingKey.class);

        // Only keys in VALUES that this remote object supports are compared, so each settings
        // object handles just its own subset.
        for (final ProfileSettingKey key : VALUES) {
            if (remote.supports(key)) {

                // Local values are read with a null device id and 0xFFFF device type, the same
                // pair used when pulled values are written back, so reads and writes address one
                // entry.
                final Object osVal = mgr.getProfileValue(null, 0xFFFF, key);
                final Object remoteVal = remote.getValue(key);

                // equals is called on the local value, so it must not be null. A match ends the
                // work for this key before any time is looked at.
                if (osVal.equals(remoteVal)) {
                    Log2.verbose(TAG, logTag, "val match ", key, remoteVal);
                    continue;
                }

                // The remote side has one version for the whole object, while local times are kept
                // per key. With a remote version of 1500, a local time of 2000 pushes, 1000 pulls,
                // and 1500 leaves both sides unchanged.
                final long remoteLut = remote.getVersion();
                final long osLut = mgr.getUserUpdateTime(key);

                boolean pushRemote = false;

                // A null remote value is always replaced by the local one, whatever requestPull or
                // the times say. An invalid one is replaced the same way.
                if (remoteVal != null) {
                    if (isValidValue(key, remoteVal)) {
                        // In pull mode a valid remote value skips the time check and falls through
                        // to the pull branch.
                        if (!requestPull) {
                            if (osLut > remoteLut) {
                                pushRemote = true;
                            } else if (osLut < remoteLut) {
                                // Remote is newer: pull
                            } else {
                                Log2.verbose(TAG, logTag, "times match " + key, osVal, remoteVal, osLut);
                                continue;
                            }
                        }
                    } else {
                        Log2.warn(TAG, logTag, "remote value invalid", key, remoteVal);
                        pushRemote = true;
                    }
                } else {
                    pushRemote = true;
                }

                if ((key == LOCALE) && !pushRemote) {
                    // Locale is always pushed, never pulled
                    pushRemote = true;
                }

                if (pushRemote) {
                    // The remote object is changed now, but nothing is sent until the single save
                    // after the loop.
                    remote.setValue(key, osVal);
                    pushValues.add(key);
                    Log2.verbose(TAG, logTag, ">> push >>", key, osVal);
                } else {
                    // Avatars are pulled as files. The remote string is used as a download
                    // location, and the local value becomes the absolute path of the saved file.
                    // Both values are cast to String.
                    if (key == AVATAR_PATH) {
                        final String remotePathString = (String) remoteVal;
                        final String osAvatarPathStr = (String) osVal;

                        // If the local path already ends with the remote file name, the avatar
                        // counts as unchanged and no download or time update happens.
                        if (sameFileName(remotePathString, osAvatarPathStr)) {
                            Log2.verbose(TAG, logTag, key, "isSameAvatar, skip");
                            continue;
                        }

                        final File avatarDir = FileManager.getInstance().getAvatarDir();
                        if (avatarDir != null) {
                            // The local file name comes from the whole remote string, so a
                            // different remote location gives a different file. Any old file with
                            // that name is deleted before the download.
                            final File outFile = avatarFileFor(remotePathString, avatarDir);
                            if (outFile.isFile()) {
                                boolean deleteRet = outFile.delete();
                                if (!deleteRet) {
                                    Log2.warn(TAG, logTag, key, "delete failed", outFile);
                                }
                            }

                            String outFileAbsolutePath = outFile.getAbsolutePath();

                            Log2.verbose(TAG, logTag, "<< pull <<", key, outFileAbsolutePath);
                            // The local value and its update time change only after a successful
                            // download. On failure both stay as they were, so a later pass sees
                            // the same difference.
                            if (Downloader2.downloadSync(remotePathString, outFile, null, null).isSuccess()) {
                                mgr.setValueInternal(null, 0xFFFF, key, outFileAbsolutePath, null, "syncCloudCfgProvider");
                                mgr.setUserUpdateTime(key, remoteLut);
                            } else {
                                Log2.error(TAG, logTag, key, "downloadSync FAILED", remotePathString);
                            }
                        } else {
                            Log2.error(TAG, logTag, key, "FS error");
                        }
                    } else {
                        Log2.verbose(TAG, logTag, "<< pull <<", key, remoteVal);
                        // Zone ceilings go through fixHrCeilings or fixPwrCeilings with the remote
                        // version, instead of setValueInternal plus setUserUpdateTime. The remote
                        // value is cast to Integer, so it must be an integer for these keys.
                        if (key.isHeartRateZoneCeil()) {
                            mgr.fixHrCeilings(key, (Integer) remoteVal, remoteLut);
                        } else if (key.isPowerZoneCeil()) {
                            mgr.fixPwrCeilings(key, (Integer) remoteVal, remoteLut);
                        } else {
                            // The syncCloudCfgProvider tag marks this write, and the config
                            // listener skips such writes instead of requesting another sync.
                            mgr.setValueInternal(null, 0xFFFF, key, remoteVal, null, "syncCloudCfgProvider");
                            mgr.setUserUpdateTime(key, remoteLut);
                        }
                    }
                }
            }
        }

        // Save all pushed values in one request
        if (!pushValues.isEmpty()) {
            Log2.verbose(TAG, ">> CloudCfgProvider save in", logTag);
            // On a successful reply with updated_at, every pushed key is stamped with that parsed
            // time. If the save fails or the reply lacks the field, local times stay as they were.
            remote.save(new NetResult.ResultHandler() {
                @Override
                public void onResult(@NonNull NetResult netResult) {
                    boolean b = netResult.isSuccessful();
                    final JsonObjectWrapper rsp = netResult.getPayloadObjectValue();
                    Log2.verboseOrError(TAG, b, "<< CloudCfgProvider save in", logTag, netResult);

                    if (b && (rsp != null)) {
                        final String updatedAtStr = rsp.optString("updated_at");
                        if (updatedAtStr == null) {
                            Log2.error(TAG, logTag, "no updatedAt");
                            return;
                        }

                        final long lut = CloudJsonObject.parseTimeMs(updatedAtStr);
                        final StdCfgManager mgr = StdCfgManager.getInstance();
                        for (ProfileSettingKey key : pushValues) {
                            // Stamp the pushed keys with the server's update time
                            mgr.setUserUpdateTime(key, lut);
                        }
                    }
                }
            });
        }
    }

    /**
     * Only HR_MAX has a rule: it must be a positive int, so a remote 0 counts as invalid and is
     * overwritten by the local value. Every other key passes.
     */
    private static boolean isValidValue(@NonNull ProfileSettingKey key, @NonNull Object value) {
        switch (key) {
            case HR_MAX:
                return ((int) value) > 0;
        }
        return true;
    }

    @NonNull
    private static File avatarFileFor(@NonNull String remotePath, @NonNull File avatarDir) {
        // Slashes become underscores and colons are dropped. For example, "x:/a/b.png" becomes
        // "x_a_b.png".
        String fileName = remotePath.replaceAll("/", "_").replaceAll(":", "");
        return new File(avatarDir, fileName);
    }

    private static boolean sameFileName(@NonNull String remotePath, @NonNull String avatarPath) {
        // Takes the text after the last slash, or the whole string when there is none, since
        // lastIndexOf then gives -1. For example, remote "a/b.png" matches local "/dir/x_a_b.png"
        // because only the trailing "b.png" is compared.
        int index = remotePath.lastIndexOf("/");
        String fileName = remotePath.substring(index + 1);

        int len = fileName.length();

        // A local path shorter than the file name cannot end with it. This check also keeps the
        // substring below from getting a negative start.
        if (avatarPath.length() < len) {
            return false;
        }

        String lastFileName = avatarPath.substring(avatarPath.length() - len);

        return fileName.equals(lastFileName);
    }

    @NonNull
    private final StdCfgManager.CfgChangeReceiver cfgListener = new StdCfgManager.CfgChangeReceiver() {
        @Override
        protected void onCfgChanged(@Nullable String deviceId,
                                    int deviceType,
                                    @NonNull ProfileSettingKey key,
                                    @Nullable String intentTag) {
            // Only writes tagged by syncConfigValues are ignored. Writes from setCloudUser carry a
            // different tag and can still request a sync.
            if ((intentTag != null) && (intentTag.equals("syncCloudCfgProvider"))) {
                Log2.info(TAG, "<< StdCfgManager onCfgChanged (ignore intentTag syncCloudCfgProvider)", key);
                return;
            }

            // Changes to keys outside every synced object's supported set are ignored.
            if (CloudUser.SUPPORTED_FIELDS.contains(key)
                    || CloudHeartRateZones.CONFIG_TYPES.contains(key)
                    || CloudPowerZoneSettings.SUPPORTED_KEYS.contains(key)
                    || CloudShareSettings.SUPPORTED_SETTINGS.contains(key)
                    || CloudPowerZones.SUPPORTED_FIELDS.contains(key)
                    || CloudUserGoal.SUPPORTED_FIELDS.contains(key)
            ) {
                Log2.info(TAG, "<< StdCfgManager onCfgChanged", deviceId, deviceType, key);
                requestSync("cfg changed");
            }
        }
    };

    /**
     * Stores the given cloudUser and copies its supported values into the local profile settings.
     */
    public void setCloudUser(@NonNull CloudUser cloudUser) {
        Log2.info(TAG, "setCloudUser", cloudUser);
        synchronized (userState) {
            userState.cloudUser = cloudUser;
            final StdCfgManager mgr = StdCfgManager.getInstance();

            // Values are written with the setCloudUser tag, which the config listener does not
            // filter out, so each write to a synced key can request a new sync.
            for (final ProfileSettingKey key : VALUES) {
                if (cloudUser.supports(key)) {
                    final Object val = cloudUser.getValue(key);
                    if (val != null) {
                        // A non-null remote avatar resets the local avatar instead of copying the
                        // remote value; only syncConfigValues downloads avatars.
                        if (key == AVATAR_PATH) {
                            mgr.resetUserValue(AVATAR_PATH);
                        } else {
                            Log2.verbose(TAG, "setCloudUser setting", key, val);
                            mgr.setValueInternal(null, 0xFFFF, key, val, null, "setCloudUser");
                        }
                    } else {
                        // A supported key with a null value is only logged, and the local setting
                        // keeps its current value.
                        Log2.error(TAG, "setCloudUser cloudUser doesn't have", key);
                    }
                }
            }
        }
    }
}
