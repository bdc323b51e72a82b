/*
 * Receives button and shift broadcasts, turns each into a numeric position and action, and passes
 * them to the overridable onButtonEvent. Button actions are split by a regular expression into a
 * position name and an action name, which ButtonPosition and ButtonAction convert to numbers.
 * Optional per-button timers repeat LONG_PRESSED_CONTINUE while a long press lasts. Two factory
 * actions switch a test mode on and off; while it is on, events are buffered as text lines and
 * written to a file instead of being delivered. The timers, the test flag and the file writer live
 * in one ListenerState, guarded by its monitor after construction.
 */
package app.system;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.env.Poller;
import app.json.FileUtils;
import app.log.Log2;
import app.receiver.SimpleReceiver;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Manages listening for button broadcasts with a simple callback.
 */
public class ButtonListener extends SimpleReceiver {

    @NonNull
    private static final String TAG = "BButtonListener";
    
    @NonNull
    private static final Pattern BUTTON_PATTERN = Pattern
            .compile("com\\.wahoofitness\\.bolt\\.buttons\\.(.*?)\\.(.*)"); // com.ralrevio.bolt.buttons.center_button.long_pressed

    /**
     * Shift action names carry no position or action. onIntentReceived maps each one to a fixed
     * button with a DOWN action.
     */
    private static final String ACTION_SHIFT_LEFT       = "com.ralrevio.StdShiftingProcessor.LEFT";
    private static final String ACTION_SHIFT_LEFT_LONG  = "com.ralrevio.StdShiftingProcessor.LEFT_LONG";
    private static final String ACTION_SHIFT_RIGHT      = "com.ralrevio.StdShiftingProcessor.RIGHT";
    private static final String ACTION_SHIFT_RIGHT_LONG = "com.ralrevio.StdShiftingProcessor.RIGHT_LONG";
    
    /**
     * The test-mode enable and disable actions share this prefix.
     */
    private static final String BUTTON_ACTION_PREFIX = "com.ralrevio.bolt.factory.button.";

    private static final String ACTION_ENABLE_TEST_MODE = BUTTON_ACTION_PREFIX + "ENABLE_TEST_MODE";
    private static final String ACTION_DISABLE_TEST_MODE = BUTTON_ACTION_PREFIX + "DISABLE_TEST_MODE";

    public static class ButtonPosition {
        public static final int CENTER = 0;
        public static final int DOWN = 1;
        public static final int LEFT = 2;
        public static final int POWER = 3;
        public static final int RIGHT = 4;
        public static final int UP = 5;

        /**
         * The constructor and configureFilter iterate this array, so a new position constant must
         * be added here as well.
         */
        @NonNull
        public static int[] POSITIONS = new int[] {
                CENTER, 
                DOWN,
                LEFT,
                POWER, 
                RIGHT,
                UP,
        };

        @NonNull
        public static String toName(@PositionDef int position) {
            // These names must match fromName exactly to round-trip. An unknown value is reported
            // and yields an UNKNOWN_-prefixed string.
            switch (position) {
                case CENTER: return "center_button";
                case DOWN: return "down_button";
                case LEFT: return "left_button";
                case POWER: return "power_button";
                case RIGHT: return "right_button";
                case UP: return "up_button";
                default:
                    Log2.reportAssertion(position);
                    return "UNKNOWN_" + position;
            }
        }
        
        @Nullable
        public static Integer fromName(@Nullable String name) {
            // A null name returns null without an assertion, while an unrecognised name is
            // reported before returning null.
            if (name == null) {
                return null;
            }

            switch (name) {
                case "center_button": return CENTER;
                case "down_button": return DOWN;
                case "left_button": return LEFT;
                case "power_button": return POWER;
                case "right_button": return RIGHT;
                case "up_button": return UP;
                default:
                    Log2.reportAssertion(name);
                    return null;
            }
        }

        public static boolean isPower(@PositionDef int position) {
            return position == POWER;
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface PositionDef {}
    }

    public static class ButtonAction {
        public static final int DOWN = 0;
        public static final int LONG_PRESSED = 1;
        public static final int PRESSED = 2;
        public static final int UP = 3;

        /**
         * ButtonTimer produces this action. It is still listed in ACTIONS, so configureFilter
         * registers a broadcast for it too.
         */
        public static final int LONG_PRESSED_CONTINUE = 4;

        @NonNull
        public static int[] ACTIONS = new int[] {
                DOWN,
                LONG_PRESSED,
                PRESSED,
                UP,
                LONG_PRESSED_CONTINUE
        };

