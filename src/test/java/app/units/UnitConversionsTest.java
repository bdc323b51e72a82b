/*
 * Checks the unit conversions for speed, pace, distance and time against values worked out by
 * hand.
 */
package app.units;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnitConversionsTest {

    @Test
    public void speedConvertsBetweenKphAndMetersPerSecond() {
        // 36 km/h divided by 3.6 gives 10 m/s, and 10 m/s is 36,000 m an hour, or 22.369 mph at
        // 1609.344 m to the mile.
        assertEquals(10.0, Speed.fromKph(36).getValue(), 1e-9);
        assertEquals(36.0, Speed.mpsToKilometersPerHour(10), 1e-9);
        assertEquals(22.369, Speed.fromMps(10).milesPerHour(), 1e-3);
    }

    @Test
    public void paceIsCappedForStandingStill() {
        assertEquals(99.0, Speed.limitPace(0, 99.0), 0);
        // Pace in minutes per kilometre is 1000 / 60 / speed, so 4 m/s gives 16.6667 / 4, about
        // 4.17.
        assertEquals(16.6667 / 4, Speed.limitPace(4, 99.0), 1e-9);
        // At 0.1 m/s the pace would be about 166.7, above the 99 limit, so the limit is returned,
        // as it is for a speed of zero.
        assertEquals(99.0, Speed.limitPace(0.1, 99.0), 0);
    }

    @Test
    public void distanceUnitsRoundTrip() {
        assertEquals(1.8, Distance.fromCentimeters(180).meters(), 1e-9);
        // wheel circumferences are stored in millimeters and used in meters
        assertEquals(2.096, Distance.millimetersToMeters(Distance.metersToMillimeters(2.096)), 1e-9);
        assertEquals(2096.0, Distance.metersToMillimeters(2.096), 1e-9);
    }

    @Test
    public void timePeriodsConvertToMillis() {
        // 15 minutes × 60,000 ms = 900,000, and 2 hours × 3,600,000 ms = 7,200,000.
        assertEquals(900_000L, TimePeriod.ofMinutes(15).getMillis());
        assertEquals(7_200_000L, TimePeriod.ofHours(2).getMillis());
        TimeInstant end = TimeInstant.ofEpochMillis(1_000_000_000_000L);
        assertEquals(1_000_000_000_000L - 900_000L, end.minusDuration(TimePeriod.ofMinutes(15)).getEpochMillis());
        assertEquals(900_000L, TimePeriod.differenceOf(end, end.minusDuration(TimePeriod.ofMinutes(15))).getMillis());
    }
}
