/*
 * Checks whether a device's companion app (APK) or its firmware (ROM) has a newer recommended
 * version on the update server, and reports at most one upgrade through a callback. checkApk picks
 * a version manifest from the prefix of the stored app version string, downloads it to a temp
 * file, and compares the version for the current app profile with the stored version code. If the
 * app is current, or the manifest cannot be downloaded or parsed, it calls checkRom, which runs
 * the same steps against the firmware manifests. Both methods read stored versions by device
 * address from BoltCfgManager and build version strings as prefix, ROM code, "-", APK code.
 */
package com.ralrevio.boltcompanion.service;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;

import org.json.JSONObject;

import app.bolt.sync.BoltCfgManager;
import app.config2.FileManager;
import app.download.Downloader2;
import app.http.NetworkUtils;
import app.json.JsonHelper;
import app.log.Log2;

public class BoltAppUpdateChecker {

    /**
     * isApk is true for an app upgrade and false for a firmware upgrade. Both strings have the
     * form prefix + ROM code + "-" + APK code, for example "WB12-345".
     */
    interface UpgradeCallback {
        void onUpgradeAvailable(boolean isApk, @NonNull String currentVersion, @NonNull String recommendedVersion);
    }

    private static final @NonNull String LOG_TAG = "BCBoltAppFwuChecker";

    private static final String BASE_URL = "https://updates.example";
    private static final String VERSION_JSON_URL             = BASE_URL + "/boltapp/version.json";
    private static final String VERSION_ROAM_JSON_URL        = BASE_URL + "/boltapp/version.json-roam";
    private static final String VERSION_BOLT_JSON_URL        = BASE_URL + "/boltapp/version.json-bolt";
    private static final String FIRMWARE_JSON_URL            = BASE_URL + "/boltapp/firmware.json";
    private static final String FIRMWARE_ELEMNT_V2_JSON_URL  = BASE_URL + "/boltapp/firmware.json-elemnt_v2";
    private static final String FIRMWARE_ROAM_JSON_URL       = BASE_URL + "/boltapp/firmware.json-roam";
    private static final String FIRMWARE_BOLT_JSON_URL       = BASE_URL + "/boltapp/firmware.json-bolt";

    private static final String PREFIX_WF = "WF";
    private static final String PREFIX_WE = "WE";
    private static final String PREFIX_WB = "WB";
    private static final String PREFIX_WR = "WR";

