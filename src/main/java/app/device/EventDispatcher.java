package app.device;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Tracks START events per group and turns stop-all events into one STOP per tracked event before
 * passing each event on to the listeners.
 */
public class EventDispatcher implements EventSink {

    /**
     * There is one bucket per group value 0 to 255. A group outside that range makes buckets.get
     * throw. Events with no group use bucket 255, and the deprecated begin/end types use 254.
     */
    private int bucketCount = 256;
    private int defaultBucket = 255;
    private int deprecatedBucket = 254;
    private ArrayList<EventSink> listeners = new ArrayList<>();
    private ArrayList<LinkedList<Event>> buckets = new ArrayList<>();

    public EventDispatcher() {
        for (int i = 0; i < bucketCount; i++)
            buckets.add(new LinkedList<>());
    }

    private void notifyListeners(Event event) {
        for (EventSink l : listeners)
            l.onEvent(event);
    }

    @Override
    public void onEvent(Event event) {
        // Work on a copy so that rewriting the type never changes the caller's event.
        Event e = (Event) EventCopier.copy(event);

        int bucket = defaultBucket;

        if (e.getEventGroup() != null)
            bucket = e.getEventGroup();

        // Events with no type are dropped and never reach the listeners.
        if (e.getEventType() == null)
            return;

        // Map the "depreciated" event types onto their current equivalents
        switch (e.getEventType()) {
            case BEGIN_DEPRECIATED:
                bucket = deprecatedBucket;
                e.setEventType(EventType.START);
                break;
            case END_DEPRECIATED:
                bucket = deprecatedBucket;
                e.setEventType(EventType.STOP);
                break;
            // Unlike the other deprecated types, this one keeps its group bucket.
            case CONSECUTIVE_DEPRECIATED:
                e.setEventType(EventType.STOP);
                break;
            case END_ALL_DEPRECIATED:
                bucket = deprecatedBucket;
                e.setEventType(EventType.STOP_ALL);
                break;
            default:
                break;
        }

        switch (e.getEventType()) {
            case START:
                // For each event in the bucket, if there is an event with the same id,
                // stop it, remove it from the bucket, and notify the listeners.
                // We are trying to remove "lost" START events.
                for (int i = 0; i < buckets.get(bucket).size(); i++) {
                    if (buckets.get(bucket).get(i).getEventId() == e.getEventId()) {
                        Event old = (Event) EventCopier.copy(buckets.get(bucket).get(i));
                        FitDateTime timestamp = e.getTimestamp();
                        old.setEventType(EventType.STOP);

                        if (timestamp != null)
                            old.setTimestamp(timestamp);

                        notifyListeners(old);
                        buckets.get(bucket).remove(i);
                        // Step back so the element that shifted into slot i is still checked.
                        i--;
                    }
                }

                // Add the START event to the bucket for tracking
                buckets.get(bucket).add((Event) EventCopier.copy(e));

                break;
            case STOP:
            case STOP_DISABLE:
                // Remove the tracked events that match the event id

                for (int i = 0; i < buckets.get(bucket).size(); i++) {
                    // A plain STOP sends out no extra events; it only stops tracking the matching
                    // START.
                    if (buckets.get(bucket).get(i).getEventId() == e.getEventId()) {
                        buckets.get(bucket).remove(i); // remove the START
                        i--;
                    }
                }

                break;
            case STOP_ALL:
                // Call all listeners to handle STOP for all tracked events with another id.
                for (int i = 0; i < buckets.get(bucket).size(); i++) {

                    // A tracked entry with the same id gets no separate STOP here. The forwarded
                    // event covers it.
                    if (buckets.get(bucket).get(i).getEventId() != e.getEventId()) {
                        Event c = (Event) EventCopier.copy(buckets.get(bucket).get(i));
                        FitDateTime timestamp = e.getTimestamp();
                        c.setEventType(EventType.STOP);


                        if (timestamp != null)
                            c.setTimestamp(timestamp);

                        notifyListeners(c);
                    }

                }

                // Cleared after the loop, so same-id entries are dropped as well.
                buckets.get(bucket).clear();

                // Tell the original listeners to stop as well...
                e.setEventType(EventType.STOP);
                break;
            case STOP_DISABLE_ALL:
                // Call all listeners to handle STOP_DISABLE for all tracked events with another id.
                for (int i = 0; i < buckets.get(bucket).size(); i++) {

                    if (buckets.get(bucket).get(i).getEventId() != e.getEventId()) {
                        Event c = (Event) EventCopier.copy(buckets.get(bucket).get(i));
                        FitDateTime timestamp = e.getTimestamp();
                        c.setEventType(EventType.STOP_DISABLE);

                        if (timestamp != null)
                            c.setTimestamp(timestamp);

                        notifyListeners(c);
                    }

                }

                buckets.get(bucket).clear();

                // Tell the original listeners to stop as well...
                e.setEventType(EventType.STOP_DISABLE);
                break;
            default:
                break;
        }

        // Always reached for typed events, so any synthetic STOPs arrive before the event that
        // caused them. Listeners run in the order they were registered.
        notifyListeners(e);
    }

    /**
     * Must not be called from a listener during dispatch, because the for-each over the list would
     * throw ConcurrentModificationException.
     */
    public void addListener(EventSink listener) {
        listeners.add(listener);
    }
    public void removeListener(EventSink listener) {
        listeners.remove(listener);
    }

}
