package app.device;

/**
 * A message that carries an event: its event, event type, group and time.
 */
public interface Event {

    Short getEventGroup();

    EventType getEventType();

    void setEventType(EventType eventType);

    FitEvent getEventId();

    FitDateTime getDescription();

    void setDescription(FitDateTime timestamp);
}
