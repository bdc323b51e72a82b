/*
 * Turns the sensor's SHIFTING events into button events for listeners. onCruxEvent maps each of
 * four DI2 button codes to a ButtonPosition and decodes the Integer payload into a ButtonAction.
 * It stamps the event with the current time and posts an immutable ButtonInputData to listeners on
 * the host handler. No packets are handled, and the ButtonInput capability is registered on
 * connect.
 */
package app.crux.helpers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.units.TimeInstant;
import app.device.api.ButtonControl;
import app.device.api.Capability.CapabilityType;
import app.device.api.TimestampedValue;
import app.packet.Packet;

import com.ralrevio.crux.sensor.CruxSensor;
import com.ralrevio.crux.sensor.CruxSensorEventType;
import com.ralrevio.crux.sensor.CruxSensorShiftingEventType;

import java.util.concurrent.CopyOnWriteArraySet;

public class ShiftingHelper extends CruxHelperBase implements ButtonControl {

    @NonNull
    private static final String TAG = "CruxShiftingHelper";

    @NonNull
    private final CopyOnWriteArraySet<ButtonEventListener> listeners;

    public ShiftingHelper(@NonNull CruxSensor cruxSensor, @NonNull Host host) {
        super(cruxSensor, host);
        listeners = new CopyOnWriteArraySet<>();
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        // Registered on every connect, whether or not any button event arrives.
        registerCapability(CapabilityType.ButtonInput);
    }

    @Override
    public void addListener(@NonNull ButtonEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull ButtonEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Left empty: button input arrives only as events.
     */
    @Override
    public void processPacket(@NonNull Packet pkt) {
        // NA
    }

    @Override
    public void onCruxEvent(int eventGroup, int eventCode, @Nullable Object obj) {
        if (eventGroup != CruxSensorEventType.SHIFTING) {
            return; // not for us
        }

        // The position is resolved before the payload check, so unknown buttons return silently,
        // while a known button with a null payload is logged as an error.
        ButtonPosition position = null;
        switch (eventCode) {
            case CruxSensorShiftingEventType.DI2_BUTTON_RIGHT_1:
                position = ButtonPosition.RIGHT_1;
                break;

            case CruxSensorShiftingEventType.DI2_BUTTON_RIGHT_2:
                position = ButtonPosition.RIGHT_2;
                break;

            case CruxSensorShiftingEventType.DI2_BUTTON_LEFT_1:
                position = ButtonPosition.LEFT_1;
                break;

            case CruxSensorShiftingEventType.DI2_BUTTON_LEFT_2:
                position = ButtonPosition.LEFT_2;
                break;

            default:
                return; // unknown button
        }

        if (obj == null) {
            Log2.error(TAG, "onCruxEvent eventObject is null for ", eventGroup, eventCode);
            return;
        }

        // The payload must be an Integer; ButtonAction.fromCode decides how its value maps to an
        // action.
        ButtonAction action = ButtonAction.fromCode((Integer) obj);

        // The timestamp is the local clock when the event is handled, not a time taken from the
        // sensor.
        notifyButtonInput(new ButtonInputData(TimeInstant.currentMillis(), position, action));
    }

    private void notifyButtonInput(@NonNull final ButtonEvent myButtonEvent) {
        // With no listeners nothing is posted; otherwise every listener gets the same event object
        // on the host handler.
        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ButtonEventListener feature : listeners) {
                    feature.onEvent(myButtonEvent);
                }
            }
        });
    }

    /**
     * Immutable event; the timestamp is kept by TimestampedValue through the super call.
     */
    private static class ButtonInputData extends TimestampedValue implements ButtonEvent {

        @NonNull
        final ButtonPosition position;

        @NonNull
        final ButtonAction action;

        ButtonInputData(long timeMs, @NonNull ButtonPosition position, @NonNull ButtonAction action) {
            super(timeMs);
            this.position = position;
            this.action = action;
        }

        @NonNull
        @Override
        public ButtonPosition getPosition() {
            return position;
        }

        @NonNull
        @Override
        public ButtonAction getAction() {
            return action;
        }

        @NonNull
        @Override
        public String toString() {
            return "ButtonInputData [" + position + " " + action + "]";
        }
    }

}
