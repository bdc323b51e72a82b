package app.device.machine;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.BaseDevice;

/**
 * Metrics interface.
 */
public interface MetricsControl extends BaseDevice {

    /**
     * Metric types.
     */
    enum MetricType {

        /**
         * The elapsed workout time.
         */
        ELAPSED_WORKOUT_TIME,

        /**
         * The remaining workout time.
         */
        REMAINING_WORKOUT_TIME,

        /**
         * Instantaneous heart beats per minute
         */
        HEARTRATE_BPM,

        /**
         * The total level/intensity.
         */
        LEVEL_INTENSITY,

        /**
         * The resistance;
         */
        RESISTANCE,

        /**
         * The instantaneous speed.
         */
        SPEED,

        /**
         * The instantaneous cadence.
         */
        CADENCE,

        /**
         * The number of movements.
         */
        MOVEMENTS,

        /**
         * The horizontal distance.
         */
        HORIZONTAL_DISTANCE,

        /**
         * The vertical distance.
         */
        VERTICAL_DISTANCE,

        /**
         * The negative vertical distance.
         */
        VERTICAL_DISTANCE_NEGATIVE,

        /**
         * The energy expended.
         */
        ENERGY,

        /**
         * The energy expended (per hour).
         */
        ENERGY_RATE,

        /**
         * The MET rate.
         */
        METS,

        /**
         * The instantaneous power.
         */
        POWER,

        /**
         * The torque.
         */
        TORQUE,

        /**
         * The gear.
         */
        GEAR,

        /**
         * The grade.
         */
        GRADE,

        /**
         * The angle.
         */
        ANGLE,

        /**
         * The floor rate.
         */
        FLOOR_RATE,

        /**
         * The number of floors.
         */
        FLOORS,

        /**
         * The lone semicolon ends the constant list; new constants go above it.
         */
        ;

        /**
         * values() copies the array on every call, so one shared copy is kept here. It is public
         * and arrays are mutable, so callers must only read from it. Its order follows the
         * declaration order, so inserting a constant shifts the position of every constant after
         * it.
         */
        @NonNull
        public static final MetricType[] ALL = MetricType.values();
    }

    /**
     * Reader for metric types.
     */
    interface MetricReader {

        /**
         * Returns true if the input metric is supported.
         * @param type Metric type
         * @return Support flag
         */
        boolean isMetricSupported(@NonNull MetricsControl.MetricType type);

        /**
         * Returns value of the input metric if present and supported.
         * @param type Metric type
         * @return Value of the metric
         */
        @Nullable
        Object getMetric(@NonNull MetricType type);
    }

    /**
     * Listener for metric events.
     */
    interface MetricsListener {

        /**
         * New data has arrived.
         *
         * @param reader Current metrics reader
         */
        void onReaderChanged(@NonNull MetricReader reader);
    }

    /**
     * Returns the current metrics reader.
     * @return Current metrics reader, or null
     */
    @Nullable
    MetricReader getMetricsReader();

    /**
     * Register for event listener.
     *
     * @param listener Listener object
     */
    void addListener(@NonNull MetricsListener listener);

    /**
     * Removes an event listener.
     *
     * @param listener Listener object.
     */
    void removeListener(@NonNull MetricsListener listener);
}
