// Stand-in for the ANT radio SDK's AntAdapterProvider (not served; the phone has no ANT radio): lists no adapters.
package com.dsi.ant.channel;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;

/** Lists the ANT adapters of the ANT radio service. */
public class AntAdapterProvider {

    public AntAdapterProvider() {
    }

    /** Returns the adapters present: there is no ANT radio, so none. */
    public Collection<AdapterInfo> a(Context context) throws ChannelNotAvailableException {
        return new ArrayList<>();
    }
}
