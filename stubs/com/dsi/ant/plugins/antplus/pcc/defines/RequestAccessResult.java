// Stand-in for the ANT+ plugin SDK's RequestAccessResult (not served; the phone has no ANT radio): the outcome of a request for access to an ANT+ device.
package com.dsi.ant.plugins.antplus.pcc.defines;

/** Outcome of a request for access to an ANT+ device. */
public enum RequestAccessResult {
    SUCCESS,
    DEPENDENCY_NOT_INSTALLED,
    OTHER_FAILURE,
}
