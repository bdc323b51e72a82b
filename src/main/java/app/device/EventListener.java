package app.device;

/**
 * Receives each EventMesgAccessor that a FitMesgBroadcaster passes on.
 */
public interface EventListener {
    void onEvent(EventMesgAccessor mesg);
}
