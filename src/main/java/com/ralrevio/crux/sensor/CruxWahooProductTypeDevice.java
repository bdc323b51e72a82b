/*
 * Numbers the product types of devices and converts other representations into those numbers.
 * fromProductType maps the DeviceType enum and fromBoltAppType maps a small integer code. Both
 * return a boxed Integer that is null when no product number applies, so callers must check for
 * null before unboxing. The numbers have gaps at 4, 5, 12, 20, 21, 24 and 25 and are declared out
 * of order; APPLICATION (0) is what CruxWahooProductTypeApp returns for app types with no device.
 */
package com.ralrevio.crux.sensor;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.sensor.model.DeviceType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxWahooProductTypeDevice {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({APPLICATION, MELNOMEX, STAGES_POWER, RFLKT, RPM_CADENCE , MELNOMEX_SNAP,
            MAGELLAN_ECHO, MAGELLAN_BOISE, SPINR_SC, COREHF_GYM_CONNECT, GYM_ID,
            GEMSAFE_GEMSETST, GEMSAFE,
            CAPSTONE, BLUE_SC,
            MELNOMEX_CORE, TICKR,
            TICKR_X, TICKR_RUN, RFLKT_PLUS,
            ELEMNT, ELEMNT_BOLT, ELEMNT_BOLT2, GEM_CSAFE_DIAGNOSTIC, GEM_ASSAULT_AIR_BIKE,
            ELEMNT_MINI, MELNOMEX_BIKE, ELEMNT_RIVAL, MELNOMEX_CLIMB, TICKR_FIT, ELEMNT_ROAM, GEMNFC_GEMSAFE,
            MINI_GPS, WAHOO_HEADWIND, RPM_SPEED, POWER_PEDALS, DIRCON_ETHERNET })
    public @interface CruxWahooProductTypeDeviceEnum {}

    public static final int APPLICATION = 0;

    public static final int MELNOMEX = 1;
    public static final int STAGES_POWER = 2;
    public static final int RFLKT = 3;

    public static final int RPM_CADENCE = 6;

    public static final int RPM_SPEED  = 26;

    public static final int POWER_PEDALS  = 41;

    public static final int TICKR = 7;

    public static final int TICKR_X = 8;

    public static final int RFLKT_PLUS = 9;

    public static final int TICKR_RUN = 10;

    public static final int BLUE_SC = 11;

    public static final int CAPSTONE = 13;

    public static final int MAGELLAN_ECHO = 14;

    public static final int MAGELLAN_BOISE = 15;

    public static final int MELNOMEX_SNAP = 16;

    public static final int COREHF_GYM_CONNECT = 17;

    public static final int GYM_ID = 18;

    public static final int SPINR_SC = 19;

    /**
     * The ELEMNT family uses 28, 30, 31, 33, 37 and 43, the values that
     * CruxWahooProductTypeApp.getCruxWahooProductTypeDevice returns for its ELEMNT types.
     */
    public static final int ELEMNT = 28;

    public static final int ELEMNT_BOLT = 31;

    public static final int ELEMNT_BOLT2 = 43;

    public static final int ELEMNT_ROAM = 37;

    public static final int ELEMNT_MINI = 30;

    public static final int ELEMNT_RIVAL = 33;

    public static final int MELNOMEX_CLIMB = 34;

    public static final int TICKR_FIT = 35;

    public static final int GEM_CSAFE_DIAGNOSTIC = 27;

    public static final int GEM_ASSAULT_AIR_BIKE = 29;

    public static final int GEMSAFE_GEMSETST = 22;

    public static final int GEMSAFE = 23;

    public static final int GEMNFC_GEMSAFE = 36;

    public static final int MINI_GPS = 38;

    public static final int WAHOO_HEADWIND = 39;

    public static final int MELNOMEX_CORE = 40;

    public static final int MELNOMEX_BIKE = 32;

    public static final int DIRCON_ETHERNET = 42;
    
    /**
     * @param deviceType the device type
     * @return the product number for the device type, or null if it has none
     */
    @Nullable
    public static Integer fromProductType(@NonNull DeviceType deviceType) {

        // Any DeviceType that is not listed falls to default and gives null without an assertion.
        // Some product numbers are never returned here, among them APPLICATION, STAGES_POWER,
        // CAPSTONE, COREHF_GYM_CONNECT, GYM_ID, SPINR_SC, every GEM code and MINI_GPS.
        switch (deviceType) {
            case WAHOO_MELNOMEX:
                return MELNOMEX;

            case WAHOO_RFLKT:
                return RFLKT;

            case WAHOO_RPM:
                return RPM_CADENCE;

            case WAHOO_RPM_SPEED:
                return RPM_SPEED;
                
            case WAHOO_TICKR:
                return TICKR;

            case WAHOO_TICKR_X:
                return TICKR_X;

            case WAHOO_RFLKT_PLUS:
                return RFLKT_PLUS;

            case WAHOO_TICKR_RUN:
                return TICKR_RUN;

            case WAHOO_BLUESC:
                return BLUE_SC;

            case MAGELLAN_ECHO:
                return MAGELLAN_ECHO;

            case MAGELLAN_BOISE:
                return MAGELLAN_BOISE;

            case WAHOO_MELNOMEX_SNAP:
                return MELNOMEX_SNAP;

            case WAHOO_ELEMNT:
                return ELEMNT;

            case WAHOO_ELEMNT_BOLT:
                return ELEMNT_BOLT;

            case WAHOO_ELEMNT_BOLT2:
                return ELEMNT_BOLT2;

            case WAHOO_ELEMNT_ROAM:
                return ELEMNT_ROAM;

            case WAHOO_ELEMNT_MINI:
                return ELEMNT_MINI;

            case WAHOO_ELEMNT_RIVAL:
                return ELEMNT_RIVAL;

            case WAHOO_MELNOMEX_CLIMB:
                return MELNOMEX_CLIMB;

            case WAHOO_TICKR_FIT:
                return TICKR_FIT;

            // Both pedal sides map to POWER_PEDALS (41), so the result cannot tell left from
            // right.
            case WAHOO_POWER_PEDALS_LEFT:
            case WAHOO_POWER_PEDALS_RIGHT:
                return POWER_PEDALS;
                
            case WAHOO_HEADWIND:
                return WAHOO_HEADWIND;

            case WAHOO_MELNOMEX_CORE:
                return MELNOMEX_CORE;

            case WAHOO_MELNOMEX_BIKE:
                return MELNOMEX_BIKE;
                
            case WAHOO_DIRCON_ETHERNET:
                return DIRCON_ETHERNET;

                
            default:
                break;
        }

        return null;
    }

    @Nullable
    public static Integer fromBoltAppType(int boltAppType) {
        // This 0..3 numbering differs from the 0..5 one in
        // CruxWahooProductTypeApp.fromCruxBoltType: here 2 is ROAM and 3 is BOLT2, and MINI and
        // RIVAL have no code. Any other value is reported through Log2 and yields null.
        switch (boltAppType) {
            case 0: return ELEMNT;
            case 1: return ELEMNT_BOLT;
            case 2: return ELEMNT_ROAM;
            case 3: return ELEMNT_BOLT2;
            default:
                Log2.reportAssertion("fromBoltappType unhandled", boltAppType);
        }
        return null;
    }

}
