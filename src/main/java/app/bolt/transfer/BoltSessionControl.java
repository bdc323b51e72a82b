package app.bolt.transfer;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.BaseDevice;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Device class that can control Bolt sessions.
 */
public interface BoltSessionControl extends BaseDevice {

    /** Add a {@link SessionListener} to the device. */
    void addListener(@NonNull SessionListener listener);

    /** Remove a {@link SessionListener} from the device. */
    void removeListener(@NonNull SessionListener listener);

    /** Is the feature supported by the session? */
    boolean isFeatureEnabled(int sessionType);

    /** Is the session active? */
    boolean isSessionActive(int sessionType);

    /** Is the session authorized? */
    boolean isAuthorized(int sessionType);

    /**
     * Optional credential to start the session.
     * @see    #startSession(int, String, String, boolean)
     */
    boolean setCredential(int sessionType, @Nullable String password);

    /** Open the session to the Bolt. */
    boolean startSession(int sessionType,
                         @NonNull String hostname,
                         @NonNull String credential,
                         boolean flow);

    /** Does the session to the Bolt have the correct keys? */
    boolean hasPermission(int sessionType);

    boolean registerDevice(int sessionType,
                             @NonNull String first,
                             @NonNull String second,
                             @NonNull String third);

    /**
     * Session and state arrive as plain ints, with no IntDef to constrain them.
     */
    @SuppressWarnings("unused")
    interface SessionListener {
        /** Session state changed. */
        void onStateChanged(int session, int state);
    }

    /**
     * The methods of this interface return boolean, not these codes. The IntDef has source
     * retention, so only lint checks its use.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    class SessionResult {

        public static final int OK      = 0;
        public static final int FAILED  = 1;
        public static final int PENDING = 2;

        /** IntDef for session results. */
        @IntDef(value = {OK, FAILED, PENDING})
        @Retention(RetentionPolicy.SOURCE)
        public @interface SessionResultDef {}
    }
}
