// Stand-in for the ANT radio SDK's AntCommandFailedException (not served; the phone has no ANT radio): a command to the adapter failed.
package com.dsi.ant.channel;

import com.dsi.ant.message.fromant.ChannelResponseMessage;
import com.dsi.ant.message.fromhost.MessageFromHostType;

/** A command sent to the ANT adapter failed; holds the command, the reason and the adapter's response. */
public class AntCommandFailedException extends Exception {

    private final MessageFromHostType command;
    private final AntCommandFailureReason reason;
    private final ChannelResponseMessage response;

    public AntCommandFailedException(MessageFromHostType command, AntCommandFailureReason reason,
                                     ChannelResponseMessage response) {
        super(command + " failed: " + reason);
        this.command = command;
        this.reason = reason;
        this.response = response;
    }

    /** The command that failed. */
    public MessageFromHostType getAttemptedMessageType() {
        return command;
    }

    /** Why it failed. */
    public AntCommandFailureReason getFailureReason() {
        return reason;
    }

    /** The adapter's response when the reason is {@link AntCommandFailureReason#CHANNEL_RESPONSE}, else null. */
    public ChannelResponseMessage getResponseMessage() {
        return response;
    }
}
