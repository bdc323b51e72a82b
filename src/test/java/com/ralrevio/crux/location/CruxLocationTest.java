/*
 * Checks that CruxLocation's byte encoding survives a round trip and that bad input is refused.
 * Also checks that CruxCheapBreadcrumb drops points lying along a straight line.
 */
package com.ralrevio.crux.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CruxLocationTest {

    @Test
    public void locationEncodesAndDecodes() {
        CruxLocation a = new CruxLocation(51.5, -0.12);
        a.setAbsTimeSec(1_622_534_400L);
        a.setAltitudeM(35.5);
        // Time goes in as seconds and comes back as milliseconds. Horizontal accuracy is never
        // set, so it decodes as null.
        byte[] bytes = a.encode();

        CruxLocation b = new CruxLocation(0, 0);
        assertTrue(b.decode(bytes));
        assertEquals(51.5, b.getLatDeg(), 0);
        assertEquals(-0.12, b.getLonDeg(), 0);
        assertEquals(Long.valueOf(1_622_534_400_000L), b.getAbsTimeMs());
        assertEquals(35.5f, b.getAltitudeM(), 0);
        assertNull(b.getHorAccM());
        // Encoding the decoded location again yields the same bytes.
        assertArrayEquals(bytes, b.encode());

        // Cut short or with unknown flags: rejected, unchanged
        assertFalse(b.decode(new byte[]{1, 2, 3}));
        byte[] bad = bytes.clone();
        bad[0] = (byte) 0x10;
        assertFalse(b.decode(bad));
        assertEquals(51.5, b.getLatDeg(), 0);
    }

    @Test
    public void breadcrumbKeepsCornersOnly() {
        CruxCheapBreadcrumb crumbs = new CruxCheapBreadcrumb();
        // North for about 1 km, then east for about 1 km, one point every 10 m
        for (int i = 0; i <= 100; i++) {
            crumbs.add(i, 51.0 + i * 0.00009, 0.0);
        }
        for (int i = 1; i <= 100; i++) {
            crumbs.add(100 + i, 51.009, i * 0.000143);
        }
        assertEquals(201, crumbs.getTotalAdds());
        // Of 201 points, only three are kept: the start, the corner at 51.009, and the end at 100
        // * 0.000143 = 0.0143.
        assertEquals(3, crumbs.size());
        assertEquals(51.0, crumbs.getLat(0), 0);
        assertEquals(51.009, crumbs.getLat(1), 1e-9);
        assertEquals(0.0143, crumbs.getLon(2), 1e-9);
    }
}
