package app.bolt.transfer;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.BaseDevice;

/**
 * Bolt device level functions and settings.
 */
public interface BoltDeviceService extends BaseDevice {

    /** Add a {@link BoltDeviceListener} to the device. */
    void addListener(@NonNull BoltDeviceListener listener);

    /** Remove a {@link BoltDeviceListener} from the device. */
    void removeListener(@NonNull BoltDeviceListener listener);

    /**
     * @see #isConnected4(CloudService) (BoltDeviceService)
     */
    boolean isInitialized();

    /** Is the cloud service running (online)? */
    boolean isServiceRunning();

    /** Send a message for the given session. */
    boolean sendMessage(int sessionId, @NonNull String request, boolean strings);

    /** Send a command for the given session. */
    boolean sendCommand(int sessionId, @NonNull String command, int postId);

    /**
     * Send sensor data.
     */
    boolean sendSensorData(int bpm, long timestamp, float power, float rpm);

    /**
     * Account authorization.
     */
    boolean authenticate(@NonNull CloudService cloud, String username, String password);

    /**
     * Open a session to the cloud service.
     */
    @Nullable
    AuthState openSession(@NonNull CloudService cloud);

    /**
     * Cancel a session to the cloud service.
     */
    boolean cancelSession(@NonNull CloudService cloud);

    /** Is a session to the cloud service connected? */
    boolean isConnected4(@NonNull CloudService cloud);

    /** Is the feature available on the device? */
    boolean hasFeature(int featureFlags);

    /**
     * Link an account of the cloud service.
     */
    boolean linkAccount(@NonNull CloudService cloud, @NonNull String name, @Nullable String server);

    /** Listener for {@link BoltDeviceService}. */
    interface BoltDeviceListener {

        /** The manager is ready to process records. */
        void onConnected();

        /** Syncing with the web service has started or stopped. */
        void onSync(@NonNull CloudService cloud);

        /** Cloud response for the given session. */
        void onMessage(int sessionId, @NonNull String response, int requestId);

        /** Cloud auth state changed. */
        void onAuthChanged(@NonNull CloudService cloud, @NonNull AuthState status);

        /** Cloud result for the record transmission. */
        void onResult(@NonNull CloudService cloud, @NonNull MessageResult result);

        void onError(int session);

        void onSensorReading(int sensorType, long timestamp, float ts, float ie);
    }


    /** Cloud auth status. */
    @SuppressWarnings({"WeakerAccess", "unused"})
    enum AuthState {
        // Codes are declared out of order (0, 3, 2, 1), so ordinal() does not give the code.
        // Unlike MessageResult, nothing checks uniqueness, and fromCode returns the first match.
        AUTH(0x00),
        AUTH_ERR(0x03),
        AUTH_STALE(0x02),
        NOT_AUTH(0x01);

        @NonNull
        private static final AuthState[] VALUES = AuthState.values();

        private final byte code;

        AuthState(int code) {
            // Stored as a byte, so a code above 127 would wrap. For example, (byte) 200 is -56,
            // and fromCode(200) would no longer find it.
            this.code = (byte) code;
        }

        @Nullable
        public static AuthState fromCode(int code) {
            // Linear scan of the four values; returns null when nothing matches.
            for (AuthState au: VALUES) {
                if (au.code == code)
                    return au;
            }
            return null;
        }

        public byte getCode() {
            return code;
        }
    }

    /** Cloud service result for the sending of records, i.e. success or not. */
    @SuppressWarnings({"WeakerAccess", "unused"})
    enum MessageResult {
        // Code 3 is unused, so fromCode(3) returns null.
        DECODING_ERROR(0x02),
        OK(0x00),
        OUT_OF_SEQUENCE(0x01),
        REJECTED(0x04);

        @NonNull
        private static final MessageResult[] VALUES = MessageResult.values();

        // Keyed by the byte code widened to int. Codes above 127 would wrap, as in AuthState.
        @NonNull
        private static SparseArray<MessageResult> BY_CODE = new SparseArray<>();

        static {
            for (MessageResult value : VALUES) {
                if (BY_CODE.indexOfKey(value.code) >= 0) {
                    throw new AssertionError("Non unique code");
                }
                BY_CODE.put(value.code, value);
            }
        }

        private final byte code;

        MessageResult(int code) {
            this.code = (byte) code;
        }

        @Nullable
        public static MessageResult fromCode(int code) {
            return BY_CODE.get(code);
        }

        public byte getCode() {
            return code;
        }

        /** IsOk? */
        public boolean isOk() {
            return (this == OK);
        }
    }

    @SuppressWarnings("unused")
    enum CloudService {

        /**
         * Ids are neither in declaration order nor contiguous, so never use ordinal(). Ids must
         * stay unique, because fromId returns the first match and nothing checks duplicates.
         */
        BESTBIKESPLIT  (16),
        CYCLINGANALYTICS(22),
        DROPBOX         (15),
        KOMOOT          (18),
        /**
         * A leading zero makes a Java int literal octal. Here 03 and 00 equal 3 and 0, but an id
         * written as 08 or 09 would not compile.
         */
        MAPMYFITNESS2   (03),
        MAPMYTRACKS     (26),
        POWERTRAXX      (23),
        RIDEWITHGPS     (9),
        SPORTTRACKS     (17),
        STRAVA          (00),
        WAHOOCLOUD      (20),
        TODAYSPLAN      (10),
        TRAININGPEAKS2  (14),
        TWOPEAK         (25),
        WEB4TRAINER     (24),
        XERT            (27),
        FINALSURGE      (28),
        SINGLETRACKS    (29),
        PIONEERCYCLOSPHERE  (30),
        MTBPROJECT      (31),
        TRAINERROAD     (35),
        SPECIALIZED     (36),
        RELIVE	        (37),
        MYFITNESSPAL    (4),
        RUNKEEPER       (2),
        TWITTER         (32),
        GOOGLEFIT       (33),
        TODAYSPLANWORLDTOUR(39)
        ;

        @NonNull
        public static final CloudService[] VALUES = CloudService.values();

        private final byte id;

        CloudService(int id) {
            // Stored as a byte, so ids must stay within 0 to 127 for fromId to find them, since it
            // compares the raw int.
            this.id = (byte) id;
        }

        /**
         * Returns null for an unknown id.
         */
        @Nullable
        public static CloudService fromId(int sourceId) {
            for (CloudService cloudService : VALUES) {
                if (sourceId == cloudService.id) {
                    return cloudService;
                }
            }
            return null;
        }

        public byte getId() {
            return id;
        }
    }
}
