/*
 * Pairing and connection-state reporting for a device. pair takes a role, a name, a UUID and a
 * key, and reports success as a boolean. Listeners hear when the device connects and when the
 * state changes, along with an optional error. Getters expose the current state, error and role,
 * and the device's name, UUID and uptime; all of these except the state may be null.
 */
package app.device.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

public interface DeviceConnection extends BaseDevice {

    enum ConnectionError {
        CONNECTION_ID_MISMATCH,
        DEVICE_ERROR,
        TIMEOUT
    }

    enum ConnectionState {
        ACCEPTED,
        FAILED,
        READY,
        REJECTED,
        WAITING_SETUP,
        WAITING_USER_CONFIRMATION;

        /**
         * Only the two WAITING states count as pending; ACCEPTED, READY, FAILED and REJECTED all
         * return false.
         */
        public boolean isPending() {
            return this == WAITING_SETUP || this == WAITING_USER_CONFIRMATION;
        }
    }

    /**
     * Declaration order differs from the codes: ADMIN has ordinal 0 but code 1, so use getCode
     * rather than ordinal().
     */
    enum ConnectionRole {
        ADMIN(1),
        MASTER(0);

        private final byte code;


        /**
         * The int is narrowed to a byte; the codes 0 and 1 fit without change.
         */
        ConnectionRole(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {return code;}
    }


    public interface ConnectionListener {
        void onConnected();
        void onStateChanged(@NonNull ConnectionState state, @Nullable ConnectionError error);
    }


    boolean pair(@NonNull ConnectionRole role, @NonNull String name, @NonNull UUID uuid,
                 @NonNull String key);
    boolean isPaired();

    void addListener(@NonNull ConnectionListener listener);
    void removeListener(ConnectionListener listener);

    /**
     * Get the uptime associated with this device
     */
    @Nullable String getUptime();

    /**
     * Get the name associated with this device
     */
    @Nullable String getName();

    /**
     * Get the uuid associated with this device
     */
    @Nullable UUID getUuid();

    @NonNull ConnectionState getState();
    @Nullable ConnectionError getError();
    @Nullable ConnectionRole getRole();
}
