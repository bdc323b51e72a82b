package app.device;

/**
 * The type that SummaryListener receives; nothing implements or calls that listener.
 */
public class PhysioEventListener {
}
