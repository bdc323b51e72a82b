/*
 * Maps each course point type to the numeric code the FIT SDK gives it, and
 * CoursePointMesg.setType writes that code into the type field. The enum's own order plays no part
 * in the stored value.
 */
package app.device;

/**
 * Course point types, the icon a course point shows. Codes come from the FIT SDK profile.
 */
public enum CourseIcon {
    GENERIC(com.garmin.fit.CoursePoint.GENERIC),
    SUMMIT(com.garmin.fit.CoursePoint.SUMMIT),
    VALLEY(com.garmin.fit.CoursePoint.VALLEY),
    WATER(com.garmin.fit.CoursePoint.WATER),
    FOOD(com.garmin.fit.CoursePoint.FOOD),
    DANGER(com.garmin.fit.CoursePoint.DANGER),
    LEFT(com.garmin.fit.CoursePoint.LEFT),
    RIGHT(com.garmin.fit.CoursePoint.RIGHT),
    STRAIGHT(com.garmin.fit.CoursePoint.STRAIGHT),
    FIRST_AID(com.garmin.fit.CoursePoint.FIRST_AID),
    FOURTH_CATEGORY(com.garmin.fit.CoursePoint.FOURTH_CATEGORY),
    THIRD_CATEGORY(com.garmin.fit.CoursePoint.THIRD_CATEGORY),
    SECOND_CATEGORY(com.garmin.fit.CoursePoint.SECOND_CATEGORY),
    FIRST_CATEGORY(com.garmin.fit.CoursePoint.FIRST_CATEGORY),
    HORS_CATEGORY(com.garmin.fit.CoursePoint.HORS_CATEGORY),
    SPRINT(com.garmin.fit.CoursePoint.SPRINT),
    SLIGHT_LEFT(com.garmin.fit.CoursePoint.SLIGHT_LEFT),
    SHARP_LEFT(com.garmin.fit.CoursePoint.SHARP_LEFT),
    SLIGHT_RIGHT(com.garmin.fit.CoursePoint.SLIGHT_RIGHT),
    SHARP_RIGHT(com.garmin.fit.CoursePoint.SHARP_RIGHT),
    U_TURN(com.garmin.fit.CoursePoint.U_TURN);

    /**
     * Read from the SDK's CoursePoint constant at construction, so the stored number follows the
     * SDK's numbering rather than this enum's ordinals.
     */
    protected final short value;

    CourseIcon(com.garmin.fit.CoursePoint sdkValue) {
        this.value = sdkValue.getValue();
    }
}
