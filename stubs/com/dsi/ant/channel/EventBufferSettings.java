// Stand-in for the ANT radio SDK's EventBufferSettings (not served; the phone has no ANT radio): the adapter's event buffer settings, only passed on and logged.
package com.dsi.ant.channel;

/** The adapter's event buffer settings. */
public final class EventBufferSettings {
    EventBufferSettings() {
    }
}
