/*
 * Shows and edits one Bolt device's sound, vibration, alarm and do-not-disturb settings, which
 * BoltConfigManager holds as mask bits, an alarm type and two schedule times. newInstance stores
 * the device id, onCreate reads it back, and onCreateView inflates the layout, caches each widget
 * in Views and wires each control to write one value straight to the manager. refreshView copies
 * the manager's current state into the widgets. It runs on every resume and whenever cfgListener
 * reports a change to one of six watched settings. The listener is attached in onStart and
 * detached in onStop, so changes made while stopped are picked up by the refresh in onResume.
 */
package com.ralrevio.boltcompanion.ui.soundsvibrations;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bolt.sync.BoltCfgManager;
import app.bolt.transfer.BoltDeviceApi;
import app.log.Log2;
import app.util2.LocaleUtils;
import app.util2.Pair;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltConfigManager;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIItemActionDetail;
import com.ralrevio.support.ui.common.UIItemHeaderIcon;
import com.ralrevio.support.ui.common.UIItemHeaderSwitchIcon;
import com.ralrevio.support.ui.common.UIItemSwitch;
import com.ralrevio.support.ui.common.UIItemSwitchLine3;
import com.ralrevio.support.ui.common.UIItemView;

import java.util.Calendar;

public class SoundsVibrationsFragment extends StdFragment {

    /**
     * Widget references are filled in by onCreateView. refreshView and the listeners read them, so
     * they must not be used before the view exists.
     */
    private static class Views {
        @NonNull UIItemHeaderSwitchIcon soundsHeader;
        @NonNull LinearLayout soundsContainer;
        @NonNull UIItemSwitch soundsWorkoutPaused;
        @NonNull UIItemSwitch soundsNotifications;
        @NonNull UIItemSwitch soundsSystemAlerts;
        @NonNull UIItemHeaderSwitchIcon vibrationHeader;
        @NonNull LinearLayout vibrationContainer;
        @NonNull UIItemSwitch vibWorkoutPaused;
        @NonNull UIItemSwitch vibNotifications;
        @NonNull UIItemSwitch vibSystemAlerts;
        @NonNull RadioGroup alarmsGroup;
        @NonNull UIItemSwitchLine3 dndEnable;
        @NonNull UIItemSwitch dndVibration;
        @NonNull UIItemSwitch dndNotifications;
        @NonNull UIItemSwitch dndSchedule;
        @NonNull UIItemActionDetail dndScheduleFrom;
        @NonNull UIItemActionDetail dndScheduleTo;
    }

    /**
     * Implemented by the hosting activity so the fragment can ask to be closed, for example when
     * it was created without a device id.
     */
    public interface Host {
        void close();
    }

    private static final @NonNull String TAG = "BCBoltSoundsVibrationsFragment";

