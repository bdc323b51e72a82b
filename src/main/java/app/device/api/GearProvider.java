/*
 * Defines a gear source whose timestamped GearState is read with a nullable getter or pushed to
 * listeners. Positions are int constants (FRONT, REAR) with a name lookup. Gear counts come as
 * immutable GearStatus values, whose equality ignores the total.
 */
package app.device.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface GearProvider extends BaseDevice {

    void addListener(@NonNull GearStateListener listener);

    void removeListener(@NonNull GearStateListener listener);

    @Nullable
    public GearState getState();

    public static class GearPosition {

        @Retention(RetentionPolicy.SOURCE)
        public @interface GearPositionDef {}

        public static final int FRONT = 0;
        public static final int REAR = 1;

        /**
         * Returns the constant's name for FRONT or REAR. Any other value is turned into "UNKNOWN_"
         * followed by the number, so toName(2) returns "UNKNOWN_2" rather than failing.
         */
        public static @NonNull String toName(@GearPositionDef int position) {
            switch (position) {
                case FRONT:     return "FRONT";
                case REAR:      return "REAR";
                default:        return "UNKNOWN_" + position;
            }
        }
    }

    /**
     * Immutable holder of three gear counts. Equality, hashing and toString all use only count and
     * current.
     */
    public static class GearStatus {

        private final int total;
        private final int count;
        private final int current;

        /**
         * The parameter order is total, current, count, which differs from the field order, so
         * callers must pass current before count.
         */
        public GearStatus(int total, int current, int count) {
            this.total = total;
            this.count = count;
            this.current = current;
        }

        public int getCount() {
            return count;
        }

        public int getCurrent() {
            return current;
        }

        public int getTotal() {
            return total;
        }

        // Equality and hash only consider count and current, not total
        @Override
        public boolean equals(Object o) {
            // The class check uses getClass rather than instanceof, so a subclass instance never
            // equals a GearStatus, even with matching fields.
            if (this == o) {
                return true;
            } else if (o == null || !GearStatus.class.equals(o.getClass())) {
                return false;
            } else {
                GearStatus that = (GearStatus) o;
                if (this.count != that.count) {
                    return false;
                } else {
                    return this.current == that.current;
                }
            }
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares, so equal objects share a hash. For
            // example, count 2 and current 5 give 31 * 2 + 5 = 67.
            int result = count;
            result = 31 * result + current;
            return result;
        }

        @Override
        public @NonNull String toString() {
            // Leaves total out, matching equals; two objects that print the same may still differ
            // in total.
            return "GearStatus [" + "count=" + count + " current=" + current + "]";
        }
    }

    /**
     * Both accessors are deprecated and take a GearPosition int; getStatus may return null for a
     * position.
     */
    public interface GearState extends Timestamped {

        @Deprecated
        @Nullable GearStatus getStatus(@GearPosition.GearPositionDef int position);

        @Deprecated
        boolean isSupported(@GearPosition.GearPositionDef int position);
    }

    public interface GearStateListener {

        void onStateChanged(@NonNull GearState gearState);
    }
}
