/*
 * Holds a display name and an Android package name, and treats two entries as equal when their
 * package names match. The installed version is read on demand through PackageUtils.
 */
package app.install;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class AppInstallStatus {

    @NonNull private final String name;
    @NonNull private final String packageName;

    public AppInstallStatus(@NonNull String name, @NonNull String packageName) {
        this.name = name;
        this.packageName = packageName;
    }

    @NonNull
    public final String getName() {
        return name;
    }

    @NonNull
    public final String getPackageName() {
        return packageName;
    }

    /**
     * Returns the installed versionName, or the NOT_INSTALLED text when the package is absent.
     */
    @Nullable public String getVersionName(@NonNull Context context) {
        return PackageUtils.getVersionName(context, packageName);
    }

    /**
     * The display name is ignored and the classes must match exactly, so subclasses are never
     * equal to this class. This agrees with hashCode, which also uses only packageName.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (!AppInstallStatus.class.equals(o.getClass())) return false;

        final AppInstallStatus that = (AppInstallStatus) o;
        if (!packageName.equals(that.packageName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return packageName.hashCode();
    }

    @Override
    public String toString() {
        return "AppInstallStatus [" +
                "mName='" + name + '\'' +
                ", mPackageName='" + packageName + '\'' +
                ']';
    }
}
