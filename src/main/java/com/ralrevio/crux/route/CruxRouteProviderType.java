/*
 * Defines the integer codes for route providers and converts them to display names, to the
 * directory keys that CruxRouteId.fromFile reads, and back. Most providers have a named key. Any
 * code without one, such as WAHOO (12) or WAHOO_TMP (13), uses its decimal text, which fromKey
 * parses back, so getKey and fromKey round-trip for every declared code. toString and
 * requiresNetwork report an assertion for an unrecognised code but still return a value.
 */
package com.ralrevio.crux.route;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import app.log.Log2;
import app.util2.TypeConverter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxRouteProviderType {

    @NonNull private static final String TAG = "CruxRouteProviderType";

    /**
     * With SOURCE retention the annotation only guides compile-time and lint checks; at runtime
     * the values are plain ints and nothing rejects an undeclared number.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            NONE, STRAVA, RIDEWITHGPS, WAHOO_PARSE, KOMOOT,
            SINGLETRACKS, MTBPROJECT, WAHOO,
            WAHOO_TMP, WAHOO_ASSET, BBSRACE, BBSCOURSE, WAHOO_EXT_FOLDER
    })
    public @interface CruxRouteProviderTypeEnum {}

    /**
     * 0xFFFF is 65535, the largest value that fits the unsigned 16-bit field written by
     * CruxRouteId.encode, so NONE survives encoding.
     */
    public static final int NONE            = 0xFFFF;
    public static final int STRAVA          = 8;
    public static final int RIDEWITHGPS     = 11;
    @Deprecated
    public static final int WAHOO_PARSE     = 10;
    public static final int KOMOOT          = 18;
    public static final int SINGLETRACKS    = 32;
    public static final int MTBPROJECT      = 33;
    public static final int WAHOO           = 12;

    public static final int WAHOO_TMP       = 13;
    @Deprecated
    public static final int WAHOO_ASSET     = 1001;
    public static final int BBSRACE         = 1002;
    public static final int BBSCOURSE       = 1003;
    @Deprecated
    public static final int WAHOO_EXT_FOLDER= 1004;


    private static final String KEY_STRAVA          = "STRAVA";
    private static final String KEY_RIDEWITHGPS     = "RIDEWITHGPS";
    /**
     * The key "WAHOO" maps to WAHOO_PARSE (10), not to WAHOO (12), so a route directory named
     * WAHOO resolves to code 10.
     */
    private static final String KEY_WAHOO_PARSE     = "WAHOO";
    private static final String KEY_KOMOOT          = "KOMOOT";
    private static final String KEY_SINGLETRACKS    = "SINGLETRACKS";
    private static final String KEY_MTBPROJECT      = "MTBPROJECT";

    private static final String KEY_WAHOO_ASSET     = "ASSET";
    private static final String KEY_BBS_RACE        = "BBS-RACE";
    private static final String KEY_BBS_COURSE      = "BBS-COURSE";
    private static final String KEY_WAHOO_EXT_FOLDER= "EXT_FOLDER";

    @NonNull
    public static String toString(@CruxRouteProviderTypeEnum int proivderType) {
        switch (proivderType) {
            case STRAVA: return "STRAVA";
            case RIDEWITHGPS: return "RIDEWITHGPS";
            case WAHOO_PARSE: return "WAHOO_PARSE";
            case KOMOOT: return "KOMOOT";
            case SINGLETRACKS: return "SINGLETRACKS";
            case MTBPROJECT: return "MTBPROJECT";

            case WAHOO: return "WAHOO";
            case WAHOO_TMP: return "WAHOO_TMP";
            case WAHOO_ASSET: return "WAHOO_ASSET";
            case WAHOO_EXT_FOLDER:
                return "WAHOO_EXT_FOLDER";

            case BBSRACE: return "BBSRACE";
            case BBSCOURSE: return "BBSCOURSE";

            case NONE: return "NONE";
            default:
                // An undeclared code is reported and still gets a readable name, such as
                // "UNKNOWN_99".
                Log2.reportAssertion(proivderType);
                return "UNKNOWN_" + proivderType;
        }
    }

    @CruxRouteProviderTypeEnum
    public static int fromKey(@NonNull String providerKey) {
        switch (providerKey) {
            case KEY_STRAVA: return STRAVA;
            case KEY_RIDEWITHGPS: return RIDEWITHGPS;
            case KEY_WAHOO_PARSE: return WAHOO_PARSE;
            case KEY_KOMOOT: return KOMOOT;
            case KEY_SINGLETRACKS:return SINGLETRACKS;
            case KEY_MTBPROJECT:return MTBPROJECT;

            case KEY_WAHOO_ASSET: return WAHOO_ASSET;
            case KEY_WAHOO_EXT_FOLDER:
                return WAHOO_EXT_FOLDER;
            case KEY_BBS_RACE: return BBSRACE;
            case KEY_BBS_COURSE: return BBSCOURSE;

            default:
                // A key that is not one of the names is tried as a decimal number and returned as
                // is, even when it matches no declared code, so "99" gives 99. A non-numeric
                // unknown key is logged and becomes NONE.
                Integer i = TypeConverter.parseInteger(providerKey);
                if (i == null) {
                    Log2.error(TAG, "fromKey unknown provider key", providerKey);
                    return NONE;
                } else {
                    return (int) i;
                }
        }
    }

    @NonNull
    public static String getKey(@CruxRouteProviderTypeEnum int providerType) {
        switch (providerType) {
            case STRAVA: return KEY_STRAVA;
            case RIDEWITHGPS: return KEY_RIDEWITHGPS;
            case WAHOO_PARSE: return KEY_WAHOO_PARSE;
            case KOMOOT: return KEY_KOMOOT;
            case SINGLETRACKS: return KEY_SINGLETRACKS;
            case MTBPROJECT: return KEY_MTBPROJECT;

            case WAHOO_ASSET: return KEY_WAHOO_ASSET;
            case WAHOO_EXT_FOLDER:
                return KEY_WAHOO_EXT_FOLDER;

            case BBSRACE: return KEY_BBS_RACE;
            case BBSCOURSE: return KEY_BBS_COURSE;

            default:
                // Codes with no named key, including NONE, become their decimal text: WAHOO gives
                // "12" and NONE gives "65535".
                return "" + providerType;
        }
    }

    public static boolean requiresNetwork(@CruxRouteProviderTypeEnum int providerType) {
        switch (providerType) {
            case STRAVA:
            case RIDEWITHGPS:
            case WAHOO:
            case WAHOO_PARSE:
            case KOMOOT:
            case SINGLETRACKS:
            case MTBPROJECT:
            case BBSRACE:
            case BBSCOURSE:
                return true;

            case WAHOO_TMP:
            case WAHOO_ASSET:
            case WAHOO_EXT_FOLDER:
            case NONE:
                return false;
            // Undeclared codes are reported as assertions and treated as not needing the network.
            default:
                Log2.reportAssertion(providerType);
                return false;
        }
    }
}
