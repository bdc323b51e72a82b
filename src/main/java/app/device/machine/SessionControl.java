package app.device.machine;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.BaseDevice;

/**
 * Interface of a device that reports session information.
 */
public interface SessionControl extends BaseDevice {

    /**
     * Session status update.
     */
    interface SessionInfo extends BaseDevice.Timestamped {

        /**
         * Get the name of the current session.
         * @return Current session name
         */
        @NonNull
        String getSessionName();
    }

    /**
     * Listener for session information.
     */
    interface SessionListener {

        /**
         * If session has changed.
         * @param info Current (changed) session data
         */
        void onSessionChanged(@NonNull SessionInfo info);
    }

    /**
     * Check if any session is currently active.
     * @return True if any session is running
     */
    boolean isSessionActive();

    /**
     * Get the information about the current session (if any).
     * @return Session information
     */
    @Nullable
    SessionInfo getSessionInfo();

    /**
     * Add a session listener.
     * @param listener Listener object {@link SessionListener}
     */
    void addListener(@NonNull SessionListener listener);

    /**
     * Remove a previously registered session listener.
     * @param listener Previously registered listener object {@link SessionListener}
     */
    void removeListener(@NonNull SessionListener listener);
}
