/*
 * Android implementation of AntAdapter that checks whether the ANT radio services can be used and
 * delegates channel work to the static AntServiceManager. start sets the ANT library log level and
 * binds the service, openChannel and interrupt go through that binding, and stop unbinds it, so
 * start is expected before channels are opened. The static checks need no instance; they feed
 * checkStatus and the install lists built by getRadioServices and getUsbServices.
 */
package ant.adapter;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ant.devices.AntChannelWrapper;
import app.ant.control.ConfigLauncher;
import app.ant.control.plugin.util.log.LogLevelSetter;
import app.install.AppInstallStatus;
import app.log.Log2;
import app.units.TimePeriod;
import app.util.AppEnv;
import hardware.connector.DeviceStatus;

import java.util.HashSet;
import java.util.Set;

/** Provides access to the ANT Radio Service. */
public class DefaultAntAdapter implements AntAdapter {
    /**
     * Lists the USB service only when the device reports the USB host feature. Whether that
     * package is installed is not checked here.
     */
    @NonNull
    public static Set<AppInstallStatus> getUsbServices(@NonNull Context context) {
        Set<AppInstallStatus> set = new HashSet<>();
        if (hasUsbStickSupport(context)) {
            set.add(new AppInstallStatus("ANT USB Service", USB_SERVICE_PACKAGE));
        }
        return set;
    }

    /**
     * Hardware support means either ANT chip or built-in support. Given that, both the socket and
     * plugins packages must be enabled to get SUPPORTED, and either one missing gives
     * MISSING_SERVICES. Any exception from the checks is logged and treated as NOT_SUPPORTED, and
     * the elapsed time is logged in every case.
     */
    @NonNull
    public static ServiceCheckResult getStatus(@NonNull Context context) {

        ServiceCheckResult status;
        long start = TimePeriod.upTimeMs();
        try {
            boolean hasAntChipSupport = isAntChipSupported(context);
            boolean hasBuiltinAntSupport = isBuiltinAntSupported(context);

            if (hasAntChipSupport || hasBuiltinAntSupport) {
                boolean socketServiceInstalled = isSocketServiceInstalled(context);
                boolean pluginsServiceInstalled = isPluginsServiceInstalled(context);

                if (socketServiceInstalled && pluginsServiceInstalled) {
                    status = ServiceCheckResult.SUPPORTED;
                } else {
                    // The ANT services have not been enabled
                    status = ServiceCheckResult.MISSING_SERVICES;
                }
            } else {
                status = ServiceCheckResult.NOT_SUPPORTED;
            }
        } catch (Exception e) {
            Log2.error(LOG_TAG, "checkStatus Exception", e);
            e.printStackTrace();
            status = ServiceCheckResult.NOT_SUPPORTED;
        }
        Log2.verbose(LOG_TAG, "checkStatus", status, "took", TimePeriod.msSince(start), "ms");
        return status;
    }

    @NonNull
    public static Set<AppInstallStatus> getRadioServices() {
        Set<AppInstallStatus> set = new HashSet<>();
        set.add(new AppInstallStatus("ANT Radio Service", SOCKET_SERVICE_PACKAGE));
        set.add(new AppInstallStatus("ANT+ Plugins Service", PLUGINS_SERVICE_PACKAGE));
        return set;
    }

    private static final String LOG_TAG         = "AntAdapterAndroid";
    
    private static final String SOCKET_SERVICE_PACKAGE = "com.dsi.ant.service.socket";
    private static final String USB_SERVICE_PACKAGE    = "com.dsi.ant.usbservice";
    private static final String PLUGINS_SERVICE_PACKAGE = "com.dsi.ant.plugins.antplus";

    public static boolean isBuiltinAntSupported(@NonNull Context context) {
        return ConfigLauncher.hasBuiltinAntSupport(context);
    }
    
    public static boolean isAntChipSupported(@NonNull Context context) {
        return ConfigLauncher.hasAntChipSupport(context);
    }
    
    /**
     * A missing package manager is treated as no USB host support.
     */
    public static boolean hasUsbStickSupport(@NonNull Context context) {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            Log2.error(LOG_TAG, "hasUsbStickSupport no packageManager");
            return false;
        }
        return packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    public static boolean isPluginsServiceInstalled(@NonNull Context context) {
        return AppEnv.isPackageEnabled(context, PLUGINS_SERVICE_PACKAGE);
    }

    public static boolean isSocketServiceInstalled(@NonNull Context context) {
        return AppEnv.isPackageEnabled(context, SOCKET_SERVICE_PACKAGE);
    }

    public static boolean isUsbServiceInstalled(@NonNull Context context) {
        return AppEnv.isPackageEnabled(context, USB_SERVICE_PACKAGE);
    }

    public DefaultAntAdapter() {
    }

    @Override
    public void start(@NonNull Context context) {
        Log2.debug(LOG_TAG, "start");

        // Lower the ANT log level in non-debug builds only
        try {
            if (AppEnv.isDebuggable(context)) {
                LogLevelSetter.setLogLevel(LogLevelSetter.LogLevel.VERBOSE, context);
            } else {
                LogLevelSetter.setLogLevel(LogLevelSetter.LogLevel.NONE, context);
            }
        } catch (Exception e) {
            Log2.warn(LOG_TAG, "initLogLevel Exception", e);
        }

        AntServiceManager.bind(context);
    }

    @NonNull
    @Override
    public DeviceStatus.HardwareState checkStatus(@NonNull Context context) {
        // SUPPORTED with no adapters reported by AntServiceManager falls through and yields
        // HARDWARE_NOT_ENABLED, the same as missing services. Only SUPPORTED with at least one
        // adapter gives HARDWARE_READY.
        ServiceCheckResult checkResult = getStatus(context);
        
        switch (checkResult) {
            case NOT_SUPPORTED:
                return DeviceStatus.HardwareState.HARDWARE_NOT_SUPPORTED;
                
            case SUPPORTED:
                if (AntServiceManager.getAdaptersInfo().size() > 0) {
                    return DeviceStatus.HardwareState.HARDWARE_READY;
                }
                // fall through
                
            case MISSING_SERVICES:
                return DeviceStatus.HardwareState.HARDWARE_NOT_ENABLED;
                
            // Reached only by an enum value not listed above, which is reported and mapped to not
            // supported.
            default:
                Log2.reportAssertion(checkResult);
                return DeviceStatus.HardwareState.HARDWARE_NOT_SUPPORTED;
        }
    }

    @Nullable
    @Override
    public AntChannelWrapper openChannel(
            @NonNull Context context,
            @NonNull ChannelConfig config,
            @NonNull AntChannelCallbacks callbacks) {
        // Each call wraps the callbacks in a new ChannelCallbackAdapter. The result may be null
        // when AntServiceManager returns no channel.
        return AntServiceManager.acquireChannel(context, config, new ChannelCallbackAdapter(callbacks));
    }

    @Override
    public void interrupt() {
        Log2.debug(LOG_TAG, "interrupt");
        AntServiceManager.interrupt();
    }

    @Override
    public void stop() {
        Log2.debug(LOG_TAG, "stop");
        // Unbinding is the counterpart of the bind done in start.
        AntServiceManager.unbind();
    }

    @NonNull
    @Override
    public String getVersion() {
        return "AntLibVersion=4.14.0 PluginLibVersion=3.8.0";
    }

    @NonNull
    @Override
    public String toString() {
        return "AntAdapterAndroid []";
    }

}
