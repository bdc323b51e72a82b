/*
 * Drives the shared details screen for a power pedal sensor, leaving each sensor-specific query
 * and action to subclasses through abstract methods and optional refresh hooks. Once the view is
 * created, its click listeners call those actions, and refreshView rebuilds the health card,
 * images, name, firmware, crank length, calibration, mode and save/forget sections from the
 * subclass getters. Refreshes come from onResume, from refreshData on the StdFragment timer, and
 * from sensor status events, which the listener receives between onStart and onStop. The tertiary
 * flag lets only resume, view creation and status events reset the mode switch, so routine timer
 * refreshes leave a pending switch alone.
 */
package com.ralrevio.support.ui.sensor.powerpedals;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import app.log.Log2;
import app.units.Distance;
import app.util.AppEnv;
import hardware.connector.DeviceStatus.ConnectionState;
import app.sensor.model.DeviceType;
import app.sensor.processor.RemoteSensor;
import app.sensor.processor.RemoteSensorProcessor;
import com.ralrevio.boltcompanion.R;
import app.ui.dialog.NumberPickerDialog;

import com.ralrevio.crux.codecs.bolt.CruxBoltSensorId;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.BaseNotifActivity;
import com.ralrevio.support.ui.common.UIButton;
import com.ralrevio.support.ui.common.UIItemView;
import com.ralrevio.support.ui.sensor.UIHealthCheckDetailView;
import com.ralrevio.support.ui.utils.web.UIBrowserActivity;
import com.ralrevio.support.view.ViewFinder;

import java.text.DecimalFormat;

/**
 * Base class for power pedals sensor details fragment.
 */

public abstract class PowerPedalsSensorDetailsFragment extends StdFragment {

    /**
     * Used both as the fragment's log tag through getLogTag and for this class's own error and
     * debug logs.
     */
    @NonNull
    private static final String TAG = "UIPPSensorDetailsFragment";

    /**
     * One static formatter shared by every instance; DecimalFormat is not thread-safe, so
     * refreshCrankLength locks on it while formatting.
     */
    @NonNull
    private static final DecimalFormat ONE_DECIMAL_FORMAT = new DecimalFormat("0.0");

    /**
     * Stays null until onViewCreated creates it; refreshView checks for null before any of the
     * private refresh methods that dereference it.
     */
    @Nullable
    protected ViewFinder viewHelper;

    /**
     * Taps on the render image while connected; the tenth tap resets it to 0 and unlocks debug
     * mode.
     */
    private int tapCount = 0;

    /**
     * Counts refreshData ticks spent disconnected, is reset to 0 when connected or by the health
     * card's search-again button, and decides when the not-found card appears.
     */
    int searchAttempts = 0;

    /**
     * Attached in onStart and detached in onStop, so status events are handled only while the
     * fragment is started.
     */
    @NonNull
    private RemoteSensorProcessor.Events sensorListener = new RemoteSensorProcessor.Events() {

        @Override
        protected void onSensorStatus(int sensorId, @NonNull CruxBoltSensorId boltSensorId) {
            // Events for other sensors are ignored; a match redraws the mode section with tertiary
            // true, which resets the switch label and re-enables it.
            if (isSensorIdMatch(sensorId)) {
                refreshAdvanced(true);
            }
        }
    }; 

    /**
     * Called from refreshData only while connected and only on even timer ticks.
     */
    protected abstract void refreshPeriodic();

    /**
     * Decides whether a status event's sensor id belongs to the sensor shown here.
     */
    protected abstract boolean isSensorIdMatch(int sensorId);

    /**
     * The channel and the number below are passed to the left header's updateState.
     */
    protected abstract int getSensorChannel();

    protected abstract int getSensorNumber();

    @NonNull
    protected abstract String getSensorName();

    /**
     * True shows the forget button and hides the save layout; false does the reverse.
     */
    protected abstract boolean isSensorPaired();

    /**
     * A non-null result shows the right header bound to it, the split image, and the
     * switch-to-single text in the mode section.
     */
    @Nullable
    protected abstract RemoteSensor getPairedSensor();

