// Stand-in for the ANT radio SDK's NetworkKey (not served; the phone has no ANT radio): the key of a private ANT network.
package com.dsi.ant.channel;

/** The key of an ANT network. */
public final class NetworkKey {

    private final byte[] key;

    public NetworkKey(byte[] key) {
        this.key = key.clone();
    }
}
