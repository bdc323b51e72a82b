package app.device;

/**
 * The type that SampleListener receives; nothing implements or calls that listener.
 */
public class SampleEvent {
}
