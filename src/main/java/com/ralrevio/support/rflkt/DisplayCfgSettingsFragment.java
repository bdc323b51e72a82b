/*
 * Builds a preference screen in code that exposes four display settings as checkboxes. Each
 * checkbox takes its initial state from a DisplaySettings wrapping the current configuration, and
 * its change listener writes the new value back and calls saveConfiguration. The two numeric
 * settings are treated as on/off: checking writes a fixed value of 5, unchecking writes 0, and the
 * box shows as checked when the stored value is above 0. onCreate must create the screen and the
 * settings object before populatePreferences runs.
 */
package com.ralrevio.support.rflkt;

import android.app.Activity;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceScreen;

import com.ralrevio.boltcompanion.R;

public class DisplayCfgSettingsFragment extends DisplayConfigFragment {

    /**
     * Value written when the press backlight box is checked; any positive stored value reads back
     * as checked.
     */
    protected static final int BACKLIGHT_PRESS_VALUE = 5;
    /**
     * Autoscroll delay in seconds written when the box is checked; 0 turns autoscroll off.
     */
    protected static final int AUTOSCROLL_VALUE = 5;

    private DisplaySettings settings;

    private void populatePreferences() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        // Clearing first keeps repeated calls from adding duplicate entries.
        preferenceScreen.removeAll();

        Activity context = getActivity();

        {
            CheckBoxPreference preference = new CheckBoxPreference(context);
            preference.setTitle(R.string.display_cfg_settings_backlight_on_title);
            preference.setSummary(R.string.display_cfg_settings_backlight_on_summary);
            // The listener runs only on user changes; the setChecked call below sets the initial
            // state without going through it.
            preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean settingsValue = (boolean) newValue;
                    settings.setBacklightOn(settingsValue);
                    saveConfiguration();
                    // Returning true accepts the change, so the checkbox keeps its new state.
                    return true;
                }
            });
            preference.setChecked(settings.isBacklightOn());
            preferenceScreen.addPreference(preference);
        }
        {
            CheckBoxPreference preference = new CheckBoxPreference(context);
            preference.setTitle(R.string.display_cfg_settings_backlight_press_title);
            preference.setSummary(R.string.display_cfg_settings_backlight_press_summary);
            preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean settingsValue = (boolean) newValue;
                    if (settingsValue) {
                        settings.setBacklightWhenPressed(BACKLIGHT_PRESS_VALUE);
                    } else {
                        settings.setBacklightWhenPressed(0);
                    }
                    saveConfiguration();
                    return true;
                }
            });
            // A stored value of 3, for example, shows as checked; unchecking and checking it again
            // writes 5.
            preference.setChecked(settings.getBacklightWhenPressed() > 0);
            preferenceScreen.addPreference(preference);
        }
        {
            CheckBoxPreference preference = new CheckBoxPreference(context);
            preference.setTitle(R.string.display_cfg_settings_autoscroll_title);
            preference.setSummary(R.string.display_cfg_settings_autoscroll_summary);
            preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean settingsValue = (boolean) newValue;
                    if (settingsValue) {
                        settings.setAutoscrollDelaySec(AUTOSCROLL_VALUE);
                    } else {
                        settings.setAutoscrollDelaySec(0);
                    }
                    saveConfiguration();
                    return true;
                }
            });
            preference.setChecked(settings.getAutoscrollDelaySec() > 0);
            preferenceScreen.addPreference(preference);
        }
        {
            CheckBoxPreference preference = new CheckBoxPreference(context);
            preference.setTitle(R.string.display_cfg_settings_invert_colors_title);
            preference.setSummary(R.string.display_cfg_settings_invert_colors_summary);
            preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean settingsValue = (boolean) newValue;
                    settings.setInvertColors(settingsValue);
                    saveConfiguration();
                    return true;
                }
            });
            preference.setChecked(settings.isInvertColors());
            preferenceScreen.addPreference(preference);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getActivity()));
        // The listeners edit this wrapper, and saveConfiguration stores the result.
        settings = new DisplaySettings(getConfiguration());
        populatePreferences();
    }
}