    /**
     * Gates the debug tap counter, firmware and crank length rows, the mode section and the
     * search-attempt counter.
     */
    @NonNull
    protected abstract ConnectionState getConnectionState();

    protected abstract boolean isPowerDisplayEnabled();

    protected abstract boolean supportsCalibration();

    protected abstract void startCalibration();

    /**
     * refreshHealthCheck handles the values 1, 3 and 4; any other value hides the health card.
     */
    protected abstract int getHealthCheckState();

    /**
     * Combined with the paired sensor's own update flag and upgrade name in refreshFirmware.
     */
    protected abstract boolean hasFirmwareUpdate();

    @Nullable
    protected abstract String getFirmwareVersion();

    /** Called when debug mode is unlocked **/
    protected abstract void onUnlockDebug();

    /** Called when the user selects to forget this sensor **/
    protected abstract void onForgetSensor();

    /** Called when the user selects to switch pedal mode **/
    protected abstract void switchMode();

    /** Called when the save button is clicked **/
    protected abstract void onSaveSensor();

    /** Called when the sensor info option is clicked **/
    protected abstract void showSensorInfo();

    /** Called when the firmware update button is clicked **/
    protected abstract void startFirmwareUpdate();

    /**
     * Receives the length chosen in the crank picker; getCrankConfig supplies the length that the
     * row shows and the picker preselects.
     */
    protected abstract void setCrankConfig(@NonNull Distance distance);

    @NonNull
    protected abstract Distance getCrankConfig();

    /** Called to allow secondary refresh of the UI  **/
    protected void onRefreshSecondary() {
    }

