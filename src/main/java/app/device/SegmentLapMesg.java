/*
 * Wraps or creates a segment lap message and maps its fields by name. Times are set from
 * FitDateTime values and read back as milliseconds.
 */
package app.device;

import com.ralrevio.crux.fit.ICruxFitSegmentLapMesg;

/**
 * A segment lap (142): the time taken over a segment.
 */
public class SegmentLapMesg extends EventBase implements ICruxFitSegmentLapMesg {

    public SegmentLapMesg() {
        super(EventCopier.createMesg(142));
    }

    public SegmentLapMesg(EventBase mesg) {
        super(mesg);
    }

    public void setUuid(String uuid) {
        put("uuid", uuid);
    }

    public void setName(String name) {
        put("name", name);
    }

    /**
     * A null startTime throws a NullPointerException, since getTimestamp is called on it;
     * setTimestamp behaves the same way.
     */
    public void setStartTime(FitDateTime startTime) {
        put("start_time", startTime.getTimestamp());
    }

    public void setTimestamp(FitDateTime timestamp) {
        put("timestamp", timestamp.getTimestamp());
    }

    public void setEvent(FitEvent event) {
        put("event", event.value);
    }

    public void setEventType(EventType eventType) {
        put("event_type", eventType.value);
    }

    /**
     * This writes total_elapsed_time, while getTotalTimerTime reads total_timer_time, which no
     * setter here writes.
     */
    public void setTotalElapsedTime(float seconds) {
        put("total_elapsed_time", seconds);
    }

    @Override
    public Float getTotalTimerTime() {
        return floatOf("total_timer_time");
    }

    @Override
    public String getUuid() {
        return stringOf("uuid");
    }

    @Override
    public String getName() {
        return stringOf("name");
    }

    @Override
    public Long getStartTimeMs() {
        return timeMsOf("start_time");
    }
}
