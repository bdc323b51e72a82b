/*
 * Sends payloads and commands, each given as a list of integers, to a device, and passes raw byte
 * data back to every registered listener.
 */
package app.device.api;

import java.util.List;

import androidx.annotation.NonNull;

public interface CommandChannel {

    public interface CommandListener {

        /**
         * Listeners are annotated to be called on the main thread.
         */
        @androidx.annotation.MainThread
        void onData(@NonNull byte[] payload);
    }

    boolean sendPayload(@NonNull List<Integer> payload);

    boolean sendCommand(@NonNull List<Integer> command);

    void addListener(@NonNull CommandListener l);

    void removeListener(@NonNull CommandListener l);
}
