/*
 * Holds the fixed values of one sector of a course: its distance along the track, grade, power,
 * speed, time, rider weight and rolling resistance, plus an optional wind speed and drag
 * coefficient. All of them are set once in the constructor and read through getters. toString
 * renders them on one compact line for logging.
 */
package app.route.sync;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.Angle;
import app.units.Distance;
import app.units.Power;
import app.units.Speed;
import app.units.TimePeriod;
import app.units.Weight;

public class CourseSector {

    // Distance along the track.
    @NonNull
    private final Distance distance;

    // The grade (percentage slope) of the route for this sector.
    @NonNull
    private final Angle grade;

    // The power for this sector.
    @NonNull
    private final Power power;

    // The speed for this sector.
    @NonNull
    private final Speed speed;

    // The time for this sector.
    @NonNull
    private final TimePeriod time;

    // The wind speed at this sector.
    @Nullable
    private final Speed windSpeed;

    /**
     * Null when unknown; toString then prints "null", whereas a missing wind speed prints "--".
     */
    @Nullable
    private final Double dragCoefficient;

    @NonNull
    private final Weight weight;

    /**
     * Boxed although marked non-null, so callers may unbox it directly.
     */
    @NonNull
    private final Double rollingResistance;

    /**
     * Rolling resistance comes before weight in the parameter list, the reverse of the getter
     * order, so callers must pass them in this order. No argument is checked.
     */
    public CourseSector(@NonNull Distance distance,
                        @NonNull Angle grade,
                        @NonNull Power power,
                        @NonNull Speed speed,
                        @NonNull TimePeriod time,
                        @Nullable Speed windSpeed,
                        @Nullable Double dragCoefficient,
                        @NonNull Double rollingResistance,
                        @NonNull Weight weight) {
        this.grade = grade;
        this.power = power;
        this.speed = speed;
        this.time = time;
        this.distance = distance;
        this.windSpeed = windSpeed;
        this.dragCoefficient = dragCoefficient;
        this.weight = weight;
        this.rollingResistance = rollingResistance;
    }

    @NonNull
    public Distance getDistance() {
        return distance;
    }

    @NonNull
    public Angle getGrade() {
        return grade;
    }

    @NonNull
    public Double getRollingResistance() {
        return rollingResistance;
    }

    @NonNull
    public Power getPower() {
        return power;
    }

    @NonNull
    public Speed getSpeed() {
        return speed;
    }

    @NonNull
    public TimePeriod getTime() {
        return time;
    }

    @NonNull
    public Weight getWeight() {
        return weight;
    }

    @Nullable
    public Double getDragCoefficient() {
        return dragCoefficient;
    }

    @Nullable
    public Speed getWindSpeed() {
        return windSpeed;
    }

    @Override
    public String toString() {
        // Power and speed are printed as raw values without units, and grade is converted to a
        // percentage by getGradePercent.
        return "CourseSector [" +
                " dist=" + distance +
                " pwr=" + power.getValue() +
                " spd=" + speed.getValue() +
                " time=" + time +
                " grade=" + grade.getGradePercent() + "%" +
                " wnd=" + ((windSpeed == null) ? "--" : windSpeed.getValue()) +
                " kg=" + weight.getKilograms() +
                " C=" + dragCoefficient +
                " Rcc-" + rollingResistance +
                "]";
    }
}
