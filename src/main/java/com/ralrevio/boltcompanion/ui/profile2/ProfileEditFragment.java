/*
 * Edits the settings of one profile on one Bolt device, chosen by the bolt ID and profile ID that
 * newInstance stores and onCreate reads back. onCreateView reads the workout type to decide which
 * rows appear, then wires each row to a method that writes to the config managers. onResume fills
 * the rows from stored config. Switch changes are written at once, while the name and the auto-lap
 * value wait in pending fields until commitPendingValues runs on focus loss or in onStop.
 * Config-change broadcasts for this bolt and profile trigger a delayed refresh through a shared
 * handler.
 */
package com.ralrevio.boltcompanion.ui.profile2;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.env.NamedHandler;
import app.log.Log2;
import app.units.Distance;
import app.units.TimePeriod;
import app.util2.TypeConverter;
import app.bolt.sync.BoltCfgManager;
import app.bolt.transfer.BoltDeviceApi;
import app.config2.StdCfgManager;
import app.fit.session.StdFormatter;
import app.sensor.std.BoltSensor;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BCSensorManager;
import com.ralrevio.boltcompanion.service.BoltConfigManager;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.ui.display2.BCDisplayCfgEditorActivity;
import com.ralrevio.crux.data_types.CruxAutoLapMode;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.DropdownOption;
import com.ralrevio.support.ui.common.UIButton;
import com.ralrevio.support.ui.common.UIItemAction;
import com.ralrevio.support.ui.common.UIItemDropdown;
import com.ralrevio.support.ui.common.UIItemEditLine2;
import com.ralrevio.support.ui.common.UIItemSwitch;
import com.ralrevio.support.ui.common.UIItemSwitchLine2;
import com.ralrevio.support.ui.common.UIItemView;
import com.ralrevio.support.view.Dialogs;

import java.util.ArrayList;
import java.util.List;

/**
 * All the actual settings available when editing a Profile
 */
public class ProfileEditFragment extends StdFragment {

