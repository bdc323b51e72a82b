/*
 * Wraps an existing split summary message (313) and adds no accessors.
 */
package app.device;

/**
 * A split summary (313).
 */
public class SplitSummary extends EventBase {

    public SplitSummary(EventBase mesg) {
        super(mesg);
    }
}
