/*
 * Shows and edits a bike device's side-LED and sound settings, with a small on-screen preview of
 * the side LEDs. onCreate reads the device id from the arguments and caches its type, and
 * onCreateView inflates a layout for that type, wires the radios and switches, and calls
 * refreshView to load stored values. Radio clicks write an LED mode and switch toggles write one
 * on/off setting each, using the id and the fixed ledMask. stateListener resets animationStep and
 * reloads the screen whenever one of these settings changes. updateLedsAnimation draws one preview
 * frame per call from onResume and refreshData, keeping its frame position in animationStep.
 */
package com.ralrevio.boltcompanion.ui.leds;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.sensor.processor.RemoteSensorProcessor;

import app.bolt.sync.BoltCfgManager;
import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import app.log.Log2;
import app.sensor.model.DeviceType;
import app.sensor.std.BoltSensor;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BCSensorManager;
import com.ralrevio.boltcompanion.service.BoltConfigManager;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIItemAction;
import com.ralrevio.support.ui.common.UIItemSwitch;
import com.ralrevio.support.ui.common.UIItemView;

public class LedsSoundFragment extends StdFragment {

    /**
     * Host activities implement this to open radar settings for a device; getRadarListener falls
     * back to a no-op listener when the host does not implement it.
     */
    public interface RadarSettingsListener {

        void onRadarSettingsRequested(@NonNull String boltId);
    }

    /**
     * Colour for an unlit preview LED on device types 0 and 4; the other types use COLOR_WHITE
     * instead.
     */
    private static final int COLOR_OFF = 0xff333333;

    private static final int COLOR_WHITE = 0xffffffff;

    /**
     * Each lit colour has a full and a _DIM variant: in a preview frame the full colour marks the
     * leading LED and the dim one the LEDs behind it.
     */
    private static final int COLOR_BLUE = 0xff00aeef;
    private static final int COLOR_BLUE_DIM = 0xff1b6d8b;

    private static final int COLOR_RED = 0xfffdf400;
    private static final int COLOR_RED_DIM = 0xff96921a;

    private static final int COLOR_GREEN = 0xff00ef16;
    private static final int COLOR_GREEN_DIM = 0xff1b8d25;

    private static final int COLOR_YELLOW = 0xffffa200;
    private static final int COLOR_YELLOW_DIM = 0xff95681b;

    private static final int COLOR_ORANGE = 0xfffe0000;
    private static final int COLOR_ORANGE_DIM = 0xff951b1b;

    /**
     * Log tag returned by getLogTag and passed to every Log2 call in this fragment.
     */
    @NonNull
    private static String TAG = "BCLedsSoundFragment";

    @NonNull
    private String boltId = "";

    /**
     * Type read from the device in onCreate; it picks the layout in onCreateView and the unlit
     * colour in updateLedsAnimation.
     */
    private int boltType = 0;

    /**
     * Passed as the mask on every config read and write here; onCreate sets it to 65535 again
     * after the device is found.
     */
    private int ledMask = 65535;

    @NonNull
    private LedSoundViews views = new LedSoundViews();

