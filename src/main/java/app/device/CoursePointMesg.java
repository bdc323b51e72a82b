/*
 * Wraps message 32 for one course point. Values are written field by field through EventBase.put
 * and read back as boxed values that are null when the field is unset; the type code alone has a
 * fixed fallback instead.
 */
package app.device;

import com.ralrevio.crux.fit.ICruxFitCoursePointMesg;

/**
 * A course point (32): a position along the course with its type and name.
 */
public class CoursePointMesg extends EventBase implements ICruxFitCoursePointMesg {

    public CoursePointMesg() {
        super(EventCopier.createMesg(32));
    }

    public CoursePointMesg(EventBase mesg) {
        super(mesg);
    }

    public void setTimestamp(FitDateTime timestamp) {
        put("timestamp", timestamp.getTimestamp());
    }

    public void setPositionLat(int lat) {
        // The int is stored as given; no conversion is done here, so callers must already pass the
        // value the field expects.
        put("position_lat", lat);
    }

    public void setPositionLong(int lon) {
        put("position_long", lon);
    }

    public void setDistance(float distanceM) {
        put("distance", distanceM);
    }

    public void setType(CourseIcon type) {
        put("type", type.value);
    }

    public void setName(String name) {
        put("name", name);
    }

    @Override
    public int getCoursePointTypeCode() {
        Short type = shortOf("type");
        // An unset type reads as 255 rather than null, so this int-returning method always has a
        // value.
        return (type != null) ? type : 255;
    }

    @Override
    public Float getDistance() {
        return floatOf("distance");
    }

    @Override
    public String getName() {
        return stringOf("name");
    }

    @Override
    public Integer getPositionLat() {
        return intOf("position_lat");
    }

    @Override
    public Integer getPositionLong() {
        return intOf("position_long");
    }
}
