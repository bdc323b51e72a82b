/*
 * Supplies the main screen's four pages to a legacy FragmentPagerAdapter: workout, workout list,
 * profile, and a settings page whose fragment depends on the primary device's state. Each fragment
 * is built lazily and cached in a field, so repeated getItem calls for the same kind reuse one
 * instance. getSettingsState chooses the settings kind from Bluetooth setup, pairing, connection
 * and device type. getItemId returns that state for the settings position, so a change of state
 * gives the page a new id, and the pager then asks getItem for the matching fragment instead of
 * reusing the old one.
 */
package com.ralrevio.boltcompanion;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.legacy.app.FragmentPagerAdapter;

import app.log.Log2;

import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.service.PrimaryBoltManager;
import com.ralrevio.boltcompanion.ui.profile.ProfileTabFragment;
import com.ralrevio.boltcompanion.ui.settingstab.BCSettingsTabFragmentElemnt;
import com.ralrevio.boltcompanion.ui.settingstab.MiniSettingsTabFragment;
import com.ralrevio.boltcompanion.ui.settingstab.NoBtleSettingsTabFragment;
import com.ralrevio.boltcompanion.ui.settingstab.NotConnectedSettingsTabFragment;
import com.ralrevio.boltcompanion.ui.settingstab.NotPairedSettingsTabFragment;
import com.ralrevio.boltcompanion.ui.settingstab.BCSettingsTabFragmentRnnr;
import com.ralrevio.boltcompanion.ui.settingstab.SettingsTabInstallingFragment;
import com.ralrevio.boltcompanion.ui.views.BCNoBtleOverlayView;
import com.ralrevio.boltcompanion.ui.workouttab.WorkoutTabContainerFragment;
import com.ralrevio.support.ui.workouthistory.WorkoutListFragment;

import java.lang.ref.WeakReference;

public class MainPagerAdapter extends FragmentPagerAdapter {

    @NonNull
    private static final String NAME = "BCMainActivityAdapter";

    /**
     * Set by getSettingsState when a type-3 device is in firmware state 9, and read only when the
     * installing fragment is first built. A later name change does not reach that cached fragment.
     */
    @NonNull
    private String rnnrDeviceName = "ELEMNT RIVAL";
    /**
     * Weak, so the adapter does not keep the context from being collected. Once the context is
     * gone, getSettingsState skips the Bluetooth setup check.
     */
    @NonNull
    private final WeakReference<Context> contextRef;
    private WorkoutTabContainerFragment workoutFragment;
    private WorkoutListFragment workoutsFragment;
    private ProfileTabFragment profileFragment;
    private NoBtleSettingsTabFragment settingsNoBtleFragment;
    private BCSettingsTabFragmentElemnt settingsFragment;
    private BCSettingsTabFragmentRnnr settingsRnnrFragment;
    private SettingsTabInstallingFragment settingsRnnrInstallingFragment;
    private NotPairedSettingsTabFragment settingsNotPairedFragment; // not paired
    private NotConnectedSettingsTabFragment settingsNotConnectedFragment; // not connected
    private MiniSettingsTabFragment settingsMiniFragment;

    public MainPagerAdapter(@NonNull Context context, @NonNull FragmentManager fm) {
        super(fm);
        contextRef = new WeakReference<>(context);
    }

    // Adapter

    public static final int STATE_SETTINGS = 3;
    /**
     * The states start at 3, above the fixed ids 0 to 2 of the other pages, so a settings id from
     * getItemId never matches theirs.
     */
    public static final int STATE_SETTINGS_RNNR = 4;
    public static final int STATE_SETTINGS_MINI = 5;
    public static final int STATE_SETTINGS_NO_BTLE = 6;
    public static final int STATE_SETTINGS_NOT_PAIRED = 7;
    public static final int STATE_SETTINGS_NOT_CONNECTED = 8;
    public static final int STATE_SETTINGS_RNNR_INSTALLING = 9;

    @NonNull
    private Fragment getSettingsElemnt() {
        Log2.verbose(NAME, "getSettingsElemnt");

        if (settingsFragment == null) {
            settingsFragment = new BCSettingsTabFragmentElemnt();
        }

        return settingsFragment;
    }

    @NonNull
    private Fragment getSettingsMini() {
        Log2.verbose(NAME, "getSettingsMini");

        if (settingsMiniFragment == null) {
            settingsMiniFragment = new MiniSettingsTabFragment();
        }

        return settingsMiniFragment;
    }

    @NonNull
    private Fragment getSettingsNoBtle() {
        Log2.verbose(NAME, "getSettingsNoBtle");

        if (settingsNoBtleFragment == null) {
            settingsNoBtleFragment = new NoBtleSettingsTabFragment();
        }

        return settingsNoBtleFragment;
    }

    @NonNull
    private Fragment getSettingsNotConnected() {
        Log2.verbose(NAME, "getSettingsNotConnected");

        if (settingsNotConnectedFragment == null) {
            settingsNotConnectedFragment = new NotConnectedSettingsTabFragment();
        }

        return settingsNotConnectedFragment;
    }