    /**
     * Shared by all nine switches; the switch's view id chooses which setting gets the new checked
     * state.
     */
    @NonNull
    private final UIItemView.OnCheckedChangedListener switchListener = new UIItemView.OnCheckedChangedListener() {
        @Override
        public void onCheckedChanged(@NonNull UIItemView item, boolean isChecked) {
            BoltCfgManager boltCfg = BoltCfgManager.getInstance2();

            // Each id here must match one findView call in onCreateView and one
            // setCheckedNoCallback line in refreshView, or a switch would write one setting and
            // show another.
            switch (item.getId()) {
                case R.id.bc_blsf_leds_workout_state:
                    boltCfg.setBoltValue(boltId, ledMask, DeviceSetting.TOP_LED_WORKOUT, isChecked, null);
                    break;
                case R.id.bc_blsf_leds_notification:
                    boltCfg.setBoltValue(boltId, ledMask, DeviceSetting.TOP_LED_NOTIF, isChecked, null);
                    break;
                case R.id.bc_blsf_leds_turn_by_turn:
                    boltCfg.setBoltValue(boltId, ledMask, DeviceSetting.TOP_LED_NAV, isChecked, null);
                    break;
                case R.id.bc_blsf_leds_strava:
                    boltCfg.setBoltValue(boltId, ledMask, DeviceSetting.SEGMENTS_LEDS, isChecked, null);
                    break;
                case R.id.bc_blsf_leds_planned_workouts:
                    boltCfg.setBoltValue(boltId, ledMask, DeviceSetting.PLANS_LEDS, isChecked, null);
                    break;
                case R.id.bc_blsf_sounds_workout_state:
                    boltCfg.setBoltValue(boltId, ledMask, DeviceSetting.BUZZ_WORKOUT, isChecked, null);
                    break;
                case R.id.bc_blsf_sounds_notification:
                    boltCfg.setBoltValue(boltId, ledMask, DeviceSetting.BUZZ_NOTIF, isChecked, null);
                    break;
                case R.id.bc_blsf_sounds_turn_by_turn:
                    boltCfg.setBoltValue(boltId, ledMask, DeviceSetting.BUZZ_NAV, isChecked, null);
                    break;
                case R.id.bc_blsf_sounds_planned_workouts:
                    boltCfg.setBoltValue(boltId, ledMask, DeviceSetting.PLANS_BUZZER, isChecked, null);
                    break;
                // Reached only if this listener is attached to a view whose id is not listed
                // above; nothing is written then.
                default:
                    Log2.reportAssertion("Invalid id");
                    break;
            }
        }
    };

    /**
     * Frame index of the preview: 0 to 11 for modes 1 to 3 and 0 to 7 for modes 4 to 6. Frame 0
     * repaints all seven LEDs and later frames change only some of them, so each frame depends on
     * the frames before it.
     */
    private int animationStep = 0;

