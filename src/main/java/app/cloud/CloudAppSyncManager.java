/*
 * Registers this app installation with the cloud once per login and applies the profile and log
 * level the server sends back. A sync does nothing without a cloud id, on a device that is not a
 * cloud app, or while a registration is already held. Otherwise it creates a CloudApp and saves
 * it, and the save callback stores the result and applies its settings. The cached CloudApp is
 * cleared on logout and on an adb sync-soon request, which lets the next sync register again.
 */
package app.cloud;

import android.annotation.SuppressLint;
import android.content.Context;

import com.ralrevio.crux.data_types.CruxAppProfileType;
import com.ralrevio.support.managers.StdApp;

import app.config2.StdCfgManager;
import app.config2.StdDeviceIdManager;
import app.http.NetResult;
import app.log.Log2;
import app.util.AppEnv;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Registers the app with the CLOUD and applies the profile and log level it returns.
 */
public class CloudAppSyncManager extends CloudSyncManager {
    @NonNull
    private static final String logTag = "StdCloudAppSyncManager";

    @Override
    @NonNull
    protected String getLogTag() {
        return logTag;
    }

    @Nullable
    static synchronized CloudAppSyncManager getInstance() {
        if (instance == null)
            instance = StdApp.getManagerOrNull(CloudAppSyncManager.class);
        return instance;
    }

    @SuppressLint("StaticFieldLeak")
    @Nullable
    private static CloudAppSyncManager instance;

    public CloudAppSyncManager(@NonNull Context context) {
        super(context, logTag);
    }

    /**
     * Wraps the registration so the holder can act as the one lock shared by the sync, the save
     * callback, getCloudApp and the clearing paths.
     */
    private static class CloudAppHolder {
        @Nullable
        CloudApp cloudApp;
    }

    @NonNull
    private final CloudAppHolder holder = new CloudAppHolder();

    @Override
    protected void onCloudIdChanged(boolean isLoggedOn) {
        Log2.verbose(logTag, "onCloudIdChanged isLoggedOn=" + isLoggedOn);
        super.onCloudIdChanged(isLoggedOn);

        // Only a logout clears the registration; a login leaves the field as it is.
        if (!isLoggedOn) {
            Log2.verbose(logTag, "onCloudIdChanged clearing cloudApp");

            synchronized (holder) {
                holder.cloudApp = null;
            }
        }
    }

    @Override
    protected Object performSync(@NonNull String reason) {
        CloudId cloudId = CloudId.getCurrent();
        if (cloudId == null) {
            Log2.verbose(logTag, "onSync no cloudId");
            return null;
        }

        StdDeviceIdManager deviceIdManager = StdDeviceIdManager.getInstance();
        if (!deviceIdManager.isCloudApp()) {
            Log2.error(logTag, "onSync not a CLOUD APP");
            return null;
        }

        // A held registration turns every sync into a no-op until logout or an adb request clears
        // it.
        synchronized (holder) {
            if (holder.cloudApp != null) {
                Log2.verbose(logTag, "onSync cloudApp registered, nothing to do");
                return null;
            }
        }

        CloudApp cloudApp = CloudApp.create(getAppContext(), cloudId);

        if (cloudApp == null) {
            Log2.error(logTag, "onSync CloudApp.create FAILED");
            return null;
        }

        Log2.verbose(logTag, ">> CloudApp save in onSync");
        // The callback stores whatever CloudApp it receives, null included, so a null result
        // leaves the holder empty and the next sync tries again. Settings are applied only for a
        // non-null object.
        cloudApp.save(new CloudJsonObject.CloudObjectListener<CloudApp>() {
            @Override
            public void onError(@NonNull NetResult rsp, @Nullable CloudApp cloudApp) {
                boolean ok = rsp.isSuccessful() && cloudApp != null;

                Log2.verboseOrError(logTag, ok, "<< CloudApp save onPreComplete in onSync", rsp);

                synchronized (holder) {
                    holder.cloudApp = cloudApp;
                }

                if (cloudApp != null) {
                    onRegistrationResponse(cloudApp);
                }
            }
        });

        return null;
    }

    @Nullable
    CloudApp getCloudApp() {
        synchronized (holder) {
            return holder.cloudApp;
        }
    }

    @Override
    protected void onSyncSoonFromAdb(boolean sync) {
        // Clearing before the super call makes the following sync register again instead of
        // returning early.
        synchronized (holder) {
            holder.cloudApp = null;
        }

        super.onSyncSoonFromAdb(sync);
    }

    /**
     * Pushes the server's profile and log level into StdCfgManager. The boolean from each setter
     * picks which log line is written. Debuggable builds never take the server's log level.
     */
    private void onRegistrationResponse(@NonNull CloudApp cloudApp) {
        StdCfgManager cfgManager = StdCfgManager.getInstance();
        int oldProfile = cfgManager.getAppProfile(null);
        int newProfile = cloudApp.getProfile();
        if (cfgManager.setAppProfile(null, newProfile)) {
            Log2.verbose(logTag, "onCloudAppRegistrationRsp CruxAppProfileType", CruxAppProfileType.toString(oldProfile), "to", CruxAppProfileType.toString(newProfile));
        } else {
            Log2.verbose(logTag, "onCloudAppRegistrationRsp CruxAppProfileType up-to-date", CruxAppProfileType.toString(newProfile));
        }

        int oldLogLvl = Log2.getLogLevel();
        int newLogLvl = cloudApp.getLogLevel();

        if (AppEnv.isDebuggable(getAppContext())) {
            Log2.warn(logTag, "onCloudAppRegistrationRsp debug build ignoring log level setting", newLogLvl);
        } else if (cfgManager.setLogLevel(null, newLogLvl)) {
            Log2.verbose(logTag, "onCloudAppRegistrationRsp LogLevel", oldLogLvl, "to", newLogLvl);
        } else {
            Log2.verbose(logTag, "onCloudAppRegistrationRsp LogLevel up-to-date", newLogLvl);
        }
    }
}
