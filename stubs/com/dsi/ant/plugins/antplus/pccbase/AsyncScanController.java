// Stand-in for the ANT+ plugin SDK's AsyncScanController (not served; the phone has no ANT radio): a scan for ANT+ devices that stops at once.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

/** A scan for ANT+ devices of one kind. */
public final class AsyncScanController<T extends AntPluginPcc> {

    /** Receives the end of a scan. */
    public interface AsyncScanResultReceiver {
        void onSearchStopped(RequestAccessResult reasonStopped);
    }

    AsyncScanController() {
    }
}
