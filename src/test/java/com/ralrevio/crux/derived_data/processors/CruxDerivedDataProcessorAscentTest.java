/*
 * Feeds elevation samples one second apart, with 5.0 m travelled per sample, into
 * CruxDerivedDataProcessorAscent. It sums each result's ascent and descent deltas to check that a
 * steady climb counts, that alternating jitter doesn't, the grade and vertical speed values, and
 * that time not moving forward gives no result. A second test drives CruxProcessorRelativeEffort
 * and reads its running total through the overridden callback.
 */
package com.ralrevio.crux.derived_data.processors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ralrevio.crux.processors.CruxProcessorRelativeEffort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CruxDerivedDataProcessorAscentTest {

    /**
     * Sample i is taken at i seconds with 5.0 as the third argument. Each call must return a
     * result, since time always moves forward by 1000 ms here. Returns {total ascent, total
     * descent}.
     */
    private static double[] run(CruxDerivedDataProcessorAscent p, double[] elevations) {
        double ascent = 0;
        double descent = 0;
        for (int i = 0; i < elevations.length; i++) {
            CruxDerivedDataProcessorAscent.CruxDerivedDataProcessorAscentResult r = p.calculate(i * 1000L, elevations[i], 5.0);
            assertNotNull(r);
            ascent += r.getDeltaAscentM();
            descent += r.getDeltaDescentM();
        }
        return new double[]{ascent, descent};
    }

    @Test
    public void climbCountsAndNoiseDoesNot() {
        double[] climb = new double[400];
        for (int i = 0; i < climb.length; i++) {
            // Rises 0.1 m a sample for 300 samples, from 100 m to 130 m, then stays level for the
            // last 100, so the ascent should be near 30 m.
            climb[i] = 100 + Math.min(i, 300) * 0.1;
        }
        double[] res = run(new CruxDerivedDataProcessorAscent(), climb);
        assertEquals(30, res[0], 2.5);
        assertEquals(0, res[1], 0);

        // One metre of jitter up and down for ten minutes adds nothing
        double[] noise = new double[600];
        for (int i = 0; i < noise.length; i++) {
            // Alternates between 100.5 m and 99.5 m every second.
            noise[i] = 100 + ((i % 2 == 0) ? 0.5 : -0.5);
        }
        res = run(new CruxDerivedDataProcessorAscent(), noise);
        assertEquals(0, res[0], 0);
        assertEquals(0, res[1], 0);

        // Grade follows the climb: 0.1 m up for each 5 m travelled is about 1.1 degrees
        CruxDerivedDataProcessorAscent p = new CruxDerivedDataProcessorAscent();
        CruxDerivedDataProcessorAscent.CruxDerivedDataProcessorAscentResult r = null;
        for (int i = 0; i < 120; i++) {
            r = p.calculate(i * 1000L, 100 + i * 0.1, 5.0);
        }
        // atan(0.1 / 5) = atan(0.02), about 1.146 degrees; the last result also reports 0.1 m/s
        // vertical speed over its 1000 ms step.
        assertEquals(Math.toDegrees(Math.atan(0.1 / 5)), r.getGradeDeg(), 0.05);
        assertEquals(0.1, r.getVertSpeedMps(), 0.01);
        assertEquals(1000, r.getDeltaMs());
        // Time that does not move forward gives no result
        assertNull(p.calculate(119_000L, 112, 5.0));
    }

    @Test
    public void relativeEffortGrowsWithHeartRateZone() {
        // A one-element array lets the anonymous subclass store the latest value for the
        // assertions.
        final int[] last = new int[1];
        CruxProcessorRelativeEffort effort = new CruxProcessorRelativeEffort(200, false) {
            @Override
            protected void onRelativeEffort(int id, long absTimeMs, int re) {
                last[0] = re;
            }
        };
        // 30 minutes at 95 % of 200 bpm: 5 points a minute
        for (int i = 0; i < 1800; i++) {
            // Each call adds a 1000 ms delta at 190 bpm, 95 % of the 200 given to the constructor;
            // 1800 seconds at 5 points a minute gives 30 × 5 = 150.
            effort.addHeartrateData(0, i * 1000L, 1000, 190 / 60.0);
        }
        assertEquals(150, last[0]);
        // Deltas of 30 s or more are dropped
        effort.addHeartrateData(0, 0, 30_000, 190 / 60.0);
        assertEquals(150, last[0]);
    }
}
