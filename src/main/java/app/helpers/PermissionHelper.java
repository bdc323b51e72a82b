/*
 * Provides static helpers for runtime permissions. They find the missing ones, request only those,
 * and remember in shared preferences whether each permission was ever requested. Below API level M
 * every permission counts as granted and nothing is requested. Below Q, background location is
 * left out of the checks, so it never counts as missing. The stored flag makes shouldShowRationale
 * return true before a permission's first request.
 */
package app.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import app.log.Log2;
import app.util.SharedPrefs;

import com.ralrevio.support.managers.StdFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class PermissionHelper {

    private static final String TAG = "PermissionHelper";

    @NonNull
    private static final String PREFS_NAME = "PermissionsPrefs";

    @NonNull
    private static final String REQUESTED_PREFIX = "hasRequested-";

    public static boolean shouldShowRationale(@NonNull Activity activity, @NonNull String permission) {
        // Before the first request the rationale is always shown. After it, the system's answer is
        // used.
        if (!hasRequested(activity, permission)) {
            // show rationale on first request
            return true;
        }
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public static void requestPermissionsIfNeeded(@NonNull Activity activity, int requestCode, @NonNull String... permissions) {
        // Below API level M there is nothing to request at runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        Collection<String> missingPermissions = getMissingPermissions(activity, permissions);
        if (missingPermissions.isEmpty()) {
            Log2.info(TAG, "checkRequestPermissions permissions ok");
        } else {
            Log2.debug(TAG, "checkRequestPermissions requesting", Arrays.toString(permissions), requestCode);
            // Only the missing subset is requested, although the log line shows the full list
            // passed in.
            activity.requestPermissions(missingPermissions.toArray(new String[] {}), requestCode);
        }
    }

    public static boolean needsRationale(@NonNull Activity activity, @NonNull String permission) {
        // Unlike shouldShowRationale, this ignores the stored requested flag and returns only the
        // system's answer.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    @NonNull
    public static Collection<String> getMissingPermissions(@NonNull Context context, @NonNull String... permissions) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // An empty list means hasPermissions reports true on these versions.
            return new ArrayList<>();
        }

        List<String> missingPermissions = new ArrayList<>();

        for (String permission : permissions) {
            // Below Q, background location is skipped. For example, asking about fine plus
            // background location on API 28 can report at most fine location as missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    || !permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(permission);
                }
            }
        }

        return missingPermissions;
    }

    private static SharedPrefs getPrefs(@NonNull Context context) {
        // A new preferences wrapper is built on every call, under the PermissionsPrefs file.
        return new SharedPrefs(context, PREFS_NAME);
    }

    public static boolean hasBackgroundLocation(@NonNull Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return hasPermissions(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        // Below Q this is reported as granted without any check.
        return true;
    }

    public static boolean hasFineLocation(@NonNull Context context) {
        return hasPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean hasPermissions(@NonNull Context context, @NonNull String... permissions) {
        Collection<String> missingPermissions = getMissingPermissions(context, permissions);
        return missingPermissions.isEmpty();
    }

    private static boolean hasRequested(@NonNull Context context, @NonNull String permission) {
        // The key is "hasRequested-" followed by the permission name, and defaults to false.
        return getPrefs(context).getBoolean(REQUESTED_PREFIX + permission, false);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void requestPermissionWithFragment(@NonNull Activity activity, @NonNull StdFragment fragment, @NonNull String permission, int requestCode) {
        // The flag is set before the request, so later shouldShowRationale calls use the system's
        // answer.
        if (!hasRequested(activity, permission)) {
            markRequested(activity, permission);
        }

        // Requested through the fragment, so the result comes back to that fragment rather than to
        // the activity.
        fragment.requestPermissions(new String[]{permission}, requestCode);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void requestPermission(@NonNull Activity activity, @NonNull String permission, int requestCode) {
        if (!hasRequested(activity, permission)) {
            markRequested(activity, permission);
        }

        activity.requestPermissions(new String[]{permission}, requestCode);
    }

    private static void markRequested(@NonNull Context context, @NonNull String permission) {
        // Writes the requested flag that hasRequested reads back.
        getPrefs(context).putBoolean2(REQUESTED_PREFIX + permission, true);
    }
}