    /**
     * Tag for every log line from this fragment, and the name given to its refresh handler.
     */
    @NonNull
    public static final String TAG = "BCProfileEditFragment";

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    /**
     * Packs the bolt ID and profile ID into the arguments bundle. The keys "boltId" and
     * "profileIdToEdit" must match the ones onCreate reads, or onCreate falls back to an empty ID
     * and 65535.
     */
    @NonNull
    public static ProfileEditFragment newInstance(@NonNull String boltId, int profileId) {
        ProfileEditFragment instance = new ProfileEditFragment();
        Bundle args = new Bundle();
        args.putString("boltId", boltId);
        args.putInt("profileIdToEdit", profileId);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Holds the rows found in onCreateView. The fields stay null until then, so updateViews must
     * not run before onCreateView has assigned them.
     */
    private static class ProfileViews {
        @NonNull
        private UIItemEditLine2 nameField;

        @NonNull
        private UIItemAction workoutPagesItem;

        @NonNull
        private UIItemSwitch opticalHrSwitch;

        @NonNull
        private UIItemSwitch gpsSwitch;

        @NonNull
        private UIItemSwitch autoPauseSwitch;

        @NonNull
        private UIItemDropdown autoLapDropdown;

        @NonNull
        private UIButton resetButton;

        @NonNull
        private UIItemSwitchLine2 autoSetSwitch;
    }

    /**
     * One holder kept for the fragment's lifetime; each onCreateView call replaces its fields with
     * the views of the newly inflated layout.
     */
    @NonNull
    private final ProfileViews views = new ProfileViews();

    //==============================================================================================

    @NonNull
    private final NamedHandler handler = new NamedHandler(TAG);

    // The currently selected Profile ID (set during onCreate).
    private int profileId = 65535;

    // The selected BoltId used to identify the Bolt for both send and receive (set during onCreate).
    @NonNull
    private String boltId = "";

    // Listen for Cfg changes to refresh the views.
    @NonNull
    private final BoltCfgManager.CfgChangeReceiver cfgListener = new BoltCfgManager.CfgChangeReceiver() {
        // Reacts only when both the bolt ID and the profile match this fragment, and only for
        // settings whose profile scope is 2. A null cfgBoltId never equals boltId, so it counts as
        // another bolt's change.
        @Override
        protected void onBoltCfgChanged(@Nullable String cfgBoltId, int cfgProfileIdIndex, @NonNull BoltDeviceApi.DeviceSetting setting, @Nullable String name) {
            if (boltId.equals(cfgBoltId) && profileId == cfgProfileIdIndex) {
                if (BoltCfgManager.getProfileScope(setting) == 2) {
                    Log2.v(TAG, "<< BCCfgManager onBoltCfgChanged", setting);
                    scheduleRefresh();
                } else {
                    Log2.v(TAG, "onBoltCfgChanged not APP_PROFILE", cfgBoltId, cfgProfileIdIndex);
                }
            } else {
                Log2.v(TAG, "onBoltCfgChanged not mine", cfgBoltId, cfgProfileIdIndex);
            }
        }
    };

    //==============================================================================================

    @Nullable
    private String pendingName = null;

    // For AutoLap, both pendingAutoLapMode and pendingAutoLapValue may have
    // been changed so keep track of those separately and then combine them
    // on commit

    @Nullable
    private Integer pendingAutoLapMode = null;

    /**
     * Raw text from the auto-lap value field, parsed only on commit; pendingAutoLapMode decides
     * whether it is read as a distance or as minutes.
     */
    @Nullable
    private String pendingAutoLapValue = null;

    //==============================================================================================

    private boolean isAltProfileType = false, useAltUnits = false;

    //==============================================================================================

    @NonNull
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the handler once the scheduleRefresh delay has passed, re-reading every
            // stored value into the visible rows.
            updateViews();
        }
    };

    //----------------------------------------------------------------------------------------------

    private void applyOpticalHr(boolean enabled) {
        Log2.v(TAG, "onEnableOpticalHRCheckedChanged", enabled);
        // Writes the switch state straight to config. updateViews sets switches with
        // setCheckedNoCallback, so a refresh never loops back through here.
        BoltConfigManager.getInstance().setEnableOpticalHr(boltId, profileId, enabled);
    }

    private void confirmResetToDefaults() {
        Log2.v(TAG, ">> UserRequest confirm in onResetToDefaultsClicked");
        // Nothing is reset unless the user confirms; all the work happens in the positive
        // callback.
        Dialogs.showOkCancelDialog(getHostActivity(),
                0,
                R.string.calib_reset_dlg_pos,
                R.string.are_you_sure,
                new Dialogs.ButtonCallback() {
                    @Override
                    protected void onPositive() {
                        Log2.v(TAG, "<< UserRequest onConfirmation in onResetToDefaultsClicked");

                        // The reset needs the bolt's type, so when no bolt matches this ID it only
                        // logs, and pending edits are left as they were.
                        BoltSensor bolt = BCSensorManager.getInstance().getBoltByBoltId(boltId, true);
                        if (bolt == null) {
                            Log2.e(TAG, "onResetToDefaultsClicked no bolt");
                            return;
                        }

                        // Clear all possible pending Cfg values
                        pendingAutoLapMode = null;
                        pendingAutoLapValue = null;
                        pendingName = null;
                        // Clearing the pending values first matters because onStop runs
                        // commitPendingValues. Otherwise an unfinished name or auto-lap edit would
                        // be written over the defaults that were just restored.
                        BoltCfgManager.getInstance2().resetProfileCfg(boltId, profileId, bolt.getType());
                    }
                });
    }

    private void openWorkoutPages() {
        Log2.v(TAG, "onWorkoutPagesClicked");
        // Opens the page editor for this same profile; when no bolt matches boltId it only logs
        // and opens nothing.
        BoltDevice bolt = BCSensorManager.getInstance().getBoltByBoltId(boltId, true);
        if (bolt == null) {
            Log2.e(TAG, "onWorkoutPagesClicked no bolt");
            return;
        }
        BCDisplayCfgEditorActivity.launch(getHostActivity(), bolt, profileId);
    }

    //----------------------------------------------------------------------------------------------

    private void bindAutoLapDropdown(@NonNull UIItemDropdown uiItem) {
        StdCfgManager cfgs = BoltConfigManager.getInstance();
        StdFormatter formatter = StdFormatter.getInstance();

        // The dropdown selection is always set to the stored mode, but value text is set only for
        // mode 1 (distance) and mode 2 (time). For mode 0 or any other value the text is left as
        // it was.
        int autoLapMode = cfgs.getAutoLapMode(boltId, profileId);

        uiItem.setDropdownSelectedTag(autoLapMode);

        switch (autoLapMode) {
            case 1: {
                // The stored distance is read in meters through getValue and converted only for
                // display.
                double autoLapDistMeters = cfgs.getAutoLapDistance(boltId, profileId).getValue();

                final String autoLapDistFormatted;

                if (useAltUnits) {
                    // Alternative-unit profiles pick the formatter argument from cfgs.isMetricSpeedDistance().
                    // That is the same flag commitPendingValues uses to read the typed number as
                    // meters or yards.
                    autoLapDistFormatted = formatter.formatDistance(autoLapDistMeters, cfgs.isMetricSpeedDistance() ? 20 : 46);
                } else {
                    // Profiles without alternative units use the auto-unit formatter rather than
                    // the fixed formatter choice above.
                    autoLapDistFormatted = formatter.formatDistanceAutoWithUnits(
                            autoLapDistMeters,
                            false,
                            "[v]");
                }

                // Distance entry accepts decimals such as 2.5, while time entry below accepts
                // whole numbers only. This matches parseDouble and parseInteger in
                // commitPendingValues.
                uiItem.setValueInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                uiItem.setValueTextAnimated(autoLapDistFormatted, false);
                break;
            }
            case 2: {
                // The stored time is rounded to whole minutes for display, so 7.6 minutes shows as
                // 8. If that text is edited and committed, 8 minutes is what gets stored.
                int autoLapTimeMins = (int) Math.round(cfgs.getAutoLapTime(boltId, profileId).toMinutes());
                uiItem.setValueInputType(InputType.TYPE_CLASS_NUMBER);
                uiItem.setValueTextAnimated("" + autoLapTimeMins, false);
                break;
            }
        }
    }

    private void applyGps(boolean enabled) {
        Log2.v(TAG, "onEnableGPSCheckedChanged", enabled);
        // Maps the switch to override value 1 when on and 2 when off; these are the only two
        // values written from here.
        StdCfgManager.getInstance().setGpsOverride(boltId, profileId, enabled ? 1 : 2);
    }

    //----------------------------------------------------------------------------------------------

    private void applyAutoPause(boolean enabled) {
        Log2.v(TAG, "onAutoPauseCheckedChanged", enabled);
        // Written immediately. For profiles referenced by PMS, the row also shows a note that the
        // setting applies only to single sport profiles.
        StdCfgManager.getInstance().setAutoPauseEnabled(boltId, profileId, enabled);
    }

    private void applyAutoSet(boolean enabled) {
        Log2.v(TAG, "onAutoSetEnabledChanged", enabled);
        // Wired up only for profiles of type 25, where this switch replaces the GPS, auto-pause
        // and auto-lap rows.
        BoltConfigManager.getInstance().setAutoSetEnabled(boltId, profileId, enabled);
    }

    //==============================================================================================

    private void updateViews() {
        // Pulls current values from config into the rows. Rows with an edit in progress are
        // skipped, so a refresh, for example one triggered by a broadcast while the user types,
        // does not overwrite the text being entered.
        BoltConfigManager cfgs = BoltConfigManager.getInstance();

        if (pendingName == null) {
            String profileName = cfgs.getProfileName(boltId, profileId);
            views.nameField.setLine2Text(profileName, false);
        }

        // setCheckedNoCallback keeps these refreshes from firing the switch listeners, which would
        // otherwise write the same value straight back to config.
        views.opticalHrSwitch.setCheckedNoCallback(cfgs.isEnableOpticalHr(boltId, profileId));

        // Refreshes only the rows that onCreateView left visible for this profile type.
        if (!isAltProfileType) {
            views.gpsSwitch.setCheckedNoCallback(cfgs.isGpsEnabled(boltId, profileId));
            views.autoPauseSwitch.setCheckedNoCallback(cfgs.hasAutoPauseSpeed(boltId, profileId));

            if (pendingAutoLapMode == null) {
                bindAutoLapDropdown(views.autoLapDropdown);
            }
        } else {
            views.autoSetSwitch.setCheckedNoCallback(cfgs.isAutoSetEnabled(boltId, profileId));
        }
    }

    //----------------------------------------------------------------------------------------------

    private void scheduleRefresh() {
        // Removing any queued runnable before posting debounces bursts. Several config changes
        // arriving within the 300 delay lead to a single updateViews call, run after the last of
        // them.
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 300);
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log2.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Arguments come from newInstance. A missing bolt ID becomes an empty string so boltId
        // stays non-null, and a missing profile ID becomes 65535.
        Bundle args = getArgumentsOrNew();

        String id = args.getString("boltId");
        boltId = (id == null ? "" : id);

        profileId = args.getInt("profileIdToEdit", 65535);

        Log2.v(TAG, "onCreate", boltId, profileId);
    }

    //----------------------------------------------------------------------------------------------

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.bc_rnnr_edit_profile_fragment, container, false);

        StdCfgManager cfgs = StdCfgManager.getInstance();

        // The workout type decides which settings are shown
        int profileType = cfgs.getWorkoutType(boltId, profileId);

        // Type 25 swaps GPS, auto-pause and auto-lap for the auto-set switch. Type 26 keeps those
        // rows but takes the auto-lap distance in meters or yards instead of km or miles. Both
        // flags must be set before the rows are wired, since the setup code and updateViews read
        // them.
        isAltProfileType = profileType == 25;
        useAltUnits = profileType == 26;

        views.nameField = findView(contentView, R.id.bcrepf_name);

        String name = cfgs.getProfileName(null, profileId);
        views.nameField.setLine2Text(name, false);

        views.nameField.setOnUIItemEditTextChangedListener(new UIItemView.UIItemEditTextListener() {

            @Override
            public void onEditTextChanged(@NonNull UIItemView uiItemView, @NonNull String newText) {
                Log2.v(TAG, "onTextChanged", newText);

                // Don't write the name until focus is lost
                pendingName = newText;
            }

            @Override
            public void onEditFocusChanged(@NonNull UIItemView uiItemView, boolean hasFocus) {
                Log2.v(TAG, "onFocusChange", hasFocus);

                if (!hasFocus) {
                    // Losing focus commits every pending value, including any auto-lap edit, not
                    // only the name.
                    commitPendingValues();
                }
            }
        });

        views.workoutPagesItem = findView(contentView, R.id.bcrepf_workout_pages);
        views.workoutPagesItem.setOnClickListener(new UIItemView.OnUIItemClickListener() {
            @Override
            public void onUIItemClick(@NonNull UIItemView uiItemView) {
                openWorkoutPages();
            }
        });

        views.opticalHrSwitch = findView(contentView, R.id.bcrepf_enable_optical_hr);
        views.opticalHrSwitch.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(@NonNull UIItemView buttonView, boolean isChecked) {
                applyOpticalHr(isChecked);
            }
        });

        views.resetButton = findView(contentView, R.id.bcrepf_reset_to_defaults);
        views.resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmResetToDefaults();
            }
        });

        views.gpsSwitch = findView(contentView, R.id.bcrepf_enable_gps);

        views.autoPauseSwitch = findView(contentView, R.id.bcrepf_enable_autopause);

        views.autoLapDropdown = findView(contentView, R.id.bcrepf_autolap);

        // Only in Alt
        views.autoSetSwitch = findView(contentView, R.id.bcrepf_enable_auto_set);

        // Hidden rows get no listeners, so they never write to config for this profile type.
        if (isAltProfileType) {
            views.gpsSwitch.setVisibility(View.GONE);
            views.autoPauseSwitch.setVisibility(View.GONE);
            views.autoLapDropdown.setVisibility(View.GONE);
            views.autoSetSwitch.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
                @Override
                public void onCheckedChanged(@NonNull UIItemView buttonView, boolean isChecked) {
                    applyAutoSet(isChecked);
                }
            });
        } else {
            views.gpsSwitch.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
                @Override
                public void onCheckedChanged(@NonNull UIItemView buttonView, boolean isChecked) {
                    applyGps(isChecked);
                }
            });

            views.autoPauseSwitch.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
                @Override
                public void onCheckedChanged(@NonNull UIItemView buttonView, boolean isChecked) {
                    applyAutoPause(isChecked);
                }
            });

            // AutoPause only applies to single sport profiles
            if (StdCfgManager.getInstance().isProfileReferencedByPms(boltId, profileId)){
                views.autoPauseSwitch.setLine2Text(R.string.Only_applies_to_single_sport_profiles, false);
            }

            // The listener and options have to be set here, before onResume's updateViews selects
            // the stored mode by its tag.
            setupAutoLapDropdown(views.autoLapDropdown);
            views.autoSetSwitch.setVisibility(View.GONE);
        }

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume, because broadcasts are not received while the listener is
        // detached between onStop and onStart, and changes made in that window would otherwise not
        // be shown.
        updateViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getHostActivity();
        // Broadcasts reach this fragment only between onStart and onStop.
        cfgListener.attach(activity);
    }

    @Override
    public void onStop() {
        super.onStop();
        cfgListener.detach();
        // Committing here saves edits that never lost focus, such as an auto-lap value typed in
        // just before leaving.
        commitPendingValues();
    }

    protected void commitPendingValues() {
        Log2.v(TAG, "checkCommitPendingValues");

        // An empty name is never written, so clearing the field leaves the stored name unchanged.
        if (pendingName != null && !pendingName.isEmpty()) {
            StdCfgManager.getInstance().setProfileName(boltId, profileId, pendingName);
            pendingName = null;
        }

        // Mode and text come from the same edit and are cleared together after any outcome, so a
        // value that fails to parse is dropped rather than retried.
        if (pendingAutoLapMode != null) {
            switch (pendingAutoLapMode) {
                case 0:
                    // Mode 0 is the Off option, which has no value to commit, so reaching this
                    // case is only logged.
                    Log2.e(TAG, "checkCommitPendingValues AutoLap unexpected", CruxAutoLapMode.toString(pendingAutoLapMode));
                    break;
                case 1: {
                    Log2.v(TAG, "checkCommitPendingValues AutoLap", CruxAutoLapMode.toString(pendingAutoLapMode), pendingAutoLapValue);
                    Double autoLapDistance = TypeConverter.parseDouble(pendingAutoLapValue);
                    if (autoLapDistance != null) {
                        StdCfgManager cfgs = BoltConfigManager.getInstance();
                        boolean isValidUnit = cfgs.isMetricSpeedDistance();

                        Log2.v(TAG, "setAutoLapDistanceValue AutoLapDistance metric=" +isValidUnit, autoLapDistance);

                        // When isMetricSpeedDistance() is true the number is metric, otherwise imperial. For
                        // example, "5" on a profile without alternative units is stored as 5 km,
                        // or 5 mi when isMetricSpeedDistance() is false. With alternative units, "400" is 400 m
                        // or 400 yd.
                        if (isValidUnit) {
                            cfgs.setAutoLapDist(boltId, profileId, useAltUnits ? Distance.fromMeters(autoLapDistance) : Distance.fromKilometer(autoLapDistance));
                        } else {
                            cfgs.setAutoLapDist(boltId, profileId, useAltUnits ? Distance.fromYards(autoLapDistance) : Distance.fromMiles(autoLapDistance));
                        }
                    } else {
                        Log2.e(TAG, "setAutoLapDistanceValue invalid AutoLapDistance", pendingAutoLapValue);
                    }
                }
                break;
                case 2: {
                    Log2.v(TAG, "checkCommitPendingValues AutoLap", CruxAutoLapMode.toString(pendingAutoLapMode), pendingAutoLapValue);
                    // Minutes must parse as a whole number; for example "15" becomes
                    // TimePeriod.ofMinutes(15). A parse failure is logged and the value is
                    // discarded.
                    Integer autoLapTimeMins = TypeConverter.parseInteger(pendingAutoLapValue);
                    if (autoLapTimeMins != null) {
                        StdCfgManager cfgs = BoltConfigManager.getInstance();
                        Log2.v(TAG, "setAutoLapTimeValue AutoLapTime", autoLapTimeMins);
                        cfgs.setAutoLapTime(boltId, profileId, TimePeriod.ofMinutes(autoLapTimeMins));
                    } else {
                        Log2.e(TAG, "setAutoLapTimeValue invalid AutoLapTime", pendingAutoLapValue);
                    }
                }
                break;
            }

            pendingAutoLapMode = null;
            pendingAutoLapValue = null;
        }
    }

    //==============================================================================================

    protected void setupAutoLapDropdown(@NonNull final UIItemDropdown uiItem) {
        StdCfgManager cfgs = BoltConfigManager.getInstance();

        uiItem.setOnDropdownOptionSelectedListener(new UIItemView.OnDropdownOptionSelectedListener() {
            @Override
            public void onOptionSelected(@NonNull DropdownOption option) {
                // Selecting an option writes the mode at once. Only the value typed afterwards
                // waits as pending until commit.
                int mode = (Integer) option.getValue();
                Log2.v(TAG, "onOptionSelected autoLapMode", CruxAutoLapMode.toString(mode));

                BoltConfigManager.getInstance().setAutoLapMode(boltId, profileId, mode);
            }
        });

        String autoLapOff = getStringRes(R.string.Off);
        String autoLapDist = getStringRes(R.string.Distance);
        String autoLapTime = getStringRes(R.string.Time);

        String minUnit = getStringRes(R.string.minutes);
        boolean metric = cfgs.isMetricSpeedDistance();

        List<DropdownOption> options = new ArrayList<>();

        // Option values 0, 1 and 2 are the mode numbers that bindAutoLapDropdown selects by tag
        // and that commitPendingValues switches on. Off is built without the extra arguments the
        // other two options receive.
        options.add(new DropdownOption(0, autoLapOff));
        // Alternative-unit profiles pass a meters or yards phrase as the fourth argument, and
        // other profiles pass a km or mi unit as the fifth. Both depend on isMetricSpeedDistance,
        // the same flag commitPendingValues uses to read the typed number.
        if (useAltUnits) {
            String metVal = getStringRes(metric ? R.string.settings_new_lap_every_m : R.string.settings_new_lap_every_yds);
            options.add(new DropdownOption(1, autoLapDist, true, metVal, null));
        } else {
            String valUnit = getStringRes(metric ? R.string.km : R.string.mi);
            options.add(new DropdownOption(1, autoLapDist, true, null, valUnit));
        }
        options.add(new DropdownOption(2, autoLapTime, true, null, minUnit));

        uiItem.setDropdownOptions(options);

        uiItem.setOnUIItemEditTextChangedListener(new UIItemView.UIItemEditTextListener() {
            @Override
            public void onEditTextChanged(@NonNull UIItemView uiItemView, @NonNull String newText) {
                // The typed text is tagged with whichever option is selected at that moment, so
                // the mode and value committed later come from the same selection.
                DropdownOption selectedOption = uiItem.getSelectedOption();
                if (selectedOption == null) {
                    Log2.e(TAG, "onTextChanged AutoLap no option");
                    return;
                }

                pendingAutoLapMode = (Integer) selectedOption.getValue();
                pendingAutoLapValue = newText;
            }

            @Override
            public void onEditFocusChanged(@NonNull UIItemView uiItemView, boolean hasFocus) {
                // Do nothing, we commit pending values onStop
            }
        });
    }
}
