/*
 * Checks two map helpers. Image names built for a workout and for one of its sessions must be told
 * apart by isSessionImage and must differ between workouts. computeBounds must return null with no
 * points, and otherwise the box around every point, with points added as longitude then latitude.
 */
package com.ralrevio.support.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.averaging.RunningStats;
import app.fit.session.WorkoutId;

@RunWith(RobolectricTestRunner.class)
public class MapUtilsTest {

    @Test
    public void sessionImagesAreNamedApartFromWorkoutImages() {
        WorkoutId id = new WorkoutId("tok", 12);
        // -1 builds the workout image name and 1 a session image name, as the assertions below
        // tell them apart.
        String workoutImage = MapUtils.buildSessionImageName(id, -1);
        String sessionImage = MapUtils.buildSessionImageName(id, 1);

        assertFalse(MapUtils.isSessionImage(workoutImage));
        assertTrue(MapUtils.isSessionImage(sessionImage));
        assertFalse(workoutImage.equals(MapUtils.buildSessionImageName(new WorkoutId("tok", 13), -1)));
    }

    @Test
    public void boundsEncloseEveryPoint() {
        // With no points there is no box at all, so null rather than an empty one.
        assertNull(MapUtils.computeBounds(new RunningStats()));

        RunningStats lonLat = new RunningStats();
        // add2 takes longitude first, then latitude, as the expected bounds show: north 47.40 and
        // south 47.20 come from different points than east 8.60 and west 8.50.
        lonLat.add2(8.50, 47.30);
        lonLat.add2(8.60, 47.40);
        lonLat.add2(8.55, 47.20);
        LatLngBounds bounds = MapUtils.computeBounds(lonLat);

        assertEquals(47.40, bounds.getLatNorth(), 1e-9);
        assertEquals(47.20, bounds.getLatSouth(), 1e-9);
        assertEquals(8.60, bounds.getLonEast(), 1e-9);
        assertEquals(8.50, bounds.getLonWest(), 1e-9);
    }
}
