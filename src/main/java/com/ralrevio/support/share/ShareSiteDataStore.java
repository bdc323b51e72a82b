/*
 * Stores per-site login data in a separate SharedPrefs store for each site code: access and
 * refresh tokens, username and password, and cloud ids. String values are encrypted with an AES
 * key that is loaded or created under the class tag. Setters first read and decrypt the current
 * value and write only what differs, then send a NEW, SET or DEL broadcast. SiteChangeReceiver
 * turns these broadcasts into site callbacks. Authorization is judged by which keys are present,
 * and export/import move decrypted tokens or username/password pairs through a JSON file keyed by
 * site code.
 */
package com.ralrevio.support.share;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;

import java.io.File;

import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.SafeList;
import app.crypto.AesHelper;
import app.receiver.ReceiverController;
import app.json.JsonHelper;
import app.log.Log2;
import app.util.SharedPrefs;
import app.analytics.events.StdAnalyticsManager;
import broadcast.BroadcastSender;
import app.cloud.CloudId;
import app.config2.StdCfgManager;

public class ShareSiteDataStore {

    @NonNull
    private static final String tag = "ShareSiteDataStore";

    @NonNull
    private final Context context;

    /**
     * Cache of one SharedPrefs per site code, filled lazily by getStore and guarded by
     * synchronizing on the array itself.
     */
    @NonNull
    private final SparseArray<SharedPrefs> sessionStores = new SparseArray<>();

    @NonNull
    private static final String accessTokenKey = "accessToken";

    @NonNull
    static final String refreshTokenKey = "refreshToken";

    @NonNull
    private static final String passwordKey = "password";

    @NonNull
    private static final String userIdKey = "user_id";

    @NonNull
    private static final String cloudServerTypeKey = "cloud_server_type";

    @NonNull
    private static final String usernameKey = "username";

    //*********************************************************************************************
    // BroadcastReceiver
    //*********************************************************************************************

    public static class SiteChangeReceiver extends BroadcastSender {

        /**
         * Every action shares this prefix, so the receiver reacts only to actions built here; the
         * site code travels as an int extra made by ReceiverController.
         */
        private static final String ACTION_PREFIX = "com.ralrevio.support.share.ShareSiteDataStore.";

        private static final String ACTION_NEW    = ACTION_PREFIX + "NEW";

        private static final String ACTION_SET    = ACTION_PREFIX + "SET";

        private static final String ACTION_DELETE = ACTION_PREFIX + "DEL";

        private static void sendNewBroadcast(@NonNull Context context, int site) {
            sendIntent(context, ReceiverController.createIntIntent(ACTION_NEW, site));
        }

        private static void sendSetBroadcast(@NonNull Context context, int site) {
            sendIntent(context, ReceiverController.createIntIntent(ACTION_SET, site));
        }

        private static void sendDeleteBroadcast(@NonNull Context context, int site) {
            sendIntent(context, ReceiverController.createIntIntent(ACTION_DELETE, site));
        }

        //*****************************************************************************************
        // BroadcastSender
        //*****************************************************************************************

        @Override
        protected final void onIntentReceived(@NonNull String action , @NonNull Intent intent) {
            // Each action reads the first int as the site code, and codes that ShareSite.fromCode
            // cannot map are ignored. NEW fires created, updated, then changed; SET fires updated,
            // then changed; DEL fires removed, then changed. onSiteChanged runs last on every
            // path, so a subclass that cares about any change only needs that hook.
            switch (action) {
                case ACTION_NEW: {
                    ShareSite site = ShareSite.fromCode(ReceiverController.readInts(intent)[0]);

                    if (site != null) {
                        onSiteCreated(site);
                        onSiteUpdated(site);
                        onSiteChanged(site);
                    }
                    break;
                }
                case ACTION_SET: {
                    ShareSite site = ShareSite.fromCode(ReceiverController.readInts(intent)[0]);

                    if (site != null) {
                        onSiteUpdated(site);
                        onSiteChanged(site);
                    }
                    break;
                }
                case ACTION_DELETE: {
                    ShareSite site = ShareSite.fromCode(ReceiverController.readInts(intent)[0]);

                    if (site != null) {
                        onSiteRemoved(site);
                        onSiteChanged(site);
                    }
                    break;
                }
            }
        }

        @Override
        protected final void configureFilter(@NonNull IntentFilter filter) {
            // All three actions must be registered here, or the matching case in onIntentReceived
            // is never reached.
            filter.addAction(ACTION_SET);
            filter.addAction(ACTION_DELETE);
            filter.addAction(ACTION_NEW);
        }

