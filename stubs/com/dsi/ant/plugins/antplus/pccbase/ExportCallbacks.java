// Stand-in for the ANT+ plugin SDK's access and scan requests (not served; the phone has no ANT radio): each answers DEPENDENCY_NOT_INSTALLED.
package com.dsi.ant.plugins.antplus.pccbase;

import android.app.Activity;
import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

/**
 * Requests for access to, or a scan for, ANT+ devices. The ANT+ plugins service is not installed,
 * so each request is answered at once with {@link RequestAccessResult#DEPENDENCY_NOT_INSTALLED}.
 */
public final class ExportCallbacks {

    /** Receives the outcome of an access request: the controller on success, else null. */
    public interface AccessResultReceiver<T extends AntPluginPcc> {
        void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
    }

    /** Receives the state changes of the device that access was granted to. */
    public interface DeviceStateReceiver extends AntPluginPcc.IDeviceStateChangeReceiver {
    }

    private ExportCallbacks() {
    }

    public static <T extends AntPluginPcc> RequestHandle<T> requestAccessInternal(
            Activity activity, Context context, boolean allowMultipleClients, int requestedSearchTimeout, T pcc,
            AccessResultReceiver<T> resultReceiver, DeviceStateReceiver deviceStateReceiver) {
        resultReceiver.onResultReceived(null, RequestAccessResult.DEPENDENCY_NOT_INSTALLED, DeviceState.DEAD);
        return new RequestHandle<>();
    }

    public static <T extends AntPluginPcc> RequestHandle<T> requestAccessForSearchInternal(
            Context context, int deviceNumber, int requestedSearchTimeout, T pcc,
            AccessResultReceiver<T> resultReceiver, DeviceStateReceiver deviceStateReceiver) {
        resultReceiver.onResultReceived(null, RequestAccessResult.DEPENDENCY_NOT_INSTALLED, DeviceState.DEAD);
        return new RequestHandle<>();
    }

    public static <T extends AntPluginPcc> AsyncScanController<T> scanForDevicesInternal(
            Context context, int requestedSearchTimeout, T pcc,
            AsyncScanController.AsyncScanResultReceiver searchResultReceiver) {
        searchResultReceiver.onSearchStopped(RequestAccessResult.DEPENDENCY_NOT_INSTALLED);
        return new AsyncScanController<>();
    }
}
