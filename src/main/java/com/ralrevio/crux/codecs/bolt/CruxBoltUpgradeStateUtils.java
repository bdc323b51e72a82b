/*
 * Turns an upgrade state code into a user-facing string resource in one of two wordings.
 * getStringId gives a resource per state, while getBCDeviceStringId groups states into coarser
 * messages. Both public getters pass the state value to Context.getString as a format argument.
 * Unknown states are reported and fall back to the up-to-date text.
 */
package com.ralrevio.crux.codecs.bolt;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import app.log.Log2;
import com.ralrevio.boltcompanion.R;

public class CruxBoltUpgradeStateUtils {

    public static
    @StringRes
    int getStringId(@CruxBoltUpgradeState.CruxBoltUpgradeStateEnum int value) {
        switch (value) {
            case CruxBoltUpgradeState.UNKNOWN:
                // UNKNOWN shows the same up-to-date text as UP_TO_DATE.
                return R.string.upgrade_state_UP_TO_DATE;
            case CruxBoltUpgradeState.CHECKING:
                return R.string.upgrade_state_CHECKING;
            case CruxBoltUpgradeState.UP_TO_DATE:
                return R.string.upgrade_state_UP_TO_DATE;
            case CruxBoltUpgradeState.DOWNLOADING:
                return R.string.upgrade_state_DOWNLOADING;
            case CruxBoltUpgradeState.AVAILABLE:
                return R.string.upgrade_state_AVAILABLE;
            case CruxBoltUpgradeState.READY_TO_INSTALL:
                return R.string.upgrade_state_READY_TO_INSTALL;
            case CruxBoltUpgradeState.PACKAGE_BAD:
                return R.string.upgrade_state_PACKAGE_BAD;
            case CruxBoltUpgradeState.TRANSFERRING:
                return R.string.upgrade_state_TRANSFERRING;
            case CruxBoltUpgradeState.VERIFYING:
                return R.string.upgrade_state_VERIFYING;
            case CruxBoltUpgradeState.INSTALLING:
                return R.string.upgrade_state_INSTALLING;
            case CruxBoltUpgradeState.INITIALIZING:
                return R.string.upgrade_state_INITIALIZING;
        }

        Log2.reportAssertion(value);
        return R.string.upgrade_state_UP_TO_DATE;
    }

    @NonNull
    public static String getString(@NonNull Context context,
                                   @CruxBoltUpgradeState.CruxBoltUpgradeStateEnum int value) {
        // The state value is passed as a format argument, so the resource can include the number.
        // A string without a placeholder ignores the argument.
        return context.getString(getStringId(value), value);
    }

    /**
     * AVAILABLE and READY_TO_INSTALL share the update-available text, and UNKNOWN shares the
     * up-to-date text, so this wording does not tell those pairs apart.
     */
    @StringRes
    private static int getBCDeviceStringId(@CruxBoltUpgradeState.CruxBoltUpgradeStateEnum int value) {
        switch (value) {
            case CruxBoltUpgradeState.UNKNOWN:
            case CruxBoltUpgradeState.UP_TO_DATE:
                return R.string.update_state_up_to_date;
            case CruxBoltUpgradeState.CHECKING:
                return R.string.update_state_checking_for_update;
            case CruxBoltUpgradeState.DOWNLOADING:
                return R.string.update_state_downloading_update;
            case CruxBoltUpgradeState.AVAILABLE:
            case CruxBoltUpgradeState.READY_TO_INSTALL:
                return R.string.update_state_update_available;
            case CruxBoltUpgradeState.PACKAGE_BAD:
                return R.string.update_state_update_failed;
            case CruxBoltUpgradeState.TRANSFERRING:
                return R.string.update_state_transferring_update;
            case CruxBoltUpgradeState.VERIFYING:
                return R.string.update_state_verifying_update;
            case CruxBoltUpgradeState.INSTALLING:
                return R.string.update_state_installing_update;
            case CruxBoltUpgradeState.INITIALIZING:
                return R.string.update_state_initializing_update;
        }

        // Unknown values are reported and shown as up to date.
        Log2.reportAssertion(value);
        return R.string.update_state_up_to_date;
    }

    @NonNull
    public static String getBCDeviceString(@NonNull Context context,
                                           @CruxBoltUpgradeState.CruxBoltUpgradeStateEnum int value) {
        return context.getString(getBCDeviceStringId(value), value);
    }
}