    /**
     * The "boltId" key must match the one onCreate reads; a mismatch would make onCreate treat the
     * id as missing and close the screen.
     */
    public static @NonNull SoundsVibrationsFragment newInstance(@NonNull String boltId) {
        SoundsVibrationsFragment fragment = new SoundsVibrationsFragment();
        Bundle args = new Bundle();
        args.putString("boltId", boltId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Falls back to a Host whose close does nothing, after logging, when the live activity is
     * missing or is not a Host. Callers can therefore call close without a null check, but the
     * close is then silently skipped.
     */
    private @NonNull Host getParent() {
        Activity activity = getLiveActivity();
        if (activity instanceof Host)
            return (Host) activity;

        Log2.error(TAG, "getParent" + " no parent");
        return new Host() { @Override public void close() { } };
    }

    /**
     * Stays empty until onCreate copies the id from the arguments; every read and write to
     * BoltConfigManager is keyed by this value.
     */
    private @NonNull String boltId = "";

    private final @NonNull Views views = new Views();

    /**
     * Each widget is set with setCheckedNoCallback so that pushing stored state into it does not
     * fire its listener and write the same value straight back to the manager.
     */
    private void refreshView() {
        BoltConfigManager cfgManager = BoltConfigManager.getInstance6();

        // Bit 0 of the sounds mask is the section's master switch: it checks the header and shows
        // or hides the container holding the per-category switches for bits 1 to 3.
        boolean soundsOn = cfgManager.isSoundsBitSet(boltId, 0);
        {
            views.soundsHeader.setCheckedNoCallback(soundsOn);
            views.soundsContainer.setVisibility(soundsOn ? View.VISIBLE : View.GONE);
            views.soundsWorkoutPaused.setCheckedNoCallback(cfgManager.isSoundsBitSet(boltId, 1));
            views.soundsNotifications.setCheckedNoCallback(cfgManager.isSoundsBitSet(boltId, 2));
            views.soundsSystemAlerts.setCheckedNoCallback(cfgManager.isSoundsBitSet(boltId, 3));
        }

        // The vibration mask uses the same layout as the sounds mask: bit 0 is the header and
        // container visibility, and bits 1 to 3 are workout paused, notifications and system
        // alerts.
        boolean vibrationsOn = cfgManager.isVibrationBitSet(boltId, 0);
        {
            views.vibrationHeader.setCheckedNoCallback(vibrationsOn);
            views.vibrationContainer.setVisibility(vibrationsOn ? View.VISIBLE : View.GONE);
            views.vibWorkoutPaused.setCheckedNoCallback(cfgManager.isVibrationBitSet(boltId, 1));
            views.vibNotifications.setCheckedNoCallback(cfgManager.isVibrationBitSet(boltId, 2));
            views.vibSystemAlerts.setCheckedNoCallback(cfgManager.isVibrationBitSet(boltId, 3));
        }

        // 0 = none, 1 = sound only, 2 = vibration only, 3 = sound and vibration
        switch (cfgManager.getAlarmNotifType(boltId)) {
            // Type 0 is only logged and leaves the radio group as it was. A value outside 0 to 3
            // matches no case and also changes nothing.
            case 0:
                Log2.error(TAG, "refreshView unexpected BAlarmNotifCfg.NONE");
                break;
            case 1:
                views.alarmsGroup.check(R.id.bcrsv_alarms_sound_only);
                break;
            case 2:
                views.alarmsGroup.check(R.id.bcrsv_alarms_vibration_only);
                break;
            case 3:
                views.alarmsGroup.check(R.id.bcrsv_alarms_sound_vibration);
                break;
        }

        {
            // DND bit 0 is the overall do-not-disturb switch. Unlike the sound and vibration
            // headers, it hides no rows.
            views.dndEnable.setCheckedNoCallback(cfgManager.isDndBitSet(boltId, 0));
        }

        // DND bit 3 marks a scheduled do-not-disturb. When it is clear, the from and to rows are
        // hidden and the stored times are not read at all.
        if (!cfgManager.isDndBitSet(boltId, 3)) {
            views.dndSchedule.setCheckedNoCallback(false);
            views.dndScheduleTo.setVisibility(View.GONE);
            views.dndScheduleFrom.setVisibility(View.GONE);
        } else {
            views.dndSchedule.setCheckedNoCallback(true);
            views.dndScheduleTo.setVisibility(View.VISIBLE);
            views.dndScheduleFrom.setVisibility(View.VISIBLE);

            Pair<Integer, Integer> times = cfgManager.getScheduledDndTimes(boltId);
            int dndStartMinutes = times.first;
            int dndEndMinutes = times.second;

            // Times are minutes after midnight. For example, 1350 gives 1350 / 60 = 22 and 1350 %
            // 60 = 30, shown as "22:30", while 65 becomes "1:05" because %02d pads the minutes.
            int startHour = dndStartMinutes / 60;
            int startMinute = dndStartMinutes % 60;

            String startText = String.format(LocaleUtils.getDefaultLocale(), "%d:%02d", startHour, startMinute);
            views.dndScheduleFrom.setDetailText(startText, false);

            int endHour = dndEndMinutes / 60;
            int endMinute = dndEndMinutes % 60;

            String endText = String.format(LocaleUtils.getDefaultLocale(), "%d:%02d", endHour, endMinute);
            views.dndScheduleTo.setDetailText(endText, false);
        }

        // DND bits 1 and 2 are refreshed whether or not a schedule is set.
        views.dndVibration.setCheckedNoCallback(cfgManager.isDndBitSet(boltId, 1));
        views.dndNotifications.setCheckedNoCallback(cfgManager.isDndBitSet(boltId, 2));
    }

    /**
     * Only the six settings listed below trigger a refresh; any other setting falls out of the
     * switch unhandled. The refresh rereads every value for this fragment's own boltId, not for
     * the boltId passed in.
     */
    private final @NonNull BoltCfgManager.CfgChangeReceiver cfgListener = new BoltCfgManager.CfgChangeReceiver() {
        @Override
        protected void onBoltCfgChanged(@Nullable String boltId,
                                        int userId,
                                        @NonNull BoltDeviceApi.DeviceSetting deviceSetting,
                                        @Nullable String value) {
            switch (deviceSetting) {
                case SOUNDS_MASK:
                case VIBRATIONS_MASK:
                case ALARM_NOTIF_TYPE:
                case DND_MASK:
                case SCHEDULED_DND_START_TIME_MIN:
                case SCHEDULED_DND_END_TIME_MIN:
                    Log2.verbose(TAG, "<< BCCfgManager onBoltCfgChanged", deviceSetting);
                    refreshView();
                    break;
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log2.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // A missing id closes the host and returns early, leaving boltId empty; getParent keeps
        // this from failing when there is no Host.
        String boltId = getArgumentsOrNew().getString("boltId");

        if (boltId == null) {
            Log2.error(TAG, "onCreate no boltId");
            getParent().close();
            return;
        }

        this.boltId = boltId;
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater,
                                       @Nullable ViewGroup container,
                                       @Nullable Bundle savedInstanceState) {
        // Each section below finds its widgets, stores them in views and gives each one a listener
        // that writes a single value to BoltConfigManager. The listeners do not redraw the screen
        // themselves; refreshView does so on the next resume or when cfgListener reports the
        // change.
        View view = inflater.inflate(R.layout.bc_rnnr_sounds_vibration_fragment, container, false);

        {
            views.soundsContainer = (LinearLayout) findView(view, R.id.bcrsv_sounds_container);

            views.soundsHeader = (UIItemHeaderSwitchIcon) findView(view, R.id.bcrsv_show_sounds_header);
            views.soundsHeader.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
                @Override
                public void onCheckedChanged(@NonNull UIItemView uiItemView, boolean isChecked) {
                    // The header toggles sounds bit 0. Its container is shown or hidden only by
                    // the next refreshView, not here.
                    BoltConfigManager.getInstance6().setSoundsMaskBit(boltId, 0, isChecked);
                }
            });

            views.soundsWorkoutPaused = (UIItemSwitch) findView(view, R.id.bcrsv_snd_enable_workout_paused);
            views.soundsWorkoutPaused.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
                @Override
                public void onCheckedChanged(@NonNull UIItemView uiItemView, boolean isChecked) {
                    BoltConfigManager.getInstance6().setSoundsMaskBit(boltId, 1, isChecked);
                }
            });

            views.soundsNotifications = (UIItemSwitch) findView(view, R.id.bcrsv_snd_enable_notifications);
            views.soundsNotifications.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
                @Override
                public void onCheckedChanged(@NonNull UIItemView uiItemView, boolean isChecked) {
                    BoltConfigManager.getInstance6().setSoundsMaskBit(boltId, 2, isChecked);
                }
            });

