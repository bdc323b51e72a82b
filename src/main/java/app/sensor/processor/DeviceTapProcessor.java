/*
 * Maps every mode-data event from a ProtocolMode to the user's configured double-tap action:
 * toggling the workout, controlling music or marking a lap. The content of the event is only
 * logged and never used to choose the action. The processor supplies no data and answers every
 * definition as not sourced.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;

import com.ralrevio.crux.track.CruxDefn;

import app.audio.MusicControl;
import app.config2.ButtonAction;
import app.config2.StdCfgManager;
import app.device.api.ProtocolMode;
import app.device.api.ProtocolMode.ModeData;
import app.device.api.ProtocolMode.ModeKind;
import app.device.api.ProtocolMode.ModeListener;
import app.fit.session.StdSessionManager;
import app.fit.session.DataResults;
import app.log.Log2;
import app.log.LogFormat;
import com.ralrevio.support.managers.WatchSupportModeManager;

public class DeviceTapProcessor extends BaseProcessor {

    @NonNull
    private static final String TAG = "StdDeviceTapProcessor";

    @NonNull
    private final ProtocolMode protocolMode;

    /**
     * tapListener is a field initializer, so it is already assigned when this constructor body
     * registers it.
     */
    public DeviceTapProcessor(@NonNull ProcessorHost sensorHost, @NonNull ProtocolMode protocolMode) {
        super(sensorHost);
        this.protocolMode = protocolMode;
        protocolMode.addModeListener(tapListener);
    }

    @NonNull
    private final ModeListener tapListener = new ModeListener() {

        @Override
        public void onModeData(@NonNull ModeData modeData) {
            // The action is looked up on each event, so a configuration change applies to the next
            // tap without registering again.
            ButtonAction button = StdCfgManager.getInstance().getDoubleTapAction(null, null);

            Log2.info(TAG, "onDeviceTapData", modeData, button);

            switch (button) {
                case START_STOP_WORKOUT: {
                    WatchSupportModeManager supportModeManager = WatchSupportModeManager.getInstance();
                    // Workout control is skipped while watch support mode is active; a missing
                    // support-mode manager counts as inactive.
                    if (supportModeManager == null || !supportModeManager.isSupportModeActive()) {
                        StdSessionManager stdSessionManager = StdSessionManager.getInstance();
                        // With a workout, a tap toggles pause and resume; without one, it starts a
                        // workout.
                        if (stdSessionManager.hasWorkout()) {
                            if (stdSessionManager.isPaused()) {
                                stdSessionManager.resumeWorkout();
                            } else {
                                stdSessionManager.pauseWorkout();
                            }
                        } else {
                            stdSessionManager.startWorkout();
                        }
                    }
                    break;
                }
                case START_STOP_MUSIC: {
                    boolean result = MusicControl.sendPlayPause(getContext());
                    // The send result only chooses between info and error logging; nothing is
                    // retried.
                    Log2.infoOrError(TAG, result, "onDeviceTapData sendPlayPause", LogFormat.okOrFailed(result));
                    break;
                }
                case SKIP_MUSIC: {
                    boolean result = MusicControl.sendSkip(getContext());
                    Log2.infoOrError(TAG, result, "onDeviceTapData sendSkip", LogFormat.okOrFailed(result));
                    break;
                }
                case LAP:
                    WatchSupportModeManager supportModeManager = WatchSupportModeManager.getInstance();
                    if (supportModeManager == null || !supportModeManager.isSupportModeActive()) {
                        StdSessionManager stdSessionManager = StdSessionManager.getInstance();
                        // Uses the same support-mode guard as above; a lap tap with no workout
                        // starts one instead.
                        if (stdSessionManager.hasWorkout()) {
                            stdSessionManager.lap();
                        } else {
                            stdSessionManager.startWorkout();
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onModeChanged(ModeKind mode) {

        }
    };


    //region BaseProcessor

    @Override
    public DataResults create(@NonNull CruxDefn cruxDefn) {
        // Every definition is reported as not sourced instead of null.
        return DataResults.createNotSourced(cruxDefn);
    }

    @Override
    @NonNull
    protected String getName2() {
        return TAG;
    }

    //endregion

}
