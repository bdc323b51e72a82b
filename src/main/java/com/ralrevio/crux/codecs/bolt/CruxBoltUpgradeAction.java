/*
 * Defines the int codes for the next step a firmware upgrade needs. An IntDef lets lint check
 * callers, and toString names each code for logs.
 */
package com.ralrevio.crux.codecs.bolt;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import app.log.Log2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressWarnings("unused")
public class CruxBoltUpgradeAction {

    /**
     * Check is required
     */
    public final static int CHECK = 0;

    /**
     * Download is required
     */
    public final static int DOWNLOAD = 1;

    /**
     * Install is required
     */
    public final static int INSTALL = 2;

    /**
     * No action is required
     */
    public final static int NONE = 3;

    /**
     * Verify is required
     */
    public final static int VERIFY = 4;

    @NonNull
    public static String toString(@CruxBoltUpgradeAction.CruxBoltUpgradeActionEnum int value) {
        switch (value) {
            case CHECK:
                return "CHECK";
            case NONE:
                return "NONE";
            case DOWNLOAD:
                return "DOWNLOAD";
            case VERIFY:
                return "VERIFY";
            case INSTALL:
                return "INSTALL";
        }

        // A code outside the five is reported as an assertion and shown with its number, so 7
        // becomes "UNKNOWN_7".
        Log2.reportAssertion(value);
        return "UNKNOWN_" + value;
    }

    /**
     * SOURCE retention means this annotation only guides static checks and is absent at run time.
     */
    @IntDef(value = {CHECK, DOWNLOAD, INSTALL, NONE, VERIFY})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxBoltUpgradeActionEnum {
    }
}
