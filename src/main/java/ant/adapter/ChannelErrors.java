/*
 * Turns a failed ANT command into a short log string made of the attempted message type and the
 * failure reason. When the failure came from a channel response, the response code is appended. A
 * missing response message prints the code as null rather than throwing.
 */
package ant.adapter;

import androidx.annotation.NonNull;

import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.AntCommandFailureReason;
import com.dsi.ant.message.ResponseCode;
import com.dsi.ant.message.fromant.ChannelResponseMessage;
import com.dsi.ant.message.fromhost.MessageFromHostType;

@SuppressWarnings("WeakerAccess")
public class ChannelErrors {

    public static @NonNull
    String describe(@NonNull AntCommandFailedException e) {
        MessageFromHostType attemptedMessageType = e.getAttemptedMessageType();
        AntCommandFailureReason failureReason = e.getFailureReason();
        if (failureReason == AntCommandFailureReason.CHANNEL_RESPONSE) {
            ChannelResponseMessage details = e.getResponseMessage();
            ResponseCode responseCode = (details != null ? details.getResponseCode() : null);
            return attemptedMessageType + " " + failureReason + " " + responseCode;
        } else {
            return attemptedMessageType + " " + failureReason;
        }
    }

}
