package app.device;

/**
 * A message that carries an event: its event, event type, group and time.
 */
public interface Event {

    Short getEventGroup();

    EventType getEventType();

    void setEventType(EventType eventType);

    FitEvent getEventId();

    FitDateTime getTimestamp();

    void setTimestamp(FitDateTime timestamp);
}
