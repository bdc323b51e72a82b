// Stand-in for the ANT+ plugin SDK's controller base under the name EnvironmentPcc gives it (not served; the phone has no ANT radio): AntPluginPcc with readable hooks.
package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Intent;
import android.os.Message;

/**
 * The plugin controller base ({@link AntPluginPcc}) as EnvironmentPcc names it and its hooks.
 * The plugins service is never bound, so nothing is sent and no message arrives.
 */
public abstract class LiveTrackLinksManager extends AntPluginPcc {

    protected LiveTrackLinksManager() {
    }

    protected abstract String getPluginName();

    protected abstract Intent createServiceIntent();

    protected abstract int getDeviceTypeId();

    /** Handles a message from the plugin service that the subclass does not know. */
    protected void handleServiceMessage(Message msg) {
    }

    /** Subscribes to an event of the plugin service: not bound, nothing to send. */
    protected void sendStart(int eventId) {
    }

    /** Unsubscribes from an event of the plugin service: not bound, nothing to send. */
    protected void sendStop(int eventId) {
    }

    @Override
    protected final String getPluginPrintableName() {
        return getPluginName();
    }

    @Override
    protected final int t() {
        return getDeviceTypeId();
    }

    @Override
    protected final Intent getServiceBindIntent() {
        return createServiceIntent();
    }

    @Override
    protected final void handlePluginEvent(Message message) {
        handleServiceMessage(message);
    }
}
