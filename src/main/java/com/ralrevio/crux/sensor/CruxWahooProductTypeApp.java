/*
 * Identifies which app build the code runs in and derives names, device codes and flags from that
 * identity. fromAppToken matches substrings of a token against the code names from getAppCodeName,
 * so the two must stay in step. The other methods switch on the resulting int to choose a log file
 * prefix, a display name, a cloud flag or the matching CruxWahooProductTypeDevice code. Unlisted
 * values go through Log2.reportAssertion and fall back to an empty string, false or APPLICATION
 * rather than throwing.
 */
package com.ralrevio.crux.sensor;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import app.log.Log2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxWahooProductTypeApp {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ELEMNT, ELEMNT_BOLT, ELEMNT_MINI, ELEMNT_RIVAL, ELEMNT_ROAM, BACA, BICA, UBERDROID,
            UBER, RUNFITDROID, RUNFIT, SMWDROID, SMW, UTILDROID, UNKNOWN, ELEMNT_BOLT2, TICKR })
    public @interface CruxWahooProductTypeAppEnum {}

    public static final int ELEMNT       =  0; // "ELEMNT" in App token

    public static final int ELEMNT_BOLT  =  1;

    /**
     * ELEMNT_BOLT2 is 15, out of order with its siblings; across the class, each code from 0 to 16
     * is used exactly once.
     */
    public static final int ELEMNT_BOLT2 = 15;

    public static final int ELEMNT_MINI  =  2;
    public static final int ELEMNT_RIVAL =  3;
    public static final int ELEMNT_ROAM  =  4;
    public static final int BACA         =  5;
    public static final int BICA         =  6; // "ELEMNT APP" in App token

    public static final int TICKR        = 16;

    public static final int UBERDROID    =  7;
    public static final int UBER         =  8;

    public static final int UTILDROID    = 13;

    public static final int RUNFITDROID  =  9;
    public static final int RUNFIT       = 10;
    public static final int SMWDROID     = 11;
    public static final int SMW          = 12; // 7MW

    public static final int UNKNOWN      = 14;
    
    /**
     * @return the app type whose code name is found in the given app token, else UNKNOWN
     */
    public static int fromAppToken(@NonNull String elemntAppToken) {

        // "ELEMNT BOLT2" contains "ELEMNT BOLT", so it is checked first
        if (elemntAppToken.contains(getAppCodeName(ELEMNT_BOLT2))) {
            return ELEMNT_BOLT2;
        }
        // BOLT, MINI, RIVAL and ROAM are all tested before plain ELEMNT, since each of their names
        // contains "ELEMNT"; e.g. "ELEMNT ROAM" would otherwise give ELEMNT. Matching is
        // case-sensitive, as String.contains is.
        if (elemntAppToken.contains(getAppCodeName(ELEMNT_BOLT))) {
            return ELEMNT_BOLT;
        }
        if (elemntAppToken.contains(getAppCodeName(ELEMNT_MINI))) {
            return ELEMNT_MINI;
        }
        if (elemntAppToken.contains(getAppCodeName(ELEMNT_RIVAL))) {
            return ELEMNT_RIVAL;
        }
        if (elemntAppToken.contains(getAppCodeName(ELEMNT_ROAM))) {
            return ELEMNT_ROAM;
        }
        
        // Checked before ELEMNT, as "ELEMNT APP" also contains "ELEMNT"
        if (elemntAppToken.contains(getAppCodeName(BICA)) || elemntAppToken.contains("ELEMNT APP")) {
            return BICA;
        }
        
        // Reached only when no longer ELEMNT name matched, so a token holding just "ELEMNT" maps
        // to ELEMNT (0).
        if (elemntAppToken.contains(getAppCodeName(ELEMNT))) {
            return ELEMNT;
        }
        
        if (elemntAppToken.contains(getAppCodeName(BACA))) {
            return BACA;
        }

        // UBERDROID is tested before UBER because "UBERDROID" contains "UBER". A token that
        // contains "FITNESS" but neither code name also maps to UBER, matching the display name
        // that getAppNiceName gives both.
        if (elemntAppToken.contains(getAppCodeName(UBERDROID))) {
            return UBERDROID;
        }
        if (elemntAppToken.contains(getAppCodeName(UBER)) || elemntAppToken.contains("FITNESS")) {
            return UBER;
        }

        // As with UBER, the DROID form is tested first because "RUNFITDROID" contains "RUNFIT";
        // the same holds for "7MWDROID" and "7MW" below.
        if (elemntAppToken.contains(getAppCodeName(RUNFITDROID))) {
            return RUNFITDROID;
        }
        if (elemntAppToken.contains(getAppCodeName(RUNFIT))) {
            return RUNFIT;
        }

        if (elemntAppToken.contains(getAppCodeName(SMWDROID))) {
            return SMWDROID;
        }
        if (elemntAppToken.contains(getAppCodeName(SMW))) {
            return SMW;
        }

        if (elemntAppToken.contains(getAppCodeName(UTILDROID))) {
            return UTILDROID;
        }

        if (elemntAppToken.contains(getAppCodeName(TICKR))) {
            return TICKR;
        }
        
        // A token that contains none of the code names, and neither "ELEMNT APP" nor "FITNESS",
        // falls through to UNKNOWN; no assertion is reported here.
        return UNKNOWN;
    }
    
    /**
     * @return the log file name prefix
     */
    @NonNull public static String getLogFileNamePrefix(int wahooProductTypeApp) {
        // Nine app types have a prefix, and the four ELEMNT, BOLT, ROAM and BOLT2 types share
        // "BoltApp". MINI, RIVAL, BICA, UBER, RUNFIT, SMWDROID, SMW and UNKNOWN fall out of the
        // switch, are reported through Log2 and get an empty prefix.
        switch (wahooProductTypeApp) {
            case ELEMNT:
            case ELEMNT_BOLT:
            case ELEMNT_ROAM:
            case ELEMNT_BOLT2:
                return "BoltApp";

            case UBERDROID:
                return "RalreVio";

            case RUNFITDROID:
                return "RunFit";

            case TICKR:
                return "Tickr";

            case BACA:
                return "BACA";
                
            case UTILDROID:
                return "WahooUtility";
        }

        Log2.reportAssertion(wahooProductTypeApp);
        return "";
    }

    public static boolean isCloudApp(int wahooProductTypeApp) {
        // Returns true only for BACA, BICA, UBERDROID and UBER. The RUNFIT, 7MW, utility and
        // UNKNOWN types give false without an assertion; only a value outside all seventeen codes
        // is reported.
        switch (wahooProductTypeApp) {
            case ELEMNT:
            case ELEMNT_BOLT:
            case ELEMNT_MINI:
            case ELEMNT_RIVAL:
            case ELEMNT_ROAM:
            case ELEMNT_BOLT2:
            case TICKR:
                return false;
                
            case BACA:
            case BICA:
            case UBERDROID:
            case UBER:
                return true;
                
            case RUNFITDROID:
            case RUNFIT:
            case SMWDROID:
            case SMW:
            case UTILDROID:
            case UNKNOWN:
                break;
            default:
                Log2.reportAssertion(wahooProductTypeApp);
                break;
        }
        return false;
    }

    
    /**
     * @return the name of the App as a string
     */
    @NonNull
    public static String getAppCodeName(int wahooProductTypeApp) {
        // These strings are the substrings that fromAppToken searches for, so changing one changes
        // how tokens are classified. SMWDROID and SMW use "7MWDROID" and "7MW" as their text.
        switch (wahooProductTypeApp) {
            case ELEMNT:        return "ELEMNT";
            case ELEMNT_BOLT2:  return "ELEMNT BOLT2";
            case ELEMNT_BOLT:   return "ELEMNT BOLT";
            case ELEMNT_MINI:   return "ELEMNT MINI";
            case ELEMNT_RIVAL:  return "ELEMNT RIVAL";
            case ELEMNT_ROAM:   return "ELEMNT ROAM";
            case BACA:          return "BACA";
            case BICA:          return "BICA";
            case UBERDROID:     return "UBERDROID";
            case UBER:          return "UBER";
            case RUNFITDROID:   return "RUNFITDROID";
            case RUNFIT:        return "RUNFIT";
            case SMWDROID:      return "7MWDROID";
            case SMW:           return "7MW";
            case UTILDROID:     return "UTILDROID";
            case TICKR:         return "TICKR";
            case UNKNOWN:       return "UNKNOWN";
        }

        Log2.reportAssertion(wahooProductTypeApp);
        return "";
    }

    /**
     * @return a user-friendly name of the App for display on a screen
     */
    @NonNull
    public static String getAppNiceName(int wahooProductTypeApp) {
        // Several app types share a display name: BACA and BICA both show "ELEMNT APP", and
        // UBERDROID and UBER both show "FITNESS". A display name therefore cannot be mapped back
        // to one code; fromAppToken's extra checks for those two strings pick BICA and UBER.
        switch (wahooProductTypeApp) {
            case ELEMNT:        return "ELEMNT";
            case ELEMNT_BOLT:   return "ELEMNT BOLT";
            case ELEMNT_MINI:   return "ELEMNT MINI";
            case ELEMNT_RIVAL:  return "ELEMNT RIVAL";
            case ELEMNT_ROAM:   return "ELEMNT ROAM";
            case ELEMNT_BOLT2:  return "ELEMNT BOLT2";
            case BACA:
            case BICA:          return "ELEMNT APP";
            case UBERDROID:
            case UBER:          return "FITNESS";
            case RUNFITDROID:
            case RUNFIT:        return "RUNFIT";
            case SMWDROID:
            case SMW:           return "7MW";
            case UTILDROID:     return "UTILITY";
            case TICKR:         return "TICKR";
            case UNKNOWN:       return "UNKNOWN";
        }

        Log2.reportAssertion(wahooProductTypeApp);
        return "";
    }

    public static int getCruxWahooProductTypeDevice(int wahooProductTypeApp) {
        // Maps each ELEMNT app type to the device code of the same name, and TICKR to TICKR_X (8),
        // not TICKR (7). Every other app type, and any unlisted value after an assertion, yields
        // APPLICATION (0).
        switch (wahooProductTypeApp) {
            case ELEMNT :
                return CruxWahooProductTypeDevice.ELEMNT;
            case ELEMNT_BOLT:
                return CruxWahooProductTypeDevice.ELEMNT_BOLT;
            case ELEMNT_BOLT2:
                return CruxWahooProductTypeDevice.ELEMNT_BOLT2;
            case ELEMNT_RIVAL:
                return CruxWahooProductTypeDevice.ELEMNT_RIVAL;
            case ELEMNT_ROAM:
                return CruxWahooProductTypeDevice.ELEMNT_ROAM;
            case ELEMNT_MINI:
                return CruxWahooProductTypeDevice.ELEMNT_MINI;
            case TICKR:
                return CruxWahooProductTypeDevice.TICKR_X;
            case UNKNOWN:
            case BACA:
            case BICA:
            case UBER:
            case UBERDROID:
            case SMW:
            case SMWDROID:
            case RUNFIT:
            case RUNFITDROID:
            case UTILDROID:
                break;
            default :
                Log2.reportAssertion(wahooProductTypeApp);
                break;
        }
        return CruxWahooProductTypeDevice.APPLICATION;
    }
    
    public static int fromCruxBoltType(int cruxBoltInfoBoltType) {
        // Translates a 0..5 type number into this class's codes, which are numbered differently;
        // e.g. 5 maps to ELEMNT_BOLT2 (15). Any other input, including negatives, returns UNKNOWN
        // without an assertion.
        switch (cruxBoltInfoBoltType) {
            case 0 /* Elemnt */:
                return ELEMNT;
            case 1 /* Bolt */:
                return ELEMNT_BOLT;
            case 2 /* Mini */:
                return ELEMNT_MINI;
            case 3 /* Rival */:
                return ELEMNT_RIVAL;
            case 4 /* Roam */:
                return ELEMNT_ROAM;
            case 5 /* Bolt2 */:
                return ELEMNT_BOLT2;    
        }
        return UNKNOWN;
    }
}