    @NonNull
    private Fragment getSettingsNotPaired() {
        Log2.verbose(NAME, "getSettingsNotPaired");

        if (settingsNotPairedFragment == null) {
            settingsNotPairedFragment = new NotPairedSettingsTabFragment();
        }

        return settingsNotPairedFragment;
    }

    @NonNull
    private Fragment getSettingsRnnr() {
        Log2.verbose(NAME, "getSettingsRnnr");

        if (settingsRnnrFragment == null) {
            settingsRnnrFragment = new BCSettingsTabFragmentRnnr();
        }

        return settingsRnnrFragment;
    }

    @NonNull
    private Fragment getSettingsRnnrInstalling() {
        Log2.verbose(NAME, "getSettingsRnnrInstalling");

        if (settingsRnnrInstallingFragment == null) {
            // Uses the name recorded by the latest getSettingsState; getSettings always calls that
            // method just before this one.
            settingsRnnrInstallingFragment = SettingsTabInstallingFragment.newInstance(rnnrDeviceName);
        }

        return settingsRnnrInstallingFragment;
    }

    /**
     * Checks in order: Bluetooth needs setup, then no primary pair (not paired), then a pair
     * without a device (not connected), then the device type. Types 0, 1, 4 and 5 share the full
     * settings page, type 2 gets the mini page, and type 3 gets the Rnnr page or, in firmware
     * state 9, its installing page.
     */
    public int getSettingsState() {
        Context context = contextRef.get();
        if (context != null && BCNoBtleOverlayView.needsSetup(context)) {
            return STATE_SETTINGS_NO_BTLE;
        }

        Pair<BoltDevice, ?> bs = PrimaryBoltManager.getInstance().getPrimaryBoltAndQuery(true);
        if (bs == null) {
            return STATE_SETTINGS_NOT_PAIRED;
        }

        BoltDevice boltDevice = bs.first;
        if (boltDevice == null) {
            return STATE_SETTINGS_NOT_CONNECTED;
        }

        int deviceType = boltDevice.getType();
        switch (deviceType) {
            case 0:
            case 1:
            case 4:
            case 5:
                return STATE_SETTINGS;
            case 2:
                return STATE_SETTINGS_MINI;
            case 3:

                // state 9: installing
                if (boltDevice.getFwuStatus().getState() == 9) {
                    rnnrDeviceName = boltDevice.getDisplayName();
                    return STATE_SETTINGS_RNNR_INSTALLING;
                } else {
                    return STATE_SETTINGS_RNNR;
                }

            default:
                // An unknown type is reported and yields 0, which is none of the STATE_ values.
                Log2.reportAssertion(deviceType);
                //noinspection ConstantConditions
                return 0;
        }
    }

    @NonNull
    protected Fragment getWorkout() {
        Log2.verbose(NAME, "getWorkout");

        if (workoutFragment == null) {
            workoutFragment = new WorkoutTabContainerFragment();
        }

        return workoutFragment;
    }

    @NonNull
    protected Fragment getWorkouts() {
        Log2.verbose(NAME, "getWorkouts");

        if (workoutsFragment == null) {
            workoutsFragment = new WorkoutListFragment();
        }

        return workoutsFragment;
    }

    // FragmentPagerAdapter

    @Nullable
    @Override
    public Fragment getItem(int position) {
        // Positions outside 0 to 3 return null; getCount fixes the range at four.
        Log2.verboseArg(NAME, "getItem", position);
        switch (position) {
            case 0:
                return getWorkout();
            case 1:
                return getWorkouts();
            case 2:
                return getProfile();
            case 3:
                return getSettings();
        }

        return null;
    }

    @Override
    public int getCount() {
        return 4;
    }

    /**
     * Only the settings page has a changing id. For example, when a paired device goes from not
     * connected to connected with type 2, the id changes from 8 to 5, and the pager builds the
     * mini settings fragment.
     */
    @Override
    public long getItemId(int position) {
        switch (position) {
            case 0:
            case 1:
            case 2:
                return position;
            default:
                return getSettingsState();
        }
    }

    @NonNull
    protected Fragment getProfile() {
        Log2.verbose(NAME, "getProfile");

        if (profileFragment == null) {
            profileFragment = new ProfileTabFragment();
        }

        return profileFragment;
    }

    /**
     * Reads the state again and maps it to its cached fragment. A state with no case, such as the
     * 0 from an unknown device type, is reported and returns null.
     */
    @Nullable
    protected Fragment getSettings() {
        int state = getSettingsState();
        switch (state) {
            case STATE_SETTINGS:
                return getSettingsElemnt();
            case STATE_SETTINGS_RNNR:
                return getSettingsRnnr();
            case STATE_SETTINGS_MINI:
                return getSettingsMini();
            case STATE_SETTINGS_NO_BTLE:
                return getSettingsNoBtle();
            case STATE_SETTINGS_NOT_PAIRED:
                return getSettingsNotPaired();
            case STATE_SETTINGS_NOT_CONNECTED:
                return getSettingsNotConnected();
            case STATE_SETTINGS_RNNR_INSTALLING:
                return getSettingsRnnrInstalling();
        }

        Log2.reportAssertion(state);
        return null;
    }
}
