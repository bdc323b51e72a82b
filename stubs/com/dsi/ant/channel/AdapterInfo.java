// Stand-in for the ANT radio SDK's AdapterInfo (not served; the phone has no ANT radio): describes one ANT adapter; none is ever listed.
package com.dsi.ant.channel;

/** One ANT adapter as listed by {@link AntAdapterProvider}; without a radio the list stays empty. */
public final class AdapterInfo {
    AdapterInfo() {
    }
}
