/*
 * Builds and reads the activity message. The no-argument constructor starts from an empty message
 * 34 made by EventCopier. The setters store values under their profile field names through
 * EventBase.put, and enum arguments are written as their numeric codes.
 */
package app.device;

import com.ralrevio.crux.fit.ICruxFitActivityMesg;

/**
 * The activity message (34) that closes an activity file.
 */
public class ActivityMesgBase extends EventBase implements ICruxFitActivityMesg {

    public ActivityMesgBase() {
        super(EventCopier.createMesg(34));
    }

    public ActivityMesgBase(EventBase mesg) {
        super(mesg);
    }

    public void setTimestamp(FitDateTime timestamp) {
        put("timestamp", timestamp.getTimestamp());
    }

    public void setLocalTimestamp(long localTimestamp) {
        put("local_timestamp", localTimestamp);
    }

    public void setNumSessions(int numSessions) {
        put("num_sessions", numSessions);
    }

    public void setType(MultiSportMode type) {
        put("type", type.getCode());
    }

    public void setEvent(FitEvent event) {
        put("event", event.value);
    }

    public void setEventType(EventType eventType) {
        put("event_type", eventType.value);
    }

    public void setTotalTimerTime(float seconds) {
        put("total_timer_time", seconds);
    }

    @Override
    public Float getTotalTimerTime() {
        // Null when total_timer_time was never set.
        return floatOf("total_timer_time");
    }
}
