/*
 * Creates or wraps a workout message and reads its name, sport code and capabilities by field
 * name; only the name has a setter.
 */
package app.device;

import com.ralrevio.crux.fit.ICruxFitWorkoutMesg;

/**
 * The workout message (26): the workout's name, sport and capabilities.
 */
public class WorkoutMesg extends EventBase implements ICruxFitWorkoutMesg {

    public WorkoutMesg() {
        super(EventCopier.createMesg(26));
    }

    public WorkoutMesg(EventBase mesg) {
        super(mesg);
    }

    public void setWktName(String name) {
        put("wkt_name", name);
    }

    @Override
    public Long getCapabilities() {
        return longOf("capabilities");
    }

    @Override
    public int getSportCode() {
        // Without a stored sport, the code of Sport.INVALID is returned.
        Short sport = shortOf("sport");
        return (sport != null) ? sport : Sport.INVALID.getValue();
    }

    @Override
    public String getWktName() {
        return stringOf("wkt_name");
    }
}