    /**
     * Runs the APK check first. If no APK upgrade is found, the firmware check follows. Missing
     * stored data or no network returns before the download, and the firmware check is then not
     * started either.
     */
    public static void checkApk(@NonNull Context context, @NonNull final String address, @NonNull final UpgradeCallback callback) {
        final BoltCfgManager boltCfg = BoltCfgManager.getInstance2();
        String boltAppVersion = boltCfg.getBoltAppVersion2(address);
        if (boltAppVersion == null) {
            Log2.error(LOG_TAG, "checkApk no boltAppVersion");
            return;
        }

        final String url;
        final String prefix;

        // WF and WE share the same app manifest URL but keep their own prefix for the reported
        // strings. Any other prefix ends the check without any callback.
        if (boltAppVersion.startsWith(PREFIX_WF)) {
            url = VERSION_JSON_URL;
            prefix = PREFIX_WF;
        } else if (boltAppVersion.startsWith(PREFIX_WE)) {
            url = VERSION_JSON_URL;
            prefix = PREFIX_WE;
        } else if (boltAppVersion.startsWith(PREFIX_WB)) {
            url = VERSION_BOLT_JSON_URL;
            prefix = PREFIX_WB;
        } else if (boltAppVersion.startsWith(PREFIX_WR)) {
            url = VERSION_ROAM_JSON_URL;
            prefix = PREFIX_WR;
        } else {
            Log2.e(LOG_TAG, "checkApk invalid boltAppVersion", boltAppVersion);
            return;
        }

        // -1 is the default meaning no stored code, so a device without one is never checked, not
        // even for firmware.
        final int currentVersionApk = boltCfg.getBoltAppVersionCode(address, -1);
        if (currentVersionApk == -1) {
            Log2.error(LOG_TAG, "checkApk no currentVersionApk");
            return;
        }

        // Being offline stops both checks, because checkRom is reached only through the download
        // callback.
        if (!NetworkUtils.isOnline(context)) {
            Log2.error(LOG_TAG, "checkApk no network");
            return;
        }

        // checkRom uses the same temp file name. In this chain it is only called after this file
        // has been parsed, so the two downloads do not overlap.
        final File versionFile = FileManager.getInstance().getTempFile("versionFile.json");

        if (versionFile == null) {
            Log2.error(LOG_TAG, "checkApk FS error");
            return;
        }


        Log2.d(LOG_TAG, ">> Downloader downloadAsync in checkApk");
        // The result arrives asynchronously. The final locals and parameters are captured for use
        // inside the callback.
        Downloader2.downloadAsync(url, versionFile, new Downloader2.Callback() {
            // When the APK check fails or finds the APK current, the firmware check runs next
            @Override
            protected void onComplete2(@NonNull Downloader2.DownloadResult result) {
                if (!result.isSuccess()) {
                    Log2.e(LOG_TAG, "<< Downloader onComplete in checkApk", result);
                    checkRom(context, address, callback);
                    return;
                }

                Log2.i(LOG_TAG, "<< Downloader onComplete in checkApk", result);

                JSONObject json = JsonHelper.objectFromFile(versionFile);

                if (json == null) {
                    Log2.e(LOG_TAG, "checkApk JsonHelper.fromFile FAILED", versionFile);
                    checkRom(context, address, callback);
                    return;
                }

                Integer recommendedVersion = null;
                // App profile 0, 1 and 2 choose the std, beta and alpha keys. Any other profile
                // leaves recommendedVersion null, and control moves to the firmware check.
                switch (boltCfg.getAppProfile(null)) {
                    case 0:
                        recommendedVersion = JsonHelper.getInteger(json, "std-version");
                        break;

                    case 1:
                        recommendedVersion = JsonHelper.getInteger(json, "beta-version");
                        break;

                    case 2:
                        recommendedVersion = JsonHelper.getInteger(json, "alpha-version");
                        break;
                }

                if (recommendedVersion == null) {
                    Log2.error(LOG_TAG, "checkApk invalid recommendedVersion");
                    checkRom(context, address, callback);
                    return;
                }

                Log2.i(LOG_TAG, "checkApk currentVersionApk=" + currentVersionApk, "recommendedVersionApk=" + recommendedVersion);

                // With current APK code 345, a recommended 345 counts as up to date and moves on
                // to checkRom. A recommended 350 reports an upgrade.
                if (recommendedVersion <= currentVersionApk) {
                    Log2.d(LOG_TAG, "checkApk up to date");
                    checkRom(context, address, callback);
                    return;
                }

                Log2.d(LOG_TAG, "checkApk upgrade required");

                // The ROM code is only used to build the strings here, so a missing value defaults
                // to 0 rather than stopping the check.
                final int currentVersionRom = boltCfg.getBoltAppVersionCodeRom(address, 0);

                // The ROM part stays the same in both strings. For prefix WB, ROM 12, APK 345 and
                // recommended 350 this gives "WB12-345" and "WB12-350".
                String currentVersion     = prefix + currentVersionRom + "-" + currentVersionApk;
                String recommendedVersion2 = prefix + currentVersionRom + "-" + recommendedVersion;

                // Once an APK upgrade is reported, the firmware check does not run.
                callback.onUpgradeAvailable(true, currentVersion, recommendedVersion2);
            }
        });
    }

