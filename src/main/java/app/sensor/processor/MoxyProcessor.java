/*
 * Links a SerialControl device to the rest of the app in both directions. The device listener
 * answers UTC time requests by setting the time and turns ambient-light errors into broadcasts.
 * Session events go the other way, as numeric workout event codes. MoxyReceiver decodes the
 * broadcast for subclasses that override onAmbientLightError.
 */
package app.sensor.processor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.track.CruxDefn;

import app.device.api.SerialControl;
import app.device.api.SerialControl.SerialListener;
import app.fit.session.StdSessionManager.SessionEvent;
import app.fit.session.DataResults;
import app.fit.session.WorkoutId;
import app.log.Log2;
import broadcast.BroadcastSender;

/**
 * Passes session events to the SerialControl as workout events and broadcasts onAmbientLightError callbacks as an
 * ambient-light error.
 */
public class MoxyProcessor extends BaseProcessor {

    @NonNull
    private static final String TAG = "StdMoxyProcessor";

    /**
     * Sender and receiver share one action string built from the prefix; the broadcast carries no
     * extras, so receivers learn only that an error occurred.
     */
    public static class MoxyReceiver extends BroadcastSender {

        private static final String PREFIX = "StdMoxyProcessor.";

        private static final String AMBIENT_ACTION = PREFIX + "AMBIENT_LIGHT_ERROR";

        @AnyThread
        private static void broadcastAmbientLightError(@NonNull Context context) {
            Intent intent = new Intent(AMBIENT_ACTION);
            sendIntent(context, intent);
        }

        //region BroadcastSender

        @Override
        protected final void configureFilter(@NonNull IntentFilter intentFilter) {
            intentFilter.addAction(AMBIENT_ACTION);
        }

        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            // Any action other than the ambient one is ignored; the filter registers only that
            // action anyway.
            switch (action) {
                case AMBIENT_ACTION: {
                    onAmbientLightError();
                    break;
                }
            }
        }

        //endregion

        @MainThread
        protected void onAmbientLightError() {}

    }

    /**
     * The device handle shared by the listener callbacks and onDataReceived.
     */
    @NonNull
    private final SerialControl moxy;

    public MoxyProcessor(@NonNull ProcessorHost sensorHost, @NonNull SerialControl moxy) {
        super(sensorHost);
        this.moxy = moxy;

        // When the UTC time is required the device's UTC time is set. On an ambient light error,
        // MoxyReceiver subscribers are notified on any thread the callback arrives on.
        moxy.addListener(new SerialListener() {

            @Override
            public void onUtcTimeRequired() {
                Log2.verbose(TAG, "<< Moxy onUtcTimeRequested");
                moxy.setUtcTime();
            }

            @Override
            public void onAmbientLightError() {
                Log2.verbose(TAG, "<< Moxy onAmbientLightError");
                MoxyReceiver.broadcastAmbientLightError(getContext());
            }

        });
    }

    //region BaseProcessor

    @Override
    public void onDataReceived(@NonNull WorkoutId workoutId, @NonNull SessionEvent sessionEvent) {
        // Every event is logged before filtering, including the ones that are then ignored.
        Log2.info(TAG, "onSessionEvent", workoutId, sessionEvent);

        // Only START, STOP and LAP are passed on. Every other session event is ignored.
        switch (sessionEvent) {
            case START:
                moxy.handleWorkoutEventChanged(1);
                break;
            case STOP:
                moxy.handleWorkoutEventChanged(2);
                break;
            case LAP:
                moxy.handleWorkoutEventChanged(4);
                break;
            default:
                break;
        }
    }

    @Override
    @NonNull
    protected String getName2() {
        return TAG;
    }

    @Nullable
    @Override
    public DataResults create(@NonNull CruxDefn cruxDefn) {
        // Returns null for every definition, because this processor only relays events.
        return null;
    }

    //endregion

}
