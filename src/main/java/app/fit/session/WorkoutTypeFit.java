/*
 * Pairs a sport with a sub-sport as an immutable value usable as a map key. Equality needs the
 * exact same class and the same sport and sub-sport, and the hash combines both.
 */
package app.fit.session;

import androidx.annotation.NonNull;

import app.device.Sport;
import app.device.SubSport;

/**
 * FIT sport and sub-sport pair
 */
public class WorkoutTypeFit {

	@NonNull
	private final Sport sport;

	@NonNull
	private final SubSport subSport;

    public WorkoutTypeFit(@NonNull Sport sport, @NonNull SubSport subSport) {
        this.sport    = sport;
        this.subSport = subSport;
    }

    @NonNull
    public Sport getSport() {
        return sport;
    }

    @NonNull
    public SubSport getSubSport() {
        return subSport;
    }

    @Override
    public boolean equals(Object other) {
		if (this == other) {
			return true;
		} else if (other == null || !WorkoutTypeFit.class.equals(other.getClass())) {
			return false;
		} else {
			WorkoutTypeFit that = (WorkoutTypeFit)other;
			return (this.sport == that.sport) && (this.subSport == that.subSport);
		}
    }

    @Override
    public int hashCode() {
		// For example, hashes 3 and 5 combine to 3 * 31 + 5 = 98.
		return this.sport.hashCode() * 31 + this.subSport.hashCode();
	}


	@NonNull
	@Override
    public String toString() {
        return "StdWorkoutTypeFit [" + sport + " " + subSport + "]";
    }

}
