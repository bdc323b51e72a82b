// Stand-in for the ANT radio SDK's support checks (not served): asks the platform for the ANT radio features.
package app.ant.control;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

/**
 * Whether the phone itself carries an ANT radio.
 */
public class ConfigLauncher {

    private static final String FEATURE_ANT = "com.dsi.ant.antradio_library";
    private static final String FEATURE_ANT_CHIP = "com.dsi.ant.antradio_chip";

    public static boolean hasBuiltinAntSupport(@NonNull Context context) {
        return hasFeature(context, FEATURE_ANT);
    }

    public static boolean hasAntChipSupport(@NonNull Context context) {
        return hasFeature(context, FEATURE_ANT_CHIP);
    }

    private static boolean hasFeature(@NonNull Context context, @NonNull String feature) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager != null && packageManager.hasSystemFeature(feature);
    }
}
