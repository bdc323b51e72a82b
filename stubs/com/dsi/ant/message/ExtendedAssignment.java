// Stand-in for the ANT radio SDK's ExtendedAssignment (not served; the phone has no ANT radio): extra options of a channel assignment.
package com.dsi.ant.message;

/** Extra options of a channel assignment. */
public final class ExtendedAssignment {

    private boolean backgroundScanning;

    public ExtendedAssignment() {
    }

    /** Asks for background scanning. */
    public void enableBackgroundScanning() {
        backgroundScanning = true;
    }

    @Override
    public String toString() {
        return "ExtendedAssignment [backgroundScanning=" + backgroundScanning + "]";
    }
}
