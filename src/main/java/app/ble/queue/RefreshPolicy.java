/*
 * Describes how a refresh setting is reported: whether it is on, which RefreshMode applies and its
 * raw int value. RefreshMode maps each mode to a fixed int and can look a mode up from that int.
 */
package app.ble.queue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Refresh policy; the mode selects one of three refresh types:
 * NEVER, REFRESH_ON_DFU_IMMINENT_CONNECT and REFRESH_EVERY_CONNECT.
 */
public interface RefreshPolicy {
    enum RefreshMode {
        NEVER(0),
        REFRESH_ON_DFU_IMMINENT_CONNECT(3),
        REFRESH_EVERY_CONNECT(4);

        public static final @NonNull
        RefreshMode[] ALL_MODES = RefreshMode.values();

        private final int value;

        RefreshMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static @Nullable
        RefreshMode fromValue(int value) {
            // Scans the cached values() array in order. fromValue(3) gives
            // REFRESH_ON_DFU_IMMINENT_CONNECT, while an unlisted value such as 1 gives null, which
            // fromValueOrDefault replaces with its default.
            for (RefreshMode mode : ALL_MODES) {
                if (mode.getValue() == value) {
                    return mode;
                }
            }
            return null;
        }

        public static @NonNull
        RefreshMode fromValueOrDefault(int value, @NonNull RefreshMode defaultMode) {
            final RefreshMode mode = fromValue(value);
            return mode != null ? mode : defaultMode;
        }
    }

    boolean isRefreshEnabled();

    @NonNull
    RefreshMode getRefreshMode();

    int getRefreshValue();
}
