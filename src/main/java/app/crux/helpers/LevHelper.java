/*
 * Relays error codes from the sensor's LEV events to registered listeners on the host handler, and
 * registers the Lev capability on connect. It handles no packets; data arrives only through
 * onCruxEvent, and getErrorMsgCode queries the sensor directly.
 */
package app.crux.helpers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.device.api.Capability.CapabilityType;
import app.device.api.LevSensor;
import app.packet.Packet;

import com.ralrevio.crux.sensor.CruxSensor;
import com.ralrevio.crux.sensor.CruxSensorEventType;

import java.util.concurrent.CopyOnWriteArraySet;

public class LevHelper extends CruxHelperBase implements LevSensor {

    @NonNull
    private static final String TAG = "CruxLevHelper";

    @NonNull
    private final CopyOnWriteArraySet<LevErrorListener> listeners;

    public LevHelper(@NonNull CruxSensor cruxSensor, @NonNull Host host) {
        super(cruxSensor, host);
        listeners = new CopyOnWriteArraySet<LevErrorListener>();
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        registerCapability(CapabilityType.Lev);
    }

    @Override
    public int getErrorMsgCode() {
        // Reads the sensor value on each call; no code from onCruxEvent is stored or returned
        // here.
        return getSensor().getValueInt(CruxSensor.CruxSensorGetValueId.NUMBER_TRAVEL_ASSIST_LEVELS_SUPPORTED);
    }

    @Override
    public void addListener(@NonNull LevErrorListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull LevErrorListener listener) {
        listeners.remove(listener);
    }

    /**
     * Left empty: LEV data reaches this helper only as events.
     */
    @Override
    public void processPacket(@NonNull Packet pkt) {

    }

    @Override
    public void onCruxEvent(int eventGroup, int eventCode, @Nullable Object obj) {
        // Only event code 0 of the LEV group carries an error code; all others are ignored.
        if (eventGroup != CruxSensorEventType.LEV || eventCode != 0) {
            return; // not for us
        }

        if (obj == null) {
            Log2.error(TAG, "onCruxEvent eventObject is null for ", eventGroup, eventCode);
            return;
        }

        // The payload must be an Integer; any other type fails this cast with a
        // ClassCastException.
        int errorCode = (Integer) obj;

        notifyErrorCodeChanged(errorCode);
    }

    private void notifyErrorCodeChanged(final int errorCode) {
        Log2.verbose(TAG, "notifyErrorMsgCodeChanged");

        // Listeners run later on the host handler; with none registered, nothing is posted.
        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (LevErrorListener feature : listeners) {
                    feature.onErrorMsgCodeChanged(errorCode);
                }
            }
        });
    }
}
