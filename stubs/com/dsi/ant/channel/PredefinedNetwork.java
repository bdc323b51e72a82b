// Stand-in for the ANT radio SDK's PredefinedNetwork (not served; the phone has no ANT radio): the networks a channel can be asked on without a key.
package com.dsi.ant.channel;

/** ANT networks known to the service without a key from the app. */
public enum PredefinedNetwork {
    PUBLIC,
    ANT_PLUS,
}
