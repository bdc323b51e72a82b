package app.device;

/**
 * Receives each CoursePointMesg that a FitMesgBroadcaster passes on.
 */
public interface CoursePointListener {
    void onCoursePoint(CoursePointMesg mesg);
}
