// Stand-in for the ANT+ plugin SDK's handle of an access request (not served; the phone has no ANT radio): the request has already been answered.
package com.dsi.ant.plugins.antplus.pccbase;

/** Handle of a request for access to an ANT+ device. */
public final class RequestHandle<T extends AntPluginPcc> {
    RequestHandle() {
    }
}
