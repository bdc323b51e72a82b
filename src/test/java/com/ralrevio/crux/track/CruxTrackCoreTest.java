/*
 * Checks three parts of the track core. Data-field definitions must survive a 32-bit encode and
 * decode. Workout types must map to FIT sport and sub-sport codes and back, and their category and
 * default helpers are checked too. CruxTrackCfg must cache values fetched from its app callbacks
 * until they are cleared, pass sets through to the callbacks, and let overrides win. The config
 * test drives an anonymous CruxTrackCfg whose callbacks count calls and share one value through an
 * array.
 */
package com.ralrevio.crux.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garmin.fit.Sport;
import com.garmin.fit.SubSport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CruxTrackCoreTest {

    @Test
    public void defnCodeRoundTrips() {
        // Covers plain fields, each of the three period kinds, a lap-indexed field and an instant
        // one.
        CruxDefn[] defns = {
                CruxDefn.WORKOUT_DISTANCE,
                CruxDefn.HEARTRATE,
                CruxDefn.overPeriod(CruxDataType.POWER, CruxAvgType.MAX, CruxPeriodDefn.LAST_LAP),
                CruxDefn.overPeriod(CruxDataType.SPEED, CruxAvgType.AVG, CruxPeriodDefn.HIGHEST_LAP),
                CruxDefn.overPeriod(CruxDataType.SPEED, CruxAvgType.AVG, CruxPeriodDefn.LOWEST_LAP),
                CruxDefn.overLap(CruxDataType.CADENCE, CruxAvgType.LAST, 12),
                CruxDefn.instant(CruxDataType.SUMMARY_CLOUD_ID)};
        for (CruxDefn defn : defns) {
            // toString as the message names whichever definition fails to come back equal.
            assertEquals(defn.toString(), defn, CruxDefn.decode32(defn.encode32()));
        }
        // An unknown data type code does not decode
        assertNull(CruxDefn.decode32(0xFFFF00FF));
    }

    @Test
    public void workoutTypesMapToFitSportsAndBack() {
        // Only the FIT codes are compared after the round trip, not the type, so two types that
        // share codes still pass.
        for (int type : CruxWorkoutType.VALUES) {
            assertTrue(CruxWorkoutType.isValid(type));
            int sport = CruxWorkoutType.getFitSportCode(type);
            int subSport = CruxWorkoutType.getFitSubSportCode(type);
            int back = CruxWorkoutType.fromFitSport(sport, subSport);
            assertEquals(sport, CruxWorkoutType.getFitSportCode(back));
            assertEquals(subSport, CruxWorkoutType.getFitSubSportCode(back));
        }
        // A known sport and sub-sport pair maps to its specific type rather than the plain sport.
        assertEquals(CruxWorkoutType.BIKING_MOUNTAIN, CruxWorkoutType.fromFitSport(Sport.CYCLING.getValue(), SubSport.MOUNTAIN.getValue()));
        // An unknown sub sport falls back to the sport, an unknown sport to OTHER
        assertEquals(CruxWorkoutType.RUNNING, CruxWorkoutType.fromFitSport(Sport.RUNNING.getValue(), SubSport.ROAD.getValue()));
        assertEquals(CruxWorkoutType.OTHER, CruxWorkoutType.fromFitSport(Sport.HUNTING.getValue(), 0));
        // Type 24 is not valid, and asking for its sport code gives 0xFF rather than throwing.
        assertFalse(CruxWorkoutType.isValid(24));
        assertEquals(0xFF, CruxWorkoutType.getFitSportCode(24));

        assertTrue(CruxWorkoutType.isBike(CruxWorkoutType.BIKING_INDOOR_TRAINER));
        assertFalse(CruxWorkoutType.isOutdoor(CruxWorkoutType.BIKING_INDOOR_TRAINER));
        assertTrue(CruxWorkoutType.isRunOrWalk(CruxWorkoutType.WALKING_TREADMILL));
        assertFalse(CruxWorkoutType.isRun(CruxWorkoutType.WALKING_TREADMILL));
        assertTrue(CruxWorkoutType.isSwim(CruxWorkoutType.SWIMMING_OPEN_WATER));
        assertTrue(CruxWorkoutType.isWaterSports(CruxWorkoutType.KAYAKING));
        assertTrue(CruxWorkoutType.isSnowSports(CruxWorkoutType.SKIINGCROSS_COUNTRY));
        assertTrue(CruxWorkoutType.isGym(CruxWorkoutType.YOGA));
        // Per-type defaults are pinned here: optical heart rate off for lap swimming, the running
        // auto-lap distance, and the biking auto-lap default.
        assertFalse(CruxCfgDefaults.getOpticalHrEnabled(CruxWorkoutType.SWIMMING_LAP));
        assertEquals(1609f, CruxCfgDefaults.getAutoLapDistanceM(CruxWorkoutType.RUNNING, false), 0);
        assertEquals(0, CruxCfgDefaults.getAutoLapDefault(CruxWorkoutType.BIKING));
    }

    /** The core asks the app once and keeps the answer until the app clears it; overrides win. */
    @Test
    public void trackCfgCachesUntilCleared() {
        // Counts onGetValueNum calls to show that repeat reads are answered from the cache.
        final int[] asked = new int[1];
        // Backing value shared by the get and set callbacks; changing it directly does not touch
        // the cache.
        final float[] weight = {70f};
        CruxTrackCfg cfg = new CruxTrackCfg() {
            @Override
            public float onGetValueNum(int group, int id) {
                asked[0]++;
                return weight[0];
            }

            @Override
            protected long onGetValuePtr(int group, int id) {
                return 0;
            }

            @Nullable
            @Override
            protected String onGetValueStr(int group, int id) {
                return null;
            }

            @Override
            protected void onSetValueNum(int group, int id, float value) {
                weight[0] = value;
            }

            @Override
            protected boolean onSetValuePtr(int group, int id, long cObj) {
                return false;
            }

            @Override
            protected void onSetValueStr(int group, int id, @NonNull String value) {
            }
        };
        assertEquals(70f, cfg.getValueNum(0, 1), 0);
        weight[0] = 72f;
        // Still 70 after the backing value moved to 72, with a single callback call, so the first
        // answer was cached.
        assertEquals(70f, cfg.getValueNum(0, 1), 0);
        assertEquals(1, asked[0]);
        // Clearing that (group, id) makes the next read call back and see 72.
        cfg.clearCachedValue(0, 1);
        assertEquals(72f, cfg.getValueNum(0, 1), 0);
        // setValueNum reaches onSetValueNum, which here writes the shared value, so weight becomes
        // 2100.
        cfg.setValueNum(0, 12, 2100f);
        assertEquals(2100f, weight[0], 0);
        cfg.setOverride(0, 20, 180f);
        // The override answers for id 20 instead of the callback's current 2100.
        assertEquals(180f, cfg.getValueNum(0, 20), 0);
        // onGetValueStr returns null and getValueStr passes that null on.
        assertNull(cfg.getValueStr(0, 35));
    }
}