        /**
         * These hooks are empty; subclasses override the ones they need, and they run on the main
         * thread.
         */
        @MainThread
        protected void onSiteCreated(@NonNull ShareSite site) { }

        @MainThread
        protected void onSiteUpdated(@NonNull ShareSite site) { }

        @MainThread
        protected void onSiteRemoved(@NonNull ShareSite site) { }

        @MainThread
        protected void onSiteChanged(@NonNull ShareSite site) { }
    }


    //*******************************************************************************************
    // Construction 
    //*******************************************************************************************

    public ShareSiteDataStore(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    private String encrypt(@NonNull String str) {
        SecretKey secretKey = getSecretKey();
        if (secretKey == null) {
            Log2.error(tag, "encrypt getSecretKey FAILED");
            return "";
        }

        try {
            return AesHelper.encrypt(secretKey, str);
        } catch (Exception e) {
            Log2.error(tag, "encrypt Exception", e);
            Log2.reportAssertion(e.getMessage());
        }
        return "";
    }

    private boolean putEncrypted(@NonNull SharedPrefs sharedPrefs, @NonNull String key, @NonNull String value) {
        String encrypted = encrypt(value);
        // False when encryption failed, in which case nothing is written, or when putString2
        // reports failure.
        return !encrypted.isEmpty() && sharedPrefs.putString2(key, encrypted);
    }

    @Nullable
    private String decrypt(@NonNull String str) {
        SecretKey secretKey = getSecretKey();
        if (secretKey == null) {
            Log2.error(tag, "decrypt getSecretKey FAILED");
            return null;
        }

        try {
            return AesHelper.decrypt(secretKey, str);
        } catch (Exception e) {
            Log2.error(tag, "decrypt Exception", e);
            e.printStackTrace();
            StdAnalyticsManager.trackCrash(e, false);
        }
        return null;
    }

    @AnyThread
    @NonNull
    private SharedPrefs getStore(int site) {
        synchronized (sessionStores) {
            SharedPrefs store = sessionStores.get(site);
            if (store == null) {
                String name = tag + "-" + site;
                store = new SharedPrefs(context, name);
                sessionStores.put(site, store);
            }
            return store;
        }
    }

    @Nullable
    private SecretKey getSecretKey() {
        try {
            return AesHelper.loadOrCreateKey(context, tag);
        } catch (Exception e) {
            Log2.error(tag, "getSecretKey Exception", e);
            Log2.reportAssertion(e.getMessage());
        }
        return null;
    }

    @Nullable
    private String readToken(@NonNull SharedPrefs store, @NonNull String key) {
        String encryptedToken = store.getStringOrNull(key);
        if (encryptedToken != null) {
            return decrypt(encryptedToken);
        }
        return null;
    }

    @AnyThread
    private boolean hasAccessToken(int site) {
        return getStore(site).contains(accessTokenKey);
    }

    @AnyThread
    private boolean hasPassword(int site) {
        return getStore(site).contains(passwordKey);
    }

    @AnyThread
    private boolean hasUsername(int site) {
        return getStore(site).contains(usernameKey);
    }

    public boolean setTokens(@NonNull ShareSite site, @NonNull String accessToken,
                             @Nullable String refreshToken) {
        int siteCode = site.getCode();

        String existingAccessToken = getAccessToken(site);
        SharedPrefs store = getStore(siteCode);

        boolean stored = false;

        if (existingAccessToken == null || !existingAccessToken.equals(accessToken)) {
            Log2.info(tag, "setAccessToken", site);
            stored |= putEncrypted(store, accessTokenKey, accessToken);
        }

        // A null refresh token leaves any stored refresh token in place.
        if (refreshToken != null) {
            String existingRefreshToken = getRefreshToken(site);

            if (existingRefreshToken == null || !existingRefreshToken.equals(refreshToken)) {
                Log2.info(tag, "setRefreshToken", site);
                stored |= putEncrypted(store, refreshTokenKey, refreshToken);
            }
        }

        if (stored) {
            if (existingAccessToken == null) {
                SiteChangeReceiver.sendNewBroadcast(context, siteCode);
            } else {
                SiteChangeReceiver.sendSetBroadcast(context, siteCode);
            }
        }

        return stored;
    }

    /**
     * Compares the whole CloudId with equals. The server id and type are stored as plain ints, and
     * only the token goes through setAccessToken, which encrypts it and sends the broadcast.
     */
    public void setCloudId(@NonNull CloudId cloudId) {
        CloudId currentCloudId = getCloudId();

        if (currentCloudId == null || !currentCloudId.equals(cloudId)) {
            Log2.info(tag, "setCloudId", cloudId);
            SharedPrefs store = getStore(ShareSite.WAHOOCLOUD.getCode());
            store.putInt2(userIdKey, cloudId.getServerId());
            store.putInt2(cloudServerTypeKey, cloudId.getType());

            setAccessToken(ShareSite.WAHOOCLOUD, cloudId.getToken());
        }
    }

    public void setUsernamePassword(@NonNull ShareSite site, @NonNull String username,
                                    @NonNull String password) {
        int siteCode = site.getCode();
        String existingUsername = getUsername(site);
        String existingPassword = getPassword(site);

        // Both values are rewritten if either one is missing or different.
        if (existingUsername == null || existingPassword == null
                || !existingUsername.equals(username) || !existingPassword.equals(password)) {
            Log2.info(tag, "setUsernamePassword", site);
            SharedPrefs store = getStore(siteCode);

            String encryptedUsername = encrypt(username);
            String encryptedPassword = encrypt(password);
            // If either encryption fails, nothing is written, so a new username is never stored
            // beside an old password.
            if (encryptedUsername.isEmpty() || encryptedPassword.isEmpty()) {
                return;
            }

            store.putString2(usernameKey, encryptedUsername);
            store.putString2(passwordKey, encryptedPassword);

            // The broadcast type depends on whether a username was readable before this call.
            if (existingUsername == null) {
                SiteChangeReceiver.sendNewBroadcast(context, siteCode);
            } else {
                SiteChangeReceiver.sendSetBroadcast(context, siteCode);
            }
        }
    }

    public boolean matchesCredentials(@NonNull ShareSite site, @NonNull String username,
                                      @NonNull String password) {
        String storedUsername = getUsername(site);
        String storedPassword = getPassword(site);
        // False if either stored value is missing or cannot be decrypted.
        return storedUsername != null && storedPassword != null
                && storedUsername.equals(username) && storedPassword.equals(password);
    }

    public boolean clearSite(int site) {
        // Clears every key in the site's store, including keys written by setToken and the cloud
        // ints. It sends DEL and returns true only if the store held at least one entry.
        SharedPrefs store = getStore(site);

        if (store.getAll().size() > 0) {
            store.clear2();
            SiteChangeReceiver.sendDeleteBroadcast(context, site);
            return true;
        }

        return false;
    }

    public void exportToFile(@NonNull File file) {
        // Writes one object per site, even when it is empty. A token is preferred over
        // username/password, and a pair is written only when both decrypt. Refresh tokens and
        // setToken keys are not exported. On JSONException the file is not written.
        Log2.info(tag, "exportToFile", file);

        try {
            JSONObject json = new JSONObject();

            for (ShareSite site : ShareSite.VALUES) {
                JSONObject siteJson = new JSONObject();
                // Keys are the site code as a string; for example, code 5 becomes "5".
                json.put("" + site.getCode(), siteJson);

                String token = getAccessToken(site);
                if (token != null) {
                    Log2.info(tag, "exportToFile", site, "token");
                    siteJson.put("token", token);
                } else {
                    String username = getUsername(site);
                    String password = getPassword(site);
                    if (username != null && password != null) {
                        Log2.info(tag, "exportToFile", site, "un/pw");
                        siteJson.put("un", username);
                        siteJson.put("pw", password);
                    }
                }
            }

            JsonHelper.writeObjectToFile(json, file);

        } catch (JSONException e) {
            Log2.error(tag, "exportToFile JSONException", e);
            e.printStackTrace();
        }
    }

    @Nullable
    public String getAccessToken(int site) {
        return readToken(getStore(site), accessTokenKey);
    }

    @Nullable
    public String getAccessToken(@NonNull ShareSite site) {
        return getAccessToken(site.getCode());
    }

    @NonNull
    @AnyThread
    public SafeList<ShareSite> getAuthorizedSites() {
        // Defaults to including the cloud site and applying no auto-upload filter.
        return getAuthorizedSites(true, false);
    }

    /**
     * @param includeCloud if true include the cloud site
     * @param desclude     if true exclude sites whose auto-upload permissions are disabled
     * @return all authorized sites
     */
    @NonNull
    @AnyThread
    public SafeList<ShareSite> getAuthorizedSites(boolean includeCloud, boolean desclude) {
        // Result order follows ShareSite.sortedByOrder(); an unauthorized site is dropped before
        // either flag is checked.
        SafeList<ShareSite> sites = new SafeList<>();

        for (ShareSite site : ShareSite.sortedByOrder()) {
            if (isAuthorized(site)) {
                if (!includeCloud && site==ShareSite.WAHOOCLOUD) {
                    continue;
                }

                // StdCfgManager is consulted only when desclude is set.
                if (desclude && !StdCfgManager.getInstance().isAutoUploadPermitted(site)) {
                    Log2.warn(tag, "getAuthorizedSites auto-upload disabled", site);
                    continue;
                }
                sites.add(site);
            }
        }
        return sites;
    }

    @NonNull
    @AnyThread
    public SafeList<ShareSite> getAutoUploadSites() {
        return getAuthorizedSites(true, true);
    }

    @Nullable
    public CloudId getCloudId() {
        SharedPrefs store = getStore(ShareSite.WAHOOCLOUD.getCode());

        int serverId = store.getInt(userIdKey, Integer.MIN_VALUE);
        if (serverId == Integer.MIN_VALUE) {
            return null;
        }

        int serverType = store.getInt(cloudServerTypeKey, Integer.MIN_VALUE);
        String token = readToken(store, accessTokenKey);
        if (token == null) {
            return null;
        }
        return new CloudId(serverId, token, serverType);
    }

    @Nullable
    public String getPassword(int site) {
        return readToken(getStore(site), passwordKey);
    }

    @Nullable
    public String getPassword(@NonNull ShareSite site) {
        return getPassword(site.getCode());
    }

    @Nullable
    public String getRefreshToken(@NonNull ShareSite site) {
        return readToken(getStore(site.getCode()), refreshTokenKey);
    }

    @Nullable
    public String getUsername(int site) {
        return readToken(getStore(site), usernameKey);
    }

    @Nullable
    public String getUsername(@NonNull ShareSite site) {
        return getUsername(site.getCode());
    }

    @Nullable
    public String getToken(@NonNull ShareSite site, @NonNull String key) {
        // Reads any key the caller names, decrypted the same way as built-in tokens.
        return readToken(getStore(site.getCode()), key);
    }

    /**
     * Stores a value under its own key, or removes it when value is null; read by getToken.
     */
    public void setToken(@NonNull ShareSite site, @NonNull String key, @Nullable String value) {
        // Unlike setTokens, this neither compares with the old value nor sends a broadcast.
        SharedPrefs store = getStore(site.getCode());
        if (value == null) {
            store.remove2(key);
        } else {
            putEncrypted(store, key, value);
        }
    }

    public void importFromFile(@NonNull File file) {
        // Returns quietly if the file is missing or the JSON cannot be loaded. Values pass through
        // setAccessToken and setUsernamePassword, so they are re-encrypted and broadcasts fire
        // only for values that differ.
        Log2.info(tag, "importFromFile", file);
        try {
            if (!file.exists()) {
                Log2.warn(tag, "importFromFile no file");
                return;
            }

            JSONObject json = JsonHelper.objectFromFile(file);
            if (json == null) {
                Log2.warn(tag, "importFromFile failed to load JSON");
                return;
            }

            for (ShareSite site : ShareSite.VALUES) {
                // In org.json, getJSONObject throws JSONException when the code is absent; that
                // exception is caught below and ends the loop for any remaining sites.
                JSONObject siteJson = json.getJSONObject("" + site.getCode());
                if (siteJson != null) {
                    // The null fallback makes a missing "token" fall through to the
                    // username/password branch.
                    String token = siteJson.optString("token", null);
                    if (token != null) {
                        Log2.info(tag, "importFromFile", site, "token");
                        setAccessToken(site, token);
                    } else {
                        String username = siteJson.optString("un", null);
                        String password = siteJson.optString("pw", null);

                        if (username != null && password != null) {
                            Log2.info(tag, "importFromFile", site, "un/pw");
                            setUsernamePassword(site, username, password);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log2.error(tag, "importFromFile JSONException", e);
            e.printStackTrace();
        }
    }

    @AnyThread public boolean isAuthorized(int site) {
        // A site counts as authorized with an access token alone, or with both a username and a
        // password.
        return hasAccessToken(site) || (hasUsername(site) && hasPassword(site));
    }

    @AnyThread public boolean isAuthorized(@NonNull ShareSite site) {
        return isAuthorized(site.getCode());
    }

    public void setAccessToken(@NonNull ShareSite site, @NonNull String accessToken) {
        // Passes a null refresh token, so any stored refresh token is kept.
        setTokens(site, accessToken, null);
    }
}
