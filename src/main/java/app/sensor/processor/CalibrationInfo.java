package app.sensor.processor;

import androidx.annotation.NonNull;

/**
 * A barometer calibration point found by an estimator: the elevation in metres and the air
 * pressure in pascals that belong together, in the order LocationSource.setLocation takes them.
 */
class CalibrationInfo {

    private final double elevation;
    private final double pressure;

    CalibrationInfo(double elevation, double pressure) {
        this.elevation = elevation;
        this.pressure = pressure;
    }

    double getElevation() {
        return elevation;
    }

    double getPressure() {
        return pressure;
    }

    @NonNull
    @Override
    public String toString() {
        return "CalibrationInfo [" + elevation + "m " + pressure + "Pa]";
    }
}
