/*
 * Wraps message 31 for a course: setters write the name, capabilities and sport code, and the
 * getters read them back for the ICruxFitCourseMesg interface.
 */
package app.device;

import com.ralrevio.crux.fit.ICruxFitCourseMesg;

/**
 * The course message (31): the course name, sport and capabilities.
 */
public class CourseMesg extends EventBase implements ICruxFitCourseMesg {

    public CourseMesg() {
        super(EventCopier.createMesg(31));
    }

    public CourseMesg(EventBase mesg) {
        super(mesg);
    }

    public void setName(String name) {
        put("name", name);
    }

    public void setCapabilities(Long capabilities) {
        put("capabilities", capabilities);
    }

    public void setSport(Sport sport) {
        put("sport", sport.value);
    }

    @Override
    public String getName() {
        return stringOf("name");
    }

    @Override
    public int getSportCode() {
        Short sport = shortOf("sport");
        // An unset sport reads as the code of Sport.INVALID rather than null.
        return (sport != null) ? sport : Sport.INVALID.getValue();
    }
}