    /**
     * The id and mask passed in are not compared with this fragment's own, so a change to any
     * listed setting reloads the screen whatever device it came from.
     */
    @NonNull
    private final BoltCfgManager.CfgChangeReceiver stateListener = new BoltCfgManager.CfgChangeReceiver() {

        @Override
        protected void onBoltCfgChanged(@Nullable String id, int mask, @NonNull DeviceSetting setting,
                                        @Nullable String value) {
            switch (setting) {
                case LED_MODE:
                case TOP_LED_WORKOUT:
                case TOP_LED_NOTIF:
                case TOP_LED_NAV:
                case SEGMENTS_LEDS:
                case PLANS_LEDS:
                case BUZZ_WORKOUT:
                case BUZZ_NOTIF:
                case BUZZ_NAV:
                case PLANS_BUZZER:
                    // Restarting at frame 0 makes the next preview frame repaint every LED, so no
                    // colours from the old mode's sequence stay on screen.
                    animationStep = 0;
                    refreshView();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The id goes into the arguments Bundle under "boltId", which onCreate reads back; arguments
     * are kept by the framework when the fragment is recreated.
     */
    @NonNull
    public static LedsSoundFragment newInstance(@NonNull String boltId) {
        LedsSoundFragment fragment = new LedsSoundFragment();

        Bundle bundle = new Bundle();
        bundle.putString("boltId", boltId);
        fragment.setArguments(bundle);

        return fragment;
    }

    @NonNull
    private RadarSettingsListener getRadarListener() {
        Activity parent = getHostActivity();
        if (parent instanceof RadarSettingsListener) return (RadarSettingsListener) parent;

        Log2.error(TAG, "getParent no parent");
        return new RadarSettingsListener() {
            @Override
            public void onRadarSettingsRequested(@NonNull String boltId) {
            }
        };
    }

    /**
     * Maps the LED mode numbers 0 to 6 to fixed names; any other value reports an assertion and
     * yields an empty string.
     */
    @NonNull
    public static String modeName(int mode) {
        switch (mode) {
            case 0:
                return "OFF";
            case 1:
                return "SPD_COMPARE";
            case 2:
                return "PWR_COMPARE";
            case 3:
                return "HR_COMPARE";
            case 4:
                return "SPD_ZONE";
            case 5:
                return "PWR_ZONE";
            case 6:
                return "HR_ZONE";
            default:
                Log2.reportAssertion(mode);
                return "";
        }
    }

    /**
     * Loads the stored LED mode, the nine switch values and radar presence into the views; it runs
     * from onCreateView, after a radio click and after each matching config change.
     */
    private void refreshView() {
        // getString needs the fragment attached to an activity, so both checks return early before
        // any resources are read.
        if (getActivity() == null) {
            Log2.error(TAG, "refreshView no activity");
            return;
        }

        if (!isAdded()) {
            Log2.error(TAG, "refreshView fragment not added to activity");
            return;
        }

        // Reads go through BoltConfigManager while the listeners write through
        // BoltCfgManager.getInstance2().
        BoltConfigManager boltCfg = BoltConfigManager.getInstance();

        String desc1 = null;
        String desc2 = null;

        // For example, mode 5 checks only the power radio and shows the two power-zone texts; mode
        // 0 sets only desc1, so text2 gets null.
        int mode = boltCfg.getLedMode(boltId, ledMask);

        // Modes 1 and 4 check the speed radio, modes 2 and 5 the power radio, and modes 3 and 6 the
        // heart-rate radio. Any mode outside 0 to 6 leaves the radios and both texts unset.
        switch (mode) {
            case 0:
                views.offRadio.setChecked(true);
                views.speedRadio.setChecked(false);
                views.powerRadio.setChecked(false);
                views.hrRadio.setChecked(false);
                desc1 = getString(R.string.leds_disabled);
                break;

            case 1:
                views.offRadio.setChecked(false);
                views.speedRadio.setChecked(true);
                views.powerRadio.setChecked(false);
                views.hrRadio.setChecked(false);
                desc1 = getString(R.string.leds_speed_desc1);
                desc2 = getString(R.string.leds_speed_desc2);
                break;

            case 2:
                views.offRadio.setChecked(false);
                views.speedRadio.setChecked(false);
                views.powerRadio.setChecked(true);
                views.hrRadio.setChecked(false);
                desc1 = getString(R.string.leds_power_desc1);
                desc2 = getString(R.string.leds_power_desc2);
                break;

            case 3:
                views.offRadio.setChecked(false);
                views.speedRadio.setChecked(false);
                views.powerRadio.setChecked(false);
                views.hrRadio.setChecked(true);
                desc1 = getString(R.string.leds_hr_desc1);
                desc2 = getString(R.string.leds_hr_desc2);
                break;

            case 4:
                views.offRadio.setChecked(false);
                views.speedRadio.setChecked(true);
                views.powerRadio.setChecked(false);
                views.hrRadio.setChecked(false);
                desc1 = getString(R.string.leds_speed_zone_desc1);
                desc2 = getString(R.string.leds_speed_zone_desc2);
                break;

            case 5:
                views.offRadio.setChecked(false);
                views.speedRadio.setChecked(false);
                views.powerRadio.setChecked(true);
                views.hrRadio.setChecked(false);
                desc1 = getString(R.string.leds_power_zone_desc1);
                desc2 = getString(R.string.leds_power_zone_desc2);
                break;

            case 6:
                views.offRadio.setChecked(false);
                views.speedRadio.setChecked(false);
                views.powerRadio.setChecked(false);
                views.hrRadio.setChecked(true);
                desc1 = getString(R.string.leds_hr_zone_desc1);
                desc2 = getString(R.string.leds_hr_zone_desc2);
                break;

            // desc1 and desc2 stay null here, so both texts are set to null below.
            default:
                break;
        }

        // setText runs for every mode, so text left over from an earlier mode is always replaced,
        // including by null.
        views.text1.setText(desc1);
        views.text2.setText(desc2);

        // Every value is cast to Boolean and unboxed. The NoCallback setter is used here, which
        // keeps loading a stored value apart from the switchListener path that writes values.
        views.workoutStateSwitch.setCheckedNoCallback((Boolean) boltCfg.getBoltCfgValue(boltId, ledMask, DeviceSetting.TOP_LED_WORKOUT));
        views.notificationSwitch.setCheckedNoCallback((Boolean) boltCfg.getBoltCfgValue(boltId, ledMask, DeviceSetting.TOP_LED_NOTIF));
        views.turnByTurnSwitch.setCheckedNoCallback((Boolean) boltCfg.getBoltCfgValue(boltId, ledMask, DeviceSetting.TOP_LED_NAV));
        views.stravaSwitch.setCheckedNoCallback((Boolean) boltCfg.getBoltCfgValue(boltId, ledMask, DeviceSetting.SEGMENTS_LEDS));
        views.plannedWorkoutsSwitch.setCheckedNoCallback((Boolean) boltCfg.getBoltCfgValue(boltId, ledMask, DeviceSetting.PLANS_LEDS));
        views.soundWorkoutSwitch.setCheckedNoCallback((Boolean) boltCfg.getBoltCfgValue(boltId, ledMask, DeviceSetting.BUZZ_WORKOUT));
        views.soundNotificationSwitch.setCheckedNoCallback((Boolean) boltCfg.getBoltCfgValue(boltId, ledMask, DeviceSetting.BUZZ_NOTIF));
        views.soundPlannedSwitch.setCheckedNoCallback((Boolean) boltCfg.getBoltCfgValue(boltId, ledMask, DeviceSetting.PLANS_BUZZER));
        views.soundTurnSwitch.setCheckedNoCallback((Boolean) boltCfg.getBoltCfgValue(boltId, ledMask, DeviceSetting.BUZZ_NAV));

        // The radar item stays hidden unless the device is found and its sensor processor reports
        // a GENERIC_BIKE_RADAR sensor.
        boolean hasRadar = false;

        BCSensorManager sensorManager = BCSensorManager.getInstance();
        BoltDevice boltDevice = sensorManager.getBoltByBoltId(boltId, true);
        if (boltDevice != null) {
            RemoteSensorProcessor sensorProcessor = boltDevice.getRemoteSensorProcessor();
            if (sensorProcessor != null) {
                hasRadar = sensorProcessor.hasSensorOfKind(DeviceType.GENERIC_BIKE_RADAR);
            }
        }

        if (hasRadar) {
            views.radarSettings.setVisibility(View.VISIBLE);
        } else {
            views.radarSettings.setVisibility(View.GONE);
        }
    }

    /**
     * Paints one preview frame for the current LED mode and then moves animationStep on, so each
     * call shows the next frame. Mode 0 paints every LED unlit without touching animationStep, and
     * a mode outside 0 to 6 paints nothing.
     */
    private void updateLedsAnimation() {
        BoltConfigManager boltConfigManager = BoltConfigManager.getInstance();
        int ledMode = boltConfigManager.getLedMode(boltId, ledMask);
        Log2.verbose(TAG, "updateLEDsAnimation", ledMode);

        // Colour shown for an unlit LED depends on the device type
        int cOFF = COLOR_WHITE;
        // Types 0 and 4 get COLOR_OFF; every other type, including the asserted 2 and 3, gets
        // COLOR_WHITE.
        switch (boltType) {
            case 0:
                cOFF = COLOR_OFF;
                break;
            case 4:
                cOFF = COLOR_OFF;
                break;
            case 1:
                cOFF = COLOR_WHITE;
                break;
            case 2:
            case 3:
                cOFF = COLOR_WHITE;
                Log2.reportAssertion(boltType);
                break;
            default:
                cOFF = COLOR_WHITE;
                break;
        }

        // Modes that share a radio share a preview: 1 to 3 run a 12-frame sequence and 4 to 6 run
        // an 8-frame one.
        switch (ledMode) {
            case 0:
                views.sideLed1.setBackgroundColor(cOFF);
                views.sideLed2.setBackgroundColor(cOFF);
                views.sideLed3.setBackgroundColor(cOFF);
                views.sideLed4.setBackgroundColor(cOFF);
                views.sideLed5.setBackgroundColor(cOFF);
                views.sideLed6.setBackgroundColor(cOFF);
                views.sideLed7.setBackgroundColor(cOFF);
                break;

            // Frame 0 lights only LED 4. Frames 1 to 6 move a COLOR_BLUE LED from LED 3 out to LED
            // 1 and back, leaving a dim one behind it, and end with LEDs 1 to 3 unlit.
            case 1:
            case 2:
            case 3:
                switch (animationStep) {
                    case 0:
                        views.sideLed1.setBackgroundColor(cOFF);
                        views.sideLed2.setBackgroundColor(cOFF);
                        views.sideLed3.setBackgroundColor(cOFF);

                        // LED 4 is set only in frame 0, so it stays COLOR_WHITE for all twelve
                        // frames.
                        views.sideLed4.setBackgroundColor(COLOR_WHITE);

                        views.sideLed5.setBackgroundColor(cOFF);
                        views.sideLed6.setBackgroundColor(cOFF);
                        views.sideLed7.setBackgroundColor(cOFF);
                        break;

                    case 1:
                        views.sideLed3.setBackgroundColor(COLOR_BLUE);
                        break;

                    case 2:
                        views.sideLed2.setBackgroundColor(COLOR_BLUE);
                        views.sideLed3.setBackgroundColor(COLOR_BLUE_DIM);
                        break;

                    case 3:
                        views.sideLed1.setBackgroundColor(COLOR_BLUE);
                        views.sideLed2.setBackgroundColor(COLOR_BLUE_DIM);
                        break;

                    case 4:
                        views.sideLed1.setBackgroundColor(cOFF);
                        views.sideLed2.setBackgroundColor(COLOR_BLUE);
                        break;

                    case 5:
                        views.sideLed2.setBackgroundColor(cOFF);
                        views.sideLed3.setBackgroundColor(COLOR_BLUE);
                        break;

                    case 6:
                        views.sideLed3.setBackgroundColor(cOFF);
                        break;

                    // Frames 7 to 11 do the same with COLOR_RED on LEDs 5 to 7. Frame 11 leaves
                    // LED 5 lit until frame 0 clears it.
                    case 7:
                        views.sideLed5.setBackgroundColor(COLOR_RED);
                        break;

                    case 8:
                        views.sideLed5.setBackgroundColor(COLOR_RED_DIM);
                        views.sideLed6.setBackgroundColor(COLOR_RED);
                        break;

                    case 9:
                        views.sideLed6.setBackgroundColor(COLOR_RED_DIM);
                        views.sideLed7.setBackgroundColor(COLOR_RED);
                        break;

                    case 10:
                        views.sideLed6.setBackgroundColor(COLOR_RED);
                        views.sideLed7.setBackgroundColor(cOFF);
                        break;

                    case 11:
                        views.sideLed5.setBackgroundColor(COLOR_RED);
                        views.sideLed6.setBackgroundColor(cOFF);
                        break;
                }
                // After frame 11 comes frame 0 again. A step above 11 left by the other sequence
                // matches no frame, paints nothing and wraps to 0 here.
                animationStep++;
                if (animationStep > 11) animationStep = 0;
                break;


            // A bar grows from LED 7 up to LED 3 over frames 0 to 4, changing colour at each step,
            // then shrinks back over frames 5 to 7. For example, frame 2 paints LED 5 COLOR_GREEN
            // and LEDs 6 and 7 dim green, and clears LED 4.
            case 4:
            case 5:
            case 6:
                switch (animationStep) {
                    case 0:
                        views.sideLed1.setBackgroundColor(cOFF);
                        views.sideLed2.setBackgroundColor(cOFF);
                        views.sideLed3.setBackgroundColor(cOFF);
                        views.sideLed4.setBackgroundColor(cOFF);
                        views.sideLed5.setBackgroundColor(cOFF);
                        views.sideLed6.setBackgroundColor(cOFF);
                        views.sideLed7.setBackgroundColor(COLOR_WHITE);
                        break;

                    // Frames that are paired here draw the same picture, so the shrinking half
                    // repeats the growing half in reverse; each also clears the LED just above the
                    // bar.
                    case 1:
                    case 7:
                        views.sideLed5.setBackgroundColor(cOFF);
                        views.sideLed6.setBackgroundColor(COLOR_BLUE);
                        views.sideLed7.setBackgroundColor(COLOR_BLUE_DIM);
                        break;

                    case 2:
                    case 6:
                        views.sideLed4.setBackgroundColor(cOFF);
                        views.sideLed5.setBackgroundColor(COLOR_GREEN);
                        views.sideLed6.setBackgroundColor(COLOR_GREEN_DIM);
                        views.sideLed7.setBackgroundColor(COLOR_GREEN_DIM);
                        break;


                    case 3:
                    case 5:
                        views.sideLed3.setBackgroundColor(cOFF);
                        views.sideLed4.setBackgroundColor(COLOR_YELLOW);
                        views.sideLed5.setBackgroundColor(COLOR_YELLOW_DIM);
                        views.sideLed6.setBackgroundColor(COLOR_YELLOW_DIM);
                        views.sideLed7.setBackgroundColor(COLOR_YELLOW_DIM);
                        break;

                    case 4:
                        views.sideLed3.setBackgroundColor(COLOR_ORANGE);
                        views.sideLed4.setBackgroundColor(COLOR_ORANGE_DIM);
                        views.sideLed5.setBackgroundColor(COLOR_ORANGE_DIM);
                        views.sideLed6.setBackgroundColor(COLOR_ORANGE_DIM);
                        views.sideLed7.setBackgroundColor(COLOR_ORANGE_DIM);
                        break;
                }

                // Wraps after frame 7. A step from 8 to 11, left by the 12-frame sequence, matches
                // no frame here and wraps to 0 on this call.
                animationStep++;
                if (animationStep > 7) animationStep = 0;
                break;

        }

    }

    /**
     * Calls updateLedsAnimation after the base class's refresh, so each refresh advances the
     * preview by one frame.
     */
    @Override
    protected void refreshData() {
        super.refreshData();
        updateLedsAnimation();
    }

    @Override
    protected @NonNull String getLogTag() {
        return TAG;
    }

    /**
     * Leaves boltId as the empty string, and finishes the host activity, when the argument is
     * missing or no device has that id.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log2.info(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // getArgumentsOrNew is used so a fragment built without newInstance reaches the missing-id
        // check instead of failing on null arguments.
        Bundle args = getArgumentsOrNew();
        String boltId = args.getString("boltId");
        if (boltId == null) {
            Log2.error(TAG, "onCreate no boltId");
            getHostActivity().finish();
            return;
        }

        BCSensorManager sensorManager = BCSensorManager.getInstance();
        BoltSensor boltSensor = sensorManager.getBoltByBoltId(boltId, true);

        if (boltSensor == null) {
            Log2.error(TAG, "onCreate no bolt");
            getHostActivity().finish();
            return;
        }

        // The fields are set only after the device is found, so boltId and boltType stay at their
        // defaults on every failure path above.
        this.boltId = boltId;
        this.boltType = boltSensor.getType();
        this.ledMask = 65535;
    }

    /**
     * Inflates the layout for boltType, finds and wires all widgets into views, then calls
     * refreshView once so the screen shows stored values straight away.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        int layout = 0;
        // Types 0 and 4 each have their own layout and types 1 and 5 share one; any other type
        // leaves layout at 0.
        switch (boltType) {
            case 0:
                layout = R.layout.bc_bolt_leds_sound_fragment_elemnt;
                break;
            case 4:
                layout = R.layout.bc_bolt_leds_sound_fragment_roam;
                break;
            case 1:
            case 5:
                layout = R.layout.bc_bolt_leds_sound_fragment_bolt;
                break;
        }

        // With layout 0 nothing is inflated, so the fallback below inflates the type 0 layout and
        // the widget lookups still find their ids.
        View view = layout != 0 ? inflater.inflate(layout, container, false) : null;
        if (view == null) {
            Log2.error(TAG, "onCreateView no view");
            view = inflater.inflate(R.layout.bc_bolt_leds_sound_fragment_elemnt, container, false);
        }

        views.sideLed1 = findView(view, R.id.bc_fs_leds_side_led1);
        views.sideLed2 = findView(view, R.id.bc_fs_leds_side_led2);
        views.sideLed3 = findView(view, R.id.bc_fs_leds_side_led3);
        views.sideLed4 = findView(view, R.id.bc_fs_leds_side_led4);
        views.sideLed5 = findView(view, R.id.bc_fs_leds_side_led5);
        views.sideLed6 = findView(view, R.id.bc_fs_leds_side_led6);
        views.sideLed7 = findView(view, R.id.bc_fs_leds_side_led7);

        // Each radio writes a fixed mode when clicked; refreshView also checks it for the matching
        // zone mode, such as speedRadio for both 1 and 4.
        views.offRadio = (RadioButton) findView(view, R.id.bc_blsf_radio_off);
        views.offRadio.setOnClickListener(new LedModeClickListener(0));

        views.speedRadio = (RadioButton) findView(view, R.id.bc_blsf_radio_speed);
        views.speedRadio.setOnClickListener(new LedModeClickListener(1));

        views.powerRadio = (RadioButton) findView(view, R.id.bc_blsf_radio_power);
        // The device is looked up again here to decide which power mode the radio writes; if it is
        // not found, mode 2 is used.
        BCSensorManager sensorManager = BCSensorManager.getInstance();
        BoltDevice boltDevice = sensorManager.getBoltByBoltId(boltId, true);
        // Devices supporting feature 4 use power zones instead of power comparison
        if (boltDevice != null && boltDevice.isFeatureSupported(4)) {
            views.powerRadio.setOnClickListener(new LedModeClickListener(5));
        } else {
            views.powerRadio.setOnClickListener(new LedModeClickListener(2));
        }

        // The heart-rate radio always writes mode 6, never mode 3, whatever the device supports.
        views.hrRadio = (RadioButton) findView(view, R.id.bc_blsf_radio_hr);
        views.hrRadio.setOnClickListener(new LedModeClickListener(6));

        views.text1 = (TextView) findView(view, R.id.bc_blsf_text1);
        views.text2 = (TextView) findView(view, R.id.bc_blsf_text2);

        // All nine switches share switchListener, which tells them apart by view id.
        views.workoutStateSwitch = (UIItemSwitch) findView(view, R.id.bc_blsf_leds_workout_state);
        views.workoutStateSwitch.setOnCheckedChangedListener(switchListener);
        views.notificationSwitch = (UIItemSwitch) findView(view, R.id.bc_blsf_leds_notification);
        views.notificationSwitch.setOnCheckedChangedListener(switchListener);
        views.turnByTurnSwitch = (UIItemSwitch) findView(view, R.id.bc_blsf_leds_turn_by_turn);
        views.turnByTurnSwitch.setOnCheckedChangedListener(switchListener);
        views.stravaSwitch = (UIItemSwitch) findView(view, R.id.bc_blsf_leds_strava);
        views.stravaSwitch.setOnCheckedChangedListener(switchListener);
        views.plannedWorkoutsSwitch = (UIItemSwitch) findView(view, R.id.bc_blsf_leds_planned_workouts);
        views.plannedWorkoutsSwitch.setOnCheckedChangedListener(switchListener);
        views.soundWorkoutSwitch = (UIItemSwitch) findView(view, R.id.bc_blsf_sounds_workout_state);
        views.soundWorkoutSwitch.setOnCheckedChangedListener(switchListener);
        views.soundNotificationSwitch = (UIItemSwitch) findView(view, R.id.bc_blsf_sounds_notification);
        views.soundNotificationSwitch.setOnCheckedChangedListener(switchListener);
        views.soundPlannedSwitch = (UIItemSwitch) findView(view, R.id.bc_blsf_sounds_planned_workouts);
        views.soundPlannedSwitch.setOnCheckedChangedListener(switchListener);
        views.soundTurnSwitch = (UIItemSwitch) findView(view, R.id.bc_blsf_sounds_turn_by_turn);
        views.soundTurnSwitch.setOnCheckedChangedListener(switchListener);

        // The click passes this fragment's boltId to the host, or to the no-op listener when the
        // host does not implement RadarSettingsListener.
        views.radarSettings = (UIItemAction) findView(view, R.id.bc_blsf_radar_settings);
        views.radarSettings.setOnClickListener(new UIItemView.OnUIItemClickListener() {
            @Override
            public void onUIItemClick(@NonNull UIItemView uiItemView) {
                getRadarListener().onRadarSettingsRequested(boltId);
            }
        });

        // Runs after every widget is assigned, since refreshView uses all of them.
        refreshView();
        return view;
    }

    /**
     * Attaches stateListener to the host activity and paints one preview frame at once, instead of
     * waiting for the next refresh.
     */
    @Override
    public void onResume() {
        Log2.info(TAG, "onResume");
        super.onResume();

        stateListener.attach(getHostActivity());

        updateLedsAnimation();
    }

    /**
     * Writes its fixed LED mode for this fragment's device and mask when its radio is clicked.
     */
    private class LedModeClickListener implements View.OnClickListener {

        private final int mode;

        public LedModeClickListener(int mode) {
            this.mode = mode;
        }

        @Override
        public void onClick(View v) {
            BoltCfgManager.getInstance2().setLedMode(boltId, ledMask, mode);

            // Refreshes the screen straight after the write, without waiting for stateListener;
            // when the change notice does arrive, it also resets the preview to frame 0.
            refreshView();
        }

    }

    private static final class LedSoundViews {

        @NonNull
        UIItemSwitch workoutStateSwitch;
        @NonNull
        UIItemSwitch notificationSwitch;
        @NonNull
        UIItemSwitch turnByTurnSwitch;
        @NonNull
        UIItemSwitch stravaSwitch;
        @NonNull
        UIItemSwitch plannedWorkoutsSwitch;

        @NonNull
        UIItemSwitch soundWorkoutSwitch;
        @NonNull
        UIItemSwitch soundNotificationSwitch;
        @NonNull
        UIItemSwitch soundPlannedSwitch;
        @NonNull
        UIItemSwitch soundTurnSwitch;

        @NonNull
        TextView text1;
        @NonNull
        TextView text2;

        @NonNull
        RadioButton offRadio;
        @NonNull
        RadioButton speedRadio;
        @NonNull
        RadioButton powerRadio;
        @NonNull
        RadioButton hrRadio;

        @NonNull
        UIItemAction radarSettings;

        @NonNull
        View sideLed1;
        @NonNull
        View sideLed2;
        @NonNull
        View sideLed3;
        @NonNull
        View sideLed4;
        @NonNull
        View sideLed5;
        @NonNull
        View sideLed6;
        @NonNull
        View sideLed7;

    }

}
