package app.system;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.util2.SafeList;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class ApkUtils {

    @NonNull
    private static final String TAG = "BApkUtils";

    // The name of the Bolt App package
    private static final String BOLT_PACKAGE = "com.ralrevio.bolt";

    /**
     * Returns the system update directory, creating it if needed, or null if it is not accessible.
     */
    @SuppressLint("SdCardPath")
    @Nullable
    public static File getSystemUpdateDir() {
        // A fixed path is used. An existing directory is returned as is; otherwise it is created.
        File baseDir = new File("/sdcard/system_update_elemnt");

        if (baseDir.isDirectory()) {
            // System Update found
            return baseDir;
        }

        // Null is returned when the directory can't be created, for example when storage is
        // unavailable.
        return baseDir.mkdirs() ? baseDir : null;
    }

    @SuppressLint("SdCardPath")
    @Nullable
    public static File getVersionDir(int version) {
        // This returns the BoltApp file inside the version directory, not the directory itself. As
        // a side effect it creates the version directory when that is missing.
        File systemUpdate = new File("/sdcard/system_update_elemnt/" + version);

        if (systemUpdate.isDirectory()) {
            return new File(systemUpdate, "BoltApp");
        }

        // The path is rebuilt from the number, so it names the same directory as the one listed
        // only for the plain decimal form ("17", but not "017" or "+17").
        return systemUpdate.mkdirs() ? new File(systemUpdate, "BoltApp") : null;
    }

    /**
     * The APK wrapper: a version and its file, e.g.
     *
     * /sdcard/system_update_elemnt/17/BoltApp
     */
    public static class Apk {
        private final int version;
        @NonNull
        private final File file;

        public Apk(int version, @NonNull File file) {
            this.version = version;
            this.file = file;
        }

        @NonNull
        public File getFile() {
            return file;
        }

        public int getVersion() {
            return version;
        }

        @Override
        @NonNull
        public String toString() {
            return "BApk [" + version + " " + file + "]";
        }
    }

    /**
     * Returns the Bolt App that needs to be upgraded or null.
     *
     * @param context the context.
     * @return the Bolt App that needs to be upgrade or null.
     */
    @Nullable
    public static Apk getUpgradeApk(@NonNull Context context) {
        // An APK is returned only when it is strictly newer than the installed package and carries
        // the installed signatures. Equal, older or not-installed cases log and return null.
        Apk latestApk = getLatestApk();

        if (latestApk != null) {
            int newVersion = latestApk.getVersion();

            PackageInfo pkgInfo = getBoltPackageInfo(context);

            if (pkgInfo != null) {
                int currVersion = pkgInfo.versionCode;

                if (newVersion > currVersion) {
                    // The check is made only for a newer version. A file with a different package
                    // name or signer set is rejected.
                    if (!hasBoltSignature(context, latestApk.getFile())) {
                        Log2.error(TAG, "getBoltAppUpgradeApk signature mismatch newVersion=" + newVersion,
                                latestApk.getFile());
                        return null;
                    }
                    Log2.verbose(TAG, "getBoltAppUpgradeApk upgrade available newVersion=" + newVersion, "currVersion="
                            + pkgInfo.versionCode);
                    return latestApk;
                } else if (newVersion == currVersion) {
                    Log2.verbose(TAG, "getBoltAppUpgradeApk upgrade not needed newVersion=" + newVersion, "currVersion="
                            + pkgInfo.versionCode);
                } else {
                    Log2.error(TAG, "getBoltAppUpgradeApk downgrade detected newVersion=" + newVersion, "currVersion="
                            + pkgInfo.versionCode);
                }
            } else {
                Log2.error(TAG, "getBoltAppUpgradeApk no package info newVersion=", newVersion);
            }

        } else {
            Log2.verbose(TAG, "getBoltAppUpgradeApk no APK found");
        }

        return null;
    }

    /**
     * Report the installed BoltApp package info.
     * 
     * @param context the context.
     * @return the Bolt App info or null it Bolt App is not installed. 
     */
    @Nullable
    public static PackageInfo getBoltPackageInfo(@NonNull Context context) {
        PackageManager packageManager = context.getPackageManager();
        
        if (packageManager == null) {
            return null;
        }

        // All installed packages are scanned. Flags of 0 means no signature data is loaded here.
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        
        if (packageInfos == null) {
            return null;
        }
        
        for (PackageInfo packageInfo : packageInfos) {
            String packageName = packageInfo.packageName;
            if (packageName != null && packageName.equals(BOLT_PACKAGE)) {
                // Found it
                return packageInfo;
            }
        }
        
        return null;
    }

    /**
     * Checks that the APK file is the Bolt App package and is signed with the same certificates as the installed
     * Bolt App.
     */
    @SuppressWarnings("deprecation")
    private static boolean hasBoltSignature(@NonNull Context context, @NonNull File apkFile) {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return false;
        }
        try {
            PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(apkFile.getPath(),
                    PackageManager.GET_SIGNATURES);
            // Throws NameNotFoundException when the package isn't installed, which gives false
            // below.
            PackageInfo installedInfo = packageManager.getPackageInfo(BOLT_PACKAGE, PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || installedInfo == null || !BOLT_PACKAGE.equals(archiveInfo.packageName)) {
                return false;
            }
            Signature[] archiveSigs = archiveInfo.signatures;
            Signature[] installedSigs = installedInfo.signatures;
            // Signatures are compared as sets, so order and duplicates don't matter. An empty
            // archive list is rejected so that two empty sets can't match.
            return archiveSigs != null && installedSigs != null && archiveSigs.length > 0
                    && new HashSet<>(Arrays.asList(archiveSigs)).equals(new HashSet<>(Arrays.asList(installedSigs)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Parse version, return null if not a number.
     * 
     * @param version the version to parse as an int.
     * @return the parsed int version or null.
     */
    @Nullable
    private static Integer parseVersion(@NonNull String version) {
        try{
            // parseInt accepts a sign, so "+17" gives 17 and "-3" gives -3. Names such as "17a"
            // give null.
            return Integer.parseInt(version);
        }catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Report which file contains the latest APK.
     *
     * /sdcard/system_update_elemnt/<VERSION>/BoltApp
     *
     * e.g.
     *
     * /sdcard/system_update_elemnt/17/BoltApp
     *
     * @return the APK file with the most recent version or null if no APKs found or the source is not accessible.
     */
    @Nullable
    public static Apk getLatestApk() {
        // Find directories in /sdcard/system_update_elemnt/<VERSION>/

        File baseDir = getSystemUpdateDir();

        if (baseDir == null) {
            Log2.error(TAG, "getLatestApk FS not accessible");
            return null;
        }

        // listFiles returns null on an I/O error.
        File children[] = baseDir.listFiles();

        if (children == null || children.length == 0) {
            Log2.info(TAG, "getLatestApk base dir is empty", baseDir);
            return null;
        }

        SafeList<Apk> apks = new SafeList<>();

        for (File child : children) {
            if (child.isDirectory()) {
                // Should be named with a number
                String version = child.getName();
                Integer versionI = parseVersion(version);
                if (versionI == null) {
                    Log2.warn(TAG, "getLatestApk not a num", child);
                } else {
                    File apkFile = new File(child, "BoltApp");
                    // A numbered directory with no BoltApp file is skipped.
                    if (apkFile != null && apkFile.isFile()) {
                        apks.add(new Apk(versionI, apkFile));
                    } else {
                        Log2.warn(TAG, "getLatestApk does not contain a BoltApp", child);
                    }
                }
            } else {
                Log2.warn(TAG, "getLatestApk not a dir", child);
            }
        }

        // Ascending by version, so the last element holds the highest version, e.g. 17 after 12
        // and 15.
        apks.sortKeepDups(new Comparator<Apk>() {
            @Override
            public int compare(Apk lhs, Apk rhs) {
                return (lhs.version - rhs.version);
            }
        });

        return apks.getLast();
    }

}