            views.soundsSystemAlerts = (UIItemSwitch) findView(view, R.id.bcrsv_snd_enable_system_alerts);
            views.soundsSystemAlerts.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
                @Override
                public void onCheckedChanged(@NonNull UIItemView uiItemView, boolean isChecked) {
                    BoltConfigManager.getInstance6().setSoundsMaskBit(boltId, 3, isChecked);
                }
            });
        }

        {
            views.vibrationContainer = (LinearLayout) findView(view, R.id.bcrsv_vibration_container);

            views.vibrationHeader = (UIItemHeaderSwitchIcon) findView(view, R.id.bcrsv_show_vibration_header);
            views.vibrationHeader.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
                @Override
                public void onCheckedChanged(@NonNull UIItemView uiItemView, boolean isChecked) {
                    // Vibration bit 0 behaves like sounds bit 0: only the stored bit changes here.
                    BoltConfigManager.getInstance6().setVibrationsMaskBit(boltId, 0, isChecked);
                }
            });

            views.vibWorkoutPaused = (UIItemSwitch) findView(view, R.id.bcrsv_vib_enable_workout_paused);
            views.vibWorkoutPaused.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
                @Override
                public void onCheckedChanged(@NonNull UIItemView uiItemView, boolean isChecked) {
                    BoltConfigManager.getInstance6().setVibrationsMaskBit(boltId, 1, isChecked);
                }
            });

            views.vibNotifications = (UIItemSwitch) findView(view, R.id.bcrsv_vib_enable_notifications);
            views.vibNotifications.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
                @Override
                public void onCheckedChanged(@NonNull UIItemView uiItemView, boolean isChecked) {
                    BoltConfigManager.getInstance6().setVibrationsMaskBit(boltId, 2, isChecked);
                }
            });

            views.vibSystemAlerts = (UIItemSwitch) findView(view, R.id.bcrsv_vib_enable_system_alerts);
            views.vibSystemAlerts.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
                @Override
                public void onCheckedChanged(@NonNull UIItemView uiItemView, boolean isChecked) {
                    BoltConfigManager.getInstance6().setVibrationsMaskBit(boltId, 3, isChecked);
                }
            });
        }


        {
            // Maps the three radio buttons to alarm types 1 to 3, the reverse of refreshView's
            // switch; no button writes type 0.
            views.alarmsGroup = (RadioGroup) findView(view, R.id.bcrsv_alarms_group);
            views.alarmsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(@NonNull RadioGroup theGroup, int checkedId) {
                    BoltConfigManager cfgManager = BoltConfigManager.getInstance6();
                    switch (checkedId) {
                        case R.id.bcrsv_alarms_sound_only:
                            cfgManager.setAlarmNotifType(boltId, 1);
                            break;
                        case R.id.bcrsv_alarms_vibration_only:
                            cfgManager.setAlarmNotifType(boltId, 2);
                            break;
                        case R.id.bcrsv_alarms_sound_vibration:
                            cfgManager.setAlarmNotifType(boltId, 3);
                            break;
                    }

                }
            });

            // The alarm header, its spacer and the radio group are all hidden, so the alarm choice
            // cannot be changed from this screen even though refreshView still updates the group.
            UIItemHeaderIcon uiItemAlarmsHeader = (UIItemHeaderIcon) findView(view, R.id.bcrsv_alarms_header);
            uiItemAlarmsHeader.setVisibility(View.GONE);
            View alarmsSpacer = findView(view, R.id.bcrsv_alarm_header_spacer);
            alarmsSpacer.setVisibility(View.GONE);
            views.alarmsGroup.setVisibility(View.GONE);
        }

        {
            views.dndEnable = (UIItemSwitchLine3) findView(view, R.id.bcrsv_enable_do_not_disturb);
            views.dndEnable.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
                @Override
                public void onCheckedChanged(@NonNull UIItemView uiItemView, boolean isChecked) {
                    BoltConfigManager.getInstance6().setDndMaskBit(boltId, 0, isChecked);
                }
            });

            // The bit numbers are not in widget order: notifications use DND bit 2 and vibration
            // uses bit 1, which matches the reads in refreshView.
            views.dndNotifications = (UIItemSwitch) findView(view, R.id.bcrsv_dnd_allow_notifications);
            views.dndNotifications.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
                @Override
                public void onCheckedChanged(@NonNull UIItemView uiItemView, boolean isChecked) {
                    BoltConfigManager.getInstance6().setDndMaskBit(boltId, 2, isChecked);
                }
            });

            views.dndVibration = (UIItemSwitch) findView(view, R.id.bcrsv_dnd_allow_vibration);
            views.dndVibration.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
                @Override
                public void onCheckedChanged(@NonNull UIItemView uiItemView, boolean isChecked) {
                    BoltConfigManager.getInstance6().setDndMaskBit(boltId, 1, isChecked);
                }
            });

            views.dndSchedule = (UIItemSwitch) findView(view, R.id.bcrsv_dnd_schedule);
            views.dndSchedule.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
                @Override
                public void onCheckedChanged(@NonNull UIItemView uiItemView, boolean isChecked) {
                    BoltConfigManager.getInstance6().setDndMaskBit(boltId, 3, isChecked);
                }
            });

            // Both schedule rows open the same picker, and isFrom selects whether the start or the
            // end time is read and written.
            views.dndScheduleFrom = (UIItemActionDetail) findView(view, R.id.bcrsv_dnd_schedule_from);
            views.dndScheduleFrom.setOnClickListener(new UIItemView.OnUIItemClickListener() {
                @Override
                public void onUIItemClick(@NonNull UIItemView uiItemView) {
                    showTimePicker(views.dndScheduleFrom, true);
                }
            });

            views.dndScheduleTo = (UIItemActionDetail) findView(view, R.id.bcrsv_dnd_schedule_to);
            views.dndScheduleTo.setOnClickListener(new UIItemView.OnUIItemClickListener() {
                @Override
                public void onUIItemClick(@NonNull UIItemView uiItemView) {
                    showTimePicker(views.dndScheduleTo, false);
                }
            });
        }

        return view;
    }

    /**
     * Opens a time picker seeded with the stored start or end time, split into hour and minute in
     * the same way as refreshView. The final false asks TimePickerDialog for a 12-hour view.
     */
    private void showTimePicker(@NonNull final UIItemActionDetail detail, final boolean isFrom) {
        Calendar calendar = Calendar.getInstance();

        Pair<Integer, Integer> times = BoltConfigManager.getInstance6().getScheduledDndTimes(boltId);

        int startTime;
        int currentHour;
        int currentMinute;

        if (isFrom) {
            startTime = times.first;
            currentHour = startTime / 60;
            currentMinute = startTime % 60;
        } else {
            startTime = times.second;
            currentHour = startTime / 60;
            currentMinute = startTime % 60;
        }

        // The dialog is built on the host activity, so a picker opened on this screen belongs to
        // that activity's window.
        Activity activity = getHostActivity();
        TimePickerDialog dialog = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Converts the picked time back to minutes after midnight, for example 22:30
                // becomes 22 * 60 + 30 = 1350. The row text is updated at once, so it is correct
                // before any refresh, and the boolean passed to setScheduledDndTime selects start
                // or end.
                int hoursMinutes = (hourOfDay * 60) + minute;
                detail.setDetailText(String.format(LocaleUtils.getDefaultLocale(), "%d:%02d", hourOfDay, minute), false);
                if (isFrom) {
                    BoltConfigManager.getInstance6().setScheduledDndTime(boltId, hoursMinutes, true);
                } else {
                    BoltConfigManager.getInstance6().setScheduledDndTime(boltId, hoursMinutes, false);
                }
            }
        }, currentHour, currentMinute, false);
        dialog.show();
    }

    /**
     * Refreshing on every resume covers changes made while the listener was detached between
     * onStop and onStart.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshView();
    }

    /**
     * Attached here and detached in onStop, so cfgListener is registered only while the fragment
     * is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getHostActivity();
        cfgListener.attach(activity);
    }

    @Override
    public void onStop() {
        super.onStop();
        cfgListener.detach();
    }

    /**
     * Gives the base fragment the same tag that this class uses for its own log lines.
     */
    @Override
    protected @NonNull String getLogTag() { return TAG; }
}
