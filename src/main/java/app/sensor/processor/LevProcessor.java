/*
 * Relays error-code changes from a LevSensor as broadcasts. The constructor attaches a listener
 * that logs each new code and sends it together with this processor's sensor id. The nested
 * LevReceiver listens for that single action, drops intents without a sensor id and hands the rest
 * to onErrorCodeChanged. getErrorCode reads the current code straight from the sensor, and create
 * returns null for every definition.
 */
package app.sensor.processor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;

import app.device.api.LevSensor;
import app.fit.session.DataResults;
import app.log.Log2;
import broadcast.BroadcastSender;

import com.ralrevio.crux.track.CruxDefn;

public class LevProcessor extends BaseProcessor {
    @NonNull
    private static final String TAG = "StdLevProcessor";
    @NonNull
    private final LevSensor levSensor;

    public LevProcessor(@NonNull ProcessorHost host, @NonNull LevSensor levSensor) {
        super(host);
        this.levSensor = levSensor;
        // Anonymous listener; the processor keeps no reference to it.
        levSensor.addListener(new LevSensor.LevErrorListener() {
            @Override
            public void onErrorMsgCodeChanged(int errorCode) {
                Log2.verbose("StdLevProcessor", "<< Lev onErrorMsgCodeChanged", errorCode);
                LevReceiver.sendErrorCodeChanged(getContext(), getSensorId(), errorCode);
            }
        });
    }

    /**
     * Live value from the sensor, not the last broadcast one.
     */
    public int getErrorCode() {
        return levSensor.getErrorMsgCode();
    }

    @Override
    @NonNull
    protected String getName2() {
        return "StdLevProcessor";
    }

    @Override
    @Nullable
    public DataResults create(@NonNull CruxDefn cruxDefn) {
        // Null rather than a not-sourced result for every definition.
        return null;
    }

    public static class LevReceiver extends BroadcastSender {
        private static final String TAG = "StdLevProcessor.";
        private static final String ACTION_ERROR_MSG_CODE_CHANGED = "StdLevProcessor.ERROR_MSG_CODE_CHANGED";

        public LevReceiver() {
        }

        @AnyThread
        private static void sendErrorCodeChanged(@NonNull Context context, int sensorId, int errorCode) {
            Intent intent = new Intent("StdLevProcessor.ERROR_MSG_CODE_CHANGED");
            intent.putExtra("sensorId", sensorId);
            intent.putExtra("errorCode", errorCode);
            sendIntent(context, intent);
        }

        @MainThread
        protected void onErrorCodeChanged(int sensorId, int errorCode) {
        }

        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            // A hash match is confirmed with equals; any other action, or a hash collision, falls
            // through to a plain return.
            switch (action.hashCode()) {
                case -835523091:
                    if (action.equals("StdLevProcessor.ERROR_MSG_CODE_CHANGED")) {
                        int sensorId = intent.getIntExtra("sensorId", -1);
                        // Here -1 marks a missing sensorId extra, and such intents are dropped; a
                        // missing errorCode defaults to 0 instead.
                        if (sensorId == -1) {
                            return;
                        }

                        this.onErrorCodeChanged(sensorId, intent.getIntExtra("errorCode", 0));
                        return;
                    }
                default:
                    return;
            }
        }

        @Override
        protected final void configureFilter(@NonNull IntentFilter filterToConfigure) {
            // Only this action is delivered to onIntentReceived.
            filterToConfigure.addAction("StdLevProcessor.ERROR_MSG_CODE_CHANGED");
        }
    }
}
