// Stand-in for the ANT radio SDK's LowPrioritySearchTimeout (not served; the phone has no ANT radio): how long a channel searches at low priority.
package com.dsi.ant.message;

/** How long a channel searches at low priority. */
public enum LowPrioritySearchTimeout {
    TEN_SECONDS,
}
