package app.device;

/**
 * Receives messages that carry events.
 */
public interface EventSink {
    void onEvent(Event event);
}