    /** Called to allow tertiary refresh of the UI  **/
    protected void onRefreshTertiary() {
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    /**
     * Sets the title only when the host is a BaseNotifActivity that has an action bar; otherwise
     * nothing happens.
     */
    protected void setActionBarTitle(@NonNull String title) {
        Activity activity = getActivity();

        if (activity instanceof BaseNotifActivity) {
            BaseNotifActivity a = (BaseNotifActivity) activity;
            ActionBar actionBar = a.getSupportActionBar();

            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }
    }

    // Overridden functions

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is not attached to the container here; the fragment manager adds it.
        return inflater.inflate(R.layout.ui_powerpedals_sensor_details_fragment,
                                container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses tertiary true so that a mode switch left pending while the fragment was paused is
        // reset on return.
        refreshView(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getActivity();
        if (activity != null) {
            // Without an activity the listener is not attached; onStop still detaches it.
            sensorListener.attach(activity);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        sensorListener.detach();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must be set before refreshView runs at the end of this method, or refreshView logs and
        // returns.
        viewHelper = new ViewFinder(view);

        // GENERAL

        viewHelper.setOnClickListener(R.id.ui_ppsdf_render, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps while disconnected are ignored, and the count reached so far is kept rather
                // than reset.
                if (getConnectionState().isConnected()) {
                    tapCount++;
                    if (tapCount >= 10) {
                        tapCount = 0;
                        onUnlockDebug();
                    }
                }
            }
        });

        EditText name = (EditText) viewHelper.findView(R.id.ui_ppsdf_name_edittext);
        name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the DONE action is handled: it updates the title and dismisses the
                // keyboard; storing the name happens through the save button. Other actions return
                // false so the default handling runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    setActionBarTitle(textView.getText().toString());
                    InputMethodManager inputManager = (InputMethodManager) getHostActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

                    if (inputManager != null) {
                        inputManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    }
                    // Dropping focus matters because refreshName never overwrites the field while
                    // it has focus.
                    textView.clearFocus();

                    return true;
                }
                return false;
            }
        });

        UIButton save = (UIButton) viewHelper.findView(R.id.ui_ppsdf_save_button);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveSensor();
            }
        });

        UIItemView crankLength = (UIItemView) viewHelper.findView(R.id.ui_ppsdf_crank_length);
        crankLength.setOnClickListener(new UIItemView.OnUIItemClickListener() {
            @Override
            public void onUIItemClick(@NonNull UIItemView uiItemView) {
                showCrankLengthDialog();
            }
        });

        UIButton fw = (UIButton) viewHelper.findView(R.id.ui_ppsdf_firmware_button);
        fw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFirmwareUpdate();
            }
        });

        // GUIDES

        viewHelper.setOnClickListener(R.id.ui_ppsdf_guides_howto_train_power, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each guide row passes a fixed Uri and a title string resource to launchWebpage,
                // which opens it in the in-app browser.
                Uri url = Uri.parse("https://www.vendor.example/instructions/pedals");
                launchWebpage(url, R.string.pp_sensor_details_guides_howto_train_power_title);
            }
        });

        viewHelper.setOnClickListener(R.id.ui_ppsdf_guides_leds, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri url = Uri.parse("https://www.vendor.example/instructions/pedals");
                launchWebpage(url, R.string.Settings_tickr_LED_Tutorial);
            }
        });

        viewHelper.setOnClickListener(R.id.ui_ppsdf_guides_cleat_assembly, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri url = Uri.parse("https://www.vendor.example/instructions/pedals");
                launchWebpage(url, R.string.pp_sensor_details_guides_cleat_assembly);
            }
        });

        viewHelper.setOnClickListener(R.id.ui_ppsdf_guides_maintenance, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri url = Uri.parse("https://www.vendor.example/instructions/pedals");
                launchWebpage(url, R.string.pp_sensor_details_guides_maintenance);
            }
        });

        // HELP

        viewHelper.initView(R.id.ui_ppsdf_buttons_help_faq);

        viewHelper.setOnClickListener(R.id.ui_ppsdf_sensor_info, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action is skipped and logged if the fragment no longer has an activity.
                if (getActivity() == null) {
                    Log2.error(TAG, "onSensorInfo click activity is null");
                    return;
                }
                showSensorInfo();
            }
        });

        // ADVANCED

        UIButton calibrate = (UIButton) viewHelper.findView(R.id.ui_ppsdf_buttons_calibrate);
        calibrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCalibration();
            }
        });

        UIButton forgetSensor = (UIButton) viewHelper.findView(R.id.ui_ppsdf_buttons_forget_sensor);
        forgetSensor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onForgetSensor();
            }
        });

        final UIButton modeSwitcher = (UIButton) viewHelper.findView(R.id.ui_ppsdf_buttons_mode_switch);
        modeSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled with the progress view shown until refreshAdvanced
                // runs with tertiary true, which happens after a matching status event, onResume
                // or view creation; timer refreshes pass false and leave it disabled.
                switchMode();
                modeSwitcher.setEnabled(false);
                viewHelper.showViews(R.id.ui_ppsdf_buttons_mode_switch_progress);
            }
        });

        // First fill of the view, with tertiary true so the mode switch starts enabled with its
        // label.
        refreshView(true);
    }

    // Private functions

    /**
     * Updates the name and visibility of relevant UI components.
     */
    private void refreshView(boolean tertiary) {

        // Every refresh step below uses viewHelper and live views, so the whole refresh is
        // abandoned if the fragment has no activity, is detached, or has no view yet.
        if (getLiveActivity() == null || isDetached()) {
            Log2.error(TAG, "refreshView activity is null or fragment detached");
            return;
        } else if (viewHelper == null) {
            Log2.error(TAG, "refreshView no viewHelper");
            return;
        }

        // STATUS

        refreshHealthCheck();
        refreshImages();
        refreshName();

        // CONFIGURATION

        refreshFirmware();
        refreshCrankLength();

        // Subclass hooks run after the configuration rows and before the advanced section.
        onRefreshSecondary();
        onRefreshTertiary();

        // ADVANCED

        refreshCalibrate();
        // Only the tertiary flag from the caller reaches refreshAdvanced; the other steps ignore
        // it.
        refreshAdvanced(tertiary);

        refreshButtons();
    }

    private void refreshFirmware() {
        // While disconnected the firmware section is always hidden, whatever the update flags say.
        if (!getConnectionState().isConnected()) {
            viewHelper.hideViews(R.id.ui_ppsdf_firmware_layout);
            return;
        }

        boolean hasUpdate = hasFirmwareUpdate();
        String name = getFirmwareVersion();

        RemoteSensor sensor = getPairedSensor();
        if (sensor != null) {
            // The paired sensor can only add an update, never clear one, and its upgrade name
            // replaces the version name. For example, no update reported here but a required
            // update on the paired sensor still shows the section.
            hasUpdate |= sensor.isFirmwareUpdateRequired();
            name = sensor.getUpgradeName();
        }

        if (hasUpdate) {
            viewHelper.showViews(R.id.ui_ppsdf_firmware_layout);
            AppCompatTextView version = (AppCompatTextView) viewHelper.findView(R.id.ui_ppsdf_firmware_version);
            if (name != null) {
                viewHelper.show(version);
                // The version line is hidden when no name is available, while the section itself
                // stays visible.
                version.setText(String.format(getStringRes(R.string.Remote_FWU_firmware_version_v), name));
            } else {
                viewHelper.hide(version);
            }
        } else {
            viewHelper.hideViews(R.id.ui_ppsdf_firmware_layout);
        }
    }

    private void refreshCrankLength() {
        // Shown only while connected, with the detail text rebuilt on every refresh.
        UIItemView button = (UIItemView) viewHelper.findView(R.id.ui_ppsdf_crank_length);
        if (getConnectionState().isConnected()) {
            viewHelper.show(button);

            synchronized (ONE_DECIMAL_FORMAT) {
                double mm = Math.round(getCrankConfig().millimeters() * 10) / 10.0;

                String text;
                // Shows one decimal only when the tenths digit is non-zero. For example, 172.5
                // gives 1725 % 10 = 5, shown as "172.5". 175.0 gives 0, shown as "175". The length
                // is first rounded to the nearest tenth, so 172.04 shows as "172".
                if ((Math.round(mm * 10) % 10) > 0) {
                    text = ONE_DECIMAL_FORMAT.format(mm);
                } else {
                    text = "" + ((int) mm);
                }

                // The formatted length fills the placeholder in the crank length string resource.
                button.setDetailText(String.format(getStringRes(R.string.pp_sensor_details_crank_length), text), false);
            }
        } else {
            viewHelper.hide(button);
        }
    }

    private void refreshCalibrate() {
        if (supportsCalibration()) {
            viewHelper.showViews(R.id.ui_ppsdf_buttons_calibrate);
        } else {
            viewHelper.hideViews(R.id.ui_ppsdf_buttons_calibrate);
        }
    }

    /**
     * Shows the single/dual pedal mode switch only in debuggable builds while connected.
     */
    private void refreshAdvanced(boolean tertiary) {
        Activity activity = getActivity();

        if (activity == null) {
            Log2.error(TAG, "refreshAdvanced activity is null");
            return;
        }

        // Both views are looked up before the visibility checks, but only the connected debuggable
        // branch changes them.
        UIButton modeSwitcher = (UIButton) viewHelper.findView(R.id.ui_ppsdf_buttons_mode_switch);
        AppCompatTextView modeSwitchDesc = (AppCompatTextView) viewHelper.findView(R.id.ui_ppsdf_buttons_mode_desc);
        RemoteSensor pairedSensor = getPairedSensor();

        if (!AppEnv.isDebuggable(activity)) {
            viewHelper.hideViews(R.id.ui_ppsdf_buttons_mode_header,
                                 R.id.ui_ppsdf_buttons_mode_layout);
        } else if (getConnectionState() != ConnectionState.CONNECTED) {
            viewHelper.hideViews(R.id.ui_ppsdf_buttons_mode_header,
                                 R.id.ui_ppsdf_buttons_mode_layout);
        } else {
            viewHelper.showViews(R.id.ui_ppsdf_buttons_mode_header,
                                 R.id.ui_ppsdf_buttons_mode_layout);

            // With tertiary false the label, description and enabled state keep whatever they had,
            // so a switch in progress is not undone by timer refreshes.
            if (tertiary) {
                // No paired sensor means single mode, so the button offers dual; a paired sensor
                // makes it offer single.
                if (pairedSensor == null) {
                    modeSwitcher.setText(R.string.pp_sensor_details_switch_to_dual);
                    modeSwitchDesc.setText(R.string.pp_sensor_details_switch_to_dual_desc);
                } else {
                    modeSwitcher.setText(R.string.pp_sensor_details_switch_to_single);
                    modeSwitchDesc.setText(R.string.pp_sensor_details_switch_to_single_desc);
                }

                modeSwitcher.setEnabled(true);
                viewHelper.hideViews(R.id.ui_ppsdf_buttons_mode_switch_progress);
            }
        }
    }

    private void refreshImages() {
        AppCompatImageView render = (AppCompatImageView) viewHelper.findView(R.id.ui_ppsdf_render);

        UIPowerPedalsSensorDetailItem leftUIPowerPedalsSensorDetailItem = (UIPowerPedalsSensorDetailItem) viewHelper.findView(R.id.ui_ppsdf_left_header);
        UIPowerPedalsSensorDetailItem rightUIPowerPedalsSensorDetailItem = (UIPowerPedalsSensorDetailItem) viewHelper.findView(R.id.ui_ppsdf_right_header);

        // No paired sensor gives the arrow image and hides the right header; a paired sensor gives
        // the split image and binds the right header to that sensor.
        if (getPairedSensor() == null) {
            render.setImageResource(R.drawable.ic_arrow_right_grey1);
            rightUIPowerPedalsSensorDetailItem.setVisibility(View.GONE);
        } else {
            render.setImageResource(R.drawable.ic_action_split);
            rightUIPowerPedalsSensorDetailItem.setVisibility(View.VISIBLE);
            rightUIPowerPedalsSensorDetailItem.bindConnection(getPairedSensor());
        }

        // The left header is updated on every refresh, whether or not a paired sensor exists.
        leftUIPowerPedalsSensorDetailItem.updateState(getConnectionState(),
                                                      DeviceType.WAHOO_POWER_PEDALS_LEFT,
                                                      getSensorChannel(),
                                                      getSensorNumber(),
                                                      isPowerDisplayEnabled());
    }

    private void refreshButtons() {
        View save = viewHelper.findView(R.id.ui_ppsdf_save_layout);
        View forget = viewHelper.findView(R.id.ui_ppsdf_buttons_forget_sensor);

        if (isSensorPaired()) {
            viewHelper.hide(save);
            viewHelper.show(forget);

            // When paired, the tertiary hook runs again here, after the one refreshView already
            // made.
            onRefreshTertiary();
        } else {
            viewHelper.show(save);
            viewHelper.hide(forget);
        }
    }

    private void refreshName() {
        EditText nameedittext = (EditText) viewHelper.findView(R.id.ui_ppsdf_name_edittext);
        String name = getSensorName();

        // The field is left alone when it already holds the name or while the user is editing it,
        // so typing is not overwritten by a refresh.
        if (!name.equals(nameedittext.getText().toString()) && !nameedittext.hasFocus()) {
            nameedittext.setText(name);
        }
    }

    private void refreshHealthCheck() {
        final UIHealthCheckDetailView hc = (UIHealthCheckDetailView) viewHelper.findView(R.id.ui_ppsdf_healthcheck);

        // Every case that shows the card returns early; case 1 below the threshold and any other
        // value fall through and hide it. For example, state 1 with searchAttempts at 9 breaks and
        // hides the card, and at 10 shows it.
        switch (getHealthCheckState()) {
            case 1:
                // Only report the sensor as missing after repeated failed searches
                if (searchAttempts >= 10) {
                    viewHelper.show(hc);
                    hc.populate(getStringRes(R.string.system_health_check_sensor_not_found),
                                getString(R.string.system_health_check_sensor_not_found_messageX_android, getSensorName()),
                                null,
                                null,
                                getString(R.string.FIRST_LAUNCH_Search_again),
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // Starting the count again hides the card until ten more
                                        // disconnected refreshes have passed.
                                        searchAttempts = 0;
                                        viewHelper.hide(hc);
                                    }
                                });
                    return;
                }
                break;
            case 3:
                viewHelper.show(hc);
                hc.populate(getStringRes(R.string.pp_sensor_details_healthcheck_notfound_title),
                            getStringRes(R.string.pp_sensor_details_healthcheck_notfound),
                            R.drawable.ic_report,
                            R.color.zone_orange,
                            null, null);
                return;
            case 4:
                viewHelper.show(hc);
                hc.populate(getStringRes(R.string.pp_sensor_details_healthcheck_lowbattery_title),
                            getStringRes(R.string.pp_sensor_details_healthcheck_lowbattery),
                            R.drawable.ic_battery_critical_red,
                            android.R.color.transparent,
                            null, null);
                return;
        }

        viewHelper.hide(hc);
    }

    private void showCrankLengthDialog() {
        Activity activity = getLiveActivity();
        if (activity == null) {
            Log2.error(TAG, "onConfigureCrankLengthSelected no activity");
            return;
        }

        // The length is kept as a float in metres (167.5 mm reads back as 167.500004), so it is
        // rounded to a tenth of a millimetre before it is matched to an entry.
        double mm = Math.round(getCrankConfig().millimeters() * 10) / 10.0;

        // 29 lengths from 140 to 210 mm in steps of 2.5; labels below holds their display text at
        // the same indexes.
        final Float[] values = {140f, 142.5f, 145f, 147.5f, 150f, 152.5f, 155f, 157.5f, 160f, 162.5f,
                                165f, 167.5f, 170f, 172.5f, 175f, 177.5f, 180f, 182.5f, 185f, 187.5f,
                                190f, 192.5f, 195f, 197.5f, 200f, 202.5f, 205f, 207.5f, 210f};

        final String[] labels = {"140mm", "142.5mm", "145mm", "147.5mm", "150mm", "152.5mm", "155mm", "157.5mm", "160mm", "162.5mm", "165mm", "167.5mm", "170mm", "172.5mm", "175mm", "177.5mm", "180mm", "182.5mm", "185mm", "187.5mm", "190mm", "192.5mm", "195mm", "197.5mm", "200mm", "202.5mm", "205mm", "207.5mm", "210mm"};

        // Lengths below 140 select the first entry and those at or above 210 the last; otherwise
        // the loop selects the first entry at or above the length. For example, 171 lies between
        // 170 and 172.5 and selects index 13 (172.5), while exactly 170 selects index 12. Exactly
        // 140 matches no range and keeps the initial 0.
        int pos = 0;

        if (mm < values[0]) {
            pos = 0;
        } else if (mm >= values[values.length - 1]) {
            pos = values.length - 1;
        } else {
            for (int i = 1; i < values.length; i++) {
                if (mm > values[i - 1] && mm <= values[i]) {
                    pos = i;
                    break;
                }
            }
        }

        // The picker ranges over indexes 0 to 28, shows the labels and starts at pos; the chosen
        // index is passed back as which.
        NumberPickerDialog.showWithValues(activity,
                                          R.string.fragment_settings_sensors_crank_length,
                                          0,
                                          values.length - 1,
                                          pos,
                                          labels,
                                          new NumberPickerDialog.ValuePickedListener() {
                                              @Override
                                              public void onValuePicked(int which) {
                                                  Float f = values[which];
                                                  Log2.debug(TAG, "onConfigureCrankLengthSelected()", "SET TO mm = " + f);
                                                  // The chosen entry is stored as a Distance built
                                                  // from millimetres.
                                                  setCrankConfig(Distance.fromMillimeter(f));
                                              }
                                          });
    }

    /**
     * A null Uri or a missing activity is logged and ignored, so no browser is started.
     */
    private void launchWebpage(@Nullable Uri url, @StringRes int titleResId) {
        if (url == null) {
            Log2.error(TAG, "launchWebpage uri is null");
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            Log2.error(TAG, "launchWebpage activity is null");
            return;
        }

        String title = getString(titleResId);
        String webpage = url.toString();

        UIBrowserActivity.startWithTitle(activity, webpage, title);
    }

    // StdFragment overriden functions

    @Override
    protected void refreshData() {
        super.refreshData();

        // The view is refreshed before the counter below changes, so the health card sees the
        // count from the previous tick.
        refreshView(false);

        if (!getConnectionState().isConnected()) {
            searchAttempts++;
        } else {
            searchAttempts = 0;

            long ticks = getUpdateTimer().getTickCount();
            // Runs the periodic refresh on even ticks only, for example ticks 0, 2 and 4 but not 1
            // or 3.
            if ((ticks % 2) == 0) {
                refreshPeriodic();
            }
        }
    }

}
