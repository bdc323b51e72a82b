package com.ralrevio.crux.codecs.bolt;

/**
 * The core's map between the app's ANT sensor types (AntSensorType) and the ANT+ device type
 * numbers the ANT+ device profiles give them.
 */
final class CruxBoltAntTypes {

    private CruxBoltAntTypes() {}

    private static final int[][] TYPES = {
            {0x00, 122}, // bike cadence
            {0x01, 11},  // bike power
            {0x02, 123}, // bike speed
            {0x03, 121}, // bike speed and cadence
            {0x04, 120}, // heart rate
            {0x05, 124}, // stride (foot pod)
            {0x06, 17},  // fitness equipment
            {0x07, 31},  // muscle oxygen
            {0x08, 34},  // shifting
            {0x09, 48},  // tyre pressure
            {0x0D, 40},  // bike radar
            {0x0E, 20},  // light electric vehicle
    };

    /** The ANT+ device type of the app's sensor type; 0 when it has none. */
    static int antPlusDeviceType(int sensorType) {
        for (int[] t : TYPES) if (t[0] == sensorType) return t[1];
        return 0;
    }

    /** The app's sensor type of an ANT+ device type; 0xFFFF (unknown) when there is none. */
    static int sensorType(int antPlusDeviceType) {
        for (int[] t : TYPES) if (t[1] == antPlusDeviceType) return t[0];
        return 0xFFFF;
    }
}
