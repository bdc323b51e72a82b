// Stand-in for the ANT radio SDK's BackgroundScanState (not served; the phone has no ANT radio): whether a background scan is configured or running.
package com.dsi.ant.channel;

/** State of the adapter's background scan. */
public final class BackgroundScanState {

    private final boolean configured;
    private final boolean inProgress;

    public BackgroundScanState(boolean configured, boolean inProgress) {
        this.configured = configured;
        this.inProgress = inProgress;
    }

    /** A background scan is configured. */
    public boolean isConfigured() {
        return configured;
    }

    /** A background scan is in progress. */
    public boolean isInProgress() {
        return inProgress;
    }

    @Override
    public String toString() {
        return "BackgroundScanState [configured=" + configured + " inProgress=" + inProgress + "]";
    }
}
