package app.device.api;

import androidx.annotation.NonNull;

/**
 * Used to receive button input.
 */
public interface ButtonControl extends BaseDevice {

    /** Enumeration of button actions */
    public enum ButtonAction {
        /** Single button press */
        PRESS,
        /** Button is down */
        DOWN,
        /** Button is up */
        UP,
        /** Long button press */
        LONG_PRESS,
        /** Continued long button press */
        LONG_PRESS_CONTINUE,
        /** Double button press */
        DOUBLE_PRESS;

        /**
         * Codes do not follow declaration order: 0 is UP, 1 PRESS, 2 LONG_PRESS, 3
         * LONG_PRESS_CONTINUE, 4 DOUBLE_PRESS. Never returns null.
         */
        @NonNull
        public static ButtonAction fromCode(int position) {
            switch (position) {
                case 0:
                    return UP;
                case 1:
                    return PRESS;
                case 2:
                    return LONG_PRESS;
                case 3:
                    return LONG_PRESS_CONTINUE;
                case 4:
                    return DOUBLE_PRESS;
                // Every other code, including negatives and 5, maps to DOWN, so DOWN has no code
                // of its own and any unknown code reads as a button that is down.
                default:
                    return DOWN;
            }
        }
    }

    /** Enumeration of button positions */
    public enum ButtonPosition {
        /** Left button */
        LEFT_1,
        /** Left button */
        LEFT_2,
        /** Right button */
        RIGHT_1,
        /** Right button */
        RIGHT_2,
        /** Center button */
        CENTER,
    }

    public interface ButtonEvent extends Timestamped {
        /** @return button position */
        @NonNull ButtonPosition getPosition();

        /** @return button action */
        @NonNull ButtonAction getAction();
    }

    /** The button event listener */
    interface ButtonEventListener {
        /** Called when a button event is received. */
        void onEvent(ButtonEvent event);
    }

    /** Adds a button listener to receive button events.
     * @param listener Button event listener
     */
    void addListener(@NonNull ButtonEventListener listener);

    /** Removes a button listener to receive button events.
     * @param listener Button event listener
     */
    void removeListener(@NonNull ButtonEventListener listener);


}