        @NonNull
        public static String toName(@ActionDef int action) {
            // An unknown action is reported and yields an empty name.
            switch (action) {
                case DOWN: return "down";
                case LONG_PRESSED: return "long_pressed";
                case PRESSED: return "pressed";
                case UP: return "up";
                case LONG_PRESSED_CONTINUE: return "long_pressed_continue";
                default:
                    Log2.reportAssertion(action);
                    return "";
            }
        }

        @Nullable
        public static Integer fromName(@Nullable String name) {
            if (name == null) {
                return null;
            }

            switch (name) {
                case "down": return DOWN;
                case "long_pressed": return LONG_PRESSED;
                case "pressed": return PRESSED;
                case "up": return UP;
                case "long_pressed_continue": return LONG_PRESSED_CONTINUE;
                default:
                    Log2.reportAssertion(name);
                    return null;
            }
        }

        public static boolean isDown(@ActionDef int action) {
            return action == DOWN;
        }
        
        public static boolean isLongPressed(@ActionDef int action) {
            return action == LONG_PRESSED;
        }
        
        public static boolean isPressed(@ActionDef int action) {
            return action == PRESSED;
        }
        
        public static boolean isUp(@ActionDef int action) {
            return action == UP;
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface ActionDef {}
    }

    /**
     * Listener state. Wrapped to ensure all state is accessed from it's monitor.
     */
    private static class ListenerState {
        @SuppressLint("UseSparseArrays")
        @NonNull
        final Map<Integer, ButtonTimer> timers = new HashMap<>();

        /**
         * Null until setFactoryTestFile is called; without a writer, events received in test mode
         * are dropped.
         */
        @Nullable
        FactoryTestWriter factoryTestWriter;

        /**
         * While true, button events are recorded rather than delivered, and the timers are left
         * untouched.
         */
        boolean testMode;
    }

    @NonNull
    private final ListenerState state = new ListenerState();

    /**
     * @param createButtonTimers if true BButtonTimers are created for each button that will issue a "long
     *            press is continuing event" every 200 ms while that button is held down.
     */
    public ButtonListener(boolean createButtonTimers) {
        // Without timers, LONG_PRESSED_CONTINUE is never generated.
        if (createButtonTimers) {
            for (@ButtonPosition.PositionDef int position : ButtonPosition.POSITIONS) {
                state.timers.put(position, new ButtonTimer(position));
            }
        }
    }

    /**
     * The default does nothing; subclasses override it. It is called outside the state monitor,
     * both from broadcast handling and from each ButtonTimer poll.
     */
    protected void onButtonEvent(@ButtonPosition.PositionDef int buttonPosition, @ButtonAction.ActionDef int buttonAction) {
    }

    /**
     * Built with Poller(200, button name). Each poll reports a continuing long press for its own
     * position only.
     */
    private class ButtonTimer extends Poller {

        final int position;

        ButtonTimer(@ButtonPosition.PositionDef int position) {
            super(200, ButtonPosition.toName(position));
            this.position = position;
        }

        @Override
        protected final void onPoll() {
            ButtonListener.this.onButtonEvent(position, ButtonAction.LONG_PRESSED_CONTINUE);
        }
    }

