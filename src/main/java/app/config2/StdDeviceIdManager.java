/*
 * Builds a per-install app token from the app's code name plus a random 16-bit device id kept in
 * shared preferences, and supplies app identity for user agents and exports. `init` uses the
 * manager already registered with the app if there is one, and otherwise constructs its own.
 * `getInstance` fills the static instance from the registry on first use. On start, `onStart3`
 * pushes the app id, name, token, Android id and scaled version to the FIT builder, and a
 * product-type device value to the TCX exporter.
 */
package app.config2;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.export.TcxExporter;
import app.fit.session.StdFitBuilder;
import app.fit.session.StdFitUtils;
import app.util.AppEnv;
import app.util.SharedPrefs;

import com.ralrevio.crux.sensor.CruxWahooProductTypeApp;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

import java.util.Random;

public class StdDeviceIdManager extends StdManager {

    @NonNull
    private static final String TAG = "StdDeviceIdManager";

    @SuppressLint("StaticFieldLeak")
    @Nullable
    private static StdDeviceIdManager instance;

    /**
     * Selects the code name, nice name, cloud flag and product-type device that the static lookups
     * return.
     */
    private final int appId;

    @NonNull
    private final SharedPrefs prefs;

    public StdDeviceIdManager(@NonNull Context context, int appId) {
        super(context);
        this.appId = appId;
        this.prefs = new SharedPrefs(context, "StdDeviceIdManager");
    }

    @NonNull
    public static synchronized StdDeviceIdManager getInstance() {
        if (instance == null) {
            instance = StdApp.getManager(StdDeviceIdManager.class);
        }

        return instance;
    }

    @AnyThread
    @NonNull
    private String getFormattedDeviceId() {
        // Zero-padded to four uppercase hex digits, for example 255 becomes "00FF" and 43981
        // becomes "ABCD".
        return String.format("%04X", getOrCreateDeviceId());
    }

    @AnyThread
    private synchronized int getOrCreateDeviceId() {
        // `Integer.MIN_VALUE` marks "never stored". `nextInt(65535)` yields 0 to 65534, which can
        // never equal that marker and always fits in four hex digits. Synchronizing on this
        // manager stops two first callers from storing different ids.
        int deviceId = prefs.getInt("deviceId", Integer.MIN_VALUE);
        if (deviceId == Integer.MIN_VALUE) {
            Random random = new Random();
            deviceId = random.nextInt(65535);
            prefs.putInt2("deviceId", deviceId);
        }
        return deviceId;
    }

    public static synchronized void init(@NonNull Context context) {
        if (instance != null) {
            return; // Already initialized
        }

        instance = StdApp.getManagerOrNull(StdDeviceIdManager.class);

        if (instance != null) {
            return; // Already initialized
        }

        // Reached only when neither the static field nor the registry holds a manager. The fixed
        // app id is used for this fallback.
        instance = new StdDeviceIdManager(context, 13);
    }

    @Override
    @CallSuper
    protected void appendDebugInfo(@NonNull StringBuilder sb) {
        sb.append("\n= StdDeviceIdManager =\n");
        sb.append("AppToken: ").append(getAppToken()).append("\n");
    }

    @Override
    @CallSuper
    protected void onStart3() {
        Context context = getAppContext();
        String appNiceName = getAppNiceName();
        String appToken = getAppToken();
        // This is a product-type value looked up from `appId`, not the random id used in the
        // token. It is passed to the TCX exporter as a decimal string.
        int deviceId = CruxWahooProductTypeApp.getCruxWahooProductTypeDevice(appId);
        long androidId = AppEnv.getAndroidIdLong(context);
        int appVersion = AppEnv.getAppVersionCode(context);
        float appVersionFit = StdFitUtils.normalizeScaled(appId, appVersion);
        StdFitBuilder.setAppInfo(appId, appNiceName, appToken, androidId, appVersionFit);

        // Provide app and device info for TCX export
        TcxExporter.setDeviceInfo(appNiceName, deviceId + "", "");
    }

    @Override
    @CallSuper
    protected void onStop() {
    }

    @AnyThread
    @NonNull
    public String getAppCodeName() {
        return CruxWahooProductTypeApp.getAppCodeName(appId);
    }

    @NonNull
    public String getAppNiceName() {
        return CruxWahooProductTypeApp.getAppNiceName(appId);
    }

    @AnyThread
    @NonNull
    public String getAppToken() {
        // The code name followed by the four-digit hex id, so the token stays stable across
        // launches as long as the preference survives.
        return getAppCodeName() + getFormattedDeviceId();
    }

    @AnyThread
    public int getAppId() {
        return appId;
    }

    @NonNull
    public String getToken() {
        return getAppToken();
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    @AnyThread
    @NonNull
    public String getUserAgent() {
        Context context = getAppContext();
        // The system agent string is followed by the code name, with spaces turned into hyphens,
        // then a slash and the version code. For example, "My App" at version 42 becomes "...
        // My-App/42".
        return System.getProperty("http.agent") + " " + getAppCodeName().replace(" ", "-") + "/" + AppEnv.getAppVersionCode(context);
    }

    public boolean isCloudApp() {
        return CruxWahooProductTypeApp.isCloudApp(appId);
    }
}
