package app.device.machine;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import app.device.api.BaseDevice;

/**
 * Equipment control interface.
 */
public interface EquipmentControl extends BaseDevice {

    /**
     * Codes run from 0 to 8, and BIKE_RECUMBENT jumps to 0x90.
     */
    enum EquipmentType {

        UNKNOWN(0),

        TREADMILL(1),

        BIKE(2),

        STEPPER(3),

        STEP_MILL(4),

        CROSS_TRAINER_ELLIPTICAL(5),

        TOTAL_BODY_TRAINER(6),

        TREAD_CLIMBER(7),

        ROWER(8),

        BIKE_RECUMBENT(0x90),

        ;

        @NonNull
        private static final EquipmentType[] ALL = EquipmentType.values();

        @NonNull
        private static SparseArray<EquipmentType> BY_CODE = new SparseArray<>();

        static {
            // Nothing checks for duplicates, so a repeated code would map to the later constant.
            for (EquipmentType t : ALL) BY_CODE.put(t.getCode(), t);
        }

        private final int code;

        EquipmentType(int code) {
            this.code = code;
        }

        /**
         * Never returns null. An unlisted code, e.g. 9, gives UNKNOWN, the same as code 0.
         */
        public static EquipmentType fromCode(int code) {
            final EquipmentType result = BY_CODE.get(code);
            return (result != null) ? result : UNKNOWN;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * Information about the connected equipment.
     */
    interface EquipmentInfo extends Timestamped {

        /**
         * Get the equipment type.
         * @return Equipment type {@link EquipmentType}
         */
        EquipmentType getEquipmentType();

        /**
         * Redeclaring toString documents it but cannot force an override, since Object already
         * provides one.
         */
        @Override
        String toString();
    }

    /**
     * Equipment information listener.
     */
    interface EquipmentListener {

        /**
         * If equipment information has changed.
         * @param info Current (changed) equipment information
         */
        void onEquipmentChanged(EquipmentInfo info);
    }

    /**
     * Returns information about the connected equipment if any.
     * @return Information about the connected equipment, or null if not available
     */
    EquipmentInfo getEquipmentInfo();

    /**
     * Asks the equipment for its type; the answer arrives through the listeners.
     * @return True if the request was sent
     */
    boolean sendReadFEType();

    /**
     * Register for event listener.
     *
     * @param listener Listener object
     */
    void addListener(EquipmentListener listener);

    /**
     * Removes an event listener.
     *
     * @param listener Listener ob ject.
     */
    void removeListener(EquipmentListener listener);
}
