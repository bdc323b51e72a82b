// Stand-in for the ANT radio SDK's ChannelType (not served; the phone has no ANT radio): the direction a channel is assigned with.
package com.dsi.ant.message;

/** How a channel is assigned. */
public enum ChannelType {
    BIDIRECTIONAL_SLAVE,
}
