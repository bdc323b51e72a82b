/*
 * Holds fixed numbers, byte arrays and a default radar configuration as static constants, most of
 * them package-private and each set once, either at declaration or in the static block. The arrays
 * are shared instances, so any code that writes into one changes the value every other user sees.
 */
package app.config2;

import androidx.annotation.NonNull;

import app.units.Distance;
import app.units.Speed;
import app.util2.LocaleUtils;

import com.ralrevio.crux.codecs.bolt.CruxBoltRadarCfg;

import java.util.Locale;

public class RadarConstants {

    public static final int MAX_ATTEMPTS = 5;
    public static final double ZERO_DOUBLE = 0.0;
    public static final double CALIBRATION_A = 2.75;
    public static final double CALIBRATION_B = 2.07;
    public static final double CALIBRATION_C = 2.075;

    static final int SAMPLE_COUNT = 25;
    static final int ANGLE_MAX = 180;
    static final int TIMEOUT_SEC = 60;
    static final int VERSION = 1;

    static final boolean ENABLED_DEFAULT = false;

    static final int MAX_SIZE = 200;
    static final int FIELD_COUNT = 6;
    static final int BASE_INDEX = 0;
    static final int LIMIT_PERCENT = 75;
    static final int NO_INDEX = 0;

    /**
     * Sets the low 32 bits; the L suffix keeps the value a positive long rather than the int -1.
     */
    static final long MASK_ALL = 0xFFFFFFFFL;

    public static final Distance DEFAULT_WEIGHT = Distance.ofMeters(0.17249999940395355);

    @NonNull
    protected static final Locale DEFAULT_LOCALE;

    @NonNull
    protected static final byte[] EMPTY_BYTES;

    @NonNull
    static final int[] PERIOD_TABLE;

    @NonNull
    static final float[] LEVEL_STEPS;

    static final float LOW_SPEED_CEIL;
    static final float HIGH_SPEED_CEIL;

    @NonNull
    static final byte[] FILL_BYTES;

    @NonNull
    static final byte[] ZERO_PAIR;

    @NonNull
    static final byte[] EMPTY_DATA;

    @NonNull
    static final byte[] RADAR_CFG_BYTES;

    static {
        DEFAULT_LOCALE = LocaleUtils.FALLBACK_LOCALE;
        EMPTY_BYTES = new byte[]{};

        PERIOD_TABLE = new int[]{112, 152, 182, 212, 242, 262, 282};
        LEVEL_STEPS = new float[]{(float) 5, (float) 10, (float) 15, (float) 20};

        // Both ceilings are converted from 3 and 4 km/h to metres per second and stored as floats.
        LOW_SPEED_CEIL = (float) Speed.kphToMps(3);
        HIGH_SPEED_CEIL = (float) Speed.kphToMps(4);

        // Ten bytes, each 0xFF.
        FILL_BYTES = new byte[]{
                (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255,
                (byte) 255, (byte) 255, (byte) 255, (byte) 255,
                (byte) 255
        };
        ZERO_PAIR = new byte[]{(byte) 0, (byte) 0};
        EMPTY_DATA = new byte[]{};

        // Default radar config, empty if encoding fails
        final byte[] b = new CruxBoltRadarCfg().encode();
        // encode() runs once at class load on a newly constructed config. A null result falls back
        // to the shared empty array, so RADAR_CFG_BYTES is never null.
        RADAR_CFG_BYTES = b != null ? b : RadarConstants.EMPTY_BYTES;
    }
}
