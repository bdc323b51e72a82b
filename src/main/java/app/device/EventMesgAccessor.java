/*
 * Reads and writes the fields of an event message (number 21) by their profile names, on top of
 * EventBase. The no-argument constructor starts from an empty message named by its profile through
 * EventCopier.createMesg; the other wraps a decoded message, as EventCopier.copy does for number
 * 21. Setters store an enum's code or a date's FIT seconds, and the int getters of the crux
 * interface give 255 for an unset field.
 */
package app.device;

import com.ralrevio.crux.fit.ICruxFitEventMesg;

/**
 * An event (21): timer starts and stops, gear changes, markers and the like.
 */
public class EventMesgAccessor extends EventBase implements ICruxFitEventMesg {

    public EventMesgAccessor() {
        super(EventCopier.createMesg(21));
    }

    public EventMesgAccessor(EventBase mesg) {
        super(mesg);
    }

    public void setTimestamp(FitDateTime timestamp) {
        // Stores the seconds since the FIT epoch; getTimestamp and getTimeMs both read this one
        // field.
        put("timestamp", timestamp.getTimestamp());
    }

    public FitDateTime getTimestamp() {
        return timestampToDateTime(longOf("timestamp"));
    }

    public void setEvent(FitEvent event) {
        put("event", event.value);
    }

    public void setEventType(EventType eventType) {
        put("event_type", eventType.value);
    }

    /**
     * Null when the event type is not set.
     */
    public EventType getEventType() {
        Short eventType = shortOf("event_type");
        // A stored code with no EventType constant gives INVALID, not null.
        return (eventType != null) ? EventType.fromValue(eventType) : null;
    }

    public void setData(long data) {
        put("data", data);
    }

    public void setTimerTrigger(TimerTrigger timerTrigger) {
        put("timer_trigger", timerTrigger.value);
    }

    @Override
    public int getEventCode() {
        Short event = shortOf("event");
        // 255 is the FIT invalid value for enum fields, returned because this interface method
        // returns a plain int and cannot give null.
        return (event != null) ? event : 255;
    }

    @Override
    public int getEventTypeCode() {
        Short eventType = shortOf("event_type");
        return (eventType != null) ? eventType : 255;
    }

    @Override
    public Short getFrontGear() {
        return shortOf("front_gear");
    }

    @Override
    public Short getFrontGearNum() {
        return shortOf("front_gear_num");
    }

    @Override
    public Short getRearGear() {
        return shortOf("rear_gear");
    }

    @Override
    public Short getRearGearNum() {
        return shortOf("rear_gear_num");
    }

    @Override
    public Long getTimeMs() {
        return timeMsOf("timestamp");
    }

    @Override
    public int getTimerTriggerCode() {
        Short trigger = shortOf("timer_trigger");
        return (trigger != null) ? trigger : 255;
    }
}
