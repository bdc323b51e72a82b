/*
 * Holds one route's encoded geometry string, its list of course-point steps and its total
 * distance.
 */
package app.routes2;

import androidx.annotation.NonNull;

import app.route.sync.CoursePoint;

import java.util.ArrayList;
import java.util.List;

public class Directions {

    @NonNull
    private final List<CoursePoint> steps = new ArrayList<>();

    @NonNull
    private final String geometry;

    private final double distance;

    public Directions(@NonNull String geometry, @NonNull List<CoursePoint> steps, double distance) {
        this.geometry = geometry;
        // Copies the entries into this object's own list, so later changes to the caller's list
        // don't show here, though getSteps hands out this list itself.
        this.steps.addAll(steps);
        this.distance = distance;
    }

    @NonNull
    public List<CoursePoint> getSteps() {
        return steps;
    }

    @NonNull
    public String getGeometry() {
        return geometry;
    }

    public double getDistance() {
        return distance;
    }
}
