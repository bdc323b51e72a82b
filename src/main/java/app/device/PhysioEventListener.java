package app.device;

/**
 * A message as SummaryListener receives it.
 */
public class PhysioEventListener extends EventBase {

    public PhysioEventListener(EventBase mesg) {
        super(mesg);
    }
}
