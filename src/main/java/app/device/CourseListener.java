package app.device;

/**
 * Receives each CourseMesg that a FitMesgBroadcaster passes on.
 */
public interface CourseListener {
    void onCourse(CourseMesg mesg);
}
