/*
 * Round-trips CruxBoltPrefs through encode and decode: typed user values, per-profile app prefs,
 * per-sensor prefs, routes and POIs. It also checks that a failed decode leaves the prefs holding
 * what they held before. Each test builds prefs, encodes them and decodes the bytes into a fresh
 * instance or back into the same one.
 */
package com.ralrevio.crux.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrevio.crux.product_specific.bolt.CruxBoltPoi;
import com.ralrevio.crux.product_specific.bolt.CruxBoltPrefs;
import com.ralrevio.crux.route.CruxRoute;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CruxPrefsCoreTest {

    @Test
    public void preferencesStoredEncodedAndReadBack() {
        CruxBoltPrefs prefs = new CruxBoltPrefs();
        CruxPrefs user = prefs.registerUserPrefs();
        user.putStr(1, "Anna");
        user.putBool(2, true);
        // The byte kept for 200 reads back as 200 unsigned and as -56 signed, because 200 - 256 =
        // -56 in two's complement.
        user.putInt8(3, 200);
        // A value above Integer.MAX_VALUE, so reading it back as uint32 shows that no sign is
        // lost.
        user.putInt32(4, 0xFFFFFFF0L);
        user.putFloat(5, 2.5f);
        // Update time for key 1, given in seconds; key 2 has none and reads as 0.
        user.putUpdateTime(1, app.units.TimeInstant.ofSeconds(1_700_000_000L));
        prefs.registerAppPrefs(7).putInt16(10, 1500);
        // Sensor id 0x12345 needs more than 16 bits and the list holds 300, more than one byte can
        // hold, so neither may be truncated.
        prefs.registerSensorPrefs(0x12345).putUint16List(20, Arrays.asList(1, 2, 300));

        CruxBoltPrefs received = new CruxBoltPrefs();
        assertTrue(received.decode(prefs.encode()));

        CruxPrefs u = received.getUserPrefs();
        assertEquals("Anna", u.getStr(1));
        assertEquals(Boolean.TRUE, u.getBool(2));
        assertEquals(Integer.valueOf(200), u.getUint8(3));
        assertEquals(Integer.valueOf(-56), u.getInt8(3));
        assertEquals(Long.valueOf(0xFFFFFFF0L), u.getUint32(4));
        assertEquals(2.5f, u.getFloat(5), 0);
        assertEquals(1_700_000_000, u.getUpdateTime(1));
        assertEquals(0, u.getUpdateTime(2));
        // Five values were put under ids 1 to 5; setting an update time on key 1 adds no sixth
        // key.
        assertEquals(5, u.getKeys().size());
        // Each id holds one type; another type's getter sees nothing.
        assertNull(u.getInt16(1));
        assertNull(u.getStr(3));

        assertArrayEquals(new int[]{7}, received.getProfileIds());
        assertEquals(Integer.valueOf(1500), received.getAppPrefs(7).getInt16(10));
        assertArrayEquals(new int[]{0x12345}, received.getSensorIds());
        assertEquals(Arrays.asList(1, 2, 300), received.getSensorPrefs(0x12345).getUint16List(20));
        // A profile id that was never registered gives null rather than empty prefs.
        assertNull(received.getAppPrefs(8));
    }

    @Test
    public void routesAndPoisTravelWithThePrefs() {
        CruxRoute route = new CruxRoute(8, "abc");
        route.setName("Hill loop");
        route.setPolyline("_p~iF~ps|U_ulLnnqC");
        // A fractional distance, so that rounding on the way through would show.
        route.setDistanceM(42_195.5);
        route.setAscentM(812);
        route.setStartLocation(47.5, 8.25);
        route.setStarred(1);
        // The trailing 123 checks that milliseconds survive, not just seconds.
        route.setUpdateTimeMs(1_700_000_000_123L);

        CruxBoltPrefs prefs = new CruxBoltPrefs();
        prefs.registerRoute(route);
        // The first POI has a null address and the second has one, so the checks below also show
        // that a null address encodes.
        prefs.registerPoi(new CruxBoltPoi(0, 1000L, "t1", "Home", null, 47.1, 8.2, false));
        prefs.registerPoi(new CruxBoltPoi(0, 2000L, "t1", "Home 2", "Main St 1", 47.1, 8.2, false));

        CruxBoltPrefs received = new CruxBoltPrefs();
        assertTrue(received.decode(prefs.encode()));
        List<CruxRoute> routes = received.getCruxRoutes();
        assertEquals(1, routes.size());
        CruxRoute r = routes.get(0);
        assertEquals(route.getCruxRouteId(), r.getCruxRouteId());
        assertEquals("Hill loop", r.getName());
        assertEquals("_p~iF~ps|U_ulLnnqC", r.getPolyline());
        assertEquals(42_195.5, r.getDistanceM(), 0);
        assertEquals(8.25, r.getStartLonDeg(), 0);
        assertTrue(r.isStarred());
        assertEquals(1_700_000_000_123L, r.getUpdateTimeMs());

        // A POI with a token already held replaces the earlier one.
        List<CruxBoltPoi> pois = received.getCruxBoltPois();
        assertEquals(1, pois.size());
        assertEquals("Home 2", pois.get(0).getName());
        assertEquals("Main St 1", pois.get(0).getAddress());
        assertEquals(2000L, pois.get(0).getUpdateTimeMs());
    }

    @Test
    public void badBytesLeavePrefsUnchanged() {
        CruxBoltPrefs prefs = new CruxBoltPrefs();
        prefs.registerUserPrefs().putStr(1, "kept");
        // A copy missing its last byte and three arbitrary bytes both fail to decode, and the
        // prefs decoded into still hold "kept" afterwards.
        byte[] good = prefs.encode();
        assertFalse(prefs.decode(Arrays.copyOf(good, good.length - 1)));
        assertFalse(prefs.decode(new byte[]{9, 9, 9}));
        assertEquals("kept", prefs.getUserPrefs().getStr(1));
    }
}