    @Override
    protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
        Matcher matcher = BUTTON_PATTERN.matcher(action);
        // find() looks for the pattern anywhere in the action. An action that does not match falls
        // through to the fixed action comparisons below.
        if (matcher.find()) {
            String positionStr = matcher.group(1);
            String actionStr = matcher.group(2);
            
            @Nullable
            Integer position = ButtonPosition.fromName(positionStr);
            // An unknown name stops processing here, so neither the timers nor onButtonEvent see
            // the event.
            if (position == null) {
                Log2.error(TAG, "onReceive unrecognized BButtonPosition", positionStr);
                return;
            }
            
            @Nullable
            Integer buttonAction = ButtonAction.fromName(actionStr);
            if (buttonAction == null) {
                Log2.error(TAG, "onReceive unrecognized BButtonAction", actionStr);
                return;
            }

            synchronized (state) {
                // The event is recorded as its numeric position and action and goes no further.
                // For example, a long press of the center button becomes "0:1".
                if (state.testMode) {
                    if (state.factoryTestWriter != null) {
                        String line = position + ":" + buttonAction;
                        state.factoryTestWriter.lines.add(line);
                    }
                    return;
                }

                // A non-empty map holds every position, so get finds a timer here. A long press
                // restarts the repeating timer, and any other action, such as UP, stops it, which
                // ends the continue events.
                if (!state.timers.isEmpty()) {
                    ButtonTimer timer = state.timers.get(position);
                    if (ButtonAction.isLongPressed(buttonAction)) {
                        timer.restart();
                    } else {
                        timer.stop();
                    }
                }
            }

            // Called after leaving the synchronized block, so the subclass callback runs without
            // holding the state monitor.
            onButtonEvent(position, buttonAction);
        } else if (action.equals(ACTION_SHIFT_LEFT)) {
            // Long shifts map to UP (left) and DOWN (right), and short shifts to LEFT and RIGHT,
            // all with a DOWN action; no timer is involved.
            onButtonEvent(ButtonPosition.LEFT, ButtonAction.DOWN);
        } else if (action.equals(ACTION_SHIFT_LEFT_LONG)) {
            onButtonEvent(ButtonPosition.UP, ButtonAction.DOWN);
        } else if (action.equals(ACTION_SHIFT_RIGHT)) {
            onButtonEvent(ButtonPosition.RIGHT, ButtonAction.DOWN);
        } else if (action.equals(ACTION_SHIFT_RIGHT_LONG)) {
            onButtonEvent(ButtonPosition.DOWN, ButtonAction.DOWN);
        } else if (action.equals(ACTION_ENABLE_TEST_MODE)) {
            Log2.warn(TAG, "onReceive", action);
            // Enabling does not clear lines the writer has already buffered.
            synchronized (state) {
                state.testMode = true;
            }
        } else if (action.equals(ACTION_DISABLE_TEST_MODE)) {
            synchronized (state) {
                // A disable without a prior enable only logs an error and does not flush.
                if (!state.testMode) {
                    Log2.error(TAG, "onReceive unexpected", action);
                } else {
                    Log2.warn(TAG, "onReceive", action);
                    state.testMode = false;
                    // Flushing writes the buffered lines and then empties the buffer.
                    if (state.factoryTestWriter != null) {
                        state.factoryTestWriter.flush();
                    }
                }
            }
        } else {
            Log2.error(TAG, "onReceive error parsing", action);
        }
    }

    @Override
    protected final void configureFilter(@NonNull IntentFilter filter) {
        // Registers 6 positions × 5 actions = 30 button actions, followed by four shift actions
        // and two test actions.
        for (int position : ButtonPosition.POSITIONS) {
            for (int action : ButtonAction.ACTIONS) {
                filter.addAction("com.ralrevio.bolt.buttons." + ButtonPosition.toName(position) 
                        + "." + ButtonAction.toName(action));
            }
        }

        filter.addAction(ACTION_SHIFT_LEFT);
        filter.addAction(ACTION_SHIFT_LEFT_LONG);
        filter.addAction(ACTION_SHIFT_RIGHT);
        filter.addAction(ACTION_SHIFT_RIGHT_LONG);

        filter.addAction(ACTION_ENABLE_TEST_MODE);
        filter.addAction(ACTION_DISABLE_TEST_MODE);
    }

    @Override
    public void attach(@NonNull Context context) {
        Log2.info(TAG, "start");
        super.attach(context);
    }

    @Override
    public void detach() {
        Log2.info(TAG, "stop");
        // Stops every timer under the monitor before the receiver is unregistered.
        synchronized (state) {
            for (ButtonTimer timer : state.timers.values()) {
                timer.stop();
            }
        }
        super.detach();
    }

    public void setFactoryTestFile(@NonNull File file) {
        Log2.verbose(TAG, "setFactoryTestFile", file);
        synchronized (state) {
            // Replaces any previous writer, and the lines it had not flushed are discarded with
            // it.
            state.factoryTestWriter = new FactoryTestWriter(file);
        }
    }

    private static class FactoryTestWriter {

        @NonNull
        static final String TAG = ButtonListener.TAG + "-FactoryTestWriter";

        /**
         * Only touched while the ButtonListener state monitor is held.
         */
        @NonNull
        final List<String> lines = new ArrayList<>();

        @NonNull
        final File file;

        FactoryTestWriter(@NonNull File file)
        {
            this.file = file;
        }

        void flush()
        {
            // An empty session writes a single NA line rather than an empty file.
            if (lines.isEmpty()) {
                lines.add("NA");
            }
            FileUtils.FileResult fileResult = FileUtils.writeLines(file, lines);

            // Success is logged as verbose and failure as an error.
            Log2.verboseOrError(TAG, fileResult.isSuccess(), "write", file, fileResult);

            // The lines are cleared even when the write failed, so a failed session is not written
            // again.
            lines.clear();
        }
    }
}
