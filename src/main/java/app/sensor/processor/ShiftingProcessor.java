/*
 * Turns button events from a ButtonControl into broadcast intents: LEFT_1 and RIGHT_1 each map to
 * their own pair of actions, short presses to one and long presses to the other, while other
 * positions and actions are ignored. It serves no data definitions.
 */
package app.sensor.processor;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.ralrevio.crux.track.CruxDefn;

import app.device.api.ButtonControl;
import app.device.api.ButtonControl.ButtonAction;
import app.device.api.ButtonControl.ButtonEvent;
import app.device.api.ButtonControl.ButtonEventListener;
import app.device.api.ButtonControl.ButtonPosition;
import app.fit.session.DataResults;
import app.log.Log2;

/**
 * Broadcasts a shift intent for left and right button presses.
 */
public class ShiftingProcessor extends BaseProcessor {

    @NonNull
    private static final String TAG = "StdShiftingProcessor";

    /**
     * These action strings are what receivers must match; each intent carries only the action,
     * with no extras.
     */
    private static final String RIGHT_ACTION = "com.ralrevio.StdShiftingProcessor.RIGHT";

    private static final String LEFT_ACTION = "com.ralrevio.StdShiftingProcessor.LEFT";

    private static final String RIGHT_LONG_ACTION = "com.ralrevio.StdShiftingProcessor.RIGHT_LONG";

    private static final String LEFT_LONG_ACTION = "com.ralrevio.StdShiftingProcessor.LEFT_LONG";

    @NonNull
    private final ButtonEventListener buttonListener = new ButtonEventListener() {
        @Override
        public void onEvent(ButtonEvent event) {
            handleButtonEvent(event);
        }
    };

    public ShiftingProcessor(@NonNull ProcessorHost host, @NonNull ButtonControl buttonControl) {
        super(host);
        // The listener is added once here and the ButtonControl itself is not kept.
        buttonControl.addListener(buttonListener);
    }

    private void handleButtonEvent(@NonNull ButtonEvent buttonEvent) {
        Log2.i(TAG, "onButtonEvent", buttonEvent);

        ButtonPosition buttonPosition = buttonEvent.getPosition();
        ButtonAction buttonAction = buttonEvent.getAction();

        switch (buttonPosition) {
            case LEFT_1:
                switch (buttonAction) {
                    case PRESS:
                    // A double press sends the same intent as a single press, once.
                    case DOUBLE_PRESS:
                        getContext().sendBroadcast(new Intent(LEFT_ACTION));
                        break;
                    case LONG_PRESS:
                    // Each LONG_PRESS_CONTINUE event sends the long action again, so a held button
                    // can broadcast it repeatedly.
                    case LONG_PRESS_CONTINUE:
                        getContext().sendBroadcast(new Intent(LEFT_LONG_ACTION));
                        break;
                    default:
                        break;
                }
                break;

            case RIGHT_1:
                switch (buttonAction) {
                    case PRESS:
                    case DOUBLE_PRESS:
                        getContext().sendBroadcast(new Intent(RIGHT_ACTION));
                        break;
                    case LONG_PRESS:
                    case LONG_PRESS_CONTINUE:
                        getContext().sendBroadcast(new Intent(RIGHT_LONG_ACTION));
                        break;
                    default:
                        break;
                }
                break;

            // Positions other than LEFT_1 and RIGHT_1 produce nothing, as do actions not listed in
            // the inner switches.
            default:
                break;
        }
    }

    @Override
    @NonNull
    protected String getName2() {
        return TAG;
    }

    @Override
    public DataResults create(@NonNull CruxDefn cruxDefn) {
        // Returns null for every data definition.
        return null;
    }
}
