/*
 * Package-manager helpers that report whether a package is installed, read its version name, and
 * open its store listing.
 */
package app.install;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.annotation.NonNull;

class PackageUtils {

	public static final String NOT_INSTALLED = "<Not Installed>";

	/**
	 * A missing package makes getPackageInfo throw NameNotFoundException. That case becomes null
	 * here, and both callers rely on null meaning "not installed".
	 */
	private static PackageInfo getPackageInfo2(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		try {
			return pm.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** @return "<Not Installed>" or versionName for packageName */
	static String getVersionName(@NonNull Context context, @NonNull String packageName) {
		final PackageInfo packageInfo = getPackageInfo2(context, packageName);
		return packageInfo == null ? NOT_INSTALLED : packageInfo.versionName;
	}

	static void openMarket(Context context, String packageName) {
		Intent marketIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + packageName));
		marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(marketIntent);
	}

	static boolean isInstalled(Context context, String packageName) {
		return getPackageInfo2(context, packageName) != null;
	}
}
