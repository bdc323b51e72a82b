/*
 * Callback interface whose single method is handed a CoursePointMesg.
 */
package app.device;

public interface RecordEventListener {
    void onRecordEvent(CoursePointMesg coursePointMesg);
}
