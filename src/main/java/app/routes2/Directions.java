package app.routes2;

import androidx.annotation.h0;

import app.route.sync.CoursePoint;

import java.util.ArrayList;
import java.util.List;

public class Directions {

    @h0
    private final List<CoursePoint> steps = new ArrayList<>();

    @h0
    private final String geometry;

    private final double distance;

    /**
     * The steps are copied, so later changes to the caller's list do not affect this object.
     * getSteps returns the internal list itself.
     */
    public Directions(@h0 String geometry, @h0 List<CoursePoint> steps, double distance) {
        this.geometry = geometry;
        this.steps.addAll(steps);
        this.distance = distance;
    }

    @h0
    public List<CoursePoint> getSteps() {
        return steps;
    }

    @h0
    public String getGeometry() {
        return geometry;
    }

    public double getDistance() {
        return distance;
    }
}
