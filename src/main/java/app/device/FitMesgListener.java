package app.device;

/**
 * Callback for decoded FIT messages (EventBase); implementations handle each one in onStatus.
 */
public interface FitMesgListener
{
  void onStatus(EventBase msg);
}
