/*
 * Static helpers that read the running app's environment from a Context: Android ID, label,
 * version code and name, package info, permission state, intent resolution, SIM or network
 * country, the debuggable flag and an emulator guess. The only shared state is the cached
 * debuggable flag, which isDebuggable sets on its first call and isEmulator reuses. getUserCountry
 * feeds isMetricFromLocale, and getPackageInfo feeds isPackageEnabled. Most lookups log through
 * Log2 and return a fallback (empty string, -1, null or false) instead of throwing.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AppEnv {
    @NonNull
    private static final String TAG = "AppEnv";
    // Countries that are treated as not using the metric system
    private static final List<String> METRIC_COUNTRIES = Arrays.asList("US", "USA", "LR", "LBR", "MM", "MMR", "GB", "GBR");
    /**
     * Cached result of isDebuggable. It is null until a call reads ApplicationInfo, then fixed for
     * the life of the process, whatever Context later calls pass.
     */
    private static Boolean debuggable;

    /**
     * Gets the Android ID for this app.
     *
     * @return {@code String} containing the Android ID; empty string on failure.
     */
    @NonNull
    public static String getAndroidId(@NonNull final Context context) {
        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Secure settings may return null, which is mapped to an empty string so callers never see
        // null.
        return androidId == null ? "" : androidId;
    }

    /**
     * Gets the Android ID for this app in long integer form.
     *
     * @return {@code long} containing the Android ID, parsed as a hexadecimal string; 0 if it is empty.
     */
    public static long getAndroidIdLong(@NonNull final Context context) {
        final String androidId = getAndroidId(context);
        // BigInteger parses the hex text without overflow, then longValue keeps only the low 64
        // bits, so 'ffffffffffffffff' yields -1 and longer strings lose their high digits. Non-hex
        // text makes the constructor throw NumberFormatException.
        return TextUtils.isEmpty(androidId) ? 0 : new BigInteger(androidId, 16).longValue();
    }

    @NonNull
    public static String getAppName(@NonNull final Context context) {
        final ApplicationInfo applicationInfo = context.getApplicationInfo();
        if (applicationInfo == null) return "APP";
        final int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means there is no string resource, so this falls back to the
        // non-localized label, then to the literal 'APP'.
        if (stringId == 0) {
            final CharSequence label = applicationInfo.nonLocalizedLabel;
            if (label != null) return label.toString();
            return "APP";
        }
        return context.getString(stringId);
    }

    /**
     * Returns this package's installed versionCode, or -1 when the package manager, name or info
     * is unavailable or the lookup throws NameNotFoundException.
     */
    public static int getAppVersionCode(@NonNull final Context context) {
        int versionCode = -1;
        try {
            final PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) { 
                Log2.error(TAG, "getAppVersionCode no packageManager");
                return -1;
            }
            final String packageName = context.getPackageName();
            if (packageName == null) { 
                Log2.error(TAG, "getAppVersionCode no packageName");
                return -1;
            }
            final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            if (packageInfo == null) {
                Log2.error(TAG, "getAppVersionCode no packageInfo");
                return -1;
            }
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log2.errorDetail(TAG, "getAppVersionCode NameNotFoundException", e);
            e.printStackTrace();
        }
        return versionCode;
    }

    @Nullable
    public static PackageInfo getPackageInfo(@NonNull final Context context, @NonNull final String packageName) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                Log2.error(TAG, "getPackageInfo no packageManager");
                return null;
            }
            // NameNotFoundException for an unknown package is swallowed below and becomes a null
            // return.
            return packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return null;
    }

    @NonNull
    public static String getPackageName(@NonNull final Context context) {
        return context.getApplicationInfo().packageName;
    }

    /**
     * Prefers the SIM's country ISO. If that is empty and the phone isn't CDMA, it falls back to
     * the network country. On a CDMA phone an empty SIM value is returned as it is, so the result
     * can be an empty string as well as null. Any exception, including a missing telephony
     * service, gives null. Non-null results are upper-cased in Locale.US and trimmed.
     */
    @Nullable
    public static String getUserCountry(@NonNull final Context context) {
        String country = null;
        try {
            final TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            country = telephonyManager.getSimCountryIso();
            if (!TextUtils.isEmpty(country)) {
                Log2.debug(TAG, "getUserCountry SIM country code", country);
            } else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { 
                country = telephonyManager.getNetworkCountryIso();
                if (country != null) {
                    Log2.debug(TAG, "getUserCountry NETWORK country code", country);
                } else {
                    Log2.warn(TAG, "getUserCountry NETWORK country unavailable due to 3G");
                }
            } else {
                Log2.warn(TAG, "getUserCountry no SIM nor NETWORK country available");
            }
        } catch (Exception e) {
            Log2.errorDetail(TAG, "getUserCountry", e.getMessage());
            e.printStackTrace();
            country = null;
        }
        return country != null ? country.toUpperCase(Locale.US).trim() : null;
    }

    /**
     * Same lookup as getAppVersionCode, returning -1 on each failure path, but without printing
     * the stack trace.
     */
    public static int getVersionCode(@NonNull final Context context) {
        int versionCode = -1;
        try {
            final PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                Log2.error(TAG, "getVersionCode no packageManager");
                return -1;
            }
            final String packageName = context.getPackageName();
            if (packageName == null) {
                Log2.error(TAG, "getVersionCode no packageName");
                return -1;
            }
            final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            if (packageInfo == null) {
                Log2.error(TAG, "getVersionCode no packageInfo");
                return -1;
            }
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log2.errorDetail(TAG, "getVersionCode NameNotFoundException", e);
        }
        return versionCode;
    }

    /**
     * Returns versionName, or an empty string when any step fails or the package defines no
     * version name.
     */
    @NonNull
    public static String getVersionName(@NonNull final Context context) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                Log2.error(TAG, "getVersionName no packageManager");
                return "";
            }
            final String packageName = context.getPackageName();
            if (packageName == null) {
                Log2.error(TAG, "getVersionName no packageName");
                return "";
            }
            final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            if (packageInfo == null || packageInfo.versionName == null) {
                Log2.error(TAG, "getVersionName no packageInfo");
                return "";
            }
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log2.errorDetail(TAG, "getVersionName NameNotFoundException", e);
        }
        return "";
    }

    public static boolean hasPermission(@NonNull final Context context, @NonNull final String permission) {
        // checkCallingOrSelfPermission passes if either this process or, during a binder call, the
        // calling process holds the permission.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isIntentResolvable(@NonNull final Activity context, @NonNull final Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) return false;
        // MATCH_DEFAULT_ONLY limits the query to activities declaring CATEGORY_DEFAULT, the ones
        // an implicit startActivity can reach. A single match is enough.
        return packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * A null or empty country is not in the list, so an unknown country reports metric. For
     * example, 'US' gives false and 'FR' gives true.
     */
    public static boolean isMetricFromLocale(@NonNull final Context context) {
        final String countryCode = getUserCountry(context);
        final boolean isMetric = !METRIC_COUNTRIES.contains(countryCode);
        Log2.debugDetail(TAG, "isMetricFromLocale countryCode=", countryCode, "isMetric=", isMetric);
        return isMetric;
    }

    public static boolean isDebuggable(@NonNull final Context context) {
        // FLAG_DEBUGGABLE is read once, and the cached value answers all later calls.
        if (debuggable == null) {
            final ApplicationInfo applicationInfo = context.getApplicationInfo();
            if (applicationInfo != null) debuggable = (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
        return debuggable;
    }

    public static boolean isEmulator(@NonNull final Context context) {
        // Non-debuggable builds report false without checking the fingerprint. Debuggable builds
        // count as emulators when Build.FINGERPRINT contains 'generic'.
        if (!isDebuggable(context)) return false;
        final String fingerprint = Build.FINGERPRINT;
        return fingerprint != null && fingerprint.contains("generic");
    }

    public static boolean isPackageEnabled(@NonNull final Context context, @NonNull final String packageName) {
        // A missing package, missing ApplicationInfo or disabled app gives false. Only a found
        // package with its enabled flag set gives true.
        final PackageInfo packageInfo = getPackageInfo(context, packageName);
        if (packageInfo == null) return false;
        final ApplicationInfo applicationInfo = packageInfo.applicationInfo;
        if (applicationInfo == null) return false;
        return applicationInfo.enabled;
    }
}
