/*
 * Static helpers that score running smoothness from a three-axis acceleration sample and map a
 * cadence to a display colour. The score compares the sample's vector magnitude with an
 * acceleration expected for the given speed. The colour blends between fixed colour stops. Nothing
 * is stored between calls.
 */
package app.device.helper;

import android.graphics.Color;
import app.log.PrefixLogger;

public abstract class RunningSmoothnessCalculator {

    private static final String TAG = "RunningSmoothnessCalculator";

    private static final PrefixLogger LOG = new PrefixLogger(TAG);

    private static final double MIN_SPEED = 1.5;
    private static final double MAX_SPEED = 9.0;

    // Expected acceleration magnitude as a linear function of speed
    private static final double SPEED_SLOPE = 7.5;
    /**
     * The expected magnitude is 7.5 × speed + 24.4, so a speed of 4 expects 54.4.
     */
    private static final double SPEED_OFFSET = 24.4;

    /**
     * computeColor blends across the MIN_RPM to MID_RPM range only.
     */
    private static final int MIN_RPM = 60, MID_RPM = 120, MAX_RPM = 150;

    /**
     * Parallel to COLORS: stop i is the normalized position where COLORS[i] applies exactly.
     */
    private static final double[] STOPS = {0f, .5f, 1f};
    private static final RgbColor[] COLORS = {
            new RgbColor(255, 0, 0), new RgbColor(0, 191, 243), new RgbColor(0, 140, 42)
    };

    // Maps the deviation from the expected acceleration onto the smoothness score
    private static final int MIN_SMOOTH_VARIANCE = -20;
    private static final double SMOOTH_SCALE = 40f;
    private static final int BASE_SMOOTH = 50;

    /**
     * speedKmh must lie in MIN_SPEED..MAX_SPEED inclusive. Outside that
     * range, or for the -1 axes of a sample without steps, the result is -1.
     */
    static double calculateSmoothness(double x, double y, double z, double speedKmh) {
        LOG.info("calculateSmoothness x=", x, "y=", y, "z=", z, "spd=", speedKmh);

        if (speedKmh < (MIN_SPEED) || speedKmh > MAX_SPEED) {
            LOG.warn("calculateSmoothness invalid speed", speedKmh, "expect", MIN_SPEED, "to", (MAX_SPEED));
            return -1d;
        }
        // Only x is checked for the no-step marker.
        if (x < 0) {
            return -1d;
        }

        double expectedAcceleration = (SPEED_SLOPE * speedKmh) + SPEED_OFFSET;
        double combinedSampleAmplitude = magnitude(x, y, z);
        // Worked example: at speed 4, the sample (30, 40, 0) has magnitude 50, so (50 − 54.4 + 20)
        // / 40 = 0.39, the fraction becomes 0.61 and the score is 111. A magnitude 20 or more
        // below the expected value clamps to 150; one 20 or more above it clamps to 50.
        double fractionB4Score = (combinedSampleAmplitude - expectedAcceleration - MIN_SMOOTH_VARIANCE) / SMOOTH_SCALE;

        // Clamp the values to be in the expected range
        double smoothnessFraction = 1d - fractionB4Score;

        if (smoothnessFraction < 0d) {
            smoothnessFraction = 0;
        }

        if (smoothnessFraction > 1d) {
            smoothnessFraction = 1d;
        }

        // After clamping, valid scores therefore fall in 50..150.
        double result = BASE_SMOOTH + smoothnessFraction * 100d;

        LOG.info("calculateSmoothness smoothnessFraction=", smoothnessFraction, "smoothness=", result);
        return result;
    }

    private static double magnitude(double x, double y, double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }

    public static int computeColor(final double rpm) {
        final RgbColor color = interpolateColor(rpm, MIN_RPM, MID_RPM, COLORS, STOPS);
        return color.rgb();
    }

    private static RgbColor interpolateColor(final double rpm,
                                             final double min,
                                             final double max,
                                             final RgbColor[] colors,
                                             final double[] stops) {

        // Position of rpm within [min, max], clamped to 0..1; 90 rpm between 60 and 120 gives 0.5.
        final double normalized = Math.min(Math.max((rpm - min) / (max - min), 0), 1);

        int index = 0;
        RgbColor left = null, right = null;
        double localNorm = 0;

        // Finds the first stop at or above the position and blends with the colour before it. A
        // position of 0 matches the first stop and returns its colour unblended.
        for (double stop : stops) {
            if (normalized <= stop) {
                if (index == 0) {
                    return colors[0];
                } else {
                    right = colors[index];
                    index--;
                    left = colors[index];
                    // Position inside the matched segment: 75 rpm is 0.25 overall, which is 0.5
                    // between stops 0 and 0.5.
                    localNorm = (normalized - stops[index]) / (stop - stops[index]);
                }
                break;
            }
            ++index;
        }

        // Used only when no stop matched; the last colour is then returned.
        if (right == null) {
            return colors[colors.length - 1];
        }

        final int leftR = left.red();
        final int leftG = left.green();
        final int leftB = left.blue();
        final int rightR = right.red();
        final int rightG = right.green();
        final int rightB = right.blue();

        // The cast truncates: halfway between (255, 0, 0) and (0, 191, 243) gives (127, 95, 121).
        final int localR = (int) (leftR + (rightR - leftR) * localNorm);
        final int localG = (int) (leftG + (rightG - leftG) * localNorm);
        final int localB = (int) (leftB + (rightB - leftB) * localNorm);

        return new RgbColor(localR, localG, localB);
    }

    private static class RgbColor {
        private final int red;
        private final int green;
        private final int blue;

        public RgbColor(final int r, final int g, final int b) {
            red = r;
            green = g;
            blue = b;
        }

        public int blue() {
            return blue;
        }

        /**
         * Color.rgb packs the channels into an Android colour int with full opacity.
         */
        public int rgb() {
            return Color.rgb(red, green, blue);
        }

        public int green() {
            return green;
        }

        public int red() {
            return red;
        }
    }
}
