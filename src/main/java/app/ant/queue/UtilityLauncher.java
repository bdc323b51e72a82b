package app.ant.queue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.sensor.model.ConnectionParams;
import app.sensor.model.DeviceType;
import sensor.connection.SensorConnection;

/**
 * Opens the companion utility app if it is installed, and otherwise its Play Store page.
 */
public class UtilityLauncher {

    /** A log tag for logging. */
    private static final String TAG = "AcmeUtilityLauncher";

    /** Package name of the application that will be interacted with. */
    private static final String WAHOO_PACKAGE = "com.ralrevio.fitness";

    /** The URL pointing to the Google Play application page */
    private static final String PLAY_STORE_URL =
            "https://play.google.com/store/apps/details?id=" + WAHOO_PACKAGE;

	public enum LaunchResult {
		GOOGLE_PLAY_OPENED,
		WAHOO_UTILITY_OPENED
	}

    /**
     * Launches the utility application for the given sensor.
     *
     * If the utility application is installed, it will be launched. If the utility is not
     * installed, the user will be sent to the application's page in the Google Play Store,
     * in order to install it.
     *
     * @param context the activity or service context
     * @param conn the sensor connection to hand over to the utility application
     */
    public static LaunchResult launch(@NonNull Context context, @NonNull SensorConnection conn) {

        Log2.debug(TAG, "launch", conn);

        // Disconnect the sensor before launching the other application.
        conn.disconnect();

        ConnectionParams cp = conn.getInfo();
        return launchOrOpenStore(context, cp.getDeviceKind(), cp);
    }

    /**
     * Launches either a utility application or opens the store listing for a sensor family.
     *
     * If the utility is installed, it will be launched.
     *
     * If it is not installed, the PlayStore application or the website will be launched,
     * directing the user to install the utility.
     *
     * @param context the application context to use for launching the executable
     * @param deviceType the DeviceType of the sensor
     * @param cp ConnectionParams for the sensor, or null for no sensor connection.
     */
    @NonNull
    public static LaunchResult launchOrOpenStore(@NonNull Context context, @NonNull DeviceType deviceType, @SuppressWarnings("UnusedParameters") @Nullable ConnectionParams cp) {
        LaunchResult result;
        PackageManager pm = context.getPackageManager();
        try {

            // With no PackageManager the app cannot be looked up, so this follows the same store
            // path as "not installed".
            if (pm == null) {
                // This will be cause a PackageManager.NameNotFoundException to also be
                // thrown, which is handled below as it is thrown if the package
                // does not exist.
                throw new PackageManager.NameNotFoundException();
            }

            // Prepare the intent that will be used to launch the utility application.
            Intent playStoreLaunchIntent = pm.getLaunchIntentForPackage(WAHOO_PACKAGE);

            // The platform returns null when the package is not installed or has no launcher
            // activity. Both cases go to the store page.
            if (playStoreLaunchIntent == null) {
                throw new PackageManager.NameNotFoundException();
            }

            playStoreLaunchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(playStoreLaunchIntent);

            Log2.debug(TAG, "launch Acme utility installed. Opening");

			result = LaunchResult.WAHOO_UTILITY_OPENED;

        } catch (PackageManager.NameNotFoundException e) {
            Log2.debug(TAG, "launch Acme utility not installed. Go to Google Play");

            // The utility application is not installed. Prepare to launch the Play Store, to the
            // application's page.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// An https URL, so a browser can open it if no store app handles it.
			intent.setData(Uri.parse(PLAY_STORE_URL));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);

			result = LaunchResult.GOOGLE_PLAY_OPENED;
        }

        return result;
    }
}
