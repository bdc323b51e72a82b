// Stand-in for the ANT+ plugin SDK's AntPluginPcc (not served; the phone has no ANT radio): base of the plugin device controllers; never bound, so its device is dead.
package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Intent;
import android.os.Message;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;

/**
 * Base of the controllers for one ANT+ device served by the ANT+ plugins service. The service is
 * not installed, so a controller is never bound: its device stays DEAD and release has nothing to do.
 */
public abstract class AntPluginPcc {

    /** Receives the device's state changes. */
    public interface IDeviceStateChangeReceiver {
        void onDeviceStateChange(DeviceState newDeviceState);
    }

    protected AntPluginPcc() {
    }

    /** Printable name of the plugin. */
    protected abstract String getPluginPrintableName();

    /** Device type the plugin serves. */
    protected abstract int t();

    /** Intent that binds the plugin service. */
    protected abstract Intent getServiceBindIntent();

    /** Handles a message from the plugin service. */
    protected abstract void handlePluginEvent(Message message);

    /** The device's current state: never bound, so DEAD. */
    public DeviceState getCurrentDeviceState() {
        return DeviceState.DEAD;
    }

    /** Releases access to the device: none is held. */
    public void releaseAccess() {
    }
}
