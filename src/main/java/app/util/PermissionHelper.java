/*
 * Permission checks via checkCallingOrSelfPermission for one, all or any of several permissions;
 * with none given, hasAllPermissions returns true and hasAnyPermission false.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionHelper {

    public static boolean hasPermission(final Context context, final String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasAllPermissions(final Context context, final String... permissions) {
        for (String permission : permissions) {
            // Stops at the first permission that is not granted.
            if (!hasPermission(context, permission)) return false;
        }
        return true;
    }

    public static boolean hasAnyPermission(final Context context, final String... permissions) {
        for (String permission : permissions)
            if (hasPermission(context, permission)) return true;
        return false;
    }
}
