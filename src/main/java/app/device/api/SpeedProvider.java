/*
 * Defines a speed source that does not extend BaseDevice. It pushes immutable timestamp and speed
 * pairs to listeners and exposes the latest pair through a nullable getter.
 */
package app.device.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.Speed;

public interface SpeedProvider {

    /**
     * Immutable once built; both fields are final, and speed is declared non-null.
     */
    class SpeedProviderData {

        private final @NonNull Speed    speed;
        private final long              timestamp;

        /**
         * The timestamp comes first in the arguments, although speed is declared first among the
         * fields.
         */
        public SpeedProviderData(long timestamp, @NonNull Speed speed) {
            this.timestamp = timestamp;
            this.speed = speed;
        }

        public @NonNull Speed getSpeed() {
            return speed;
        }

        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public @NonNull String toString() {
            // A value with timestamp 1000 prints as "SpeedProviderData [1000 speed=" followed by
            // the speed's own toString and "]".
            return "SpeedProviderData [" + timestamp + " speed=" + speed + "]";
        }
    }

    interface SpeedProviderListener {

        void onSpeed(@NonNull SpeedProviderData speedProviderData);
    }

    void addListener(@NonNull SpeedProviderListener l);

    void removeListener(@NonNull SpeedProviderListener l);

    @Nullable SpeedProviderData getState();
}