    /**
     * Can also be called on its own. Unlike checkApk, every failure here only logs and returns,
     * with no further step and no callback.
     */
    public static void checkRom(@NonNull Context context, @NonNull final String address, @NonNull final UpgradeCallback callback) {
        final BoltCfgManager cfgManager = BoltCfgManager.getInstance2();
        String boltAppVersion = cfgManager.getBoltAppVersion2(address);
        if (boltAppVersion == null) {
            Log2.error(LOG_TAG, "checkApk no boltAppVersion");
            return;
        }

        final String url;
        final String prefix;

        // Each prefix has its own firmware manifest, including WE, which shares the app manifest
        // in checkApk.
        if (boltAppVersion.startsWith(PREFIX_WF)) {
            url = FIRMWARE_JSON_URL;
            prefix = PREFIX_WF;
        } else if (boltAppVersion.startsWith(PREFIX_WE)) {
            url = FIRMWARE_ELEMNT_V2_JSON_URL;
            prefix = PREFIX_WE;
        } else if (boltAppVersion.startsWith(PREFIX_WB)) {
            url = FIRMWARE_BOLT_JSON_URL;
            prefix = PREFIX_WB;
        } else if (boltAppVersion.startsWith(PREFIX_WR)) {
            url = FIRMWARE_ROAM_JSON_URL;
            prefix = PREFIX_WR;
        } else {
            Log2.e(LOG_TAG, "checkRom invalid boltAppVersion", boltAppVersion);
            return;
        }

        if (!NetworkUtils.isOnline(context)) {
            Log2.error(LOG_TAG, "checkRom no network");
            return;
        }

        // The APK code is not checked here. It only fills the APK part of the reported strings,
        // and is -1 when absent.
        final int currentVersionApk = cfgManager.getBoltAppVersionCode(address, -1);

        // A missing ROM code (the -1 default) stops the check, because the comparison below needs
        // it.
        final int currentVersionRom = cfgManager.getBoltAppVersionCodeRom(address, -1);
        if (currentVersionRom == -1) {
            Log2.error(LOG_TAG, "checkRom invalid currentVersionRom");
            return;
        }

        final File versionFile = FileManager.getInstance().getTempFile("versionFile.json");

        if (versionFile == null) {
            Log2.error(LOG_TAG, "checkRom FS error");
            return;
        }

        Log2.d(LOG_TAG, ">> Downloader begin in checkRom");

        Downloader2.downloadAsync(url, versionFile, new Downloader2.Callback() {

            @Override
            protected void onComplete2(@NonNull Downloader2.DownloadResult result) {
                if (!result.isSuccess()) {
                    Log2.e(LOG_TAG, "<< Downloader onComplete in checkRom", result);
                    return;
                }

                Log2.i(LOG_TAG, "<< Downloader onComplete in checkRom", result);

                JSONObject json = JsonHelper.objectFromFile(versionFile);

                if (json == null) {
                    Log2.e(LOG_TAG, "checkRom JsonHelper.fromFile FAILED", versionFile);
                    return;
                }

                Integer recommendedVersion = null;
                // Uses the same profile-to-key mapping as checkApk, but reads the keys from the
                // firmware manifest.
                switch (cfgManager.getAppProfile(null)) {
                    case 0:
                        recommendedVersion = JsonHelper.getInteger(json, "std-version");
                        break;

                    case 1:
                        recommendedVersion = JsonHelper.getInteger(json, "beta-version");
                        break;

                    case 2:
                        recommendedVersion = JsonHelper.getInteger(json, "alpha-version");
                        break;
                }

                if (recommendedVersion == null) {
                    Log2.error(LOG_TAG, "checkRom invalid recommendedVersion");
                    return;
                }

                Log2.i(LOG_TAG, "checkRom currentVersionRom=" + currentVersionRom, "recommendedVersionRom=" + recommendedVersion);

                // With current ROM code 12, a recommended 12 or lower ends silently. A recommended
                // 14 reports an upgrade.
                if (recommendedVersion <= currentVersionRom) {
                    Log2.d(LOG_TAG, "checkRom up to date");
                    return;
                }

                Log2.d(LOG_TAG, "checkRom upgrade required");

                // The APK part stays the same in both strings. For prefix WB, ROM 12, APK 345 and
                // recommended 14 this gives "WB12-345" and "WB14-345".
                String currentVersion     = prefix + currentVersionRom + "-" + currentVersionApk;
                String recommendedVersion2 = prefix + recommendedVersion + "-" + currentVersionApk;

                callback.onUpgradeAvailable(false, currentVersion, recommendedVersion2);
            }
        });
    }
}
