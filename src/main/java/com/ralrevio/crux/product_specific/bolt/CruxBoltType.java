/*
 * Defines numeric device-type codes and converts between them and external product codes, display
 * names and capability checks. Codes come either from an app product code through a fixed table or
 * from a DeviceType through fromProductType, which maps the enum and turns UNKNOWN into null. The
 * name and capability methods report an assertion for non-null codes outside the six known ones.
 */
package com.ralrevio.crux.product_specific.bolt;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.sensor.model.DeviceType;

import com.ralrevio.crux.CruxObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxBoltType {

    public static final int ELEMNT = 0;
    public static final int BOLT = 1;
    @SuppressWarnings("unused") public static final int MINI = 2;
    @SuppressWarnings("unused") public static final int RIVAL = 3;
    @SuppressWarnings("unused") public static final int ROAM = 4;
    @SuppressWarnings("unused") public static final int BOLT2 = 5;

    /**
     * UNKNOWN is 255, outside the range 0 to 5, and is the fallback of both conversion methods;
     * toString and the capability checks still treat it as an unexpected value.
     */
    public static final int UNKNOWN = 255;

    @NonNull
    public static String toString(int cruxBoltType) {
        switch (cruxBoltType) {
            case ELEMNT:
                return "ELEMNT";
            case BOLT:
                return "BOLT";
            case MINI:
                return "MINI";
            case RIVAL:
                return "RNNR";
            case ROAM:
                return "ROAM";
            case BOLT2:
                return "BOLT2";
        }
        // Reached only for codes the switch does not list; 255, for example, reports an assertion
        // and gives "UNKNOWN_255".
        Log2.reportAssertion(cruxBoltType);
        return "UNKNOWN_" + cruxBoltType;
    }

    public static int fromCruxWahooProductTypeApp(int cruxWahooProductTypeApp) {
        switch (cruxWahooProductTypeApp) {
            // The input numbering differs from this class's: input 15 maps to 5, and unlisted
            // inputs such as 5 to 14 give 255.
            case 0: return ELEMNT;
            case 1: return BOLT;
            case 2: return MINI;
            case 3: return RIVAL;
            case 4: return ROAM;
            case 15: return BOLT2;
            default: return UNKNOWN;
        }
    }

    @Nullable
    public static Integer fromProductType(@NonNull DeviceType deviceType) {
        int cruxBoltType = from_product_type(deviceType.getCode());
        // Turns the 255 fallback into null, so callers have to handle a device that did not match.
        return cruxBoltType == UNKNOWN ? null : cruxBoltType;
    }

    @NonNull
    public static String getBtleBaseName(int cruxBoltType) {
        return get_btle_base_name(cruxBoltType);
    }

    /**
     * Whether the given CruxBoltType is a bike computer.
     */
    public static boolean isBikeComputer(@Nullable Integer cruxBoltType) {
        // Null gives false without an assertion, unlike an unknown code.
        if (cruxBoltType == null) {
            return false;
        }
        switch (cruxBoltType) {
            case ELEMNT:
            case BOLT:
            case MINI:
                return true;
            case RIVAL:
                return false;
            case ROAM:
            case BOLT2:
                return true;
            default:
                Log2.reportAssertion(cruxBoltType);
                return false;
        }
    }

    /**
     * Whether the given CruxBoltType is a watch.
     */
    public static boolean isWatch(@Nullable Integer cruxBoltType) {
        if (cruxBoltType == null) {
            return false;
        }
        // The mirror of isBikeComputer for the six known codes: only code 3 gives true, and
        // unknown codes give false in both methods.
        switch (cruxBoltType) {
            case ELEMNT:
            case BOLT:
            case MINI:
                return false;
            case RIVAL:
                return true;
            case ROAM:
            case BOLT2:
                return false;
            default:
                Log2.reportAssertion(cruxBoltType);
                return false;
        }
    }

    public static boolean supportsNordic(int cruxBoltType) {
        // Only code 5 gives true.
        switch (cruxBoltType) {
            case ELEMNT:
            case BOLT:
            case MINI:
            case RIVAL:
            case ROAM:
                return false;
            case BOLT2:
                return true;
            default:
                Log2.reportAssertion(cruxBoltType);
                return false;
        }
    }

    @IntDef(value = {ELEMNT, BOLT, MINI, RIVAL, ROAM, BOLT2, UNKNOWN})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxBoltTypeEnum {
    }

    /**
     * A code that DeviceType does not recognise and a recognised type outside the six listed both
     * give UNKNOWN.
     */
    private static int     from_product_type(int deviceCode) {
        DeviceType type = DeviceType.fromCode(deviceCode);
        if (type == null) return UNKNOWN;
        switch (type) {
            case WAHOO_ELEMNT:
                return ELEMNT;
            case WAHOO_ELEMNT_BOLT:
                return BOLT;
            case WAHOO_ELEMNT_MINI:
                return MINI;
            case WAHOO_ELEMNT_RIVAL:
                return RIVAL;
            case WAHOO_ELEMNT_ROAM:
                return ROAM;
            case WAHOO_ELEMNT_BOLT2:
                return BOLT2;
            default:
                return UNKNOWN;
        }
    }
    @NonNull private static String  get_btle_base_name(int type) {
        // The advertised name starts with the type's name; the sensor id in hex follows it.
        return toString(type);
    }

    static {
        // Runs the shared library check once, when the class is first used.
        CruxObject.checkLoadCrux();
    }

}
