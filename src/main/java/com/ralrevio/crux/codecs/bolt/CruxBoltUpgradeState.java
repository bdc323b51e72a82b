/*
 * Lists the firmware upgrade states 0x0000 through 0x000A and classifies them. toString names each
 * state for logs, isInProgress separates active work from idle states, and getUpgradeAction maps a
 * state to the CruxBoltUpgradeAction code for the next step. Each switch reports an unknown value
 * through Log2.reportAssertion and gives a neutral result instead of throwing.
 */
package com.ralrevio.crux.codecs.bolt;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import app.log.Log2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressWarnings({"unused", "WeakerAccess"})
public class CruxBoltUpgradeState {

    /**
     * State is unknown.
     */
    public static final int UNKNOWN = 0x0000;
    /**
     * Checking for an update.
     */
    public static final int CHECKING = 0x0001;
    /**
     * Software is up to date.
     */
    public static final int UP_TO_DATE = 0x0002;
    /**
     * Package is being downloaded.
     */
    public static final int DOWNLOADING = 0x0003;
    /**
     * An update is available to be downloaded.
     */
    public static final int AVAILABLE = 0x0004;
    /**
     * Package can now be installed.
     */
    public static final int READY_TO_INSTALL = 0x0005;
    /**
     * A package has been downloaded but failed verification or is otherwise invalid.
     */
    public static final int PACKAGE_BAD = 0x0006;
    /**
     * The update image is being transferred to the sensor.
     */
    public static final int TRANSFERRING = 0x0007;
    /**
     * The update is being verified on the sensor.
     */
    public static final int VERIFYING = 0x0008;
    /**
     * The update is being installed to the sensor.
     */
    public static final int INSTALLING = 0x0009;
    /**
     * Temporary state for initializing Update.
     */
    public static final int INITIALIZING = 0x000A;

    @NonNull
    public static String toString(@CruxBoltUpgradeState.CruxBoltUpgradeStateEnum int value) {
        switch (value) {
            case UNKNOWN:
                return "UNKNOWN";
            case CHECKING:
                return "CHECKING";
            case UP_TO_DATE:
                return "UP_TO_DATE";
            case AVAILABLE:
                return "AVAILABLE";
            case READY_TO_INSTALL:
                return "READY_TO_INSTALL";
            case PACKAGE_BAD:
                return "PACKAGE_BAD";
            case TRANSFERRING:
                return "TRANSFERRING";
            case VERIFYING:
                return "VERIFYING";
            case INSTALLING:
                return "INSTALLING";
            case INITIALIZING:
                return "INITIALIZING";
            case DOWNLOADING:
                return "DOWNLOADING";
        }
        // Unknown values come back as "ERR", unlike CruxBoltUpgradeAction.toString, which appends
        // the number.
        Log2.reportAssertion(value);
        return "ERR";
    }

    public static boolean isInstalling(@CruxBoltUpgradeState.CruxBoltUpgradeStateEnum int value) {
        // Only INSTALLING counts here, so TRANSFERRING and VERIFYING return false even though
        // isInProgress treats them as active.
        return value == INSTALLING;
    }

    // True for the five states in which a download, transfer, verification, installation or
    // initialisation is under way. CHECKING counts as not in progress.
    public static boolean isInProgress(@CruxBoltUpgradeState.CruxBoltUpgradeStateEnum int value) {
        switch (value) {
            case TRANSFERRING:
            case VERIFYING:
            case INSTALLING:
            case INITIALIZING:
            case DOWNLOADING:
                return true;

            case AVAILABLE:
            case CHECKING:
            case PACKAGE_BAD:
            case READY_TO_INSTALL:
            case UNKNOWN:
            case UP_TO_DATE:
                return false;

            // An unknown value is reported and treated as not in progress.
            default:
                Log2.reportAssertion(value);
                return false;
        }
    }

    // AVAILABLE leads to DOWNLOAD and READY_TO_INSTALL leads to INSTALL. UNKNOWN, PACKAGE_BAD and
    // UP_TO_DATE all ask for a fresh CHECK, and every active state, CHECKING included, asks for
    // NONE.
    @CruxBoltUpgradeAction.CruxBoltUpgradeActionEnum
    public static int getUpgradeAction(@CruxBoltUpgradeState.CruxBoltUpgradeStateEnum int value) {
        switch (value) {
            case UNKNOWN:
            case PACKAGE_BAD:
            case UP_TO_DATE:
                return CruxBoltUpgradeAction.CHECK;

            case CHECKING:
            case TRANSFERRING:
            case VERIFYING:
            case INSTALLING:
            case INITIALIZING:
            case DOWNLOADING:
                return CruxBoltUpgradeAction.NONE;

            case AVAILABLE:
                return CruxBoltUpgradeAction.DOWNLOAD;

            case READY_TO_INSTALL:
                return CruxBoltUpgradeAction.INSTALL;

            default:
                // An unknown state asks for no action, so callers take no step on a value they
                // cannot classify.
                Log2.reportAssertion(value);
                return CruxBoltUpgradeAction.NONE;
        }
    }

    // Must list every constant above to keep lint checks complete, and it has no effect at run
    // time.
    @IntDef(value = {UNKNOWN, CHECKING, UP_TO_DATE, DOWNLOADING, AVAILABLE, READY_TO_INSTALL,
            PACKAGE_BAD, TRANSFERRING, VERIFYING, INSTALLING, INITIALIZING})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxBoltUpgradeStateEnum {
    }
}
