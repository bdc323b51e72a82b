// Stand-in for the ANT radio SDK's BurstState (not served; the phone has no ANT radio): the adapter's burst transfer state, only passed on and logged.
package com.dsi.ant.channel;

/** The adapter's burst transfer state. */
public final class BurstState {
    BurstState() {
    }
}
