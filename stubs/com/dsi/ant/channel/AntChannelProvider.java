// Stand-in for the ANT radio SDK's AntChannelProvider (not served; the phone has no ANT radio): has no channels to hand out.
package com.dsi.ant.channel;

import android.content.Context;
import android.os.RemoteException;

/** Hands out ANT channels of the ANT radio service; without a radio it has none. */
public class AntChannelProvider {

    public AntChannelProvider() {
    }

    /** Number of channels available: none. */
    public int getNumChannelsAvailable() throws RemoteException {
        return 0;
    }

    /** Acquires a channel on a predefined network: none is available. */
    public AntChannel acquireChannel(Context context, PredefinedNetwork network, Capabilities required, Capabilities desired)
            throws RemoteException, ChannelNotAvailableException, UnsupportedFeatureException {
        throw new ChannelNotAvailableException("no ANT radio: no channel on network " + network);
    }

    /** Acquires a channel on a network given by its key: none is available. */
    public AntChannel acquireChannelOnPrivateNetwork(Context context, NetworkKey networkKey, Capabilities required, Capabilities desired)
            throws RemoteException, ChannelNotAvailableException, UnsupportedFeatureException {
        throw new ChannelNotAvailableException("no ANT radio: no channel on a private network");
    }
}
