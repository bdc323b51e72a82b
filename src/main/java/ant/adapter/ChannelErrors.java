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
        MessageFromHostType error = e.getAttemptedMessageType();
        AntCommandFailureReason response = e.getFailureReason();
        if (response == AntCommandFailureReason.CHANNEL_RESPONSE) {
            ChannelResponseMessage details = e.getResponseMessage();
            ResponseCode type = (details != null ? details.getResponseCode() : null);
            return error + " " + response + " " + type;
        } else {
            return error + " " + response;
        }
    }

}
