// Stand-in for the ANT radio SDK's ChannelNotAvailableException (not served; the phone has no ANT radio): no channel can be had.
package com.dsi.ant.channel;

/** No ANT channel is available. */
public class ChannelNotAvailableException extends Exception {
    public ChannelNotAvailableException(String message) {
        super(message);
    }
}
