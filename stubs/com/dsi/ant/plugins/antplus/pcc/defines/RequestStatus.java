// Stand-in for the ANT+ plugin SDK's RequestStatus (not served; the phone has no ANT radio): the outcome of a request sent to an ANT+ device.
package com.dsi.ant.plugins.antplus.pcc.defines;

/** Outcome of a request sent to an ANT+ device. */
public enum RequestStatus {
    SUCCESS,
}
