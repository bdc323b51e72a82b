package app.device;

/**
 * Callback for EventBase status events; implementations handle each one in onStatus.
 */
public interface StatusListener2
{
  void onStatus(EventBase msg);
}
