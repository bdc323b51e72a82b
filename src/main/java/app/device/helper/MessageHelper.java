package app.device.helper;

import androidx.annotation.NonNull;

/**
 * Helper that sends messages through its host.
 */
public abstract class MessageHelper extends CharacteristicHelper {
    /**
     * Instance created with a bound sender.
     */
    public MessageHelper(@NonNull MessageSender sender) {
        // Requiring a MessageSender here is what lets getHost cast the host back to that type.
        super(sender);
    }

    /**
     * Get the bound host.
     */
    @Override
    @NonNull
    protected MessageSender getHost() {
        return (MessageSender) super.getHost();
    }

    /**
     * Sends a message through the host.
     *
     * @param tag     Characteristic identifier
     * @param message Payload to send
     *
     * @return the host's result for the send
     */
    protected boolean sendBytes(@NonNull String tag, @NonNull byte[] message) {
        // Returns the host's send result unchanged; the String tag is passed where the host
        // accepts any Object.
        return getHost().send(tag, message);
    }

    /**
     * Transmits messages from a MessageHelper.
     */
    public interface MessageSender extends Host {

        /**
         * Sends a message to the peripheral.
         *
         * @param tag     Characteristic to send the message to.
         * @param message Payload to be sent.
         */
        boolean send(@NonNull Object tag, @NonNull byte[] message);

        int getMtu();
    }
}
